package com.privanex.weibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * Keeps the access token and its expiry time in the preferences named
 * WeiboConfig.PREFERENCES_NAME.
 */
public class AccessTokenKeeper {
	private static final String KEY_TOKEN = "token";
	private static final String KEY_EXPIRES_TIME = "expiresTime";

	/**
	 * Replaces both kept values. commit() writes before it returns, so a readAccessToken() right
	 * after sees this token.
	 */
	public static void keepAccessToken(Context context, Oauth2AccessToken token) {
		// Same preferences name and mode as readAccessToken(); the two must change together.
		SharedPreferences pref = context.getSharedPreferences(WeiboConfig.PREFERENCES_NAME, Context.MODE_PRIVATE);
		pref.edit().putString(KEY_TOKEN, token.getToken())
				.putLong(KEY_EXPIRES_TIME, token.getExpiresTime()).commit();
	}

	/**
	 * Never null: with nothing kept, the token is empty and not a valid session.
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(WeiboConfig.PREFERENCES_NAME, Context.MODE_PRIVATE);
		Oauth2AccessToken token = new Oauth2AccessToken();
		token.setToken(pref.getString(KEY_TOKEN, ""));
		token.setExpiresTime(pref.getLong(KEY_EXPIRES_TIME, 0));
		return token;
	}
}
