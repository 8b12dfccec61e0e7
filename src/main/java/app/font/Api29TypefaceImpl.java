/*
 * Builds a single FontFamily from every readable font file and wraps it in a Typeface through
 * CustomFallbackBuilder. It maps the requested style to a FontStyle so the platform picks the
 * closest font in the family. Files that fail to load are skipped, and the result is null only
 * when none loaded.
 */
package app.font;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry;

import java.io.IOException;

/**
 * API 29 and later: puts all font files of a family into one FontFamily through the public font
 * API, read straight from the resources, and lets the platform pick the style.
 */
class Api29TypefaceImpl extends BaseTypefaceImpl {

    @Override
    Typeface createFromFontFamilyFiles(Context context, FontFamilyFilesResourceEntry entry, Resources resources, int style) {
        // Stays null until the first font loads, because add creates the builder from a first
        // font.
        FontFamily.Builder family = null;
        for (FontFileResourceEntry font : entry.getEntries()) {
            try {
                family = add(family, new Font.Builder(resources, font.getResourceId()).setWeight(font.getWeight())
                        .setSlant(font.isItalic() ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                        .setTtcIndex(font.getTtcIndex()).setFontVariationSettings(font.getVariationSettings()).build());
            } catch (IOException | IllegalArgumentException e) {
                // a file that can't be read as a font is left out of the family
            }
        }
        // Gives null when no file in the entry could be read.
        return build(family, style);
    }

    @Override
    Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path, int style) {
        try {
            // Reads the font by resource id and builds a family of one.
            return build(add(null, new Font.Builder(resources, id).build()), style);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private static FontFamily.Builder add(FontFamily.Builder family, Font font) {
        // A new FontFamily.Builder is created from the first font, and later fonts are added to
        // that builder.
        if (family == null) return new FontFamily.Builder(font);
        family.addFont(font);
        return family;
    }

    private static Typeface build(FontFamily.Builder family, int style) {
        if (family == null) return null;
        // Bold maps to the bold weight constant and otherwise normal. For example, BOLD|ITALIC
        // asks for a bold italic style, and the platform chooses the nearest font.
        FontStyle fontStyle = new FontStyle((style & Typeface.BOLD) != 0 ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL,
                (style & Typeface.ITALIC) != 0 ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT);
        return new Typeface.CustomFallbackBuilder(family.build()).setStyle(fontStyle).build();
    }
}
