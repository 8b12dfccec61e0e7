/*
 * One shared set records disabled owners. Guarded code calls handleError from its catch block and
 * checks isDisabled before doing any work. An owner stays disabled once added.
 */
package app.crashguard;

import android.util.Log;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps a fault in guarded code from reaching its callers: the fault is logged, and the object or
 * class whose code threw is disabled from then on.
 */
public final class ErrorGuard {
    /**
     * The set has weak keys, so a disabled object can still be garbage collected. It is
     * synchronized because guarded code may fail on any thread.
     */
    private static final Set<Object> disabled = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public static boolean isDisabled(Object owner) {
        return disabled.contains(owner);
    }

    public static void handleError(Throwable th, Object owner) {
        // No code ever removes an owner, so the disabling lasts for the rest of the process.
        disabled.add(owner);
        Log.w("ErrorGuard", "Disabled " + owner + " after a fault", th);
    }
}
