/*
 * Loads an image by URL through ImageLoader against the StubServer and checks the bitmap, the view
 * and both caches. load hands the loader a main-looper handler, starts the load and idles the main
 * looper in 10 ms steps for up to 20 seconds, so work finishing off the main thread has time to
 * post its message. The first test removes the server's copy, then the disk file, and expects
 * every load to still succeed; the second expects no bitmap for a missing file or a cut download.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import de.valvodex.app.AppDriver;
import de.valvodex.stub.FileStore;
import de.valvodex.stub.StubServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    private static final String URL = "https://static.datingapp.example/test/imageloader.png";

    private Context context;

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Clears bitmaps kept from an earlier test before any load.
        new ImageMemoryCache().clear();
        StubServer.reset();
    }

    private static byte[] png(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // A diagonal line, so the PNG is long enough that its first half still decodes.
        for (int x = 0; x < width; x++) {
            // y = x * height / width stays inside the image: for 40 by 30, x = 39 gives y = 29.
            image.setRGB(x, x * height / width, 0xffffff);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Loads into a view that is never attached and waits for the loader's message. */
    private Message load(String url, ImageView view) throws Exception {
        final Message[] received = {null};
        ImageLoader loader = new ImageLoader(context);
        loader.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy, because the looper recycles the original message after handleMessage
                // returns.
                received[0] = Message.obtain(msg);
            }
        });
        loader.load(url, view);
        long end = System.currentTimeMillis() + 20000;
        while (received[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no message from the loader", received[0]);
        return received[0];
    }

    private static Bitmap shown(ImageView view) {
        // Null when nothing is shown; otherwise the bitmap inside the drawable.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void imageStaysAvailableFromDiskAndMemoryOnceTheServerNoLongerHasIt() throws Exception {
        StubServer.state().files.put(URL, new FileStore.StoredFile("imageloader.png", "image/png", png(40, 30)));

        ImageView first = new ImageView(context);
        Message downloaded = load(URL, first);
        Bitmap bitmap = (Bitmap) downloaded.obj;
        // A successful download arrives with what 1 and the bitmap in obj.
        assertEquals(1, downloaded.what);
        assertEquals(40, bitmap.getWidth());
        assertEquals(bitmap, shown(first));
        // The download was also written to the disk cache under the URL.
        assertTrue(new ImageFileCache(context).getFile(URL).exists());

        // The server forgets the image: the disk cache serves it.
        StubServer.reset();
        // With the server reset and memory cleared, only the disk cache can serve this load.
        new ImageMemoryCache().clear();
        ImageView second = new ImageView(context);
        Bitmap fromDisk = (Bitmap) load(URL, second).obj;
        assertEquals(30, fromDisk.getHeight());
        assertEquals(fromDisk, shown(second));

        // Without the file too: the memory cache serves the same bitmap.
        new ImageFileCache(context).getFile(URL).delete();
        ImageView third = new ImageView(context);
        assertEquals(fromDisk, load(URL, third).obj);
        assertEquals(fromDisk, shown(third));
    }

    @Test
    public void failedLoadReportsWithoutBitmap() throws Exception {
        ImageView view = new ImageView(context);
        Message message = load("https://static.datingapp.example/test/missing.png", view);
        // A failed load still sends its message, with no bitmap in obj.
        assertNull(message.obj);
        assertNull(view.getDrawable());

        // A download cut halfway fails, and its part is not kept as the cached image.
        StubServer.state().files.put(URL, new FileStore.StoredFile("imageloader.png", "image/png", png(400, 300)));
        // The larger 400 by 300 image makes the cut reply leave a part long enough to decode.
        StubServer.cutReplies("/test/imageloader.png");
        assertNull(load(URL, view).obj);
        StubServer.reset();
        // The server no longer has the file, so a kept part would show up here as a bitmap.
        assertNull(load(URL, view).obj);
        // Neither failure put anything into the view.
        assertNull(view.getDrawable());
    }
}
