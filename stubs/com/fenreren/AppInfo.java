/*
 * Stand-in for the offer-wall SDK's record of one offered app, read from a wall link.
 */
package com.fenreren;

import android.content.Context;

import java.io.File;

public class AppInfo {
    public String packageName;
    public String adId;
    public String url;
    /** The link that downloads the app; it starts as the wall link. */
    public String signInUrl;
    public int activeTime;
    /** "1" once this offer can earn nothing more. */
    public String status;
    public String addShortCut;
    public String name;
    public String installNotice;
    public String notice;
    public String useType;
    /** 0 while the trial is unfinished, 1 once its points were added, 2 once that was told. */
    public int type;
    /** 9 for a sign-in offer. */
    public int kind;
    public int state;
    public long startTime;
    public long lastTime;
    public DownloadTask downloadTask;

    public AppInfo(Context context, String packageName, String adId, String url, int activeTime,
            String status, String addShortCut) {
        this.packageName = packageName;
        this.adId = adId;
        this.url = url;
        this.signInUrl = url;
        this.activeTime = activeTime;
        this.status = status;
        this.addShortCut = addShortCut;
    }

    /**
     * True once the app's package file has been downloaded.
     */
    public boolean isReady() {
        String path = StorageHelper.getSdCardPath();
        return path != null && DownloadTask.fileFor(path, packageName).exists();
    }
}
