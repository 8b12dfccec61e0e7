package app.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class UrlImageParser implements Html.ImageGetter {
    private Context context;
    private View view;
    private ImageFileCache diskCache;
    private Handler handler = null;

    private ImageMemoryCache memoryCache = new ImageMemoryCache();

    /***
     * Construct the URLImageParser which will execute AsyncTask and refresh the container
     * @param t
     * @param c
     */
    public UrlImageParser(View t, Context c) {
        this.context = c;
        this.view = t;
        this.diskCache = new ImageFileCache(c);
    }

    @Override
    public Drawable getDrawable(String source) {
        PlaceholderDrawable urlDrawable = new PlaceholderDrawable();

        // get the actual source
        ImageLoadTask asyncTask = new ImageLoadTask(urlDrawable);

        asyncTask.execute(source);

        // return reference to URLDrawable which will asynchronously load the image specified in the src tag
        return urlDrawable;
    }

    public class ImageLoadTask extends AsyncTask<String, Void, Drawable> {

        PlaceholderDrawable target;

        public ImageLoadTask(PlaceholderDrawable target) {
            this.target = target;
        }

        private Bitmap decodeSampledBitmap(File file) {
            try {
                // Decode image size
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(new FileInputStream(file), null, options);

                // Find the correct scale value. It should be the power of 2.
                int width_tmp = options.outWidth, height_tmp = options.outHeight;
                int scale = 1;

                while(true) {

                    if ( width_tmp/2 < 800 || height_tmp/2 < 800 ) {
                        break;
                    }
                    width_tmp /= 2;
                    height_tmp /= 2;
                    scale *= 2;
                }

                // Decode with inSampleSize
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inSampleSize = scale;
                return BitmapFactory.decodeStream(new FileInputStream(file), null, options2);
            } catch (FileNotFoundException e) {
                Log.e("URLImageParser", "File not found!");
            }
            return null;
        }


        private Bitmap downloadBitmap(String url) {

            File file = diskCache.getFile(url);

            Bitmap bitmap = decodeSampledBitmap(file);
            if (null != bitmap) {

                return bitmap;

            }

            try {
                URL performanceCheckUrl = new URL(url);
                HttpsURLConnection connection = (HttpsURLConnection) performanceCheckUrl.openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(true);

                InputStream inputStream = connection.getInputStream();
                OutputStream output = new FileOutputStream(file);
                StreamUtils.copy(inputStream, output);
                output.close();
                inputStream.close();

                return decodeSampledBitmap(file);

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
                new URL(urlString);

                Bitmap bitmap = downloadBitmap(urlString);

                // Skaliertes Bitmap
                drawable = new BitmapDrawable(context.getResources(), bitmap);
                drawable.setLevel(1);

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
