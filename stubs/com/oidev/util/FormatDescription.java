package com.oidev.util;

/**
 * Stand-in for OIDEV's FormatDescription: a file format, known by its short name.
 */
public class FormatDescription {
	private final String shortName;

	public FormatDescription(String shortName) {
		this.shortName = shortName;
	}

	public String getShortName() {
		return shortName;
	}
}
