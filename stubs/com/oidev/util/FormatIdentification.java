package com.oidev.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypes;

/**
 * Stand-in for OIDEV's FormatIdentification: finds a file's format from its content, with Tika.
 */
public class FormatIdentification {

	/**
	 * @return the format, named by its usual extension (txt, pdf, ...) where it has one, or null when it is unknown
	 */
	public static FormatDescription identify(File file) throws Exception {
		MimeTypes types = MimeTypes.getDefaultMimeTypes();
		MediaType mediaType;
		try (InputStream in = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
			mediaType = types.detect(in, new Metadata());
		}
		if (MediaType.OCTET_STREAM.equals(mediaType)) {
			return null;
		}
		return new FormatDescription(types.forName(mediaType.toString()).getExtension().replaceFirst("^\\.", ""));
	}
}
