/*
 * Stand-in for the offer-wall SDK's page loader: the wall page's address is the setting
 * dianle.wall.url (a Java system property), which points at this machine.
 */
package com.fenreren;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

public class OfferLoader {
    private static OfferLoader instance;

    private volatile String wallUrl;

    public static synchronized OfferLoader getInstance(Context context) {
        if (instance == null) {
            instance = new OfferLoader();
        }
        return instance;
    }

    public void prepare() {
        wallUrl = System.getProperty("dianle.wall.url", "http://localhost:8080/offers.html");
    }

    public void load(WebView webView, Activity activity) {
        if (wallUrl == null) {
            prepare();
        }
        webView.loadUrl(wallUrl);
    }
}
