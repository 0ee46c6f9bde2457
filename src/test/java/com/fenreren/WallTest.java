/*
 * Drives the offer wall in Robolectric. Each test opens DianleOfferActivity, finds its WebView and
 * feeds it links, downloads, key presses, load errors or lifecycle steps through the WebView's
 * client, listeners or the activity controller. It then checks started intents, toasts, dialogs
 * and the static app lists of DianleOfferHelpService. Those lists, Dianle.serverBalance and the
 * setup packages are static, so they are reset before each test. The one test that serves a
 * download runs a local HTTP server, which is stopped after it.
 */
package com.fenreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WallTest {
    /**
     * The page the wall loads when its intent carries no currentPageUrl extra, as the first part
     * of the load test checks.
     */
    static final String WALL = "http://localhost:8080/offers.html";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * These hold the wall opened last by open(); a second call replaces them, and later client()
     * and back() calls then act on the new WebView.
     */
    ActivityController<DianleOfferActivity> controller;
    DianleOfferActivity wall;
    WebView webView;
    HttpServer server;

    @Before
    public void phone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // These are static and outlive a test, so they are cleared here; a balance of 0 is what
        // makes the load test expect zeroBalance.
        Dianle.serverBalance = 0;
        DianleOfferHelpService.apps.clear();
        DianleOfferHelpService.pendingApps.clear();
        DianleOfferHelpService.installedApps.clear();
        DianleOfferHelpService.downloadedIds.clear();
        PackageTracker.setSetupPackages("");
    }

    @After
    public void stopServer() {
        // Only the download test sets server; stop(0) closes it without waiting for open
        // exchanges.
        if (server != null) {
            server.stop(0);
        }
    }

    void open() {
        // setup() runs create, start and resume, so the page has already been requested when the
        // fields are read.
        controller = Robolectric.buildActivity(DianleOfferActivity.class).setup();
        wall = controller.get();
        webView = find(wall.getWindow().getDecorView(), WebView.class, null);
    }

    WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> T find(View view, Class<T> type, String text) {
        // The text is compared only when one is given, and then the view is cast to TextView, so a
        // text search must ask for a TextView type.
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) {
            return type.cast(view);
        }
        // A WebView is a ViewGroup, but its children are skipped, so the search stays among the
        // activity's own views around the page.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The back key as a phone's WebView hands it to its key listener. */
    void back() throws Exception {
        // Calls the wall's OnKeyListener directly through View's private listener holder, with one
        // ACTION_DOWN of the back key and no up event; with no listener set, this fails with a
        // NullPointerException.
        Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Object listeners = info.get(webView);
        Field onKey = listeners.getClass().getDeclaredField("mOnKeyListener");
        onKey.setAccessible(true);
        ((View.OnKeyListener) onKey.get(listeners)).onKey(webView, KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    void install(String packageName) {
        // Registers a launcher activity named after the package, so a launch intent for the
        // package resolves and the started intent's component carries that package.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void aMissingPermissionClosesTheWallWithAToast() throws Exception {
        // needPermissionCheck is static and private, so it is switched on through reflection; the
        // declared permissions are then cut to INTERNET alone.
        Field check = DianleOfferActivity.class.getDeclaredField("needPermissionCheck");
        check.setAccessible(true);
        check.set(null, true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
                new String[] {"android.permission.INTERNET"};
        open();
        // The looper is idled before the checks so work posted during start has run.
        idle();
        assertTrue(wall.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("权限设置不全"));
    }

    @Test
    public void theWallLoadsItsPageOrTheGivenOneAndReadsThePoints() {
        open();
        assertFalse(wall.isFinishing());
        assertEquals(WALL, shadowOf(webView).getLastLoadedUrl());
        assertEquals("游戏币", wall.pointsName);
        assertTrue(wall.zeroBalance);

        // A currentPageUrl extra replaces the default page; a second activity is built, and its
        // own WebView is searched.
        controller = Robolectric.buildActivity(DianleOfferActivity.class,
                new Intent().putExtra("currentPageUrl", "http://localhost:8080/page2.html")).setup();
        WebView other = find(controller.get().getWindow().getDecorView(), WebView.class, null);
        assertEquals("http://localhost:8080/page2.html", shadowOf(other).getLastLoadedUrl());
    }

    @Test
    public void eachKindOfWallLinkDoesItsWork() {
        install("com.example.game");
        install("com.example.daily");
        open();

        // A wtai call link is kept from the WebView and turned into a VIEW intent for tel: plus
        // the number after mc;.
        assertTrue(client().shouldOverrideUrlLoading(webView, "wtai://wp/mc;10086"));
        Intent dial = next();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // An ad.php link whose pack_name is installed launches that package.
        assertTrue(client().shouldOverrideUrlLoading(webView, "http://localhost:8080/ad.php?pack_name=com.example.game&ad_id=1"));
        assertEquals("com.example.game", next().getComponent().getPackageName());

        // A seconds.php link for an installed package is recorded in installedApps with kind 9,
        // state 5 and the link itself, and then the package is launched.
        String signIn = "http://localhost:8080/seconds.php?name_pack=com.example.daily&ad_id=2&ad_name=Daily";
        assertTrue(client().shouldOverrideUrlLoading(webView, signIn));
        AppInfo recorded = DianleOfferHelpService.installedApps.get(0);
        assertEquals(9, recorded.kind);
        assertEquals(5, recorded.state);
        assertEquals(signIn, recorded.url);
        assertEquals("com.example.daily", next().getComponent().getPackageName());

        // For a package that is not installed, the link is rewritten to download.php, with
        // name_pack renamed to pack_name and the other parameters kept. It is queued in
        // pendingApps with a download task, and a toast names the ad_name.
        assertTrue(client().shouldOverrideUrlLoading(webView, "http://localhost:8080/seconds.php?name_pack=com.example.gone&ad_id=3&ad_name=Gone"));
        AppInfo again = DianleOfferHelpService.pendingApps.get(0);
        assertEquals("http://localhost:8080/download.php?pack_name=com.example.gone&ad_id=3&ad_name=Gone", again.signInUrl);
        assertNotNull(again.downloadTask);
        assertEquals("Gone已卸载，请重新安装，签到以获取奖励！", ShadowToast.getTextOfLatestToast());

        // A plain page link returns false, so the WebView loads it itself.
        assertFalse(client().shouldOverrideUrlLoading(webView, "http://localhost:8080/more.html"));

        // A fresh wall opened with a balance of 5 finishes on dianjoy:return.
        Dianle.serverBalance = 5;
        open();
        assertTrue(client().shouldOverrideUrlLoading(webView, "dianjoy:return"));
        assertTrue(wall.isFinishing());
    }

    @Test
    public void aWallLinkGivesTheOfferAppsFields() {
        install("com.example.daily");
        open();
        // Traced field by field: ad_id=7 gives adId "7", active_time=30 gives activeTime 30 and
        // down=1 gives status "1". The percent-encoded ad_name and cate are decoded into name and
        // useType, setup_tips=00 leaves installNotice null, and befour_tips gives notice.
        client().shouldOverrideUrlLoading(webView, "http://localhost:8080/seconds.php?name_pack=com.example.daily"
                + "&ad_id=7&active_time=30&down=1&add_kj=0&ad_name=%E7%AD%BE%E5%88%B0&setup_tips=00&befour_tips=Try&cate=%E6%B3%A8%E5%86%8C");
        AppInfo app = DianleOfferHelpService.installedApps.get(0);
        assertEquals("com.example.daily", app.packageName);
        assertEquals("7", app.adId);
        assertEquals(30, app.activeTime);
        assertEquals("1", app.status);
        assertEquals("签到", app.name);
        assertNull(app.installNotice);
        assertEquals("Try", app.notice);
        assertEquals("注册", app.useType);
    }

    @Test
    public void aDownloadBecomesTheInstallNoticeAndTheInstaller() throws Exception {
        // Port 0 lets the system pick a free port. Every path answers with the six bytes of "PK
        // apk", so the file behind the installer intent can be compared with them.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "PK apk".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        open();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/download.php?pack_name=com.example.game&ad_id=4&ad_name=Game&setup_tips=00";
        // The listener gets the apk MIME type and a length of 6, matching the body.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "application/vnd.android.package-archive", 6);
        idle();
        assertEquals("Game已加入下载队列...请稍候...", ShadowToast.getTextOfLatestToast());

        Intent installer = null;
        // The download completes asynchronously, so the looper is idled every 10 ms, for about 3 s
        // at most, until an installer intent has started.
        for (int i = 0; i < 300 && installer == null; i++) {
            Thread.sleep(10);
            idle();
            installer = next();
        }
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The intent's data path is read back from disk and must hold exactly the served body.
        assertEquals("PK apk", new String(Files.readAllBytes(new File(installer.getData().getPath()).toPath()), "UTF-8"));
        assertEquals("温馨提示：请安装Game，然后体验30秒以获得积分！ ", ShadowToast.getTextOfLatestToast());

        // The same URL again, even with an empty MIME type, only brings the toast that the task is
        // queued or done.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "", 6);
        idle();
        assertEquals("Game 已加入下载任务中或已下载完成！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackOrAsksToStay() throws Exception {
        open();
        // The preference is stored before any back key, so the dialog check below runs with it in
        // place.
        PrefsHelper.getInstance(wall).putString("is_show_money_key", "true");
        shadowOf(webView).setCanGoBack(true);
        // While the page can go back, back calls goBack exactly once.
        back();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        back();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("免费下载应用就可以获得游戏币，您不再看看吗?", shadowOf(dialog).getMessage().toString());
        // The stay dialog's negative button is the one that closes the wall.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(wall.isFinishing());
    }

    @Test
    public void aLoadErrorShowsTheErrorWithItsTwoButtons() {
        open();
        // ERROR_CONNECT on the wall page makes the WebView INVISIBLE and shows the error text. The
        // two buttons are found by their exact text, spaces included.
        client().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", WALL);
        View root = wall.getWindow().getDecorView();
        assertNotNull(find(root, TextView.class, "网络连接失败，请查看网络设置!"));
        assertEquals(View.INVISIBLE, webView.getVisibility());
        find(root, TextView.class, "修改设置").performClick();
        // The settings button starts the wireless settings screen, and the back button finishes
        // the wall.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, next().getAction());
        find(root, TextView.class, "  返  回  ").performClick();
        assertTrue(wall.isFinishing());
    }

    @Test
    public void comingBackShowsTheOfferNotices() {
        open();
        // Two offers go into the static list: one with the default type and a paid one with type
        // 1. The 30 passed to each shows up in the trial's notice.
        AppInfo trial = new AppInfo(wall, "com.example.game", "5", WALL, 30, "0", "0");
        trial.name = "Game";
        AppInfo paid = new AppInfo(wall, "com.example.paid", "6", WALL, 30, "0", "0");
        paid.name = "Paid";
        paid.type = 1;
        DianleOfferHelpService.apps.add(trial);
        DianleOfferHelpService.apps.add(paid);
        // A full pause-to-resume cycle brings the wall back to the front. This shows a toast for
        // each offer and reloads the wall page.
        controller.pause().stop().restart().start().resume();
        idle();
        assertTrue(ShadowToast.showedToast("温馨提示：Game试用未完成，请点击Game继续体验30秒以获得积分 ！"));
        assertTrue(ShadowToast.showedToast("Paid加分成功！"));
        assertEquals(WALL, shadowOf(webView).getLastLoadedUrl());

        // After a reset, a second cycle shows no paid toast, so that notice is shown once.
        ShadowToast.reset();
        controller.pause().stop().restart().start().resume();
        idle();
        assertFalse(ShadowToast.showedToast("Paid加分成功！"));
    }
}
