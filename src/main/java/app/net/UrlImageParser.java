/*
 * Supplies images for Html text in a TextView: each image tag gets an empty placeholder at once,
 * while a background task downloads the bitmap through ImageLoader with a disk cache. When the
 * task ends on the main thread, the placeholder takes the image's size and drawable, and the
 * TextView's text is set again so the view measures and draws the image. The view passed in must
 * be a TextView.
 */
package app.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.net.URL;

public class UrlImageParser implements Html.ImageGetter {
    private Context context;
    private View view;
    private ImageFileCache diskCache;
    private Handler handler = null;

    /**
     * In this class it is only cleared, to free memory after an OutOfMemoryError.
     */
    private ImageMemoryCache memoryCache = new ImageMemoryCache();

    /***
     * Construct the URLImageParser which will execute AsyncTask and refresh the container
     * @param view
     * @param context
     */
    public UrlImageParser(View view, Context context) {
        this.context = context;
        this.view = view;
        this.diskCache = new ImageFileCache(context);
    }

    @Override
    public Drawable getDrawable(String source) {
        PlaceholderDrawable urlDrawable = new PlaceholderDrawable();

        // get the actual source
        ImageLoadTask asyncTask = new ImageLoadTask(urlDrawable);

        // Each call starts its own task, so a source that appears several times in the text is
        // fetched once per tag.
        asyncTask.execute(source);

        // return reference to URLDrawable which will asynchronously load the image specified in the src tag
        return urlDrawable;
    }

    public class ImageLoadTask extends AsyncTask<String, Void, Drawable> {

        PlaceholderDrawable target;

        public ImageLoadTask(PlaceholderDrawable target) {
            this.target = target;
        }

        private Bitmap downloadBitmap(String url) {
            try {
                return ImageLoader.fetch(url, diskCache);
            } catch (Throwable e) {
                e.printStackTrace();

                if (e instanceof OutOfMemoryError) {
                    memoryCache.clear();
                }
            }
            return null;
        }


        @Override
        protected Drawable doInBackground(String... params) {
            Drawable result = loadDrawable(params[0]);

            // If set, the handler is notified from the worker thread before onPostExecute applies
            // the image.
            if ( handler != null ) {
                Message msg = handler.obtainMessage();
                msg.what = 1;
                handler.dispatchMessage(msg);
            }

            return result;
        }

        public Drawable loadDrawable(String urlString) {

            Drawable drawable = null;

            try {
                // Parsing rejects a malformed source by throwing into the outer catch, which
                // leaves the result null.
                new URL(urlString);

                Bitmap bitmap = downloadBitmap(urlString);

                // Skaliertes Bitmap
                drawable = new BitmapDrawable(context.getResources(), bitmap);
                drawable.setLevel(1);

                // A null bitmap still yields a drawable; only setting its bounds fails, and that
                // is logged.
                try {
                    drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                } catch (NullPointerException e) {
                    Log.e("URLImageParser", "bitmap NULL!!!");
                }
            }
            catch (Exception e) {
                Log.e("URLImageParser", e.getMessage());
            }

            return drawable;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if (result != null) {
                // Bounds must match the image size, because the TextView lays out the placeholder
                // by its bounds.
                target.setBounds(0, 0, 0 + result.getIntrinsicWidth(), 0 + result.getIntrinsicHeight());
                target.drawable = result;

                TextView textView = (TextView) view;

                textView.invalidate();
                // force a re-layout
                textView.setText(textView.getText());
            }
            else {
                Log.e("URLImageParser", "FATAL EXCEPTION skipped: no Drawable given!!!!!!");
            }
        }
    }
}
