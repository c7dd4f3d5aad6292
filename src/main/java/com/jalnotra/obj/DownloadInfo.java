/*
 * Serializable record of one download: source URL, app and package names, file name, a File handle
 * and three arrays of paths, each set and read through plain accessors. Only setFile changes the
 * stored File; attachFile leaves the object as it was.
 */
package com.jalnotra.obj;

import java.io.File;
import java.io.Serializable;

public final class DownloadInfo implements Serializable {
    private String fileName = null;
    private String packageName = null;
    private String appName = null;
    private String downUrl = null;
    private File file = null;
    /**
     * The path arrays have no initializer and stay null until set; setters keep the caller's
     * array, so later writes into it show through the getters.
     */
    private String[] apkPaths;
    private String[] obbPaths;
    private String[] dataPaths;

    public final String[] getApkPaths() {
        return this.apkPaths;
    }

    public final void setApkPaths(String[] apkPaths) {
        this.apkPaths = apkPaths;
    }

    public final String[] getObbPaths() {
        return this.obbPaths;
    }

    public final void setObbPaths(String[] obbPaths) {
        this.obbPaths = obbPaths;
    }

    public final String[] getDataPaths() {
        return dataPaths;
    }

    public final void setDataPaths(String[] dataPaths) {
        this.dataPaths = dataPaths;
    }

    public final String getAppName() {
        return appName;
    }

    public final void setAppName(String appName) {
        this.appName = appName;
    }

    public final String getDownUrl() {
        return downUrl;
    }

    public final void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }

    public final void attachFile(File file) {
        // The file is not stored; see setFile.
    }

    public final String getFileName() {
        return fileName;
    }

    public final void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Returns null until setFile has been called; attachFile does not affect the result.
     */
    public final File getFile() {
        return file;
    }

    public final void setFile(File file) {
        this.file = file;
    }
}
