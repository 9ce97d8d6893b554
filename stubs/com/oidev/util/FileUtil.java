package com.oidev.util;

import com.oidev.bridgegate.FileFilter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.tika.Tika;

/**
 * Stand-in for OIDEV's FileUtil: the file helpers that the plug-ins call.
 */
public class FileUtil {

	/**
	 * @return the path with each backslash turned into '/'
	 */
	public static String makePathConsistant(String path) {
		return path.replace('\\', '/');
	}

	/**
	 * @return the path of a new, empty file in the folder of that name under the temp dir
	 */
	public static String getTempFileName(String folder, String prefix, String suffix) throws IOException {
		Path dir = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), folder));
		return Files.createTempFile(dir, prefix, suffix).toString();
	}

	/**
	 * @return true when the file was copied
	 */
	public static boolean copyFile(String from, String to) {
		try {
			Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @return the part of the path after its last '/'
	 */
	public static String getFileNameFromPath(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * @return the files under dir, at any depth, that the filter accepts
	 */
	public static List<Path> filteredRecursiveFileList(String dir, FileFilter filter) throws IOException {
		try (Stream<Path> walk = Files.walk(Paths.get(dir))) {
			return walk.filter(p -> p.getParent() != null && filter.accept(p.getParent().toFile(), p.getFileName().toString()))
					.collect(Collectors.toList());
		}
	}

	/**
	 * @return the media type that Tika finds from the file's name and content
	 */
	public static String getFileTypeFromTika(File file) throws IOException {
		return new Tika().detect(file);
	}
}
