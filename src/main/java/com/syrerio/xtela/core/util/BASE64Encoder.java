package com.syrerio.xtela.core.util;

import java.util.Base64;

/**
 * Standard Base64 encoder (with padding), 57 bytes (76 characters) per line.
 */
public class BASE64Encoder extends CharacterEncoder {

	public int bytesPerLine() {
		return 57;
	}

	public String encodeLine(byte[] data, int offset, int length) {
		byte[] chunk = new byte[length];
		System.arraycopy(data, offset, chunk, 0, length);
		return Base64.getEncoder().encodeToString(chunk);
	}
}
