/*
 * Fetches one interstitial ad and shows it in a dialog. The constructor fills a DeviceInfo and
 * starts an AdRequestTask thread. That thread posts the request to the agent, parses the reply
 * into adData, and caches the image through resolveContent. It then signals with notifyMsg codes
 * 0, 1 or 2, which processMessage turns into listener callbacks. Afterwards renderAd builds
 * parentLayout from adData and imagePath, and showDialog shows that layout, so renderAd must run
 * before showDialog. Clicks go through onClick or the WebView touch listeners to clickAdDirectly
 * or handleClick, and each display and click posts a report to reportUrl.
 */
package com.jalnotra.interstitial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnotra.AdViewBase;
import com.jalnotra.obj.AdData;
import com.jalnotra.obj.ApiResponse;
import com.jalnotra.obj.DeviceInfo;
import com.jalnotra.util.AdLayoutBuilder;
import com.jalnotra.util.AdUtil;
import com.jalnotra.util.AdWebView;

import java.io.File;

/**
 * response, responseXml, adData and imagePath are written on the request thread and read later by
 * renderAd, showDialog and the click handlers.
 */
public final class InterstitialAdView extends AdViewBase implements View.OnClickListener {
	private String appId = null;
	private String address = null;
	private DeviceInfo request = null;
	private String requestUrl = null;
	private String reportUrl = null;
	private String testUrl = null;
	private String response = null;
	private String requestParams = null;
	private String responseXml = null;
	private String imagePath = null;
	private Thread requestThread = null;
	private Dialog dialog = null;
	private RelativeLayout parentLayout;
	private WebView webView = null;
	private String logo = null;
	/**
	 * originalOrientation stays -1 until the dialog's onShow stores the activity's requested
	 * orientation, and onCancel restores that value.
	 */
	private int originalOrientation = -1, textColor;

	public InterstitialAdView(Context context, String appId, String address, int rationType, int bgColor, int txtColor, String strLogo, boolean test) {
		super(context);
		this.appId = appId;
		this.address = address;
		AdUtil.getImei(context);
		this.textColor = txtColor;
		adSize = 7;
		calcAdSize();
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getApplicationContext().getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		this.logo = strLogo;
		request = new DeviceInfo();
		// Uses the appId passed to the constructor when it is non-null, otherwise the manifest
		// meta-data.
		String configuredAppId = readAppId(this.getContext());
		request.setAppId(configuredAppId);
		request.setSdkVersionCode(0);
		request.setSdkType(1);
		request.setAdSize(adWidth + "x" + adHeight);
		request.setReserved1(0);
		request.setRationType(rationType);
		// createToken gets the request as filled so far; the uuid and resolution are set only
		// after the token.
		request.setToken(createToken(request));
		request.setUuid(AdUtil.getImei(this.getContext()));
		int[] displaySize = AdUtil.getScreenSize(this.getContext(), true);
		request.setResolution(displaySize[0] + "x" + displaySize[1]);
		// The test flag is kept in the screenWidth field as 1 or 0. AdRequestTask reads it to
		// choose testUrl, and it is sent as tm in both the request and report bodies.
		if (test)
			request.setScreenWidth(1);
		else
			request.setScreenWidth(0);
		// setup urls;
		requestUrl = new String("https://" + this.address + "/nusoap/nusoap_agent1.php");
		reportUrl = new String("https://" + this.address + "/nusoap/nusoap_agent2.php");
		testUrl = new String("https://" + this.address + "/nusoap/nusoap_agent1_test.php");

		// The fetch starts at once; its result reaches the listener only through notifyMsg and
		// processMessage.
		requestThread = new Thread(new AdRequestTask());
		requestThread.start();
	}

	/**
	 * @description Display data
	 **/
	public final void renderAd(AdData ad) {

		try {
			AdLayoutBuilder lb = new AdLayoutBuilder(getContext(), request, ad);
			int width, height;
			// HTML ads take their size from the reply's width and height; image ads read the size
			// from the cached file instead.
			if (null != ad.getAdWebContent() && ad.getAdWebContent().length() > 0) {
				width = Integer.valueOf(ad.getImageWidth());
				height = Integer.valueOf(ad.getImageHeight());
			} else {

				BitmapFactory.Options op = new BitmapFactory.Options();
				// inJustDecodeBounds fills only outWidth and outHeight, without decoding pixels.
				op.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imagePath, op);
				height = op.outHeight;
				width = op.outWidth;

			}
			int[] size = lb.calcSize(width, height);
			lb.build(size, imagePath, true, "", "", ad.getAdType());
			// showDialog and getParentLayout read this field, so it is set before the rest of the
			// wiring.
			parentLayout = lb;
			RelativeLayout rl = (RelativeLayout) lb.getChildAt(0);
			TextView logoText = new TextView(getContext());
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			switch (ad.getAdType()) {
				case 4:
					// The logo sits at the bottom-right of view 20004 for type 4 ads and of view
					// 20001 otherwise; both ids come from the views AdLayoutBuilder creates.
					layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 20004);
					layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 20004);
					break;
				default:
					layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 20001);
					layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 20001);
			}
			logoText.setTextColor(textColor);
			logoText.setTextSize(10);
			logoText.setText(logo);
			rl.addView(logoText, layoutParams);
			AdWebView aw = lb.getAdWebView();
			LinearLayout llClose = lb.getCloseLayout();
			ImageView ivClose = lb.getCloseButton();
			// The close layout goes through onClick, which only cancels the dialog unless the id
			// is an ad id. The close button cancels the dialog directly.
			if (llClose != null) {
				llClose.setOnClickListener(this);
			}
			if (ivClose != null) {
				ivClose.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (null != dialog && dialog.isShowing())
							dialog.cancel();
					}
				});
			}
			// Type 2, which is the server's type 1 after the swap in AdRequestTask, makes view
			// 20001 clickable. Type 4 loads its HTML into the AdWebView. Every other type shows
			// the image file inside a WebView.
			switch (ad.getAdType()) {
			case 2:
				rl.findViewById(20001).setOnClickListener(this);
				break;
			case 4:

				if (null != ad.getAdWebContent() && ad.getAdWebContent().length() > 0) {
					aw.loadData(ad.getAdWebContent(), "text/html; charset=UTF-8", null);
					aw.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								String adLink = ad.getAdTargetUrl();
								if (adLink != null) {
									// A touch acts only when both components are available. With
									// one configured total it goes to clickAdDirectly, otherwise
									// to handleClick.
									if (AdUtil.isComponentAvailable(getContext(), "com.galribex.DownloadService", PackageManager.GET_SERVICES)
											&& AdUtil.isComponentAvailable(getContext(), "com.galribex.AdviewWebView", PackageManager.GET_ACTIVITIES)) {
										if (adConfig.getTotal() == 1)
											clickAdDirectly(getContext(), ad, adLink, true);
										else
											handleClick(null, -2, -2, null);
									}
								}
							}
							// Returning false leaves the touch to the WebView as well.
							return false;
						}
					});
				}
				break;
			default:
				if (imagePath != null) {
					String html = new String(AdWebView.HTML_TEMPLATE);
					webView = lb.getWebView();
					String result = html.replace("image_path", imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.length()));
					result = result.replace("bitmap_width", "100%");
					result = result.replace("bitmap_height", "100%");

					webView.loadDataWithBaseURL("file://" + imagePath.substring(0, imagePath.lastIndexOf("/") + 1), result, "text/html", "UTF-8", "");

					webView.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								String adLink = ad.getAdTargetUrl();
								if (adLink != null) {
									if (AdUtil.isComponentAvailable(getContext(), "com.galribex.DownloadService", PackageManager.GET_SERVICES)
											&& AdUtil.isComponentAvailable(getContext(), "com.galribex.AdviewWebView", PackageManager.GET_ACTIVITIES)) {
										if (adConfig.getTotal() == 1)
											clickAdDirectly(getContext(), ad, adLink, true);
										else
											handleClick(null, -2, -2, null);
									}
								}
							}
							return false;
						}
					});
				}
			}

		}
		catch (Exception ex) {
			// Failures are only printed. parentLayout may then be left null, or set to a layout
			// that is only partly wired.
			ex.printStackTrace();
		}
	}

	@Override
	protected final void handleClick(MotionEvent event, int x, int y, String adLink) {
		// A non-empty adLink wins over the ad's target URL. A click report with ck=1, ds=0 and
		// ty=1 is then built for reportUrl.
		AdUtil.openLink(getContext(), adLink != null && adLink.length() != 0 ? adLink : adData.getAdTargetUrl());
		new Request(buildReportParams(request, adData, 1, 0, 1), reportUrl, "POST", 0);
		if (listener != null)
			listener.onAdClicked(this);
	}

	@Override
	protected final boolean resolveContent(Object content) {
		try {

			switch (adData.getAdType()) {
			case 2:
				// Only the first comma-separated image name is used. It is also the key into the
				// "sp_bitmap_local" preferences, which map names to downloaded file paths.
				if (null != adData.getAdImageUrls() && !adData.getAdImageUrls().trim().equals("")) {
					String[] params = adData.getAdImageUrls().split(",");
					SharedPreferences sp = this.getContext().getSharedPreferences("sp_bitmap_local", Context.MODE_PRIVATE);
					imagePath = sp.getString(params[0], null);
					// A cached path counts only while its file still exists; otherwise the image
					// is downloaded again.
					if (imagePath != null && imagePath.length() > 0) {
						File file = new File(imagePath);
						if (file.exists()) {
							return true;
						}
					}
					String imgUrl = params[0].startsWith("http") ? params[0] : adData.getAdImageBase() + params[0];
					imagePath = AdUtil.loadResource(getContext(), imgUrl, 1);
					if (imagePath != null) {
						SharedPreferences.Editor localEditor = sp.edit();
						localEditor.putString(params[0], imagePath);
						// commit writes synchronously; this runs on the request thread.
						localEditor.commit();
						return true;
					}
				}
				// Type 2 reports success even when there is no image name or the download gave no
				// path.
				return true;
			case 4:
				// HTML ads need no download, only non-empty content.
				return null != adData.getAdWebContent() && !TextUtils.isEmpty(adData.getAdWebContent());

			default:
				if (null != adData.getAdImageUrls() && !adData.getAdImageUrls().trim().equals("")) {
					String[] params = adData.getAdImageUrls().split(",");
					SharedPreferences sp = this.getContext().getSharedPreferences("sp_bitmap_local", Context.MODE_PRIVATE);
					imagePath = sp.getString(params[0], null);
					if (imagePath != null && imagePath.length() > 0) {
						File file = new File(imagePath);
						if (file.exists()) {
							return true;
						}
					}
					String imgUrl = params[0].startsWith("http") ? params[0] : adData.getAdImageBase() + params[0];
					imagePath = AdUtil.loadResource(getContext(), imgUrl, 1);
					if (imagePath != null) {
						SharedPreferences.Editor localEditor = sp.edit();
						localEditor.putString(params[0], imagePath);
						localEditor.commit();
						return true;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The default branch ends here when no image name was given or the download failed, and so
		// does any exception. The result then depends only on whether imagePath was set.
		if (imagePath == null)
			return false;
		return true;
	}

	@Override
	protected final boolean loadImages(Object content) {

		return false;
	}

	public final boolean showDialog(Context context) {
		// The listeners cast this context to Activity, so it must be an Activity.
		final Context context1 = (context == null ? this.getContext() : context);
		try {
			// Calling while the dialog is showing closes it instead, which fires onCancel and
			// onAdClose, and returns false.
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
				return false;
			}

			dialog = new AlertDialog.Builder(context1).create();
			// Back and outside touches cannot dismiss the dialog; only the close controls and
			// onClick cancel it.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog1) {
					((Activity) context1).setRequestedOrientation(originalOrientation);

					if (null != listener)
						listener.onAdClose(InterstitialAdView.this);
				}
			});
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog1) {
					// A display report with ck=0, ds=1 and ty=0 is built each time the dialog
					// appears.
					new Request(buildReportParams(request, adData, 0, 1, 0), reportUrl, "POST", 0);
					originalOrientation = ((Activity) context1).getRequestedOrientation();
					// The current rotation locks the orientation while the ad is up; for example,
					// ROTATION_90 becomes SCREEN_ORIENTATION_LANDSCAPE.
					int orientation = ((Activity) context1).getWindowManager().getDefaultDisplay().getRotation();

					switch (orientation) {
					case Surface.ROTATION_0:
						((Activity) context1).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //PORTRAIT
						break;
					case Surface.ROTATION_90:
						((Activity) context1).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //LANDSCAPE
						break;
					case Surface.ROTATION_180:
						((Activity) context1).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
						break;
					case Surface.ROTATION_270:
						((Activity) context1).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						break;
					}

				}
			});

			dialog.show();
			// The content is set after show() and comes from renderAd.
			dialog.setContentView(parentLayout);

		} catch (Exception ex) {
			ex.printStackTrace();
			dialog.cancel();
			return false;
		}
		return true;
	}

	/**
	 * close the ad view
	 **/
	public final void closeAd(View v) {

		// Drops the layout reference only; a showing dialog stays open.
		parentLayout = null;
	}

	public final View getParentLayout() {

		return parentLayout;
	}

	@Override
	public final void onClick(View v) {
		// Ids 20001, 20005 and 20006 count as ad clicks and need a target URL; every other id only
		// closes.
		switch (v.getId()) {
		case 20001:
		case 20005:
		case 20006:
			String adLink = null;
			if ((adLink = adData.getAdTargetUrl()) != null) {
				if (AdUtil.isComponentAvailable(getContext(), "com.galribex.DownloadService", PackageManager.GET_SERVICES)
						&& AdUtil.isComponentAvailable(getContext(), "com.galribex.AdviewWebView", PackageManager.GET_ACTIVITIES)) {
					if (adConfig.getTotal() == 1)
						clickAdDirectly(getContext(), adData, null, true);
					else
						handleClick(null, -2, -2, null);
				}
			}
			break;
		}
		// Any click, whether on the ad or the close area, also closes the dialog.
		if (dialog != null && dialog.isShowing())
			dialog.cancel();
	}

	private String readAppId(Context context) {
		if (appId != null) {
			return appId;
		}
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// Returns null when the manifest has no meta-data or no APP_ID, or when the package
			// lookup fails.
			return ai.metaData == null ? null : ai.metaData.getString("APP_ID");
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public final void processMessage(Message msg) {
		try {
			switch (msg.what) {
			case 0:
				if (listener != null)
					listener.onReceivedAd(this);
				break;
			case 1:
				// Codes 1 (the reply could not be used) and 2 (no reply) both reach
				// onConnectFailed, and a null reason becomes "".
				msg.obj = (msg.obj == null ? "" : msg.obj);
				if (listener != null)
					listener.onConnectFailed(this, msg.obj.toString());
				break;
			case 2:
				msg.obj = (msg.obj == null ? "" : msg.obj);
				if (listener != null)
					listener.onConnectFailed(this, msg.obj.toString());
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false leaves the back key unconsumed by this view.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Request body sent to the agent: aid (app id), sy, st, as (ad size), at (the ration type the
	 * adapter passed: 995 or 996), to (token), ud (device id), re (screen resolution)
	 * and tm (1 in test mode).
	 */
	private static String buildRequestParams(DeviceInfo info) {
		// Values are joined without URL encoding, for example
		// "aid=abc&sy=0&st=1&as=600x500&at=995&...".
		return "aid=" + info.getAppId() + "&sy=" + info.getSdkVersionCode() + "&st=" + info.getSdkType()
				+ "&as=" + info.getAdSize() + "&at=" + info.getRationType() + "&to=" + info.getToken()
				+ "&ud=" + info.getUuid() + "&re=" + info.getResolution() + "&tm=" + info.getScreenWidth();
	}

	/**
	 * Report body sent to agent2: a display is (0, 1, 0), a click (1, 0, 1).
	 */
	private static String buildReportParams(DeviceInfo info, AdData ad, int click, int display, int type) {
		// For example, a display gives "...&ck=0&ds=1&ty=0&at=..."; the token, uuid and test flag
		// match the ad request.
		return "aid=" + info.getAppId() + "&adid=" + ad.getAdId() + "&ck=" + click + "&ds=" + display
				+ "&ty=" + type + "&at=" + info.getRationType() + "&to=" + info.getToken() + "&ud=" + info.getUuid()
				+ "&tm=" + info.getScreenWidth();
	}

	/**
	 * Reads the agent's reply, e.g. (tags in any order, inside any envelope)
	 * <ad><adid>7</adid><adtype>1</adtype><width>600</width><height>500</height><imgurl>a.jpg</imgurl>
	 * <imgbase>http://host/img/</imgbase><link>http://landing</link><content><![CDATA[html]]></content></ad>.
	 * imgurl (comma-separated, names relative to imgbase unless they start with http) goes to
	 * adImageUrls, imgbase to adImageBase, link to adTargetUrl, content (type 4 html) to adWebContent,
	 * adid to adId. No adtype means no ad (null).
	 */
	private static AdData parseResponse(String xml) {
		String type = getXmlValue(xml, "adtype");
		if (type == null)
			return null;
		AdData ad = new AdData();
		try {
			// A non-numeric adtype, width or height makes the whole reply count as no ad.
			ad.setAdType(Integer.valueOf(type.trim()));
			ad.setAdId(getXmlValue(xml, "adid"));
			ad.setAdImageUrls(getXmlValue(xml, "imgurl"));
			String base = getXmlValue(xml, "imgbase");
			// A missing imgbase becomes "", so relative image names are used unchanged.
			ad.setAdImageBase(base == null ? "" : base);
			ad.setAdTargetUrl(getXmlValue(xml, "link"));
			ad.setAdWebContent(getXmlValue(xml, "content"));
			String width = getXmlValue(xml, "width");
			String height = getXmlValue(xml, "height");
			// The size is stored only when both width and height are present.
			if (width != null && height != null) {
				ad.setImageWidth(Integer.valueOf(width.trim()));
				ad.setImageHeight(Integer.valueOf(height.trim()));
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		}
		return ad;
	}

	private static String getXmlValue(String xml, String tag) {
		// Only the first occurrence is read, and the tag must appear exactly as "<tag>", without
		// attributes.
		int start = xml.indexOf("<" + tag + ">");
		int end = xml.indexOf("</" + tag + ">");
		if (start < 0 || end < start)
			return null;
		// The offset skips "<tag>"; for example, "adid" has length 4, so "<adid>" adds 2 more for
		// 6 characters.
		String value = xml.substring(start + tag.length() + 2, end);
		if (value.startsWith("<![CDATA[") && value.endsWith("]]>"))
			value = value.substring(9, value.length() - 3);
		// This undoes AdRequestTask's marker, so "a&amp;b" in the reply ends as "a&b".
		return value.replace("#$amp;", "&");
	}

	public final class AdRequestTask implements Runnable {
		@Override
		public final void run() {
			requestParams = buildRequestParams(request);
			if (requestParams != null) {
				if (request.getScreenWidth() == 1) {
					response = getResponse(testUrl, requestParams);
				} else {
					response = getResponse(requestUrl, requestParams);
				}
			}
			String fixedString = null;
			if (response != null) {
				// Line breaks are removed so that values split across lines are read as one
				// string.
				fixedString = response.replaceAll("\\n", "");
				responseXml = fixedString.replaceAll("\\r", "");
				// "&amp;" is swapped for a marker before parsing, and getXmlValue turns the marker
				// back into "&".
				responseXml = responseXml.replace("&amp;", "#$amp;");
				// A fresh ApiResponse is made for each reply; count and code are set to 1 only
				// when the ad is usable.
				adConfig = new ApiResponse();
				if (null != responseXml) {
					adData = parseResponse(responseXml);
					// swap ad types 1 and 2
					if (adData != null && adData.getAdType() == 1) {
						adData.setAdType(2);
					} else if (adData != null && adData.getAdType() == 2) {
						adData.setAdType(1);
					}
				} else {
					adData = null;
				}
				// The ad counts only when parsing succeeded and its content resolved; otherwise
				// code 1 is sent.
				if (null != adData && resolveContent(adData)) {
					adConfig.setCode(1);
					adConfig.setCount(1);
					notifyMsg(0, "OK");
				} else {
					if (responseXml != null) {
						notifyMsg(1, "XMLCP IS NULL");
					}
				}
			} else {
				// Code 2 means getResponse gave nothing back.
				notifyMsg(2, "RESULT IS NULL");
			}
		}
	}
}
