package com.telsavo.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.telsavo.media.GMSurface;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The system's part for a GMSurface on the host: a surface holder whose canvas draws into a
 * screen-size bitmap, handed out about 60 times a second as a display would. As a surface, it
 * gives no canvas to a thread that locked it and has not posted yet.
 */
public class ScreenHolder implements SurfaceHolder {
    /**
     * The canvas draws into this bitmap while lock is held. snapshot() takes the same lock, so it
     * never copies a frame half drawn.
     */
    public final Bitmap screen;
    /**
     * Counts posted frames; the tests wait on it to see drawing progress.
     */
    public final AtomicInteger posted = new AtomicInteger();
    private final Canvas canvas;
    private final ReentrantLock lock = new ReentrantLock();

    public ScreenHolder(int width, int height) {
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(screen);
    }

    /**
     * Creates the surface and gives it its size, as the system does once the window shows.
     */
    public static ScreenHolder show(GMSurface surface, int width, int height) {
        ScreenHolder holder = new ScreenHolder(width, height);
        surface.surfaceCreated(holder);
        surface.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, width, height);
        return holder;
    }

    /**
     * A copy of the screen as last posted.
     */
    public Bitmap snapshot() {
        lock.lock();
        try {
            return screen.copy(Bitmap.Config.ARGB_8888, false);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Canvas lockCanvas() {
        try {
            // 16 ms per lock caps drawing near 62 frames a second.
            Thread.sleep(16);
        } catch (InterruptedException e) {
            // An interrupted sleep gives no canvas and leaves the lock untaken.
            return null;
        }
        // ReentrantLock would let the same thread in again. Returning null keeps one lock per
        // post, as a real surface does.
        if (lock.isHeldByCurrentThread()) {
            return null;
        }
        lock.lock();
        return canvas;
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas c) {
        // unlock() throws if this thread holds no lock, so a post must follow a lockCanvas() that
        // returned a canvas.
        posted.incrementAndGet();
        lock.unlock();
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, screen.getWidth(), screen.getHeight());
    }

    @Override
    public Surface getSurface() {
        // No real Surface backs this holder.
        return null;
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
