/*
 * load first records the URL as the view's latest request. It then answers from the static memory
 * cache, or runs an ImageLoadTask that calls fetch (disk cache, else download) and decodes the
 * file down-sampled. Both paths end in finish on the main thread. finish sets the bitmap only if
 * the view still wants that URL, and then always notifies the handler. A null URL skips the memory
 * cache, fails inside fetch, and so reaches the handler as a null bitmap.
 */
package app.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads an image URL into an ImageView: from the memory cache, else from the disk cache, else
 * downloaded into the disk cache. Download and decoding run off the main thread; the ImageView
 * is set on the main thread, also when it was never attached to a window. When a load ends, the
 * handler set through setHandler gets what=1 with the Bitmap in obj, or null when it failed.
 */
public class ImageLoader {

    /**
     * The last URL asked for each view. A recycled list row that was given a new URL meanwhile
     * does not get the image of the older load.
     */
    private static final Map<ImageView, String> requested = new WeakHashMap<>();

    private ImageFileCache diskCache;
    /**
     * Each loader has its own wrapper object, but the LruCache inside it is static and shared.
     */
    private ImageMemoryCache memoryCache = new ImageMemoryCache();
    private Handler handler = null;

    public ImageLoader(Context context) {
        this.diskCache = new ImageFileCache(context);
    }

    /**
     * Read when the load ends, so a handler set right after load() still gets the message.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void load(final String url, final ImageView view) {
        // Locked because WeakHashMap is not thread-safe, and finish reads the map on the main
        // thread.
        synchronized (requested) {
            requested.put(view, url);
        }
        final Bitmap cached = url == null ? null : memoryCache.get(url);
        if (cached != null) {
            // On the main thread, the cached bitmap is applied at once; from any other thread, it
            // is posted to the main looper.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                finish(url, view, cached);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        finish(url, view, cached);
                    }
                });
            }
            return;
        }
        new ImageLoadTask(url, view).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void finish(String url, ImageView view, Bitmap bitmap) {
        // A failed load leaves the view's current image in place.
        if (bitmap != null) {
            synchronized (requested) {
                // Skips a stale result. If a row asked for URL B after A, A's bitmap is not
                // applied.
                if (url.equals(requested.get(view))) {
                    view.setImageBitmap(bitmap);
                }
            }
        }
        // The handler is notified even when the view was stale or the load failed.
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(1, bitmap));
        }
    }

    /**
     * Down-sampled by powers of two while both sides stay at least 800 pixels. Null when the file
     * is missing or no image.
     */
    private static Bitmap decodeSampledBitmap(File file) throws IOException {
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the image size, without allocating pixels.
        options.inJustDecodeBounds = true;
        try (InputStream in = new FileInputStream(file)) {
            BitmapFactory.decodeStream(in, null, options);
        }

        int width = options.outWidth, height = options.outHeight;
        int scale = 1;
        // For 4000x3000, one halving gives 2000x1500 (scale 2). The next would give a height of
        // 750, below 800, so it stops at 2. A file that is no image reports a size of -1, so the
        // scale stays 1 and the decode gives null.
        while (width / 2 >= 800 && height / 2 >= 800) {
            width /= 2;
            height /= 2;
            scale *= 2;
        }
        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
        sampleOptions.inSampleSize = scale;
        try (InputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in, null, sampleOptions);
        }
    }

    /**
     * The image at the URL from the disk cache, or downloaded into it first; down-sampled. Also
     * UrlImageParser's download.
     */
    static Bitmap fetch(String url, ImageFileCache diskCache) throws IOException {
        File file = diskCache.getFile(url);
        // Counts as a cache hit only if the file decodes. A missing or undecodable file is
        // downloaded again.
        Bitmap bitmap = decodeSampledBitmap(file);
        if (bitmap == null) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);

            InputStream inputStream = connection.getInputStream();
            // Overwrites whatever the cache held for this URL.
            OutputStream output = new FileOutputStream(file);
            try {
                StreamUtils.copy(inputStream, output);
            } catch (IOException e) {
                // A cut download is not kept, or the next load would decode it as the cached image.
                output.close();
                file.delete();
                throw e;
            }
            output.close();
            inputStream.close();
            // Decodes again from disk; this is null when the response was not an image.
            bitmap = decodeSampledBitmap(file);
        }
        return bitmap;
    }

    private class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

        private String url;
        private ImageView view;

        ImageLoadTask(String url, ImageView view) {
            this.url = url;
            this.view = view;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                Bitmap bitmap = fetch(url, diskCache);
                if (bitmap != null) {
                    // Only decoded images enter the memory cache.
                    memoryCache.put(url, bitmap);
                }
                return bitmap;
            } catch (Throwable e) {
                Log.e("ImageLoader", "Load failed: " + url + " - " + e);
                if (e instanceof OutOfMemoryError) {
                    // Dropping every cached bitmap frees memory for the loads that follow.
                    memoryCache.clear();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // onPostExecute runs on the main thread, where the ImageView may be touched.
            finish(url, view, bitmap);
        }
    }
}
