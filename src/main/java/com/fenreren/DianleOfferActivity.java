/*
 * Shows an offer wall page in a WebView and turns taps on offer links and download requests into
 * actions: dialing, launching an installed app, recording it for tracking, or starting a download
 * and queueing the app. onCreate checks permissions once per process and starts loader preparation
 * on a background thread. It then builds the layout and loads either an http(s) URL passed in the
 * intent extras or the loader's page. Link query parameters are parsed into AppInfo records, which
 * go into lists held by DianleOfferHelpService. Static state (currentActivity, toastHandler,
 * installCallback, the service flag) is shared with other classes, so toasts and installs act on
 * the most recently created instance.
 */
package com.fenreren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * 积分墙界面.
 */
public class DianleOfferActivity extends Activity {

	private ProgressBar progressBar;
	private OfferLoader offerLoader = null;
	private WebView webView = null;
	/**
	 * Set in every onCreate to the newest instance; toastHandler, parseAppInfo and installApk all
	 * read it, so they act on whichever screen was created last.
	 */
	static Activity currentActivity;
	private RelativeLayout rootLayout = null;
	private final String wtaiPrefix = "wtai://wp/mc;";
	/**
	 * Reaching this link, by a tap or as a page start, closes the screen unless the points dialog
	 * is shown instead.
	 */
	private final String returnUrl = "dianjoy:return";

	/**
	 * Static and set to 1 before InitTask starts, so the task runs only on the first onCreate in
	 * the process.
	 */
	private static int sdkInitFlag = 0;
	private static InstallCallback installCallback;
	/**
	 * Set to true just before the help service is first started from either the link handler or
	 * the download listener, so later taps skip startService.
	 */
	private static boolean serviceCreated = false;
	String pointsName;
	boolean showMoney;
	/**
	 * Only ever set to true, when the balance callback reports zero; nothing in this class resets
	 * it.
	 */
	boolean zeroBalance;
	/**
	 * Cleared only after all five permissions pass, so a failed check repeats on every launch.
	 */
	private static boolean needPermissionCheck = true;
	/**
	 * Static and reset in each onCreate; true only when the page came from the currentPageUrl
	 * extra, which keeps the points dialog from showing.
	 */
	private static boolean loadedFromIntent;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = DianleOfferActivity.this;

		// The flag is static, so opening the screen again in the same process does not start a
		// second InitTask.
		if (sdkInitFlag == 0) {
			sdkInitFlag = 1;
			new InitTask(currentActivity).start();
		}

		if (needPermissionCheck) {
			// Lacking any one of the five permissions ends the activity before any layout is
			// built.
			if ((getPackageManager().checkPermission("android.permission.INTERNET", getPackageName()) != PackageManager.PERMISSION_GRANTED)
					|| (getPackageManager().checkPermission("android.permission.READ_PHONE_STATE", getPackageName()) != PackageManager.PERMISSION_GRANTED)
					|| (getPackageManager().checkPermission("android.permission.ACCESS_NETWORK_STATE", getPackageName()) != PackageManager.PERMISSION_GRANTED)
					|| (getPackageManager().checkPermission("android.permission.GET_TASKS", getPackageName()) != PackageManager.PERMISSION_GRANTED)
					|| (getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", getPackageName()) != PackageManager.PERMISSION_GRANTED)) {
				showToast("Dianle SDK 提醒您:\nAndroidManifest.xml里面权限设置不全\n\n请您查看最新的文档!");
				finish();
				return;
			}
			needPermissionCheck = false;
		}

		offerLoader = OfferLoader.getInstance(currentActivity);

		// prepare runs on its own thread so onCreate does not wait for it; load is called below
		// without waiting for it to finish.
		new Thread(new Runnable() {
			public void run() {
				offerLoader.prepare();
			}
		}).start();

		initLayout();
		// Must follow initLayout, because webView is created there.
		SettingHelper.configure(webView);

		loadedFromIntent = false;

		if (getIntent() != null) {
			Bundle b = getIntent().getExtras();
			if (b != null) {
				String s = b.getString("currentPageUrl");
				// Only http and https extras are loaded directly. A non-web URL, no such extra, no
				// extras or no intent all fall back to the loader's page.
				if (s != null && isWebUrl(s)) {
					webView.loadUrl(s);
					loadedFromIntent = true;
				} else {
					offerLoader.load(webView, currentActivity);
				}
			} else {
				offerLoader.load(webView, currentActivity);
			}
		} else {
			offerLoader.load(webView, currentActivity);
		}

		// Replaced on every onCreate, so getInstallCallback hands out a callback bound to the
		// newest instance.
		installCallback = new InstallCallback() {

			@Override
			public void install(File file, AppInfo app) {
				DianleOfferActivity.this.installApk(file, app);
			}

			@Override
			public void startIntent(Intent intent) {
				DianleOfferActivity.this.startIntent(intent);
			}
		};

		// Resets the flag that shouldShowPointsDialog checks, which makes the dialog possible
		// again for this screen.
		PrefsHelper.getInstance(DianleOfferActivity.this).putString("is_add_point_just_now", "false");

		// Asynchronous: until success arrives, pointsName stays null and zeroBalance false, and a
		// failure leaves both untouched.
		Dianle.getTotalMoney(new GetTotalMoneyListener() {

			@Override
			public void getTotalMoneySuccessed(String name, long totalMoney) {
				if (totalMoney == 0) {
					zeroBalance = true;
				}

				pointsName = name;
			}

			@Override
			public void getTotalMoneyFailed(String string) {
			}
		});
	}

	private static boolean isWebUrl(String url) {
		String scheme = Uri.parse(url).getScheme();
		return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
	}

	@Override
	protected final void onResume() {
		super.onResume();
		WebView.enablePlatformNotifications();
	}

	@Override
	protected final void onRestart() {
		super.onRestart();

		// On return to the screen, each tracked app whose status is not "1" may show a notice.
		// Type 0 shows the server's notice, or a fallback chosen by whether cate was "注册". Type 1
		// is moved to 2 before its success notice, so that notice appears once.
		if (!DianleOfferHelpService.apps.isEmpty()) {
			for (final AppInfo app : DianleOfferHelpService.apps) {
				if (!(app.status).equals("1")) {
					if (app.type == 0) {
						String notice = app.notice;
						if (notice == null || (notice.trim()).equals("")) {
							if (app.useType != null && app.useType.equals("注册")) {
								notice = "温馨提示：" + app.name + "试用未完成，请点击" + app.name + "注册以获得积分！ ";
							} else {
								notice = "温馨提示：" + app.name + "试用未完成，请点击" + app.name + "继续体验30秒以获得积分 ！";
							}
						}

						showNotice(notice, 2);
					}

					if (app.type == 1) {
						app.type = 2;
						String notice = app.name + "加分成功！";
						showNotice(notice, 2);
					}
				}
			}
		}

		SettingHelper.configure(webView);
		// The page is reloaded on every restart so it reflects progress made while away.
		offerLoader.load(webView, currentActivity);
	}

	void showNotice(String notice, int seconds) {
		new NoticeToast(this, toastHandler).show(notice, seconds);
	}

	/**
	 * Builds a full-size WebView with a centered progress bar over it, sets the result as the
	 * content view, and wires the key, navigation and download handlers.
	 */
	final RelativeLayout initLayout() {
		rootLayout = new RelativeLayout(currentActivity);
		rootLayout.setVisibility(View.VISIBLE);

		webView = new WebView(currentActivity);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootLayout.addView(webView, params);

		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		progressBar.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(rl);
		rootLayout.addView(progressBar);

		setContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setFocusable(true);
		// The cache is cleared each time the layout is built, so offer pages are fetched fresh.
		webView.clearCache(true);
		webView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back steps through WebView history first. At the start of history the key is
				// consumed only if the points dialog was shown; returning false lets the activity
				// handle back as usual.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
					if (webView.canGoBack()) {
						webView.goBack();
						return true;
					} else {
						return shouldShowPointsDialog();
					}
				}

				return false;
			}
		});
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// The negative button of the dialog is what finishes the screen when the dialog is
				// shown.
				if (url.equals(returnUrl)) {
					boolean result = shouldShowPointsDialog();
					if (!result) {
						DianleOfferActivity.this.finish();
					}
					return true;
				}

				if (url.startsWith(wtaiPrefix)) {

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + url.substring(wtaiPrefix.length())));
					DianleOfferActivity.this.startActivity(intent);
					return true;
				}
				// The help service starts lazily on the first link that is neither the return link
				// nor a dial link.
				if (!DianleOfferActivity.isServiceCreated()) {
					DianleOfferActivity.setServiceCreated(true);
					Intent intent = new Intent(DianleOfferActivity.this, Dianle.helpServiceClass);
					startService(intent);
				}

				// Every other link, plain pages included, is parsed into an AppInfo. When no
				// launchable package matches, only sign-in links are handled here; the rest get
				// default WebView loading.
				AppInfo app = buildAppFromUrl(url);
				String pn = app.packageName;
				final Intent localIntent = currentActivity.getPackageManager().getLaunchIntentForPackage(pn);

				if (localIntent != null) {
					// Sign-in link for an installed app: the state and timestamps are recorded and
					// saved to installedApps before the app is launched.
					if (app.kind == 9) {
						app.url = url;
						app.state = 5;
						app.startTime = System.currentTimeMillis();
						app.lastTime = app.startTime;
						RecordHelper.save(app, DianleOfferHelpService.installedApps);
						Toast.makeText(DianleOfferActivity.this, "使用" + app.name + "30秒获得签到奖励", 3000).show();
						currentActivity.startActivity(localIntent);
						return true;
					}

					if (PackageTracker.getSetupPackages().contains(pn)) {
						app.lastTime = System.currentTimeMillis();

						// j counts existing entries for this package, so an app from the setup
						// list is added and marked at most once.
						int j = 0;
						for (AppInfo info : DianleOfferHelpService.installedApps) {
							if (info.packageName.equals(app.packageName)) {
								j++;
							}
						}
						if (j <= 0) {
							DianleOfferHelpService.installedApps.add(app);
							PackageTracker.markPackage(app.packageName);
						}

						currentActivity.startActivity(localIntent);
						return true;
					} else {
						currentActivity.startActivity(localIntent);
						return true;
					}
				} else {
					if (app.kind == 9) {
						String path = StorageHelper.getSdCardPath();
						if (path == null) {
							showToast("无SD卡！");
							return true;
						}

						String msg = app.name + "已卸载，请重新安装，签到以获取奖励！";
						Toast.makeText(DianleOfferActivity.this, msg, Toast.LENGTH_SHORT).show();

						if (!app.isReady()) {
							String sign_in_url = app.signInUrl;
							// A sign-in URL is rewritten into a download URL, e.g.
							// ".../seconds.php?name_pack=a.b" becomes
							// ".../download.php?pack_name=a.b".
							sign_in_url = sign_in_url.replace("seconds.php", "download.php");
							sign_in_url = sign_in_url.replace("name_pack=", "pack_name=");
							app.signInUrl = sign_in_url;
							app.downloadTask = new DownloadTask(DianleOfferActivity.this, app.signInUrl, app.name + ",准备下载!", app.name, "准备下载! ");
							app.downloadTask.start(webView.getUrl());
						}
						// The app is queued whether or not a new download was started.
						DianleOfferHelpService.pendingApps.add(app);
						return true;
					} else {
						return super.shouldOverrideUrlLoading(view, url);
					}
				}
			}

			@Override
			public final void onPageStarted(WebView view, String url, Bitmap favicon) {
				// If the return link arrives here as a page start, the screen closes rather than
				// showing the spinner.
				if (url.equals(returnUrl)) {
					DianleOfferActivity.this.finish();
				} else {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.bringToFront();

					// A non-empty "setups" query parameter on any started page replaces the
					// package list PackageTracker compares against.
					String setups = parseUrlParams(url).get("setups");
					if (setups != null && !setups.equals("")) {
						PackageTracker.setSetupPackages(setups);
					}
				}
			}

			@Override
			public final void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// The WebView is hidden, not removed, and the message and buttons are laid over it
				// in rootLayout.
				showNetworkError();
				view.setVisibility(View.INVISIBLE);
			}
		});
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String downUrl, String userAgent, String contentDisposition, String mimetype, long contentLength) {

				try {
					String path = StorageHelper.getSdCardPath();
					if (path == null) {
						showToast("无SD卡！");
						return;
					}

					if (!DianleOfferActivity.isServiceCreated()) {
						DianleOfferActivity.setServiceCreated(true);
						Intent intent = new Intent(DianleOfferActivity.this, Dianle.helpServiceClass);
						startService(intent);
					}

					AppInfo app = buildAppFromUrl(downUrl);
					String pn = app.packageName;
					String AD_ID = app.adId;

					final Intent intent = currentActivity.getPackageManager().getLaunchIntentForPackage(pn);
					if (intent != null) {
						if (PackageTracker.getSetupPackages().contains(pn)) {
							app.lastTime = System.currentTimeMillis();

							int j = 0;
							for (AppInfo info : DianleOfferHelpService.installedApps) {
								if (info.packageName.equals(app.packageName)) {
									j++;
								}
							}
							if (j <= 0) {
								DianleOfferHelpService.installedApps.add(app);
								PackageTracker.markPackage(app.packageName);
							}

							currentActivity.startActivity(intent);
						} else {
							currentActivity.startActivity(intent);
						}

						return;
					} else {
						// A second request for the same ad id only shows a toast. The id is added
						// before the download starts, so a failing download still blocks retries
						// in this process.
						if (DianleOfferHelpService.downloadedIds.contains(AD_ID)) {
							showToast(app.name + " 已加入下载任务中或已下载完成！");
							return;
						}

						DianleOfferHelpService.downloadedIds.add(AD_ID);

						showToast(app.name + "已加入下载队列...请稍候...");
						PackageTracker.markPackage(app.packageName);

						app.downloadTask = new DownloadTask(DianleOfferActivity.this, app.signInUrl, app.name + ",准备下载!", app.name, "准备下载! ");
						app.downloadTask.start(webView.getUrl());
						DianleOfferHelpService.pendingApps.add(app);
					}
				} catch (Exception e) {
				}
			}
		});

		return rootLayout;
	}

	/**
	 * Returns true, after showing the dialog, only when all four hold: no points just added, zero
	 * balance, the show-money preference is "true", and the page did not come from the intent.
	 * Once showMoney is set it stays true.
	 */
	private boolean shouldShowPointsDialog() {
		boolean shouldFinish = false;

		String isShowPoint = PrefsHelper.getInstance(DianleOfferActivity.this).getString("is_show_money_key", "false");
		if (isShowPoint != null && isShowPoint.equals("true")) {
			showMoney = true;
		}

		String justNow = PrefsHelper.getInstance(DianleOfferActivity.this).getString("is_add_point_just_now", "false");

		if ((justNow == null || !justNow.equals("true")) && zeroBalance && showMoney && !loadedFromIntent) {
			showMoneyDialog(DianleOfferActivity.this);
			shouldFinish = true;
		}

		return shouldFinish;
	}

	/**
	 * The positive button only dismisses the dialog, leaving the wall open; the negative one
	 * finishes the activity.
	 */
	final void showMoneyDialog(Context context) {
		new AlertDialog.Builder(context).setMessage("免费下载应用就可以获得" + pointsName + "，您不再看看吗?")
				.setPositiveButton("好的，我再看看", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				}).setNegativeButton("不了，谢谢", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DianleOfferActivity.this.finish();
					}
				}).show();
	}

	/**
	 * Any URL containing "seconds.php?" is a sign-in link: its package is read from name_pack and
	 * kind is set to 9. Other URLs read pack_name.
	 */
	private AppInfo buildAppFromUrl(String url) {
		AppInfo app;

		if (url.contains("seconds.php?")) {
			app = parseAppInfo(url, 1);
			app.kind = 9;
		} else {
			app = parseAppInfo(url, 0);
		}

		return app;
	}

	private AppInfo parseAppInfo(String url, int flag) {
		HashMap<String, String> map = parseUrlParams(url);
		// missing keys become the text "null"; for the two tips that is cleared below, like "00"
		String packName = String.valueOf(map.get(flag == 1 ? "name_pack" : "pack_name"));
		String AD_ID = String.valueOf(map.get("ad_id"));
		String active_time = String.valueOf(map.get("active_time"));
		String canGivePoint = String.valueOf(map.get("down"));
		String addShortCut = String.valueOf(map.get("add_kj"));
		String name_zh = String.valueOf(map.get("ad_name"));
		String install_notice = String.valueOf(map.get("setup_tips"));
		String inefficacy_notice = String.valueOf(map.get("befour_tips"));
		String efficacy_use_type = String.valueOf(map.get("cate"));

		// All four decodes share one try, so a failure leaves that value and the later ones
		// undecoded; "a+b" would decode to "a b".
		try {
			name_zh = URLDecoder.decode(name_zh, "utf-8");
			inefficacy_notice = URLDecoder.decode(inefficacy_notice, "utf-8");
			install_notice = URLDecoder.decode(install_notice, "utf-8");
			efficacy_use_type = URLDecoder.decode(efficacy_use_type, "utf-8");
		} catch (Exception ex) {
		}

		if (install_notice != null && (install_notice.equals("00") || install_notice.equals("null"))) {
			install_notice = null;
		}

		if (inefficacy_notice != null && (inefficacy_notice.equals("00") || inefficacy_notice.equals("null"))) {
			inefficacy_notice = null;
		}

		int activeTime = 0;
		// active_time is never null here because of String.valueOf; a missing or non-numeric value
		// leaves 0, while "30" gives 30.
		if (active_time != null) {
			try {
				activeTime = Integer.parseInt(active_time);
			} catch (NumberFormatException nfe) {
			}
		}

		AppInfo app = new AppInfo(this, packName, AD_ID, url, activeTime, canGivePoint, addShortCut);
		app.name = name_zh;
		app.installNotice = install_notice;
		app.notice = inefficacy_notice;
		app.useType = efficacy_use_type;

		return app;
	}

	/**
	 * Adds a centered message, a bottom-left back button that finishes the screen, and a
	 * bottom-right button that opens settings.
	 */
	final void showNetworkError() {
		TextView tV = new TextView(currentActivity);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.CENTER_IN_PARENT);
		tV.setText("网络连接失败，请查看网络设置!");
		rootLayout.addView(tV, p);

		Button bt = new Button(currentActivity);
		RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		p1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bt.setText("  返  回  ");
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DianleOfferActivity.this.finish();
			}
		});
		rootLayout.addView(bt, p1);

		Button bt1 = new Button(currentActivity);
		RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		p2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		p2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		bt1.setText("修改设置");
		bt1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SettingHelper.openSettings(DianleOfferActivity.this);
			}
		});
		rootLayout.addView(bt1, p2);
	}

	private static HashMap<String, String> parseUrlParams(String getUrlString) {
		// Takes everything after the first "?"; with no "?", indexOf gives -1 and the sum is 0, so
		// the whole string is parsed.
		String newGetUrlString = getUrlString.substring(getUrlString.indexOf("?") + "?".length());
		String[] arr = newGetUrlString.split("&");
		HashMap<String, String> map = new HashMap<String, String>(20);
		for (String string : arr) {
			// For "a=1&b&c=x=y&a=2" the map becomes a:"2", b:"", c:"x": a key without "=" maps to
			// "", text after a second "=" is dropped, and later duplicates overwrite earlier ones.
			String[] kv = string.split("=");
			if (kv.length == 1) {
				map.put(kv[0], "");
				continue;
			}

			map.put(kv[0], kv[1]);
		}

		return map;
	}

	final void startIntent(Intent intent) {
		startActivity(intent);
	}

	/**
	 * Shows an install notice unless the app's status is "1", using the server's text or a
	 * fallback chosen by cate, then hands the file to the system package installer.
	 */
	private void installApk(File file, AppInfo app) {
		String notice = app.installNotice;
		if (!(app.status).equals("1")) {
			if (notice == null || (notice.trim()).equals("")) {
				if (app.useType != null && app.useType.equals("注册")) {
					notice = "温馨提示：请安装" + app.name + "，然后注册以获得积分 ！";
				} else {
					notice = "温馨提示：请安装" + app.name + "，然后体验30秒以获得积分！ ";
				}
			}

			showNotice(notice, 2);
		}

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		currentActivity.startActivity(intent);
	}

	/**
	 * Static, so any class can call it; the text travels in a message with what 7 and is shown by
	 * toastHandler.
	 */
	static void showToast(String string) {
		Bundle bundle = new Bundle();
		bundle.putString("toast", string);

		Message msg = new Message();
		msg.setData(bundle);
		msg.what = 7;
		toastHandler.sendMessageDelayed(msg, 0);
	}

	private static Handler toastHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 7:
				// currentActivity is read when the message is handled, so the toast uses whichever
				// instance is newest at that moment.
				Toast.makeText(currentActivity, msg.getData().getString("toast"), Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	@Override
	protected final void onStop() {
		super.onStop();
		// Pairs with enablePlatformNotifications in onResume.
		WebView.disablePlatformNotifications();
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		// Errors while tearing down the WebView are ignored so onDestroy always completes.
		try {
			if (webView != null) {
				webView.clearCache(true);
				webView.destroyDrawingCache();
				webView.destroy();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null until some instance has passed through onCreate.
	 */
	static InstallCallback getInstallCallback() {
		return installCallback;
	}

	/**
	 * Both accessors lock on the class, so the flag is read and written under the same lock.
	 */
	static final synchronized void setServiceCreated(boolean isServiceCreate) {
		serviceCreated = isServiceCreate;
	}

	static final synchronized boolean isServiceCreated() {
		return serviceCreated;
	}
}
