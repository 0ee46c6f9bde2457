package com.telsavo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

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

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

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
        AtomicLong soundBytes = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> soundBytes.addAndGet(data.length));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashScreen.class.getName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        System.out.println("started " + splash.getLocalClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("coins saved: " + splash.getSharedPreferences("data", Activity.MODE_PRIVATE).getFloat("costs", -1));

        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null || !Main.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("the splash started no game: " + next);
        }
        ActivityController<Main> game = Robolectric.buildActivity(Main.class, next).setup();
        System.out.println("started " + game.get().getLocalClassName() + " (splash finishing: " + splash.isFinishing() + ")");

        GMSurface surface = game.get().findViewById(R.id.gmsurface);
        ScreenHolder holder = ScreenHolder.show(surface, Main.dm.widthPixels, Main.dm.heightPixels);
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
}
