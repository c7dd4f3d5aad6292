package com.jalnotra.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.jalnotra.AdViewBase;
import com.jalnotra.obj.AdData;
import com.jalnotra.obj.DeviceInfo;
import com.jalnotra.util.AdLayoutBuilder;
import com.jalnotra.util.AdUtil;
import com.jalnotra.util.AdWebView;

import java.net.URLEncoder;

/**
 * Interstitial of the AdFill (997) and bid (998) servers. The request goes out when the view is
 * built; once the ad is ready its layout (AdLayoutBuilder) is built and the listener gets
 * onReceivedAd. show(Activity) puts it in a dialog (display mode 2) or a popup window (mode 1);
 * an app that shows getView() itself reports with showImpression() and clickAd().
 * Ad types: 4 html (AdWebView, InterstitialWebViewClient as its client), 2 image with title and text under
 * it, any other an image page.
 */
public class InterstitialAd extends AdViewBase implements View.OnTouchListener {
	DeviceInfo adRequest = null;
	private String appId;
	private int adType = 998;
	private boolean canClose = false;
	private int displayMode = 2;
	private String imagePath = null;
	private String logoPath = null;
	private AdLayoutBuilder layout = null;
	private Dialog dialog = null;
	private PopupWindow popupWindow = null;
	private boolean displayed = false;

	/**
	 * canClose (InstlSwitcher.CANCLOSED) lets the back key close the ad as well as the close
	 * button.
	 */
	public InterstitialAd(Context context, String appId, int adType, boolean canClose) {
		super(context);
		this.appId = appId;
		this.adType = adType;
		this.canClose = canClose;
		adSize = 7;
		calcAdSize();
		initAdRequest();
		// adSize and calcAdSize() come before initAdRequest(), which reads adWidth and adHeight
		// into the request. The query then goes out with every space removed.
		executor.execute(new RequestTask(AdView.buildRequestQuery(adRequest).replace(" ", ""), getServerUrl(adType)));
	}

	/** 1 shows the ad in a popup window, 2 (default) in a dialog. */
	public void setDisplayMode(int mode) {
		displayMode = mode;
	}

	/**
	 * Returns false only for a null ad. A missing or failed logo leaves logoPath null, and the ad
	 * goes on without a logo.
	 */
	@Override
	protected final boolean loadImages(Object content) {
		AdData ad = (AdData) content;
		if (ad == null)
			return false;
		if (!TextUtils.isEmpty(ad.getAdLogoUrl()))
			logoPath = AdUtil.loadResource(getContext(), ad.getAdLogoUrl(), 1);
		return true;
	}

	/**
	 * Html ads (type 4) need only non-empty web content. Other types need the first entry of the
	 * comma-separated image list to be stored locally.
	 */
	@Override
	protected final boolean resolveContent(Object content) {
		AdData ad = (AdData) content;
		if (ad.getAdType().intValue() == 4)
			return !TextUtils.isEmpty(ad.getAdWebContent());
		if (TextUtils.isEmpty(ad.getAdImageUrls()))
			return false;
		String url = ad.getAdImageUrls().split(",")[0].trim();
		// A relative entry gets getAdImageBase() in front, e.g. "a.jpg" with base "B/" becomes
		// "B/a.jpg". Entries starting with http, including https, are used as they are.
		if (!url.startsWith("http"))
			url = ad.getAdImageBase() + url;
		imagePath = AdUtil.loadResource(getContext(), url, 1);
		return imagePath != null;
	}

	/**
	 * On what 0 the layout is built first. If building throws, layout is reset to null so show()
	 * returns false, and LAYOUT_FAILED is reported instead of onReceivedAd. On what 1, a null
	 * reason is passed on as an empty string.
	 */
	@Override
	protected final void processMessage(Message msg) {
		switch (msg.what) {
		case 0:
			try {
				buildLayout();
			} catch (Exception e) {
				e.printStackTrace();
				layout = null;
				if (listener != null)
					listener.onConnectFailed(this, "LAYOUT_FAILED");
				return;
			}
			if (listener != null)
				listener.onReceivedAd(this);
			break;
		case 1:
			if (listener != null)
				listener.onConnectFailed(this, msg.obj == null ? "" : msg.obj.toString());
			break;
		default:
			break;
		}
	}

	/**
	 * Html ads take their size from the ad data scaled by screen density. Image ads take it from
	 * the stored file's bounds only; inJustDecodeBounds reads the size without loading pixels.
	 */
	private void buildLayout() {
		int width, height;
		if (adData.getAdType().intValue() == 4) {
			double density = AdUtil.getDensity(getContext());
			width = (int) (adData.getImageHeight().intValue() * density);
			height = (int) (adData.getImageWidth().intValue() * density);
		} else {
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, op);
			width = op.outWidth;
			height = op.outHeight;
		}
		layout = new AdLayoutBuilder(getContext(), adRequest, adData);
		int[] size = layout.calcSize(width, height);
		// click reports give the touch point within this size
		adData.setAdAreaWidth(size[0]);
		adData.setAdAreaHeight(size[1]);
		layout.build(size, imagePath, true, adData.getAdTitle(), adData.getAdText(), adData.getAdType());
		RelativeLayout content = (RelativeLayout) layout.getChildAt(0);
		// creativeId is the view the logo is aligned to at its bottom-right corner: 20004 for html
		// ads, 20001 for the rest.
		int creativeId = 20001;
		switch (adData.getAdType().intValue()) {
		case 4:
			creativeId = 20004;
			AdWebView adWebView = layout.getAdWebView();
			adWebView.setWebViewClient(new InterstitialWebViewClient(this, adData));
			adWebView.setTouchHandler(new AdWebView.AdWebViewTouchHandler(getContext(), adData, adConfig, adRequest));
			// Content starting with http is loaded as a page; anything else is loaded as inline
			// html.
			if (adData.getAdWebContent().startsWith("http"))
				adWebView.loadUrl(adData.getAdWebContent());
			else
				adWebView.loadData(adData.getAdWebContent(), "text/html; charset=UTF-8", null);
			break;
		case 2:
			// Ids the builder did not create are skipped.
			for (int id : new int[] { 20001, 20005, 20006 }) {
				View v = content.findViewById(id);
				if (v != null)
					v.setOnTouchListener(this);
			}
			break;
		default:
			WebView webView = layout.getWebView();
			String html = AdWebView.HTML_TEMPLATE.replace("image_path", imagePath.substring(imagePath.lastIndexOf("/") + 1))
					.replace("bitmap_width", "100%").replace("bitmap_height", "100%");
			webView.loadDataWithBaseURL("file://" + imagePath.substring(0, imagePath.lastIndexOf("/") + 1), html, "text/html", "UTF-8", "");
			webView.setOnTouchListener(this);
			break;
		}
		// Both the close area and the button get this listener, so onTouch closes the ad from
		// either.
		if (layout.getCloseLayout() != null) {
			layout.getCloseLayout().setOnTouchListener(this);
			layout.getCloseButton().setOnTouchListener(this);
		}
		if (logoPath != null) {
			ImageView logo = new ImageView(getContext());
			logo.setImageDrawable(new BitmapDrawable(getResources(), logoPath));
			RelativeLayout.LayoutParams logoLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			logoLp.addRule(RelativeLayout.ALIGN_BOTTOM, creativeId);
			logoLp.addRule(RelativeLayout.ALIGN_RIGHT, creativeId);
			content.addView(logo, logoLp);
		}
	}

	/**
	 * Shows the ready ad over activity (null: the context the view was built with). Returns false
	 * when there is no ad or the window can't be shown.
	 */
	public boolean show(Activity activity) {
		// A null activity falls back to the view's context. In popup mode that context must be an
		// Activity, or the cast throws and show returns false.
		Context context = activity == null ? getContext() : activity;
		if (layout == null)
			return false;
		try {
			// A view can have only one parent. The layout may still sit in an earlier dialog or in
			// the app's own container.
			if (layout.getParent() != null)
				((ViewGroup) layout.getParent()).removeView(layout);
			if (displayMode == 1) {
				// The last argument makes the popup focusable only when canClose, which is what
				// lets the back key dismiss it.
				popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, canClose);
				popupWindow.setBackgroundDrawable(new ColorDrawable(0x99000000));
				popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						onClosed();
					}
				});
				popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			} else {
				dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
				dialog.setContentView(layout);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x99000000));
				// Back cancels only when canClose; touches outside never close the ad.
				dialog.setCancelable(canClose);
				dialog.setCanceledOnTouchOutside(false);
				// Every dismissal, including closeAd(), reaches the listener as onAdClose.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface d) {
						onClosed();
					}
				});
				dialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// onDisplayed and the impression report follow only a successful show.
		if (listener != null)
			listener.onDisplayed(this);
		showImpression();
		return true;
	}

	/** Sends the display report once per ad. */
	public void showImpression() {
		// displayed is set only when the report succeeds, so a failed report is sent again on the
		// next call.
		if (!displayed && reportDisplay(adData, adConfig, adRequest))
			displayed = true;
	}

	/** Sends the click report of a click the app handled itself (getView() shown by the app). */
	public void clickAd() {
		// A null event and -2, -2 mark a click without a touch point.
		reportClick(null, -2, -2, adRequest, adData, adConfig);
	}

	/** The ad's layout, for an app that shows the ad itself; null until an ad is received. */
	public View getView() {
		return layout;
	}

	/** Closes a shown ad and drops its layout. */
	public void closeAd(View v) {
		// Dismissing fires onClosed through the dismiss listeners. With layout null, show()
		// returns false until a new ad is built.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		if (popupWindow != null && popupWindow.isShowing())
			popupWindow.dismiss();
		layout = null;
	}

	private void onClosed() {
		if (listener != null)
			listener.onAdClose(this);
	}

	@Override
	public void handleClick(MotionEvent event, int x, int y, String url) {
		reportClick(event, x, y, adRequest, adData, adConfig);
		clickAd(getContext(), adData, url);
		if (listener != null)
			listener.onAdClicked(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			adData.setAdDownX((int) event.getX());
			adData.setAdDownY((int) event.getY());
			break;
		case MotionEvent.ACTION_UP:
			if (v.getId() == 20003 || v.getId() == 20007) {
				// When the ad is not in this class's dialog or popup, for example when the app
				// shows getView(), the close control only notifies the listener.
				if ((dialog != null && dialog.isShowing()) || (popupWindow != null && popupWindow.isShowing()))
					closeAd(v);
				else
					onClosed();
				break;
			}
			adData.setAdUpX((int) event.getX());
			adData.setAdUpY((int) event.getY());
			if (AdUtil.isComponentAvailable(getContext(), "com.galribex.DownloadService", PackageManager.GET_SERVICES)
					&& AdUtil.isComponentAvailable(getContext(), "com.galribex.AdviewWebView", PackageManager.GET_ACTIVITIES)
					&& isValidTouch(adData, event.getEventTime() - event.getDownTime())
					&& AdUtil.checkClickLimit(getContext(), adData.getAdClickCount().intValue(), adData.getAdId())
					&& AdUtil.canClickAd(adData, true)) {
				// Total 1 opens the ad directly. Otherwise handleClick reports the touch point and
				// then opens the ad.
				if (adConfig.getTotal() == 1)
					clickAdDirectly(getContext(), adData, null, true);
				else
					handleClick(event, adData.getAdUpX().intValue(), adData.getAdUpY().intValue(), null);
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Only fields set before createToken are on adRequest when the token is made. Resolution and
	 * the later fields are added afterwards.
	 */
	private void initAdRequest() {
		int[] size = AdUtil.getScreenSize(getContext(), true);
		String[] location = AdUtil.getLocation(getContext());
		adRequest = new DeviceInfo();
		adRequest.setAppId(appId);
		adRequest.setSdkType(2);
		adRequest.setSdkVersionCode(0);
		adRequest.setCpuCount(AdUtil.SDK_VERSION);
		adRequest.setAppName(AdUtil.getAppName(getContext()));
		adRequest.setPackageName(getContext().getPackageName());
		adRequest.setUuid(AdUtil.getImei(getContext()));
		adRequest.setModel(AdUtil.getDeviceModel());
		adRequest.setTime(String.valueOf(System.currentTimeMillis() / 1000));
		adRequest.setCarrier(adType == 997 ? 0 : 1);
		adRequest.setTimezone(AdUtil.getTimezone());
		adRequest.setLanguage(AdUtil.getLanguage());
		adRequest.setPlatform(27);
		adRequest.setNetType(AdUtil.getNetworkType(getContext()));
		adRequest.setBattery(AdUtil.getBatteryLevel(getContext()));
		// Location parts are URL-encoded. Without a location, both fields are empty strings, never
		// null.
		if (location != null) {
			adRequest.setBrand(URLEncoder.encode(location[0]));
			adRequest.setImsi(URLEncoder.encode(location[1]));
		} else {
			adRequest.setBrand("");
			adRequest.setImsi("");
		}
		adRequest.setAdSize(adWidth + "x" + adHeight);
		adRequest.setToken(createToken(adRequest));
		adRequest.setResolution(size[0] + "x" + size[1]);
		adRequest.setScreenWidth(screenWidth);
		adRequest.setScale(AdUtil.getDensity(getContext()));
		adRequest.setAndroidId(AdUtil.getAndroidId(getContext()));
		adRequest.setChannel(channel);
		adRequest.setMac(AdUtil.getMacAddress(getContext()));
		adRequest.setAppVer(AdUtil.getAppVersion(getContext()));
		adRequest.setCount(supportHtml);
	}
}
