/*
 * Runs the game screen end to end on a 1280x720 landscape screen. Setup creates Main, and
 * ScreenHolder.show gives the GMSurface its size, which starts the engine. The tests then feed
 * MotionEvents to the surface and poll, through libnes.Core, what the core received. The checks
 * cover the game file, posted frames, sound written to AudioTrack, the key bits for each control
 * and finger, and saving and loading.
 */
package com.telsavo.hundouluo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.telsavo.host.ScreenHolder;
import com.telsavo.media.GMSurface;
import com.telsavo.simulator.Engine;
import com.zennofen.hundouluo.R;

import libnes.Core;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The game screen as Main joins it, on a 1280x720 screen at 320 dpi, the surface shown as the
 * start shows it and touches given to GMSurface.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
    /**
     * These are the screen points of the controls in pixels: A, B and C lie near the lower right,
     * START and SELECT near the upper right, and the pad at the lower left.
     */
    static final int[] A = {1008, 608}, B = {1168, 608}, C = {1168, 448}, START = {1168, 96},
            SELECT = {1168, 179}, PAD = {160, 560};

    ActivityController<Main> controller;
    GMSurface surface;
    ScreenHolder holder;
    Engine engine;
    final AtomicReference<byte[]> lastSound = new AtomicReference<>();
    /**
     * lastSound keeps the last buffer written to any AudioTrack; ShadowAudioTrack holds listeners
     * statically, so this one is removed after each test.
     */
    final ShadowAudioTrack.OnAudioDataWrittenListener soundListener = (track, data, format) -> lastSound.set(data);

    @Before
    public void show() throws Exception {
        ShadowAudioTrack.addAudioDataListener(soundListener);
        controller = Robolectric.buildActivity(Main.class).setup();
        surface = controller.get().findViewById(R.id.gmsurface);
        holder = ScreenHolder.show(surface, 1280, 720);
        // mEngine is private in Main, so it is read through reflection.
        Field f = Main.class.getDeclaredField("mEngine");
        f.setAccessible(true);
        engine = (Engine) f.get(controller.get());
    }

    @After
    public void leave() {
        ShadowAudioTrack.removeAudioDataListener(soundListener);
        // ScreenHolder ignores callbacks, so the surface is told of its end directly, just as
        // show() told it of its start.
        surface.surfaceDestroyed(holder);
        controller.pause().stop().destroy();
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for about 3 s, then asserts once more, so a late success still passes
        // and a failure names what was awaited.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** One finger event: ids and points of every finger down, the acting one at index. */
    void touch(int action, int index, int[] ids, int[]... points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        // The acting finger's index goes into the action bits through ACTION_POINTER_INDEX_SHIFT,
        // as Android encodes POINTER_DOWN and POINTER_UP.
        int a = action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        surface.onTouchEvent(MotionEvent.obtain(0, 0, a, ids.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    void tap(int[] point) {
        touch(MotionEvent.ACTION_DOWN, 0, new int[] {0}, point);
    }

    void lift(int[] point) {
        touch(MotionEvent.ACTION_UP, 0, new int[] {0}, point);
    }

    void awaitKeys(int keys) throws InterruptedException {
        // The message reads the core's keys when it is built, before the wait, not at the failure.
        await("keys " + keys + ", core has " + Core.keys(), () -> Core.keys() == keys);
    }

    @Test
    public void theGameFileReachesTheCoreAndFramesAreDrawn() throws Exception {
        // The game path ends in files/hundouluo.nes. Its first four bytes, read as ISO-8859-1 so
        // that each byte is one char, must be NES followed by 0x1A.
        assertTrue(Core.file().endsWith("files" + File.separator + "hundouluo.nes"));
        assertEquals("NES\u001a", new String(Core.game(), 0, 4, "ISO-8859-1"));
        await("frames posted", () -> holder.posted.get() > 5);
        Bitmap shown = holder.snapshot();
        Set<Integer> colors = new HashSet<>();
        // Samples every 40th pixel, 32 columns by 18 rows, and needs more than 20 distinct colors
        // among them.
        for (int y = 0; y < 720; y += 40) {
            for (int x = 0; x < 1280; x += 40) {
                colors.add(shown.getPixel(x, y));
            }
        }
        assertTrue("a picture, not a blank screen", colors.size() > 20);
    }

    @Test
    public void theCanvasIsPostedAlsoWhileThereIsNoFrameBitmap() throws Exception {
        // mBitmap is nulled while the test holds the canvas. The render thread is kept out by
        // ScreenHolder's lock, so it cannot be halfway through drawing the bitmap.
        Field f = GMSurface.class.getDeclaredField("mBitmap");
        f.setAccessible(true);
        Object bitmap = f.get(surface);
        // Taken between two frames, as a size change takes it.
        Canvas canvas = holder.lockCanvas();
        f.set(surface, null);
        holder.unlockCanvasAndPost(canvas);
        // Counting starts after the test's own post, so only canvases the renderer posts without a
        // bitmap are counted.
        int posted = holder.posted.get();
        try {
            await("canvases posted without a frame", () -> holder.posted.get() > posted + 3);
        } finally {
            // The bitmap is put back even on failure, so later draws and teardown find it.
            f.set(surface, bitmap);
        }
    }

    @Test
    public void soundFramesReachTheAudioTrackAndMuteSilencesThem() throws Exception {
        // One sound frame is expected to be 735 bytes long.
        await("a sound frame", () -> lastSound.get() != null && lastSound.get().length == 735);
        engine.muteAudio(true);
        // Muting must turn the written buffers into bytes of 128 only, and unmuting must bring
        // back some other byte.
        await("silence", () -> allSilent(lastSound.get()));
        engine.muteAudio(false);
        await("sound again", () -> !allSilent(lastSound.get()));
    }

    static boolean allSilent(byte[] frame) {
        for (byte b : frame) {
            // Bytes are read unsigned, so 128 is compared as 0x80 and not as -128.
            if ((b & 0xFF) != 128) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void eachControlSetsItsKeysAndReleasesThem() throws Exception {
        int[][] controls = {A, B, C, START, SELECT};
        // C is expected to press A and B together; START and SELECT give 8 and 4.
        int[] keys = {Engine.KeyState.SNES_A_MASK, Engine.KeyState.SNES_B_MASK,
                Engine.KeyState.SNES_A_MASK | Engine.KeyState.SNES_B_MASK, 8, 4};
        for (int i = 0; i < controls.length; i++) {
            tap(controls[i]);
            awaitKeys(keys[i]);
            lift(controls[i]);
            awaitKeys(0);
        }
    }

    @Test
    public void thePadGivesEightDirections() throws Exception {
        // These are the bits expected for moves at 0, 45, …, 315 degrees, 100 px from the pad
        // centre. Since y grows downwards, 90 degrees lies below. Each diagonal is the OR of its
        // neighbours; for example, 45 degrees gives 0x80 | 0x20 = 0xA0.
        int[] bits = {0x80, 0xA0, 0x20, 0x60, 0x40, 0x50, 0x10, 0x90};
        tap(PAD);
        for (int i = 0; i < 8; i++) {
            double a = Math.toRadians(45 * i);
            touch(MotionEvent.ACTION_MOVE, 0, new int[] {0},
                    new int[] {PAD[0] + (int) (100 * Math.cos(a)), PAD[1] + (int) (100 * Math.sin(a))});
            awaitKeys(bits[i]);
        }
        lift(PAD);
        awaitKeys(0);
    }

    @Test
    public void thePadJumpsUnderAFreeTouchInTheLeftHalf() throws Exception {
        // The point 560,200 is in the left half and far from PAD. Moving 100 px right from it
        // gives the same 0x80 as a right move on the pad.
        tap(new int[] {560, 200});
        touch(MotionEvent.ACTION_MOVE, 0, new int[] {0}, new int[] {660, 200});
        awaitKeys(0x80);
        lift(new int[] {660, 200});
        awaitKeys(0);
    }

    @Test
    public void saveGameThenLoadGameBringsTheStateBack() throws Exception {
        tap(PAD);
        touch(MotionEvent.ACTION_MOVE, 0, new int[] {0}, new int[] {PAD[0] - 100, PAD[1]});
        // Core.x is read before the move and must drop by more than 5 while the pad is held left.
        int start = Core.x();
        await("the marker moves left", () -> Core.x() < start - 5);
        lift(PAD);
        awaitKeys(0);
        // saveGame is expected to return 0.
        assertEquals(0, engine.saveGame());
        int saved = Core.x();
        tap(PAD);
        touch(MotionEvent.ACTION_MOVE, 0, new int[] {0}, new int[] {PAD[0] + 100, PAD[1]});
        await("the marker moves right", () -> Core.x() > saved + 5);
        lift(PAD);
        awaitKeys(0);
        // After loading, x must be exactly the saved value, and a further right move must still
        // advance it.
        engine.loadGame();
        await("the saved place is back", () -> Core.x() == saved);
        tap(PAD);
        touch(MotionEvent.ACTION_MOVE, 0, new int[] {0}, new int[] {PAD[0] + 100, PAD[1]});
        await("the reloaded game runs", () -> Core.x() > saved);
        lift(PAD);
    }

    @Test
    public void loadGameWithoutASaveEndsTheGame() throws Exception {
        // The save file is the game path plus .sav. With it deleted, loadGame is expected to stop
        // the game: keys still reach the core, but x stays unchanged over 200 ms.
        new File(Core.file() + ".sav").delete();
        engine.loadGame();
        Thread.sleep(100);
        int x = Core.x();
        tap(PAD);
        touch(MotionEvent.ACTION_MOVE, 0, new int[] {0}, new int[] {PAD[0] + 100, PAD[1]});
        awaitKeys(0x80);
        Thread.sleep(200);
        assertEquals(x, Core.x());
        lift(PAD);
    }

    @Test
    public void aFingerSlidingOntoAnotherControlPressesIt() throws Exception {
        tap(A);
        awaitKeys(Engine.KeyState.SNES_A_MASK);
        // The same finger moving from A to B releases A and presses B without any up event.
        touch(MotionEvent.ACTION_MOVE, 0, new int[] {0}, B);
        awaitKeys(Engine.KeyState.SNES_B_MASK);
        lift(B);
        awaitKeys(0);
    }

    @Test
    public void aFingerLiftedAmongThreeReleasesItsControl() throws Exception {
        int[] ids = {0, 1, 2};
        tap(A);
        // Fingers 0, 1 and 2 press A, B and START; the expected masks count A as 2 and B as 1.
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, new int[] {0, 1}, A, B);
        touch(MotionEvent.ACTION_POINTER_DOWN, 2, ids, A, B, START);
        awaitKeys(2 | 1 | 8);
        // Lifting index 1 of ids 0, 1 and 2 lifts finger 1, the one on B.
        touch(MotionEvent.ACTION_POINTER_UP, 1, ids, A, B, START);
        awaitKeys(2 | 8);
        // With finger 1 gone, index 1 now refers to finger 2 on START, so this lift releases
        // START.
        touch(MotionEvent.ACTION_POINTER_UP, 1, new int[] {0, 2}, A, START);
        awaitKeys(2);
        lift(A);
        awaitKeys(0);
    }
}
