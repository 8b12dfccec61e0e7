/*
 * Wraps one static LruCache with get, put and a full clear. Every instance reads and writes the
 * same images, and entry sizes are counted in bytes against the size limit.
 */
package app.net;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded images by URL, shared by every loader of the process (the callers create a new loader
 * for each view). Holds at most an eighth of the heap; the least recently used image goes first.
 */
public class ImageMemoryCache {

    private static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Counted in bytes, the same unit as the limit.
                    return bitmap.getByteCount();
                }
            };

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    /**
     * Drops every image, e.g. after an OutOfMemoryError.
     */
    public void clear() {
        cache.evictAll();
    }
}
