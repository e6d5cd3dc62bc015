package com.syrerio.xtela.core.util;

/**
 * Encodes binary data as lines of text.
 */
public abstract class CharacterEncoder {

	/** @return the number of bytes encoded per line. */
	public abstract int bytesPerLine();

	/** @return the text for length bytes of data starting at offset. */
	public abstract String encodeLine(byte[] data, int offset, int length);

	/**
	 * Encodes data in lines of bytesPerLine() bytes, each followed by "\n".
	 * Empty data gives an empty string.
	 */
	public String encodeBuffer(byte[] data) {
		StringBuffer sb = new StringBuffer();
		int per = bytesPerLine();
		for (int off = 0; off < data.length; off += per) {
			int len = Math.min(per, data.length - off);
			sb.append(encodeLine(data, off, len)).append('\n');
		}
		return sb.toString();
	}
}
