package com.jalnotra.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.galribex.AdviewWebView;
import com.jalnotra.obj.AdData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers of the SDK's ad views: server URLs, device and app details, the resource
 * download cache, manifest and click-limit checks and small view helpers.
 */
public class AdUtil {
	/** Protocol version sent with every request (sv) and config URL. */
	public static final int SDK_VERSION = 210;

	/** Ad server endpoints; InitConfiguration.setServiceMode points all three at testServerUrl. */
	public static String bidUrl = "https://bid.mediation.example/agent/getAd";
	public static String adFillUrl = "https://adfill.mediation.example/agent/getAd";
	public static String rtbUrl = "https://rtb.mediation.example/agent/getAd";
	public static String testServerUrl = "http://test.mediation.example/agent/getAd";

	/** An ad may be clicked up to 20 minutes after it arrived. */
	public static final long AD_EXPIRY = 1200000L;
	private static Context appContext = null;
	private static String channel = "";

	/** Keeps the application context and reads the app's CHANNEL meta-data. */
	public static void prepare(Context context) {
		// Runs only once; later calls keep the first context. The application context is taken
		// where there is one, so this static field doesn't keep an activity alive.
		if (context == null || appContext != null)
			return;
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Any failure here leaves channel as "".
		try {
			ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
			// Meta-data values may be numbers; String.valueOf turns them into their digits.
			if (ai.metaData != null && ai.metaData.get("CHANNEL") != null)
				channel = String.valueOf(ai.metaData.get("CHANNEL"));
		} catch (Exception e) {
		}
	}

	public static String getSdkType() {
		return "SDK";
	}

	public static String getSdkVersion() {
		return "2.1.0";
	}

	public static String getChannel() {
		return channel;
	}

	public static void logInfo(String msg) {
		Log.i("AdSDK", msg == null ? "null" : msg);
	}

	public static String md5(String text) {
		try {
			// Gives 32 lowercase hex digits. Any failure, including a null text, returns "".
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getAppName(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			return String.valueOf(pm.getApplicationLabel(context.getApplicationInfo()));
		} catch (Exception e) {
			return "";
		}
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** Display size {width, height} in px; real includes the system bars. */
	public static int[] getScreenSize(Context context, boolean real) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Real metrics include the system bars; the resource metrics used otherwise, or when there
		// is no window manager, leave them out.
		if (real && wm != null)
			wm.getDefaultDisplay().getRealMetrics(dm);
		else
			dm = context.getResources().getDisplayMetrics();
		return new int[]{dm.widthPixels, dm.heightPixels};
	}

	public static double getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getBrand(Context context) {
		return Build.BRAND;
	}

	public static String getOsName() {
		return "Android";
	}

	/** API level of the system. */
	public static int getSystemVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getSerial(Context context) {
		return Build.SERIAL;
	}

	public static String getUserAgent() {
		String ua = System.getProperty("http.agent");
		return ua == null ? "" : ua;
	}

	public static String getTimezone() {
		return TimeZone.getDefault().getID();
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getAndroidId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/** The device id (IMEI); the Android id when the phone state can't be read. */
	public static String getImei(Context context) {
		String imei = null;
		// Without phone state permission getDeviceId throws; that is caught and the Android id is
		// used.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null)
				imei = tm.getDeviceId();
		} catch (Exception e) {
		}
		return TextUtils.isEmpty(imei) ? getAndroidId(context) : imei;
	}

	/** A stable code of this device: md5 of device id and Android id. */
	public static String getDeviceCode(Context context) {
		// When getImei fell back, this hashes the Android id twice.
		return md5(getImei(context) + getAndroidId(context));
	}

	/** Advertising id: always "", since that id comes from an outside vendor service. */
	public static String getOaid(Context context) {
		return "";
	}

	public static String getMacAddress(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String mac = wm.getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	/** Operator code (MCC+MNC), "" without a SIM. */
	public static String getOperator(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String op = tm.getSimOperator();
			return op == null ? "" : op;
		} catch (Exception e) {
			return "";
		}
	}

	/** "WIFI", "2G/3G" for a mobile network, "" when offline. */
	public static String getNetworkType(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni == null || !ni.isConnected())
				return "";
			// Every connected type other than Wi-Fi, ethernet included, reports "2G/3G".
			return ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "2G/3G";
		} catch (Exception e) {
			return "";
		}
	}

	public static String getIp(Context context) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					// A 4-byte address is IPv4; the first non-loopback IPv4 address in enumeration
					// order is returned.
					if (!addr.isLoopbackAddress() && addr.getAddress().length == 4)
						return addr.getHostAddress();
				}
			}
		} catch (Exception e) {
		}
		return "";
	}

	/** Last known position {latitude, longitude}, or null. */
	public static String[] getLocation(Context context) {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location loc = null;
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				// Keeps the newest fix among the enabled providers.
				if (l != null && (loc == null || l.getTime() > loc.getTime()))
					loc = l;
			}
			if (loc != null)
				return new String[]{String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude())};
		} catch (Exception e) {
		}
		return null;
	}

	/** Cell {lac, cid} of a GSM network, or null. */
	public static int[] getCellInfo(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getCellLocation() instanceof GsmCellLocation) {
				GsmCellLocation cell = (GsmCellLocation) tm.getCellLocation();
				return new int[]{cell.getLac(), cell.getCid()};
			}
		} catch (Exception e) {
		}
		return null;
	}

	/** Battery level in percent, 0 when unknown. */
	public static int getBatteryLevel(Context context) {
		try {
			Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// E.g. level 3000 of scale 4000 gives 75. A scale of 0 gives 0 instead of dividing by
			// zero.
			return scale > 0 ? level * 100 / scale : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/** Package names of the installed apps. */
	public static List getPackageList(Context context) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			for (PackageInfo pi : context.getPackageManager().getInstalledPackages(0))
				list.add(pi.packageName);
		} catch (Exception e) {
		}
		return list;
	}

	public static boolean isConnectInternet(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			return ni != null && ni.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isScreenLocked(Context context) {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return (km != null && km.inKeyguardRestrictedInputMode()) || (pm != null && !pm.isScreenOn());
	}

	/**
	 * Whether the app's manifest declares the named component; kind is the PackageManager flag of
	 * its sort: 1 activity, 2 receiver, 4 service, 8 provider.
	 */
	public static boolean isComponentAvailable(Context context, String className, int kind) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), kind);
			// Only the arrays asked for in kind are filled; the rest are null and skipped. Flags
			// may be combined, e.g. 3 looks at activities and receivers.
			ComponentInfo[][] groups = {pi.activities, pi.receivers, pi.services, pi.providers};
			for (ComponentInfo[] group : groups) {
				if (group == null)
					continue;
				for (ComponentInfo ci : group) {
					if (className.equals(ci.name))
						return true;
				}
			}
		} catch (Exception e) {
		}
		// Also reached when the package lookup fails.
		logInfo(className + " is not declared in AndroidManifest.xml");
		return false;
	}

	/** Click limit: false once the ad adId was clicked clickLimit times today (0 = no limit). */
	public static boolean checkClickLimit(Context context, int clickLimit, String adId) {
		if (clickLimit <= 0 || adId == null)
			return true;
		SharedPreferences sp = context.getSharedPreferences("sp_click_limit", Context.MODE_PRIVATE);
		// The key is adId, "_" and whole days since the epoch in UTC, e.g. "ad1_2" at 172800000
		// ms; counts start again at UTC midnight, not local midnight.
		return sp.getInt(adId + "_" + System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS, 0) < clickLimit;
	}

	/** Counts one click of the ad adId for today's click limit. */
	public static void addClick(Context context, String adId) {
		if (adId == null)
			return;
		SharedPreferences sp = context.getSharedPreferences("sp_click_limit", Context.MODE_PRIVATE);
		String key = adId + "_" + System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS;
		// commit saves before returning, so the next checkClickLimit reads the new count.
		sp.edit().putInt(key, sp.getInt(key, 0) + 1).commit();
	}

	/** Whether the ad may still be clicked; checkExpiry also turns down ads older than 20 minutes. */
	public static boolean canClickAd(AdData ad, boolean checkExpiry) {
		if (ad == null)
			return false;
		// A cache time of 0 or less never expires. Received at t, the ad can still be clicked at t
		// + 1200000 ms, but not a millisecond later.
		return !checkExpiry || ad.getAdCacheTime() <= 0 || System.currentTimeMillis() - ad.getAdCacheTime() <= AD_EXPIRY;
	}

	/**
	 * Downloads url into the cache directory (once; a cached copy is reused) and returns the local
	 * path, or null. "/assets/..." paths are classpath resources and come back as they are.
	 * tries is the number of download attempts.
	 */
	public static String loadResource(Context context, String url, int tries) {
		if (TextUtils.isEmpty(url))
			return null;
		// Such paths are read from the classpath, with no download.
		if (url.startsWith("/assets"))
			return url;
		// A null context needs prepare to have run before.
		if (context == null)
			context = appContext;
		File dir = new File(context.getCacheDir(), "ad_res");
		dir.mkdirs();
		String ext = extensionOf(url);
		// The same URL always maps to the same file: md5 of the whole URL plus the path's
		// extension, e.g. ".../a.png?x=1" gives 32 hex digits and ".png".
		File file = new File(dir, md5(url) + ext);
		// A zero-length file counts as missing and is downloaded again.
		if (file.exists() && file.length() > 0)
			return file.getAbsolutePath();
		// A tries value below 1 still makes one attempt.
		for (int i = 0; i < Math.max(tries, 1); i++) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				// A non-200 answer uses up an attempt; tries follow each other with no pause.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					continue;
				// Writing to .tmp and renaming means a partial download is never found by the
				// cache check above.
				File tmp = new File(dir, file.getName() + ".tmp");
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(tmp);
				byte[] buffer = new byte[8192];
				int read;
				while ((read = is.read(buffer)) != -1)
					fos.write(buffer, 0, read);
				fos.close();
				is.close();
				// If the rename fails, the next attempt downloads again.
				if (tmp.renameTo(file))
					return file.getAbsolutePath();
			} catch (Exception e) {
				logInfo("download failed: " + url + " " + e);
			} finally {
				if (conn != null)
					conn.disconnect();
			}
		}
		return null;
	}

	/** Stream of an image: a classpath asset or the cached download; null when unavailable. */
	public static InputStream getInputStream(Context context, String url) {
		try {
			if (url == null)
				return null;
			if (url.startsWith("/assets"))
				return AdUtil.class.getResourceAsStream(url);
			// Only one download attempt for a stream.
			String path = loadResource(context, url, 1);
			return path == null ? null : new FileInputStream(path);
		} catch (Exception e) {
			return null;
		}
	}

	/** Opens an http link in the AdviewWebView activity, any other link in the app that takes it. */
	public static void openLink(Context context, String url) {
		if (TextUtils.isEmpty(url))
			return;
		Intent intent;
		// The "http" prefix covers "https" as well.
		if (url.startsWith("http")) {
			intent = new Intent(context, AdviewWebView.class);
			intent.putExtra("adview_url", url);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		// Needed when context isn't an activity, such as the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// A link no app handles throws ActivityNotFoundException, which is caught and printed.
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** text with each match of regex shown in color; a group's text stands for the whole match. */
	public static CharSequence highlightText(String text, String regex, int color) {
		if (text == null)
			return "";
		SpannableStringBuilder sb = new SpannableStringBuilder();
		Matcher m = Pattern.compile(regex).matcher(text);
		int last = 0;
		while (m.find()) {
			sb.append(text, last, m.start());
			// E.g. regex "\\[(\\w+)\\]" on "a [b] c" gives "a b c" with b colored.
			String word = m.groupCount() > 0 ? m.group(1) : m.group();
			int start = sb.length();
			sb.append(word);
			sb.setSpan(new ForegroundColorSpan(color), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			last = m.end();
		}
		// Text after the last match; with no match the whole text comes back unstyled.
		sb.append(text, last, text.length());
		return sb;
	}

	/** Rounded button background in color ("#rrggbb"). */
	public static Drawable createButtonBackground(Context context, String color) {
		GradientDrawable drawable = new GradientDrawable();
		// A color Color.parseColor can't read throws IllegalArgumentException.
		drawable.setColor(Color.parseColor(color));
		// Corner radius of 4 dp, e.g. 12 px at density 3.
		drawable.setCornerRadius((float) (4 * getDensity(context)));
		return drawable;
	}

	public static Rect makeRect(int left, int top, int right, int bottom) {
		return new Rect(left, top, right, bottom);
	}

	/** File extension (with dot) of a URL path, kept for cached files; "" when it has none. */
	private static String extensionOf(String url) {
		String path = Uri.parse(url).getPath();
		if (path == null)
			return "";
		int dot = path.lastIndexOf('.');
		String ext = dot < 0 ? "" : path.substring(dot);
		// One to five letters or digits after the dot: ".png" is kept, ".html5x" is dropped, and
		// "/a.b/c" gives ".b/c", which is dropped too.
		return ext.matches("\\.[A-Za-z0-9]{1,5}") ? ext : "";
	}
}
