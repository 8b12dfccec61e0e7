/*
 * Checks that ConnectionTracker.bind declines a service whose package carries the stopped flag and
 * binds one whose package does not. installed registers a package with the shadow package manager
 * and returns an explicit intent for a SyncService component in it. The connection's callbacks do
 * nothing, since only bind's result and the count of bound connections recorded by the
 * application's shadow are checked.
 */
package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTrackerTest {

    private static Intent installed(Context context, String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The flags go on the ApplicationInfo, where FLAG_STOPPED is carried; 0 leaves the package
        // running.
        info.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
        return new Intent().setComponent(new ComponentName(packageName, packageName + ".SyncService"));
    }

    @Test
    public void bindRefusesAStoppedPackageAndBindsARunningOne() {
        Context context = RuntimeEnvironment.getApplication();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent stopped = installed(context, "org.example.stopped", ApplicationInfo.FLAG_STOPPED);
        Intent running = installed(context, "org.example.running", 0);

        // The stopped package must be refused before any binding is made.
        assertFalse(ConnectionTracker.getInstance().bind(context, stopped, connection, Context.BIND_AUTO_CREATE));
        assertTrue(ConnectionTracker.getInstance().bind(context, running, connection, Context.BIND_AUTO_CREATE));

        // Exactly one connection remains, so the refused bind left nothing registered.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }
}
