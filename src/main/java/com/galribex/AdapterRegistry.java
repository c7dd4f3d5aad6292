/*
 * Builds a process-wide table that maps adapter names to adapter classes. It is filled once, on
 * first use, and afterwards read by name. getInstance creates the single object and then, in a
 * fixed order, passes it to the static load method of a long list of adapter classes from the
 * general, interstitial, spread-screen and native packages. Each call is guarded so that an Error
 * in one does not stop the others. register writes a name-to-class pair into the shared map and
 * getAdapterClass reads it back. Because the map replaces on a repeated name, the order of the
 * load calls decides which class a duplicate name resolves to.
 */
package com.galribex;

import com.galribex.adapters.AdBaiduAdapter;
import com.galribex.adapters.AdChinaAdapter;
import com.galribex.adapters.AdFillAdapter;
import com.galribex.adapters.AdMobAdapter;
import com.galribex.adapters.AdProAdapter;
import com.galribex.adapters.AdViewBIDAdapter;
import com.galribex.adapters.AdViewDirectAdapter;
import com.galribex.adapters.AdViewExchangeAdapter;
import com.galribex.adapters.AdlantisAdapter;
import com.galribex.adapters.AdroiAdapter;
import com.galribex.adapters.AdsmarAdapter;
import com.galribex.adapters.AduuAdapter;
import com.galribex.adapters.AdwoAdapter;
import com.galribex.adapters.AirAdAdapter;
import com.galribex.adapters.AppMediaAdapter;
import com.galribex.adapters.DomobAdapter;
import com.galribex.adapters.EasouAdapter;
import com.galribex.adapters.EventAdapter;
import com.galribex.adapters.FractalAdapter;
import com.galribex.adapters.GdtAdapter;
import com.galribex.adapters.GreystripeAdapter;
import com.galribex.adapters.InmobiAdapter;
import com.galribex.adapters.IzpAdapter;
import com.galribex.adapters.JdAdapter;
import com.galribex.adapters.LmMobAdapter;
import com.galribex.adapters.MdotMAdapter;
import com.galribex.adapters.MediaVAdapter;
import com.galribex.adapters.MillennialAdapter;
import com.galribex.adapters.MobiSageAdapter;
import com.galribex.adapters.MomarkAdapter;
import com.galribex.adapters.O2omobiAdapter;
import com.galribex.adapters.PunchboxAdapter;
import com.galribex.adapters.SmaatoAdapter;
import com.galribex.adapters.SmartAdAdapter;
import com.galribex.adapters.TinmooAdapter;
import com.galribex.adapters.UmengAdapter;
import com.galribex.adapters.VponAdapter;
import com.galribex.adapters.WiyunAdapter;
import com.galribex.adapters.WqAdapter;
import com.galribex.adapters.YijifenAdapter;
import com.galribex.adapters.ZestADZAdapter;
import com.galribex.adapters.ZhiDianAdapter;
import com.galribex.natives.adapter.BaiduAdapter;
import com.galribex.natives.adapter.GDTAdapter;
import com.galribex.screen.interstitial.adapters.AdWakerAdapter;
import com.galribex.screen.interstitial.adapters.InMobiAdapter;
import com.galribex.screen.interstitial.adapters.MixAdapter;
import com.galribex.screen.interstitial.adapters.MopanAdapter;
import com.galribex.screen.interstitial.adapters.PunchBoxAdapter;
import com.galribex.screen.interstitial.adapters.SmartMadAdapter;
import com.galribex.screen.interstitial.adapters.WapsAdapter;
import com.galribex.screen.interstitial.adapters.YouMiAdapter;
import com.galribex.screen.spreadscreen.adapters.AdBaiduSpreadAdapter;
import com.galribex.screen.spreadscreen.adapters.AdFillSpreadAdapter;
import com.galribex.screen.spreadscreen.adapters.AdViewBIDSpreadAdapter;
import com.galribex.screen.spreadscreen.adapters.AdroiSpreadAdapter;
import com.galribex.screen.spreadscreen.adapters.AduuSpreadAdapter;
import com.galribex.screen.spreadscreen.adapters.DomobSpreadAdapter;
import com.galribex.screen.spreadscreen.adapters.GdtSpreadAdapter;

import java.util.HashMap;

/**
 * The class is final and its constructor is private, so getInstance is the only way to obtain a
 * registry; everything is shared through the one static instance.
 */
public final class AdapterRegistry {
    /**
     * Created lazily on the first getInstance call and kept for the life of the class; nothing
     * here ever sets it back to null or rebuilds it.
     */
    private static AdapterRegistry instance = null;
    /**
     * Raw map from adapter name (a String) to adapter Class. It is private, and within this class
     * only register writes to it, which is why getAdapterClass can cast every value back to Class.
     * HashMap rules apply: a null name is accepted as a key, and putting a name that is already
     * present replaces the earlier class.
     */
    private HashMap adapterClasses = null;

    /**
     * Only creates the empty map, so that the object handed to every load call in getInstance
     * already has a map ready to receive entries.
     */
    private AdapterRegistry() {
        adapterClasses = new HashMap();
    }

    /**
     * Returns the shared registry, building and filling it only when no instance exists yet. Later
     * calls skip the whole block and return the same object, so each load call below runs at most
     * once per class loader. The fixed order of the blocks matters wherever two adapters register
     * the same name.
     */
    public static AdapterRegistry getInstance() {

        if (instance == null) {
            // The field is assigned before any load runs, so a load method that calls getInstance
            // again gets this same object instead of starting a second build.
            instance = new AdapterRegistry();

            // load direct adapters
            try {
                // Every load has its own try block catching Error, which includes linkage errors
                // such as NoClassDefFoundError raised when a class the adapter needs is absent at
                // runtime. The Error is swallowed and the next block still runs. Exceptions are
                // not caught here, so one thrown by a load would leave getInstance.
                AdViewDirectAdapter.load(instance);
            } catch (Error e) {
            }

            // load exchange adapters
            try {
                AdViewExchangeAdapter.load(instance);
            } catch (Error e) {
            }

            // load old exchange adapters
            try {
                // loadOld is a second static entry on the same class. It runs right after load but
                // in its own guard, so an Error in one of the two does not skip the other.
                AdViewExchangeAdapter.loadOld(instance);
            } catch (Error e) {
            }

            // load ad Baidu adapters
            try {
                // The blocks from here down to the AdViewBID block use the classes imported from
                // com.galribex.adapters, referred to by their simple names.
                AdBaiduAdapter.load(instance);
            } catch (Error e) {
            }

            // load o2omobi adapters
            try {
                O2omobiAdapter.load(instance);
            } catch (Error e) {
            }

            // load AdChina adapters
            try {
                AdChinaAdapter.load(instance);
            } catch (Error e) {
            }

            // load Adlantis adapters
            try {
                AdlantisAdapter.load(instance);
            } catch (Error e) {
            }

            // load AdMob adapters
            try {
                AdMobAdapter.load(instance);
            } catch (Error e) {
            }

            // load Fractal adapters
            try {
                FractalAdapter.load(instance);
            } catch (Error e) {
            }

            // load Aduu adapters
            try {
                AduuAdapter.load(instance);
            } catch (Error e) {
            }
            // load Adwo adapters
            try {
                AdwoAdapter.load(instance);
            } catch (Error e) {
            }

            // load AirAd adapters
            try {
                AirAdAdapter.load(instance);
            } catch (Error e) {
            }

            // load AppMedia adapters
            try {
                AppMediaAdapter.load(instance);
            } catch (Error e) {
            }

            // load Domob adapters
            try {
                DomobAdapter.load(instance);
            } catch (Error e) {
            }

            // load Event adapters
            try {
                EventAdapter.load(instance);
            } catch (Error e) {
            }

            // load GDT adapters
            try {
                // This is the general GdtAdapter; the interstitial, spread-screen and native Gdt
                // classes further down are separate classes, each with its own load call.
                GdtAdapter.load(instance);
            } catch (Error e) {
            }

            // load Greystripe adapters
            try {
                GreystripeAdapter.load(instance);
            } catch (Error e) {
            }

            // load InMobi adapters
            try {
                InmobiAdapter.load(instance);
            } catch (Error e) {
            }

            // load Izp adapters
            try {
                IzpAdapter.load(instance);
            } catch (Error e) {
            }

            // load LmMob adapters
            try {
                LmMobAdapter.load(instance);
            } catch (Error e) {
            }

            // load MdotM adapters
            try {
                MdotMAdapter.load(instance);
            } catch (Error e) {
            }

            // load millennial adapters
            try {
                MillennialAdapter.load(instance);
            } catch (Error e) {
            }

            // load mobiSage adapters
            try {
                MobiSageAdapter.load(instance);
            } catch (Error e) {
            }

            // load Momark adapters
            try {
                MomarkAdapter.load(instance);
            } catch (Error e) {
            }

            // load Smaato adapters
            try {
                SmaatoAdapter.load(instance);
            } catch (Error e) {
            }

            // load SmartAd adapters
            try {
                SmartAdAdapter.load(instance);
            } catch (Error e) {
            }

            // load Tinmoo adapters
            try {
                TinmooAdapter.load(instance);
            } catch (Error e) {
            }

            // load Umeng adapters
            try {
                UmengAdapter.load(instance);
            } catch (Error e) {
            }

            // load Vpon adapters
            try {
                VponAdapter.load(instance);
            } catch (Error e) {
            }

            // load Wiyun adapters
            try {
                WiyunAdapter.load(instance);
            } catch (Error e) {
            }

            // load Wq adapters
            try {
                WqAdapter.load(instance);
            } catch (Error e) {
            }

            // load ZestADZ adapters
            try {
                ZestADZAdapter.load(instance);
            } catch (Error e) {
            }

            // load PunchBox adapters
            try {
                PunchboxAdapter.load(instance);
            } catch (Error e) {
            }

            // load AdFill adapters
            try {
                // The general AdFillAdapter; the interstitial AdFillAdapter and the spread-screen
                // AdFillSpreadAdapter are loaded later in their own groups.
                AdFillAdapter.load(instance);
            } catch (Error e) {
            }

            // load ZhiDian adapters
            try {
                ZhiDianAdapter.load(instance);
            } catch (Error e) {
            }

            // load MediaV adapters
            try {
                MediaVAdapter.load(instance);
            } catch (Error e) {
            }

            // load Yijifen adapters
            try {
                YijifenAdapter.load(instance);
            } catch (Error e) {
            }

            // load Easou adapters
            try {
                EasouAdapter.load(instance);
            } catch (Error e) {
            }

            // load AdROI adapters
            try {
                AdroiAdapter.load(instance);
            } catch (Error e) {
            }

            // load jd adapters
            try {
                JdAdapter.load(instance);
            } catch (Error e) {
            }

            // load Adpro adapters
            try {
                AdProAdapter.load(instance);
            } catch (Error e) {
            }

            // load Adsmar adapters
            try {
                AdsmarAdapter.load(instance);
            } catch (Error e) {
            }

            // load AdViewBID adapters
            try {
                // This AdViewBIDAdapter is the one imported from com.galribex.adapters, the last
                // entry in the first group.
                AdViewBIDAdapter.load(instance);
            } catch (Error e) {
            }

            // Interstitial Adapter
            // load AdViewBID adapters
            try {
                // Fully qualified because the simple name AdViewBIDAdapter is already bound by the
                // imports to the general adapters package. The same holds for each fully qualified
                // interstitial and native name below that matches an imported class.
                com.galribex.screen.interstitial.adapters.AdViewBIDAdapter.load(instance);
            } catch (Error e) {
            }

            // load AdChina adapters
            try {
                com.galribex.screen.interstitial.adapters.AdChinaAdapter.load(instance);
            } catch (Error e) {
            }

            // load Adwo adapters
            try {
                com.galribex.screen.interstitial.adapters.AdwoAdapter.load(instance);
            } catch (Error e) {
            }

            // load Domob adapters
            try {
                com.galribex.screen.interstitial.adapters.DomobAdapter.load(instance);
            } catch (Error e) {
            }

            // load InMobi adapters
            try {
                // InMobiAdapter here is the interstitial class imported above. It is a different
                // class from the general InmobiAdapter loaded earlier, whose name differs only in
                // letter case.
                InMobiAdapter.load(instance);
            } catch (Error e) {
            }

            // load SmartMad adapters
            try {
                SmartMadAdapter.load(instance);
            } catch (Error e) {
            }

            // load Yijifen adapters
            try {
                com.galribex.screen.interstitial.adapters.YijifenAdapter.load(instance);
            } catch (Error e) {
            }
            // load AdMob adapters
            try {
                com.galribex.screen.interstitial.adapters.AdMobAdapter.load(instance);
            } catch (Error e) {
            }

            // load MobiSage adapters
            try {
                com.galribex.screen.interstitial.adapters.MobiSageAdapter.load(instance);
            } catch (Error e) {
            }

            // load PunchBox adapters
            try {
                // PunchBoxAdapter (capital B) is the imported interstitial class; the general one
                // loaded earlier is PunchboxAdapter.
                PunchBoxAdapter.load(instance);
            } catch (Error e) {
            }

            // load Youmi adapters
            try {
                YouMiAdapter.load(instance);
            } catch (Error e) {
            }

            // load waps adapters
            try {
                WapsAdapter.load(instance);
            } catch (Error e) {
            }

            // load AdFill adapters
            try {
                com.galribex.screen.interstitial.adapters.AdFillAdapter.load(instance);
            } catch (Error e) {
            }

            // load ZhiDian adapters
            try {
                com.galribex.screen.interstitial.adapters.ZhiDianAdapter.load(instance);
            } catch (Error e) {
            }

            // load LmMob adapters
            try {
                com.galribex.screen.interstitial.adapters.LmMobAdapter.load(instance);
            } catch (Error e) {
            }

            // load Mix adapters
            try {
                MixAdapter.load(instance);
            } catch (Error e) {
            }

            // load Aduu adapters
            try {
                com.galribex.screen.interstitial.adapters.AduuAdapter.load(instance);
            } catch (Error e) {
            }

            // load Wq adapters
            try {
                com.galribex.screen.interstitial.adapters.WqAdapter.load(instance);
            } catch (Error e) {
            }

            // load AdBaidu adapters
            try {
                com.galribex.screen.interstitial.adapters.AdBaiduAdapter.load(instance);
            } catch (Error e) {
            }

            // load AdViewBID adapters
            try {
                // The interstitial AdViewBIDAdapter is loaded here a second time. For any name
                // registered twice, the map keeps whatever class the later put supplies.
                com.galribex.screen.interstitial.adapters.AdViewBIDAdapter.load(instance);
            } catch (Error e) {
            }

            // load Gdt adapters
            try {
                com.galribex.screen.interstitial.adapters.GdtAdapter.load(instance);
            } catch (Error e) {
            }

            // load o2o adapters
            try {
                com.galribex.screen.interstitial.adapters.O2omobiAdapter.load(instance);
            } catch (Error e) {
            }

            // load Event adapters
            try {
                com.galribex.screen.interstitial.adapters.EventAdapter.load(instance);
            } catch (Error e) {
            }

            // load adWaker adapters
            try {
                AdWakerAdapter.load(instance);
            } catch (Error e) {
            }

            // load mediaV adapters
            try {
                com.galribex.screen.interstitial.adapters.MediaVAdapter.load(instance);
            } catch (Error e) {
            }

            // load easou adapters
            try {
                com.galribex.screen.interstitial.adapters.EasouAdapter.load(instance);
            } catch (Error e) {
            }

            // load Adroi adapters
            try {
                com.galribex.screen.interstitial.adapters.AdroiAdapter.load(instance);
            } catch (Error e) {
            }

            // load mopan adapters
            try {
                MopanAdapter.load(instance);
            } catch (Error e) {
            }

            // load jd adapters
            try {
                com.galribex.screen.interstitial.adapters.JdAdapter.load(instance);
            } catch (Error e) {
            }

            // load Adpro adapters
            try {
                com.galribex.screen.interstitial.adapters.AdProAdapter.load(instance);
            } catch (Error e) {
            }

            // load Adsmar adapters
            try {
                com.galribex.screen.interstitial.adapters.AdsmarAdapter.load(instance);
            } catch (Error e) {
            }

            // load Interstitial Exchange adapters
            try {
                // The interstitial exchange and direct adapters are loaded near the end of this
                // group, so if they register a name that is already present, their class is the
                // one kept.
                com.galribex.screen.interstitial.adapters.AdViewExchangeAdapter.load(instance);
            } catch (Error e) {
            }

            // load Interstitial Direct adapters
            try {
                com.galribex.screen.interstitial.adapters.AdViewDirectAdapter.load(instance);
            } catch (Error e) {
            }

            // SpreadScreen Adapter
            // load AdViewBID adapters
            try {
                // The spread-screen classes have distinct simple names ending in Spread, so they
                // are imported and used without a package prefix.
                AdViewBIDSpreadAdapter.load(instance);
            } catch (Error e) {
            }

            // load AdFill adapters
            try {
                AdFillSpreadAdapter.load(instance);
            } catch (Error e) {
            }

            try {
                // Loads the spread-screen Baidu adapter. Like every block it is isolated, so an
                // Error here leaves the other spread-screen adapters untouched.
                AdBaiduSpreadAdapter.load(instance);
            } catch (Error e) {
            }

            // load Adroi adapters
            try {
                AdroiSpreadAdapter.load(instance);
            } catch (Error e) {
            }

            // load Gdt adapters
            try {
                GdtSpreadAdapter.load(instance);
            } catch (Error e) {
            }

            // load Domob adapters
            try {
                DomobSpreadAdapter.load(instance);
            } catch (Error e) {
            }

            // load Aduu adapters
            try {
                AduuSpreadAdapter.load(instance);
            } catch (Error e) {
            }

            // natives Adapter
            // load AdViewBID adapters
            try {
                // The native adapters are loaded last of all, so any name they register that
                // matches an earlier one replaces it.
                com.galribex.natives.adapter.AdViewBIDAdapter.load(instance);
            } catch (Error e) {
            }

            // load Gdt adapters
            try {
                // GDTAdapter (all capitals) is the imported native class, separate from the
                // general GdtAdapter and from the interstitial and spread-screen Gdt classes.
                GDTAdapter.load(instance);
            } catch (Error e) {
            }

            // load MobiSage adapters
            try {
                com.galribex.natives.adapter.MobiSageAdapter.load(instance);
            } catch (Error e) {
            }

            // load jd adapters
            try {
                com.galribex.natives.adapter.JdAdapter.load(instance);
            } catch (Error e) {
            }

            // load Baidu adapters
            try {
                // BaiduAdapter is the imported native class; the general and interstitial Baidu
                // classes are named AdBaiduAdapter instead.
                BaiduAdapter.load(instance);
            } catch (Error e) {
            }

            // load inmobi adapters
            try {
                // Fully qualified because the simple name InMobiAdapter is already imported from
                // the interstitial package.
                com.galribex.natives.adapter.InMobiAdapter.load(instance);
            } catch (Error e) {
            }

            try {
                // Native Adsmar adapter, the final load. After it, since the map is private, only
                // further register calls can change the registry.
                com.galribex.natives.adapter.AdsmarAdapter.load(instance);
            } catch (Error e) {
            }

        }

        // Returned whether or not any load succeeded. If every load failed, the map is empty and
        // every lookup returns null.
        return instance;
    }

    /**
     * Puts the pair into the shared map, replacing any class already stored under that name. For
     * example, registering "x" with class A and later with class B leaves B.
     */
    public final void register(String adapterName, Class adapterClass) {
        adapterClasses.put(adapterName, adapterClass);
    }

    /**
     * Looks the name up and casts the result to Class. A name that was never registered, for
     * instance because its adapter's load failed with an Error, yields null, so a caller has to
     * check for null before using the class.
     */
    public final Class getAdapterClass(String adapterName) {
        return (Class) adapterClasses.get(adapterName);
    }

}
