/*
 * Exercises SortPlugin on small delimited or fixed-width files. run writes in.txt, points the
 * output at out/sorted.txt in a folder that does not exist yet, and executes with the extra
 * arguments given. Tests check the sorted output, whether the input was kept, deleted or renamed
 * to .ERR, and the messages and design-time warnings the plug-in gives.
 */
package com.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.Field;
import com.oidev.bridgegate.plugin.Plugin;
import com.oidev.bridgegate.plugin.PluginInboundArg;
import com.oidev.bridgegate.warnings.Warning;
import com.oidev.bridgegate.workflow.WFSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SortPluginTest {

	@TempDir
	Path dir;

	SortPlugin plugin = new SortPlugin();
	/**
	 * Set by each run call, so tests can inspect both files afterwards.
	 */
	Path in;
	Path out;

	/** Sorts the data written to in.txt into out/sorted.txt, as the runner runs the plug-in. */
	HashMap run(String data, String... nameValues) throws Exception {
		in = Files.writeString(dir.resolve("in.txt"), data);
		// The out folder does not exist beforehand, so a successful sort must create it.
		out = dir.resolve("out/sorted.txt");
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("IN_FILE_PATH", in.toString());
		args.put("OUT_FILE_PATH", out.toString());
		for (int i = 0; i < nameValues.length; i += 2) {
			args.put(nameValues[i], nameValues[i + 1]);
		}
		plugin.setWfSession(new WFSession());
		return plugin.execute(args);
	}

	List<String> errFiles() {
		// Lists only the names ending in .ERR in the temp folder, where a failed sort leaves the
		// renamed input.
		return List.of(dir.toFile().list((d, name) -> name.endsWith(".ERR")));
	}

	@Test
	void sortsByColumnsInTurnAndKeepsTheInputWhenAsked() throws Exception {
		// Column 2 as integers descending, ties broken by column 3 ascending: 10 first, then the
		// two 3s with a before x, then 1. CRLF record ends are kept, and DELETE_IN_FILE FALSE
		// keeps the input.
		run("b,3,x\r\na,10,y\r\nc,3,a\r\nd,1,z\r\n", "RECORD_DELIMITER", "CRLF", "FIELD_DELIMITER", ",",
				"COLUMN1", "2", "COLUMN1_FIELD_TYPE", "INTEGER", "COLUMN1_ORDER_BY", "DESC", "COLUMN2", "3", "DELETE_IN_FILE", "FALSE");
		assertEquals("a,10,y\r\nc,3,a\r\nb,3,x\r\nd,1,z\r\n", Files.readString(out));
		assertTrue(Files.exists(in));
		assertTrue(plugin.getErrorMessages().isEmpty());
	}

	@Test
	void crlfFallsBackToLfAndTheInputIsDeleted() throws Exception {
		// The data ends lines with LF only although CRLF is asked for, and it still sorts per
		// line; floats ascending give -1.25, 2.5, 10.0. With DELETE_IN_FILE unset, the input is
		// removed.
		run("x\t2.5\ny\t-1.25\nz\t10.0\n", "RECORD_DELIMITER", "CRLF", "FIELD_DELIMITER", "TAB",
				"COLUMN1", "2", "COLUMN1_FIELD_TYPE", "FLOAT");
		assertEquals(List.of("y\t-1.25", "x\t2.5", "z\t10.0"), Files.readAllLines(out));
		assertFalse(Files.exists(in));
	}

	@Test
	void sortsDatesWithTheirPattern() throws Exception {
		// Values are parsed with the pattern, so descending order goes by year first, not by the
		// text order of the strings.
		run("12/01/2025|x\n01/15/2024|y\n06/30/2025|z\n", "RECORD_DELIMITER", "LF", "FIELD_DELIMITER", "|",
				"COLUMN1", "1", "COLUMN1_FIELD_TYPE", "DATE", "COLUMN1_PATTERN", "MM/dd/yyyy", "COLUMN1_ORDER_BY", "DESC");
		assertEquals(List.of("12/01/2025|x", "06/30/2025|z", "01/15/2024|y"), Files.readAllLines(out));
	}

	@Test
	void sortsFixedWidthRecordsByPositionRanges() throws Exception {
		// With no field delimiter, columns are 1-based inclusive character ranges: 4-7 is the
		// number and 1-3 the prefix, so the two 0001 records order by prefix descending, CCC
		// before BBB.
		run("AAA0003\nBBB0001\nAAA0002\nCCC0001\n", "RECORD_DELIMITER", "LF",
				"COLUMN1", "4-7", "COLUMN1_FIELD_TYPE", "INTEGER", "COLUMN2", "1-3", "COLUMN2_ORDER_BY", "DESC");
		assertEquals(List.of("CCC0001", "BBB0001", "AAA0002", "AAA0003"), Files.readAllLines(out));
	}

	@Test
	void removeDuplicatesKeepsTheFirstRecordOfEachKey() throws Exception {
		// Of the records sharing a column 1 key, only the first in input order is kept: b,1 and
		// a,2 survive and are sorted.
		run("b,1\na,2\nb,3\na,4\n", "RECORD_DELIMITER", "LF", "FIELD_DELIMITER", ",", "COLUMN1", "1", "REMOVE_DUPLICATES", "TRUE");
		assertEquals(List.of("a,2", "b,1"), Files.readAllLines(out));
	}

	@Test
	void missingInputFileIsReported() throws Exception {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("IN_FILE_PATH", dir.resolve("none.txt").toString());
		args.put("OUT_FILE_PATH", dir.resolve("out.txt").toString());
		args.put("COLUMN1", "1");
		// No session is set here; the missing file is reported as a status, not an error, and no
		// output is written.
		plugin.execute(args);
		assertTrue(plugin.getStatusMessages().contains("No File was found with the name: " + dir.resolve("none.txt")));
		assertFalse(Files.exists(dir.resolve("out.txt")));
	}

	@Test
	void dateColumnWithoutPatternStopsWithTheWarning() throws Exception {
		assertThrows(BridgeGateException.class,
				() -> run("b\na\n", "RECORD_DELIMITER", "LF", "FIELD_DELIMITER", ",", "COLUMN1", "1", "COLUMN1_FIELD_TYPE", "DATE"));
		// The warning is in the status messages; neither an output file nor a renamed input
		// results.
		assertTrue(plugin.getStatusMessages().stream().anyMatch(m -> m.startsWith("WRN_PLUGIN_ARG_FIELDTYPE_DATE_PATTERN_MISSING")));
		assertFalse(Files.exists(out));
		assertTrue(Files.exists(in));
	}

	@Test
	void unparsableDataRenamesTheInputToErr() throws Exception {
		assertThrows(BridgeGateException.class,
				() -> run("a,1\nb,x\n", "RECORD_DELIMITER", "LF", "FIELD_DELIMITER", ",", "COLUMN1", "2", "COLUMN1_FIELD_TYPE", "INTEGER"));
		assertTrue(plugin.getErrorMessages().get(0).startsWith("Exception while sorting file. Number Format Exception"));
		assertFalse(Files.exists(in));
		assertEquals(1, errFiles().size());

		// The first .ERR file is removed and a new plug-in made, so the second failure's .ERR file
		// and error are counted alone; BB is too short for range 4-7.
		Files.delete(dir.resolve(errFiles().get(0)));
		plugin = new SortPlugin();
		assertThrows(BridgeGateException.class, () -> run("AAA0003\nBB\n", "RECORD_DELIMITER", "LF", "COLUMN1", "4-7"));
		assertTrue(plugin.getErrorMessages().get(0).startsWith("Exception while sorting file."));
		assertFalse(Files.exists(out));
		assertEquals(1, errFiles().size());
	}

	Plugin item(String type, String pattern) {
		Plugin item = new Plugin("sort");
		item.getInboundFieldList().add(new Field("COLUMN1", "1"));
		item.getInboundFieldList().add(new Field("COLUMN2_FIELD_TYPE", type));
		item.getInboundFieldList().add(new Field("COLUMN2_PATTERN", pattern));
		return item;
	}

	@Test
	void verifyPluginWarnsOfMissingOrBadDatePatterns() {
		// The placeholders repeat column 2's type and pattern argument names; code 3082 is for a
		// missing pattern and 3083 for one the plug-in rejects.
		List<Warning> missing = plugin.verifyPlugin(item("DATE", ""));
		assertEquals(1, missing.size());
		assertEquals(3082, missing.get(0).getCode());
		assertEquals(List.of("sort", "COLUMN2_FIELD_TYPE", "COLUMN2_PATTERN", "COLUMN2_PATTERN", "COLUMN2_FIELD_TYPE"),
				missing.get(0).getPlaceHolders());

		List<Warning> bad = plugin.verifyPlugin(item("DATE", "yyyy-qq"));
		assertEquals(3083, bad.get(0).getCode());
		assertEquals(List.of("sort", "COLUMN2_FIELD_TYPE", "COLUMN2_PATTERN"), bad.get(0).getPlaceHolders());

		// A well-formed pattern gives no warning.
		assertTrue(plugin.verifyPlugin(item("DATE", "yyyy-MM-dd")).isEmpty());
	}

	@Test
	void designerEntries() {
		assertEquals("PLUGIN_DESCRIPTION_SORT_DATA", plugin.getPluginDescription());
		List<?> names = plugin.getInboundArgumentNames();
		// The list mixes plain names with PluginInboundArg entries, hence the wildcard type; index
		// 7 is column 1's type drop-down with its four values.
		assertEquals(List.of("IN_FILE_PATH", "OUT_FILE_PATH", "RECORD_DELIMITER", "FIELD_DELIMITER", "COLUMN1", "COLUMN1_PATTERN"),
				names.subList(0, 6));
		PluginInboundArg type = (PluginInboundArg) names.get(7);
		assertEquals("COLUMN1_FIELD_TYPE", type.getName());
		assertArrayEquals(new String[] {"ALPHA", "INTEGER", "FLOAT", "DATE"}, type.getValues());
	}
}
