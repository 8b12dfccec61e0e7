package app.font;

/** API 28: the base's way, through a temporary font file. */
class Api28TypefaceImpl extends BaseTypefaceImpl {
}
