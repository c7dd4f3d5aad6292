package com.jalnotra;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.widget.RelativeLayout;

import com.galribex.DownloadService;
import com.jalnotra.listener.AdListener;
import com.jalnotra.obj.AdData;
import com.jalnotra.obj.ApiResponse;
import com.jalnotra.obj.DeviceInfo;
import com.jalnotra.util.AdUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Base of the SDK's own ad views. It sizes the view from a size code, requests a creative from
 * the ad server on a worker thread, lets the subclass prepare it (loadImages, resolveContent) and
 * hands the result to processMessage on the main thread: what 0 = ad ready, 1 = failed (obj is
 * the reason). It also sends display and click reports and opens clicked ads.
 */
public abstract class AdViewBase extends RelativeLayout {

	public enum BillingMode {
		CPC, CPM
	}

	/**
	 * One unbounded cached pool, shared by the requests and reports of every view.
	 */
	public static ExecutorService executor = Executors.newCachedThreadPool();
	/** Ad requests answered so far; the spread request sends it. */
	public static int requestCount = 0;
	public static BillingMode billingType = BillingMode.CPC;
	/** 1 when the app accepts HTML ads, 0 when not (InitConfiguration). */
	public static int supportHtml = 1;
	public static boolean isTestMode = false;
	protected static List packageList = null;
	private static Context appContext = null;
	/**
	 * A daemon timer, so pending retries never keep the process alive.
	 */
	private static final Timer retryTimer = new Timer(true);

	public AdListener listener = null;
	public AdData adData = null;
	public ApiResponse adConfig = null;
	/** Size code: 0 auto fill, 1 320x50, 2 480x75, 3 728x90, 4 spread, 5 smart, 7 interstitial. */
	public int adSize = 0;
	public int adWidth = 0;
	public int adHeight = 0;
	public int screenWidth = 0;
	public int screenHeight = 0;
	public ScheduledExecutorService scheduler = null;
	public String channel = null;
	/** Config version sent with banner requests (cv). */
	public int configVersion = 0;
	/** The request in flight; a closed view sets it to null and drops late replies. */
	public RequestTask requestTask = null;
	/**
	 * Copied from supportHtml when the view is built; later changes to supportHtml don't reach
	 * existing views, but setHtml5Mode does.
	 */
	protected int html5Mode = supportHtml;
	private MsgHandler msgHandler = null;

	public AdViewBase(Context context) {
		super(context);
		// Kept statically so that the static loadResource can reach the cache without holding an
		// Activity.
		appContext = context.getApplicationContext();
		AdUtil.prepare(context);
		channel = AdUtil.getChannel();
		scheduler = Executors.newScheduledThreadPool(1);
		msgHandler = new MsgHandler(this);
		// Runs while adSize is still 0 (auto fill); a subclass that sets another size must call
		// calcAdSize again.
		calcAdSize();
	}

	/**
	 * Sets screenWidth/screenHeight from the display and adWidth/adHeight (px) from adSize.
	 */
	protected void calcAdSize() {
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		float density = dm.density;
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		switch (adSize) {
		case 0:
			adWidth = screenWidth;
			// Scales 320x50 to the screen width with integer division, e.g. a 1080 px width gives
			// 1080 * 50 / 320 = 168 px.
			adHeight = screenWidth * 50 / 320;
			break;
		case 2:
			adWidth = (int) (480 * density);
			adHeight = (int) (75 * density);
			break;
		case 3:
			adWidth = (int) (728 * density);
			adHeight = (int) (90 * density);
			break;
		case 4:
			adWidth = screenWidth;
			// Divides first, so the remainder is dropped, e.g. 1920 / 4 * 3 = 1440, and 1922 also
			// gives 480 * 3 = 1440.
			adHeight = screenHeight / 4 * 3;
			break;
		case 5:
			adWidth = screenWidth;
			// The width in dp decides the height: 1080 px at density 3 is 360 dp, under 728, so 50
			// * 3 = 150 px; 2048 px at density 2 is 1024 dp, so 90 * 2 = 180 px.
			adHeight = (int) ((screenWidth / density >= 728 ? 90 : 50) * density);
			break;
		case 7:
			adWidth = (int) (300 * density);
			adHeight = (int) (250 * density);
			break;
		// Size 1 (320x50) has no case of its own and takes this default.
		default:
			adWidth = (int) (320 * density);
			adHeight = (int) (50 * density);
			break;
		}
	}

	/** Request token: md5 of app id, package and request time. */
	public static String createToken(DeviceInfo info) {
		// getTime is joined as text, so its format is part of the token.
		return AdUtil.md5(info.getAppId() + info.getPackageName() + info.getTime());
	}

	/** Ad server URL for the ration type: 997 AdFill, 998 bid, others (996 exchange) rtb. */
	protected String getServerUrl(int adType) {
		switch (adType) {
		case 997:
			return AdUtil.adFillUrl;
		case 998:
			return AdUtil.bidUrl;
		// Any other type, 996 included, uses the rtb URL.
		default:
			return AdUtil.rtbUrl;
		}
	}

	/**
	 * POSTs content to url (a GET when content is empty) and returns the reply body, or null when
	 * the server can't be reached or answers other than 200.
	 */
	public static String getResponse(String url, String content) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Both timeouts are in ms: 10 s to connect and 15 s for each read, so a slow stream
			// can last well beyond 25 s in total.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			// A null or empty content keeps the default GET and sends no body.
			if (!TextUtils.isEmpty(content)) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(content.getBytes("UTF-8"));
				os.close();
			}
			// Any code other than 200, including 204 and other 2xx codes, counts as failure and
			// gives null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = is.read(buffer)) != -1)
				bo.write(buffer, 0, read);
			is.close();
			// Decoded as UTF-8 whatever charset the server declares.
			return bo.toString("UTF-8");
		} catch (Exception e) {
			AdUtil.logInfo("request failed: " + url + " " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	protected void notifyMsg(int what, String obj) {
		// Sending through the main-looper handler makes processMessage run on the main thread,
		// whichever thread calls this.
		Message msg = msgHandler.obtainMessage(what, obj);
		msgHandler.sendMessage(msg);
	}

	/*
	 * The ad servers (bid, adfill, rtb) answer with plain JSON:
	 *   {"res":1, "msg":"", "code":0, "count":1, "click_mode":0, "notify_type":0, "ads":[{...}]}
	 * res -> ApiResponse.setResult and setStatus (1 = filled, anything else = no ad, msg says why),
	 * msg -> setMessage, code -> setCode, count -> setCount,
	 * click_mode -> setTotal (1: a touch opens the ad at once, no click report),
	 * notify_type (spread only) -> stored as "notify_type" in sp_spread_info (skip-button style 1-3).
	 * Only the first entry of "ads" is used; its keys (all optional) -> AdData setter:
	 *   id -> setAdId (ad id: click limit and cache key)      type -> setAdType (int:
	 *       banner 0 image, 1 icon + title, 2 text, 4 html; spread 2 mixed, 4 html, 5 image)
	 *   title -> setAdTitle      text -> setAdText      desc -> setAdDesc (subtitle)
	 *   link -> setAdTargetUrl (landing page / download URL / deeplink)
	 *   fallback -> setAdImageUrl (opened when the deeplink in link has no app)
	 *   action -> setAdDuration (int: 1 web, 2 download, 4 map, 8 sms, 16 mail, 32 call, 64 video)
	 *   images -> setAdImageUrls (comma-separated image URLs, relative ones under base)
	 *   base -> setAdImageBase (resource base URL)     template -> setAdTemplate (icon image of type 1/2)
	 *   html -> setAdWebContent (HTML body or an http URL of type 4)
	 *   logo -> setAdLogoUrl     icon -> setAdCoverUrl (ad/app icon)     spread_icon -> setAdSpreadIcon
	 *   display_url -> setAdPreviewUrl     pkg -> setAppId (package of a download ad)
	 *   title_color -> setAdTitleColor    bg_color -> setAdBgColor   ("#rrggbb"; the subtitle and
	 *       button colours, read through getAdPackage/getAdClickUrl, have no setter and stay default)
	 *   height, width -> setImageWidth, setImageHeight (int, HTML creative size in dp; as AdData's
	 *       defaults 50/320 and BannerAdView read them, imageWidth holds the height, imageHeight the width)
	 *   click_area -> setAdExtra ("(l,t,r,b)")     click_limit -> setAdClickCount (int, per day, 0 none)
	 *   intercept -> setAdViewCount (int, >0: links in the HTML open through the SDK)
	 *   link_type -> setAdRating (int, 4: the ?url= part of a link is encoded again)
	 *   skip_time -> setAdRetryCount (int s)   show_time -> setAdShowCount (int s)
	 *   layout -> setAdTemplateType (int, 1/2)  position -> setAdFlag (int)
	 *   imp -> setTrackingUrls (array: display report URLs)   clk -> setClickUrls (array: click report URLs)
	 */
	private AdData parseResponse(String result) throws Exception {
		// A reply that is not JSON throws here; run reports that as PARSE_FAILED.
		JSONObject json = new JSONObject(result);
		ApiResponse config = new ApiResponse();
		// res feeds both result and status; only status is tested below.
		config.setResult(json.optInt("res", 0));
		config.setStatus(json.optInt("res", 0));
		config.setMessage(json.optString("msg", ""));
		config.setCode(json.optInt("code", 0));
		config.setCount(json.optInt("count", 0));
		config.setTotal(json.optInt("click_mode", 0));
		// Set before the ads check, so a no-fill reply still leaves its msg for run to report.
		adConfig = config;
		// Written for any reply that carries the key, filled or not; commit writes synchronously
		// on this worker thread.
		if (json.has("notify_type"))
			getContext().getSharedPreferences("sp_spread_info", Context.MODE_PRIVATE).edit()
					.putInt("notify_type", json.optInt("notify_type", 0)).commit();
		JSONArray ads = json.optJSONArray("ads");
		// A status other than 1, or a missing or empty ads array, returns null, which run treats
		// as no fill rather than an error.
		if (config.getStatus() != 1 || ads == null || ads.length() == 0)
			return null;
		// Throws when the first entry is not an object, and run reports that as PARSE_FAILED.
		JSONObject entry = ads.getJSONObject(0);
		AdData ad = new AdData();
		// The null fallback applies only to an absent key; org.json turns a JSON null value into
		// the text "null".
		ad.setAdId(entry.optString("id", null));
		ad.setAdType(entry.optInt("type", 0));
		ad.setAdTitle(entry.optString("title", null));
		ad.setAdText(entry.optString("text", null));
		ad.setAdDesc(entry.optString("desc", null));
		ad.setAdTargetUrl(entry.optString("link", null));
		ad.setAdImageUrl(entry.optString("fallback", null));
		// A missing action defaults to 1 (web).
		ad.setAdDuration(entry.optInt("action", 1));
		ad.setAdImageUrls(entry.optString("images", null));
		ad.setAdImageBase(entry.optString("base", ""));
		ad.setAdTemplate(entry.optString("template", null));
		ad.setAdWebContent(entry.optString("html", null));
		ad.setAdLogoUrl(entry.optString("logo", null));
		ad.setAdCoverUrl(entry.optString("icon", null));
		ad.setAdSpreadIcon(entry.optString("spread_icon", null));
		ad.setAdPreviewUrl(entry.optString("display_url", null));
		ad.setAppId(entry.optString("pkg", null));
		ad.setAdTitleColor(entry.optString("title_color", null));
		ad.setAdBgColor(entry.optString("bg_color", null));
		ad.setImageWidth(entry.optInt("height", 50));
		ad.setImageHeight(entry.optInt("width", 320));
		ad.setAdExtra(entry.optString("click_area", null));
		ad.setAdClickCount(entry.optInt("click_limit", 0));
		ad.setAdViewCount(entry.optInt("intercept", 0));
		ad.setAdRating(entry.optInt("link_type", 0));
		ad.setAdRetryCount(entry.optInt("skip_time", 0));
		// A missing show_time defaults to 5 s, and a missing layout to 2.
		ad.setAdShowCount(entry.optInt("show_time", 5));
		ad.setAdTemplateType(entry.optInt("layout", 2));
		ad.setAdFlag(entry.optInt("position", 0));
		ad.setTrackingUrls(toArray(entry.optJSONArray("imp")));
		ad.setClickUrls(toArray(entry.optJSONArray("clk")));
		// The parse time in ms, unlike sp_cacheTime, which is in seconds.
		ad.setAdCacheTime(System.currentTimeMillis());
		return ad;
	}

	/**
	 * A missing array gives null rather than an empty array; reportDisplay and reportClick both
	 * check for null.
	 */
	private static String[] toArray(JSONArray array) {
		if (array == null)
			return null;
		String[] result = new String[array.length()];
		for (int i = 0; i < result.length; i++)
			result[i] = array.optString(i);
		return result;
	}

	/**
	 * Requests an ad: POSTs content to url, parses the reply into adConfig/adData, runs loadImages
	 * and resolveContent, then sends message 0 or 1. Kind 4 (spread) stores the reply and its time
	 * in sp_spread_info; the (reply, kind) constructor handles such a stored reply again without a
	 * request (BannerAdView does so for one younger than five seconds).
	 */
	public class RequestTask implements Runnable {
		private String content;
		private String url;
		private int kind;

		public RequestTask(String content, String url) {
			this(content, url, 0);
		}

		public RequestTask(String content, String url, int kind) {
			this.content = content;
			this.url = url;
			this.kind = kind;
			// The newest task claims the view; an older task still running then sees requestTask
			// != this and sends nothing.
			requestTask = this;
		}

		/**
		 * The cached reply travels in content with a null url, so run parses it without any
		 * network call.
		 */
		public RequestTask(String cachedReply, int kind) {
			this(cachedReply, null, kind);
		}

		@Override
		public void run() {
			String result = url == null ? content : getResponse(url, content);
			// Checked after the network wait: a reply is dropped if the view was closed or
			// re-requested meanwhile.
			if (requestTask != this)
				return;
			if (result == null) {
				notifyMsg(1, "GET_AD_FAILED");
				return;
			}
			// Counts every reply that arrived, before parsing, so replies that then fail to parse
			// or have no fill count too.
			requestCount++;
			// Only fresh spread replies are stored; replaying a cached reply (url null) does not
			// renew sp_cacheTime.
			if (kind == 4 && url != null) {
				SharedPreferences.Editor editor = getContext().getSharedPreferences("sp_spread_info", Context.MODE_PRIVATE).edit();
				editor.putString("sp_cacheData", result);
				editor.putLong("sp_cacheTime", System.currentTimeMillis() / 1000);
				editor.commit();
			}
			try {
				adData = parseResponse(result);
			} catch (Exception e) {
				e.printStackTrace();
				adData = null;
				notifyMsg(1, "PARSE_FAILED");
				return;
			}
			if (adData == null) {
				String reason = adConfig.getMessage();
				notifyMsg(1, TextUtils.isEmpty(reason) ? "NO_FILL" : reason);
				return;
			}
			// An HTML creative is refused before any image loading when html5Mode is 0.
			if (adData.getAdType().intValue() == 4 && html5Mode == 0) {
				adData = null;
				notifyMsg(1, "HTML5_NOT_SUPPORTED");
				return;
			}
			// Short-circuit: resolveContent runs only when loadImages succeeded.
			boolean ready = loadImages(adData) && resolveContent(adData);
			// Checked again because the prepare hooks may take long, and the view may have been
			// closed meanwhile.
			if (requestTask != this)
				return;
			if (ready)
				notifyMsg(0, "OK");
			else
				notifyMsg(1, "CREATE_BITMAP_FAILED");
		}
	}

	/**
	 * Calls processMessage on the main thread. It holds the view: while its request is on its way
	 * nothing else may (the 995/996 interstitial adapters keep theirs only once it has arrived).
	 */
	static final class MsgHandler extends Handler {
		private AdViewBase view;

		MsgHandler(AdViewBase view) {
			// Bound to the main looper, so a view built off the main thread still gets
			// processMessage on the main thread.
			super(Looper.getMainLooper());
			this.view = view;
		}

		@Override
		public void handleMessage(Message msg) {
			view.processMessage(msg);
		}
	}

	/**
	 * One report (GET: content is appended as query; POST: content is the body), sent on the
	 * executor when built. A failed one is sent again 30 s later (RequestRetryTask), at most 3 times.
	 */
	protected static class Request implements Runnable {
		String content;
		String url;
		String method;
		int retryCount;

		public Request(String content, String url, String method, int retryCount) {
			this.content = content;
			this.url = url;
			this.method = method;
			this.retryCount = retryCount;
			// Building a Request sends it, so every field must be assigned before this line.
			executor.execute(this);
		}

		@Override
		public void run() {
			String result;
			if ("POST".equals(method)) {
				result = getResponse(url, content);
			} else {
				String target = url;
				// The separator depends on whether url already has a query, e.g. "h/p?a=1" with
				// "b=2" gives "h/p?a=1&b=2".
				if (!TextUtils.isEmpty(content))
					target = url + (url.contains("?") ? "&" : "?") + content;
				result = getResponse(target, null);
			}
			// Only a null result (no connection, an exception or a non-200 answer) is retried; any
			// 200 body counts as success.
			if (result == null && retryCount < 3)
				retryTimer.schedule(new RequestRetryTask(this), 30000);
		}
	}

	/**
	 * Sends the display report: a GET to each of the ad's imp URLs with aid, ud and ti added.
	 * Returns false when there is no ad.
	 */
	public static boolean reportDisplay(AdData ad, ApiResponse config, DeviceInfo info) {
		if (ad == null)
			return false;
		String[] urls = ad.getTrackingUrls();
		if (urls != null) {
			// ti is in seconds; a null info sends empty aid and ud but still reports.
			String content = "aid=" + (info == null ? "" : info.getAppId()) + "&ud="
					+ (info == null ? "" : info.getUuid()) + "&ti=" + System.currentTimeMillis() / 1000;
			for (String url : urls) {
				if (!TextUtils.isEmpty(url))
					new Request(content, url, "GET", 0);
			}
		}
		// True even when the ad has no imp URLs and nothing was sent.
		return true;
	}

	/**
	 * Sends the click report: a GET to each of the ad's clk URLs with the appendParams values;
	 * x and y are the release point (-2 when a link in the HTML was clicked), w and h the ad's
	 * size as laid out (adAreaWidth/adAreaHeight), else this view's.
	 */
	protected void reportClick(MotionEvent event, int x, int y, DeviceInfo info, AdData ad, ApiResponse config) {
		if (ad == null || ad.getClickUrls() == null)
			return;
		int w = ad.getAdAreaWidth().intValue() >= 0 ? ad.getAdAreaWidth().intValue() : adWidth;
		int h = ad.getAdAreaHeight().intValue() >= 0 ? ad.getAdAreaHeight().intValue() : adHeight;
		for (String url : ad.getClickUrls()) {
			if (TextUtils.isEmpty(url))
				continue;
			// A null event gives ct=0 (a link in the HTML); the content is null, so the url
			// carries every value.
			new Request(null, appendParams(url, event == null ? "0" : "1", buildTouchPoint(ad, w, h, true),
					x + "," + y + "," + w + "," + h, info == null ? "" : info.getBrand(),
					info == null ? "" : info.getImsi(), info == null ? "" : info.getUuid()), "GET", 0);
		}
	}

	/**
	 * Touch point of a click as "x,y,w,h": the press point (down) or the release point, in a
	 * w x h ad. A click on the title strip stores its own point in adTitleClickX/adTitleClickY.
	 */
	public static String buildTouchPoint(AdData ad, int w, int h, boolean down) {
		int x, y;
		// A recorded title click takes precedence over both the press and release points; a
		// negative X means none was recorded.
		if (ad.getAdTitleClickX().intValue() >= 0) {
			x = ad.getAdTitleClickX().intValue();
			y = ad.getAdTitleClickY().intValue();
		} else if (down) {
			x = ad.getAdDownX().intValue();
			y = ad.getAdDownY().intValue();
		} else {
			x = ad.getAdUpX().intValue();
			y = ad.getAdUpY().intValue();
		}
		return x + "," + y + "," + w + "," + h;
	}

	/**
	 * Adds the click values to url: ct (0 link in the HTML, 1 touch on the view), dn and up
	 * (buildTouchPoint points), lat, lon (already encoded by the caller) and ud (device id).
	 */
	public static String appendParams(String url, String clickType, String down, String up, String lat, String lon, String uuid) {
		// ud is encoded only when present; a null lat, lon or uuid gives an empty value, e.g.
		// "&lat=&lon=&ud=".
		return url + (url.contains("?") ? "&" : "?") + "ct=" + clickType + "&dn=" + Uri.encode(down)
				+ "&up=" + Uri.encode(up) + "&lat=" + (lat == null ? "" : lat) + "&lon="
				+ (lon == null ? "" : lon) + "&ud=" + (uuid == null ? "" : Uri.encode(uuid));
	}

	/** Opens the ad after a tracked click; url (a link from the HTML) replaces the ad's link. */
	protected void clickAd(Context context, AdData ad, String url) {
		clickAdDirectly(context, ad, url, true);
	}

	/**
	 * Opens the ad: a download ad (action 2) starts DownloadService; an http link opens in the
	 * AdviewWebView activity (inApp) or the browser; any other link (deeplink, tel:, sms:, geo:)
	 * goes to the app that handles it, or to the ad's fallback URL when none does.
	 */
	public void clickAdDirectly(Context context, AdData ad, String url, boolean inApp) {
		if (ad == null)
			return;
		// An empty url falls back to the ad's link; with neither, nothing opens and no click is
		// recorded.
		if (TextUtils.isEmpty(url))
			url = ad.getAdTargetUrl();
		if (TextUtils.isEmpty(url))
			return;
		// Recorded before opening, so a click whose target then fails to open still counts.
		AdUtil.addClick(context, ad.getAdId());
		try {
			if (ad.getAdDuration().intValue() == 2) {
				Intent i = new Intent(context, DownloadService.class);
				i.putExtra("adview_url", url);
				i.putExtra("package", ad.getAppId());
				i.putExtra("appicon", ad.getAdCoverUrl());
				i.putExtra("appname", ad.getAdTitle());
				context.startService(i);
			} else if (inApp && url.startsWith("http")) {
				AdUtil.openLink(context, url);
			} else {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// NEW_TASK is needed because context may be the application context rather than an
				// Activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		} catch (ActivityNotFoundException e) {
			String fallback = ad.getAdImageUrl();
			// Tries the fallback once; the equality check stops a fallback that also fails from
			// recursing on itself.
			if (!TextUtils.isEmpty(fallback) && !fallback.equals(url))
				clickAdDirectly(context, ad, fallback, inApp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A touch counts as a click when the ad exists and the press lasted under 3 seconds. */
	protected boolean isValidTouch(AdData ad, long pressTime) {
		// A negative press time is rejected too; 2999 ms counts as a click, 3000 ms does not.
		return ad != null && pressTime >= 0 && pressTime < 3000;
	}

	/**
	 * Serves a static resource (image, script, style) of an HTML ad from the download cache;
	 * null lets the WebView load anything else itself.
	 */
	public static WebResourceResponse loadResource(String url, AdData ad, DeviceInfo info) {
		try {
			String ext = MimeTypeMap.getFileExtensionFromUrl(url);
			String mime = TextUtils.isEmpty(ext) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
			// js and css get fixed types because MimeTypeMap may not map those extensions.
			if ("js".equalsIgnoreCase(ext))
				mime = "application/javascript";
			else if ("css".equalsIgnoreCase(ext))
				mime = "text/css";
			// Only images, scripts and styles are served from the cache; everything else, HTML
			// included, the WebView fetches itself.
			if (mime == null || !(mime.startsWith("image/") || mime.equals("application/javascript") || mime.equals("text/css")))
				return null;
			// A null path (nothing cached) also leaves the fetch to the WebView.
			String path = AdUtil.loadResource(appContext, url, 1);
			if (path == null)
				return null;
			return new WebResourceResponse(mime, "UTF-8", new FileInputStream(path));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Colours of the text banner; keys parent, icon, title, subtitle, keyword, behave. */
	protected HashMap<String, String> getColorScheme(int index) {
		String[][] schemes = {
				{"#1b1b1b", "#333333", "#ffffff", "#cccccc", "#ffcc00", "#ff6600"},
				{"#0d3c61", "#135789", "#ffffff", "#c7dff2", "#ffd24d", "#2a8be0"},
				{"#2e5e1c", "#3f7d27", "#ffffff", "#d4ecc9", "#ffe066", "#5aa637"},
				{"#6b1420", "#8c1c2b", "#ffffff", "#f2c9cf", "#ffd966", "#c9303f"},
				{"#f2f2f2", "#dddddd", "#222222", "#555555", "#e05a00", "#3a7bd5"},
				{"#3b2061", "#51307f", "#ffffff", "#dccdf0", "#ffcf40", "#7a4cc2"}};
		// abs before the modulo keeps negative indexes in range, e.g. -7 gives 7 % 6 = 1.
		String[] scheme = schemes[Math.abs(index) % schemes.length];
		HashMap<String, String> colors = new HashMap<String, String>();
		colors.put("parent", scheme[0]);
		colors.put("icon", scheme[1]);
		colors.put("title", scheme[2]);
		colors.put("subtitle", scheme[3]);
		colors.put("keyword", scheme[4]);
		colors.put("behave", scheme[5]);
		return colors;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** 1 accepts HTML ads, 0 turns them down as failed. */
	public void setHtml5Mode(int mode) {
		html5Mode = mode;
	}

	/** Takes the view out of any former parent and shows it, ready to be added to a layout. */
	public void prepareView() {
		// A view that still has a parent can't be added to another layout, so it is removed first.
		if (getParent() instanceof ViewGroup)
			((ViewGroup) getParent()).removeView(this);
		setVisibility(View.VISIBLE);
	}

	/** Message hook, on the main thread: what 0 = ad ready, 1 = failed (obj is the reason). */
	protected abstract void processMessage(Message msg);

	/** Prepare hook for logo and icon, run on the request thread; false fails the request. */
	protected boolean loadImages(Object content) {
		// The default accepts; subclasses that need downloaded images override it.
		return true;
	}

	/** Prepare hook for the creative, run on the request thread; false fails the request. */
	protected boolean resolveContent(Object content) {
		return true;
	}

	/** Click hook of the views that show an ad: report the click, open the ad, tell the listener. */
	protected void handleClick(MotionEvent event, int x, int y, String url) {
	}

	/** Hook of views that build their own request holder (AdFillView). */
	protected void initApplyBean(int type, int adType, int adCount, boolean isTestMode) {
	}

	/** Hook of views that build their layout from the ad (AdFillView). */
	protected View initLayout(Object content) {
		return null;
	}

	/** Hook of views that handle a click by kind (AdFillView). */
	protected void onAdClick(int clickType) {
	}
}
