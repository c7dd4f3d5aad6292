package com.jalnotra.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnotra.AdViewBase;
import com.jalnotra.obj.AdData;
import com.jalnotra.obj.DeviceInfo;
import com.jalnotra.util.AdUtil;
import com.jalnotra.util.AdWebView;
import com.jalnotra.util.SpreadAdView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;

public class BannerAdView extends AdViewBase implements View.OnTouchListener {

    private String key;

    private double density;
    private LruCache bitmapCache = null;
    DeviceInfo adRequest = null;
    private Drawable logo;
    private RelativeLayout parentLayout = null;
    private com.jalnotra.util.SpreadAdView layoutBuilder = null;
    private Rect clickArea = null;
    private int adType;
    private String logoUrl;

    private String imageUrl;
    private SharedPreferences prefs = null;
    private UiHandler uiHandler;

    public BannerAdView(Context context, String appId, View adLayout,
                        int adType) {
        super(context);
        this.adType = 998;
        this.density = 1.5D;
        this.logo = null;
        this.parentLayout = null;
        this.layoutBuilder = null;
        this.clickArea = null;
        this.prefs = null;
        this.adRequest = null;
        key = null;
        this.uiHandler = new UiHandler(this);
        adSize = 4;
        calcAdSize();
        key = appId;
        this.adType = adType;
        this.density = com.jalnotra.util.AdUtil.getDensity((Activity) getContext());
        String serverUrl = getServerUrl(adType);
        int adTypeGet = adType;
        BannerAdView adView = this;


        int[] size = com.jalnotra.util.AdUtil.getScreenSize(adView.getContext(), false);
        long currTime = (System.currentTimeMillis() / 1000);
        String[] location = com.jalnotra.util.AdUtil.getLocation(adView.getContext());
        adView.adRequest = new DeviceInfo();
        adView.adRequest.setAppId(appId);
        adView.adRequest.setAdCount(1);
        adView.adRequest.setSdkType(4);
        adView.adRequest.setSdkVersionCode(0);
        adView.adRequest.setStorageSize(0);
        adView.adRequest.setCpuCount(com.jalnotra.util.AdUtil.SDK_VERSION);
        adView.adRequest.setAppName(com.jalnotra.util.AdUtil.getAppName(adView.getContext()));
        adView.adRequest.setPackageName(adView.getContext().getPackageName());
        adView.adRequest.setUuid(com.jalnotra.util.AdUtil.getImei(adView.getContext()));
        adView.adRequest.setModel(com.jalnotra.util.AdUtil.getDeviceModel());
        adView.adRequest.setTime(String.valueOf(currTime));
        // Only 997, 998 and 996 map to a carrier code. Any other adType leaves the carrier unset.
        if (adTypeGet == 997) {
            adView.adRequest.setCarrier(0);
        } else if (adTypeGet == 998) {
            adView.adRequest.setCarrier(1);
        } else if (adTypeGet == 996) {
            adView.adRequest.setCarrier(2);
        }
        adView.adRequest.setTimezone(com.jalnotra.util.AdUtil.getTimezone());
        adView.adRequest.setLanguage(com.jalnotra.util.AdUtil.getLanguage());
        adView.adRequest.setPlatform(27);
        adView.adRequest.setNetType(com.jalnotra.util.AdUtil.getNetworkType(adView.getContext()));
        adView.adRequest.setBattery(com.jalnotra.util.AdUtil.getBatteryLevel(adView.getContext()));
        // Both coordinates are URL-encoded before being stored. When no location is known, empty
        // strings are sent.
        if (location != null) {
            adView.adRequest.setBrand(URLEncoder.encode(location[0]));
            adView.adRequest.setImsi(URLEncoder.encode(location[1]));
        } else {
            adView.adRequest.setBrand("");
            adView.adRequest.setImsi("");
        }
        // Screen width is set to 0 here, then overwritten with displayWidth further down.
        adView.adRequest.setScreenWidth(0);
        adView.adRequest.setReserved3(adView.adWidth);
        adView.adRequest.setReserved2(adView.adHeight);
        // Integer division runs before the multiply, so a 1080x1920 screen gives "1080x1440", i.e.
        // three quarters of the height.
        adView.adRequest.setAdSize(size[0] + "x" + size[1] / 4 * 3);
        // The token is computed from the request as filled so far. Resolution, cell info, oaid, screen
        // width, serial, scale, count, channel, mac and app version are all set after this call.
        String token = createToken(adView.adRequest);
        adView.adRequest.setToken(token);
        adView.adRequest.setResolution(size[0] + "x" + size[1]);

        int[] cellInfo = com.jalnotra.util.AdUtil.getCellInfo(adView.getContext());
        if (null != cellInfo) {
            adView.adRequest.setIpAddress(cellInfo[0] + "");
            adView.adRequest.setCid(cellInfo[1] + "");
        }

        adView.adRequest.setOaid(com.jalnotra.util.AdUtil.getOaid(adView.getContext()));

        adView.adRequest.setScreenWidth(adView.screenWidth);
        adView.adRequest.setSerial(com.jalnotra.util.AdUtil.getSerial(adView.getContext()) == null ? "" : com.jalnotra.util.AdUtil.getSerial(adView.getContext()));
        adView.adRequest.setScale(com.jalnotra.util.AdUtil.getDensity((Activity) adView.getContext()));


        adView.adRequest.setCount(AdViewBase.requestCount);

        adView.adRequest.setChannel(com.jalnotra.util.AdUtil.getChannel());
        adView.adRequest.setMac(com.jalnotra.util.AdUtil.getMacAddress(adView.getContext()));
        adView.adRequest.setAppVer(com.jalnotra.util.AdUtil.getAppVersion(adView.getContext()));
        parentLayout = new RelativeLayout(context);

        layoutBuilder = new com.jalnotra.util.SpreadAdView(getContext());
        ((ViewGroup) adLayout)
                .addView(
                        layoutBuilder.buildLayout(parentLayout, getContext(),
                                0, 0, 0, true, 0, "", ""));
        // This schedules a message 3 three seconds from now, with arg2 -1 (see case 0 in
        // UiHandler).
        uiHandler.sendEmptyMessage(0);
        // If either support class cannot be loaded, a toast is shown and construction stops here.
        // In that case bitmapCache and prefs stay null and no request is sent.
        try {
            if (null
                    == Class.forName("android.support.v4.util.LruCache")) {
            } else {
                Class.forName("android.support.v4.app.NotificationCompat");
            }
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
            Toast.makeText(
                    getContext(),
                    "\u8bf7\u6dfb\u52a0\u6700\u65b0\u7248\u7684android-support-v4 \u6216 v13.jar",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // The cache budget is a quarter of the heap limit, measured in bytes because sizeOf
        // returns row bytes times height. For example, a 256 MB limit allows 64 MB of bitmaps.
        bitmapCache = new LruCache(maxMemory / 4) {
            protected final int sizeOf(Object key, Object value) {
                Bitmap bitmap = (Bitmap) value;
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
        prefs = getContext().getSharedPreferences("sp_spread_info",
                Context.MODE_PRIVATE);
        // a reply cached within the last 5 seconds is used again without a new request
        if ((System.currentTimeMillis() / 1000)
                - prefs.getLong("sp_cacheTime", 0) <= 5) {
            BannerAdView.executor.execute(new AdViewBase.RequestTask(prefs.getString(
                    "sp_cacheData", null), 4));
            return;
        }
        DeviceInfo info = adRequest;
        String query = new StringBuilder().append("bi=")
                .append(info.getPackageName()).append("&an=")
                .append(info.getAppName()).append("&aid=")
                .append(info.getAppId()).append("&sv=")
                .append(info.getCpuCount()).append("&cv=")
                .append(info.getStorageSize()).append("&sy=")
                .append(info.getSdkVersionCode()).append("&st=")
                .append(info.getSdkType()).append("&as=")
                .append(info.getAdSize()).append("&ac=")
                .append(info.getAdCount()).append("&tm=")
                .append(info.getScreenWidth()).append("&se=")
                .append(info.getModel()).append("&ti=").append(info.getTime())
                .append("&ud=").append(info.getUuid()).append("&to=")
                .append(info.getToken()).append("&ro=")
                .append(info.getCarrier()).append("&re=")
                .append(info.getResolution()).append("&dt=")
                .append(info.getTimezone()).append("&db=")
                .append(info.getLanguage()).append("&lat=")
                .append(info.getBrand()).append("&lon=")
                .append(info.getImsi()).append("&nt=")
                .append(info.getNetType()).append("&src=")
                .append(info.getPlatform()).append("&du=")
                .append(info.getBattery()).append("&gd=")
                .append(info.getSerial()).append("&ua=")
                .append(info.getAndroidId()).append("&andid=")
                .append(info.getOaid()).append("&html5=")
                .append(info.getCount()).append("&deny=")
                .append(info.getScale()).append("&blac=")
                .append(info.getIpAddress()).append("&cid=")
                .append(info.getCid()).append("&ov=")
                .append(info.getChannel()).append("&mc=")
                .append(info.getMac()).append("&av=").append(info.getAppVer())
                .toString();
        BannerAdView.executor.execute(new AdViewBase.RequestTask(query, serverUrl, 4));
    }


    public static void setAdMode(AdViewBase.BillingMode mode) {
        AdViewBase.billingType = mode;
    }

    @Override
    protected final void processMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // Types 2, 4 and 5 load on the executor. All other types are reported as a failure
                // right away.
                switch (adData.getAdType()) {
                    case 2:
                    case 4:
                    case 5:
                        executor.execute(new LoadTask(adData.getAdId()));
                        return;
                }
                Message localMessage = new Message();
                localMessage.what = -1;
                localMessage.obj = this;
                uiHandler.sendMessage(localMessage);
                return;
            case 1:
                // Message 1 always ends by posting the failure message -1 from the finally block,
                // even on the early return.
                try {
                    if (msg.obj == null) {
                        msg.obj = "";
                    }
                    return;
                } catch (Exception e) {
                } finally {
                    localMessage = new Message();
                    localMessage.what = -1;
                    localMessage.obj = this;
                    uiHandler.sendMessage(localMessage);
                }
        }
    }

    @Override
    protected final boolean loadImages(Object paramObject) {
        AdData localAdData = (AdData) paramObject;
        // Returns false only for null data. Logo and image URLs are resolved only when they are
        // non-empty, so earlier values otherwise remain.
        if (localAdData == null)
            return false;
        if (!TextUtils.isEmpty(localAdData.getAdLogoUrl()))
            logoUrl = com.jalnotra.util.AdUtil.loadResource(getContext(),
                    localAdData.getAdLogoUrl(), 1);
        if (!TextUtils.isEmpty(localAdData.getAdSpreadIcon()))
            imageUrl = com.jalnotra.util.AdUtil.loadResource(getContext(),
                    localAdData.getAdSpreadIcon(), 1);
        return true;
    }

    @Override
    protected final boolean resolveContent(Object paramObject) {
        // Type 2 ads are valid with a non-blank template. Every type is also valid with a
        // non-blank landing URL.
        switch (adData.getAdType()) {
            case 2:
                if ((null != adData.getAdTemplate())
                        && !(adData.getAdTemplate().trim().equals(""))) {
                    return true;
                }
                break;
            default:
                break;
        }
        if ((null != adData.getAdImageUrls())
                && !(adData.getAdImageUrls().trim().equals(""))) {
            return true;
        }
        return false;
    }


    /**
     * Runs on the main looper and holds the banner only softly. When the reference has been
     * cleared, each handler method re-seeds it from msg.obj, so messages meant to reach the view
     * should carry the banner in obj.
     */
    static final class UiHandler extends Handler {

        SoftReference adRef = null;
        private boolean finished = false;


        public UiHandler(BannerAdView adView) {
            super(Looper.getMainLooper());
            this.adRef = new SoftReference(adView);
        }

        private void onAdReceived(Message msg) {
            try {
                if (null == adRef.get()) {
                    adRef = new SoftReference((BannerAdView) msg.obj);
                }
                BannerAdView av = (BannerAdView) adRef.get();
                // The countdown starts at the retry count plus the show count, both in seconds.
                int loopValue = av.adData.getAdRetryCount().intValue()
                        + av.adData.getAdShowCount().intValue();
                int notifyType = av.prefs.getInt("notify_type", 0);
                // Notify types 1 to 3 start the countdown or notify handling in case 5. Any other
                // stored value skips it.
                switch (notifyType) {
                    case 1:
                    case 2:
                    case 3:
                        Message outMsg = new Message();
                        outMsg.what = 5;
                        outMsg.arg1 = loopValue;
                        outMsg.arg2 = notifyType;
                        sendMessage(outMsg);
                }
                TextView textIgnore = (TextView) av.parentLayout
                        .findViewById(70008);
                if (textIgnore != null) {
                    int[] screenSize = com.jalnotra.util.AdUtil.getScreenSize(av.getContext(), true);
                    int textIgnoreBackColor = Color.parseColor("#779a9a9a");
                    // All eight corner radii are an eighth of the screen width. For example, a
                    // 1080-px-wide screen gives 135 px per corner.
                    float[] radii = {screenSize[0] / 8, screenSize[0] / 8, screenSize[0] / 8,
                            screenSize[0] / 8, screenSize[0] / 8, screenSize[0] / 8, screenSize[0] / 8,
                            screenSize[0] / 8};
                    GradientDrawable background = new GradientDrawable();
                    background.setColor(textIgnoreBackColor);
                    background.setCornerRadii(radii);
                    textIgnore.setBackgroundDrawable(background);
                }
                if (av.listener != null)
                    av.listener.onReceivedAd(av);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void showTitle(String title, Message msg) {
            try {
                if (null == adRef.get()) {
                    adRef = new SoftReference((BannerAdView) msg.obj);
                }
                BannerAdView av = (BannerAdView) adRef.get();
                TextView titleView = (TextView) av.parentLayout.findViewById(70005);
                try {
                    String str = title;
                    if (null == adRef.get())
                        adRef = new SoftReference((BannerAdView) msg.obj);
                    BannerAdView localAdViewBase = (BannerAdView) adRef
                            .get();
                    if ((titleView != null) && (titleView.isShown()) && (str != null)
                            && (str.trim().length() > 0)) {
                        titleView.setText(str);
                        // If either colour string is missing or empty, fixed default colours are
                        // used. Otherwise both strings go to Color.parseColor, and a bad value
                        // only logs and leaves the default colours in place.
                        if ((null == localAdViewBase.adData
                                .getAdTitleColor())
                                || (null == localAdViewBase.adData
                                .getAdBgColor())
                                || (localAdViewBase.adData.getAdBgColor()
                                .length() == 0)
                                || (localAdViewBase.adData.getAdTitleColor()
                                .length() == 0)) {
                            if (null != localAdViewBase.parentLayout
                                    .findViewById(70006))
                                localAdViewBase.parentLayout
                                        .findViewById(70006)
                                        .setBackgroundColor(
                                                Color.parseColor("#dadada"));
                            titleView.setTextColor(Color.BLACK);
                        } else {
                            try {
                                titleView.setTextColor(Color
                                        .parseColor(localAdViewBase.adData
                                                .getAdTitleColor()));
                                if (null != localAdViewBase.parentLayout
                                        .findViewById(70006))
                                    localAdViewBase.parentLayout
                                            .findViewById(70006).setBackgroundColor(
                                            Color.parseColor(localAdViewBase.adData
                                                            .getAdBgColor()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // When there is no usable title and a logo is set, view 70006 is hidden.
                        if ((null != localAdViewBase.parentLayout
                                .findViewById(70006))
                                && (null != localAdViewBase.logo))
                            localAdViewBase.parentLayout
                                    .findViewById(70006).setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (null == adRef.get()) {
                        adRef = new SoftReference((BannerAdView) msg.obj);
                    }
                    BannerAdView localAdViewBase = (BannerAdView) adRef
                            .get();
                    if (localAdViewBase.adData.getAdTemplateType().intValue() == 2) {
                        if ((null != localAdViewBase.parentLayout
                                .findViewById(70004))
                                && (null != localAdViewBase.logo))
                            localAdViewBase.parentLayout
                                    .findViewById(70004).setVisibility(View.GONE);
                    } else if ((null != localAdViewBase.parentLayout
                            .findViewById(70002))
                            && (null != localAdViewBase.logo))
                        ((ImageView) localAdViewBase.parentLayout
                                .findViewById(70002))
                                .setImageDrawable(localAdViewBase.logo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Pending close and skip timers are removed first, so each call restarts the timer
                // from zero. The skip message then fires after the retry count in seconds.
                removeMessages(3);
                removeMessages(2);
                Message outMsg = new Message();
                outMsg.what = 3;
                outMsg.arg1 = av.prefs.getInt("notify_type", 0);
                sendMessageDelayed(outMsg, av.adData.getAdRetryCount().intValue() * 1000L);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        void onAdDisplayed(Message msg) {
            try {
                if (null == adRef.get()) {
                    adRef = new SoftReference((BannerAdView) msg.obj);
                }
                BannerAdView av = (BannerAdView) adRef.get();
                if (av.listener != null)
                    av.listener.onDisplayed(av);
                AdViewBase.reportDisplay(av.adData, av.adConfig, av.adRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private View findAdView(int id, Message msg) {
            try {
                if (null == adRef.get())
                    adRef = new SoftReference((BannerAdView) msg.obj);
                BannerAdView localAdViewBase = (BannerAdView) adRef
                        .get();
                return localAdViewBase.parentLayout.findViewById(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        private void layoutAd(String title, int width, int height, Message msg) {
            try {
                if (null == adRef.get()) {
                    adRef = new SoftReference((BannerAdView) msg.obj);
                }
                BannerAdView adv = (BannerAdView) adRef.get();

                adv.layoutBuilder.bindAd(adv.adData, adv.adRequest, adv);
                // Passes true for the template-type flag exactly when the template type is 1. The
                // third argument depends on whether the title is non-empty.
                adv.layoutBuilder.buildLayout(adv.parentLayout, adv.getContext(), adv
                        .getLayoutValue(adv.adData.getAdFlag().intValue(), height, title
                                        .length() > 0 ? 1 : 0), width, height,
                                !(adv.adData
                                        .getAdTemplateType().intValue() != 1), adv.adData
                                        .getAdType().intValue(), adv.logoUrl,
                                adv.imageUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        void onAdClicked(Message msg) {
            try {
                if (null == adRef.get()) {
                    adRef = new SoftReference((BannerAdView) msg.obj);
                }
                BannerAdView av = (BannerAdView) adRef.get();
                if (av.listener != null)
                    av.listener.onAdClicked(av);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void handleMessage(Message paramMessage) {
            super.handleMessage(paramMessage);
            String adTitle = null;
            if (null == adRef.get()) {
                adRef = new SoftReference((BannerAdView) paramMessage.obj);
            }

            BannerAdView av = (BannerAdView) adRef.get();
            // Message codes: -1 load failed, 0 start the initial timer, 1 bitmap ad ready, 2 show
            // time over, 3 show skip and start the close timer, 4 HTML ad ready, 5 countdown or
            // notify tick, 6 closed by user, 7 report a display.
            switch (paramMessage.what) {
                default:
                    break;
                case -1:
                    removeMessages(3);
                    removeMessages(2);
                    try {
                        if (null == adRef.get())
                            adRef = new SoftReference((BannerAdView) paramMessage.obj);
                        BannerAdView localAdViewBase = (BannerAdView) adRef
                                .get();
                        if (localAdViewBase.listener != null)
                            localAdViewBase.listener.onConnectFailed(localAdViewBase, "failed");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    // Once case 2 has set finished, late load results are dropped instead of
                    // laying out an ad that has already closed.
                    if (finished)
                        return;
                    // The bitmap is looked up under the ad tagline, which is the same key LoadTask
                    // used when it put it into the cache.
                    Bitmap bitmapTmp = (Bitmap) av.bitmapCache.get(av.adData.getAdId());
                    if (bitmapTmp != null) {
                        adTitle = getTitle(av.adData);
                        layoutAd(adTitle, bitmapTmp.getWidth(), bitmapTmp
                                .getHeight(), paramMessage);
                        ImageView iconView = (ImageView) findAdView(70010,
                                paramMessage);
                        ImageView ivimg = (ImageView) findAdView(70001, paramMessage);
                        // Type 2 ads draw the bitmap as the background of view 70010. Other types
                        // set it as the image of view 70001.
                        if (av.adData.getAdType().intValue() == 2) {
                            if (iconView != null)
                                iconView.setBackgroundDrawable(new BitmapDrawable(
                                        av.getResources(), bitmapTmp));
                        } else {
                            if (ivimg != null) {
                                ivimg.setImageBitmap(bitmapTmp);
                            }
                        }
                        onAdReceived(paramMessage);
                        // Outside CPM billing, a display is reported as soon as one of the ad
                        // views is visible. Under CPM, the report waits for message 3 instead.
                        if ((billingType != AdViewBase.BillingMode.CPM)
                                && ((ivimg != null)
                                && (ivimg.isShown())
                                || ((iconView != null)
                                && (iconView.isShown())
                                || ((null != findAdView(70007, paramMessage))
                                && (findAdView(70007, paramMessage).isShown())))))
                            onAdDisplayed(paramMessage);
                    }
                    // This runs even when no cached bitmap was found; adTitle is then null.
                    showTitle(adTitle, paramMessage);
                    break;

                case 2:
                    // Sets the flag that makes cases 1 and 4 ignore later load results.
                    finished = true;
                    removeMessages(3);
                    try {
                        if (null == adRef.get())
                            adRef = new SoftReference((BannerAdView) paramMessage.obj);
                        BannerAdView localAdViewBase = (BannerAdView) adRef
                                .get();
                        if (localAdViewBase.listener != null)
                            localAdViewBase.listener.onAdClose(localAdViewBase);
                        localAdViewBase.requestTask = null;
                        localAdViewBase.listener = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 0:
                    Message outMsg = new Message();
                    outMsg.what = 3;
                    outMsg.arg2 = -1;
                    sendMessageDelayed(outMsg, 3000);
                    break;
                case 3:
                    TextView skipTv = (TextView) findAdView(70008, paramMessage);
                    // The skip view only becomes visible and touchable when arg1 is 2, i.e. the
                    // notify type passed by showTitle.
                    if (paramMessage.arg1 == 2 && skipTv != null) {
                        skipTv.setOnTouchListener((View.OnTouchListener) adRef.get());
                        skipTv.setVisibility(View.VISIBLE);
                    }
                    try {
                        // Schedules the close (message 2) after the show count in seconds. If no
                        // ad data exists yet, the close comes after 1 ms.
                        sendEmptyMessageDelayed(2, av.adData == null ? 1L
                                : av.adData.getAdShowCount().intValue() * 1000L);
                        if ((AdViewBase.billingType == AdViewBase.BillingMode.CPM)
                                && ((null != findAdView(70001, paramMessage)
                                && findAdView(70001, paramMessage).isShown())
                                || (null != findAdView(70010, paramMessage)
                                && findAdView(70010, paramMessage).isShown())
                                || (null != findAdView(70007, paramMessage)
                                && findAdView(70007, paramMessage).isShown())))
                            onAdDisplayed(paramMessage);
                    } catch (Exception e) {
                    }
                    break;
                case 4: {
                    if (finished) {
                        return;
                    }
                    adTitle = getTitle(av.adData);
                    // The layout height is the screen width times the image width over the image
                    // height. For example, 1080 * 320 / 50 = 6912. An image height of 0 throws
                    // here.
                    layoutAd(adTitle, av.screenWidth, av.screenWidth
                            * av.adData.getImageWidth().intValue() / av.adData.getImageHeight().intValue(),
                            paramMessage);
                    AdWebView localWebView = (AdWebView) findAdView(70007,
                            paramMessage);
                    if (localWebView != null) {
                        localWebView.setWebViewClient(new AdWebClient(this, av));
                        localWebView.init(av.getContext(), av.adData);
                        localWebView.setTouchHandler(new AdCallback(this, av
                                .getContext(), av.adData, av.adConfig, av.adRequest,
                                av, paramMessage));
                        // The client, binding and callback are all attached before the HTML from
                        // getAdWebContent is loaded.
                        AdWebView.prepare(localWebView);
                        localWebView
                                .loadData(av.adData.getAdWebContent(),
                                        "text/html; charset=UTF-8", null);
                        onAdReceived(paramMessage);

                        if ((AdViewBase.billingType != AdViewBase.BillingMode.CPM)
                                && (null != findAdView(70007, paramMessage))
                                && (findAdView(70007, paramMessage).isShown()))
                            onAdDisplayed(paramMessage);
                    }
                    showTitle(adTitle, paramMessage);
                    break;
                }

                case 5:
                    TextView notifyTv = (TextView) findAdView(70008,
                            paramMessage);
                    switch (paramMessage.arg2) {
                        default:
                            break;

                        case 1:
                            // A countdown tick. It shows arg1, then re-posts itself one second
                            // later with arg1 - 1 until arg1 reaches 0.
                            if (paramMessage.arg1 > 0) {
                                if (notifyTv != null) {
                                    notifyTv.setText(paramMessage.arg1 + "");
                                }
                                Message msg = new Message();
                                msg.what = 5;
                                msg.arg1 = paramMessage.arg1 - 1;
                                msg.arg2 = 1;
                                sendMessageDelayed(msg, 1000);
                                return;
                            }
                            break;
                        case 2:
                            if (notifyTv != null) {
                                notifyTv.setText("\u8df3\u8fc7");
                            }
                            break;
                        case 3:
                            try {
                                if (null == adRef.get()) {
                                    adRef = new SoftReference((BannerAdView) paramMessage.obj);
                                }
                                BannerAdView localAdViewBase = (BannerAdView) adRef
                                        .get();
                                if (localAdViewBase.listener != null)
                                    localAdViewBase.listener
                                            .onAdNotifyCustomCallback(
                                                    (RelativeLayout) localAdViewBase.parentLayout
                                                            .findViewById(70009),
                                                    localAdViewBase.adData
                                                            .getAdRetryCount(),
                                                    localAdViewBase.adData
                                                            .getAdShowCount());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                    }
                    break;
                case 6:
                    try {
                        if (null == adRef.get())
                            adRef = new SoftReference((BannerAdView) paramMessage.obj);
                        BannerAdView localAdViewBase = (BannerAdView) adRef
                                .get();
                        AdWebView localWebView = (AdWebView) localAdViewBase.parentLayout
                                .findViewById(70007);
                        try {
                            if (localWebView != null) {
                                // onPause is invoked by reflection. Any failure here lands in the
                                // inner catch, so the timers are still cleared and the listener is
                                // still notified.
                                localWebView.getClass().getMethod("onPause")
                                        .invoke(localWebView, new Object[0]);
                                ViewGroup localViewGroup = (ViewGroup) localWebView
                                        .getParent();
                                // The web view is detached from its parent before removeAllViews
                                // and destroy are called.
                                localViewGroup.removeView(localWebView);
                                localWebView.removeAllViews();
                                localWebView.destroy();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        removeMessages(3);
                        removeMessages(2);
                        if (localAdViewBase.listener != null)
                            localAdViewBase.listener
                                    .onAdClosedByUser(localAdViewBase);
                        // After a close, both requestTask and listener are cleared, so later
                        // callbacks reach no listener.
                        localAdViewBase.requestTask = null;
                        localAdViewBase.listener = null;
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    break;
                case 7:
                    onAdDisplayed(paramMessage);

            }
        }
    }


    /**
     * Closing is routed through the handler, so the web view teardown happens on the main thread.
     */
    public final void close() {
        try {
            Message msg = new Message();
            msg.what = 6;
            msg.obj = this;
            uiHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Treats area as per-mille fractions of bounds' right and bottom edges. For
     * example, a bound of (0,0,1080,900) and a click area of (100,200,500,600) give
     * (108,180,540,540). Returns null if either rect is null, so an absent click area stays null.
     */
    private static Rect scaleRect(Rect bounds, Rect area) {
        if ((bounds == null) || (area == null))
            return null;
        return new Rect(area.left * bounds.right / 1000,
                area.top * bounds.bottom / 1000,
                area.right * bounds.right / 1000,
                area.bottom * bounds.bottom / 1000);
    }

    /**
     * Position for SpreadAdView.buildLayout: the ad's flag (1 top, 2 centre, 3 bottom, 4 centred
     * with the banner) while the poster, its title strip and the banner fit on the screen; a
     * taller poster starts at the top with the strip and banner over its lower part (-1).
     */
    private int getLayoutValue(int flag, int height, int hasTitle) {
        int[] size = com.jalnotra.util.AdUtil.getScreenSize(getContext(), true);
        int room = size[1] - (adData.getAdTemplateType().intValue() == 1 ? size[0] / 4 : 0);
        if (hasTitle == 1)
            room -= Math.min(height / 4, size[0] / 3);
        return height > room ? -1 : flag;
    }

    /**
     * Text for the title strip (view 70005); never null, so an ad without a title gives "".
     */
    private static String getTitle(AdData adData) {
        return adData.getAdTitle() == null ? "" : adData.getAdTitle();
    }

    /**
     * Loads the bitmap from its locally stored copy or fetches it; when scale is set,
     * it is resized to the screen width.
     */
    private Bitmap loadBitmap(String url, boolean scale) {
        try {
            int[] size = com.jalnotra.util.AdUtil.getScreenSize(getContext(), true);
            if (url == null) {
                return null;
            }
            int targetWidth = size[0];
            SharedPreferences localPrefs = getContext().getSharedPreferences("sp_bitmap_local", Context.MODE_PRIVATE);
            String path = localPrefs.getString(url, null);
            Bitmap bitmap;
            if (path != null && new File(path).exists()) {
                bitmap = BitmapFactory.decodeFile(path);
            } else {
                String localPath = com.jalnotra.util.AdUtil.loadResource(getContext(), url, 1);
                bitmap = BitmapFactory.decodeFile(localPath);
                if (bitmap != null) {
                    SharedPreferences.Editor editor = localPrefs.edit();
                    editor.putString(url, localPath);
                    editor.commit();
                }
            }
            // A failed decode is logged and returns null. LoadTask then sends the failure message
            // -1.
            if (bitmap == null) {
                com.jalnotra.util.AdUtil.logInfo("CREATE_BITMAP_FAILED");
                return null;
            }
            if (!scale) {
                return bitmap;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float scaleX = (float) targetWidth / width;
            // scaleY always equals scaleX, so the aspect ratio is kept. For example, a 540x300
            // bitmap and a 1080 target width give a factor of 2.0 and a 1080x600 result.
            float scaleY = scaleX * height / height;
            Matrix matrix = new Matrix();
            matrix.reset();
            matrix.postScale(scaleX, scaleY);
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs on the executor. It loads the creative, fills in size fields and the click area, then
     * posts 1 or 4 to the handler on success and -1 on failure.
     */
    final class LoadTask implements Runnable {

        private BannerAdView owner;

        private String key = null;

        public LoadTask(String adId) {
            owner = BannerAdView.this;
            key = adId;
        }

        @Override
        public final void run() {
            Bitmap bitmap = null;
            switch (owner.adData.getAdType()) {

                case 2:
                    int[] size = com.jalnotra.util.AdUtil.getScreenSize(owner.getContext(), true);
                    String url = owner.adData.getAdTemplate();
                    bitmap = owner.loadBitmap(url, false);
                    if (bitmap != null) {
                        owner.bitmapCache.put(key, bitmap);
                        // Type 2 ads use a fixed 6:5 box sized from the screen width. For example,
                        // 1080 wide gives 900 high. The click area is scaled against this box, not
                        // against the bitmap.
                        Rect rect = new Rect(0, 0, size[0], size[0] * 5 / 6);
                        owner.adWidth = bitmap.getWidth();
                        owner.adHeight = bitmap.getHeight();
                        owner.adRequest.setReserved3(size[0]);
                        owner.adRequest.setReserved2(size[0] * 5 / 6);
                        owner.adData.setAdAreaWidth(size[0]);
                        owner.adData.setAdAreaHeight(size[0] * 5 / 6);

                        try {
                            if (null != owner.adData.getAdExtra()) {
                                // adExtra is read as "(l,t,r,b)". The parentheses are stripped and
                                // exactly four comma-separated integers are required. If the value
                                // does not parse, clickArea is set to null.
                                String[] split = owner.adData.getAdExtra()
                                        .replace("(", "").replace(")", "").split(",");
                                if (split.length == 4)
                                    owner.clickArea = com.jalnotra.util.AdUtil.makeRect(Integer
                                            .valueOf(split[0].trim()).intValue(), Integer
                                            .valueOf(split[1].trim()).intValue(), Integer
                                            .valueOf(split[2].trim()).intValue(), Integer
                                            .valueOf(split[3].trim()).intValue());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            owner.clickArea = null;
                        }
                        owner.clickArea = BannerAdView.scaleRect(rect, owner.clickArea);
                        Message localMessage2 = new Message();
                        localMessage2.what = 1;
                        localMessage2.obj = owner;
                        owner.uiHandler.sendMessage(localMessage2);
                    } else {
                        Message localMessage1 = new Message();
                        localMessage1.what = -1;
                        localMessage1.obj = owner;
                        owner.uiHandler.sendMessage(localMessage1);
                    }
                    break;

                case 4: {
                    String deeplink = owner.adData.getAdWebContent();
                    Message localMessage1 = new Message();
                    if ((deeplink != null) && (deeplink.length() > 0)) {
                        Rect rect = null;
                        try {
                            // Widths and heights are in density units times the density. The image
                            // height becomes adWidth and the image width becomes adHeight. For
                            // example, a 320x50 image at density 2 gives adWidth 100 and adHeight
                            // 640.
                            Double width = owner.adData.getImageWidth() * owner.density;
                            Double height = owner.adData.getImageHeight() * owner.density;
                            owner.adWidth = height.intValue();
                            owner.adHeight = width.intValue();
                            owner.adData.setAdAreaWidth(owner.adWidth);
                            owner.adData.setAdAreaHeight(owner.adHeight);
                            rect = new Rect(0, 0, height.intValue(),
                                    width.intValue());
                            if (null != owner.adData.getAdExtra()) {
                                String[] split = owner.adData.getAdExtra()
                                        .replace("(", "").replace(")", "").split(",");
                                if (split.length == 4)
                                    owner.clickArea = com.jalnotra.util.AdUtil.makeRect(Integer
                                            .valueOf(split[0].trim()).intValue(), Integer
                                            .valueOf(split[1].trim()).intValue(), Integer
                                            .valueOf(split[2].trim()).intValue(), Integer
                                            .valueOf(split[3].trim()).intValue());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            owner.clickArea = null;
                        }
                        // If the size computation throws, rect stays null, so scaleRect also
                        // returns null.
                        owner.clickArea = BannerAdView.scaleRect(rect, owner.clickArea);
                        localMessage1.what = 4;
                        localMessage1.obj = owner;
                        owner.uiHandler.sendMessage(localMessage1);
                    } else {
                        localMessage1.what = -1;
                        localMessage1.obj = owner;
                        owner.uiHandler.sendMessage(localMessage1);
                    }
                    break;
                }
                default:
                    // Only the first comma-separated landing URL is loaded, and the bitmap is
                    // scaled to the screen width.
                    String url1 = owner.adData.getAdImageUrls().split(",")[0];
                    bitmap = owner.loadBitmap(url1, true);
                    if (bitmap != null) {
                        owner.bitmapCache.put(key, bitmap);
                        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap
                                .getHeight());
                        owner.adWidth = bitmap.getWidth();
                        owner.adHeight = bitmap.getHeight();
                        owner.adRequest.setReserved3(owner.adWidth);
                        owner.adRequest.setReserved2(owner.adHeight);
                        owner.adData.setAdAreaWidth(owner.adWidth);
                        owner.adData.setAdAreaHeight(owner.adHeight);
                        try {
                            if (null != owner.adData.getAdExtra()) {
                                String[] split = owner.adData.getAdExtra()
                                        .replace("(", "").replace(")", "").split(",");
                                if (split.length == 4) {
                                    owner.clickArea = com.jalnotra.util.AdUtil
                                            .makeRect(
                                                    Integer.valueOf(split[0].trim()).intValue(),
                                                    Integer.valueOf(split[1].trim()).intValue(),
                                                    Integer.valueOf(split[2].trim()).intValue(),
                                                    Integer.valueOf(split[3].trim()).intValue());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            owner.clickArea = null;
                        }

                        owner.clickArea = BannerAdView.scaleRect(rect,
                                owner.clickArea);
                        Message localMessage2 = new Message();
                        localMessage2.what = 1;
                        localMessage2.obj = owner;
                        owner.uiHandler.sendMessage(localMessage2);
                    } else {
                        Message localMessage1 = new Message();
                        localMessage1.what = -1;
                        localMessage1.obj = owner;
                        owner.uiHandler.sendMessage(localMessage1);
                    }
                    break;
            }

        }

    }


    @Override
    public void setBackgroundColor(int color) {
        setBackgroundDrawable(new ColorDrawable(color));
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        // Backgrounds apply to the inner layout, not to this view. Calls made before that layout
        // exists, including from the superclass constructor, are ignored.
        if (null != parentLayout) {
            parentLayout.setBackgroundDrawable(drawable);
        }
    }

    public final void setLogo(Drawable drawable) {
        // A null drawable is ignored and the current logo is kept.
        if (drawable != null) {
            logo = drawable;
            if (null != getLogoView())
                getLogoView().setImageDrawable(drawable);
        }
    }

    private ImageView getLogoView() {
        return (ImageView) parentLayout.findViewById(70002);
    }

    public final RelativeLayout getParentLayout() {
        return parentLayout;
    }

    @Override
    protected final void handleClick(MotionEvent event, int x, int y, String url) {
        reportClick(event, x, y, adRequest, adData, adConfig);
        clickAd(getContext(), adData, url);
        if (adData.getAdDuration().intValue() == 1) {
            Message message = new Message();
            message.what = 7;
            message.obj = this;
            uiHandler.sendMessage(message);
        }
        if (listener != null)
            listener.onAdClicked(this);
        if (adData.getAdDuration().intValue() != 2) {
            uiHandler.removeMessages(0);
            uiHandler.removeMessages(1);
            uiHandler.removeMessages(3);
            uiHandler.removeMessages(2);
        }
    }

    public boolean onTouch(View paramView, MotionEvent event) {
        switch (event.getAction()) {
            default:
                return true;
            case MotionEvent.ACTION_DOWN:
                // The down position is stored so the matching up event can pass both points to
                // click tracking.
                adData.setAdDownX(Integer.valueOf((int) event.getX()));
                adData.setAdDownY(Integer.valueOf((int) event.getY()));
                return true;
            case MotionEvent.ACTION_UP:
                // Releasing on view 70008 (the skip view) closes the ad through message 6 and is
                // not treated as an ad click.
                if (paramView.getId() == 70008) {
                    Message message = new Message();
                    message.what = 6;
                    message.obj = this;
                    uiHandler.sendMessage(message);
                    return false;
                }
                adData.setAdUpX(Integer.valueOf((int) event.getX()));
                adData.setAdUpY(Integer.valueOf((int) event.getY()));
                // A click counts only when a click area exists and either the touch point falls
                // inside it or the touch is on view 70006 or 20005.
                if (null != clickArea
                        && (this.clickArea
                        .contains((int) event.getX(), (int) event.getY())
                        || (paramView.getId() == 70006)
                        || (paramView.getId() == 20005))) {
                    // If a required component is missing, the press time is rejected, or the link
                    // limit is reached, the touch is consumed with no action.
                    if ((!AdUtil.isComponentAvailable(getContext(),
                            "com.galribex.DownloadService", PackageManager.GET_SERVICES))
                            || (!AdUtil.isComponentAvailable(getContext(),
                            "com.galribex.AdviewWebView",
                            PackageManager.GET_ACTIVITIES))
                            || (!isValidTouch(adData, event.getEventTime()
                            - event.getDownTime()))
                            || (!AdUtil.checkClickLimit(getContext(), adData
                            .getAdClickCount().intValue(), adData
                            .getAdId()))) {
                        return false;
                    }
                    if (com.jalnotra.util.AdUtil.canClickAd(adData, true)) {
                        if (paramView.getId() == 70006) {
                            // Touches on view 70006 are reported at (-999,-999). The stored
                            // position is replaced with the ad's width and a quarter of its
                            // height.
                            event.setLocation(-999.0F, -999.0F);
                            adData.setAdTitleClickX(adData.getAdAreaWidth());
                            adData.setAdTitleClickY(Integer.valueOf(adData
                                    .getAdAreaHeight().intValue() / 4));
                        }
                        // Click mode 1 opens the link directly without the tracking done in
                        // handleClick.
                        if (adConfig
                                .getTotal() == 1)//直接打开
                            clickAdDirectly(getContext(), adData, null, true);
                        else
                            handleClick(event, adData.getAdUpX().intValue(), adData.getAdUpY()
                                    .intValue(), null);
                        return false;
                    }
                }
                return false;
        }
    }
}
