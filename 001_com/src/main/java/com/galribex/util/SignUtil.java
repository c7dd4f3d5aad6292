package com.galribex.util;

import java.security.MessageDigest;

/**
 * Signature of the event reports: the lower-case hex MD5 of the UTF-8 bytes of the string the
 * caller joins (AdConfigManager.reportByType passes ts + type + event + network type + unit key
 * + imei + secret).
 */
public class SignUtil {

	public static String sign(String text) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
