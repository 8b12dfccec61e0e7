/*
 * Tells whether a package is in the stopped state by testing the FLAG_STOPPED bit of its
 * ApplicationInfo; an unknown package name yields false.
 */
package app.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.wrappers.PackageManagerWrapper;

public final class PackageUtils {

    public static boolean isPackageStopped(Context context, String packageName) {
        try {
            ApplicationInfo appInfo = PackageManagerWrapper.getPackageManager(context).getApplicationInfo(packageName, 0);
            return (appInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
