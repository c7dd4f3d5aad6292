/*
 * Wraps an interstitial ad for network type 997 and relays its events to the manager under the
 * ration key. handle builds the ad from the configuration with this adapter as listener, so
 * initAdapter must run first to set the activity and key. Loading and showing may come in either
 * order: isRecieved records an ad that arrived before showInstl, and the inherited isShow records
 * a showInstl that came before the ad. Whichever comes second clears the flag and shows the ad,
 * unless the control mode is not UNSPECIFIED, in which case the app takes the view from
 * getContentView.
 */
package com.galribex.screen.interstitial.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jalnotra.AdViewBase;
import com.jalnotra.ad.InterstitialAd;
import com.jalnotra.listener.AdListener;
import com.jalnotra.util.AdUtil;
import com.galribex.AdapterRegistry;
import com.galribex.InitConfiguration;
import com.galribex.InitConfiguration.InstlControlMode;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.manager.AdViewManager;
import com.galribex.util.AdViewUtil;
import com.galribex.util.obj.AdRation2;

public class AdFillAdapter extends AdViewAdapter implements AdListener {

	public static final int NOTIFYRECEIVEADOK = 0;
	public static final int NOTIFYRECEIVEADERROR = 1;
	public static final int NOTIFYREFRESHGIF = 2;
	public InterstitialAd adFillView = null;
	private Activity activity = null;
	private String key;

	public AdFillAdapter() {
		
	}

	private boolean isRecieved = false;

	private static int networkType() {
		return 997;
	}

	public static void load(AdapterRegistry registry) {
		try {
			if (Class.forName("com.jalnotra.ad.InterstitialAd") != null) {
				// The registry key is "997_instl", and a missing class ends in the catch with no
				// registration.
				registry
						.register((networkType() + "_instl"), AdFillAdapter.class);
			}
		} catch (ClassNotFoundException e) {
		}
	}

	@Override
	public void initAdapter(AdViewManager adViewManager, AdRation2 ration) {
		super.initAdapter(adViewManager, ration);
		key = ration.rationKey;
		activity = (Activity) AdViewManager.getAdRationContext(key);
	}

	@Override
	public void handle() {
		AdViewUtil.logInfo("Into AdFill");
		// The last argument is true only when the configured instlSwitcher is CANCLOSED; 997
		// matches networkType.
		adFillView = new InterstitialAd(activity, ration.adKey, 997, AdViewManager.getConfiguration().instlSwitcher == InitConfiguration.InstlSwitcher.CANCLOSED);
		// HTML5 mode is 0 when the configuration says NONSUPPORT and 1 for any other value.
		adFillView.setHtml5Mode(AdViewManager.getConfiguration().html5Switcher == InitConfiguration.Html5Switcher.NONSUPPORT ? 0 : 1);
		// display mode: 2 = dialog, 1 = activity
		if(AdViewManager.getConfiguration().instlDisplayType == InitConfiguration.InstlDisplayType.DIALOG_MODE){
			adFillView.setDisplayMode(2);
		}else{
			adFillView.setDisplayMode(1);
		}
		adFillView.setAdListener(this);
	}

	@Override
	public void clean() {
		try {
			if (adFillView != null) {
				adFillView.closeAd(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View getContentView() {
		try {
			// Outside UNSPECIFIED mode no view is given until an ad has arrived. In UNSPECIFIED
			// mode the view is asked for regardless, and if handle has not yet built the ad the
			// exception is logged and null returned.
			if (!isRecieved
					&& AdViewManager.getConfiguration().instlControlMode != InstlControlMode.UNSPECIFIED) {
				return null;
			}
			return adFillView.getView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onReceivedAd(AdViewBase adViewBase) {
		try {
			AdViewUtil.logInfo("onReceivedAd");
			// The ad passed in replaces the one built in handle, so later show and report calls
			// act on it.
			adFillView = (InterstitialAd) adViewBase;
			isRecieved = true;
			super.onAdRecieved(key, ration);
			// No showInstl has come yet, so the ad waits with isRecieved set until showInstl shows
			// it.
			if(!isShow){
				return;
			}
			// Both flags are cleared before showing, so a later receipt waits for a new showInstl.
			isRecieved = false;
			isShow = false;
			if(AdViewManager.getConfiguration().instlControlMode != InstlControlMode.UNSPECIFIED){
				AdUtil.logInfo("You've setted USERCONTROL Mode,please care about onRecieved interface's result or handle getContentView() method");
				return;
			}
			show(null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onAdReady(AdViewBase adViewBase) {
	}

	@Override
	public void onConnectFailed(AdViewBase adViewBase, String msg) {
		try {
			AdViewUtil.logInfo("onConnectFailed:" + msg);
			super.onAdFailed(key, ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onAdClicked(AdViewBase adViewBase) {
		try {
			AdViewUtil.logInfo("onAdClicked");
			super.onAdClick(key, ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onAdClose(AdViewBase adViewBase) {
		AdViewUtil.logInfo("onAdClose");
		try {
			super.onAdClosed(key, ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showInstl(Context context) {
		try {
			if (isRecieved) {
				isRecieved = false;
				if(AdViewManager.getConfiguration().instlControlMode == InstlControlMode.UNSPECIFIED)
					this.show((Activity) context);
				else
					AdUtil.logInfo("You've setted USERCONTROL Mode,please care about onRecieved interface's result or handle getContentView() method");
			} else
				isShow = true;
			// The base class is told of the request in both branches, after the local handling.
			super.showInstl(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void reportClick(String adUnitId) {
		try {
			// The click is reported under the unit id passed in, not the stored ration key, and
			// the ad is told of it afterwards.
			super.onAdClick(adUnitId, ration);
			if(adFillView != null){
				adFillView.clickAd();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void reportImpression(String adUnitId) {
		try {
			super.onAdDisplyed(adUnitId, ration);
			if(adFillView != null){
				adFillView.showImpression();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void show(Activity context){
		try {
			// The display is reported only when show returns true.
			if(adFillView.show(context))
			super.onAdDisplyed(key, ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAdClosedByUser(AdViewBase adViewBase) {
		
	}

	@Override
	public void onAdNotifyCustomCallback(ViewGroup group, int callbackType, int callbackValue) {
		
	}

	@Override
	public void onDisplayed(AdViewBase adViewBase) {
		
	}
}
