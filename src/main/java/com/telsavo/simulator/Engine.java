/*
 * Drives the native emulator core through GameEntry. The setters pass the window size, sound
 * settings and game file straight through, and start() launches two threads: a worker that runs
 * the native loop and a looper thread that turns key presses into polled key states. Touch widgets
 * call updateKeyCode() to set or clear bits in vKeyMask, and each call posts a poll that pushes
 * the mask to the core and keeps repeating while a key is held. setWindowSize() and
 * selectSimulateFile() must come before start(), or the worker exits at once. loadGame() makes the
 * worker reload and loop again; stop() clears the reload flag, quits the looper and stops the
 * native loop.
 */
package com.telsavo.simulator;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.telsavo.base.Compatible;

import java.nio.Buffer;

final public class Engine extends Handler {
    private final static String TAG = "Engine";

    // Video Resolution
    public final static int GAME_WIDTH  = 256;
    public final static int GAME_HEIGHT = 224;

    // Key state repeat delays
    private static final int MSG_UPDATE_LONG_DELAY = 300;
    /**
     * 300 / 12 is 25 ms. EventHandler uses the 300 ms delay when Compatible.JUMP is set and the 25
     * ms delay otherwise.
     */
    private static final int MSG_UPDATE_SHORT_DELAY = 300 / 12;
    // The key state poll event
    private static final int MSG_KEYSTATE_UPDATE = 0x70007;

    private final static int INIT_KEY_STATE = (0x00 << 8);
    private GameEntry mEntry;
    private Handler mHandler;

    private int mWindowWidth, mWindowHeight;
    private boolean mMute = false;
    private volatile boolean mReload = false;
    private boolean mStarted;
    /**
     * vKeyMask holds the bits of the keys currently held and is written by the touch callers.
     * vKeyState is the value last pushed to the core from the dispatcher thread. Both are volatile
     * because they are read and written on different threads.
     */
    private volatile int vKeyMask, vKeyState;
    private String mCurrentGameName;

    /**
     * SNES_DIRECTION_MASK is the union of the four direction bits (0x10 | 0x20 | 0x40 | 0x80 =
     * 0xF0), so one release call can clear every direction.
     */
    public static class KeyState {
        public final static int SNES_B_MASK         = 0x0001;
        public final static int SNES_A_MASK         = 0x0002;

        public final static int SNES_SELECT_MASK    = 0x0004;
        public final static int SNES_START_MASK     = 0x0008;

        public final static int SNES_DIRECTION_MASK = 0x00F0;
        public final static int SNES_UP_MASK        = 0x0010;
        public final static int SNES_DOWN_MASK      = 0x0020;
        public final static int SNES_LEFT_MASK      = 0x0040;
        public final static int SNES_RIGHT_MASK     = 0x0080;
    }
    /**
     * getLooper() blocks on this object's monitor until run() has created the looper and called
     * notifyAll(). This lets start() build the handler right after starting the thread.
     */
    private class KeyDispatcher extends Thread {
        private Looper mLooper;
        public  KeyDispatcher() {
        }
        public void run() {
            Looper.prepare();
            synchronized (this) {
                mLooper = Looper.myLooper();
                notifyAll();
            }
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            Looper.loop();
        }
        public Looper getLooper() {
            synchronized (this) {
                while (mLooper == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) { }
                }
            }
            return mLooper;
        }
    };
    private class EventHandler extends Handler {
        public EventHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Each poll pushes the mask and then reschedules itself only while a key is held
                // or the last pushed state was nonzero. After the last key is released, one more
                // poll sends 0 and the chain stops.
                case MSG_KEYSTATE_UPDATE: {
                    do {
                        updateKeyState();
                        if (vKeyMask != 0 || vKeyState != 0)
                            sendEmptyMessageDelayed(msg.what, Compatible.JUMP ? MSG_UPDATE_LONG_DELAY : MSG_UPDATE_SHORT_DELAY);
                    } while (false);
                } break;
            }
        }
    };
    public Engine(Context context) {
        mEntry = GameEntry.instance(context);
        mWindowWidth = mWindowHeight = -1;
        mStarted = false;
        vKeyMask = vKeyState = 0;
    }

    public void clear(int region) {
        mEntry.setKeyCode(region); // overwrite the key status
    }

    /**
     * For example, holding A (0x2) and pressing B (0x1): 0x2 & 0x1 is 0, so pending polls are
     * dropped, the mask becomes 0x3 and a fresh poll is posted at once. Before start(), mHandler
     * is null, so only the mask changes.
     */
    public void updateKeyCode(int direction, boolean release) {
        // reset the threshold timer
        if ((vKeyMask & direction) == 0 && mHandler != null) {
            mHandler.removeMessages(MSG_KEYSTATE_UPDATE);
        }
    
        if (release) {
            vKeyMask &= ~direction; 
        } else {
            vKeyMask |= direction;
        }
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_KEYSTATE_UPDATE);
        }
    }
    private void updateKeyState() {
        // Copies the held-key bits into vKeyState and hands them to the native core; this runs on
        // the dispatcher thread.
        vKeyState = vKeyMask | (vKeyMask & KeyState.SNES_DIRECTION_MASK);
        mEntry.setKeyCode(vKeyState);
    }
    public void setWindowSize(int width, int height) {
        mWindowWidth  = width;
        mWindowHeight = height;
        mEntry.setWindowSize(mWindowWidth, mWindowHeight);
    }
    public void setSoundWriter(GameEntry.SoundWriter sw) {
        mEntry.setSoundWriter(sw);
    }
    public void setSoundBuffer(Buffer bufobj) {
        mEntry.setSoundBuffer(bufobj);
    }
    public void setSoundLevel(float PSG1, float PSG2, float PSG3, float PSG4, float PSG5) {
        mEntry.setSoundLevel(PSG1, PSG2, PSG3, PSG4, PSG5);
    }
    public void selectSimulateFile(String game) {
        mCurrentGameName = game;
        mEntry.selectSimulateFile(mCurrentGameName);
    }
    public void render(Bitmap bitmap, boolean ntsc) {
        mEntry.fillFrame(bitmap, ntsc);
    }
    public void muteAudio(boolean mute) {
        mMute = mute;
        mEntry.muteAudio(mute ? 1 : 0);
    }
    public boolean getMuteState() {
        return mMute;
    }
    public void setVolume(float bass) {
        mEntry.setSoundLevel(bass, bass, bass, bass, bass);
    }
    public int getSampleRateInHz() {
        return mEntry.getSampleRateInHz();
    }

    public int getSoundBufferSize() {
        return mEntry.getSoundBufferSize();
    }

    public int getDisplayWidth() {
        return mEntry.getDisplayWidth();
    }
    public int getDisplayHeight() {
        return mEntry.getDisplayHeight();
    }
    private class EngineThread extends Thread {
        public EngineThread(String name) {
            super(name);
        }

        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            // Nothing starts unless a positive window size and a non-empty game name were set
            // beforehand.
            if (mWindowWidth <= 0 || mWindowHeight <= 0 || mCurrentGameName == null || mCurrentGameName.length() <= 0) {
                return;
            }
            Log.i(TAG, "simulator started");
            mEntry.prepare();
            // Each pass runs the native loop until it returns. loadGame() sets mReload and stops
            // the loop, so the game is reloaded and looped again; stop() clears mReload, so the
            // next check ends the thread. A load result of -1 leaves the loop and goes straight to
            // deinit().
            do {
                if (mReload) {
                    Log.d(TAG, "reload game process...");
                    int error = mEntry.loadGame();
                    if (error == -1) {
                        Log.e(TAG, "load game process failed!");
                        break;
                    }
                }
                mEntry.loop();
            } while (mReload);
            // cleanup resources
            mEntry.deinit();
            return;
        }
    };
    /**
     * Must follow start(), since mHandler is set there and is null again after this call. Clearing
     * mReload first keeps the worker from reloading once the native loop stops.
     */
    public void stop() {
        mReload = false;

        mHandler.removeCallbacksAndMessages(null);
        Looper loop = mHandler.getLooper();
        if (loop != null) {
            loop.quit();
        }
        mHandler = null;
        mEntry.stop();
        mStarted = false;
    }
    public int saveGame() {
        return mEntry.saveGame();
    }
    public void loadGame() {
        // Setting the flag before stopping the loop is what makes the worker reload instead of
        // finishing.
        mReload = true;
        mEntry.stop(); // special case, just notify the loop to quit
    }
    public void resume() {
        mEntry.resume();
    }
    public boolean isStarted() {
        return mStarted;
    }
    public void start() {
        // A second call while started is ignored; stop() resets the flag so start() can run again.
        if (mStarted) {
            Log.w(TAG, "engine has started!");
            return;
        }
        mStarted = true;

        EngineThread thread = new EngineThread("monkey");
        thread.start();

        KeyDispatcher disp = new KeyDispatcher();
        disp.start();

        // Blocks until the dispatcher thread has prepared its looper.
        mHandler = new EventHandler(disp.getLooper());
    }
}
