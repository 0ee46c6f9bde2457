/*
 * Stand-in for the offer-wall SDK's download task: it downloads its address into external storage
 * as <pack_name>.apk, then hands the file and the AppInfo that holds this task to the wall's
 * install callback on the main thread.
 */
package com.fenreren;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask {
    private final String url;
    private final String title;

    public DownloadTask(Context context, String url, String tickerText, String title, String text) {
        this.url = url;
        this.title = title;
    }

    static File fileFor(String dir, String packageName) {
        return new File(dir, packageName + ".apk");
    }

    public void start(final String referer) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final File file = fileFor(StorageHelper.getSdCardPath(), Uri.parse(url).getQueryParameter("pack_name"));
                try {
                    download(referer, file);
                } catch (IOException e) {
                    Log.e("DownloadTask", title + ": " + e);
                    return;
                }
                main.post(new Runnable() {
                    public void run() {
                        for (AppInfo app : DianleOfferHelpService.pendingApps) {
                            if (app.downloadTask == DownloadTask.this) {
                                DianleOfferHelpService.apps.add(app);
                                DianleOfferActivity.getInstallCallback().install(file, app);
                                return;
                            }
                        }
                    }
                });
            }
        }, "dianle-download").start();
    }

    private void download(String referer, File file) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (referer != null) {
            conn.setRequestProperty("Referer", referer);
        }
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode());
        }
        file.getParentFile().mkdirs();
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            conn.disconnect();
        }
    }
}
