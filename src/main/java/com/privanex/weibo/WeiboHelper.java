/*
 * Wraps the Weibo SDK's single sign-on flow for one activity. A factory method builds the helper
 * with the default or a given app key and redirect URL, authorize() starts login, and the activity
 * must forward onActivityResult so the SSO handler can finish and notify the listener. A token
 * taken from the result bundle or read through AccessTokenKeeper is kept only when its session is
 * valid. The last valid token is cached for getAccessToken.
 */
package com.privanex.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.sso.SsoHandler;

public class WeiboHelper {
	private Activity mActivity;
	private WeiboAuthListener mAuthListener;
	private SsoHandler mSsoHandler;
	private Oauth2AccessToken mAccessToken;

	/**
	 * The field initializer runs before either constructor body, so the key-and-redirect
	 * constructor calls getInstance twice, the second time with its own values, before it builds
	 * the handler.
	 */
	private Weibo mWeibo = Weibo.getInstance(WeiboConfig.CONSUMER_KEY, WeiboConfig.REDIRECT_URL);

	private WeiboHelper(Activity activity, WeiboAuthListener authListener) {
		mActivity = activity;
		mAuthListener = authListener;
		mSsoHandler = new SsoHandler(mActivity, mWeibo);
	}

	private WeiboHelper(Activity activity, WeiboAuthListener authListener,
			String key, String redirectUrl) {
		mWeibo = Weibo.getInstance(key, redirectUrl);
		mActivity = activity;
		mAuthListener = authListener;
		mSsoHandler = new SsoHandler(mActivity, mWeibo);
	}

	public static WeiboHelper getDefaultWeiboHelper(Activity activity,
			WeiboAuthListener authListener) {
		return new WeiboHelper(activity, authListener);
	}

	public static WeiboHelper getWeiboHelper(Activity activity,
			WeiboAuthListener authListener, String key, String redirectUrl) {
		return new WeiboHelper(activity, authListener, key, redirectUrl);
	}

	public void authorize() {
		mSsoHandler.authorize(mAuthListener);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Returns null when the bundle's token is not session-valid, leaving the cached token and
	 * storage unchanged; the bundle must be non-null.
	 */
	public Oauth2AccessToken keepTokenFromBundle(Bundle values) {
		String token = values.getString("access_token");
		String expires_in = values.getString("expires_in");
		Oauth2AccessToken accessToken = new Oauth2AccessToken(token, expires_in);
		if (accessToken.isSessionValid()) {
			this.mAccessToken = accessToken;
			AccessTokenKeeper.keepAccessToken(mActivity, mAccessToken);
			return mAccessToken;
		} else {
			return null;
		}
	}

	public Oauth2AccessToken readLocalAccessToken() {
		Oauth2AccessToken accessToken = AccessTokenKeeper
				.readAccessToken(mActivity);
		if (accessToken.isSessionValid()) {
			this.mAccessToken = accessToken;
			return mAccessToken;
		} else {
			return null;
		}
	}

	public Oauth2AccessToken getAccessToken() {
		return mAccessToken;
	}

}
