package com.galribex.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.galribex.manager.AdViewManager;
import com.jalnotra.util.AdUtil;

import java.util.Locale;

/**
 * Shared state, server hosts, URL templates, device helpers and logging of the mediation layer.
 */
public class AdViewUtil {
	private static final String TAG = "galribex";

	/** 0: weighted random choice of a ration; any other value: rollover in priority order. */
	public static int dispatchMode = 0;
	/** Config version ("version") of the last parsed config; sent with every report. */
	public static int configVer = 0;
	public static int adfill_count_banner = 0;
	public static int common_count_banner = 0;
	/** Share of the ad filler ("afp" / 100). */
	public static double adfill_precent_banner = 0;

	/**
	 * Host names (optionally with a port). A value that carries its own scheme, e.g.
	 * "http://127.0.0.1:8080", is used as it is; a bare host is reached over https.
	 */
	public static String SERVER_HOST = "report.mediation.example";
	/**
	 * Changing a host field does not rebuild the templates; call setReportHeader or initConfigUrls
	 * afterwards.
	 */
	public static String CONFIG_HOST = "config.mediation.example";
	public static String TESTSERVER_HOST = "test.mediation.example";

	/**
	 * Event report (AdConfigManager.reportByType), 13 values: unit key, 0, network type, operator,
	 * seconds, sdk version, imei, network id, config version, ad type (0 banner, 1 instl, 4 spread,
	 * 6 native), event (req, sreq, freq, show, click), simulator, sign.
	 */
	public static String report_url;
	/**
	 * Impression report (AdConfigManager.reportImpression), 12 values: unit key, imei, sdk type,
	 * sdk version, screen size, operator, network type, channel, platform, seconds, sdk version,
	 * config version.
	 */
	public static String appReport_banner;
	public static String appReport_instl;
	public static String appReport_spread;
	public static String appReport_native;
	/**
	 * Config request (AdConfigManager.FetchConfigRunnable), 6 values: unit keys joined by commas,
	 * app version, simulator, region ("china" or "foreign"), seconds, sdk version.
	 */
	public static String urlConfig_banner;
	public static String urlConfig_instl;
	public static String urlConfig_spread;
	public static String urlConfig_native;

	static {
		// The templates are built once, at class load, from the default hosts.
		setReportHeader(SERVER_HOST);
		initConfigUrls();
	}

	/**
	 * Points the report templates at the given report host.
	 */
	public static void setReportHeader(String host) {
		final String header = base(host);
		// The count and order of the 13 %s must match the values the formatting caller passes.
		report_url = header + "/report/event?appid=%s&flag=%s&nettype=%s&op=%s&time=%s&sdkver=%s&imei=%s"
				+ "&nid=%s&cfgver=%s&adtype=%s&event=%s&sim=%s&sign=%s";
		// Shared by all four ad types; only the path segment differs.
		final String query = "?appid=%s&imei=%s&sdktype=%s&sdkver=%s&screen=%s&op=%s&net=%s&channel=%s"
				+ "&platform=%s&time=%s&ver=%s&cfgver=%s";
		appReport_banner = header + "/report/app/banner" + query;
		appReport_instl = header + "/report/app/instl" + query;
		appReport_spread = header + "/report/app/spread" + query;
		appReport_native = header + "/report/app/native" + query;
	}

	/**
	 * Rebuilds the config templates from CONFIG_HOST.
	 */
	public static void initConfigUrls() {
		final String header = base(CONFIG_HOST) + "/config/";
		final String query = "?appids=%s&appver=%s&sim=%s&region=%s&time=%s&sdkver=%s";
		urlConfig_banner = header + "banner" + query;
		urlConfig_instl = header + "instl" + query;
		urlConfig_spread = header + "spread" + query;
		urlConfig_native = header + "native" + query;
	}

	/**
	 * Any "://" counts as a scheme, whatever precedes it; a null host throws NullPointerException.
	 */
	private static String base(String host) {
		return host.contains("://") ? host : "https://" + host;
	}

	public static void logInfo(String msg) {
		Log.i(TAG, msg);
	}

	public static void logDebug(String msg) {
		Log.d(TAG, msg);
	}

	public static void logWarn(String msg, Throwable t) {
		Log.w(TAG, msg, t);
	}

	public static void logError(String msg, Exception e) {
		Log.e(TAG, msg, e);
	}

	public static long currentSecond() {
		// Integer division truncates, e.g. 12345678 ms gives 12345 s.
		return System.currentTimeMillis() / 1000;
	}

	public static float getDensity(Context context) {
		return (float) AdUtil.getDensity(context);
	}

	public static int getDeviceWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * The device id, or fifteen zeros when it can't be read.
	 */
	public static String getImei(Context context) {
		// Any exception falls back to the fixed id, including a SecurityException without the
		// phone permission or a null TelephonyManager.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			if (!TextUtils.isEmpty(imei))
				return imei;
		} catch (Exception e) {
			logInfo("getImei: " + e);
		}
		return "000000000000000";
	}

	/**
	 * The SIM operator code (mobile country code plus network code, e.g. "46000").
	 */
	public static String getOperatorCode(Context context) {
		return AdUtil.getOperator(context);
	}

	/**
	 * The app's channel as set in InitConfiguration.
	 */
	public static String getChannel(Context context) {
		// A configuration whose channel is null throws NullPointerException on name().
		if (AdViewManager.getConfiguration() == null)
			return "unknown";
		return AdViewManager.getConfiguration().channel.name();
	}

	/**
	 * 1 on an emulator, else 0.
	 */
	public static int isSimulator(Context context) {
		// Any one match marks an emulator, so a real device whose build strings match also counts
		// as one.
		if (Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator") || Build.PRODUCT.contains("sdk"))
			return 1;
		return 0;
	}

	/**
	 * True when the SIM's country (or, without a SIM, the locale's) is not China.
	 */
	public static boolean isLocateForeign(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = tm.getSimCountryIso();
		if (TextUtils.isEmpty(country))
			country = Locale.getDefault().getCountry();
		// Case is ignored, so "CN" counts as China; an empty locale country counts as foreign.
		return !"cn".equalsIgnoreCase(country);
	}

	public static boolean isScreenLocked(Context context) {
		return AdUtil.isScreenLocked(context);
	}

	public static boolean isConnectInternet(Context context) {
		return AdUtil.isConnectInternet(context);
	}
}
