/*
 * Stand-in for the offer-wall SDK's help service: it holds the offer apps that the wall has
 * handed on (taken up, installed, waiting) and the ads already queued for download.
 */
package com.fenreren;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DianleOfferHelpService extends Service {
    public static final List<AppInfo> apps = new CopyOnWriteArrayList<AppInfo>();
    public static final List<AppInfo> installedApps = new CopyOnWriteArrayList<AppInfo>();
    public static final List<AppInfo> pendingApps = new CopyOnWriteArrayList<AppInfo>();
    public static final List<String> downloadedIds = new CopyOnWriteArrayList<String>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
