package com.oidev.bridgegate;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;

/**
 * Stand-in for BridgeGate's FileFilter: accepts names that match the wildcard mask
 * (case-insensitive) and, where set, files by age. -999 means no age limit.
 */
public class FileFilter implements FilenameFilter {
	private static final long NO_LIMIT = -999L;

	private final String mask;
	private final boolean filesOnly;
	private final long hoursOlderThan;
	private final long minutes;
	private final boolean newerThan;

	public FileFilter(String mask, boolean filesOnly) {
		this(mask, filesOnly, NO_LIMIT);
	}

	public FileFilter(String mask, boolean filesOnly, long hoursOlderThan) {
		this(mask, filesOnly, hoursOlderThan, false, NO_LIMIT, false);
	}

	public FileFilter(String mask, boolean filesOnly, long hoursOlderThan, boolean useMinutes, long minutes, boolean newerThan) {
		this.mask = mask;
		this.filesOnly = filesOnly;
		this.hoursOlderThan = hoursOlderThan;
		this.minutes = useMinutes ? minutes : NO_LIMIT;
		this.newerThan = newerThan;
	}

	@Override
	public boolean accept(File dir, String name) {
		File file = new File(dir, name);
		if (filesOnly && !file.isFile()) {
			return false;
		}
		if (!FilenameUtils.wildcardMatch(name, mask, IOCase.INSENSITIVE)) {
			return false;
		}
		long age = System.currentTimeMillis() - file.lastModified();
		if (hoursOlderThan != NO_LIMIT && age <= hoursOlderThan * 3600000L) {
			return false;
		}
		if (minutes != NO_LIMIT) {
			return newerThan ? age < minutes * 60000L : age > minutes * 60000L;
		}
		return true;
	}
}
