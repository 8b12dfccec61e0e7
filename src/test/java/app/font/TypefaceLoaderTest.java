/*
 * Builds a family entry with one font file for R.font.android_clock and loads it through
 * TypefaceLoader.createFromFamily with a callback. After the main looper has run, the returned
 * typeface must be the one handed to the callback and the one getCached returns for the same
 * resources, id and style, all compared by identity.
 */
package app.font;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Looper;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry;
import androidx.core.content.res.ResourcesCompat;

import de.valvodex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TypefaceLoaderTest {

    @Test
    public void familyFromAFontFileLoadsAndIsThenTakenFromTheCache() {
        Context context = RuntimeEnvironment.getApplication();
        Resources resources = context.getResources();
        int id = R.font.android_clock;
        FontFamilyFilesResourceEntry family = new FontFamilyFilesResourceEntry(new FontFileResourceEntry[] {
                new FontFileResourceEntry("res/font/android_clock.ttf", 400, false, null, 0, id)});
        Typeface[] retrieved = new Typeface[1];
        ResourcesCompat.FontCallback callback = new ResourcesCompat.FontCallback() {
            @Override
            public void onFontRetrieved(Typeface typeface) {
                retrieved[0] = typeface;
            }

            @Override
            public void onFontRetrievalFailed(int reason) {
            }
        };

        Typeface typeface = TypefaceLoader.createFromFamily(context, family, resources, id, Typeface.NORMAL,
                callback, null, false);
        // Runs anything posted to the main looper, so a callback delivered there has arrived
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(typeface);
        assertSame(typeface, retrieved[0]);
        // assertSame shows the cache returns the very object created, not an equal reload.
        assertSame(typeface, TypefaceLoader.getCached(resources, id, Typeface.NORMAL));
    }
}
