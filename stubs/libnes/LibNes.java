/*
 * Stand-in for the native core libnes behind GameEntry's native methods, served to GameEntry
 * under Robolectric as its shadow (robolectric.properties). It emulates no game: it reads the
 * game file, moves a marker by the held direction keys about 60 times a second, paints the game
 * file's bytes and the marker into the frame, writes plain sound frames and keeps a save beside
 * the game file.
 */
package libnes;

import android.graphics.Bitmap;

import com.telsavo.simulator.GameEntry;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.file.Files;

@Implements(value = GameEntry.class, isInAndroidSdk = false)
public class LibNes {
    static final int WIDTH = 256, HEIGHT = 224, RATE = 44100, FRAME_BYTES = RATE / 60, MARKER = 16;

    String file;
    byte[] game = new byte[0];
    volatile int keys;
    volatile boolean stopped, muted;
    private volatile float level = 1f;
    int x = (WIDTH - MARKER) / 2, y = (HEIGHT - MARKER) / 2;
    private ByteBuffer sound;
    private GameEntry.SoundWriter writer;

    /**
     * Under Robolectric this empty shadow takes the place of GameEntry's static initializer, so
     * none of that initializer's code runs.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int initial() {
        return 0;
    }

    @Implementation
    protected void deinit() {
    }

    @Implementation
    protected void selectSimulateFile(String fn) {
        file = fn;
    }

    @Implementation
    protected void setWindowSize(int w, int h) {
    }

    @Implementation
    protected void setSoundBuffer(Buffer buf) {
        sound = (ByteBuffer) buf;
    }

    @Implementation
    protected void setSoundWriter(GameEntry.SoundWriter w) {
        writer = w;
    }

    @Implementation
    protected void setSoundLevel(float psg1, float psg2, float psg3, float psg4, float psg5) {
        level = (psg1 + psg2 + psg3 + psg4 + psg5) / 5;
    }

    @Implementation
    protected void prepare() {
        try {
            game = Files.readAllBytes(new File(file).toPath());
        } catch (IOException | RuntimeException e) {
            game = new byte[0];
        }
        stopped = false;
    }

    @Implementation
    protected int getSampleRateInHz() {
        return RATE;
    }

    @Implementation
    protected int getSoundBufferSize() {
        return FRAME_BYTES;
    }

    @Implementation
    protected int getDisplayWidth() {
        return WIDTH;
    }

    @Implementation
    protected int getDisplayHeight() {
        return HEIGHT;
    }

    @Implementation
    protected void loop() {
        long next = System.nanoTime();
        while (!stopped) {
            step();
            next += 1_000_000_000L / 60;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void step() {
        int k = keys;
        synchronized (this) {
            if ((k & 0x10) != 0) y = Math.max(0, y - 1);
            if ((k & 0x20) != 0) y = Math.min(HEIGHT - MARKER, y + 1);
            if ((k & 0x40) != 0) x = Math.max(0, x - 1);
            if ((k & 0x80) != 0) x = Math.min(WIDTH - MARKER, x + 1);
        }
        ByteBuffer buf = sound;
        GameEntry.SoundWriter w = writer;
        if (buf == null || w == null) {
            return;
        }
        // 8-bit unsigned PCM: a square wave of 441 Hz around the silent level 128.
        int amp = muted ? 0 : (int) Math.min(127, 64 * level);
        for (int i = 0; i < FRAME_BYTES && i < buf.capacity(); i++) {
            buf.put(i, (byte) (128 + ((i / 50) % 2 == 0 ? amp : -amp)));
        }
        w.write(Math.min(FRAME_BYTES, buf.capacity()));
    }

    @Implementation
    protected void stop() {
        stopped = true;
    }

    @Implementation
    protected void resume() {
        stopped = false;
    }

    @Implementation
    protected void setKeyCode(int keycode) {
        keys = keycode;
    }

    @Implementation
    protected void muteAudio(int onoff) {
        muted = onoff != 0;
    }

    @Implementation
    protected void fillFrame(Bitmap bitmap, boolean ntsc) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                // One 8x8 tile a byte of the game file, past its 16-byte header.
                int b = game.length > 16 ? game[16 + ((py / 8) * (w / 8) + px / 8) % (game.length - 16)] & 0xFF : 0;
                pixels[py * w + px] = 0xFF000000 | ((b & 0xE0) << 16) | ((b & 0x1C) << 11) | ((b & 0x03) << 6);
            }
        }
        // White while no button is held; A adds red, START green, B blue and SELECT grey.
        int k = keys;
        int color = (k & 0x0F) == 0 ? 0xFFFFFFFF : 0xFF000000 | ((k & 2) != 0 ? 0xFF0000 : 0)
                | ((k & 8) != 0 ? 0x00FF00 : 0) | ((k & 1) != 0 ? 0x0000FF : 0) | ((k & 4) != 0 ? 0x808080 : 0);
        synchronized (this) {
            for (int py = y; py < y + MARKER && py < h; py++) {
                for (int px = x; px < x + MARKER && px < w; px++) {
                    pixels[py * w + px] = color;
                }
            }
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    @Implementation
    protected int saveGame() {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file + ".sav"))) {
            synchronized (this) {
                out.writeInt(x);
                out.writeInt(y);
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    @Implementation
    protected int loadGame() {
        if (game.length < 4 || game[0] != 'N' || game[1] != 'E' || game[2] != 'S' || game[3] != 0x1A) {
            return -1;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file + ".sav"))) {
            synchronized (this) {
                x = in.readInt();
                y = in.readInt();
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        stopped = false;
        return 0;
    }
}
