/*
 * Constants for Weibo login: app key, redirect URL, preferences name and a debug flag.
 */
package com.privanex.weibo;

public class WeiboConfig {
	static final String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";
	static final String REDIRECT_URL = "http://www.sina.com";
	static final String PREFERENCES_NAME = "weibo_data";
	public static final boolean WEIBO_DEBUG = false;
}
