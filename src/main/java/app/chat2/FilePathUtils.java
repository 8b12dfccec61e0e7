/*
 * Resolves a content or file Uri to a filesystem path. It handles three cases: plain file Uris,
 * DocumentsContract Uris from the external-storage and media providers, and any other content Uri
 * through its _data column. Every case it does not recognise ends in null rather than an exception
 * from a query.
 */
package app.chat2;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

/**
 * File paths for the Uris that pickers, the camera and other apps' shares hand in.
 */
public class FilePathUtils {

    /**
     * A file Uri gives its path. A document Uri of the external storage gives the path below the
     * storage root (e.g. "primary:DCIM/a.jpg"), one of the media documents the _data column of
     * that media row. Any other content Uri gives its own _data column. Null when no path is
     * known, e.g. for a content Uri without _data.
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // Scheme comparison ignores case, so "FILE" matches too.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // The limit of 2 keeps further colons in the second part. For example,
            // "primary:DCIM/a:b.jpg" gives "primary" and "DCIM/a:b.jpg".
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the primary volume is mapped. Any other volume id gives null.
                if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            }
            // Media document ids have the form type:row-id, such as "image:42".
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length == 2) {
                Uri contentUri;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                // For "image:42", this queries the _data column of row 42 in the external images
                // table.
                return getDataColumn(context, ContentUris.withAppendedId(contentUri, Long.parseLong(split[1])));
            }
            return null;
        }
        return getDataColumn(context, uri);
    }

    private static String getDataColumn(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            // Asks for the _data column only. A provider may return null or an empty cursor.
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("_data");
                // getColumnIndex gives -1 when the provider does not have the column.
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log.e("FilePathUtils", "No path for " + uri + ": " + e.getMessage());
        } finally {
            // Closes the cursor on every path, including the early return above.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
