package com.oidev.bridgegate;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;

/**
 * Stand-in for BridgeGate's WildcardFileFilter: accepts names that match the wildcard mask.
 * A FilenameFilter only, so that File.listFiles is not ambiguous.
 */
public class WildcardFileFilter implements FilenameFilter {
	private final String mask;
	private final boolean caseSensitive;
	private final boolean filesOnly;

	public WildcardFileFilter(String mask) {
		this(mask, false, true);
	}

	public WildcardFileFilter(String mask, boolean caseSensitive, boolean filesOnly) {
		this.mask = mask;
		this.caseSensitive = caseSensitive;
		this.filesOnly = filesOnly;
	}

	@Override
	public boolean accept(File dir, String name) {
		return (!filesOnly || new File(dir, name).isFile())
				&& FilenameUtils.wildcardMatch(name, mask, caseSensitive ? IOCase.SENSITIVE : IOCase.INSENSITIVE);
	}
}
