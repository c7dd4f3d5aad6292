package com.galribex;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galribex.adapters.AdViewAdapter;
import com.galribex.interfaces.AdViewEventCallback;
import com.galribex.manager.AdViewManager;
import com.galribex.util.AdViewUtil;
import com.galribex.util.obj.AdRation2;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.concurrent.TimeUnit;

/**
 * Banner container that hosts the ad view of the current network adapter and can overlay a close
 * button, which its removeAllViews keeps. On each ACTION_UP it checks for a tap on the close
 * button, which notifies the callback and stops the adapter; any other tap reports a click for
 * most ration types. Call updateRation and updateInterface before touch handling or rotation
 * depend on them.
 */
public class AdViewLayout extends RelativeLayout {
	/**
	 * Starts at 480, but the constructor replaces it with the device width; both the button layout
	 * and the hit box use it.
	 */
	private int screenWidth = 480;
	private double density;
    private AdRation2 activeRation;
    private AdViewEventCallback innerCallback;
    /**
     * The adapter and manager are held softly, so either can be cleared by the garbage collector
     * and every use reads get() again.
     */
    private SoftReference adapterRef;
    private SoftReference managerRef;
    /**
     * Starts at 38 and is recomputed by setCloceBtn, so the hit box only matches the button once
     * the button has been shown.
     */
    private int imageWidth = 38;
    private int maxWidth = 0;
    private int maxHeight = 0;
    /**
     * Fixed view id of the close button, used to find it, to remove it and to spare it in
     * removeAllViews.
     */
    public static final int CLOSEBTNID = 1000001;
    /** Main-thread handler that network adapters post their display work to. */
    public Handler handler = new Handler(Looper.getMainLooper());


    public AdViewLayout(Context context, AdViewManager adViewManager) {
        super(context);
        // The context must be an Activity, or this cast throws ClassCastException.
        density = AdViewUtil.getDensity((Activity) context);
        screenWidth = AdViewUtil.getDeviceWidth(context.getApplicationContext());
        AdViewUtil.getDeviceWidth(context.getApplicationContext());
        managerRef = new SoftReference(adViewManager);
    }

    /**
     * Until this is called activeRation is null, so clicks go unreported and the close callback is
     * skipped.
     */
    public void updateRation(AdRation2 ration) {
        this.activeRation = ration;
    }

    /**
     * Hands rotation back to the manager: its priority rotation runs after delay seconds, as
     * the managers' own rotateThreadedPri schedules it.
     */
    public void rotateThreadedPri(int delay) {
        // Needs a prior updateRation, since activeRation.rationKey is read here.
        AdConfigManager.getInstance(getContext()).getScheduler().schedule(
                new AdViewManager.RotatePriRunnable((AdViewManager) managerRef.get(), activeRation.rationKey), delay, TimeUnit.SECONDS);
    }

    /**
     * The callback is held strongly; only the adapter goes into a soft reference.
     */
    public void updateInterface(AdViewAdapter adapter, AdViewEventCallback callback) {
        this.adapterRef=new SoftReference(adapter);
        this.innerCallback = callback;
    }



    /**
     * Only ACTION_UP is examined. Returning true, which happens only on a close-button hit, takes
     * the gesture away from the child ad view; false lets it pass through.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:

                float x = event.getX();
                float y = event.getY();

                // hit area around the close button
                int height = getHeight();
                // The cast applies before the shift, so density 1.5 gives (int)3 = 3, doubled to
                // 6.
                int padding = (int) (2*density)<<1;
                // The hit box is wider than the button itself. With screenWidth 480 and imageWidth
                // 25, x runs from 424 to 477, and y spans the button plus the padding above and
                // below the layout's vertical centre. Without the button there is nothing to hit.
                boolean isHit = null != findViewById(CLOSEBTNID) && x >= screenWidth - imageWidth*2 - padding && x <= screenWidth - padding/2 && y >= height / 2 - imageWidth/2 - padding && y <= height / 2 + imageWidth/2 + padding;
                if (isHit) {
                    AdViewUtil.logInfo("Click the close btn");
                    // Close is reported through onAdClosed. The manager is held softly, so the
                    // callback is skipped once it has been cleared, or while no ration is assigned.
                    if (null != innerCallback && null !=managerRef.get() && null != activeRation) {
                        innerCallback.onAdClosed((AdViewManager) managerRef.get(), activeRation, activeRation.rationKey);
                    }
                    if(adapterRef !=null && null != adapterRef.get()) {
                        AdViewAdapter adapter = (AdViewAdapter) adapterRef.get();
                        // Marks the adapter's banner as stopped after the close.
                        adapter.setBannerStop(true);
                    }

                    return true;
				}
                if(null != activeRation) {
					// For the ration types listed here the tap passes through without this layout
					// reporting a click.
					if (activeRation.type==38 || activeRation.type==25 || activeRation.type==30 || activeRation.type==29  || activeRation.type==42 || activeRation.type==28  || activeRation.type==26 || activeRation.type==102  || activeRation.type==62 || activeRation.type==59 || activeRation.type==4 || activeRation.type==66|| activeRation.type==72||activeRation.type==998||activeRation.type==997||activeRation.type==995||activeRation.type==996) {
						return false;
					}
					AdViewUtil.logInfo("Intercepted ACTION_DOWN event 2, activeRation.type=" + activeRation.type);
					if (!isHit) {
						// Every other ration type gets a "_banner" "click" report before the event
						// passes through.
						AdConfigManager.getInstance(getContext()).reportByType("_banner", "click", activeRation);
					}
					return false;
                }

                // With no ration assigned, the tap passes through unreported.
                break;
        }
        return false;
    }

    @Override
    public void removeAllViews() {

        // Unlike RelativeLayout's own version, the close button survives, so new ad views can be
        // swapped in beneath it.
        int count = getChildCount();
        // walk backwards so removals do not shift the children still to be checked
        for(int i=count-1;i>=0;i--){
        	if(null!=getChildAt(i)&&getChildAt(i).getId()!=CLOSEBTNID){
        		removeViewAt(i);
        	}
        	
        }
    }

    public void setCloceBtn(boolean show) {
        if (!show) {
            View view = findViewById(CLOSEBTNID);
            if (null != view) {
                removeView(view);
            }
        } else {

            // With a 480 px screen this gives 480 / 6.4 / 3 = 25 px, and the left margin below
            // puts the button at 453, 2 px from the right edge.
            imageWidth = (int)( screenWidth / 6.4 / 3);
            ImageView closeBtn = new ImageView(getContext());
            closeBtn.setId(CLOSEBTNID);
            closeBtn.setClickable(true);
            BitmapDrawable bdr = null;
            // If reading the asset fails, bdr stays null and the button is added with no
            // background image.
            try (InputStream in = this.getClass().getResourceAsStream("/assets/close_ad_btn.png")) {
                bdr = new BitmapDrawable(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
            closeBtn.setBackgroundDrawable(bdr);
            RelativeLayout.LayoutParams btnrp = new LayoutParams(imageWidth, imageWidth);
            btnrp.leftMargin = screenWidth - imageWidth - 2;
            btnrp.addRule(RelativeLayout.CENTER_VERTICAL);
            addView(closeBtn, btnrp);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Measurement is passed to RelativeLayout unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
