package com.jalnotra.natives;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jalnotra.AdViewBase;
import com.jalnotra.listener.NativeAdListener;
import com.jalnotra.obj.DeviceInfo;
import com.jalnotra.obj.NativeAdBean;
import com.jalnotra.util.AdUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Native ads of the bid server (998). The request is sent once the task that built this object
 * on the main thread is over, so a count set right after construction is used. The reply's ads
 * (at most the count) are parsed into NativeAdBeans, and the listener gets, on the main thread,
 * either onNativeAdReceived with their maps (NativeAdBean.toMap) or onNativeAdReceiveFailed.
 */
public class NativeAd {
	private Context context;
	private String appId;
	private String posId;
	private NativeAdListener listener;
	private int adCount = 1;
	private Handler handler;

	public NativeAd(Context context, String appId, String posId, NativeAdListener listener) {
		this.context = context;
		this.appId = appId;
		this.posId = posId;
		this.listener = listener;
		handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Only the network call leaves the main thread; its result comes back through
				// handler.
				AdViewBase.executor.execute(new RequestTask());
			}
		});
	}

	/** Number of ads to ask for (the manager keeps it within 1..5). */
	public void setAdCount(int count) {
		adCount = count;
	}

	/**
	 * The request: bi (package), aid (app id), pid (position id), n (count), st=6 (native), ud
	 * (device id), re (screen size), se (model), nt (network), ti (time), to (token), ov (channel)
	 * and av (app version).
	 */
	private String buildRequestQuery() {
		int[] size = AdUtil.getScreenSize(context, true);
		DeviceInfo info = new DeviceInfo();
		// appId must be non-null: setAppId throws NullPointerException on null, before the request
		// is sent.
		info.setAppId(appId);
		info.setPackageName(context.getPackageName());
		// Seconds, not milliseconds: 1234567 ms becomes "1234".
		info.setTime(String.valueOf(System.currentTimeMillis() / 1000));
		// Set after appId, package name and time, so createToken gets info with those already
		// filled.
		info.setToken(AdViewBase.createToken(info));
		// Values go in as they are; the final replace strips every space, including any inside a
		// model name or version.
		return ("bi=" + info.getPackageName() + "&aid=" + appId + "&pid=" + posId + "&n=" + adCount + "&st=6"
				+ "&ud=" + AdUtil.getImei(context) + "&re=" + size[0] + "x" + size[1]
				+ "&se=" + AdUtil.getDeviceModel() + "&nt=" + AdUtil.getNetworkType(context)
				+ "&ti=" + info.getTime() + "&to=" + info.getToken() + "&ov=" + AdUtil.getChannel()
				+ "&av=" + AdUtil.getAppVersion(context)).replace(" ", "");
	}

	/**
	 * Reads {"res":1, "msg":"", "ads":[{"id":"..", "title":"..", "desc":"..",
	 * "images":[{"url":"..", "w":640, "h":320}], "icon":{"url":"..", "w":80, "h":80},
	 * "logo_flag":"..", "icon_flag":".."}]}; res other than 1 or no ads is a failure (msg says why).
	 */
	private List parseResponse(JSONObject reply) throws Exception {
		JSONArray ads = reply.optJSONArray("ads");
		if (reply.optInt("res", 0) != 1 || ads == null || ads.length() == 0)
			return null;
		List beans = new ArrayList();
		// Ads past adCount are dropped: 4 ads with adCount 2 give 2 beans. With adCount 0 or less
		// the list is empty, not null, so onNativeAdReceived gets an empty list.
		for (int i = 0; i < ads.length() && i < adCount; i++) {
			JSONObject adJson = ads.getJSONObject(i);
			NativeAdBean bean = new NativeAdBean();
			bean.setAdId(adJson.optString("id", null));
			bean.setTitle(adJson.optString("title", null));
			bean.setDesc(adJson.optString("desc", null));
			// Images and icon are kept as their JSON text, not parsed into fields.
			if (adJson.optJSONArray("images") != null)
				bean.setImages(adJson.optJSONArray("images").toString());
			if (adJson.optJSONObject("icon") != null)
				bean.setIcon(adJson.optJSONObject("icon").toString());
			bean.setAdLogoFlag(adJson.optString("logo_flag", null));
			bean.setAdIconFlag(adJson.optString("icon_flag", null));
			beans.add(bean);
		}
		return beans;
	}

	final class RequestTask implements Runnable {

		@Override
		public void run() {
			// Stays GET_AD_FAILED only when getResponse returns null.
			String reason = "GET_AD_FAILED";
			List beans = null;
			String result = AdViewBase.getResponse(AdUtil.bidUrl, buildRequestQuery());
			if (result != null) {
				try {
					JSONObject reply = new JSONObject(result);
					beans = parseResponse(reply);
					// Set on success too, but only read when beans is null; an empty or absent msg
					// becomes NO_FILL.
					reason = TextUtils.isEmpty(reply.optString("msg", "")) ? "NO_FILL" : reply.optString("msg", "");
				} catch (Exception e) {
					e.printStackTrace();
					reason = "PARSE_FAILED";
				}
			}
			// Posted on success and failure alike, so listener calls happen on the main thread.
			handler.post(new DeliverTask(beans, reason));
		}
	}

	final class DeliverTask implements Runnable {
		private List beans;
		private String reason;

		DeliverTask(List beans, String reason) {
			this.beans = beans;
			this.reason = reason;
		}

		@Override
		public void run() {
			if (listener == null)
				return;
			if (beans == null) {
				listener.onNativeAdReceiveFailed(reason);
				return;
			}
			List ads = new ArrayList();
			// The cast holds because parseResponse adds only NativeAdBean objects.
			for (Object bean : beans)
				ads.add(((NativeAdBean) bean).toMap());
			listener.onNativeAdReceived(ads);
		}
	}
}
