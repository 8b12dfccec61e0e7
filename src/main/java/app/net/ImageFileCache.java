/*
 * Picks the external cache folder, or the internal one as a fallback, once when constructed and
 * makes sure it exists. It turns URLs into file names inside it, and leaves all reading and
 * writing to the callers.
 */
package app.net;

import android.content.Context;

import java.io.File;

/**
 * Disk cache of downloaded images (and voice messages) in the app's external cache folder, the
 * folder whose size the settings show and whose "clear" deletes it. Each URL maps to one file
 * named after the URL's hash, e.g. the same URL always gives the same file.
 */
public class ImageFileCache {

    private File cacheDir;

    public ImageFileCache(Context context) {
        // getExternalCacheDir creates the folder again after the settings deleted it. Without
        // external storage the internal cache folder is used.
        cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        if (!cacheDir.exists()) {
            // mkdirs' result is not checked, so a folder that could not be made shows up only when
            // a caller writes to it.
            cacheDir.mkdirs();
        }
    }

    public File getCacheDir() {
        return cacheDir;
    }

    /**
     * The file may not exist yet: the loader downloads into it on a miss.
     */
    public File getFile(String url) {
        // String.hashCode is fixed for a given string, so the name is the same across runs; it may
        // be negative, such as "-12345".
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }
}
