/*
 * Stand-in for the Weibo SDK's Weibo class (a sign-in service that no registry serves): it holds
 * the app key and redirect address that the sign-in is asked for.
 */
package com.weibo.sdk.android;

public class Weibo {
    public final String appKey;
    public final String redirectUrl;

    private Weibo(String appKey, String redirectUrl) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
    }

    public static Weibo getInstance(String appKey, String redirectUrl) {
        return new Weibo(appKey, redirectUrl);
    }
}
