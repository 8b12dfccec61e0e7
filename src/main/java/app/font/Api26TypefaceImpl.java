package app.font;

/** API 26 and 27: the base's way, through a temporary font file. */
class Api26TypefaceImpl extends BaseTypefaceImpl {
}
