/*
 * Java binding to the native emulator core loaded from the "nes" library. It offers one shared
 * instance whose methods are all native, plus a callback interface the core can be given for sound
 * output.
 */
package com.telsavo.simulator;

import android.content.Context;
import android.graphics.Bitmap;

import com.telsavo.media.BufObj;

import java.lang.ref.WeakReference;
import java.nio.Buffer;

final public class GameEntry {
    private WeakReference<Context> mContext;
    private static volatile GameEntry sGameEntry = null;
    private GameEntry(Context context) {
        super();
        // Held weakly so the singleton does not keep the context alive; getContext() returns null
        // once the context is collected.
        mContext = new WeakReference<Context>(context);
        // The native core is initialised once, when the singleton is built.
        initial();
    }
    private Context getContext() {
        return mContext.get();
    }
    /**
     * Double-checked locking on the volatile field gives one instance per process. The first
     * caller's context is kept, and any later context argument is ignored.
     */
    public static GameEntry instance(Context context) {
        if (sGameEntry == null) {
            synchronized (GameEntry.class) {
                if (sGameEntry == null) {
                    sGameEntry = new GameEntry(context);
                }
            }
        }
        return sGameEntry;
    }
    public native int  initial();
    public native void deinit();
    public native int  loadGame();
    public native int  saveGame();
    public native void selectSimulateFile(String fn);
    public native void setWindowSize(int w, int h);
    public native void setSoundBuffer(Buffer buf);
    public native void setSoundWriter(SoundWriter msg);
    public native void setSoundLevel(float PSG1, float PSG2, float PSG3, float PSG4, float PSG5);
    public native void prepare();

    public native int  getSampleRateInHz();
    public native int  getSoundBufferSize();
    public native int  getDisplayWidth();
    public native int  getDisplayHeight();
    public native void loop();
    public native void stop();
    public native void resume();
    public native void setKeyCode(int keycode);
    public native void muteAudio(int onoff);
    public native void fillFrame(Bitmap bitmap, boolean ntsc);

    public native int  fillSound(BufObj buf, boolean isWriteOk);

    public static interface SoundWriter {
        public void write(int fill);
    }
    static {
        // load the native emulator core
        System.loadLibrary("nes");
    }
}
