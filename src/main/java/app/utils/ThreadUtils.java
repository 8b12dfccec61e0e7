/*
 * Returns true only when the calling thread's Looper is the main Looper.
 */
package app.utils;

import android.os.Looper;

public final class ThreadUtils {
    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
