/*
 * Creates Typefaces from downloadable-font requests, font family resource entries and single font
 * files. The actual building is handed to one implementation object picked once in the static
 * initializer. Provider families are fetched through FontsContractCompat, and local families are
 * built through that implementation. Every non-null result from createFromFamily and
 * createFromFile is stored under a key made of resource package, id and style, which getCached
 * reads back. createStyled never touches the cache, and below API 21 it first tries to rebuild the
 * family from font files.
 */
package app.font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;

import androidx.collection.LruCache;
import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontsContractCompat;

/**
 * Builds Typefaces through one implementation chosen by API level, and caches the successful
 * results in an LruCache built with 16.
 */
@SuppressLint("NewApi")
public class TypefaceLoader {
    /**
     * Shared by every static method and keyed by cacheKey, so two requests with the same package,
     * id and style share one slot. Once 16 entries are present, adding another evicts the least
     * recently used one.
     */
    private static final LruCache<String, Typeface> typefaceCache;
    /**
     * Assigned exactly once in the static block, so every call on one device goes through the same
     * implementation.
     */
    private static final BaseTypefaceImpl fontImpl;
    static {
        // picks the implementation that matches the running API level
        // Checked newest first, so the highest matching implementation wins. API 24 also requires
        // Api24TypefaceImpl.isSupported(); otherwise Api21 is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) fontImpl = new Api29TypefaceImpl();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) fontImpl = new Api28TypefaceImpl();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) fontImpl = new Api26TypefaceImpl();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Api24TypefaceImpl.isSupported()) fontImpl = new Api24TypefaceImpl();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) fontImpl = new Api21TypefaceImpl();
        else fontImpl = new BaseTypefaceImpl();
        typefaceCache = new LruCache<>(16);
    }

    /**
     * Requires a non-null context. Below API 21 it asks createFallback for a family built from
     * files. On API 21 and above, or when the fallback yields null, it returns
     * Typeface.create(family, style), and the result is not cached.
     */
    public static Typeface createStyled(final Context context,
                                        final Typeface family, final int style) {
        if (context == null) throw new IllegalArgumentException("Context cannot be null");
        Typeface typeface = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) typeface = createFallback(context, family, style);
        if (typeface != null) return typeface;
        return Typeface.create(family, style);
    }

    /**
     * Pure delegation with no caching and no callback.
     */
    public static Typeface createFromFontInfo(Context context,
                                              CancellationSignal cancellationSignal,
                                              FontsContractCompat.FontInfo[] fonts, int style) {
        return fontImpl.createFromFontInfo(context, cancellationSignal, fonts, style);
    }

    public static Typeface createFromFamily(Context context, FontResourcesParserCompat.FamilyResourceEntry family, Resources resources,
                                            int id, int style, ResourcesCompat.FontCallback fontCallback, Handler handler,
                                            boolean isRequestFontBackground) {
        Typeface typeface;
        // Provider families are fetched through FontsContractCompat; every other family is built
        // from local font files.
        if (family instanceof FontResourcesParserCompat.ProviderResourceEntry) {
            final FontResourcesParserCompat.ProviderResourceEntry providerEntry = (FontResourcesParserCompat.ProviderResourceEntry) family;
            boolean isBlockingFetch;
            int timeout;
            // For a background request, the fetch blocks when the fetch strategy is
            // FETCH_STRATEGY_BLOCKING and uses the entry's timeout. Otherwise it blocks only when
            // there is no callback, with INFINITE_TIMEOUT_VALUE.
            if (isRequestFontBackground) {
                isBlockingFetch = providerEntry.getFetchStrategy() == FontResourcesParserCompat.FETCH_STRATEGY_BLOCKING;
                timeout = providerEntry.getTimeout();
            } else {
                isBlockingFetch = fontCallback == null;
                timeout = FontResourcesParserCompat.INFINITE_TIMEOUT_VALUE;
            }
            // getFontSync receives the callback and handler itself, so this branch does not invoke
            // the callback directly, unlike the file branch below.
            typeface = FontsContractCompat.getFontSync(context, providerEntry.getRequest(), fontCallback, handler, isBlockingFetch,
                    timeout, style);
        } else {
            // Any entry that is not a provider entry is cast to a file family here. When a
            // callback is present, it is told asynchronously on the handler: success with the
            // typeface, or FAIL_REASON_FONT_LOAD_ERROR when building returned null.
            typeface = fontImpl.createFromFontFamilyFiles(context, (FontResourcesParserCompat.FontFamilyFilesResourceEntry) family, resources, style);
            if (fontCallback != null) {
                if (typeface != null) {
                    fontCallback.callbackSuccessAsync(typeface, handler);
                } else {
                    fontCallback.callbackFailAsync(FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR, handler);
                }
            }
        }
        // Only non-null results are cached, so a failed load leaves any earlier entry under the
        // same key in place.
        if (typeface != null) {
            typefaceCache.put(cacheKey(resources, id, style), typeface);
        }
        return typeface;
    }

    /**
     * Same caching rule as createFromFamily, but no callback is involved.
     */
    public static Typeface createFromFile(Context context, Resources resources, int id,
                                          String path, int style) {
        final Typeface typeface = fontImpl.createFromResourcesFontFile(context, resources, id, path, style);
        if (typeface != null) typefaceCache.put(cacheKey(resources, id, style), typeface);
        return typeface;
    }

    /**
     * For package "app", id 0x7f090001 and style 1 (bold), the key is "app-2131296257-1".
     * getResourcePackageName throws Resources.NotFoundException for an unknown id.
     */
    private static String cacheKey(Resources r, int id, int style) {
        return r.getResourcePackageName(id) + "-" + id + "-" + style;
    }

    /**
     * Returns null on a miss. Entries are added only by createFromFamily and createFromFile.
     */
    public static Typeface getCached(Resources resources, int id, int style) {
        return typefaceCache.get(cacheKey(resources, id, style));
    }

    /**
     * Asks fontImpl for a file family entry matching the given Typeface. A null result here makes
     * createStyled fall through to Typeface.create.
     */
    private static Typeface createFallback(Context context, Typeface family, int style) {
        final FontResourcesParserCompat.FontFamilyFilesResourceEntry entry = fontImpl.findFontFamily(family);
        if (entry == null) return null;
        return fontImpl.createFromFontFamilyFiles(context, entry, context.getResources(), style);
    }
}
