/*
 * Registers a small content provider under the authority test.gallery and asks FilePathUtils for
 * the file behind two of its URIs. A query on /photo returns one row with a path in a _data
 * column, and any other path returns an empty cursor with only a _display_name column, so the test
 * expects the path for the first URI and null for the second.
 */
package app.chat2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilePathUtilsTest {

    /** A gallery that knows the file of "photo" only. */
    public static class GalleryProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports a successful start, which is needed before the provider can
            // answer queries.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (uri.getPath().equals("/photo")) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
                cursor.addRow(new Object[]{"/sdcard/DCIM/photo.jpg"});
                return cursor;
            }
            // No rows and no _data column, so a lookup through this cursor has no path to return.
            return new MatrixCursor(new String[]{"_display_name"});
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void contentUriGivesTheFileItsProviderNamesOrNull() {
        // create with this authority registers the provider, so content URIs with test.gallery
        // resolve to it.
        Robolectric.buildContentProvider(GalleryProvider.class).create("test.gallery");

        assertEquals("/sdcard/DCIM/photo.jpg",
                FilePathUtils.getFilePath(RuntimeEnvironment.getApplication(), Uri.parse("content://test.gallery/photo")));
        assertNull(FilePathUtils.getFilePath(RuntimeEnvironment.getApplication(), Uri.parse("content://test.gallery/stream")));
    }
}
