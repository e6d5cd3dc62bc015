package com.syrerio.xtela.core.util;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Generates unique identifiers as 32 hex character strings.
 */
public class CommonUUID {

	/** @return a new random 32 hex character identifier. */
	public static String newUUID() {
		return strip(UUID.randomUUID());
	}

	/** @return a new unique 32 hex character identifier that mixes in the seed. */
	public static String newUUID(String seed) {
		String s = String.valueOf(seed) + UUID.randomUUID().toString();
		try {
			return strip(UUID.nameUUIDFromBytes(s.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new IllegalStateException(e.toString());
		}
	}

	private static String strip(UUID uuid) {
		return uuid.toString().replace("-", "");
	}
}
