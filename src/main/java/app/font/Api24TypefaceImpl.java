/*
 * Uses the base class's temp-file loading unchanged and reports support on every device.
 */
package app.font;

/** API 24 and 25: the base's way, through a temporary font file. */
class Api24TypefaceImpl extends BaseTypefaceImpl {

    /** It uses only public calls, so every API 24 device has what it needs. */
    static boolean isSupported() {
        return true;
    }
}
