/*
 * Runs the app under Robolectric and reports mostly by printing; the one check is that the splash
 * starts Main. start() launches the splash as a launcher would and lets three seconds of looper
 * time pass. It then follows the started intent into Main, waits one real second and saves the
 * game surface's snapshot as a PNG. wall() serves a wall page from a local HTTP server and points
 * the wall's loader at it through a system property. It then opens the wall from the coin, replays
 * each link on the page and cycles the wall's lifecycle.
 */
package com.telsavo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;

import com.telsavo.hundouluo.Main;
import com.telsavo.hundouluo.SplashScreen;
import com.telsavo.media.GMSurface;
import com.zennofen.hundouluo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.fenreren.DianleOfferActivity;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part of the start: runs the app under Robolectric as a phone would, from the
 * launcher's intent on a landscape screen of 1280x720 pixels, and writes the game screen as shown
 * to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // A static listener that sums the bytes every AudioTrack writes, counting from before the
        // first activity exists.
        AtomicLong soundBytes = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> soundBytes.addAndGet(data.length));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashScreen.class.getName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        System.out.println("started " + splash.getLocalClassName());
        // Robolectric's main looper is paused, so work the splash posts with a delay runs only
        // when its clock moves. This advances the clock three seconds and runs all that falls due,
        // so the next activity can have been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("coins saved: " + splash.getSharedPreferences("data", Activity.MODE_PRIVATE).getFloat("costs", -1));

        // getNextStartedActivity hands out each started intent once and gives null when none is
        // left, so a second call would not see this one.
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null || !Main.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("the splash started no game: " + next);
        }
        ActivityController<Main> game = Robolectric.buildActivity(Main.class, next).setup();
        System.out.println("started " + game.get().getLocalClassName() + " (splash finishing: " + splash.isFinishing() + ")");

        GMSurface surface = game.get().findViewById(R.id.gmsurface);
        ScreenHolder holder = ScreenHolder.show(surface, Main.dm.widthPixels, Main.dm.heightPixels);
        // This is a real-time wait, not looper time. The printed frame and sound counts cover
        // roughly this second and vary from run to run.
        Thread.sleep(1000);
        Bitmap shown = holder.snapshot();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shown.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("frames posted in about 1 s: " + holder.posted.get());
        System.out.println("sound bytes written: " + soundBytes.get());
        System.out.println("screen " + shown.getWidth() + "x" + shown.getHeight() + " written to target/screen.png");

        surface.surfaceDestroyed(holder);
        game.pause().stop().destroy();
    }

    /**
     * A tap on the splash's coin opens the offer wall, whose page and download this host serves
     * on localhost; the host plays the browser's part for each link on the page.
     */
    @Test
    public void wall() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // There is one link for each case, replayed in this order. The pattern below matches only
        // <a href='...'> or <a download href='...'> with single quotes, so a link written any
        // other way is silently skipped.
        String page = "<a href='wtai://wp/mc;10086'>call</a>"
                + "<a href='" + base + "/ad.php?pack_name=com.example.game&ad_id=1&ad_name=Game&setup_tips=00&befour_tips=00'>open</a>"
                + "<a href='" + base + "/seconds.php?name_pack=com.example.game&ad_id=2&ad_name=Game&setup_tips=00&befour_tips=00'>sign in</a>"
                + "<a href='" + base + "/seconds.php?name_pack=com.example.gone&ad_id=3&ad_name=Gone&setup_tips=00&befour_tips=00'>sign in again</a>"
                + "<a href='" + base + "/more.html'>more</a>"
                + "<a download href='" + base + "/download.php?pack_name=com.example.new&ad_id=4&ad_name=New&setup_tips=00&befour_tips=00'>download</a>"
                + "<a href='dianjoy:return'>return</a>";
        // Any path ending in .html gets the page, both the wall and more.html. Every other path,
        // including the ad, sign-in and download links, gets the six bytes of "an apk".
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().endsWith(".html") ? page : "an apk").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // This must be set before the wall first loads. OfferLoader is a single instance that
        // reads the property only while its address is unset, so a later change in the same
        // process is not seen.
        System.setProperty("dianle.wall.url", base + "/offers.html");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only com.example.game gets a launcher activity, so the package manager reports it
        // installed and launchable. The two sign-in links differ just in that.
        ComponentName installed = new ComponentName("com.example.game", "com.example.game.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(installed);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(installed, launcher);

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        splash.findViewById(R.id.goldcoinView).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("coin tapped, started " + opened.getComponent().getClassName());
        ActivityController<DianleOfferActivity> wallScreen = Robolectric.buildActivity(DianleOfferActivity.class, opened).setup();
        DianleOfferActivity wall = wallScreen.get();
        splash.finish();
        FrameLayout content = wall.findViewById(android.R.id.content);
        // This relies on the WebView being the first child of the content's first child; a change
        // in the wall's layout breaks this cast.
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // Robolectric's WebView loads nothing and only records the address, so the page is fetched
        // below by hand.
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("wall loads " + url);
        Thread.sleep(200);

        String html;
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        WebViewClient client = shadowOf(web).getWebViewClient();
        Matcher link = Pattern.compile("<a (download )?href='([^']*)'>([^<]*)</a>").matcher(html);
        while (link.find()) {
            ShadowToast.reset();
            String href = link.group(2);
            String what;
            if (link.group(1) != null) {
                // This plays the WebView's part for a download link; 6 is the length of the "an
                // apk" body the server sends.
                shadowOf(web).getDownloadListener().onDownloadStart(href, "", "", "application/vnd.android.package-archive", 6);
                Intent installer = null;
                // The download's result arrives through the main looper. This idles the looper
                // every 10 ms for up to 300 tries, about three seconds, and stops at the first
                // started activity; installer stays null if none comes.
                for (int i = 0; i < 300 && installer == null; i++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idle();
                    installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
                what = "downloaded, opens " + installer;
            } else {
                // True means the wall's client took the link itself; false means a WebView would
                // load it, which is printed as loading in the wall.
                boolean handled = client.shouldOverrideUrlLoading(web, href);
                Thread.sleep(300);
                shadowOf(Looper.getMainLooper()).idle();
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // The latest dialog may have been opened for an earlier link, so it is reported
                // only while it is still showing.
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                what = handled ? "handled, starts " + started : "loads in the wall";
                if (dialog != null && dialog.isShowing()) {
                    what += ", asks \"" + shadowOf(dialog).getMessage() + "\"";
                }
                what += wall.isFinishing() ? ", wall closes" : "";
            }
            System.out.println("link '" + link.group(3) + "': " + what + (ShadowToast.shownToastCount() > 0
                    ? ", toast \"" + ShadowToast.getTextOfLatestToast() + "\"" : ""));
        }
        ShadowToast.reset();
        // This takes the wall out and back the way Android does when the user leaves and returns,
        // so onRestart and the later callbacks run; the idle then runs what they posted.
        wallScreen.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("back on the wall: " + ShadowToast.shownToastCount() + " notices, the last \""
                + ShadowToast.getTextOfLatestToast() + "\"; the wall reloads " + shadowOf(web).getLastLoadedUrl());
        server.stop(0);
    }
}
