/*
 * Keeps ad configurations, adapters, layouts and listeners in static maps that every manager
 * instance shares. The listener maps are keyed by an ad key joined with a type suffix such as
 * "_banner". init stores the configuration and asks AdConfigManager to fetch configs, which
 * ConfigLoadListener puts into adConfigList. An InitRunnable then picks an AdRation2 by weight or
 * rollover order, stores it as the active ration and posts a HandleRunnable to the main thread,
 * which calls the subclass's handle. Adapters report back through AdEventDispatcher, which
 * reflects calls onto the registered listener, sends event reports and triggers rotation; destroy
 * clears all the shared maps.
 */
package com.galribex.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galribex.AdConfigManager;
import com.galribex.AdViewLayout;
import com.galribex.InitConfiguration;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.interfaces.AdViewBannerListener;
import com.galribex.interfaces.AdViewEventCallback;
import com.galribex.interfaces.AdViewInstlListener;
import com.galribex.interfaces.AdViewNativeListener;
import com.galribex.interfaces.AdViewRequestListener;
import com.galribex.interfaces.AdViewSpreadListener;
import com.galribex.util.AdViewUtil;
import com.galribex.util.obj.AdExtra;
import com.galribex.util.obj.AdRation;
import com.galribex.util.obj.AdRation2;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Subclasses supply handle and the rotate hooks, while the state below is static, so every
 * subclass instance reads and clears the same maps.
 */
public abstract class AdViewManager {
   /**
    * Filled by ConfigLoadListener and keyed by AdRation.getKey(); it stays null until the first
    * init call creates it.
    */
   private static HashMap<String, AdRation> adConfigList; //configuration
    /**
     * Adapters are held through SoftReference, so a lookup can return null once memory pressure
     * clears the referent.
     */
    private static HashMap<String, SoftReference<AdViewAdapter>> adList = new HashMap<String, SoftReference<AdViewAdapter>>(); //adaptermanager's adList
    /**
     * Layouts are also held softly per key, so getView can reuse one across calls while it is
     * still reachable.
     */
    private static HashMap<String, SoftReference<AdViewLayout>> adLayoutList = new HashMap<String, SoftReference<AdViewLayout>>(); //for banner,when switch app,the layout need keep floatview
    /**
     * The listener maps are keyed by ad key plus the matching suffix; setAdListener writes them
     * and getAdInteface reads them.
     */
    private static HashMap<String,AdViewBannerListener> bannerListenerList;
    private static HashMap<String,AdViewInstlListener> instlListenerList;
    private static HashMap<String,AdViewSpreadListener> spreadListenerList;
    private static HashMap<String,AdViewNativeListener> nativeListenerList;
    /**
     * Static, so the configuration passed to the latest init call applies to every manager.
     */
    private static InitConfiguration configuration;
    
    /**
     * Joined to ad keys to build map keys; getSuffix and removeSuffix take them back off.
     */
    public static final String BANNER_SUFFIX = "_banner";
    public static final String INSTL_SUFFIX = "_instl";
    public static final String SPREAD_SUFFIX = "_spread";
    public static final String NATIVE_SUFFIX = "_native";
    
    /**
     * Event type strings that AdEventDispatcher hands to AdConfigManager.reportByType.
     */
    public static final String REQUEST_TYPE = "req";
    public static final String REQUEST_SUCCESSED_TYPE = "sreq";
    public static final String REQUEST_FALIED_TYPE = "freq";
    public static final String IMPRESSION_TYPE = "show";
    public static final String CLICK_TYPE = "click";
    
    
    protected Context context;
    /**
     * Bound to the main looper in the constructor; InitRunnable posts HandleRunnable through it,
     * so handle runs on the UI thread.
     */
    protected Handler handler = null;

	/**
	 * Callers in this class: HandleRunnable calls handle after a ration is chosen, rotatePriAd
	 * runs when none is chosen or a request fails, and rotateThreadedDelayed runs after banner
	 * results.
	 */
	protected abstract void handle(String key);
	protected abstract void rotateAd(String key);
	protected abstract void rotateThreadedPri(String key, int pos);
	protected abstract void rotatePriAd(String key);
	protected abstract void rotateThreadedDelayed(String key);
	/**
	 * Deduplicated copy of the keys from the last init call, which is passed to fetchConfig.
	 */
	private String[] keySet;

	
	/**
	 * Requires the key to be loaded already; a missing key throws NullPointerException.
	 */
	public AdExtra getExtra(String key){
		return adConfigList.get(key).getExtra();
	}

	
    public Context getContext() {
        return context;
    }
    
	public static InitConfiguration getConfiguration() {
		return configuration;
	}
	
    /**
     * Logs every stored adapter key, then returns the adapter for key, or null when none was
     * stored or its soft reference was cleared.
     */
    protected AdViewAdapter getAdAdapter(String key) {
        AdViewUtil.logInfo("getAdAdapter "+adList.size()+"  key is : "+key);
        int i = 0;
        Set set = adList.keySet();
        Iterator iterator = set.iterator();
        // The loop runs adList.size() times, so next() never passes the end of the key iterator.
        for(;i < adList.size();i++){
        	String tempKey = (String)iterator.next();
        	AdViewUtil.logInfo("getAdpter Maps "+tempKey + " : "+adList.get(tempKey));
        }
        if (null == adList.get(key)) {
			return null;
		} else {
			return adList.get(key).get();
		}
    }	    

    protected AdViewManager(Context context) {
        this.context = context;

        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Maps are only created when null, so a second init keeps the earlier entries while it
     * replaces keySet and the static configuration.
     */
    protected void init(InitConfiguration configuration, String[] keys, String suffix) {
        AdViewManager.configuration = configuration;
        // drop duplicate keys
        Set<String> set = new HashSet<String>(Arrays.asList(keys));
        keySet = new String[set.size()];
        set.toArray(keySet);
        if(adConfigList == null){
        	adConfigList = new HashMap<String, AdRation>();
        }
        if(adList == null){
        	adList = new HashMap<String, SoftReference<AdViewAdapter>>();
        }
        if(adLayoutList == null){
        	adLayoutList = new HashMap<String, SoftReference<AdViewLayout>>();
        }
        if(bannerListenerList == null){
        	bannerListenerList = new HashMap<String, AdViewBannerListener>();
        }
        if(instlListenerList == null){
        	instlListenerList = new HashMap<String, AdViewInstlListener>();
        }
        if(spreadListenerList == null){
        	spreadListenerList = new HashMap<String, AdViewSpreadListener>();
        }
        if(nativeListenerList == null){
        	nativeListenerList = new HashMap<String, AdViewNativeListener>();
        }
        // Only EVERYTIME passes true to fetchConfig. Every other update mode passes false.
        if(configuration.updateMode == InitConfiguration.UpdateMode.EVERYTIME){
        	AdConfigManager.getInstance(getContext()).fetchConfig(keySet, suffix, true, new ConfigLoadListener());
        	return;
        }
        AdConfigManager.getInstance(getContext()).fetchConfig(keySet, suffix, false, new ConfigLoadListener());
    }
            
    /**
     * Stops the AdConfigManager scheduler and clears the static maps that all managers share; the
     * steps sit in one try, so an exception is printed and the remaining steps are skipped.
     */
    public void destroy() {
    	try {
            if(null!=this.getScheduler()){
            	
            	this.getScheduler().shutdownNow();
            }
            if(this.adLayoutList!=null){
            	adLayoutList.clear();
            }
            if(this.adConfigList!=null){
            	adConfigList.clear();
            }
            if(this.adList!=null){
            	adList.clear();
            }
            if(this.bannerListenerList!=null){
            	bannerListenerList.clear();
            }
            if(this.instlListenerList!=null){
            	instlListenerList.clear();
            }
            if(this.spreadListenerList!=null){
            	spreadListenerList.clear();
            }
            if(this.nativeListenerList!=null){
            	nativeListenerList.clear();
            }
            } catch (Exception e) {
            	e.printStackTrace();
            }      
    } 
    
    /**
     * The suffix picks both the map and the cast, so an object of the wrong listener type throws
     * ClassCastException, and an unknown suffix only logs; key "abc" with INSTL_SUFFIX is stored
     * as "abc_instl".
     */
    protected void setAdListener(String key,String suffix,Object adViewAdInterface){
    	key = key + suffix;
    	if(suffix.equals(BANNER_SUFFIX)){
    		bannerListenerList.put(key, (AdViewBannerListener)adViewAdInterface);
    	} else if(suffix.equals(INSTL_SUFFIX)){
    		instlListenerList.put(key,(AdViewInstlListener)adViewAdInterface);    		
    	} else if(suffix.equals(SPREAD_SUFFIX)){
    		spreadListenerList.put(key,(AdViewSpreadListener)adViewAdInterface);
    	} else if(suffix.equals(NATIVE_SUFFIX)){
    		nativeListenerList.put(key,(AdViewNativeListener)adViewAdInterface);
    	} else {AdViewUtil.logInfo("error suffix");}
    }
    
    /**
     * The suffix is appended only when the key carries no known suffix: "abc" with "_spread" reads
     * "abc_spread", while "abc_spread" is used as it is. The suffix alone decides which map is
     * read, and an unknown one returns null.
     */
    public Object getAdInteface(String key, String suffix) {
    	AdViewUtil.logInfo(key + "  :  "+suffix);
    	//for create activeRation
    	if(!TextUtils.isEmpty(suffix) && !key.endsWith(BANNER_SUFFIX) && !key.endsWith(INSTL_SUFFIX) && !key.endsWith(SPREAD_SUFFIX) && !key.endsWith(NATIVE_SUFFIX)){
    		key = key + suffix;
    	}
    	if(suffix.equals(BANNER_SUFFIX)){
    		return bannerListenerList.get(key);
    	} else if(suffix.equals(INSTL_SUFFIX)){
    		return instlListenerList.get(key);    		
    	} else if(suffix.equals(SPREAD_SUFFIX)){
    		return spreadListenerList.get(key);
    	} else if(suffix.equals(NATIVE_SUFFIX)){
    		return nativeListenerList.get(key);
    	} else {AdViewUtil.logInfo("error suffix");}
    	return null;
    }
    
    /**
     * Same precondition as getExtra: the key must already be in adConfigList.
     */
    public  int getAdCount(String key) {
    	return adConfigList.get(key).getAdCount();
    }
    
    protected void setAdCount(String key,int adCount){
    	adConfigList.get(key).setAdCount(adCount);
    }
    
    /**
     * Returns quietly when no config exists for the key.
     */
    private void setAdRationContext(String key,Context context) {
		if(adConfigList.size() == 0 || null == adConfigList.get(key)){
			return;
		}else adConfigList.get(key).setContextReference(context);
	}
    
    /**
     * Static, so getView(manager, key) can fetch the context that InitRunnable stored in the key's
     * config; an unknown key gives null.
     */
    public static Context getAdRationContext(String key){
    	if(null == adConfigList.get(key)){
			return null;
		}
		return adConfigList.get(key).getContextReference();
    }
    
	/**
	 * Fetched from AdConfigManager on every call instead of being cached here.
	 */
	protected ScheduledExecutorService getScheduler() {
        return AdConfigManager.getInstance(getContext()).getScheduler();
    }
	
	protected synchronized AdRation getAdRation(String key){
        return adConfigList.get(key);
    }
    
    /**
     * Null when no config exists for the key; otherwise the ration stored with setActiveRation, as
     * InitRunnable does, which may itself be null.
     */
    protected synchronized AdRation2 getAcitveRation(String key){
		if(null == adConfigList.get(key)){
			return null;
		}
		return adConfigList.get(key).getActiveRation();
    }
    
    /**
     * Replaces any adapter under the same key; it is kept only softly, so it can vanish under
     * memory pressure if nothing else holds it.
     */
    protected void storeAdapter(String key, AdViewAdapter adapter) {
        SoftReference<AdViewAdapter> adapterReference = new SoftReference<AdViewAdapter>(adapter);
        AdViewUtil.logInfo("adapter add key=" + key + " adapter =" + adapter);
        adList.put(key, adapterReference);
        AdViewUtil.logInfo("adapter size is : " + adList.size());
    }
                
    /**
     * Uses the context stored in the key's config, which is null when no config exists.
     */
    public synchronized AdViewLayout getView(AdViewManager adViewManager,String key) {
    	return getView(getAdRationContext(key),adViewManager, key);
    }
    
    /**
     * Reuses a cached layout while its soft reference still holds one; otherwise it builds a
     * layout, sets the close button from bannerSwitcher and caches it. Any exception is printed
     * and the layout reached so far is returned, possibly null.
     */
    protected synchronized AdViewLayout getView(Context context,AdViewManager adViewManager,String key){
    	AdViewLayout adViewLayout = null;
    	try {
    		if(adLayoutList == null){
    			adLayoutList = new HashMap<String, SoftReference<AdViewLayout>>();
    		}
    		if(null != adLayoutList.get(key)){
    			adViewLayout = adLayoutList.get(key).get();
    		}   		
    		if(adViewLayout == null){
                adViewLayout = new AdViewLayout(context, adViewManager);
                if(configuration.bannerSwitcher == InitConfiguration.BannerSwitcher.CANCLOSED){
                	adViewLayout.setCloceBtn(true);
                }else adViewLayout.setCloceBtn(false);
                adLayoutList.put(key, new SoftReference<AdViewLayout>(adViewLayout));
          }
    		// Runs for cached layouts too, so each call refreshes the layout with the current
    		// active ration.
    		AdRation2 acitveRation = getAcitveRation(key);
    		if(null != acitveRation){
    			adViewLayout.updateRation(acitveRation);
    		}   		
	} catch (Exception e) {
		e.printStackTrace();
	}
    return adViewLayout;
    }
        
	/**
	 * In dispatch mode 0 a ration is chosen by weight against a random value in [0, 100); in any
	 * other mode the next rollover entry is taken.
	 */
	protected synchronized AdRation2 getRation(AdRation ration) {
		if (ration == null) {
			AdViewUtil.logInfo("getRation is null");
		}
		Random random = new Random();
		double rand = random.nextDouble() * 100;
		AdRation2 ration2 = null;
		Iterator iterator = null;
		if(AdViewUtil.dispatchMode==0){
			iterator = ration.getRation().iterator();
		}else {
			// Successive calls walk down the stored rollover iterator until resetRollover starts
			// it over.
			iterator = ration.getRollovers();
		}
        // Weights 30, 50, 20 with rand 65 give running totals 30 then 80, so the second ration
        // wins; if the totals never reach rand, the last ration is returned.
        double ckPoint = 0.0;	
		 while(iterator.hasNext()) {
             ration2 = (AdRation2)iterator.next();
             if(AdViewUtil.dispatchMode!=0)
           	 break;
             ckPoint += ration2.weight;
             if (ckPoint >= rand) {
               	 break;
                 }
         }
		 return ration2;
	 }    
    
	/**
	 * Returns null when the iterator is null or exhausted, so the caller learns that the rollover
	 * list is used up.
	 */
	protected synchronized AdRation2 getRollover(Iterator iterator) {
		return iterator == null ? null
                : iterator.hasNext() ? (AdRation2)iterator.next() : null;
	}
	
	/**
	 * Class.forName throws ClassNotFoundException when the class is absent, and that exception is
	 * swallowed, so the list edit happens only when the class loads and the ration has fill
	 * enabled.
	 */
	protected synchronized void resetRollover(AdRation ration) {
		try {
			if(Class.forName("com.jalnotra.util.AdUtil")!=null && ration.isHasAdFill()){
				resetList(ration.getRation(),ration.getKey(),ration.getSuffix(),	AdViewUtil.adfill_count_banner,
	            		AdViewUtil.common_count_banner,	AdViewUtil.adfill_precent_banner);
			}
        } catch (ClassNotFoundException e){
        } finally{
        	// Runs in every case, so the rollover order restarts from the first ration and
        	// includes any change that resetList made.
        	ration.setRollovers(ration.getRation().iterator());
        }
	}
   
    /**
     * Edits the list in place: it drops the first type 997 entry, then inserts createAdFill's
     * ration at the front or at the end. With adfillCount 3, commonCount 1 and adfillPercent 0.5,
     * 3/4 = 0.75 > 0.5 puts it at the end; with 1 and 3, 0.25 puts it at index 0; zero counts
     * append it.
     */
    protected  List resetList(List list, String key, String suffix, int adfillCount, int commonCount, double adfillPercent){
    	int count = adfillCount + commonCount;
    	for(int i=0;i<list.size();i++){
    		if(((AdRation2)list.get(i)).type==997){
    			// The break limits removal to one entry and stops the loop before shifted indexes
    			// matter.
    			list.remove(i);
    			break;
    		}
    	}
    	int sub = 0;
    	if(count == 0){
        	sub = list.isEmpty() ? 0 : list.size();
    	}else if(((double)adfillCount / count) > adfillPercent) {
        			sub = list.isEmpty() ? 0 : list.size();
        	}
    	list.add(sub, AdConfigManager.getInstance(getContext()).createAdFill(key,suffix));
    return list;
    }

    /**
     * Returns when the layout or view is null. A null ration clears the layout but adds nothing.
     * Otherwise the ration type picks the layout params, and the view is added centered at index
     * 0.
     */
    public void pushSubView(AdViewLayout adViewLayout, View view,AdRation2 adRation){
    	if(adViewLayout == null)
    	{
    		return;
    	}
    	if(view == null)
		{
			return;
		}
    	try {
    		adViewLayout.removeAllViews();
            if(adRation == null){
            	return;
            } else{
        		ViewGroup.LayoutParams rllp=null;
                if(adRation.type == 28){
                	rllp = new RelativeLayout.LayoutParams(
                          LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                }else if(adRation.type == 24){
	                   rllp = new RelativeLayout.LayoutParams(
	                       LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                	}else if(adRation.type == 7 || adRation.type == 64){
                		rllp = new RelativeLayout.LayoutParams(
                				LayoutParams.FILL_PARENT, (int)(50 * com.jalnotra.util.AdUtil.getDensity(getContext())));
                	}else if(adRation.type == 3){
                		// A fixed 320 by 50 dp box: density 2 gives 640 by 100 pixels.
                		float scale = context.getResources().getDisplayMetrics().density;
                		rllp=new RelativeLayout.LayoutParams(Math.round(320*scale),Math.round(50*scale));
                		((RelativeLayout.LayoutParams)rllp).addRule(RelativeLayout.CENTER_IN_PARENT);
                	}else if(adRation.type == 998 || adRation.type == 997){
                		// Starts at 320 by 50 dp, and adSize may replace it; BANNER_AUTO_FILL uses
                		// the device width with height width / 6.4, so 1080 gives 168 after the
                		// int cast.
                		int width = (int) (320 * com.jalnotra.util.AdUtil.getDensity(getContext()));
                		int height= (int) (50 * com.jalnotra.util.AdUtil.getDensity(getContext())); 
                		switch(getConfiguration().adSize){
        				case BANNER_480X75:
        					width = (int) (480 * com.jalnotra.util.AdUtil.getDensity(getContext()));
        					height= (int) (75 * com.jalnotra.util.AdUtil.getDensity(getContext()));  
        					break;
        				case BANNER_728X90:
        					width = (int) (728 * com.jalnotra.util.AdUtil.getDensity(getContext()));
        					height= (int) (90 * com.jalnotra.util.AdUtil.getDensity(getContext())); 
        					break;
        				case BANNER_AUTO_FILL:
        					width = AdViewUtil.getDeviceWidth(getContext());
        					height= (int) (width / 6.4);
        					break;					
        				default:
        					break;
                		}
                		rllp = new RelativeLayout.LayoutParams(width, height); 
                	}else {
                		rllp = new RelativeLayout.LayoutParams(
                                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                	}
                ((RelativeLayout.LayoutParams)rllp).addRule(RelativeLayout.CENTER_IN_PARENT);
                // Index 0 puts the ad view first; the ration is then passed to the layout and a
                // redraw is requested.
                adViewLayout.addView(view,0, rllp);    
        		adViewLayout.updateRation(adRation);
            	adViewLayout.invalidate();
            }
           
		} catch (Exception e) {
			e.printStackTrace();
		}
           
    }
    
	/**
	 * Reads the active ration under the banner key, so "abc" becomes "abc_banner"; when no active
	 * ration exists the old views are still removed and nothing is added.
	 */
	public void addSubView(final AdViewLayout adViewLayout, View view,String key) {
		if (adViewLayout == null) {
			return;
		}
		if (view == null) {
			return;
		}
		
		adViewLayout.removeAllViews();
		if (!key.endsWith(BANNER_SUFFIX)) {
			key = key + BANNER_SUFFIX;
		}
		AdRation2 activeRation = getAcitveRation(key);
		if (activeRation == null) {
			AdViewUtil.logInfo("activaRtion is null");
			return;
		}
		ViewGroup.LayoutParams rllp = null;
		// These types give the ad view wrap_content params, so it keeps its own measured size.
		if ((activeRation.type == 33) || (activeRation.type == 42)) {
			// an empty placeholder view is added besides the ad view
			rllp = new RelativeLayout.LayoutParams(
			 	 LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			((RelativeLayout.LayoutParams) rllp).addRule(RelativeLayout.CENTER_IN_PARENT);
			adViewLayout.addView(new LinearLayout(context));
		} else if (activeRation.type == 59) {
				// The height depends on adGdtSize: BANNER fixes 50 dp, and any other value wraps
				// the content.
				switch (configuration.adGdtSize) {
				case BANNER:
					rllp = new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT, (int) (50 * com.jalnotra.util.AdUtil
									.getDensity(getContext())));
					break;
				default:
					rllp = new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT);
					break;
				}
				((RelativeLayout.LayoutParams) rllp).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		} else {
			rllp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			((RelativeLayout.LayoutParams) rllp).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		}

		adViewLayout.addView(view, 0, rllp);
		adViewLayout.updateRation(activeRation);
	}

    
	/**
	 * False when configs have not loaded or the key is absent; InitRunnable uses this to report
	 * onAdFailed instead of going on.
	 */
	protected boolean hasConfig(String key) {
		if (adConfigList == null || adConfigList.size() == 0 || null == adConfigList.get(key)) {
			return false;
		}
		return true;
	}
        
    /**
     * The suffix picks the listener interface, and the listener is looked up through getAdInteface
     * on the given manager; an unknown suffix does nothing.
     */
    protected void notifyInterface(AdViewManager adViewManager,String key,String suffix,String methodName, Object[] args) {
    	Class classType;
        classType = getClassType(suffix);
    	if(classType != null){
            invokeInterface(classType , methodName,adViewManager.getAdInteface(key,suffix), args);
    	}
    }
	
	/**
	 * Removes each suffix wherever it occurs, not only at the end, so "abc_banner" becomes "abc".
	 */
	protected String removeSuffix(String key){
		 return key.replace(BANNER_SUFFIX, "").replace(INSTL_SUFFIX, "").replace(SPREAD_SUFFIX, "").replace(NATIVE_SUFFIX, "");
	}
	
	/**
	 * The listener method is found by name and argument count, so declared types such as int,
	 * List or ViewGroup take boxed or concrete arguments. A failed call is caught here and only
	 * printed.
	 */
	protected void invokeInterface(Class classType , String methodName, Object listener, Object[] args) {
		try {
			if (listener == null) {
				AdViewUtil.logInfo("interface is null");
				return;
			}
            Method method = null;
            for (Method m : classType.getMethods()) {
                    if (m.getName().equals(methodName) && m.getParameterTypes().length == args.length) method = m;
            }
			method.invoke(listener, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Calls equals on the suffix, so it must be non-null; any suffix other than the four gives
	 * null.
	 */
	protected Class getClassType(String suffix){
    	if(suffix.equals(BANNER_SUFFIX)){
    		return AdViewBannerListener.class;
    	} else if(suffix.equals(INSTL_SUFFIX)){
        	return AdViewInstlListener.class;    		
    	} else if(suffix.equals(SPREAD_SUFFIX)){
        	return AdViewSpreadListener.class;
    	} else if(suffix.equals(NATIVE_SUFFIX)){
        	return AdViewNativeListener.class;
    	}
    	return null;
    }
	
    /**
     * InitRunnable posts this to the main handler. The manager is held softly, so a collected
     * manager makes run do nothing.
     */
    public static final class HandleRunnable implements Runnable {
    	private String key;
    	private SoftReference managerReference;
    	
    	public HandleRunnable(AdViewManager adViewManager, String key){
    		this.key = key;
    		this.managerReference = new SoftReference(adViewManager);
    	}
    	
        public final void run() {
        	AdViewManager adViewManager = (AdViewManager)managerReference.get();
        	if (adViewManager != null) {
            	adViewManager.handle(key);
			}
        }
    }
    
    /**
     * Same soft-reference guard as HandleRunnable, but it calls rotatePriAd.
     */
    public static final class RotatePriRunnable implements Runnable {
    	
        private String key;        
        private SoftReference adViewManagerReference;
        
        public RotatePriRunnable(AdViewManager adViewManager, String key) {
            this.key = key;
            this.adViewManagerReference =  new SoftReference(adViewManager);
        }
        
        public final void run(){
        	AdViewManager adViewManager = (AdViewManager)adViewManagerReference.get();
        	
        	if (adViewManager != null) {
            	adViewManager.rotatePriAd(key);
			}
            
        }
    }
    
    /**
     * Same soft-reference guard, but it calls rotateAd.
     */
    public static final class RotateRunnable implements Runnable {
    	
        private String key;        
        
        private SoftReference adViewManagerReference;
        
        public RotateRunnable(AdViewManager adViewManager, String key) {
            this.key = key;
            this.adViewManagerReference =  new SoftReference(adViewManager);
        }
        
        public final void run(){
        	AdViewManager adViewManager = (AdViewManager)adViewManagerReference.get();
        	
        	if (adViewManager != null) {
            	adViewManager.rotateAd(key);
			}
            
        }
    }
    
	/**
	 * A non-static inner class, so hasConfig, setAdCount, handler and adConfigList belong to the
	 * enclosing manager, while listener calls and rotatePriAd go to the manager passed in.
	 */
	public final class InitRunnable implements Runnable {
        private Context context;
        private int count;
        private WeakReference managerReference;
        private String key;
        private String suffix;
        private String adKey;
        
		public InitRunnable(Context context, AdViewManager adViewManager, String key,String suffix, int count) {
			managerReference = new WeakReference(adViewManager);
			this.key = key;
			this.context = context;
			// Counts outside 1 to 5 become 1: 0 or 7 stores 1, and 3 stays 3.
			if (count <= 0 || count > 5) {
				count = 1;
			}
			this.count = count;
			this.suffix = suffix;
		}
		
		/**
		 * Leaves count at its default 0, which run then stores with setAdCount.
		 */
		public InitRunnable(Context context, AdViewManager adViewManager, String key,String suffix){
			managerReference = new WeakReference(adViewManager);
			this.context = context;
			this.key = key;
			this.suffix = suffix;
		}

		/**
		 * Order: check the config, store the context and count, choose a ration, mark it active,
		 * post HandleRunnable, then report the impression. Any exception is printed and sent to
		 * the listener as onAdFailed.
		 */
		public final synchronized void run() {
			try {
				// Config lookups use the suffixed key, while listener calls pass the bare key and
				// suffix so getAdInteface can append it.
				adKey = key + suffix;
				AdViewUtil.logInfo("InitRunnable: " + key);
				if (!hasConfig(adKey)) {
					AdViewUtil.logInfo("Can not find the config with key, plz check later");
					notifyInterface((AdViewManager) managerReference.get(),
							key, suffix, "onAdFailed",	new Object[] { key });
					return;
				}
				if (context != null) {
					setAdRationContext(adKey,context);
				}
				setAdCount(adKey,count);
				AdRation2 activeRation = getRation(getAdRation(adKey));
				// With no ration chosen, priority rotation is tried for the full key, and nothing
				// is posted or reported.
				if(activeRation == null){
					((AdViewManager)managerReference.get()).rotatePriAd(adKey);
	        		return;
				}				
				adConfigList.get(adKey).setActiveRation(activeRation);
				// handle runs later on the main thread, after the active ration above is already
				// stored.
				handler.post(new HandleRunnable((AdViewManager)managerReference.get(), adKey));					
				AdConfigManager.getInstance(getContext()).reportImpression(activeRation.appReport,activeRation);
			} catch (Exception e) {
				e.printStackTrace();
				notifyInterface((AdViewManager) managerReference.get(),
						key, suffix, "onAdFailed", new Object[] { key });
			}

		}
	}

	/**
	 * Turns adapter events into listener calls and reports. Note that the listener method names
	 * used here are not the same as the callback names, for example onAdDisplayed sends onAdDisplay.
	 */
	public static final class AdEventDispatcher implements AdViewEventCallback{
	/**
	 * The suffix comes from the ration keys, so the report is filed under the ad type.
	 */
	public final void sendRequest(AdViewManager manager, AdRation2 ration) {
		AdConfigManager.getInstance(manager.getContext()).reportByType(getSuffix(ration), REQUEST_TYPE,ration);
	}

	/**
	 * Banner managers schedule a delayed rotation, native managers notify nothing here, and all
	 * others call the listener's onAdRecieved with the bare key.
	 */
	public final void onAdReceived(AdViewManager manager, AdRation2 ration, String key) {
		AdViewUtil.logDebug("-------------------onSuccesed------------------");
		if(manager instanceof AdViewBannerManager){
			manager.rotateThreadedDelayed(ration.rationKey);
		}else if (manager instanceof AdViewNativeManager){
		} else {
			manager.notifyInterface(manager, ration.adKey, getSuffix(ration),"onAdRecieved", new String[]{manager.removeSuffix(key)});
		}
	    // Restarts the rollover order after a success, so rollover picks begin again from the
	    // first ration.
	    manager.resetRollover(manager.getAdRation(ration.rationKey));	
        AdConfigManager.getInstance(manager.getContext()).reportByType(getSuffix(ration), REQUEST_SUCCESSED_TYPE,ration);//addNotify
	}

    /**
     * Banner and spread managers schedule a delayed rotation instead of calling onAdFailed, and
     * the other managers notify the listener.
     */
    public final void onAdFailed(AdViewManager manager, AdRation2 ration,String key) {
    	AdViewUtil.logDebug("-------------------onFailed------------------");
		if(!(manager instanceof AdViewBannerManager) && ! (manager instanceof AdViewSpreadManager)){
			manager.notifyInterface(manager, ration.adKey, getSuffix(ration),"onAdFailed", new String[]{manager.removeSuffix(key)});
		} else {
			manager.rotateThreadedDelayed(ration.rationKey);
		}
		// Runs for every manager type after the branch above, so each failure also tries priority
		// rotation.
		manager.rotatePriAd(ration.rationKey);		
        AdConfigManager.getInstance(manager.getContext()).reportByType(getSuffix(ration), REQUEST_FALIED_TYPE,ration);//addNotify
	}
    
	public final void onAdReady(AdViewManager manager, AdRation2 ration,String key) {
		manager.notifyInterface(manager, ration.adKey, getSuffix(ration),"onAdReady", new String[]{manager.removeSuffix(key)});
	}
	
	public final void onAdDisplayed(AdViewManager manager, AdRation2 ration,String key) {
		manager.notifyInterface(manager, ration.adKey, getSuffix(ration),"onAdDisplay", new String[]{manager.removeSuffix(key)});
		AdConfigManager.getInstance(manager.getContext()).reportByType(getSuffix(ration), IMPRESSION_TYPE,ration);//addNotify
	}
	
	public final void onAdClicked(AdViewManager manager, AdRation2 ration,String key) {
		manager.notifyInterface(manager, ration.adKey, getSuffix(ration),"onAdClick", new String[]{manager.removeSuffix(key)});
        AdConfigManager.getInstance(manager.getContext()).reportByType(getSuffix(ration), CLICK_TYPE,ration);//addNotify
	}

	/**
	 * Interstitial managers send onAdDismiss and all others send onAdClose.
	 */
	public final void onAdClosed(AdViewManager manager, AdRation2 ration,	String key) {
		if(manager instanceof AdViewInstlManager){
			manager.notifyInterface(manager, ration.adKey, getSuffix(ration),"onAdDismiss", new String[]{manager.removeSuffix(key)});
		}else {
			manager.notifyInterface(manager, ration.adKey, getSuffix(ration),"onAdClose", new String[]{manager.removeSuffix(key)});
		}
	}

	/**
	 * Restarts the rollover order and schedules a delayed rotation without calling the listener.
	 */
	public final void onAdPrepared(AdViewManager manager, AdRation2 ration) {
	    manager.resetRollover(manager.getAdRation(ration.rationKey));
	    manager.rotateThreadedDelayed(ration.rationKey);
	}
	                                                            
	/**
	 * Sends onAdRecieved with two arguments, the bare key and the list, so a two-parameter method
	 * is chosen.
	 */
	public final void onAdsPrepared(AdViewManager manager, AdRation2 ration, String key, List ads) {
		manager.notifyInterface(manager, ration.adKey, getSuffix(ration), "onAdRecieved", new Object[]{manager.removeSuffix(key), ads});		
	}

	/**
	 * count is boxed to Integer here, and Method.invoke unboxes it for an int parameter.
	 */
	public final void onAdCountChanged(AdViewManager manager, AdRation2 ration, String key, int count) {
		manager.notifyInterface(manager, ration.adKey, getSuffix(ration), "onAdStatusChanged", new Object[]{manager.removeSuffix(key), count});
	}
	
	public final void onAdSpreadReady(AdViewManager manager, AdRation2 ration, String key, ViewGroup spreadView, int showType, int showTime) {
		manager.notifyInterface(manager, ration.adKey, getSuffix(ration), "onAdSpreadNotifyCallback", new Object[]{manager.removeSuffix(key), spreadView, showType, showTime});
	}
	
	/**
	 * Strips adKey from rationKey: rationKey "abc_banner" with adKey "abc" yields "_banner".
	 */
	private static String getSuffix(AdRation2 ration){
		if(null == ration){
			return null;
		}
		return ration.rationKey.replace(ration.adKey, "");
	}	

	}
	
	/**
	 * init hands this to fetchConfig; both load callbacks put rations into the static adConfigList
	 * by key, so a refreshed ration replaces a cached one with the same key.
	 */
	final class ConfigLoadListener implements AdViewRequestListener {
		private ConfigLoadListener(){
		}
		
		@Override
		public void onAdsLoaded(List ads) {
			AdViewUtil.logInfo("onConfigLoadedFromCache");
			Iterator it = ads.iterator();
			while(it.hasNext()){
				AdRation ration = (AdRation)it.next();
				adConfigList.put(ration.getKey(), ration);
			}
		}

		@Override
		public void onAdsRefreshed(List ads) {
			AdViewUtil.logInfo("onConfigLoadedFromInternet");
			Iterator it = ads.iterator();
			while(it.hasNext()){
				AdRation ration = (AdRation)it.next();
				adConfigList.put(ration.getKey(), ration);
			}
		}

		@Override
		public void onAdStatusChanged(String status) {
			AdViewUtil.logInfo("onConfigLoadedFialed "+status);
		}
	}
    
}
