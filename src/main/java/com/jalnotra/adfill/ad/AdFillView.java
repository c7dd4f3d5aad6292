/*
 * Requests one ad from a remote server on a background thread, turns the JSON reply into ad
 * records, downloads the ad's images, builds a banner view for it and reports displays and clicks
 * back to the server. The constructor fills a DeviceInfo and starts RequestTask, which parses the
 * reply, keeps the first ad in adsBean, calls resolveContent and posts message 0 or 1 through
 * notifyMsg; processMessage then builds the view with initLayout and tells the listener. Taps go
 * through onClick and onAdClick into clickEvent, while reportImpression and clickEvent send
 * getContent query strings through ReportTask, which retries after 30 seconds. Worker threads and
 * message handling share instance fields (adsBean, retAdBean, gifIs, behavBitmap) and static
 * endpoint strings that a parsed ad can overwrite.
 */
package com.jalnotra.adfill.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnotra.adfill.widget.GifImageView;
import com.jalnotra.AdViewBase;
import com.jalnotra.obj.AdData;
import com.jalnotra.obj.ApiResponse;
import com.jalnotra.obj.DeviceInfo;
import com.jalnotra.util.AdUtil;
import com.galribex.DownloadService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdFillView extends AdViewBase implements View.OnClickListener {

	/**
	 * The endpoints are static and not final, so the static block can swap in the test set, and
	 * praseFromAds can later replace the click and display addresses for every instance.
	 */
	private static String adfillAddr = "https://api.adserver.example/agent/getAd";
	private static String adfillClickAddr = "https://api.adserver.example/agent/click";
	private static String adfillDisplayAddr = "https://api.adserver.example/agent/display";

	private static String adfillAddr_test = "https://test.adserver.example/agent/getAd";
	private static String adfillClickAddr_test = "https://test.adserver.example/agent/click";
	private static String adfillDisplayAddr_test = "https://test.adserver.example/agent/display";
	private static boolean isTest = false;

	static {
		// A static block runs once at class load, so changing isTest afterwards leaves the chosen
		// addresses as they are.
		if (isTest) {
			adfillAddr = adfillAddr_test;
			adfillClickAddr = adfillClickAddr_test;
			adfillDisplayAddr = adfillDisplayAddr_test;
		}
	}

	/**
	 * Layout codes compared with AdData.getAdType(); they select the branches in resolveContent,
	 * initLayout and processMessage.
	 */
	private static final int FULLIMAGE = 0;
	private static final int INTERLINK = 1;
	private static final int MIXED = 2;
	private static final int INSTL = 3;
	/**
	 * ADVIEW (1) is passed to initApplyBean as the ad count.
	 */
	private static final int ADVIEW = 1;
	private static final int ADS_BAIDU = 2;
	private static final int ADS_LIMEI = 4;
	/**
	 * Action codes compared with getAdDuration() in clickEvent, where only ACT_OPENWEB and
	 * ACT_DOWNLOAD lead to an action.
	 */
	private static final int ACT_OPENWEB = 1;
	private static final int ACT_DOWNLOAD = 2;
	private static final int ACT_OPENMAP = 4;
	private static final int ACT_SENDMSG = 8;
	private static final int ACT_SENDEMAIL = 16;
	private static final int ACT_CALL = 32;
	private static final int ACT_PALYVIDEO = 64;
	/**
	 * onClick passes CLICKNORMAL for a tap on the logo view (id 10004) and CLICKERROR for a tap on
	 * any other view of an INTERLINK ad.
	 */
	private static final int CLICKERROR = 1;
	private static final int CLICKNORMAL = 0;
	
	/**
	 * Phases of the title and description flip animation in AnimationCallback; ANIM_OFF is the
	 * vertical travel in pixels and is reset to adHeight - 1 before the first run.
	 */
	private static final int UP_OUT = 0;
	private static final int UP_IN = 1;
	private static final int DOWN_OUT = 2;
	private static final int DOWN_IN = 3;
	public static int ANIM_OFF = 30;
	private DeviceInfo applyAdBean = null;
	/**
	 * adsBeanList holds every parsed ad; RequestTask puts its first element in adsBean and copies
	 * the rest into recommendAdList.
	 */
	private ArrayList adsBeanList = null;
	private ArrayList recommendAdList = null;
	private AdData adsBean = null;

	/**
	 * Parsed top-level reply; its total becomes each ad's flag, and its code and count decide
	 * which extra tracking URLs getContent and reportImpression use.
	 */
	private ApiResponse retAdBean = null;

	/**
	 * Rounded, scaled logo shown in view 10004; its width is stored in behavIconSize, which
	 * initLayout subtracts from the title width.
	 */
	private Bitmap behavBitmap = null;
	public byte[] bitmapBuffer = null;

	private int behavIconSize = 0;
	/**
	 * iconSize is set to adHeight once the template image stream opens, and initLayout reserves
	 * 1.5 times this width for the icon.
	 */
	private int iconSize = 0;

	private Context context = null;

	private long refreashTime;
	private String keyAdView;
	/**
	 * Open stream of the main image, handed to GifImageView in processMessage; for most ads
	 * resolveContent counts a non-null stream as success.
	 */
	private InputStream gifIs = null;
	/**
	 * Static and synchronized because every ReportTask thread shares it; the keys are report query
	 * strings and the values are retry counts.
	 */
	private static Map reportMaps = Collections.synchronizedMap(new HashMap());

	/**
	 * Sets the static test flag on AdViewBase for every view, loads the shared packageList only if
	 * it is still null, fills applyAdBean and at once starts the request thread; the result
	 * arrives later through notifyMsg.
	 */
	public AdFillView(Context context, String keyAdView, int type,
			boolean isTestMode, int textColor) {
		super(context);

		AdViewBase.isTestMode = isTestMode;
		this.context = context;
		this.keyAdView = keyAdView;
		if (packageList == null)
			packageList = AdUtil.getPackageList(context);
		initApplyBean(type, 0, ADVIEW, isTestMode);

		// Spaces are removed from the whole query because the values are not URL-encoded, so a
		// value such as "A B" is sent as "AB".
		new Thread(new RequestTask(getApplyInfoContent(applyAdBean).replace(" ",
				""), adfillAddr)).start();
	}

	/**
	 * Joins applyAdBean into the request query. The keys do not match the getters: for example sv
	 * carries getCpuCount, and lat carries the brand field, which initApplyBean fills with the IP
	 * or with location[1].
	 */
	private String getApplyInfoContent(DeviceInfo applyAdBean) {
		String info = "bi=" + applyAdBean.getPackageName() + "&an="
				+ applyAdBean.getAppName() + "&aid=" + applyAdBean.getAppId()
				+ "&sv=" + applyAdBean.getCpuCount() + "&cv="
				+ applyAdBean.getStorageSize() + "&sy="
				+ applyAdBean.getSdkVersionCode() + "&st="
				+ applyAdBean.getSdkType() + "&as="
				+ applyAdBean.getAdSize() + "&ac="
				+ applyAdBean.getAdCount() + "&tm="
				+ applyAdBean.getScreenWidth() + "&se="
				+ applyAdBean.getModel() + "&ti=" + applyAdBean.getTime()
				+ "&ud=" + applyAdBean.getUuid() + "&to="
				+ applyAdBean.getToken() + "&re="
				+ applyAdBean.getResolution() + "&ro="
				+ applyAdBean.getCarrier() + "&dt="
				+ applyAdBean.getTimezone() + "&db="
				+ applyAdBean.getLanguage() + "&lat=" + applyAdBean.getBrand()
				+ "&lon=" + applyAdBean.getImsi() + "&nt="
				+ applyAdBean.getNetType() + "&src=" + applyAdBean.getPlatform()
				+ "&du=" + applyAdBean.getBattery();

		return info;
	}

	/**
	 * The click report is started before any action runs. For flag 2 the action code either opens
	 * the target URL or starts DownloadService with url, package, icon and name extras, and other
	 * codes do nothing. Flag 4 ads are only reported, and any other flag opens the target URL.
	 */
	private void clickEvent(int isMissTouch) {
		new Thread(new ReportTask(getContent(adsBean, applyAdBean, null,
				isMissTouch), adfillClickAddr)).start();
		if (adsBean.getAdFlag() == 2) {
			switch (adsBean.getAdDuration()) {
			case ACT_OPENWEB:
				AdUtil.openLink(context, adsBean.getAdTargetUrl());
				break;
			case ACT_DOWNLOAD: {
				Intent i = new Intent();
				i.setClass(context, DownloadService.class);
				i.putExtra("adview_url", adsBean.getAdTargetUrl());
				i.putExtra("package", adsBean.getAdBrand());
				i.putExtra("appicon", adsBean.getAdCoverUrl());
				i.putExtra("appname", adsBean.getAdTitle());
				context.startService(i);
				break;
			}
			}
		} else if (adsBean.getAdFlag() != 4) {
			AdUtil.openLink(context, adsBean.getAdTargetUrl());
		}
	}

	/**
	 * Writes the current time in seconds into applyInfo and computes a token with createToken at
	 * that moment. If any step throws, for example because retAdBean is still null, the method
	 * returns null, and ReportTask skips a null report.
	 */
	private String getContent(AdData adInfo, DeviceInfo applyInfo,
			String agl, int clk) {
		long time = System.currentTimeMillis() / 1000;
		applyInfo.setTime(String.valueOf(time));
		String content = null;
		try {

			content = "adi=" + adInfo.getAdInfo() + "&ai="
					+ adInfo.getAdId() + "&bi=" + applyInfo.getPackageName()
					+ "&sv=" + applyInfo.getCpuCount() + "&st="
					+ applyInfo.getSdkType() + "&cv="
					+ applyInfo.getStorageSize() + "&aid="
					+ applyInfo.getAppId() + "&sy="
					+ applyInfo.getSdkVersionCode() + "&as="
					+ applyInfo.getAdSize() + "&tm="
					+ applyInfo.getScreenWidth() + "&se="
					+ applyInfo.getModel() + "&ud="
					+ applyInfo.getUuid() + "&ti=" + time + "&to="
					+ super.createToken(applyInfo) + "&ro="
					+ applyInfo.getCarrier() + "&src="
					+ adInfo.getAdFlag() + "&sgt="
					+ retAdBean.getCode() + "&agt="
					+ retAdBean.getCount();
			// URLEncoder.encode(String) encodes with the platform default charset.
			if (retAdBean.getCode() == 1 && adInfo.getAdImageUrl() != null) {
				content += "&adl=" + URLEncoder.encode(adInfo.getAdImageUrl());
			}
			if (retAdBean.getCount() == 1 && agl != null) {
				content += "&agl=" + URLEncoder.encode(agl);
			}
		} catch (Exception e) {
			content = null;
		}
		return content;
	}


	/**
	 * Builds one AdData per element of the JSON array string. Null input gives null, and a parse
	 * error partway through returns the ads built so far.
	 */
	private ArrayList praseFromAds(String adsJson) {
		if (adsJson == null) {
			return null;
		}

		AdData adInfo = null;
		ArrayList list = new ArrayList();
		JSONObject ad = null;
		JSONArray ja = null;
		JSONArray oJsonArray = null;
		JSONObject oo = null;
		JSONArray cJsonArray = null;
		try {
			ja = new JSONArray(adsJson);
			for (int i = 0; i < ja.length(); i++) {
				ad = ja.getJSONObject(i);
				adInfo = new AdData();
				adInfo.setAdTemplate(ad.optString("aic", null));
				adInfo.setAdId(ad.optString("ai", null));
				// Only the first "api" entry is kept. If that entry is itself an array, getString
				// returns its JSON text, and the cleanup below turns ["a.png","b.png"] into
				// a.png,b.png for the comma split in resolveContent.
				oJsonArray = ad.optJSONArray("api");
				if (oJsonArray != null && oJsonArray.length() > 0) {
					adInfo.setAdImageUrls(oJsonArray.getString(0));
				}
				adInfo.setAdTargetUrl(ad.optString("al", null));
				adInfo.setAdLogoUrl(ad.optString("abi", null));
				adInfo.setAdBgColor(ad.optString("abc", null));
				adInfo.setAdTitleColor(ad.optString("atc", null));
				adInfo.setAdDesc(ad.optString("ast", null));
				adInfo.setAppId(ad.optString("ati", null));
				adInfo.setAdType(ad.optInt("at", 0));
				adInfo.setAdInfo(ad.optString("adi", null));
				adInfo.setAdText(ad.optString("ate", null));
				adInfo.setAdExtra(ad.optString("su", null));
				adInfo.setAdImageBase(ad.optString("giu", null));
				adInfo.setAdDuration(ad.optInt("act", 0));
				ad.optString("apn", null);
				adInfo.setAdImageUrl(ad.optString("adl", null));
				// Every ad takes the reply's "src" value, stored as retAdBean's total, as its
				// flag.
				adInfo.setAdFlag(retAdBean.getTotal());
				adInfo.setAdTitle(ad.optString("dan", null));
				adInfo.setAdCoverUrl(ad.optString("dai", null));
				adInfo.setAdBrand(ad.optString("dpn", null));
				ad.optInt("das", 0);
				cJsonArray = ad.optJSONArray("mon");
				if (cJsonArray != null && cJsonArray.length() > 0) {
					oo = cJsonArray.getJSONObject(0);
					adInfo.setAdPreviewUrl(oo.optString("s", null));
					oo.optString("c", null);
				}

				// A non-empty "su" changes the static click and display endpoints for all later
				// reports, with one trailing slash trimmed, so "x/" becomes "x/ssp/click".
				if (adInfo.getAdExtra() != null && !adInfo.getAdExtra().equals("")) {
					String addr = adInfo.getAdExtra();
					if (addr.endsWith("/")) {
						addr = addr.substring(0, addr.length() - 1);
					}
					adfillClickAddr = addr + "/ssp/click";
					adfillDisplayAddr = addr + "/ssp/display";
				}
				if (adInfo.getAdImageUrls() != null && !adInfo.getAdImageUrls().equals("")) {
					adInfo.setAdImageUrls(adInfo.getAdImageUrls().replace("\"", "")
							.replace("[", "").replace("]", ""));
				}
				// The "#" prefix lets Color.parseColor accept the value, so "ff0000" becomes
				// "#ff0000".
				if (adInfo.getAdBgColor() != null
						&& !adInfo.getAdBgColor().equals("")) {
					adInfo.setAdBgColor("#"
							+ adInfo.getAdBgColor().replace("\"", ""));
				}
				if (adInfo.getAdTitleColor() != null
						&& !adInfo.getAdTitleColor().equals("")) {
					adInfo.setAdTitleColor("#"
							+ adInfo.getAdTitleColor().replace("\"", ""));
				}
				list.add(adInfo);
			}

		} catch (Exception e) {

		}
		return list;

	}

	/**
	 * When res is 1, the ad list text from "ad" goes into message, "src" into total, "sgt" into
	 * code and "agt" into count. Any other res keeps the status and the error text from "mg".
	 * Malformed JSON returns the response in whatever state it had reached.
	 */
	private ApiResponse praseFromJson(String json) {
		ApiResponse response = new ApiResponse();
		JSONObject object = null;
		int result = 0;
		try {
			object = new JSONObject(json);
			result = object.optInt("res", 0);
			if (result == 1) {
				response.setStatus(result);
				response.setTotal(object.optInt("src", 0));
				object.optInt("co", 0);
				response.setMessage(object.optString("ad", null));
				object.optString("la", null);
				response.setCode(object.optInt("sgt", 0));
				response.setCount(object.optInt("agt", 0));
			} else {
				response.setStatus(result);
				response.setMessage(object.optString("mg", null));
			}
		} catch (JSONException e) {

		}
		return response;

	}

	/**
	 * Maps text length to a size: under 10 gives 20, 10 to 14 gives 18, 15 to 20 gives 16, and
	 * anything longer gives 14. A 12-character title therefore gets 18.
	 */
	private void changeTextSize(TextView textView, int hinitLength) {
		if (hinitLength < 10) {
			textView.setTextSize(20);
		} else if (hinitLength > 9 && hinitLength <= 14) {
			textView.setTextSize(18);
		} else if (hinitLength > 14 && hinitLength <= 20) {
			textView.setTextSize(16);
		} else {
			textView.setTextSize(14);
		}
	}

	/**
	 * Runs on the request thread, so downloads finish before message 0 is posted. FULLIMAGE opens
	 * the first prefixed image. INTERLINK and MIXED open the template image and fetch the logo
	 * only if that stream opened. INSTL reads its first image into bitmapBuffer and returns true
	 * at once. Exceptions are printed, and the final check decides the result.
	 */
	@Override
	public boolean resolveContent(Object object) {
		String urlStr = null;
		try {
			switch (adsBean.getAdType()) {
			case FULLIMAGE:
				String[] images = null;
				if (adsBean != null && adsBean.getAdImageUrls() != null) {
					images = adsBean.getAdImageUrls().split(",");
				}
				for (int k = 0; k < images.length; k++) {
					images[k] = adsBean.getAdImageBase() + images[k];
				}
				gifIs = AdUtil.getInputStream(context, images[0]);
				break;
			case INTERLINK:
			case MIXED:
				if (adsBean.getAdTemplate() != null
						&& !adsBean.getAdTemplate().trim().equals("")) {
					urlStr = adsBean.getAdImageBase() + adsBean.getAdTemplate();
				}
				gifIs = AdUtil.getInputStream(context, urlStr);
				if (gifIs != null) {
					iconSize = adHeight;
				}
				if (gifIs != null && adsBean.getAdLogoUrl() != null
						&& !adsBean.getAdLogoUrl().trim().equals("")) {
					urlStr = adsBean.getAdImageBase() + adsBean.getAdLogoUrl();
					// The logo is scaled to 4/3 by 2/3 of adHeight, so an adHeight of 48 gives a
					// 64x32 bitmap.
					behavBitmap = getFinalBitmap(urlStr, false,
							adHeight * 4 / 3, adHeight * 2 / 3);
					behavIconSize = behavBitmap.getWidth();
				}
				break;
			case INSTL:
				if (adsBean.getAdImageUrls() != null
						&& !adsBean.getAdImageUrls().trim().equals("")) {
					String[] tmp = adsBean.getAdImageUrls().split(",");
					for (int k = 0; k < tmp.length; k++) {
						tmp[k] = adsBean.getAdImageBase() + tmp[k];
					}
					// tmp[0] already carries the getAdImageBase() prefix
					InputStream is = AdUtil.getInputStream(context, tmp[0]);
					bitmapBuffer = input2byte(is);
					is.close();
					return true;
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Flag 2 INTERLINK and MIXED ads count as resolved even without an image; every other ad
		// needs an open gifIs.
		if (adsBean.getAdFlag() == 2
				&& (adsBean.getAdType() == INTERLINK || adsBean.getAdType() == MIXED)) {
			return true;
		} else {
			if (gifIs == null) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Copies the stream in 100-byte chunks until read returns 0 or -1; closing the stream is left
	 * to the caller.
	 */
	public static final byte[] input2byte(InputStream inStream)
			throws IOException {
		ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
		byte[] buff = new byte[100];
		int rc = 0;
		while ((rc = inStream.read(buff, 0, 100)) > 0) {
			swapStream.write(buff, 0, rc);
		}
		return swapStream.toByteArray();
	}

	private Bitmap getBitmap(InputStream is) {
		return android.graphics.BitmapFactory.decodeStream(is);
	}

	/**
	 * Downloads and decodes the image, rounds its corners with radius 10, scales it when both
	 * sizes are non-zero and can mirror it with scale (-1, 1). Any exception returns the bitmap as
	 * far as it got, which may be null.
	 */
	private Bitmap getFinalBitmap(String imageUrl, boolean isInvert,
			int backWidth, int backHeight) {
		if (imageUrl == null) {
			return null;
		}

		Bitmap behavBitmap = null;
		try {
			InputStream behavIs = AdUtil.getInputStream(context, imageUrl);
			behavBitmap = getBitmap(behavIs);
			if (behavIs != null)
				behavIs.close();

			behavBitmap = GifImageView.getRoundedCornerBitmap(behavBitmap, 10);
			if (backWidth != 0 && backHeight != 0 && behavBitmap != null) {
				behavBitmap = Bitmap.createScaledBitmap(behavBitmap, backWidth,
						backHeight, false);
			}

			if (isInvert && behavBitmap != null) {
				Matrix ma = new Matrix();
				ma.reset();
				ma.postScale(-1, 1);
				behavBitmap = Bitmap.createBitmap(behavBitmap, 0, 0, backWidth,
						backHeight, ma, true);
			}
		} catch (Exception e) {
		}
		return behavBitmap;
	}

	/**
	 * Handles the message posted by RequestTask. With no adsBean the listener gets the what-1 text
	 * or NO_FILL. The children are then looked up by the fixed ids 10001 to 10004 that initLayout
	 * assigns.
	 */
	@Override
	public void processMessage(Message msg) {
		String title = null;
		String desc = null;
		GifImageView slideIcon = null;
		TextView slideTitle = null;
		TextView slideDesc = null;
		ImageView behaviorIcon = null;

		if (adsBean == null) {
			if (listener != null)
				listener.onConnectFailed(this, msg.what == 1 && msg.obj != null ? String.valueOf(msg.obj) : "NO_FILL");
			return;
		}
		View adview = initLayout(adsBean);
		if (adview == null)
			adview = this; // an interstitial ad has no banner layout
		try {
			slideIcon = (GifImageView) adview.findViewById(10001);
			slideTitle = (TextView) adview.findViewById(10002);
			slideDesc = (TextView) adview.findViewById(10003);
			behaviorIcon = (ImageView) adview.findViewById(10004);
			switch (msg.what) {
			case 0:
				// INTERLINK shows the app-id field as its title with the description, and MIXED
				// shows its text only. INSTL reports success without binding any views.
				switch (adsBean.getAdType()) {
				case INTERLINK:
					title = adsBean.getAppId();
					desc = adsBean.getAdDesc();
					break;
				case MIXED:
					title = adsBean.getAdText();
					break;
				case INSTL:
					if (listener != null)
						listener.onReceivedAd(this);
					return;
				default:
					break;
				}

				if (gifIs != null) {
					slideIcon.setGifImage(gifIs);
				}
				if (behaviorIcon != null && behavBitmap != null) {
					behaviorIcon.setImageBitmap(behavBitmap);
					behaviorIcon.setOnClickListener(this);
				}

				// Text inside braces is drawn in red through the regex, so "Get {50%} off"
				// highlights 50%.
				if (title != null && slideTitle != null && title.length() > 0) {
					changeTextSize(slideTitle, title.length());
					{
						slideTitle.setText(AdUtil.highlightText(
								title, "\\{([^\\}]*)\\}", Color.RED));
					}

					// When there is a description, the title slides up by ANIM_OFF and fades out
					// over 400 ms after 3 s. AnimationCallback then keeps swapping the title and
					// the description.
					if (desc != null) {

						final int[] titleLocs = new int[2];
						invalidate();
						slideTitle.getLocationOnScreen(titleLocs);
						int offX = titleLocs[0];
						int offY = titleLocs[1];
						ANIM_OFF = adHeight -1;
						AnimationSet as = new AnimationSet(false);
						AlphaAnimation aa = new AlphaAnimation(1f, 0f);
						TranslateAnimation ta = new TranslateAnimation(offX, offX,
								offY, offY - ANIM_OFF);

						aa.setStartOffset(3000);
						aa.setDuration(400);
						ta.setDuration(400);
						ta.setStartOffset(3000);
						as.setAnimationListener(new AnimationCallback(
								slideTitle, slideDesc, title, desc, UP_OUT,offX,offY));
						as.addAnimation(ta);
						as.addAnimation(aa);
						slideTitle.setAnimation(as);
						slideTitle.startAnimation(as);
					}

				}
				if (listener != null)
					listener.onReceivedAd(this);
				break;
			case 1:
				String errorInfo = "";
				try {
					errorInfo = String.valueOf(msg.obj);
					if (errorInfo.equals("")) {
						errorInfo = "UNKNOW_ERROR";
					}
				} catch (Exception e) {
					errorInfo = e.toString();
				} finally {
					if (listener != null)
						listener.onConnectFailed(this, errorInfo);
				}
				break;

			}
		} catch (Exception e) {
			if (listener != null)
				listener.onConnectFailed(this, e.toString());
		}
	}

	/**
	 * Callers decide when to report a display. Flag 2 ads first hit the adl and preview tracking
	 * URLs on a separate thread, depending on retAdBean's code and count, and then the display
	 * report is sent.
	 */
	public void reportImpression() {
		if (adsBean == null)
			return;

		if (adsBean.getAdFlag() == 2) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					if (retAdBean != null) {
						if (retAdBean.getCode() == 1
								&& adsBean.getAdImageUrl() != null) {
							getResponse(adsBean.getAdImageUrl(), "");
						}
						if (retAdBean.getCount() == 1
								&& adsBean.getAdPreviewUrl() != null) {
							getResponse(adsBean.getAdPreviewUrl(), "");
						}
					}
				}
			}).start();
		}
		new Thread(new ReportTask(getContent(adsBean, applyAdBean,
				adsBean.getAdPreviewUrl(), 0), adfillDisplayAddr)).start();
	}

	/**
	 * Fills the request DeviceInfo. Several fields hold other data than their names say: uuid gets
	 * the device model, model gets the brand, timezone gets the IMEI and language gets the user
	 * agent. A type of 997 sets carrier to 0, and any other type sets 1.
	 */
	@Override
	public void initApplyBean(int type, int adType, int adCount,
			boolean isTestMode) {

		long time = System.currentTimeMillis() / 1000;
		String location[] = AdUtil.getLocation(context);
		applyAdBean = new DeviceInfo();
		applyAdBean.setAppId(keyAdView);
		applyAdBean.setAdCount(adCount);
		applyAdBean.setSdkType(adType);
		applyAdBean.setSdkVersionCode(0);
		applyAdBean.setStorageSize(0);
		applyAdBean.setCpuCount(204);
		applyAdBean.setAppName(AdUtil.getAppName(context));
		applyAdBean.setPackageName(context.getPackageName());
		applyAdBean.setUuid(AdUtil.getDeviceModel());
		applyAdBean.setModel(AdUtil.getBrand(context));
		applyAdBean.setTime(String.valueOf(time));
		if (type == 997)
			applyAdBean.setCarrier(0);
		else
			applyAdBean.setCarrier(1);

		applyAdBean.setLanguage(AdUtil.getUserAgent());
		applyAdBean.setTimezone(AdUtil.getImei(context));
		applyAdBean.setPlatform(3);
		applyAdBean.setNetType(AdUtil.getNetworkType(context));
		applyAdBean.setBrand(AdUtil.getIp(context));
		// When a location is available, the IP in the brand field is replaced by URL-encoded
		// location[1], and imsi gets location[0].
		if (location != null) {
			applyAdBean.setBrand(URLEncoder.encode(location[1]));

			applyAdBean.setImsi(URLEncoder.encode(location[0]));
		}
		// The screenWidth field carries the test-mode flag, 0 or 1.
		if (!isTestMode) {
			applyAdBean.setScreenWidth(0);
		} else {
			applyAdBean.setScreenWidth(1);
		}

		// The ad and screen sizes are sent as "WxH", for example 320x50.
		applyAdBean.setAdSize(adWidth + "x" + adHeight);

		applyAdBean.setResolution(screenWidth + "x" + screenHeight);
		// The token is computed last so that it sees every field set above.
		applyAdBean.setToken(super.createToken(applyAdBean));
	}

	/**
	 * onAdClick runs first and already reports non-INTERLINK ads and INTERLINK ads without a logo.
	 * Only an INTERLINK ad with a logo is reported here, as CLICKNORMAL for the logo and
	 * CLICKERROR for any other view.
	 */
	public void onClick(View v) {
		onAdClick(CLICKNORMAL);
		if (adsBean.getAdType() == INTERLINK) {
			if (behavBitmap == null) {
				return;
			}
			switch (v.getId()) {
			case 10004:
				clickEvent(CLICKNORMAL);
				break;
			default:
				clickEvent(CLICKERROR);
				break;
			}
		}
	}

	/**
	 * FULLIMAGE adds a full-size image to this view and returns this view. INTERLINK and MIXED
	 * build a RelativeLayout with the icon on the left, the title beside it and the logo on the
	 * right, add it to this view and return it. Other types return null.
	 */
	@Override
	public View initLayout(Object object) {
		AdData adInfo = null;

		if ((adInfo = (AdData) object) == null)
			return null;
		TextView titleView = null;
		TextView descView = null;
		ImageView logoView = null;
		GifImageView slideView = null;

		// For example, with adWidth 320, iconSize 50 and a 66-pixel logo, the title width is 320 -
		// 75 - 66 = 179; a result of zero or less falls back to WRAP_CONTENT.
		int titleSize = adWidth - (int) (iconSize * 1.5) - behavIconSize;
		if (titleSize <= 0) {
			titleSize = RelativeLayout.LayoutParams.WRAP_CONTENT;
		}

		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				titleSize, RelativeLayout.LayoutParams.MATCH_PARENT);

		RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		RelativeLayout.LayoutParams slideLayoutParams = new RelativeLayout.LayoutParams(
				adWidth, adHeight);
		RelativeLayout.LayoutParams fullImageParams = new RelativeLayout.LayoutParams(
				adWidth, adHeight);

		slideView = new GifImageView(context);
		titleView = new TextView(context);
		descView = new TextView(context);
		logoView = new ImageView(context);
		RelativeLayout slideLayout = new RelativeLayout(context);

		slideLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		fullImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		slideView.setId(10001);
		titleView.setId(10002);
		descView.setId(10003);
		logoView.setId(10004);
		slideLayout.setId(10005);

		descView.setVisibility(View.GONE);

		titleView.setTextSize(16);
		descView.setTextSize(14);
		titleView.setMaxLines(2);
		descView.setMaxLines(2);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		descView.setEllipsize(TextUtils.TruncateAt.END);

		if (adInfo.getAdTitleColor() != null
				&& !adInfo.getAdTitleColor().equals("")) {
			titleView.setTextColor(Color.parseColor(adInfo.getAdTitleColor()));
			descView.setTextColor(Color.parseColor(adInfo.getAdTitleColor()));
		}

		slideView.setDisplayMode(GifImageView.DisplayMode.COVER);
		switch (adInfo.getAdType()) {
		case FULLIMAGE:

			slideView.setShowDimension(adWidth, adHeight);
			slideView.setViewDimension(adWidth, adHeight);
			this.addView(slideView, fullImageParams);
			if (adInfo.getAdBgColor() != null
					&& !adInfo.getAdBgColor().equals("")) {
				this.setBackgroundColor(Color.parseColor(adInfo.getAdBgColor()));
			}

			this.setOnClickListener(this);
			return this;
		case INTERLINK:
		case MIXED:
			// The icon is a square of adHeight - 4 with 2-pixel margins, so it fits within the
			// banner height.
			RelativeLayout.LayoutParams slideIconParams = new RelativeLayout.LayoutParams(
					adHeight - 4, adHeight - 4);

			slideView.setShowDimension(adHeight - 4, adHeight - 4);
			slideView.setViewDimension(adHeight - 4, adHeight - 4);
			// Without a server color, the banner gets a gray gradient background and white text.
			if (adInfo.getAdBgColor() == null
					|| adInfo.getAdBgColor().equals("")) {
				this.setBackgroundDrawable(new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
								Color.DKGRAY, Color.GRAY, Color.DKGRAY }));
			}

			if (adInfo.getAdTitleColor() == null
					|| adInfo.getAdTitleColor().equals("")) {
				titleView.setTextColor(Color.parseColor("#ffffff"));
				descView.setTextColor(Color.parseColor("#ffffff"));
			}
			slideIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			slideIconParams.setMargins(2, 2, 0, 2);
			if (gifIs != null)
				titleParams.addRule(RelativeLayout.RIGHT_OF, slideView.getId());
			else
				titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			titleParams.setMargins(adWidth / 24, 0, 0, 0);
			titleView.setGravity(Gravity.CENTER_VERTICAL);

			slideLayout.addView(slideView, slideIconParams);
			slideLayout.addView(titleView, titleParams);

			this.addView(slideLayout, slideLayoutParams);
			logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			logoParams.addRule(RelativeLayout.CENTER_VERTICAL);
			slideLayout.addView(logoView, logoParams);
			logoView.setOnClickListener(this);
			if (adInfo.getAdBgColor() != null
					&& !adInfo.getAdBgColor().equals("")) {
				slideLayout.setBackgroundColor(Color.parseColor(adInfo.getAdBgColor()));
			}

			slideLayout.setOnClickListener(this);

			return slideLayout;
		default:
			break;
		}
		return null;
	}

	/**
	 * Does nothing for INTERLINK ads that have a logo, which onClick handles instead, and does
	 * nothing while adsBean is null.
	 */
	@Override
	public void onAdClick(int clickType) {
		if (adsBean != null) {
			if (adsBean.getAdType() != INTERLINK) {
				clickEvent(clickType);
				return;
			}
			if (behavBitmap == null) {
				clickEvent(clickType);
				return;
			}
		}
	}

	public final class RequestTask implements Runnable {
		private String content, url;
		private String result;

		public RequestTask(String content, String url) {
			this.content = content;
			this.url = url;
		}

		@Override
		public final void run() {
			result = getResponse(url, content);

			if (result != null) {
				retAdBean = praseFromJson(result);
				// A status of 0 reports failure with the server's message. Any other status parses
				// the ad list.
				if (retAdBean.getStatus() != 0) {
					adsBeanList = praseFromAds(retAdBean.getMessage());

				} else {
					notifyMsg(1, retAdBean.getMessage());
					return;
				}

				if (adsBeanList == null || adsBeanList.isEmpty()) {
					notifyMsg(1, "NO_FILL");
					return;
				} else {
					// The first ad is the one shown, and the rest are kept in recommendAdList.
					adsBean = (AdData) adsBeanList.get(0);
					if (adsBeanList.size() > 0) {
						recommendAdList = new ArrayList(adsBeanList);
						recommendAdList.remove(0);
					}
					if (resolveContent(adsBean)) {
						notifyMsg(0, "OK");
					} else {
						notifyMsg(1, "CREATE_BITMAP_FAILED");
					}
				}
			} else {
				notifyMsg(1, "GET_AD_FAILED");
			}
		}
	}

	/**
	 * The cast requires an Activity context; the popup is shown centered on its decor view.
	 */
	private void createPopWindows(Context contex) {

		PopupWindow p = new PopupWindow(contex);
		new View(contex);
		p.showAtLocation(((Activity) contex).getWindow().getDecorView(),
				Gravity.CENTER, 0, 0);

	}

	/**
	 * Sends one tracking report and retries it through reportMaps and a Timer until the server
	 * accepts it or the attempt limit is reached.
	 */
	final class ReportTask implements Runnable {
		String url;
		String content;

		ReportTask(String content, String url) {
			this.url = url;
			this.content = content;
		}

		@Override
		public final void run() {
			try {
				if (content == null) {
					return;
				}
				// counts the attempts per report; it is dropped after the fourth one
				if (reportMaps.isEmpty()) {
					reportMaps.put(content, 0);
				} else {
					if (reportMaps.containsKey(content)) {
						int tmp = ((Integer) reportMaps.get(content));
						if (tmp == 3) {
							reportMaps.remove(content);
							return;
						} else {
							reportMaps.put(content, tmp + 1);
						}
					} else {
						reportMaps.put(content, 0);
					}
				}
				Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						new Thread(new ReportTask(content, url)).start();
					}
				};
				// A null reply or a res of 0 schedules a fresh ReportTask after 30 seconds. Any
				// other res ends the report, and malformed JSON drops it without a retry.
				String result = getResponse(url, content);

				if (result == null) {
					timer.schedule(task, 30000);
					return;
				} else {
					JSONObject o = new JSONObject(result);
					int code = o.optInt("res", 0);
					if (code == 0)
						timer.schedule(task, 30000);
					else
						return;
				}
			} catch (JSONException e) {
				return;
			}

		}
	}

	/**
	 * Each onAnimationEnd sets the text for the next phase and starts the next animation with this
	 * same listener. The chain therefore keeps running, and it always begins at UP_OUT.
	 */
	final class AnimationCallback implements Animation.AnimationListener {
		private TextView textView;
		private String title;
		private int type;
		private String content;
		private int x,y;
		public AnimationCallback(TextView textView, TextView descView, String title,
				String content, int type,int offx,int offy) {
			this.textView = textView;
			this.title = title;
			this.content = content;
			x = offx;
			y = offy;
			this.type = UP_OUT;
		}

		public final void onAnimationStart(Animation animation) {
		}

		public final void onAnimationEnd(Animation animation) {

			int fromXOffset = 0;
			int toXOffset = 0;
			int fromYOffset = 0;
			int toYOffset = 0;
			String aniStr = "";
			int nextType = 0;
			float offsetA = 0f;
			float offsetB = 0f;
			int delay = 100;
			// The phases run UP_OUT, UP_IN, DOWN_OUT, DOWN_IN and back to UP_OUT. The description
			// rises in from below, holds for 3.1 s and sinks out, then the title drops in from
			// above, holds and rises out. Each fade-in waits 100 ms before starting.
			switch (type) {
			case UP_OUT:
				fromXOffset = x;
				toXOffset = x;
				fromYOffset = y + ANIM_OFF;
				toYOffset = y;
				offsetA = 0f;
				offsetB = 1f;
				aniStr = content;
				nextType = UP_IN;
				changeTextSize(textView, content.length());
				break;
			case UP_IN:
				fromXOffset = x;
				toXOffset = x;
				fromYOffset = y;
				toYOffset = y + ANIM_OFF;
				offsetA = 1f;
				offsetB = 0f;
				aniStr = content;
				delay = 3100;
				nextType = DOWN_OUT;
				changeTextSize(textView, content.length());

				break;
			case DOWN_OUT:
				fromXOffset = x;
				toXOffset = x;
				fromYOffset = y - ANIM_OFF;
				toYOffset = y;
				aniStr = title;
				offsetA = 0f;
				offsetB = 1f;
				delay = 100;
				nextType = DOWN_IN;
				changeTextSize(textView, title.length());
				break;
			case DOWN_IN:
				fromXOffset = x;
				toXOffset = x;
				fromYOffset = y;
				toYOffset = y - ANIM_OFF;
				offsetA = 1f;
				offsetB = 0f;
				aniStr = title;
				delay = 3100;
				nextType = UP_OUT;

				changeTextSize(textView, title.length());
				break;
			}
			{
				textView.setText(AdUtil.highlightText(
						aniStr, "\\{([^\\}]*)\\}", Color.RED));
			}
			final AnimationSet as = new AnimationSet(false);
			AlphaAnimation aa = new AlphaAnimation(offsetA, offsetB);
			aa.setStartOffset(delay);
			aa.setDuration(400);
			TranslateAnimation ta = new TranslateAnimation(fromXOffset,
					toXOffset, fromYOffset, toYOffset);
			ta.setDuration(400);
			ta.setStartOffset(delay);
			// type is advanced before the animation starts, so the next end callback runs the
			// following phase.
			type = nextType;

			as.setAnimationListener(this);
			as.addAnimation(aa);
			as.addAnimation(ta);
			textView.setAnimation(as);
			textView.startAnimation(as);
		}

		public final void onAnimationRepeat(Animation animation) {
		}
	}

}
