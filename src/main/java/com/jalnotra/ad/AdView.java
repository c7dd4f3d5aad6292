package com.jalnotra.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnotra.AdViewBase;
import com.jalnotra.obj.AdData;
import com.jalnotra.obj.DeviceInfo;
import com.jalnotra.util.AdUtil;
import com.jalnotra.util.AdWebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AdView extends AdViewBase implements View.OnTouchListener{
	private static int animDistance = 30;
	private ArrayList activeAds = null;
	DeviceInfo adRequest = null;
	private String appId;
	private String imagePath = null;
	private String logoPath;
	private String iconPath;
	private int refreshInterval = 30;
	private int count = 1;
	private int adType = 998;
	private boolean showClose = true;
	private boolean pending = false;
	private boolean windowVisible = false;
	private boolean firstLoad = true;
	private boolean refreshScheduled = false;
	private boolean displayed = false;
	private boolean autoDisplay = true;
	private boolean paused = false;

	private AdView(Context context, String appId, int adType, int adSize, int extra) {
		super(context);
		this.adSize = adSize;
		calcAdSize();
		
		refreshInterval = -1;
		this.adType = adType;
		this.paused = false;
		this.appId = appId;
		windowVisible = true;
		firstLoad = true;
		if(activeAds == null){
			activeAds = new ArrayList();
		}
		scheduleRefresh(0);
		RelativeLayout container = new RelativeLayout(getContext());
		addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, adHeight));
		setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, adHeight));
		invalidate();
	}
	public AdView(Context context, String appId, int adType, int adSize) {
		this(context, appId, adType, adSize, -1);
		this.autoDisplay = false;
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		notifyDisplayed();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(new Runnable() {
			
			@Override
			public void run() {
				if (null != listener) {
					listener.onAdReady(AdView.this);
				}
				if (!autoDisplay) {
					notifyDisplayed();
				}
			}
			
		});
	}
	
	private void scheduleRefresh(int seconds) {
		if (seconds != 0)
			firstLoad = false;
		if (refreshScheduled)
			return;
		
		scheduler.schedule(new RefreshTask(seconds), seconds, TimeUnit.SECONDS);
		refreshScheduled = true;
	}

	public final void disableCloseButton(boolean disable) {
		showClose = false;
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		if (visibility == View.VISIBLE) {
			windowVisible = true;
			if (!firstLoad) {
				scheduleRefresh(refreshInterval);
			}
		} else if (visibility == View.GONE) {
			windowVisible = false;
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (adWidth > 0) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(adWidth,
					MeasureSpec.AT_MOST);
		}
		if (adHeight > 0) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(adHeight,
					MeasureSpec.AT_MOST);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected final boolean loadImages(Object content) {
		AdData adData = (AdData) content;
		if(adData == null)
			return false;
		if(!TextUtils.isEmpty(adData.getAdLogoUrl())){			
			logoPath = AdUtil.loadResource(getContext(), adData.getAdLogoUrl(), 1);
		}
		if(!TextUtils.isEmpty(adData.getAdCoverUrl())){
			iconPath = AdUtil.loadResource(getContext(), adData.getAdCoverUrl(), 1);
		}
		return true;
	}

	@Override
	protected final boolean resolveContent(Object content) {
		AdData adData = (AdData) content;
		imagePath = null;
		try {
			switch (adData.getAdType()) {
			case 0:
				String[] urls = null;
				if(adData != null){
					if(null != adData.getAdImageUrls())
					urls = adData.getAdImageUrls().split(",");
				}
				for(int i=0; i<urls.length; i++){
					urls[i] = adData.getAdImageBase() + urls[i];
				}
				imagePath = AdUtil.loadResource(getContext(), urls[0], 1);
				break;
			case 1:
			case 2:
				String imgUrl = null;
				if(adData.getAdTemplate() != null && !adData.getAdTemplate().trim().equals(""))
					imgUrl = adData.getAdImageBase() + adData.getAdTemplate();
				imagePath = AdUtil.loadResource(getContext(), imgUrl, 1);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(adData.getAdType() == 1 || adData.getAdType() == 2 || adData.getAdType() == 4)
			return true;
		else{
			if(imagePath == null)
				return false;
			else
				return true;
		}
	}

	@Override
	protected final void processMessage(Message msg) {
		String error = "";
		try {
			if (null == adData) {
				if (null != listener) {
					listener.onConnectFailed(this, "NO_FILL");
				}
				refreshScheduled = false;
				if (refreshInterval != -1) {
					scheduleRefresh(refreshInterval);
				}
			} else {
				switch (msg.what) {
				case 0:
					if (null != listener) {
						listener.onReceivedAd(this);
					}
					(new AdLoader(adData)).load();
					break;
				case 1:
					try {
						refreshScheduled = false;
						if (refreshInterval != -1) {
							scheduleRefresh(refreshInterval);
						}

						error = String.valueOf(msg.obj);
						if (error.equals(""))
							error = "UNKNOW_ERROR";
					} catch (Exception e) {
						e.printStackTrace();
						error = e.toString();
					} finally {
						if (null != listener) {
							listener.onConnectFailed(this, error);
						}
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (null != listener)
				listener.onConnectFailed(this, e.toString());
		}
	}
	
	private static AnimationSet createAnimation(int startX, int toX, int startY,
			int toY, float alpha1, float alpha2, int duration, int delay) {
		AnimationSet animationSet = null;
		try {
			animationSet = new AnimationSet(false);
			AlphaAnimation alpha = new AlphaAnimation(alpha1, alpha2);
			TranslateAnimation translate = new TranslateAnimation(startX, toX,
					startY, toY);

			alpha.setStartOffset(delay);
			alpha.setDuration(duration);
			translate.setDuration(duration);
			translate.setStartOffset(delay);

			animationSet.addAnimation(translate);
			animationSet.addAnimation(alpha);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return animationSet;
	}

	@SuppressWarnings("deprecation")
	private View buildAdView(Object content, HashMap<String, String> colors) {
		final AdData adData = (AdData) content;
		if(adData == null)
			return null;
		double density = AdUtil.getDensity(getContext());
		AdWebView adWebView = new AdWebView(getContext());
		AdWebView.prepare(adWebView);
		RelativeLayout rl = new RelativeLayout(getContext());
		
		int widthConstraint = adWidth <= 0 ? LayoutParams.WRAP_CONTENT : adWidth;
		BitmapDrawable logoBg=null, iconBg=null;
		try {
			if (!TextUtils.isEmpty(logoPath)) {
				if (logoPath.startsWith("/assets"))
					logoBg = new BitmapDrawable(getClass().getResourceAsStream(logoPath));
				else
					logoBg = new BitmapDrawable(logoPath);
			}
			if (!TextUtils.isEmpty(iconPath)) {
				if (iconPath.startsWith("/assets"))
					iconBg = new BitmapDrawable(getClass().getResourceAsStream(iconPath));
				else
					iconBg = new BitmapDrawable(iconPath);
			}
		} catch (Exception e) {
		}
		
		RelativeLayout.LayoutParams rlIconTitle = new RelativeLayout.LayoutParams(
				widthConstraint, LayoutParams.FILL_PARENT);
		RelativeLayout.LayoutParams rlIconTitleSub = new RelativeLayout.LayoutParams(
				widthConstraint, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams rlIconOnlyAd = new RelativeLayout.LayoutParams(
				adHeight / 10 * 6, adHeight / 10 * 6);
		RelativeLayout.LayoutParams rlTitleTextAd = new RelativeLayout.LayoutParams(
				adWidth, adHeight);
		RelativeLayout.LayoutParams rlAd = new RelativeLayout.LayoutParams(
				adWidth, adHeight);
		RelativeLayout.LayoutParams rlAdWebview = new RelativeLayout.LayoutParams(
				adWidth, adHeight);
		RelativeLayout.LayoutParams rlIconOnlyAdMaskIcon = new RelativeLayout.LayoutParams(
				adHeight, adHeight);
		RelativeLayout.LayoutParams rlIconOnlyAdIcon = new RelativeLayout.LayoutParams(
				adHeight, adHeight);
		RelativeLayout.LayoutParams rlMaster = new RelativeLayout.LayoutParams(
				adWidth, adHeight);
		RelativeLayout.LayoutParams rlBarLogo = null, rlBarIcon = null;
		if(density == 2){
			if(logoBg != null)
				rlBarLogo = new RelativeLayout.LayoutParams(logoBg.getBitmap().getWidth(), logoBg.getBitmap().getHeight());
			if(iconBg != null)
				rlBarIcon = new RelativeLayout.LayoutParams(iconBg.getBitmap().getWidth(), iconBg.getBitmap().getHeight());
		}else if(density > 2 && density <= 3){
			if(logoBg != null)
				rlBarLogo = new RelativeLayout.LayoutParams((int)(logoBg.getBitmap().getWidth()*1.5), 
						(int)(logoBg.getBitmap().getHeight()*1.5));
			if(iconBg != null)
				rlBarIcon = new RelativeLayout.LayoutParams((int)(iconBg.getBitmap().getWidth()*1.5), 
						(int)(iconBg.getBitmap().getHeight()*1.5));
		}else if(density > 3){
			if(logoBg != null)
				rlBarLogo = new RelativeLayout.LayoutParams((int)(logoBg.getBitmap().getWidth()*3.0), 
						(int)(logoBg.getBitmap().getHeight()*3.0));
			if(iconBg != null)
				rlBarIcon = new RelativeLayout.LayoutParams((int)(iconBg.getBitmap().getWidth()*3.0), 
						(int)(iconBg.getBitmap().getHeight()*3.0));
		}else{
			if(logoBg != null)
				rlBarLogo = new RelativeLayout.LayoutParams(logoBg.getBitmap().getWidth()/4*3, 
						logoBg.getBitmap().getHeight()/4*3);
			if(iconBg != null)
				rlBarIcon = new RelativeLayout.LayoutParams(iconBg.getBitmap().getWidth()/4*3, 
						iconBg.getBitmap().getHeight()/4*3);
		}
		WebView wvTitleBar = new WebView(getContext());
		TextView tvNoWebViewTitle = new TextView(getContext());
		TextView tvNoWebViewSubTitle = new TextView(getContext());
		ImageView adBtn = new ImageView(getContext());
		RelativeLayout titleTextLayout = new RelativeLayout(getContext());
		RelativeLayout titleLayout = new RelativeLayout(getContext());
		RelativeLayout btnLayout = new RelativeLayout(getContext());
		ImageView ivLogo = new ImageView(getContext());
		ImageView ivIcon = new ImageView(getContext());
		if(logoBg!=null)
			ivLogo.setBackgroundDrawable(logoBg);
		if(iconBg!=null)
			ivIcon.setBackgroundDrawable(iconBg);

		rlTitleTextAd.addRule(RelativeLayout.CENTER_IN_PARENT);
		rlAd.addRule(RelativeLayout.CENTER_IN_PARENT);
		if(logoBg!=null){
			rlBarLogo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlBarLogo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		if(iconBg!=null){
			rlBarIcon.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlBarIcon.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}

		adWebView.setId(20003);
		wvTitleBar.setId(10001);
		tvNoWebViewTitle.setId(10002);
		tvNoWebViewSubTitle.setId(10003);
		adBtn.setId(10004);
		titleTextLayout.setId(10005);
		titleLayout.setId(10008);
		btnLayout.setId(10009);
		setId(10007);

		tvNoWebViewSubTitle.setVisibility(View.GONE);

		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			adWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		adWebView.setBackgroundColor(Color.TRANSPARENT);
		wvTitleBar.setBackgroundColor(Color.TRANSPARENT);
		wvTitleBar.setVerticalScrollBarEnabled(false);
		wvTitleBar.setHorizontalScrollBarEnabled(false);

		tvNoWebViewTitle.setTextSize(14);
		tvNoWebViewSubTitle.setTextSize(12);
		tvNoWebViewTitle.setMaxLines(2);
		tvNoWebViewSubTitle.setMaxLines(2);
		tvNoWebViewTitle.setEllipsize(TextUtils.TruncateAt.END);
		tvNoWebViewSubTitle.setEllipsize(TextUtils.TruncateAt.END);
		
		if(null != adData.getAdTitleColor() && !adData.getAdTitleColor().equals(""))
			tvNoWebViewTitle.setTextColor(Color.parseColor(adData.getAdTitleColor()));
		else
			tvNoWebViewTitle.setTextColor(Color.parseColor(colors.get("title")));
		if(null != adData.getAdPackage() && !adData.getAdPackage().equals(""))
			tvNoWebViewSubTitle.setTextColor(Color.parseColor(adData.getAdPackage()));
		else
			tvNoWebViewSubTitle.setTextColor(Color.parseColor(colors.get("subtitle")));

		switch (adData.getAdType()) {
		case 0:
			addView(wvTitleBar, rlAd);
			if(logoBg!=null)
				addView(ivLogo, rlBarLogo);
			if(iconBg!=null)
				addView(ivIcon, rlBarIcon);
			wvTitleBar.setOnTouchListener(this);
			break;
		case 1:
		case 2:
			if (imagePath != null){
				if(null != adData.getAdBgColor() && !adData.getAdBgColor().equals(""))
					titleLayout.setBackgroundColor(Color.parseColor(adData.getAdBgColor()));
				else
					titleLayout.setBackgroundColor(Color.parseColor(colors.get("icon")));
			}
			if(null != adData.getAdBgColor() && !adData.getAdBgColor().equals(""))
				titleTextLayout.setBackgroundColor(Color.parseColor(adData.getAdBgColor()));
			else
				titleTextLayout.setBackgroundColor(Color
					.parseColor(colors.get("parent")));
			
			if(null != adData.getAdTitleColor() && !adData.getAdTitleColor().equals(""))
				tvNoWebViewTitle.setTextColor(Color.parseColor(adData.getAdTitleColor()));
			else
				tvNoWebViewTitle.setTextColor(Color.parseColor(colors.get("title")));
			if(null != adData.getAdPackage() && !adData.getAdPackage().equals(""))
				tvNoWebViewSubTitle.setTextColor(Color.parseColor(adData.getAdPackage()));
			else
				tvNoWebViewSubTitle.setTextColor(Color.parseColor(colors.get("subtitle")));
			
			if(null != adData.getAdClickUrl() && !adData.getAdClickUrl().equals(""))
				btnLayout.setBackgroundColor(Color.parseColor(adData.getAdClickUrl()));
			else
				btnLayout.setBackgroundColor(
						Color.parseColor(colors.get("behave")));
			RelativeLayout.LayoutParams rlWv = new RelativeLayout.LayoutParams(adHeight
					* 8 / 10, adHeight * 8 / 10);
			titleLayout.setGravity(Gravity.CENTER);
			titleLayout.addView(wvTitleBar, rlWv);

			String fileName = "icon_web.png";
			switch (adData.getAdDuration()) {
			case 1:
				fileName = "icon_web.png";
				break;
			case 2:
				fileName = "icon_down.png";
				break;
			case 4:
				fileName = "icon_maps.png";
				break;
			case 8:
				fileName = "icon_ems.png";
				break;
			case 16:
				fileName = "icon_email.png";
				break;
			case 32:
				fileName = "icon_call.png";
				break;
			case 64:
				fileName = "icon_video.png";
				break;
			default:
				break;
			}

			adBtn.setBackgroundDrawable(new BitmapDrawable(getClass()
					.getResourceAsStream("/assets/" + fileName)));
			rlIconOnlyAd.addRule(RelativeLayout.CENTER_IN_PARENT);
			btnLayout.addView(adBtn, rlIconOnlyAd);
			rlIconOnlyAdIcon.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			titleTextLayout.addView(btnLayout, rlIconOnlyAdIcon);
			rlIconTitle.width = (widthConstraint - adHeight);
			rlWv.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			if(imagePath != null)
				rlIconTitle.addRule(RelativeLayout.RIGHT_OF, titleLayout.getId());
			else
				rlIconTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlIconTitle.setMargins(adWidth / 64, 0, 0, 0);
			if(imagePath != null){
				rlIconTitle.width = (widthConstraint - (adHeight << 1) - adWidth / 32);
				rlIconTitleSub.width = (widthConstraint - (adHeight << 1) - adWidth / 32);
			}else{
				rlIconTitle.width = (widthConstraint - adHeight - adWidth / 32);
				rlIconTitleSub.width = (widthConstraint - adHeight - adWidth / 32);
			}
			tvNoWebViewTitle.setGravity(Gravity.CENTER_VERTICAL);
			titleTextLayout.addView(titleLayout, rlIconOnlyAdMaskIcon);
			titleTextLayout.addView(tvNoWebViewTitle, rlIconTitle);
			addView(titleTextLayout, rlTitleTextAd);
			// transparent layer on top that receives the touch events
			addView(rl, rlMaster);
			rl.setOnTouchListener(this);
			
			if(logoBg!=null)
				addView(ivLogo, rlBarLogo);
			if(iconBg!=null)
				addView(ivIcon, rlBarIcon);
			break;
		case 4:
			adWebView.init(getContext(), adData);
			adWebView.setWebViewClient(new AdWebViewClient(this, adData));
			adWebView.setTouchHandler(new AdWebView.AdWebViewTouchHandler(getContext(), adData, adConfig, adRequest){

				@Override
				public void onAdClick(MotionEvent event) {
					super.onAdClick(event);
					try {
						adData.setAdDownX((int) event.getX());
						adData.setAdDownY((int) event.getY());
						adData.setAdUpX((int) event.getX());
						adData.setAdUpY((int) event.getY());
					} catch (Exception e) {
					}
				}

				@Override
				public void onAdTouch(MotionEvent event) {
					super.onAdTouch(event);
					
				}
			});
			
			addView(adWebView, rlAdWebview);
			if(logoBg!=null)
				addView(ivLogo, rlBarLogo);
			if(iconBg!=null)
				addView(ivIcon, rlBarIcon);
			break;
		default:
			return null;
		}
		
		return this;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			try {
				adData.setAdDownX((int) event.getX());
				adData.setAdDownY((int) event.getY());
			} catch (Exception e) {
			}
			break;
		case MotionEvent.ACTION_UP:
			try {
				switch (v.getId()) {
				case 10006:
					if(null != listener)
						listener.onAdClose(this);
					return false;

				default:
					adData.setAdUpX((int) event.getX());
					adData.setAdUpY((int) event.getY());

					if (AdUtil.isComponentAvailable(getContext(),
									"com.galribex.DownloadService", PackageManager.GET_SERVICES)
							&& AdUtil.isComponentAvailable(getContext(),
									"com.galribex.AdviewWebView", PackageManager.GET_ACTIVITIES)
							&& isValidTouch(adData, event.getEventTime() - event.getDownTime())
							&& AdUtil.checkClickLimit(
									getContext(),
									adData.getAdClickCount(),
									adData.getAdId())
							&& AdUtil.canClickAd(adData, true)) {
						if (adConfig.getTotal() == 1) {
							clickAdDirectly(getContext(),
									adData, null, true);
						} else {
							handleClick(event, adData.getAdUpX(), adData.getAdUpY(), null);
						}
					}
					break;
				}
				return false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

		return true;
	}
	
	private void notifyDisplayed() {
		if (isShown() && !displayed) {
			if (null != listener) {
				listener.onDisplayed(this);
			}
			if (reportDisplay(adData, adConfig, adRequest)) {
				displayed = true;
			}
		}
	}

	@Override
	protected final void handleClick(MotionEvent event, int x, int y, String url) {
		if(System.currentTimeMillis() - adData.getAdCacheTime() > AdUtil.AD_EXPIRY){
			AdUtil.logInfo("ad has expired");
			return;
		}
		reportClick(event, x, y, adRequest, adData,
				adConfig);
		clickAd(getContext(), adData, url);
		if (null != listener) {
			listener.onAdClicked(this);
		}
	}

	private void initAdRequest(final int adType) {
		long tm = System.currentTimeMillis() / 1000;

		String location[] = AdUtil.getLocation(getContext());

		adRequest = new DeviceInfo();
		adRequest.setAppId(appId);
		adRequest.setSdkType(1);
		adRequest.setScreenWidth(0);
		adRequest.setScale(0d);
		adRequest.setIpAddress("0");
		adRequest.setCpuCount(AdUtil.SDK_VERSION);
		adRequest.setAppName(AdUtil.getAppName(getContext()));
		adRequest.setPackageName(getContext().getPackageName());
		adRequest.setUuid(AdUtil.getImei(getContext()));
		adRequest.setSerial(AdUtil.getDeviceCode(getContext()));
		adRequest.setTime(String.valueOf(tm));
		if(adType == 997)
			adRequest.setCarrier(0);
		else if(adType == 998)
			adRequest.setCarrier(1);
		else if(adType == 996)
			adRequest.setCarrier(2);
		
		adRequest.setSdkVersionCode(AdUtil.getSystemVersion());
		adRequest.setModel(AdUtil.getDeviceModel());
		adRequest.setPlatform(27);
		adRequest.setNetType(AdUtil.getNetworkType(getContext()));
		adRequest.setBattery(AdUtil.getBatteryLevel(getContext()));

		if (null != location) {
			adRequest.setBrand(URLEncoder.encode(location[0]));
			adRequest.setImsi(URLEncoder.encode(location[1]));
		} else {
			adRequest.setBrand("");
			adRequest.setImsi("");
		}
		adRequest.setCount(0);
		adRequest.setAdSize(adWidth + "x" + adHeight);
		adRequest.setReserved3(adWidth);
		adRequest.setReserved2(adHeight);
		
		int[] cidInfo = AdUtil.getCellInfo(getContext());
		if (null != cidInfo) {
			adRequest.setIpAddress(String.valueOf(cidInfo[0]));
			adRequest.setCid(String.valueOf(cidInfo[1]));
		}
		int[] screenInfo = AdUtil.getScreenSize(getContext(), true);
		adRequest.setResolution(String.valueOf(screenInfo[0]) + "x"
				+ String.valueOf(screenInfo[1]));
		adRequest.setToken(createToken(adRequest));
		adRequest.setMac(AdUtil.getMacAddress(getContext()));
		adRequest.setChannel(channel);
		adRequest.setLanguage(AdUtil.getOperator(getContext()));
		adRequest.setScale(AdUtil.getDensity(getContext()));
		adRequest.setStorageSize(configVersion);
		adRequest.setTimezone(AdUtil.getOsName());
		adRequest.setAndroidId(AdUtil.getUserAgent());
		adRequest.setOaid(AdUtil.getAndroidId(getContext()));
	}
	
	static String buildRequestQuery(final DeviceInfo info) {
		return "bi=" + info.getPackageName() + "&an=" + info.getAppName() + "&aid="
				+ info.getAppId() + "&sv=" + info.getCpuCount() + "&cv=" + info.getStorageSize() + "&sy="
				+ info.getSdkVersionCode() + "&st=" + info.getSdkType() + "&as=" + info.getAdSize() + "&ac="
				+ info.getAdCount() + "&tm=" + info.getScreenWidth() + "&se=" + info.getModel() + "&ti="
				+ info.getTime() + "&ud=" + info.getUuid() + "&to=" + info.getToken()
				+ "&re=" + info.getResolution() + "&ro=" + info.getCarrier() + "&dt=" + info.getTimezone()
				+ "&db=" + info.getLanguage() + "&lat=" + info.getBrand() + "&lon="
				+ info.getImsi() + "&nt=" + info.getNetType() + "&src=" + info.getPlatform()
				+ "&du=" + info.getBattery() + "&gd=" + info.getSerial() + "&ua=" + info.getAndroidId()
				+ "&andid=" + info.getOaid() + "&html5=" + info.getCount() + "&deny="
				+ info.getScale() + "&blac=" + info.getIpAddress()
				+ "&cid=" + info.getCid() + "&ov=" + info.getChannel() + "&mc="
				+ info.getMac() + "&av=" + info.getAppVer();
	}
	
	private void addCloseButton(RelativeLayout rl){
		if(showClose){
			ImageView closeAdBtn = new ImageView(getContext());
			closeAdBtn.setId(10006);
			
			BitmapDrawable btnBg= new BitmapDrawable(getClass().getResourceAsStream("/assets/close_ad_btn.png"));
			closeAdBtn.setClickable(true);
			closeAdBtn.setOnTouchListener(this);
			closeAdBtn.setBackgroundDrawable(btnBg);
			RelativeLayout.LayoutParams closeBtnLp = new RelativeLayout.LayoutParams(
					adHeight/3, adHeight/3);
			closeBtnLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			closeBtnLp.addRule(RelativeLayout.CENTER_VERTICAL);
			rl.addView(closeAdBtn, closeBtnLp);
		}
	}
	
	private static void setTextSizeForLength(TextView tvTitle, int length){
		if(length<10){
			tvTitle.setTextSize(18);
		}else if(length>9 && length<=14){
			tvTitle.setTextSize(16);
		}else if(length>14 && length<=20){
			tvTitle.setTextSize(14);
		}else{
			tvTitle.setTextSize(12);
		}
	}
	
	final class TextAnimationListener implements Animation.AnimationListener {
		private TextView tvContent;
		private String text, subtext;
		private int xFrom, yFrom, status;
		private int keywordColor;

		public TextAnimationListener(TextView tvContent, String title,
				String subTitle, int keywordColor, int x, int y, int s) {
			this.tvContent = tvContent;
			this.text = title;
			this.subtext = subTitle;
			xFrom = 0;
			yFrom = 0;
			status = 0;

			this.keywordColor = keywordColor;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			AnimationSet animationSet = null;
			String desp = "";
			switch (status) {
			case 0:
				animationSet = createAnimation(xFrom, xFrom, yFrom + animDistance, yFrom, 0.0f,
						1.0f, 300, 100);
				desp = subtext;
				status = 1;
				setTextSizeForLength(tvContent, subtext.length());
				break;
			case 1:
				animationSet = createAnimation(xFrom, xFrom, yFrom, yFrom + animDistance, 1.0f,
						0.0f, 300, 100 + 3000);
				desp = subtext;
				status = 2;
				setTextSizeForLength(tvContent, subtext.length());
				break;
			case 2:
				animationSet = createAnimation(xFrom, xFrom, yFrom - animDistance, yFrom, 0.0f,
						1.0f, 300, 100);
				desp = text;
				status = 3;
				setTextSizeForLength(tvContent, text.length());
				break;
			case 3:
				animationSet = createAnimation(xFrom, xFrom, yFrom, yFrom - animDistance, 1.0f,
						0.0f, 300, 100 + 3000);
				desp = text;
				status = 0;
				setTextSizeForLength(tvContent, text.length());
				break;
			default:
				break;
			}

			tvContent.setText(AdUtil.highlightText(desp, "\\{([^\\}]*)\\}",
					keywordColor));
			if (animationSet != null) {
				animationSet.setAnimationListener(this);
				tvContent.setAnimation(animationSet);
				tvContent.startAnimation(animationSet);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	final class RetryTask implements Runnable {
		private int seconds = -1;

		public RetryTask(int seconds) {
			this.seconds = seconds;
		}

		public void run() {
			refreshScheduled = false;
			scheduleRefresh(seconds);
		}
	}

	final class RefreshTask implements Runnable {
		private int seconds = 0;

		public RefreshTask(int seconds) {
			this.seconds = seconds;
		}

		public void run() {
			if (scheduler == null || scheduler.isTerminated()) {
				scheduler = Executors.newScheduledThreadPool(1);
			}
			if (!windowVisible) {
				refreshScheduled = false;
				return;
			}
			if (seconds == -1)
				return;
			if(!AdUtil.isConnectInternet(getContext())){
				int delay = seconds<=0?15:seconds;
				scheduler.schedule(new RetryTask(delay), delay,
						TimeUnit.SECONDS);
				return;
			}
			if (AdUtil.isScreenLocked(getContext())) {
				AdUtil.logInfo("isScreenLocked");
				if (activeAds.contains(AdView.this)) {
					scheduler.schedule(new RefreshTask(seconds << 1),
							seconds << 1, TimeUnit.SECONDS);
				} else {
					scheduler.schedule(new RefreshTask(15), 15, TimeUnit.SECONDS);
					for (int i = 0; i < activeAds.size(); i++) {
						AdViewBase ad = (AdViewBase) activeAds.get(i);
						if (ad.equals(AdView.this)) {
							ad = (AdViewBase) activeAds.get(i);
							scheduler.shutdownNow();
							activeAds.remove(i);
						}
					}
				}

				return;
			}

			if (!activeAds.contains(AdView.this)) {
				activeAds.add(AdView.this);
			}

			String serverUrl = getServerUrl(adType);
			initAdRequest(adType);
			scheduler.schedule(new RequestTask(buildRequestQuery(adRequest).replace(" ", ""), serverUrl), 0, TimeUnit.SECONDS);
		}
	}
	
	final class AdLoader {
		private AdData adData = null;
		private String title = null, subtitle = null;
		private AdWebView adWebView = null;
		private WebView webView = null;
		private TextView textView = null;
		
		public AdLoader(AdData adData){
			this.adData = adData;
		}
		
		public void load(){
			removeAllViews();
			int bg = (int) (Math.random() * 10 % 6);
			HashMap<String, String> colors = getColorScheme(bg);
			View v = buildAdView(adData, colors);
			addCloseButton(AdView.this);
			
			adWebView = (AdWebView) v.findViewById(20003);
			webView = (WebView) v.findViewById(10001);
			textView = (TextView) v.findViewById(10002);
			switch(adData.getAdType()){
			case 1:
				title = adData.getAdTitle();
				subtitle = adData.getAdDesc();
				break;
			case 2:
				title = adData.getAdText();
				subtitle = adData.getAdDesc();
				break;
			default:
				break;
			}
			
			if(adData.getAdType() == 4){
				if (adWebView != null && null != adData.getAdWebContent()) {
					if(!adData.getAdWebContent().startsWith("http://") && !adData.getAdWebContent().startsWith("https://"))
						adWebView.loadData(adData.getAdWebContent(),
								"text/html; charset=UTF-8", null);
					else
						adWebView.loadUrl(adData.getAdWebContent());
				}
			}else{
				if (webView != null && null != imagePath) {
					String sHtml = AdWebView.HTML_TEMPLATE.replace(
							"image_path",
							imagePath.substring(
									imagePath.lastIndexOf("/") + 1,
									imagePath.length()))
							.replace("bitmap_width", String.valueOf(adWidth))
							.replace("bitmap_height", String.valueOf(adHeight));
					webView.loadDataWithBaseURL("file://"
							+ imagePath.substring(0,
									imagePath.lastIndexOf("/") + 1), sHtml,
							"text/html", "UTF-8", "");
				}
				if (title != null && textView != null && title.length() > 0) {
					setTextSizeForLength(textView, title.length());
					textView.setText(AdUtil.highlightText(
							title, "\\{([^\\}]*)\\}", Color
									.parseColor(colors.get("keyword"))));

					if (null != subtitle && subtitle.trim().length() > 0) {
						animDistance = adHeight - 1;

						AnimationSet as = createAnimation(0, 0, 0, 0 - animDistance,
								1.0f, 0f, 300, 3000);
						as.setAnimationListener(new TextAnimationListener(
								textView, title, subtitle, Color
										.parseColor(colors
												.get("keyword")), 0,
								0, 0));
						textView.setAnimation(as);
						textView.startAnimation(as);
					}
				}
			}
			refreshScheduled = false;
			scheduleRefresh(refreshInterval);
			if (!autoDisplay) {
				notifyDisplayed();
			}
			
			invalidate();
		}
	}
}
