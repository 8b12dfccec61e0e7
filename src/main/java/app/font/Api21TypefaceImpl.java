package app.font;

/** API 21 to 23: the base's way, through a temporary font file. */
class Api21TypefaceImpl extends BaseTypefaceImpl {
}
