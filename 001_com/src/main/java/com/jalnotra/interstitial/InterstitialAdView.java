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

public final class InterstitialAdView extends AdViewBase implements View.OnClickListener {
	private String appId = null;
	private String address = null;
	private DeviceInfo request = null;
	private String primaryUrl = null;
	private String secondaryUrl = null;
	private String testUrl = null;
	private String response = null;
	private String requestParams = null;
	private String responseXml = null;
	private String imagePath = null;
	private Thread requestThread = null;
	private Dialog dialog = null;
	private RelativeLayout parentLayout;
	private WebView webView = null;
	private DownloadTask downloadTask;
	private Thread downloadThread = null;
	private String logo = null;
	private int originalOrientation = -1, textColor;

	public InterstitialAdView(Context context, String appId, String address, int timeout, int logo, int txtColor, String strLogo, boolean test) {
		super(context);
		this.appId = appId;
		this.address = address;
		AdUtil.getImei(context);
		this.textColor = txtColor;
		adSlot = 7;
		calcAdSize();
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getApplicationContext().getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		this.logo = strLogo;
		request = new DeviceInfo();
		String configuredAppId = readAppId(this.getContext());
		request.setAppId(configuredAppId);
		request.setSdkVersionCode(0);
		request.setSdkType(1);
		request.setAdSize(adWidth + "x" + adHeight);
		request.setReserved1(0);
		request.setTimeoutMs(timeout);
		request.setToken(buildToken(request));
		request.setDeviceId(AdUtil.getImei(this.getContext()));
		int[] displaySize = AdUtil.getDisplaySize(this.getContext(), true);
		request.setImei(displaySize[0] + "x" + displaySize[1]);
		if (test)
			request.setScreenWidth(1);
		else
			request.setScreenWidth(0);
		// setup urls;
		primaryUrl = new String("http://" + this.address + "/nusoap/nusoap_agent1.php");
		secondaryUrl = new String("http://" + this.address + "/nusoap/nusoap_agent2.php");
		testUrl = new String("http://" + this.address + "/nusoap/nusoap_agent1_test.php");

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
			if (null != ad.getImageUrls() && ad.getImageUrls().length() > 0) {
				width = Integer.valueOf(ad.getImageWidth());
				height = Integer.valueOf(ad.getImageHeight());
			} else {

				BitmapFactory.Options op = new BitmapFactory.Options();
				op.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imagePath, op);
				height = op.outHeight;
				width = op.outWidth;

			}
			int[] size = lb.calcSize(width, height);
			lb.build(size, imagePath, true, "", "", ad.getAdType());
			parentLayout = lb;
			RelativeLayout rl = (RelativeLayout) lb.getChildAt(0);
			TextView logoText = new TextView(getContext());
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			switch (ad.getAdType()) {
				case 4:
					layoutParams.addRule(7, 20004);
					layoutParams.addRule(8, 20004);
					break;
				default:
					layoutParams.addRule(8, 20001);
					layoutParams.addRule(7, 20001);
			}
			logoText.setTextColor(textColor);
			logoText.setTextSize(10);
			logoText.setText(logo);
			rl.addView(logoText, layoutParams);
			AdWebView aw = lb.getAdWebView();
			LinearLayout llClose = lb.getCloseLayout();
			ImageView ivClose = lb.getCloseButton();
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
			switch (ad.getAdType()) {
			case 2:
				break;
			case 4:

				if (null != ad.getImageUrls() && ad.getImageUrls().length() > 0) {
					aw.loadData(ad.getImageUrls(), "text/html; charset=UTF-8", null);
					aw.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								String adLink = ad.getAdMainImage();
								if (adLink != null) {
									if (AdUtil.isComponentAvailable(getContext(), "com.galribex.DownloadService", 4)
											&& AdUtil.isComponentAvailable(getContext(), "com.galribex.AdviewWebView", 1)) {
										if (apiResponse.getTotal() == 1)
											openAd(getContext(), adLink, true);
										else
											onAdClick(null, -2, -2, null);
									}
								}
							}
							return false;
						}
					});
				}
				break;
			default:
				if (imagePath != null) {
					String html = new String(AdWebView.htmlTemplate);
					webView = lb.getWebView();
					String result = html.replace("image_path", imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.length()));
					result = result.replace("bitmap_width", "100%");
					result = result.replace("bitmap_height", "100%");

					webView.loadDataWithBaseURL("file://" + imagePath.substring(0, imagePath.lastIndexOf("/") + 1), result, "text/html", "UTF-8", "");

					webView.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								String adLink = ad.getAdMainImage();
								if (adLink != null) {
									if (AdUtil.isComponentAvailable(getContext(), "com.galribex.DownloadService", 4)
											&& AdUtil.isComponentAvailable(getContext(), "com.galribex.AdviewWebView", 1)) {
										if (apiResponse.getTotal() == 1)
											openAd(getContext(), adLink, true);
										else
											onAdClick(null, -2, -2, null);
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
			ex.printStackTrace();
		}
	}

	@Override
	protected final void onAdClick(MotionEvent event, int actionFlag, int popFlag, String adLink) {
		AdUtil.openLink(getContext(), adLink != null && adLink.length() != 0 ? adLink : adData.getAdMainImage());
		downloadTask = new DownloadTask(buildUrl(request, adData, 1, 0, 1), secondaryUrl, true);
		downloadThread = new Thread(downloadTask);
		downloadThread.start();
		if (listener != null)
			listener.onAdClicked(this);
	}

	@Override
	protected final boolean prepareAssets(Object obj) {
		try {

			switch (adData.getAdType()) {
			case 2:
				if (null != adData.getExtraParams() && !adData.getExtraParams().trim().equals("")) {
					String[] params = adData.getExtraParams().split(",");
					SharedPreferences sp = this.getContext().getSharedPreferences("sp_bitmap_local", 0);
					imagePath = sp.getString(params[0], null);
					if (imagePath != null && imagePath.length() > 0) {
						File file = new File(imagePath);
						if (file.exists()) {
							return true;
						}
					}
					String imgUrl = params[0].startsWith("http") ? params[0] : adData.getAdIcon() + params[0];
					imagePath = (String) AdUtil.cacheFile(getContext(), imgUrl, 1);
					if (imagePath != null) {
						SharedPreferences.Editor localEditor = sp.edit();
						localEditor.putString(params[0], imagePath);
						localEditor.commit();
						return true;
					}
				}
				return true;
			case 4:
				boolean isReady = (null != adData.getImageUrls() && !TextUtils.isEmpty(adData.getImageUrls()));
				return isReady;

			default:
				if (null != adData.getExtraParams() && !adData.getExtraParams().trim().equals("")) {
					String[] params = adData.getExtraParams().split(",");
					SharedPreferences sp = this.getContext().getSharedPreferences("sp_bitmap_local", 0);
					imagePath = sp.getString(params[0], null);
					if (imagePath != null && imagePath.length() > 0) {
						File file = new File(imagePath);
						if (file.exists()) {
							return true;
						}
					}
					String imgUrl = params[0].startsWith("http") ? params[0] : adData.getAdIcon() + params[0];
					imagePath = (String) AdUtil.cacheFile(getContext(), imgUrl, 1);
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
		if (imagePath == null)
			return false;
		return true;
	}

	@Override
	protected final boolean checkReady(Object obj) {

		return false;
	}

	public final boolean showDialog(Context context) {
		final Context context1 = (context == null ? this.getContext() : context);
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
				return false;
			}

			dialog = new AlertDialog.Builder(context1).create();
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
					downloadTask = new DownloadTask(buildUrl(request, adData, 0, 1, 0), secondaryUrl, true);
					downloadThread = new Thread(downloadTask);
					downloadThread.start();
					originalOrientation = ((Activity) context1).getRequestedOrientation();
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

		parentLayout = null;
	}

	public final View getParentLayout() {

		return parentLayout;
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		case 20001:
		case 20005:
		case 20006:
			String adLink = null;
			if ((adLink = adData.getAdMainImage()) != null) {
				if (AdUtil.isComponentAvailable(getContext(), "com.galribex.DownloadService", 4)
						&& AdUtil.isComponentAvailable(getContext(), "com.galribex.AdviewWebView", 1)) {
					if (apiResponse.getTotal() == 1)
						openAd(getContext(), null, true);
					else
						onAdClick(null, -2, -2, null);
				}
			}
			break;
		}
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
			String appId = ai.metaData.getString("APP_ID");
			return appId;
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public final void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case 0:
				if (listener != null)
					listener.onReceivedAd(this);
				break;
			case 1:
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
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public final class AdRequestTask implements Runnable {
		@Override
		public final void run() {
			requestParams = buildRequestParams(request);
			if (requestParams != null) {
				if (request.getScreenWidth() == 1) {
					response = post(testUrl, requestParams);
				} else {
					response = post(primaryUrl, requestParams);
				}
			}
			String fixedString = null;
			if (response != null) {
				fixedString = response.replaceAll("\\n", "");
				responseXml = fixedString.replaceAll("\\r", "");
				responseXml = responseXml.replace("&amp;", "#$amp;");
				apiResponse = new ApiResponse();
				if (null != responseXml) {
					adData = parseResponse(responseXml);
					// swap ad types 1 and 2
					if (adData.getAdType() == 1) {
						adData.setAdType(2);
					} else if (adData.getAdType() == 2) {
						adData.setAdType(1);
					}
				} else {
					adData = null;
				}
				if (null != adData) {
					prepareAssets(adData);
					apiResponse.setCode(1);
					apiResponse.setCount(1);
					notifyStatus(0, "OK");
				} else {
					if (responseXml != null) {
						notifyStatus(1, "XMLCP IS NULL");
					}
				}
			} else {
				notifyStatus(2, "RESULT IS NULL");
			}
		}
	}
}
