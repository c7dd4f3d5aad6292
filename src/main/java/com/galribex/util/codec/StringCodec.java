package com.galribex.util.codec;

import android.util.Base64;

/**
 * Decodes the config server's "afp" field (the ad-fill percentage of a unit).
 * Format: standard Base64 (RFC 4648 alphabet, with padding) of the UTF-8 text of the value,
 * e.g. "MjU=" is "25" and "Tm9uZQ==" is "None" (no percentage given).
 */
public class StringCodec {

	/**
	 * Malformed Base64 throws IllegalArgumentException and a null text throws, so callers must
	 * catch both.
	 */
	public static String decode(String text) {
		return new String(Base64.decode(text, Base64.DEFAULT), java.nio.charset.Charset.forName("UTF-8"));
	}
}
