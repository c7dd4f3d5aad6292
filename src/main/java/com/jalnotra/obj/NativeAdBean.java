package com.jalnotra.obj;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One native ad as NativeAd parses it from the ad server. images holds the JSON array text of
 * the ad's images and icon the JSON object text of its icon, both passed on unchanged.
 */
public final class NativeAdBean implements Serializable {
    private String adId = null;
    private String title = null;
    private String desc = null;
    private String images = null;
    private String icon = null;
    private String adLogoFlag = null;
    private String adIconFlag = null;

    public final void setAdId(String adId) {
        this.adId = adId;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setDesc(String desc) {
        this.desc = desc;
    }

    public final void setImages(String images) {
        this.images = images;
    }

    public final void setIcon(String icon) {
        this.icon = icon;
    }

    public final void setAdLogoFlag(String adLogoFlag) {
        this.adLogoFlag = adLogoFlag;
    }

    public final void setAdIconFlag(String adIconFlag) {
        this.adIconFlag = adIconFlag;
    }

    /**
     * The map handed to NativeAdListener.onNativeAdReceived: String values under "adId",
     * "adLogoFlag", "adIconFlag", and, only when set, "title", "desc", "images" and "icon".
     */
    public final HashMap toMap() {
        // A new map on each call, so a listener changing it leaves this bean as it is.
        HashMap map = new HashMap();
        // These three keys are put even while still null, so containsKey can't tell whether they
        // were set; only a null value shows they weren't.
        map.put("adId", adId);
        map.put("adLogoFlag", adLogoFlag);
        map.put("adIconFlag", adIconFlag);
        if (title != null)
            map.put("title", title);
        if (desc != null)
            map.put("desc", desc);
        if (images != null)
            map.put("images", images);
        if (icon != null)
            map.put("icon", icon);
        return map;
    }
}
