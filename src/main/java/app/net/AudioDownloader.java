/*
 * Each download call runs one AsyncTask on the shared thread pool. The task streams the URL into
 * the file that ImageFileCache names for it, decrypts the file through MessageCipher when a key
 * was set, and reports each step to the optional Handler. Set the key and the handler before
 * download, because the task reads both while it runs.
 */
package app.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import app.chat2.MessageCipher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a voice message into the cache folder, off the main thread. The handler gets what=3
 * before an encrypted file is decrypted, what=1 with the finished File in obj, or what=0 when the
 * download failed.
 */
public class AudioDownloader {

    private ImageFileCache cache;
    private Handler handler = null;
    /**
     * Null for a plain message. Any key that was set, even an empty one, has the file decrypted.
     */
    private String encryptionKey = null;

    public AudioDownloader(Context context) {
        this.cache = new ImageFileCache(context);
    }

    public void setEncryptionKey(String key) {
        this.encryptionKey = key;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Called from the background thread; sendMessage delivers the message on the handler's own
     * looper. Without a handler, nothing is reported.
     */
    private void report(int what, Object obj) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, obj));
        }
    }

    /**
     * Always downloads anew: an encrypted file is decrypted in place, so a cached copy could not
     * be told from a fresh one.
     */
    public void download(final String url) {
        // THREAD_POOL_EXECUTOR lets several downloads run at once instead of one after another.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The same URL always maps to the same file, which this download overwrites.
                File file = cache.getFile(url);
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    // For an HTTP error status, getInputStream throws an IOException, which ends
                    // in the catch below.
                    InputStream inputStream = connection.getInputStream();
                    OutputStream output = new FileOutputStream(file);
                    StreamUtils.copy(inputStream, output);
                    output.close();
                    inputStream.close();
                } catch (Exception e) {
                    Log.e("AudioDownloader", "Download failed: " + url + " - " + e);
                    // On failure only what=0 is sent, and decryption is skipped.
                    report(0, null);
                    return null;
                }
                if (encryptionKey != null) {
                    // what=3 comes first, so the UI can show a decrypting state before the slower
                    // step.
                    report(3, null);
                    // The File reported below is the one decryptFile returns.
                    file = new MessageCipher(encryptionKey).decryptFile(file);
                }
                report(1, file);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
