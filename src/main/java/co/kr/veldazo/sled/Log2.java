package co.kr.veldazo.sled;

import android.util.Log;

/**
 * The library's logger: level 0 marks an error, any other level is an android.util.Log priority;
 * a line is written only when its flag is set.
 */
class Log2 {
    protected static void log(int level, boolean enabled, String tag, String text) {
        if (enabled) {
            Log.println(level < Log.VERBOSE ? Log.ERROR : level, tag, String.valueOf(text));
        }
    }
}
