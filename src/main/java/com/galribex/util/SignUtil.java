package com.galribex.util;

import com.jalnotra.util.AdUtil;

/**
 * Signature of the event reports: the lower-case hex MD5 of the UTF-8 bytes of the string the
 * caller joins (AdConfigManager.reportByType passes ts + type + event + network type + unit key
 * + imei + secret).
 */
public class SignUtil {

	/**
	 * The caller and the server must join the same fields in the same order, or the signatures
	 * differ.
	 */
	public static String sign(String text) {
		return AdUtil.md5(text);
	}
}
