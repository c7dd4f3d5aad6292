/*
 * Serializable record of the device and host app, covering identifiers, hardware, network, locale
 * and SDK settings, filled through setters and read back through one getter per field. Setters
 * store their argument as given, with two exceptions: setAppId stores a new String built from it,
 * and the three reserved setters change no field. Some accessors use names that differ from their
 * fields: getTime and setTime work on requestTime, getNetType and setNetType on netTypeValue, and
 * getCid and setCid on cidValue.
 */
package com.jalnotra.obj;

import java.io.Serializable;

public final class DeviceInfo implements Serializable {
    /**
     * String fields start as null, except cidValue and ipAddress, which start as empty strings, so
     * those two getters return a non-null value before any set.
     */
    private String appId = null;
    /**
     * Integer fields are boxed: setters accept null and getters then return null, which throws
     * NullPointerException if the caller unboxes it to int.
     */
    private Integer sdkVersionCode = 1;
    private Integer screenWidth = 0;
    private Integer adCount = 0;
    private Integer sdkType = 0;
    private String adSize = null;
    private String appName = null;
    private Integer cpuCount = 0;
    private Integer storageSize = 0;
    private String packageName = null;
    private String uuid = null;
    private String model = null;
    private String requestTime = null;
    private String token = null;
    /**
     * carrier is the only Integer field here that starts at -1.
     */
    private Integer carrier = -1;
    private String resolution = null;
    private Integer battery = 0;
    private String brand = null;
    private String imsi = null;
    private String netTypeValue = null;
    private String language = null;
    private String timezone = null;
    private Integer platform = 1;
    private String channel = null;
    private String mac = null;
    private String appVer = null;
    private String serial = null;
    private String androidId = null;
    private String oaid = null;
    private Integer count = 0;
    /**
     * Defaults until set: scale 1.5, rationType 996, platform 1, sdkVersionCode 1.
     */
    private Double scale = 1.5d;
    private String cidValue = "";
    private String ipAddress = "";
    private Integer rationType = 996;

    public final String getAppId() {
        return this.appId;
    }

    public final void setAppId(String appId) {

        // new String yields a distinct object equal to the argument; a null appId throws
        // NullPointerException here, while the other String setters store null as given.
        this.appId = new String(appId);
    }

    public final Integer getScreenWidth() {
        return this.screenWidth;
    }

    /**
     * No range check: zero or negative widths are stored unchanged.
     */
    public final void setScreenWidth(Integer screenWidth) {
        this.screenWidth = screenWidth;
    }

    public final Integer getSdkVersionCode() {
        return this.sdkVersionCode;
    }

    public final void setSdkVersionCode(Integer sdkVersionCode) {
        this.sdkVersionCode = sdkVersionCode;
    }

    public final Integer getAdCount() {
        return this.adCount;
    }

    public final void setAdCount(Integer adCount) {
        this.adCount = adCount;
    }

    public final Integer getSdkType() {
        return this.sdkType;
    }

    public final void setSdkType(Integer sdkType) {
        this.sdkType = sdkType;
    }

    public final String getAdSize() {
        return this.adSize;
    }

    public final void setAdSize(String adSize) {
        this.adSize = adSize;
    }

    public final String getAppName() {
        return this.appName;
    }

    public final void setAppName(String appName) {
        this.appName = appName;
    }

    public final Integer getCpuCount() {
        return this.cpuCount;
    }

    public final void setCpuCount(Integer cpuCount) {
        this.cpuCount = cpuCount;
    }

    public final Integer getStorageSize() {
        return this.storageSize;
    }

    public final void setStorageSize(Integer storageSize) {
        this.storageSize = storageSize;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public final String getUuid() {
        return this.uuid;
    }

    public final void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public final String getModel() {
        return this.model;
    }

    public final void setModel(String model) {
        this.model = model;
    }

    public final String getTime() {
        return this.requestTime;
    }

    /**
     * Stores the string as given; no date or time format is checked or parsed.
     */
    public final void setTime(String requestTime) {
        this.requestTime = requestTime;
    }

    public final String getToken() {
        return this.token;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final Integer getCarrier() {
        return this.carrier;
    }

    public final void setCarrier(Integer carrier) {
        this.carrier = carrier;
    }

    public final String getResolution() {
        return this.resolution;
    }

    public final void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public final Integer getPlatform() {
        return this.platform;
    }

    public final void setPlatform(Integer platform) {
        this.platform = platform;
    }

    public final String getTimezone() {
        return this.timezone;
    }

    public final void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public final String getLanguage() {
        return this.language;
    }

    public final void setLanguage(String language) {
        this.language = language;
    }

    public final String getNetType() {
        return this.netTypeValue;
    }

    /**
     * Stored into netTypeValue unchanged, with no check on its contents.
     */
    public final void setNetType(String netType) {
        this.netTypeValue = netType;
    }

    public final String getImsi() {
        return this.imsi;
    }

    public final void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public final String getBrand() {
        return this.brand;
    }

    public final void setBrand(String brand) {
        this.brand = brand;
    }

    public final Integer getBattery() {
        return this.battery;
    }

    /**
     * Stored unchanged; no range is applied to the value.
     */
    public final void setBattery(Integer battery) {
        this.battery = battery;
    }

    public final String getAndroidId() {
        return this.androidId;
    }

    public final void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public final String getSerial() {
        return this.serial;
    }

    public final void setSerial(String serial) {
        this.serial = serial;
    }

    public final String getOaid() {
        return oaid;
    }

    public final void setOaid(String oaid) {
        this.oaid = oaid;
    }

    /**
     * Nothing is read from value, so passing null raises no exception and no field changes.
     */
    public final void setReserved1(Integer value) {
        // Value is not stored.
    }

    public final Double getScale() {
        return scale;
    }

    /**
     * A null scale is stored as is; getScale then returns null instead of the 1.5 default.
     */
    public final void setScale(Double scale) {
        this.scale = scale;
    }

    public final Integer getCount() {
        return count;
    }

    public final void setCount(Integer count) {
        this.count = count;
    }

    public final void setReserved2(Integer value) {
        // Value is not stored.
    }

    public final void setReserved3(Integer value) {
        // Value is not stored.
    }


    public final String getChannel() {
        return channel;
    }

    public final void setChannel(String channel) {
        this.channel = channel;
    }

    public final String getAppVer() {
        return appVer;
    }

    public final void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public final String getMac() {
        return mac;
    }

    public final void setMac(String mac) {
        this.mac = mac;
    }

    public final String getCid() {
        return cidValue;
    }

    /**
     * Setting null replaces the empty-string default, so getCid can then return null.
     */
    public final void setCid(String cid) {
        cidValue = cid;
    }

    public final String getIpAddress() {
        return ipAddress;
    }

    /**
     * Like setCid, a null argument replaces the empty-string default and later reads return null.
     */
    public final void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public final Integer getRationType() {
        return rationType;
    }

    /**
     * Replaces the 996 default; no range or allowed set of values is checked.
     */
    public final void setRationType(Integer rationType) {
        this.rationType = rationType;
    }
}
