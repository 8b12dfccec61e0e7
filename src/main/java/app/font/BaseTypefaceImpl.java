/*
 * Chooses the font file whose weight and slant come closest to a Typeface style, scored by
 * mismatch. It copies that font to a temporary cache file and loads it with
 * Typeface.createFromFile. Font-family builds that succeed are remembered, so findFontFamily can
 * map their Typeface back to its resource entry. Read failures give null rather than throwing.
 */
package app.font;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.FontStyle;
import android.os.CancellationSignal;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry;
import androidx.core.provider.FontsContractCompat.FontInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds a Typeface from the font that best fits the style, by copying it to a temporary file in
 * the cache folder and loading that file. Works on every API level; newer ones override it.
 */
class BaseTypefaceImpl {
    // The families built from font files, so that findFontFamily finds them again by Typeface.
    private final Map<Typeface, FontFamilyFilesResourceEntry> families = new ConcurrentHashMap<>();

    Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontInfo[] fonts, int style) {
        FontInfo best = null;
        for (FontInfo font : fonts) {
            // The comparison is strict, so on a tie the earlier font in the array is kept.
            if (best == null || mismatch(font.getWeight(), font.isItalic(), style) < mismatch(best.getWeight(), best.isItalic(), style)) {
                best = font;
            }
        }
        // An empty array gives null.
        if (best == null) return null;
        try (InputStream in = context.getContentResolver().openInputStream(best.getUri())) {
            return createFromStream(context, in);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    Typeface createFromFontFamilyFiles(Context context, FontFamilyFilesResourceEntry entry, Resources resources, int style) {
        FontFileResourceEntry best = null;
        for (FontFileResourceEntry font : entry.getEntries()) {
            if (best == null || mismatch(font.getWeight(), font.isItalic(), style) < mismatch(best.getWeight(), best.isItalic(), style)) {
                best = font;
            }
        }
        if (best == null) return null;
        Typeface typeface = createFromResourcesFontFile(context, resources, best.getResourceId(), best.getFileName(), style);
        // Only a Typeface that was built successfully is recorded for findFontFamily.
        if (typeface != null) families.put(typeface, entry);
        return typeface;
    }

    Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path, int style) {
        try (InputStream in = resources.openRawResource(id)) {
            return createFromStream(context, in);
        } catch (IOException | Resources.NotFoundException e) {
            return null;
        }
    }

    FontFamilyFilesResourceEntry findFontFamily(Typeface typeface) {
        return typeface == null ? null : families.get(typeface);
    }

    /** 0 for a perfect fit; a wrong weight counts twice its distance, a wrong slant one more. */
    static int mismatch(int weight, boolean italic, int style) {
        int wanted = (style & Typeface.BOLD) != 0 ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL;
        boolean wantItalic = (style & Typeface.ITALIC) != 0;
        // With style BOLD, a normal-weight upright font scores 2 * (700 - 400) = 600, while a bold
        // italic font scores 1. A weight gap therefore always outweighs the slant, which decides
        // only between equal weights.
        return Math.abs(weight - wanted) * 2 + (italic == wantItalic ? 0 : 1);
    }

    private static Typeface createFromStream(Context context, InputStream in) throws IOException {
        // Written to the app's cache folder with the prefix "font".
        File file = File.createTempFile("font", null, context.getCacheDir());
        try {
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies the stream in 8 KB chunks until it ends. The output is closed before
                // loading, so the file is complete.
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            return Typeface.createFromFile(file);
        } catch (RuntimeException e) {
            // Typeface.createFromFile throws for a file that holds no font
            return null;
        } finally {
            // The temporary file is removed on every path, so none build up in the cache folder.
            file.delete();
        }
    }
}
