/*
 * Mutable, serializable record of one ad: its texts, links, display settings, counters and touch
 * coordinates, set through setters and read through getters with no checks or conversions. Each
 * field starts at a fixed default (null for text and object fields; 0, -1, 1, 2, 50 or 320 for
 * numbers) and keeps it until its setter runs. The static copy method builds a second instance
 * field by field. Strings and boxed numbers are immutable, so sharing them between the two
 * instances changes nothing, but arrays, maps and the nativeAd object stay shared. The class and
 * all of its instance methods are final, so subclasses cannot change how any accessor behaves.
 */
package com.jalnotra.obj;

import java.io.Serializable;
import java.util.HashMap;

public final class AdData implements Serializable {

    /**
     * Text fields start as null, so their getters return null until the matching setter runs;
     * callers that concatenate, parse or compare these values must handle null first.
     */
    private String adId = null;
    private String adText = null;                 // 广告正文内容
    private String adImageUrls = null;
    private String adTargetUrl = null;
    private String adPreviewUrl = null;
    private String adTitle = null;                // 广告标题
    private String adInfo = null;                 // 广告信息
    /**
     * Numeric fields use boxed Integer, so a setter can store null and the getter then returns
     * null; unboxing that result into an int throws NullPointerException.
     */
    private Integer adType = 0;
    private String adTemplate = null;
    private String adBgColor = null;
    private String adClickUrl = null;
    private String adImpressionUrl = null;
    private String adTitleColor = null;
    private String adPackage = null;
    private String adPosterUrl = null;
    private String adVideoUrl = null;
    private String adImageBase = null;
    private String adDesc = null;
    private Integer adDuration = 0;

    private String adBannerUrl = null;
    private String adEndCardUrl = null;
    private Integer adRating = 0;
    private String adPlayUrl = null;
    private String adCloseUrl = null;
    private String adCoverUrl = null;
    private Integer adInterval = 0;

    private String adBtnText = null;
    private String adBtnColor = null;
    private String adWebContent = null;

    /**
     * These two start at 50 and 320 rather than 0, so an instance whose sizes were never set still
     * reports these non-zero values.
     */
    private Integer imageWidth = 50;
    private Integer imageHeight = 320;

    /**
     * adSlotIndex and adSortOrder start at -1, adPosition at 0 and adCount at 1; copy carries all
     * four across unchanged.
     */
    private Integer adSlotIndex = -1;
    private Integer adSortOrder = -1;
    private String adCategory = null;
    private Integer adPosition = 0;
    private String adLandingPage = null;
    private Integer adCount = 1;
    private String adTrackUrl = null;
    private String adSubtitle = null;

    /**
     * Raw HashMap types: keys and values come back as Object and must be cast by the reader. For
     * Java serialization of an AdData to succeed, every key and value in these maps must itself be
     * Serializable.
     */
    private HashMap extraParams = null;
    private HashMap extraHeaders = null;
    private Integer adRetryCount = 0;
    private Integer adShowCount = 0;

    private String adExtra = null;
    /**
     * Boxed Long defaulting to 0L, so it can hold null; adCacheTime below is a primitive long and
     * never can.
     */
    private Long adTimestamp = 0L;
    private Integer adTemplateType = 2;
    private Integer adFlag = 0;
    private String appId = null;
    private Integer adClickCount = 0;
    private Integer adViewCount = 0;
    private Integer adLoadTime = 0;

    /**
     * adMaxShow starts at 2; the up, down, area and title-click fields after it start at -1 and
     * stay -1 until their setters run.
     */
    private Integer adMaxShow = 2;
    private Integer adUpX = -1;
    private Integer adUpY = -1;
    private Integer adDownX = -1;
    private Integer adDownY = -1;
    private Integer adAreaWidth = -1;
    private Integer adAreaHeight = -1;
    private Integer adTitleClickX = -1;
    private Integer adTitleClickY = -1;

    /**
     * No initializer, so null until setNativeAd; serializing an instance with a non-null value
     * requires NativeAdBean to be Serializable, otherwise writeObject throws
     * NotSerializableException.
     */
    private NativeAdBean nativeAd;
    /**
     * Primitive long defaulting to -1; its setter takes a long, so null can never be stored here.
     */
    private long adCacheTime = -1;
    private String adImageUrl;
    private String adBrand = null;
    /**
     * The arrays are kept by reference: setters store the caller's array and getters hand that
     * same array back, so writing into an element changes what every holder sees, including
     * instances made by copy.
     */
    private String[] imageUrls = null;
    private String[] trackingUrls = null;
    private String[] clickUrls = null;
    private String adLogoUrl = null;


    private String adSpreadIcon = null;

    public final String getAdSpreadIcon() {
        return adSpreadIcon;
    }

    public final void setAdSpreadIcon(String adSpreadIcon) {
        this.adSpreadIcon = adSpreadIcon;
    }


    public final String getAdLogoUrl() {
        return adLogoUrl;
    }

    public final void setAdLogoUrl(String adLogoUrl) {
        this.adLogoUrl = adLogoUrl;
    }


    /**
     * Returns the stored array itself, or null if setClickUrls was never called.
     */
    public final String[] getClickUrls() {
        return clickUrls;
    }

    public final void setClickUrls(String[] clickUrls) {
        this.clickUrls = clickUrls;
    }

    public final String getAdBrand() {
        return this.adBrand;
    }

    public final void setAdBrand(String adBrand) {
        this.adBrand = adBrand;
    }

    /**
     * Returns the stored array itself, not a copy; null on a fresh instance.
     */
    public final String[] getImageUrls() {
        return imageUrls;
    }

    public final void setImageUrls(String[] imageUrls) {
        this.imageUrls = imageUrls;
    }

    public final String[] getTrackingUrls() {
        return this.trackingUrls;
    }

    public final void setTrackingUrls(String[] trackingUrls) {
        this.trackingUrls = trackingUrls;
    }

    public final String getAdImageUrl() {
        return this.adImageUrl;
    }

    public final void setAdImageUrl(String adImageUrl) {
        this.adImageUrl = adImageUrl;
    }

    /**
     * Returns -1 until setAdCacheTime has been called.
     */
    public final long getAdCacheTime() {
        return this.adCacheTime;
    }

    public final void setAdCacheTime(long adCacheTime) {
        this.adCacheTime = adCacheTime;
    }

    /**
     * Returns the shared NativeAdBean reference; copies made by copy return the same object.
     */
    public final NativeAdBean getNativeAd() {
        return this.nativeAd;
    }

    public final void setNativeAd(NativeAdBean nativeAd) {
        this.nativeAd = nativeAd;
    }

    /**
     * Returns -1 on a fresh instance; the X and Y title-click values are set independently.
     */
    public final Integer getAdTitleClickX() {
        return this.adTitleClickX;
    }

    public final void setAdTitleClickX(Integer adTitleClickX) {
        this.adTitleClickX = adTitleClickX;
    }

    public final Integer getAdTitleClickY() {
        return this.adTitleClickY;
    }

    public final void setAdTitleClickY(Integer adTitleClickY) {
        this.adTitleClickY = adTitleClickY;
    }

    /**
     * Area width and height default to -1; each setter replaces one of them with no range check.
     */
    public final Integer getAdAreaWidth() {
        return this.adAreaWidth;
    }

    public final void setAdAreaWidth(Integer adAreaWidth) {
        this.adAreaWidth = adAreaWidth;
    }

    public final Integer getAdAreaHeight() {
        return this.adAreaHeight;
    }

    public final void setAdAreaHeight(Integer adAreaHeight) {
        this.adAreaHeight = adAreaHeight;
    }

    /**
     * Up and down coordinates each default to -1 and are set one at a time, so a reader may see
     * one axis set while the other is still -1.
     */
    public final Integer getAdUpX() {
        return this.adUpX;
    }

    public final void setAdUpX(Integer adUpX) {
        this.adUpX = adUpX;
    }

    public final Integer getAdUpY() {
        return this.adUpY;
    }

    public final void setAdUpY(Integer adUpY) {
        this.adUpY = adUpY;
    }

    public final Integer getAdDownX() {
        return this.adDownX;
    }

    public final void setAdDownX(Integer adDownX) {
        this.adDownX = adDownX;
    }

    public final Integer getAdDownY() {
        return this.adDownY;
    }

    public final void setAdDownY(Integer adDownY) {
        this.adDownY = adDownY;
    }

    /**
     * Returns 2 until set.
     */
    public final Integer getAdMaxShow() {
        return this.adMaxShow;
    }

    /**
     * Any value, including null, zero or negative, is stored as given.
     */
    public final void setAdMaxShow(Integer adMaxShow) {
        this.adMaxShow = adMaxShow;
    }

    public final Integer getAdClickCount() {
        return this.adClickCount;
    }

    /**
     * A plain replace rather than an increment: to count a click, the caller reads, adds and
     * writes back, which is not atomic across threads.
     */
    public final void setAdClickCount(Integer adClickCount) {
        this.adClickCount = adClickCount;
    }

    public final String getAppId() {
        return this.appId;
    }

    public final void setAppId(String appId) {
        this.appId = appId;
    }

    public final Integer getAdViewCount() {
        return this.adViewCount;
    }

    public final void setAdViewCount(Integer adViewCount) {
        this.adViewCount = adViewCount;
    }

    public final Integer getAdFlag() {
        return this.adFlag;
    }

    public final void setAdFlag(Integer adFlag) {
        this.adFlag = adFlag;
    }

    public final Integer getAdRetryCount() {
        return this.adRetryCount;
    }

    public final void setAdRetryCount(Integer adRetryCount) {
        this.adRetryCount = adRetryCount;
    }

    public final Integer getAdShowCount() {
        return this.adShowCount;
    }

    public final void setAdShowCount(Integer adShowCount) {
        this.adShowCount = adShowCount;
    }

    public final String getAdExtra() {
        return this.adExtra;
    }

    public final void setAdExtra(String adExtra) {
        this.adExtra = adExtra;
    }

    /**
     * Passing null stores null; copy then carries that null into the new instance.
     */
    public final void setAdTimestamp(Long adTimestamp) {
        this.adTimestamp = adTimestamp;
    }

    /**
     * Returns 2 on a fresh instance.
     */
    public final Integer getAdTemplateType() {
        return this.adTemplateType;
    }

    public final void setAdTemplateType(Integer adTemplateType) {
        this.adTemplateType = adTemplateType;
    }

    /**
     * Returns the stored map itself, so puts through the result change this instance and any copy
     * made from it; null until setExtraParams runs.
     */
    public final HashMap getExtraParams() {
        return this.extraParams;
    }

    /**
     * Keeps the caller's map by reference; later changes the caller makes to it show through
     * getExtraParams.
     */
    public final void setExtraParams(HashMap extraParams) {
        this.extraParams = extraParams;
    }

    public final HashMap getExtraHeaders() {
        return this.extraHeaders;
    }

    public final void setExtraHeaders(HashMap extraHeaders) {
        this.extraHeaders = extraHeaders;
    }

    /**
     * Returns 50 on a fresh instance.
     */
    public final Integer getImageWidth() {
        return this.imageWidth;
    }

    public final void setImageWidth(Integer imageWidth) {
        this.imageWidth = imageWidth;
    }

    /**
     * Returns 320 on a fresh instance.
     */
    public final Integer getImageHeight() {
        return this.imageHeight;
    }

    public final void setImageHeight(Integer imageHeight) {
        this.imageHeight = imageHeight;
    }

    public final String getAdWebContent() {
        return this.adWebContent;
    }

    public final void setAdWebContent(String adWebContent) {
        this.adWebContent = adWebContent;
    }

    public final String getAdBtnText() {
        return this.adBtnText;
    }

    public final void setAdBtnText(String adBtnText) {
        this.adBtnText = adBtnText;
    }

    public final String getAdBtnColor() {
        return this.adBtnColor;
    }

    public final void setAdBtnColor(String adBtnColor) {
        this.adBtnColor = adBtnColor;
    }

    /**
     * Returns 0 on a fresh instance, or null if null was set.
     */
    public final Integer getAdDuration() {
        return this.adDuration;
    }

    public final void setAdDuration(Integer adDuration) {
        this.adDuration = adDuration;
    }

    public final void setAdBannerUrl(String adBannerUrl) {
        this.adBannerUrl = adBannerUrl;
    }

    public final String getAdEndCardUrl() {
        return this.adEndCardUrl;
    }

    public final void setAdEndCardUrl(String adEndCardUrl) {
        this.adEndCardUrl = adEndCardUrl;
    }

    /**
     * Returns 0 until set; no range is enforced by the setter.
     */
    public final Integer getAdRating() {
        return this.adRating;
    }

    public final void setAdRating(Integer adRating) {
        this.adRating = adRating;
    }

    public final String getAdPlayUrl() {
        return this.adPlayUrl;
    }

    public final void setAdPlayUrl(String adPlayUrl) {
        this.adPlayUrl = adPlayUrl;
    }

    public final String getAdCloseUrl() {
        return this.adCloseUrl;
    }

    public final void setAdCloseUrl(String adCloseUrl) {
        this.adCloseUrl = adCloseUrl;
    }

    public final String getAdCoverUrl() {
        return this.adCoverUrl;
    }

    public final void setAdCoverUrl(String adCoverUrl) {
        this.adCoverUrl = adCoverUrl;
    }

    public final void setAdInterval(Integer adInterval) {
        this.adInterval = adInterval;
    }

    public final String getAdDesc() {
        return this.adDesc;
    }

    public final void setAdDesc(String adDesc) {
        this.adDesc = adDesc;
    }

    public final String getAdId() {
        return this.adId;
    }

    public final void setAdId(String adId) {
        this.adId = adId;
    }

    public final String getAdText() {
        return this.adText;
    }

    public final void setAdText(String adText) {
        this.adText = adText;
    }

    public final String getAdImageUrls() {
        return this.adImageUrls;
    }

    public final void setAdImageUrls(String adImageUrls) {
        this.adImageUrls = adImageUrls;
    }

    public final String getAdTargetUrl() {
        return this.adTargetUrl;
    }

    public final void setAdTargetUrl(String adTargetUrl) {
        this.adTargetUrl = adTargetUrl;
    }

    public final String getAdPreviewUrl() {
        return this.adPreviewUrl;
    }

    public final void setAdPreviewUrl(String adPreviewUrl) {
        this.adPreviewUrl = adPreviewUrl;
    }

    public final String getAdTitle() {
        return this.adTitle;
    }

    public final void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    public final String getAdInfo() {
        return this.adInfo;
    }

    public final void setAdInfo(String adInfo) {
        this.adInfo = adInfo;
    }

    /**
     * Returns 0 on a fresh instance.
     */
    public final Integer getAdType() {
        return this.adType;
    }

    public final void setAdType(Integer adType) {
        this.adType = adType;
    }

    public final String getAdTemplate() {
        return this.adTemplate;
    }

    public final void setAdTemplate(String adTemplate) {
        this.adTemplate = adTemplate;
    }

    public final String getAdBgColor() {
        return this.adBgColor;
    }

    public final void setAdBgColor(String adBgColor) {
        this.adBgColor = adBgColor;
    }

    public final String getAdClickUrl() {
        return this.adClickUrl;
    }

    public final String getAdTitleColor() {
        return this.adTitleColor;
    }

    public final void setAdTitleColor(String adTitleColor) {
        this.adTitleColor = adTitleColor;
    }

    public final String getAdPackage() {
        return this.adPackage;
    }

    public final void setAdVideoUrl(String adVideoUrl) {
        this.adVideoUrl = adVideoUrl;
    }

    public final String getAdImageBase() {
        return this.adImageBase;
    }

    public final void setAdImageBase(String adImageBase) {
        this.adImageBase = adImageBase;
    }


    // Shallow copy.
    public static AdData copy(AdData adData) {
        // Starts from a default instance and then overwrites every field, so no constructor
        // default survives into the result. A field added to this class must also be assigned
        // here, or copies keep its default. A null argument throws NullPointerException at the
        // first read of adData, after this allocation.
        AdData result = new AdData();
        // Boxed numbers and Strings are immutable, so sharing their references gives the same
        // result as copying their values.
        result.adDuration = adData.adDuration;
        result.adClickUrl = adData.adClickUrl;
        result.adVideoUrl = adData.adVideoUrl;
        result.adBgColor = adData.adBgColor;
        result.imageWidth = adData.imageWidth;
        result.adTemplate = adData.adTemplate;
        result.adImpressionUrl = adData.adImpressionUrl;
        result.adInfo = adData.adInfo;
        result.adPosterUrl = adData.adPosterUrl;
        result.adTargetUrl = adData.adTargetUrl;
        result.adEndCardUrl = adData.adEndCardUrl;
        result.adBannerUrl = adData.adBannerUrl;
        result.adImageUrls = adData.adImageUrls;
        result.adRating = adData.adRating;
        result.adPreviewUrl = adData.adPreviewUrl;
        result.adPackage = adData.adPackage;
        result.adText = adData.adText;
        result.adTitleColor = adData.adTitleColor;
        result.adType = adData.adType;
        result.imageHeight = adData.imageHeight;
        result.adSlotIndex = adData.adSlotIndex;
        result.adSortOrder = adData.adSortOrder;
        result.adPosition = adData.adPosition;
        result.adTimestamp = adData.adTimestamp;
        result.adSubtitle = adData.adSubtitle;
        result.adCloseUrl = adData.adCloseUrl;
        result.adPlayUrl = adData.adPlayUrl;
        result.adInterval = adData.adInterval;
        result.adShowCount = adData.adShowCount;
        result.adCoverUrl = adData.adCoverUrl;
        result.adTrackUrl = adData.adTrackUrl;
        // Both maps are assigned by reference: the copy and the original then hold the same
        // HashMap objects, so a put through either instance's getter is seen by both.
        result.extraHeaders = adData.extraHeaders;
        result.extraParams = adData.extraParams;
        result.adImageBase = adData.adImageBase;
        result.adId = adData.adId;
        result.adBtnColor = adData.adBtnColor;
        result.adBtnText = adData.adBtnText;
        result.adLandingPage = adData.adLandingPage;
        result.adExtra = adData.adExtra;
        result.adCount = adData.adCount;
        result.adRetryCount = adData.adRetryCount;
        result.adTitle = adData.adTitle;
        result.adDesc = adData.adDesc;
        result.adTemplateType = adData.adTemplateType;
        result.adCategory = adData.adCategory;
        result.adFlag = adData.adFlag;
        result.adWebContent = adData.adWebContent;
        result.adViewCount = adData.adViewCount;
        result.appId = adData.appId;
        result.adClickCount = adData.adClickCount;
        result.adLoadTime = adData.adLoadTime;
        result.adMaxShow = adData.adMaxShow;
        result.adAreaHeight = adData.adAreaHeight;
        result.adAreaWidth = adData.adAreaWidth;
        result.adDownX = adData.adDownX;
        result.adDownY = adData.adDownY;
        result.adUpX = adData.adUpX;
        result.adUpY = adData.adUpY;
        result.adTitleClickY = adData.adTitleClickY;
        result.adTitleClickX = adData.adTitleClickX;
        // nativeAd is shared the same way; both instances refer to one NativeAdBean.
        result.nativeAd = adData.nativeAd;
        // adCacheTime is a primitive long, so its value is copied outright.
        result.adCacheTime = adData.adCacheTime;
        result.adImageUrl = adData.adImageUrl;
        result.adBrand = adData.adBrand;
        // The three URL arrays are shared, not cloned; writing an element through one instance
        // changes it for the other.
        result.imageUrls = adData.imageUrls;
        result.trackingUrls = adData.trackingUrls;
        result.clickUrls = adData.clickUrls;
        result.adLogoUrl = adData.adLogoUrl;
        result.adSpreadIcon = adData.adSpreadIcon;
        // Returns the new instance; the argument is left unchanged.
        return result;
    }
}
