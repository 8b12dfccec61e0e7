/*
 * Binds to Android services through Context.bindService, but first refuses, with a warning log and
 * a false result, an intent whose explicit component lies in a package that PackageUtils reports
 * as stopped. The static method does the work; the lazily created singleton's bind forwards to it
 * with the context's class name as label.
 */
package app.connection;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import app.utils.PackageUtils;

/** Binds to services unless the target package is stopped. */
public final class ConnectionTracker {
    private static volatile ConnectionTracker instance;
    private static final Object lock = new Object();

    private ConnectionTracker() {
    }

    @SuppressLint({"UntrackedBindService"})
    public static boolean bindIfNotStopped(Context ctx, String label, Intent service, ServiceConnection conn, int flags) {
        ComponentName cn = service.getComponent();
        // Intents without an explicit component skip the stopped-package check and go straight to
        // bindService.
        if (cn != null && PackageUtils.isPackageStopped(ctx, cn.getPackageName())) {
            Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
            return false;
        }
        return ctx.bindService(service, conn, flags);
    }

    public static ConnectionTracker getInstance() {
        // The volatile field publishes the finished instance to other threads, and the second null
        // check inside the lock stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ConnectionTracker();
                }
            }
        }
        return instance;
    }

    public final boolean bind(Context ctx, Intent service, ServiceConnection conn, int flags) {
        return bindIfNotStopped(ctx, ctx.getClass().getName(), service, conn, flags);
    }
}
