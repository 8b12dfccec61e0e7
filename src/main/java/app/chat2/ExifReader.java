/*
 * Two static helpers. One maps an image Uri to a file path, handing content Uris to FilePathUtils.
 * The other reads Exif data from a stream, so it also works where no path is known.
 */
package app.chat2;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Finds the file behind a picked or captured image and reads its Exif header.
 */
public class ExifReader {

    /**
     * A plain path or a file Uri gives its path, a content Uri the path FilePathUtils finds for
     * it. Null when none is known.
     */
    public static String resolvePath(Context context, Uri uri) {
        // A Uri without a scheme is taken as a bare file path.
        if (uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return FilePathUtils.getFilePath(context, uri);
    }

    /**
     * Read through the content resolver, so it also works for a FileProvider Uri that has no
     * path, e.g. the camera's output.
     */
    public static ExifInterface getExif(Context context, Uri uri) throws IOException {
        InputStream stream = context.getContentResolver().openInputStream(uri);
        // A null stream becomes an IOException, so callers handle a single failure path.
        if (stream == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            return new ExifInterface(stream);
        } finally {
            // Closed in finally, so the stream is released also when the ExifInterface constructor
            // throws.
            stream.close();
        }
    }
}
