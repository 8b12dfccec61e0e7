package app.wrappers;

import android.content.Context;
import android.content.pm.PackageManager;

/** Hands out the PackageManager through which the app looks up packages. */
public final class PackageManagerWrapper {

    public static PackageManager getPackageManager(Context context) {
        return context.getPackageManager();
    }
}
