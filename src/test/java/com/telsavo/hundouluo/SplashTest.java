/*
 * Tests SplashScreen's timing and its coin balance, which is kept as the float costs in the data
 * preferences. A run with coins starts Main after three seconds, while a negative balance asks for
 * coins instead. Coins held in Dianle.serverBalance are moved into costs when the screen starts.
 */
package com.telsavo.hundouluo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.fenreren.Dianle;
import com.fenreren.DianleOfferActivity;
import com.zennofen.hundouluo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Before
    public void noCoinsOnTheWall() {
        // serverBalance is static, so each test starts with nothing held on the wall.
        Dianle.serverBalance = 0;
    }

    static SharedPreferences data() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("data", Activity.MODE_PRIVATE);
    }

    static String next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due; a value of 0 runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aFirstRunStartsTheGameAfterThreeSecondsWithTenCoins() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // After 2900 ms nothing has started; the 200 ms more pass the 3 s mark, when Main starts,
        // the splash finishes and a first run has stored 10 coins.
        idle(2900);
        assertNull(next());
        idle(200);
        assertEquals(Main.class.getName(), next());
        assertTrue(splash.get().isFinishing());
        assertEquals(10f, data().getFloat("costs", 0), 0);
    }

    @Test
    public void aTapOnTheCoinOpensTheWall() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        splash.findViewById(R.id.goldcoinView).performClick();
        assertEquals(DianleOfferActivity.class.getName(), next());
    }

    @Test
    public void coinsHeldOnTheWallAreAddedSpentAndSaved() {
        // The 5 stored plus the 7 held give 12, and the held balance drops to 0.
        data().edit().putFloat("costs", 5f).commit();
        Dianle.serverBalance = 7;
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertEquals(12f, data().getFloat("costs", 0), 0);
        assertEquals(0, Dianle.serverBalance);
    }

    @Test
    public void aNegativeBalanceAsksForCoins() {
        data().edit().putFloat("costs", -1f).commit();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // With costs at -1, the three seconds start nothing and a dialog shows; its negative
        // button opens the wall, and its positive button finishes the splash.
        idle(3000);
        assertNull(next());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(DianleOfferActivity.class.getName(), next());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void leavingBeforeThreeSecondsStartsNothingAlsoAfterAPauseAndResume() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // Even after a pause and resume, stopping at 1 s must cancel the start, so nothing has
        // started 5 s later.
        splash.pause().resume();
        idle(1000);
        splash.pause().stop();
        idle(5000);
        assertNull(next());
    }
}
