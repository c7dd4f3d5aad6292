/*
 * Adapts a native-ad loader to the manager's adapter callbacks. load registers this class under
 * "998_native" when the loader class is present, initAdapter keeps the ration key and the activity
 * for it, and handle creates the loader with this adapter as its listener. Received ads arrive as
 * a list of maps, which toNativeInfoList turns into NativeAdInfo objects before they are passed up
 * through onAdReturned. Failures and download status changes are passed up under the same ration
 * key.
 */
package com.galribex.natives.adapter;

import android.app.Activity;

import com.jalnotra.natives.NativeAd;
import com.jalnotra.listener.NativeAdListener;
import com.galribex.AdapterRegistry;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.manager.AdViewManager;
import com.galribex.natives.NativeAdInfo;
import com.galribex.util.AdViewUtil;
import com.galribex.util.obj.AdRation2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdViewBIDAdapter extends AdViewAdapter implements NativeAdListener {

	private NativeAd adNative;
	private String key;
	private Activity activity;

	public AdViewBIDAdapter() {

	}

	private static int networkType() {
		return 998;
	}

	public static void load(AdapterRegistry registry) {

		try {
			// Class.forName throws when the loader class is absent, so that case ends in the catch
			// and nothing is registered.
			if (Class.forName("com.jalnotra.natives.NativeAd") != null) {
				registry.register((networkType() + "_native"),
						AdViewBIDAdapter.class);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initAdapter(AdViewManager adViewManager, AdRation2 ration) {
		super.initAdapter(adViewManager, ration);
		key = ration.rationKey;
		// The activity is looked up by the ration's rationKey, so initAdapter must run before handle,
		// which passes it to NativeAd.
		activity = (Activity) AdViewManager.getAdRationContext(key);
	}

	@Override
	public void handle() {
		super.handle();
		adNative = new NativeAd(activity, ration.key, ration.key2, this);
		// The number of ads to request comes from the manager for this ration key, reached through
		// the base class's reference.
		adNative.setAdCount(((AdViewManager) adViewManagerReference.get()).getAdCount(key));
	}

	@Override
	public void onNativeAdReceived(List adList) {
		try {
			// The converted list is null when any entry fails to convert, and it is passed on as
			// it is.
			super.onAdReturned(key, ration, toNativeInfoList(adList));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Each element is cast to a HashMap with string values, and the image and icon values are
	 * themselves JSON text. All entries share this ration and the same NativeAd as their origin.
	 */
	public List toNativeInfoList(List adList) {
		List adInfoList = new ArrayList();
		try {
			for (int index = 0; index < adList.size(); index++) {
				HashMap map = (HashMap) adList.get(index);
				NativeAdInfo nativeInfo = new NativeAdInfo();
				nativeInfo.setRation(ration);
				nativeInfo.setOrigin(adNative);
				nativeInfo.setId((String) map.get("adId"));
				nativeInfo.setAdLogoFlag(((String) map.get("adLogoFlag")));
				nativeInfo.setAdIconFlag(((String) map.get("adIconFlag")));

				AdViewUtil.logInfo("desc " + map.containsKey("desc"));
				if (map.containsKey("desc")) {
					nativeInfo.setDescription(((String) map.get("desc")));
				}
				AdViewUtil.logInfo("title " + map.containsKey("title"));
				if (map.containsKey("title")) {
					nativeInfo.setTitle(((String) map.get("title")));
				}

				if (map.containsKey("images")) {
					String imageInfoStr = ((String) map.get("images"));
					// Only the first image is kept: for [{"url":"a","w":640,"h":320},{...}] the
					// info gets url a, width 640 and height 320.
					JSONArray imageArray = new JSONArray(imageInfoStr);
					if (imageArray != null && imageArray.length() > 0) {
						JSONObject imageObject = (JSONObject) imageArray.get(0);
						if (imageObject.has("url")) {
							nativeInfo.setImageUrl(imageObject.getString("url"));
						}
						if (imageObject.has("h")) {
							nativeInfo.setImageHeight(imageObject.getInt("h"));
						}
						if (imageObject.has("w")) {
							nativeInfo.setImageWidth(imageObject.getInt("w"));
						}
					}
				}

				AdViewUtil.logInfo("icon " + map.containsKey("icon"));
				if (map.containsKey("icon")) {
					String iconInfoStr = ((String) map.get("icon"));
					// Unlike images, the icon is a single JSON object rather than an array.
					JSONObject iconObject = new JSONObject(iconInfoStr);
					if (iconObject.has("url")) {
						nativeInfo.setIconUrl(iconObject.getString("url"));
					}
					if (iconObject.has("h")) {
						nativeInfo.setIconHeight(iconObject.getInt("h"));
					}
					if (iconObject.has("w")) {
						nativeInfo.setIconWidth(iconObject.getInt("w"));
					}
				}

				adInfoList.add(nativeInfo);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return adInfoList;

	}

	@Override
	public void onNativeAdReceiveFailed(String code) {
		try {
			// The error code is only logged, and the manager is told of the failure without it.
			AdViewUtil.logInfo("AdviewBID failure, ErrorCode=" + code);
			super.onAdFailed(key, ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	@Override
	public void onDownloadStatusChange(int statusCode) {
		super.onAdStatusChange(key, ration, statusCode);
	}

}
