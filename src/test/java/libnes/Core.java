/*
 * Reads what the shadow of GameEntry's instance has recorded: the keys, the game file path and
 * bytes, and its x field, freshly on every call.
 */
package libnes;

import com.telsavo.simulator.GameEntry;

import org.robolectric.shadow.api.Shadow;

/**
 * What the libnes stand-in has received, for the tests.
 */
public class Core {
    public static LibNes get() {
        return Shadow.extract(GameEntry.instance(null));
    }

    public static int keys() {
        return get().keys;
    }

    public static String file() {
        return get().file;
    }

    public static byte[] game() {
        return get().game;
    }

    public static int x() {
        return get().x;
    }
}
