/*
 * Keeps one process-wide manager that gathers device details once, fetches per-ad-key
 * configuration JSON from URL templates in AdViewUtil, turns it into AdRation objects holding
 * sorted AdRation2 entries, and sends report and impression pings. All network work runs on one
 * single-thread scheduler: fetchConfig queues a FetchConfigRunnable, which reads fresh
 * SharedPreferences entries or the server, sends the JSON through parseRations, parseRation,
 * parseExtra and parseRationList, and hands the resulting lists to the listener. Each parsed key's
 * JSON is saved in a preferences file named key plus suffix, with a time stamp, and getCache
 * treats entries younger than ten minutes as fresh. parseRation also writes shared static fields
 * in AdViewUtil such as configVer, which later report URLs read.
 */
package com.galribex;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalnotra.util.AdWebView;
import com.galribex.interfaces.AdViewRequestListener;
import com.galribex.util.AdViewUtil;
import com.galribex.util.SignUtil;
import com.galribex.util.codec.StringCodec;
import com.galribex.util.obj.AdExtra;
import com.galribex.util.obj.AdRation;
import com.galribex.util.obj.AdRation2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 负责所有与服务器交互与适配器有关的配置数据维护，提供给其他对象使用。
 * </p>
 */
public final class AdConfigManager {

    /** 负责配置信息的缓存更新 */
    private ScheduledExecutorService scheduler;

    /**
     * Lazily created by getInstance; once created, the same manager and its scheduler serve every
     * caller.
     */
    private static AdConfigManager ins = null;

    /**
     * Holds the application context rather than the caller's, so the singleton does not keep an
     * activity reachable.
     */
    private Context context;

    /**
     * Device fields are filled once in the constructor and then copied into every config, report
     * and impression URL; the initial values remain whenever the matching lookup is not reached.
     */
    private int simulator;
    private String appVersion;
    private String imei = new String("000000000000000");
    private String sdkType = new String("SDK");
    private String sdkVersion = new String("2.1-update1");
    private String screenSize = new String("320*480");
    private String operatorCode = new String("46000");
    private String networkType = new String("2G/3G");
    private String channel = new String("unknown");
    private String platform = new String("android");
    private boolean locateForeign;

    /**
     * Each lookup runs in order inside one try block, so if one throws, the fields assigned before
     * it keep their looked-up values and every later field keeps its initial value. The scheduler
     * is created before the try, so it exists even when the context is null or a lookup fails.
     */
    private AdConfigManager(Context context) {
        this.context = context.getApplicationContext();
        this.scheduler = Executors.newSingleThreadScheduledExecutor();

        try {
            if (this.context == null)
                return;

            /** 获取屏幕参数 */
            final int screenSize[] = com.jalnotra.util.AdUtil.getScreenSize(this.context, true);
            /** 获取IMEI */
            this.imei = AdViewUtil.getImei(this.context);
            /** 获取屏幕大小 */
            this.screenSize = screenSize[0] + "*" + screenSize[1];
            /** 获取运营商代码 */
            this.operatorCode = AdViewUtil.getOperatorCode(this.context);
            /** 获取网络类型 */
            this.networkType = com.jalnotra.util.AdUtil.getNetworkType(this.context);

            com.jalnotra.util.AdUtil.prepare(this.context);

            /** 获取客户端版本 */
            this.appVersion = com.jalnotra.util.AdUtil.getAppVersion(this.context);
            /** 获取SDK类型 */
            this.sdkType = com.jalnotra.util.AdUtil.getSdkType();
            this.context.getPackageName();
            /** 获取App渠道 */
            this.channel = AdViewUtil.getChannel(this.context);
            /** 获取SDK版本 */
            this.sdkVersion = com.jalnotra.util.AdUtil.getSdkVersion();

            /** 获取模拟器状态 */
            this.simulator = AdViewUtil.isSimulator(this.context);
            /** 获取地理位置 */
            this.locateForeign = AdViewUtil.isLocateForeign(this.context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the context passed on the first call is used; later calls return the existing manager
     * and ignore their argument.
     */
    public static AdConfigManager getInstance(Context context) {
        if (ins == null) {
            ins = new AdConfigManager(context);
        }
        return ins;
    }

    /**
     * Exposes the same single-thread executor that runs fetches and pings, so any task scheduled
     * by a caller is queued behind them.
     */
    public final ScheduledExecutorService getScheduler() {
        return this.scheduler;
    }

    /**
     * Returns at once; the fetch, parsing and listener callbacks all happen later on the scheduler
     * thread, in submission order with other queued work.
     */
    public final void fetchConfig(String[] keys, String type, boolean forceNetwork, AdViewRequestListener adViewRequestListener) {
        this.scheduler.execute(new FetchConfigRunnable(this, keys, type, forceNetwork, adViewRequestListener));
    }

    /**
     * Maps the suffix to a numeric ad type (_banner 0, _instl 1, _spread 4, _native 6); any other
     * suffix is logged and nothing is sent.
     */
    public final void reportByType(String type, String event, AdRation2 adRation) {
        int adType = 0;

        if (type.equals("_banner"))
            adType = 0;
        else if (type.equals("_instl"))
            adType = 1;
        else if (type.equals("_spread"))
            adType = 4;
        else if (type.equals("_native"))
            adType = 6;
        else {
            AdViewUtil.logInfo("unknow report type,return");
            return;
        }

        // The same second-resolution time stamp goes into both the URL and the signed string, so
        // they match.
        final String ts = new StringBuilder().append(AdViewUtil.currentSecond()).toString();

        // The argument order must match the placeholders in AdViewUtil.report_url. The signature
        // input concatenates time stamp, ad type, event, adapter type, ad key and device id in
        // that order; changing the order changes the signature.
        final String url = String.format(
                AdViewUtil.report_url, adRation.adKey, 0, adRation.type,
                this.operatorCode, ts, com.jalnotra.util.AdUtil.SDK_VERSION, this.imei,
                adRation.nid, AdViewUtil.configVer, adType, event,
                this.simulator,
                SignUtil.sign(ts + adType + event + adRation.type + adRation.adKey + this.imei + "YOUR_SIGN_SECRET")
        );

        // The ping runs asynchronously and its response is discarded.
        this.scheduler.execute(new PingRunnable(url));
    }

    /**
     * url is a format template; a null or empty template sends nothing.
     */
    public final void reportImpression(final String url, final AdRation2 ration) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Twelve values are substituted positionally, so the template's placeholders must follow
        // this exact order: ad key, device id, SDK type and version, screen size, operator,
        // network, channel, platform, current second, SDK version constant and config version.
        final String formatUrl = String.format(
                url,
                ration.adKey, this.imei, this.sdkType, this.sdkVersion,
                this.screenSize, this.operatorCode, this.networkType, this.channel,
                this.platform, AdViewUtil.currentSecond(), com.jalnotra.util.AdUtil.SDK_VERSION, AdViewUtil.configVer
        );

        this.scheduler.execute(new PingRunnable(formatUrl));
    }

    /**
     * Performs a GET and returns the body as a string, or null if anything in connecting or
     * reading throws. The connection is always disconnected in finally, whether the read succeeded
     * or not.
     */
    private static String getResponse(String jsonUrl) {
        URL url = null;
        HttpURLConnection urlConnection = null;

        try {
            url = new URL(jsonUrl);
            if (jsonUrl.startsWith("https://")) {
                urlConnection = (HttpsURLConnection) url.openConnection();
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            // Connect and read are each capped at 5000 ms, so one stalled request can hold the
            // single scheduler thread for roughly ten seconds and delay every task queued behind
            // it.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            // Asking for gzip or deflate is why readResponseBody has to check Content-Encoding and
            // decode the body itself.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip,deflate");

            return readResponseBody(urlConnection);
        } catch (Exception e) {
            AdViewUtil.logError("Caught Exception in PingUrlRunnable " + url, e);
        } finally {
            try {
                if (null != urlConnection)
                    urlConnection.disconnect();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Reads the whole body as one string, dropping line breaks because each readLine result is
     * appended without a separator. Returns null if reading throws.
     */
    private static String readResponseBody(HttpURLConnection httpUrl) {
        StringBuilder builder = new StringBuilder();
        String result = null;
        InputStream is = null;
        try {
         /*
		 * if data compressed with GZip, decompress it
		 */
            if (null != httpUrl.getHeaderField("Content-Encoding")
                    && httpUrl.getHeaderField("Content-Encoding").equals(
                    "gzip")) {
                // The gzip branch returns directly, and its reader uses the platform default
                // charset instead of the UTF-8 used below.
                GZIPInputStream gis = new GZIPInputStream(
                        new BufferedInputStream(httpUrl.getInputStream()));

                InputStreamReader reader = new InputStreamReader(gis);
                BufferedReader in = new BufferedReader(reader);
                String read;
                while ((read = in.readLine()) != null) {
                    builder.append(read);
                }
                return builder.toString();
            } else if (null != httpUrl.getHeaderField("Content-Encoding")
                    && httpUrl.getHeaderField("Content-Encoding").equals(
                    "deflate")) {
                // For deflate, the compressed body is first buffered fully in memory, 100 bytes
                // per read, then inflated into a byte array stream that the shared UTF-8 reader
                // below consumes.
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buffer = new byte[100];
                int read = 0;
                InputStream intemp = httpUrl.getInputStream();
                while ((read = intemp.read(buffer, 0, buffer.length)) > 0) {
                    bo.write(buffer, 0, read);
                }
                byte[] empBuffer = bo.toByteArray();
                is = new ByteArrayInputStream(AdWebView.AdWebViewTouchHandler.inflate(empBuffer));

            }

            // Neither gzip nor deflate was reported, so the raw stream is read as UTF-8.
            if (is == null) {
                is = httpUrl.getInputStream();
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8").name()));

            String read;
            while (null != (read = in.readLine())) {
                builder.append(read);
            }

            result = builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Expects a top-level object keyed by ad key. In cache mode, the stored entry for the first
     * key is loaded, its china_cfg or foreign_cfg object is parsed by location, and the list
     * returns after that one key. Otherwise each key's object is parsed and, if it yields a
     * ration, saved again to preferences. Returns null if jsonStr is null or not valid JSON, and
     * an empty list for "{}".
     */
    private ArrayList parseRations(String jsonStr, String type, boolean isCache) {
        ArrayList list = null;

        try {
            JSONObject json = new JSONObject(jsonStr);
            final Iterator iterator = json.keys();
            list = new ArrayList();

            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                AdRation ration = null;

                if (isCache) {
                    JSONObject cache = new JSONObject(this.loadFromPrefs(this.context, key, type));

                    JSONObject jobj;
                    if (!this.locateForeign) {
                        jobj = cache.getJSONObject("china_cfg");
                    } else {
                        jobj = cache.getJSONObject("foreign_cfg");
                    }

                    ration = this.parseRation(jobj, key, type);

                    if (ration != null)
                        list.add(ration);
                    return list;
                } else {
                    if (json.has(key) && !json.equals("{\"result\":0}")) {
                        final JSONObject jobj = json.optJSONObject(key);
                        ration = this.parseRation(jobj, key, type);

                        // Saving here also renews the entry's time stamp, so parsing data that
                        // came from the cache keeps it fresh for another ten minutes in getCache.
                        if (ration != null) {
                            list.add(ration);
                            /** 缓存广告数据 */
                            this.saveToPrefs(this.context, key + type, jobj.toString());
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /*
     * 将某个key的JSONData保存
     */
    private synchronized void saveToPrefs(Context context, String key, String value) {
        // The key passed in is already the full key plus suffix, so each ad key and suffix pair
        // has its own preferences file holding "value" and "time".
        SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("value", value);
        editor.putLong("time", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Appends type to key to form the file name, matching what saveToPrefs was given; a missing
     * entry yields "".
     */
    private synchronized String loadFromPrefs(Context context, String key, String type) {
        SharedPreferences prefs = context.getSharedPreferences(key + type, Context.MODE_PRIVATE);
        final String value = prefs.getString("value", "");
        return value;
    }

    /**
     * Builds one AdRation from a key's config object. Any missing required field ("extra" or
     * "rations") or other exception makes it return null, so parseRations leaves that key out.
     */
    private AdRation parseRation(JSONObject json, String key, String type) {
        try {
            if (json == null || TextUtils.isEmpty(json.toString()))
                return null;

            // configVer is a static shared across all keys, so each parsed config overwrites it,
            // and reports sent later carry the version of the most recently parsed key.
            AdViewUtil.configVer = json.optInt("version", 0);

            final AdRation ration = new AdRation();

            // Any adFill value other than the string "0" turns adFill on; an absent field turns it
            // off.
            if (json.has("adFill") && !json.getString("adFill").equals("0"))
                ration.setHasAdFill(true);
            else
                ration.setHasAdFill(false);

            // The ration key is the ad key with the suffix, for example "abc" and "_banner" give
            // "abc_banner", the same form as the preferences file name.
            ration.setKey(key + type);

            JSONObject extra = json.getJSONObject("extra");
            this.parseExtra(ration, extra);

            JSONArray jarr = json.getJSONArray("rations");
            this.parseRationList(ration, jarr, key, type);

            String afp = null;
            // The decoded value is a percentage: "35" becomes 0.35 in adfill_precent_banner. The
            // literal "None" leaves the previous value, and a non-numeric value throws, which
            // makes the whole ration null.
            if (json.has("afp")) {
                afp = StringCodec.decode(json.getString("afp"));
                if (!afp.equals("None"))
                    AdViewUtil.adfill_precent_banner = (Double.parseDouble(afp) / 100);
            }
            if (json.has("dispatch")) {
                final int dispatch = json.getInt("dispatch");
                try {
                    AdViewUtil.dispatchMode = dispatch;
                } catch (Exception e) {
                    e.printStackTrace();
                    AdViewUtil.dispatchMode = 0;
                }
            }

            return ration;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Converts each entry of the rations array into an AdRation2, skipping entries whose type has
     * no adapter registered for this suffix. total_weight sums the kept weights: weights 30 and 70
     * give 100. The list is sorted, optionally gets an AdFill entry, and the same list backs both
     * the rollover iterator and setRation.
     */
    private synchronized void parseRationList(AdRation ration, JSONArray jarr, String key, String type) {
        try {
            double total_weight = 0;
            List list = new ArrayList();
            for (int i = 0; i < jarr.length(); i++) {
                JSONObject temp = jarr.getJSONObject(i);

                if (temp != null) {
                    // The registry key is the numeric type followed by the suffix, for example 5
                    // and "_banner" give "5_banner"; adapterKey below uses the same form.
                    Class cls = AdapterRegistry.getInstance()
                            .getAdapterClass(temp.getInt("type") + type);
                    if (cls == null) {
                        AdViewUtil.logInfo("don't include ad=" + temp.getInt("type"));
                        continue;
                    }

                    AdRation2 rationObj = new AdRation2();

                    rationObj.nid = temp.optString("nid");
                    rationObj.type = temp.optInt("type");
                    rationObj.name = temp.optString("nname");
                    rationObj.weight = temp.optInt("weight");
                    rationObj.priority = temp.optInt("priority");
                    rationObj.key = temp.optString("key");
                    rationObj.key2 = temp.optString("key2");
                    rationObj.key3 = temp.optString("key3");
                    rationObj.type2 = temp.optInt("type2");
                    rationObj.logo = temp.optString("logo");
                    rationObj.adapterKey = temp.optInt("type") + type;
                    rationObj.rationKey = key + type;
                    rationObj.adKey = key;

                    if (type.equals("_banner"))
                        rationObj.appReport = AdViewUtil.appReport_banner;
                    else if (type.equals("_instl"))
                        rationObj.appReport = AdViewUtil.appReport_instl;
                    else if (type.equals("_spread"))
                        rationObj.appReport = AdViewUtil.appReport_spread;
                    else if (type.equals("_native"))
                        rationObj.appReport = AdViewUtil.appReport_native;

                    list.add(rationObj);
                    total_weight += rationObj.weight;
                }
            }

            // Sorting relies on AdRation2's natural ordering; if it were not Comparable this call
            // would throw a ClassCastException.
            Collections.sort(list);

            // When adFill is on, an AdFill entry is added after sorting so it stays last. If no
            // adapter entry survived, it becomes the only entry and total_weight is set to 100;
            // otherwise it is appended and contributes no weight.
            if (ration.isHasAdFill()) {
                Class clz = null;
                try {
                    clz = Class.forName("com.jalnotra.util.AdUtil");
                    if (clz != null) {
                        if (list.isEmpty()) {
                            AdRation2 adFill = this.createAdFill(key + type, type);
                            list.add(0, adFill);
                            total_weight = 100;
                        } else {
                            AdRation2 adFill = this.createAdFill(key + type, type);
                            list.add(list.size(), adFill);
                        }
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // The rollover iterator is taken from the list after the AdFill insertion, so it sees
            // the final contents.
            ration.setRollovers(list.iterator());
            ration.setTotalWeight(total_weight);
            ration.setSuffix(type);
            ration.setRation(list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the synthetic AdFill entry used when a config has adFill on. Its appReport comes from
     * the suffix the same way as in parseRationList, and an unknown suffix leaves appReport at its
     * default.
     */
    public final synchronized AdRation2 createAdFill(final String rationKey, final String suffix) {
        AdRation2 adFill = new AdRation2();

        adFill.type = 997;
        adFill.name = "AdFill";
        adFill.adapterKey = "997" + suffix;
        // rationKey is the full key with suffix, for example "abc_banner" with suffix "_banner"
        // gives adKey "abc". Every occurrence of the suffix is removed, not only the trailing one.
        adFill.adKey = rationKey.replace(suffix, "");
        adFill.rationKey = rationKey;

        if (suffix.equals("_banner"))
            adFill.appReport = AdViewUtil.appReport_banner;
        else if (suffix.equals("_instl"))
            adFill.appReport = AdViewUtil.appReport_instl;
        else if (suffix.equals("_spread"))
            adFill.appReport = AdViewUtil.appReport_spread;
        else if (suffix.equals("_native"))
            adFill.appReport = AdViewUtil.appReport_native;

        return adFill;
    }

    /**
     * Copies cycle time, report host and background and text colors into an AdExtra. If either
     * color object is missing, the exception is caught silently, so setExtra is skipped while the
     * partly filled object is still returned.
     */
    private synchronized AdExtra parseExtra(AdRation ration, JSONObject json) {
        AdExtra extra = new AdExtra();

        try {
            extra.cycleTime = json.optInt("cycle_time");
            final int location_on = json.optInt("loacation_on");
            final int transition = json.optInt("transition");

            extra.report = json.optString("report");
            // A report host that differs from AdViewUtil.SERVER_HOST is passed to setReportHeader;
            // a matching host leaves it as it is.
            if (!extra.report.equals(AdViewUtil.SERVER_HOST))
                AdViewUtil.setReportHeader(extra.report);

            JSONObject temp = json.optJSONObject("background_color_rgb");
            extra.bgRed = temp.optInt("red");
            extra.bgGreen = temp.optInt("green");
            extra.bgBlue = temp.optInt("blue");
            final int alpha = temp.optInt("alpha");

            temp = json.optJSONObject("text_color_rgb");
            extra.textRed = temp.optInt("red");
            extra.textGreen = temp.optInt("green");
            extra.textBlue = temp.optInt("blue");
            final int alpha1 = temp.optInt("alpha");

            ration.setExtra(extra);
        } catch (Exception e) {
        }
        return extra;
    }

    /**
     * Fire-and-forget GET; the response and any failure are ignored apart from logging in
     * getResponse.
     */
    static final class PingRunnable implements Runnable {
        private String url;

        public PingRunnable(String url) {
            this.url = url;
        }

        @Override
        public final void run() {
            getResponse(this.url);
        }
    }

    /**
     * One fetch cycle for a set of ad keys and a suffix, run on the manager's scheduler. It also
     * owns notifyListener, which RetryFetchRunnable reuses so that follow-up results reach the
     * same listener.
     */
    static final class FetchConfigRunnable implements Runnable {
        private String[] adKeys;
        private String suffix;
        private boolean forceNetwork;
        private WeakReference managerRef;
        private AdViewRequestListener listener;

        public FetchConfigRunnable(AdConfigManager manager, String keys[], String suffix, boolean forceNetwork, AdViewRequestListener listener) {
            this.adKeys = keys;
            this.suffix = suffix;
            this.forceNetwork = forceNetwork;
            this.listener = listener;
            this.managerRef = new WeakReference(manager);
        }

        /**
         * Joins keys with commas: ["a","b"] gives "a,b", an empty array gives "", and null gives
         * null.
         */
        private static String join(String[] keys) {
            if (keys == null)
                return null;

            String out = "";
            for (String key : keys) {
                out += key + ",";
            }

            if (out.length() > 0 && out.endsWith(","))
                out = out.substring(0, out.length() - 1);

            return out;
        }

        /**
         * An unknown suffix returns before anything is scheduled. With a network and no force,
         * fresh cached keys are served from preferences and the rest are requested; forced fetches
         * request every key. Offline, only _banner is served, from stored entries regardless of
         * age. Every run that passes the suffix check ends by scheduling one RetryFetchRunnable
         * for all keys after 10 minutes; the non-forced path also schedules one after 10 seconds.
         */
        @Override
        public final void run() {
            AdViewUtil.logInfo("FetchConfigRunnable");

            String urlFormat = null;

            if (this.suffix.equals("_banner"))
                urlFormat = AdViewUtil.urlConfig_banner;
            else if (this.suffix.equals("_instl"))
                urlFormat = AdViewUtil.urlConfig_instl;
            else if (this.suffix.equals("_spread"))
                urlFormat = AdViewUtil.urlConfig_spread;
            else if (this.suffix.equals("_native"))
                urlFormat = AdViewUtil.urlConfig_native;
            else {
                AdViewUtil.logInfo("type error");
                return;
            }

            // managerRef holds the manager weakly, but every dereference here assumes it is still
            // reachable; get() returning null would throw a NullPointerException inside the
            // scheduler thread.
            if (AdViewUtil.isConnectInternet(((AdConfigManager) managerRef.get()).context)) {
                if (!forceNetwork) {
                    HashMap hashMap = getCache(((AdConfigManager) managerRef.get()).context, adKeys, suffix);

                    String failed[] = null;
                    // Collects the keys with no fresh cache entry: keys ["a","b","c"] with only
                    // "a" cached give failed ["b","c"].
                    if (hashMap.size() != adKeys.length) {
                        failed = new String[adKeys.length - hashMap.size()];

                        int index = 0;
                        for (int i = 0; i < adKeys.length; i++) {
                            if (!hashMap.containsKey(adKeys[i])) {
                                failed[index++] = adKeys[i];
                            }
                        }
                    }

                    final String cache = getCacheJson(hashMap);
                    // Only when every key was cached is the network skipped. An empty key array
                    // never takes this branch, because adKeys.length is 0.
                    if (adKeys.length > 0 && hashMap.size() == adKeys.length) {
                        /** 利用缓存的数据更新传入的listener */
                        final List list = ((AdConfigManager) managerRef.get()).parseRations(cache, suffix, false);
                        this.notifyListener(list, true);
                    } else {
                        //  并非所有的广告位信息或非常用广告位缓存
                        //  获取所有未成功缓存的广告位的广告信息

                        final String request = String.format(urlFormat, join(failed),
                                ((AdConfigManager) managerRef.get()).appVersion,
                                ((AdConfigManager) managerRef.get()).simulator,
                                ((AdConfigManager) managerRef.get()).locateForeign ? "foreign" : "china",
                                AdViewUtil.currentSecond(), com.jalnotra.util.AdUtil.SDK_VERSION);

                        /** 若缓存数据不为空则先更新缓存的广告 */
                        if (!TextUtils.isEmpty(cache) && !cache.equals("{}")) {
                            // A non-empty partial cache is delivered first as loaded, then the
                            // network result for the missing keys follows as refreshed, so the
                            // listener can receive two lists in one run.
                            final List list = ((AdConfigManager) managerRef.get()).parseRations(cache, suffix, false);
                            this.notifyListener(list, true);
                        }

                        final String responseStr = getResponse(request);
                        final List responseList = ((AdConfigManager) managerRef.get()).parseRations(responseStr, suffix, false);
                        this.notifyListener(responseList, false);
                    }

                    // Builds the request for all keys, not just the missing ones, and retries
                    // after 10 seconds so cached keys are refreshed from the server as well.
                    final String refresh = String.format(urlFormat, join(adKeys), ((AdConfigManager) managerRef.get()).appVersion,
                            ((AdConfigManager) managerRef.get()).simulator, ((AdConfigManager) managerRef.get()).locateForeign ? "foreign" : "china",
                            AdViewUtil.currentSecond(), com.jalnotra.util.AdUtil.SDK_VERSION);
                    ((AdConfigManager) managerRef.get()).scheduler.schedule(new RetryFetchRunnable(this, refresh, suffix), 10, TimeUnit.SECONDS);

                } else {
                    final String request = String.format(urlFormat, join(adKeys), ((AdConfigManager) managerRef.get()).appVersion,
                            ((AdConfigManager) managerRef.get()).simulator, ((AdConfigManager) managerRef.get()).locateForeign ? "foreign" : "china",
                            AdViewUtil.currentSecond(), com.jalnotra.util.AdUtil.SDK_VERSION);

                    final String responseStr = getResponse(request);
                    final List responseList = ((AdConfigManager) managerRef.get()).parseRations(responseStr, suffix, false);
                    this.notifyListener(responseList, false);
                }
            } else {
                // 无网络时只传递banner缓存信息
                if (this.suffix.equals("_banner")) {
                    // Stored values are the per-key inner objects, so they are wrapped under their
                    // keys to rebuild the server's top-level shape before parsing.
                    JSONObject data = new JSONObject();
                    for (String key : adKeys) {
                        final String value = ((AdConfigManager) managerRef.get()).loadFromPrefs(((AdConfigManager) managerRef.get()).context, key, this.suffix);
                        if (!TextUtils.isEmpty(value)) {
                            try {
                                data.put(key, new JSONObject(value));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    final List list = ((AdConfigManager) managerRef.get()).parseRations(data.toString(), this.suffix, false);
                    this.notifyListener(list, true);
                } else {
                    AdViewUtil.logInfo("Get config failed ,plz check the network");
                }
            }

            /** 无论成功获取与否，均开启定时任务 */
            String refresh = String.format(urlFormat, join(this.adKeys), ((AdConfigManager) managerRef.get()).appVersion, ((AdConfigManager) managerRef.get()).simulator,
                    ((AdConfigManager) managerRef.get()).locateForeign ? "foreign" : "china", AdViewUtil.currentSecond(), com.jalnotra.util.AdUtil.SDK_VERSION);
            ((AdConfigManager) managerRef.get()).scheduler.schedule(new RetryFetchRunnable(this, refresh, this.suffix), 10, TimeUnit.MINUTES);
            AdViewUtil.logInfo("FetchConfigRunnable done");
        }

        /**
         * Returns ad key to stored JSON for entries younger than ten minutes. For example, an
         * entry saved 9 minutes ago is included and one saved 11 minutes ago is not. A missing
         * entry yields "" and time 0, so it is left out.
         */
        private static HashMap getCache(Context context, String adKeys[], String type) {
            HashMap hashMap = new HashMap();
            for (String adKey : adKeys) {
                SharedPreferences prefs = context.getSharedPreferences(adKey + type, Context.MODE_PRIVATE);
                final String json = prefs.getString("value", "");
                final long time = prefs.getLong("time", 0);
                if (!TextUtils.isEmpty(json) && System.currentTimeMillis() - time < 10 * 60 * 1000l) {
                    hashMap.put(adKey, json);
                }
                AdViewUtil.logInfo("found key :" + adKey + " in cache : " + json);
            }
            return hashMap;
        }

        /**
         * Wraps each cached value under its key to match the server response shape; a value that
         * is not valid JSON is logged and skipped.
         */
        private static String getCacheJson(HashMap hashMap) {
            final JSONObject jobj = new JSONObject();

            Iterator itor = hashMap.keySet().iterator();

            while (itor.hasNext()) {
                String key = (String) itor.next();

                try {
                    jobj.put(key, new JSONObject((String) hashMap.get(key)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            AdViewUtil.logInfo("getCacheJson : " + jobj.toString());
            return jobj.toString();
        }

        /**
         * cache true calls onAdsLoaded and false calls onAdsRefreshed. A null or empty list
         * reports "failed list is null" through onAdStatusChanged instead, and a null listener
         * receives nothing.
         */
        private void notifyListener(List list, boolean cache) {
            if (list != null && list.size() > 0) {
                if (cache) {
                    /** 利用缓存的数据更新传入的listener */
                    if (this.listener != null)
                        this.listener.onAdsLoaded(list);
                } else {
                    if (this.listener != null)
                        this.listener.onAdsRefreshed(list);
                }
            } else {
                if (this.listener != null)
                    this.listener.onAdStatusChanged("failed list is null");
            }
        }

        /**
         * Runs one request with a URL built ahead of time and delivers the result as refreshed
         * through the parent; it does not reschedule itself.
         */
        static final class RetryFetchRunnable implements Runnable {
            private String url;
            private String suffix;
            private FetchConfigRunnable parent;

            public RetryFetchRunnable(FetchConfigRunnable parent, String url, String suffix) {
                this.parent = parent;
                this.url = url;
                this.suffix = suffix;
            }

            @Override
            public final void run() {
                // The URL's time stamp was fixed when the retry was scheduled, so the request
                // carries that earlier second, not the time it runs.
                final String response = getResponse(this.url);
                final List list = ((AdConfigManager) parent.managerRef.get()).parseRations(response, this.suffix, false);
                parent.notifyListener(list, false);
            }
        }
    }
}
