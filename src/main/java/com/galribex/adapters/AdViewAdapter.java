package com.galribex.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galribex.AdapterRegistry;
import com.galribex.interfaces.AdViewEventCallback;
import com.galribex.manager.AdViewManager;
import com.galribex.util.AdViewUtil;
import com.galribex.util.obj.AdRation2;

import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * The Class AdViewAdapter.
 */
public class AdViewAdapter {

	/** The ad view manager reference. */
	protected SoftReference adViewManagerReference;

	/** The ration. */
	protected AdRation2 ration;

	/** The is showing. */
	public boolean isShow = false;
	
	/** The inner callback. */
	protected AdViewEventCallback innerCallback;
	
	/**
	 * This flag is only stored and read through the two accessors below. Nothing in this class
	 * acts on it.
	 */
	protected boolean isStop;
	
	/**
	 * A public no-arg constructor is required. getNetworkAdapter builds adapters through
	 * getConstructor() with no parameters.
	 */
	public AdViewAdapter() {}
	
	/**
	 * This accessor and the setter below only store and read the flag.
	 */
	public boolean isBannerStoped() {
		return isStop;
	}
	
	public void setBannerStop(boolean b) {
		isStop = b;
	}
	
	/**
	 * This constructor sets the manager reference and ration directly, without going through
	 * initAdapter.
	 */
	public AdViewAdapter(AdViewManager adViewManager, AdRation2 ration) {
		// Subclasses that cache the key in initAdapter, such as the BID adapter, keep a null key
		// when built this way.
		setParamters(adViewManager, ration);
	}
	
	public void setAdapterCallback(AdViewEventCallback c) {
		// This replaces any earlier callback. Passing null stops all forwarding.
		this.innerCallback = c;
	}
	
	/**
	 * Handle.
	 */
	protected void handle() {}
	
	/**
	 * init config.
	 * @param adViewManager
	 * @param ration
	 */
	protected void initAdapter(AdViewManager adViewManager, AdRation2 ration){}
	
	/**
	 * Ad Recieved
	 * @param key
	 * @param ration
	 */
	protected void onAdRecieved(String key, AdRation2 ration) {
		// Every forwarding method follows the same rule. It silently does nothing when the manager
		// has been reclaimed or no callback has been set.
		if(null == adViewManagerReference.get()) return;
		if(innerCallback != null) {
			innerCallback.onAdReceived((AdViewManager) adViewManagerReference.get(), ration, key);
		}
	}

	/**
	 * This forwards to onAdsPrepared, which is a different name from this method. The list is
	 * passed on as given.
	 */
	protected void onAdReturned(String key, AdRation2 ration, List rations) {
		if(null == adViewManagerReference.get()) return;
		if(innerCallback != null) {
			innerCallback.onAdsPrepared((AdViewManager) adViewManagerReference.get(), ration, key, rations);
		}
	}
	
	/**
	 * Ad failed
	 * @param key
	 * @param ration
	 */
	protected void onAdFailed(String key, AdRation2 ration) {
		if(null == adViewManagerReference.get()) return;
		if(innerCallback != null) {
			innerCallback.onAdFailed((AdViewManager) adViewManagerReference.get(), ration, key);
		}
	}
	
	/**
	 * Ad clicked
	 * @param key
	 * @param ration
	 */
	protected void onAdClick(String key, AdRation2 ration) {
		if(null == adViewManagerReference.get()) return;
		if(innerCallback != null) {
			innerCallback.onAdClicked((AdViewManager) adViewManagerReference.get(), ration, key);
		}
	}
	
	/**
	 * Ad closed
	 * @param key
	 * @param ration
	 */
	protected void onAdClosed(String key, AdRation2 ration) {
		if(null == adViewManagerReference.get()) return;
		if(innerCallback != null) {
			innerCallback.onAdClosed((AdViewManager) adViewManagerReference.get(), ration, key);
		}
	}
	
	/**
	 * Ad displyed
	 * @param key
	 * @param ration
	 */
	protected void onAdDisplyed(String key, AdRation2 ration) {
		if(null == adViewManagerReference.get()) return;
		if(innerCallback != null) {
			innerCallback.onAdDisplayed((AdViewManager) adViewManagerReference.get(), ration, key);
		}
	}
	
	/**
	 * Ad ready.
	 * @param key
	 * @param ration
	 */
	protected void onAdReady(String key, AdRation2 ration) {
		if(null == adViewManagerReference.get()) return;
		if(innerCallback != null) {
			innerCallback.onAdReady((AdViewManager) adViewManagerReference.get(), ration, key);
		}
	}
	
	/**
	 * Ad rotate finished.
	 * @param key
	 * @param ration
	 */
	protected void onAdRotated(String key, AdRation2 ration) {
		// The key is dropped, since onAdPrepared takes only the manager and the ration.
		if(null == adViewManagerReference.get()) return;
		if(innerCallback != null) {
			innerCallback.onAdPrepared((AdViewManager) adViewManagerReference.get(), ration);
		}
	}
	
	/**
	 * Ad status change
	 * @param key
	 * @param ration
	 * @param num
	 */
	protected void onAdStatusChange(String key, AdRation2 ration, int num) {
		// The num value arrives at onAdCountChanged as the ad count.
		if(null == adViewManagerReference.get()) return;
		if(innerCallback != null) {
			innerCallback.onAdCountChanged((AdViewManager) adViewManagerReference.get(), ration, key, num);
		}
	}
	
	/**
	 * customize the spread notify
	 * @param key
	 * @param ration
	 * @param v
	 * @param ruleTime
	 * @param delayTime
	 */
	protected void onAdSpreadNotifyCustom(String key, AdRation2 ration, ViewGroup v, int ruleTime, int delayTime) {
		// The values map across as follows: ruleTime becomes skipTime and delayTime becomes
		// showTime. Both are in seconds according to the callback's contract.
		if(null == adViewManagerReference.get()) return;
		if(innerCallback != null) {
			innerCallback.onAdSpreadReady((AdViewManager) adViewManagerReference.get(), ration, key, v, ruleTime, delayTime);
		}
	}

	/**
	 * Sets the paramters.
	 *
	 * @param adViewManager
	 *            the adViewManager
	 * @param ration
	 *            the ration
	 */
	protected void setParamters(AdViewManager adViewManager, AdRation2 ration) {
		// The soft reference lets the manager be collected while adapters still exist. Every
		// reader must therefore handle get() returning null.
		this.adViewManagerReference = new SoftReference<AdViewManager>(adViewManager);
		// The ration is held strongly, while the manager is held only softly.
		this.ration = ration;
	}

	/**
	 * Gets the adapter.
	 *
	 * @param adViewManager
	 *            the adViewManager
	 * @param ration
	 *            the ration
	 * @return the adapter
	 */
	private static AdViewAdapter getAdapter(AdViewManager adViewManager, AdRation2 ration) {
		// The adapter class is looked up by ration.adapterKey, for example "997_banner". A missing
		// entry logs and yields null.
		Class<?> c = AdapterRegistry.getInstance().getAdapterClass(ration.adapterKey);
		if (c != null) {
			return getNetworkAdapter(c, adViewManager, ration);
		} else {
			// The log names ration.type, not the adapterKey that failed the lookup.
			return unknownAdNetwork(ration);
		}
	}

	/**
	 * Gets the network adapter.
	 *
	 * @param adapterClass
	 *            the adapterClass
	 * @param adViewManager
	 *            the adViewManager
	 * @param ration
	 *            the ration
	 * @return the network adapter
	 */
	@SuppressWarnings("unchecked")
	private static AdViewAdapter getNetworkAdapter(Class adapterClass, AdViewManager adViewManager,
			AdRation2 ration) {
		AdViewAdapter adapter = null;
		try {
			// Checked reflective failures are swallowed and the method returns null. Runtime
			// exceptions thrown by setParamters or initAdapter are not caught and propagate to the
			// caller.
			Constructor adapterConstructor = adapterClass.getConstructor();
			// Exceptions thrown by the constructor arrive wrapped as InvocationTargetException and
			// are swallowed below.
			adapter = (AdViewAdapter) adapterConstructor.newInstance();
			// setParamters must come before initAdapter so that subclass initialization already
			// sees the manager reference and ration.
			adapter.setParamters(adViewManager, ration);
			adapter.initAdapter(adViewManager, ration);
			return adapter;
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		} catch (InstantiationException e) {
		}
		// This is reached only after a caught exception. Since newInstance is the last step that
		// throws them, adapter is still null here.
		return adapter;
	}

	/**
	 * Unknown ad network.
	 *
	 * @param ration
	 *            the ration
	 * @return the ad view adapter
	 */
	private static AdViewAdapter unknownAdNetwork(AdRation2 ration) {
		// This method always returns null after logging the unsupported type.
		AdViewUtil.logInfo("Unsupported ration type: " + ration.type);
		return null;
	}

	/**
	 * Handle ad.
	 *
	 * @param adViewManager
	 *            the adViewManager
	 * @param ration
	 *            the ration
	 * @return the ad view adapter
	 */
	public static AdViewAdapter handleAd(AdViewManager adViewManager, AdRation2 ration) {
		// handle runs only for an adapter that was built successfully. Callers receive null
		// otherwise and must check for it.
		final AdViewAdapter adapter = getAdapter(adViewManager, ration);
		if (null != adapter) { // Valid adapter
			AdViewUtil.logInfo("Valid adapter, calling handle()");
			// handle runs before the adapter is returned, while innerCallback is still unset. Any
			// forwarding that handle triggers synchronously is dropped.
			adapter.handle();
			return adapter;
		}
		return null;
	}

	/**
	 * Clean.
	 */
	public void clean(){}
	
	/**
	 * Show instl.
	 *
	 * @param context
	 *            the context
	 */
	public void showInstl(Context context) {
		
	}
	
	/**
	 * By default there is no content view. Subclasses that hold one may return it.
	 */
	public View getContentView() {
		return null;
	}

	/**
	 * The key is ignored. Only the manager and the ration reach onAdPrepared.
	 */
	public void rotateDelayedAd(String key) {
		if(null == adViewManagerReference.get()) return;
		if(innerCallback != null) {
			innerCallback.onAdPrepared((AdViewManager) adViewManagerReference.get(), ration);
		}
	}

	/**
	 * The ad unit id is passed where the other methods pass the ration key.
	 */
	public void reportImpression(String adUnitId) {
		if(null == adViewManagerReference.get()) return;
		if(innerCallback != null) {
			innerCallback.onAdDisplayed((AdViewManager) adViewManagerReference.get(), ration, adUnitId);
		}
	}
	
	public void reportClick(String adUnitId) {
		if(null == adViewManagerReference.get()) return;
		if(innerCallback != null) {
			innerCallback.onAdClicked((AdViewManager) adViewManagerReference.get(), ration, adUnitId);
		}
	}

	/**
	 * This is reported to the callback as a failure for the given key.
	 */
	public void rotatePriAd(String key) {
		if(null == adViewManagerReference.get()) return;
		if(innerCallback != null) {
			innerCallback.onAdFailed((AdViewManager) adViewManagerReference.get(), ration, key);
		}
	}

	public void cancleSpread() {
		
	}
	
}
