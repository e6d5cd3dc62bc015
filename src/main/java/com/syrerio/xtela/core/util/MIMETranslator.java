package com.syrerio.xtela.core.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps file names to MIME types by extension.
 */
public class MIMETranslator {

	public static final String DEFAULT_TYPE = "application/octet-stream";

	private static final String[][] TYPES = {
		{ "txt", "text/plain" },
		{ "log", "text/plain" },
		{ "properties", "text/plain" },
		{ "ini", "text/plain" },
		{ "htm", "text/html" },
		{ "html", "text/html" },
		{ "xml", "text/xml" },
		{ "gif", "image/gif" },
		{ "jpg", "image/jpeg" },
		{ "jpeg", "image/jpeg" },
		{ "png", "image/png" },
		{ "zip", "application/zip" },
		{ "jar", "application/java-archive" },
		{ "pdf", "application/pdf" },
	};

	private final Map<String, String> types = new HashMap<String, String>();

	public MIMETranslator() {
		for (int i = 0; i < TYPES.length; i++) {
			types.put(TYPES[i][0], TYPES[i][1]);
		}
	}

	/**
	 * @return the MIME type for the file's extension (case-insensitive),
	 *         or application/octet-stream if unknown.
	 */
	public String getMIMETypeforFilename(String filename) {
		if (filename == null) {
			return DEFAULT_TYPE;
		}
		int slash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		int dot = filename.lastIndexOf('.');
		if (dot <= slash || dot == filename.length() - 1) {
			return DEFAULT_TYPE;
		}
		String ext = filename.substring(dot + 1).toLowerCase(Locale.ENGLISH);
		String type = types.get(ext);
		return (type == null) ? DEFAULT_TYPE : type;
	}
}
