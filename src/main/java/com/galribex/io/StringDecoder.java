/*
 * Decodes a packed string. Its chars are narrowed to bytes and run through a shared
 * SubstitutionTransform, and the last output byte is used as an XOR key. Each remaining byte has
 * both nibbles remapped through a 16-entry table, is XORed with the key, and the result is read as
 * UTF-8.
 */
package com.galribex.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 运行时字符串解码器.
 */
public final class StringDecoder {

	/**
	 * 半字节置换表.
	 */
	private static int[]	substitutionTable	= new int[] { 9, 5, 4, 15, 1, 0, 3, 13, 6, 11, 12, 10, 7, 14, 2, 8 };

	/**
	 * Built once in the static block and shared by every decode call.
	 */
	private final static SubstitutionTransform transformer;

	static {
		new Preloader();
		transformer = new SubstitutionTransform();
	}

	/**
	 * 字节转字符, 取无符号值.
	 */
	private static char[] bytesToChars(final byte[] b) {
		final char[] c = new char[b.length];
		for (int i = 0; i < b.length; i++) {
			if (b[i] < 0) {
				c[i] = (char) (b[i] + 256);
			} else {
				c[i] = (char) b[i];
			}
		}
		return c;
	}

	/**
	 * 字符转字节, 取低八位.
	 */
	private static byte[] charsToBytes(final char[] c) {
		final byte[] b = new byte[c.length];
		for (int i = 0; i < c.length; i++) {
			b[i] = (byte) c[i];
		}
		return b;
	}

	/**
	 * 解码字符串.
	 */
	public static String decode(final String source) throws IOException {
		final String string = source;

		byte[] pChars;
        pChars = new byte[string.length()];
        // This deprecated getBytes form keeps only the low eight bits of each char.
        string.getBytes(0, string.length(), pChars, 0);

        final ByteArrayInputStream in = new ByteArrayInputStream(pChars);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		transformer.transform(in, out);
		final char[] transformed = bytesToChars(out.toByteArray());
		// Empty output gives an empty string. A single byte also gives an empty string, because
		// that byte is only the key.
		if (transformed.length <= 0) {
			return "";
		}
		final char[] decoded = new char[transformed.length - 1];
		// 最后一个字符为异或控制字符
		int controlchar = transformed[decoded.length];
		if (controlchar < 0) {
			controlchar += 256;
		}
        // 高低四位分别查表后合成, 再与控制字符异或

		for (int i = 0; i < decoded.length; i++) {
			// Example: 167 splits into i1 = 7 and i2 = 10. Because + binds tighter than ^, both
			// mapped nibbles are joined before the XOR.
			final int i1 = transformed[i] % 16;
			final int i2 = transformed[i] / 16;
			final int c1 = substitutionTable[i1];
			final int c2 = substitutionTable[i2];
			decoded[i] = (char) (((c2 << 4) + c1 ^ controlchar) & 255);
		}
		return new String(charsToBytes(decoded), "utf-8");
	}
}
