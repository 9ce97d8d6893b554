/*
 * Drives FileUtilityPlugin through execute, one feature per test, against files laid out in a
 * JUnit temporary folder. Each test checks the returned output map, the files left on disk and the
 * plug-in's status and error messages. Every run call installs a fresh WFSession before execute.
 * The plug-in instance, and with it the message lists, lasts for the whole test, so later asserts
 * also see messages from earlier runs. Helpers write files with content, backdate their
 * modification times and turn comma-separated outputs into sets, so that listing order does not
 * matter.
 */
package com.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.Field;
import com.oidev.bridgegate.plugin.Plugin;
import com.oidev.bridgegate.workflow.WFSession;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilityPluginTest {

	/**
	 * JUnit makes a fresh empty folder for each test and removes it afterwards; every fixture path
	 * is resolved under it.
	 */
	@TempDir
	Path dir;

	/**
	 * One instance per test; the message lists it inherits from PluginBase are only ever appended
	 * to, so asserts on them accumulate over all runs of a test.
	 */
	FileUtilityPlugin plugin = new FileUtilityPlugin();

	/** Runs the plug-in as the runner does: a new session, then execute with NAME=VALUE pairs. */
	HashMap<String, String> run(String... nameValues) {
		// A new session on each run, since setWfSession also registers the item with that session.
		plugin.setWfSession(new WFSession());
		HashMap<String, String> args = new HashMap<String, String>();
		// Arguments come as alternating names and values, so an odd count throws
		// ArrayIndexOutOfBoundsException on the last name, and a repeated name keeps its last
		// value.
		for (int i = 0; i < nameValues.length; i += 2) {
			args.put(nameValues[i], nameValues[i + 1]);
		}
		return plugin.execute(args);
	}

	/**
	 * Creates missing parent folders first, so nested paths such as sub/deep/old.txt work; returns
	 * the written path for later aging or asserts.
	 */
	Path file(String relative, String content) throws Exception {
		Path p = dir.resolve(relative);
		Files.createDirectories(p.getParent());
		return Files.writeString(p, content);
	}

	void ageMinutes(Path p, long minutes) throws Exception {
		// Backdates the modified time by minutes*60 seconds from now, e.g. 120 gives two hours,
		// which the age filters compare against.
		Files.setLastModifiedTime(p, FileTime.from(Instant.now().minusSeconds(minutes * 60)));
	}

	Set<String> csv(String value) {
		// Compares a comma-separated listing without regard to order; an empty string yields a set
		// holding one empty string.
		return new HashSet<String>(Arrays.asList(value.split(",")));
	}

	@Test
	void fileCountListsSimpleMasksAndScansOthers() throws Exception {
		file("a.txt", "a");
		file("B.TXT", "b");
		file("c.log", "c");
		file("sub/d.txt", "d");
		String loc = dir.toString();
		assertEquals("2", run("FEATURE", "File Count", "FILE_LOCATION", loc, "FILE_NAME_MASK", "*.txt").get("FILE_COUNT"));
		assertEquals("3", run("FEATURE", "File Count", "FILE_LOCATION", loc, "FILE_NAME_MASK", "**/*.txt").get("FILE_COUNT"));
		assertEquals("2", run("FEATURE", "File Count", "FILE_LOCATION", loc, "FILE_NAME_MASK", "a.txt;c.log").get("FILE_COUNT"));
		// With no FEATURE, IN_VALUE1 and IN_VALUE2 serve as location and mask, and a count is
		// still expected: 3 for *.* over a.txt, B.TXT and c.log.
		assertEquals("3", run("IN_VALUE1", loc, "IN_VALUE2", "*.*").get("FILE_COUNT"));
	}

	@Test
	void fileNameListingWithoutFilterListsByMask() throws Exception {
		file("a.txt", "a");
		file("b.txt", "b");
		file("sub/c.txt", "c");
		// The filter type is accepted in either case; NONE lists only top-level matches and leaves
		// FILEPROPS_LISTING empty.
		for (String filter : new String[] {"NONE", "none"}) {
			HashMap<String, String> out = run("FEATURE", "Get File Name Listing", "FILE_LOCATION", dir.toString(),
					"FILE_NAME_MASK", "*.txt", "FILTER_TYPE", filter);
			assertEquals("2", out.get("FILE_COUNT"));
			assertEquals("TRUE", out.get("FILE_FOUND"));
			assertEquals(Set.of("a.txt", "b.txt"), csv(out.get("FILENAME_LISTING")));
			assertEquals("", out.get("FILEPROPS_LISTING"));
		}
	}

	@Test
	void fileNameListingFiltersByAgeAtAnyDepth() throws Exception {
		file("new.txt", "new");
		Path old = file("sub/deep/old.txt", "old file");
		// Two hours old against the 60-minute threshold below, so the deep file is the only older
		// match and new.txt the only newer one.
		ageMinutes(old, 120);
		String loc = dir.toString();

		HashMap<String, String> older = run("FEATURE", "Get File Name Listing", "FILE_LOCATION", loc, "FILE_NAME_MASK", "*.txt",
				"FILTER_TYPE", "FILES_OLDER_THAN", "X_NUMBER_OF_MINUTES_AGO", "60");
		assertEquals("1", older.get("FILE_COUNT"));
		// The match is named relative to FILE_LOCATION with forward slashes, so the age filter is
		// expected to search sub-folders.
		assertEquals("sub/deep/old.txt", older.get("FILENAME_LISTING"));
		JsonNode props = new ObjectMapper().readTree(older.get("FILEPROPS_LISTING")).get(0);
		assertEquals("old.txt", props.get("fileName").asText());
		// filePath is expected to be the canonical parent folder, so the expectation is
		// canonicalized too, which resolves any symbolic link in the temp path.
		assertEquals(old.getParent().toFile().getCanonicalPath(), props.get("filePath").asText());
		// 8 is the byte count of the content "old file"; type is the upper-cased extension.
		assertEquals(8, props.get("fileSize").asLong());
		assertEquals("TXT", props.get("type").asText());
		// At least the 7200 seconds set by ageMinutes(120), and more if the run takes time.
		assertTrue(props.get("fileAgeInSeconds").asLong() >= 7200);
		// Expects a two-digit, two-digit, four-digit date and a 12-hour time with AM or PM; the
		// actual value is passed as the failure message.
		assertTrue(props.get("lastModifiedTime").asText().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d [AP]M"),
				props.get("lastModifiedTime").asText());

		HashMap<String, String> newer = run("FEATURE", "Get File Name Listing", "FILE_LOCATION", loc, "FILE_NAME_MASK", "*.txt",
				"FILTER_TYPE", "FILES_NEWER_THAN", "X_NUMBER_OF_MINUTES_AGO", "60");
		assertEquals("new.txt", newer.get("FILENAME_LISTING"));
	}

	@Test
	void fileAttributesDescribeTheMatch() throws Exception {
		Path only = file("only.csv", "12345");
		// A fixed local time in the system zone with zero seconds, so MODIFIED_DATE can be
		// compared exactly in its yyyyMMdd HH:mm:ss form.
		Files.setLastModifiedTime(only, FileTime.from(LocalDateTime.of(2024, 3, 5, 15, 30).atZone(ZoneId.systemDefault()).toInstant()));
		file("other.txt", "x");
		HashMap<String, String> out = run("FEATURE", "Get File Attributes", "FILE_LOCATION", dir.toString(), "FILE_NAME_MASK", "*.csv");
		assertEquals("1", out.get("FILE_COUNT"));
		assertEquals("TRUE", out.get("FILE_FOUND"));
		assertEquals("only.csv", out.get("FILENAME"));
		// FILE_LOCATION comes back as the folder holding the match, here the temp folder as given.
		assertEquals(dir.toString(), out.get("FILE_LOCATION"));
		assertEquals("5", out.get("FILE_SIZE"));
		assertEquals("20240305 15:30:00", out.get("MODIFIED_DATE"));
	}

	@Test
	void renameThenMoveFile() throws Exception {
		Path from = file("from.txt", "data");
		Path renamed = dir.resolve("renamed.txt");
		run("FEATURE", "Rename File", "IN_VALUE1", from.toString(), "IN_VALUE2", renamed.toString());
		assertFalse(Files.exists(from));
		assertEquals("data", Files.readString(renamed));

		Path target = dir.resolve("new/folder");
		run("FEATURE", "Move File", "IN_VALUE1", renamed.toString(), "IN_VALUE2", target.toString());
		assertFalse(Files.exists(renamed));
		assertEquals("data", Files.readString(target.resolve("renamed.txt")));
	}

	@Test
	void copyFilesKeepsSubFoldersUpToTheCount() throws Exception {
		file("src/a.txt", "a");
		file("src/sub/b.txt", "b");
		file("src/sub/deep/c.txt", "c");
		file("src/skip.log", "x");
		Path dest = dir.resolve("dest");
		// Up to NUMBER_OF_FILES matches are copied in name order: of a.txt, sub/b.txt and
		// sub/deep/c.txt the first two are copied, with their relative folders rebuilt under dest,
		// leaving 3 - 2 = 1; skip.log fails the mask, and the sources stay.
		HashMap<String, String> out = run("FEATURE", "Copy Files", "FILE_LOCATION", dir.resolve("src").toString(), "FILE_NAME_MASK", "*.txt",
				"DESTINATION_LOCATION", dest.toString(), "NUMBER_OF_FILES", "2", "SORT_BY", "NAME_COMPARATOR_ASC");
		assertEquals("3", out.get("FILE_COUNT"));
		assertEquals("2", out.get("COPY_COUNT"));
		assertEquals("1", out.get("REMAINING_COUNT"));
		assertEquals("a", Files.readString(dest.resolve("a.txt")));
		assertEquals("b", Files.readString(dest.resolve("sub/b.txt")));
		assertFalse(Files.exists(dest.resolve("sub/deep/c.txt")));
		assertTrue(Files.exists(dir.resolve("src/a.txt")));
	}

	@Test
	void moveFilesTakesTheFirstBySortOrder() throws Exception {
		file("src/small.dat", "1");
		file("src/large.dat", "12345");
		file("src/medium.dat", "123");
		Path dest = dir.resolve("dest");
		// SIZE_COMPARATOR_DESC picks the two largest files, 5 and 3 bytes, to move; the 1-byte
		// file stays in src, so MOVE_COUNT is 2 and REMAINING_COUNT is 1.
		HashMap<String, String> out = run("FEATURE", "Move Files", "FILE_LOCATION", dir.resolve("src").toString(), "FILE_NAME_MASK", "*.dat",
				"DESTINATION_LOCATION", dest.toString(), "NUMBER_OF_FILES", "2", "SORT_BY", "SIZE_COMPARATOR_DESC");
		assertEquals("3", out.get("FILE_COUNT"));
		assertEquals("2", out.get("MOVE_COUNT"));
		assertEquals("1", out.get("REMAINING_COUNT"));
		assertEquals(Set.of("large.dat", "medium.dat"), Set.of(dest.toFile().list()));
		assertEquals(List.of("small.dat"), List.of(dir.resolve("src").toFile().list()));
	}

	@Test
	void deleteFileDeletesMatchesInOneFolder() throws Exception {
		file("a.tmp", "a");
		file("b.TMP", "b");
		file("keep.txt", "k");
		file("sub/c.tmp", "c");
		// Case-insensitive, so b.TMP goes too, but only in the top folder: sub/c.tmp survives, and
		// FILE_COUNT 2 counts the two top-level files.
		HashMap<String, String> out = run("FEATURE", "Delete File", "FILE_LOCATION", dir.toString(), "FILE_NAME_MASK", "*.tmp");
		assertEquals("2", out.get("FILE_COUNT"));
		assertEquals(Set.of("keep.txt", "sub"), Set.of(dir.toFile().list()));
		assertTrue(Files.exists(dir.resolve("sub/c.tmp")));
	}

	@Test
	void deleteOldFilesDeletesOldMatchesAtAnyDepth() throws Exception {
		Path old = file("old.log", "o");
		Path oldDeep = file("a/b/old.log", "o");
		Path recent = file("a/recent.log", "r");
		ageMinutes(old, 300);
		ageMinutes(oldDeep, 300);
		// Both 300-minute-old logs exceed the 2-hour limit and are deleted at any depth;
		// recent.log was just written and stays.
		HashMap<String, String> out = run("FEATURE", "Delete Old Files", "FILE_LOCATION", dir.toString(), "FILE_NAME_MASK", "*.log",
				"HOURS_OLDER_THAN", "2");
		assertEquals("2", out.get("FILE_COUNT"));
		assertFalse(Files.exists(old));
		assertFalse(Files.exists(oldDeep));
		assertTrue(Files.exists(recent));
	}

	@Test
	void deleteEmptyDirectoriesKeepsFoldersWithFiles() throws Exception {
		Files.createDirectories(dir.resolve("e1/e2"));
		Files.createDirectories(dir.resolve("e3"));
		file("full/f.txt", "f");
		// e1 only becomes empty once e2 is removed, yet the expected count is 3 (e1, e2, e3); full
		// keeps its file.
		HashMap<String, String> out = run("FEATURE", FileUtilityPlugin.DELETE_DIRECTORIES, "FILE_LOCATION", dir.toString());
		assertEquals("3", out.get("FILE_COUNT"));
		assertEquals(List.of("full"), List.of(dir.toFile().list()));
	}

	@Test
	void deleteEmptyDirectoriesLeavesAFolderItCannotList() throws Exception {
		File locked = Files.createDirectories(dir.resolve("locked/inner")).getParent().toFile();
		Files.createDirectories(dir.resolve("e1"));
		// Clears read permission for everyone so that listing fails; the assumption skips the test
		// where the process can still read the folder, as root can.
		locked.setReadable(false, false);
		try {
			assumeFalse(locked.canRead(), "root reads every folder");
			// Only e1 goes; locked is kept even though its inner folder is empty, because its
			// contents cannot be listed.
			assertEquals("1", run("FEATURE", FileUtilityPlugin.DELETE_DIRECTORIES, "FILE_LOCATION", dir.toString()).get("FILE_COUNT"));
			assertEquals(List.of("locked"), List.of(dir.toFile().list()));
		} finally {
			// Restores read permission so JUnit can delete the temp folder afterwards.
			locked.setReadable(true, false);
		}
	}

	@Test
	void deleteDirectoryRemovesTheTree() throws Exception {
		file("tree/a/b.txt", "b");
		file("tree/c.txt", "c");
		run("FEATURE", "Delete Directory", "FILE_LOCATION", dir.resolve("tree").toString());
		assertFalse(Files.exists(dir.resolve("tree")));
		// Any error message is shown in the failure text.
		assertTrue(plugin.getErrorMessages().isEmpty(), plugin.getErrorMessages().toString());
	}

	@Test
	void checkForDuplicatesNamesFilesInSeveralFolders() throws Exception {
		file("a.txt", "1");
		file("x/a.txt", "2");
		file("y/b.txt", "3");
		file("z/b.txt", "4");
		file("z/c.txt", "5");
		// a.txt is in the top folder and in x, and b.txt in both y and z, so two names repeat;
		// c.txt is unique. The contents all differ, so duplicates are judged by name alone.
		HashMap<String, String> out = run("FEATURE", FileUtilityPlugin.CHECK_DUPLICATES, "FILE_LOCATION", dir.toString());
		assertEquals("2", out.get("FILE_COUNT"));
		assertEquals(Set.of("a.txt", "b.txt"), csv(out.get("OUT_VALUE1")));
	}

	@Test
	void percentDiskUsedIsAPercentage() {
		int used = Integer.parseInt(run("FEATURE", "Get Percent Disk Space Used", "FILE_LOCATION", dir.toString()).get("PERCENT_DISK_USED"));
		File d = dir.toFile();
		// Recomputes the used share from the same folder's total and free space, allowing one
		// point of drift because free space can change between reads.
		assertEquals(Math.round(100.0 * (d.getTotalSpace() - d.getFreeSpace()) / d.getTotalSpace()), used, 1);
	}

	@Test
	void designTimeNamesFollowTheChosenFeature() {
		// An item with no FEATURE field is expected to give the same inbound count and outbound
		// names as the no-argument methods.
		Plugin item = new Plugin("files");
		assertEquals(plugin.getInboundArgumentNames().size(), plugin.getInboundArgumentNames(item).size());
		assertEquals(plugin.getOutboundMapNames(), plugin.getOutboundMapNames(item));

		item.getInboundFieldList().add(new Field("FEATURE", "Copy Files"));
		// Choosing Copy Files narrows the outbound names to that feature's three outputs; entry 0
		// of the inbound list is not checked, and entries 1 to 4 are the copy inputs in order.
		assertEquals(List.of("COPY_COUNT", "FILE_COUNT", "REMAINING_COUNT"), plugin.getOutboundMapNames(item));
		List<?> inbound = plugin.getInboundArgumentNames(item);
		assertEquals(List.of("FILE_LOCATION", "FILE_NAME_MASK", "DESTINATION_LOCATION", "NUMBER_OF_FILES"), inbound.subList(1, 5));

		Plugin oldFiles = new Plugin("old");
		oldFiles.getInboundFieldList().add(new Field("FEATURE", FileUtilityPlugin.DELETE_OLD_FILES));
		assertTrue(plugin.getInboundArgumentNames(oldFiles).contains("HOURS_OLDER_THAN"));
		assertEquals(List.of("FILE_COUNT"), plugin.getOutboundMapNames(oldFiles));
	}

	@Test
	void missingLocationOrMaskIsReported() {
		// With no mask the count is 0 and a status names IN_VALUE2; the next run lacks a location
		// and names IN_VALUE1.
		assertEquals("0", run("FEATURE", "File Count", "FILE_LOCATION", dir.toString()).get("FILE_COUNT"));
		assertTrue(plugin.getStatusMessages().contains("NO_IN_VALUE2_SET_FOR_FILE_UTILITY_PLUGIN"));
		run("FEATURE", "Get File Attributes", "IN_VALUE2", "*.txt");
		assertTrue(plugin.getStatusMessages().contains("NO_IN_VALUE1_SET_FOR_FILE_UTILITY_PLUGIN"));

		// Delete File without a location throws, whereas Delete Directory and Delete Old Files
		// record their failures as error messages and return, in the order they ran.
		assertEquals("NO_LOCATION_SET_FOR_FILE_UTILITY_PLUGIN",
				assertThrows(BridgeGateException.class, () -> run("FEATURE", "Delete File", "FILE_NAME_MASK", "*")).getMessage());
		run("FEATURE", "Delete Directory");
		run("FEATURE", "Delete Old Files", "FILE_LOCATION", dir.toString(), "HOURS_OLDER_THAN", "1");
		assertEquals(List.of("Error Deleting File/Folder NO_LOCATION_SET_FOR_FILE_UTILITY_PLUGIN",
				"Error Deleting File/Folder NO_MASK_SET_FOR_FILE_UTILITY_PLUGIN"), plugin.getErrorMessages());
	}

	@Test
	void systemFoldersAreRefused() throws Exception {
		Path kept = file("kept.txt", "k");
		// The file-system root is refused with an exception.
		assertThrows(BridgeGateException.class, () -> run("FEATURE", "Delete File", "FILE_LOCATION", "/", "FILE_NAME_MASK", "*"));
		// Setting this property makes the temp folder the program's root, which is then also
		// expected to be refused.
		System.setProperty("bridgegate.root", dir.toString());
		try {
			assertThrows(BridgeGateException.class, () -> run("FEATURE", "Delete File", "FILE_LOCATION", dir.toString(), "FILE_NAME_MASK", "*"));
			run("FEATURE", "Delete Directory", "FILE_LOCATION", dir.toString());
			run("FEATURE", "Delete Old Files", "FILE_LOCATION", dir.toString(), "FILE_NAME_MASK", "*", "HOURS_OLDER_THAN", "1");
		} finally {
			System.clearProperty("bridgegate.root");
		}
		// Only the two deletes that don't throw add error messages, and kept.txt shows nothing was
		// deleted.
		assertEquals(2, plugin.getErrorMessages().size());
		assertTrue(plugin.getErrorMessages().get(0).contains("SYSTEM_FILE_UTILITY_PLUGIN"));
		assertTrue(Files.exists(kept));
		// Windows' folder as a Windows user writes it: here a relative folder under the working directory,
		// made and removed only where no "C:" is there already (on Windows it is the drive itself)
		assumeFalse(Files.exists(Paths.get("C:")), "C: already exists");
		// The plug-in is handed the backslash spelling, so its system-folder check must recognise
		// that form as well as the forward-slash path created here.
		Path windowsTemp = Files.createDirectories(Paths.get("C:/Windows/Temp"));
		try {
			Files.writeString(windowsTemp.resolve("a.tmp"), "t");
			assertThrows(BridgeGateException.class, () -> run("FEATURE", "Delete File", "FILE_LOCATION", "C:\\Windows\\Temp", "FILE_NAME_MASK", "*.tmp"));
			assertTrue(Files.exists(windowsTemp.resolve("a.tmp")));
		} finally {
			// Removes the whole C: tree deepest path first, since File.delete fails on a folder
			// that still holds entries.
			try (Stream<Path> walk = Files.walk(Paths.get("C:"))) {
				walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	@Test
	void invalidFilterTypeOrMinutesIsRefused() throws Exception {
		file("a.txt", "a");
		String loc = dir.toString();
		// An unknown filter type throws, with the error key as its message.
		assertEquals("ERR_INVALID_FILTER_TYPE_FILE_UTILITY_PLUGIN", assertThrows(BridgeGateException.class,
				() -> run("FEATURE", "Get File Name Listing", "FILE_LOCATION", loc, "FILE_NAME_MASK", "*.txt", "FILTER_TYPE", "BIGGER_THAN")).getMessage());
		// A negative minute count throws even with a valid filter type.
		assertEquals("ERR_INVALID_NUMBER_OF_MINUTES_FILE_UTILITY_PLUGIN", assertThrows(BridgeGateException.class,
				() -> run("FEATURE", "Get File Name Listing", "FILE_LOCATION", loc, "FILE_NAME_MASK", "*.txt",
						"FILTER_TYPE", "FILES_OLDER_THAN", "X_NUMBER_OF_MINUTES_AGO", "-5")).getMessage());
	}
}
