/*
 * Guesses the character set of a byte array and returns "UTF8", "SJIS", "ISO8859_1" or the
 * platform default charset name, unless the ZXing hints carry a CHARACTER_SET, which is returned
 * instead. One pass over the bytes tracks three candidate flags, plus counts of multi-byte
 * characters and runs of katakana and double-byte characters. A fixed cascade then prefers UTF-8
 * with multi-byte evidence, then Shift_JIS with strong evidence, then the first candidate still
 * standing.
 */
package app.encoding;

import java.nio.charset.Charset;
import java.util.Map;

import com.google.zxing.DecodeHintType;

public final class TextEncodingDetector {

    private static final String defaultCharsetName = Charset.defaultCharset().name();
    /**
     * Computed once at class load; when the platform default is SJIS or EUC_JP, any input still
     * valid as Shift_JIS is reported as SJIS.
     */
    private static final boolean isSjisOrEucJp = "SJIS".equalsIgnoreCase(defaultCharsetName) || "EUC_JP".equalsIgnoreCase(defaultCharsetName);

    public static String detectEncoding(byte[] rawBytes, Map<DecodeHintType,?> hints) {
        // The hint wins without looking at the bytes, and its toString() is returned as is.
        if (hints != null && hints.containsKey(DecodeHintType.CHARACTER_SET)) {
            return hints.get(DecodeHintType.CHARACTER_SET).toString();
        }

        int length = rawBytes.length;
        boolean canBeISO88591 = true;
        boolean canBeSJIS = true;
        boolean canBeUTF8 = true;
        int utf8BytesLeft = 0;
        int utf2BytesChars = 0;
        int utf3BytesChars = 0;
        int utf4BytesChars = 0;
        int sjisBytesLeft = 0;
        int sjisKatakanaChars = 0;
        int sjisDoubleBytesChars = 0;
        int consecutiveKatakanaChars = 0;
        int consecutiveDoubleBytesChars = 0;

        int maxDoubleBytesCharCount = 0;
        // The UTF-8 BOM EF BB BF counts only when the input is longer than three bytes.
        boolean startWithUTF8BOM = length > 3 && (rawBytes[0] & 0xFF) == 0xEF && (rawBytes[1] & 0xFF) == 0xBB && (rawBytes[2] & 0xFF) == 0xBF;
        int maxKatakanaCount = 0;

        // Stops early once all three candidates are ruled out, since the result is then the
        // platform default either way.
        for (int i = 0; i < length && (canBeISO88591 || canBeSJIS || canBeUTF8); i++) {

            int value = rawBytes[i] & 0xFF;

            // UTF-8 stuff
            if (canBeUTF8) {
                // Inside a sequence, a byte without its high bit set rules UTF-8 out; otherwise
                // one fewer continuation byte is expected.
                if (utf8BytesLeft > 0) {
                    if ((value & 0x80) == 0) {
                        canBeUTF8 = false;
                    } else {
                        utf8BytesLeft--;
                    }
                } else if ((value & 0x80) != 0) {
                    // A lead of the form 10xxxxxx rules UTF-8 out; otherwise each further leading
                    // 1 bit adds an expected continuation byte, so 0xE3 (1110 0011) sets
                    // utf8BytesLeft to 2 and counts a three-byte character, while 11111xxx rules
                    // UTF-8 out.
                    if ((value & 0x40) == 0) {
                        canBeUTF8 = false;
                    } else {
                        utf8BytesLeft++;
                        if ((value & 0x20) == 0) {
                            utf2BytesChars++;
                        } else {
                            utf8BytesLeft++;
                            if ((value & 0x10) == 0) {
                                utf3BytesChars++;
                            } else {
                                utf8BytesLeft++;
                                if ((value & 0x08) == 0) {
                                    utf4BytesChars++;
                                } else {
                                    canBeUTF8 = false;
                                }
                            }
                        }
                    }
                }
            }

            // ISO-8859-1 stuff
            if (canBeISO88591) {
                // Bytes 0x80 to 0x9F rule out ISO-8859-1; bytes 0xA0 to 0xBF, 0xD7 and 0xF7 raise
                // sjisDoubleBytesChars, which the tie-break below compares with the length.
                if (value > 0x7F && value < 0xA0) {
                    canBeISO88591 = false;
                } else if (value > 0x9F && (value < 0xC0 || value == 0xD7 || value == 0xF7)) {
                    sjisDoubleBytesChars++;
                }
            }

            // Shift_JIS stuff
            if (canBeSJIS) {
                if (sjisBytesLeft > 0) {
                    if (value < 0x40 || value == 0x7F || value > 0xFC) {
                        canBeSJIS = false;
                    } else {
                        sjisBytesLeft--;
                    }
                } else if (value == 0x80 || value == 0xA0 || value > 0xEF) {
                    canBeSJIS = false;
                } else if (value > 0xA0 && value < 0xE0) {
                    sjisKatakanaChars++;
                    consecutiveKatakanaChars++;
                    if(consecutiveKatakanaChars>maxKatakanaCount){
                        maxKatakanaCount = consecutiveKatakanaChars;
                    }
                    consecutiveDoubleBytesChars = 0;
                } else if (value > 0x7F) {
                    sjisBytesLeft++;
                    consecutiveDoubleBytesChars++;
                    if(consecutiveDoubleBytesChars>maxDoubleBytesCharCount){
                        maxDoubleBytesCharCount = consecutiveDoubleBytesChars;
                    }
                    consecutiveKatakanaChars = 0;
                }
                // ASCII stuff
                else {
                    consecutiveDoubleBytesChars = 0;
                    consecutiveKatakanaChars = 0;
                }
            }

        }

        // A character cut off at the end of the input rules out its encoding, here and for
        // Shift_JIS below.
        if (canBeUTF8 && utf8BytesLeft > 0) {
            canBeUTF8 = false;
        }
        if (canBeSJIS && sjisBytesLeft > 0) {
            canBeSJIS = false;
        }

        // Easy -- if there is BOM or at least 1 valid not-single byte character (and no evidence it can't be UTF-8), done
        if (canBeUTF8 && (startWithUTF8BOM || (utf2BytesChars + utf3BytesChars + utf4BytesChars) > 0)) {
            return "UTF8";
        }

        if (canBeSJIS && (isSjisOrEucJp || (maxKatakanaCount >= 3 || maxDoubleBytesCharCount >= 3)))
        {
            return "SJIS";
        }

        // Distinguishing Shift_JIS and ISO-8859-1 can be a little tough for short words. The crude heuristic is:
        if (canBeISO88591 && canBeSJIS) {
            if(maxKatakanaCount==2 && sjisKatakanaChars==2)
                return "SJIS";
            // For example, 20 bytes with 2 counted bytes give 2 * 10 = 20 >= 20, so SJIS; with 1
            // the check fails and ISO-8859-1 wins below.
            if (sjisDoubleBytesChars * 10 >= length) {
                return "SJIS";
            }
        }

        // Otherwise, try in order...
        if (canBeISO88591) {
            return "ISO8859_1";
        }
        if (canBeSJIS) {
            return "SJIS";
        }
        if (canBeUTF8) {
            return "UTF8";
        }

        // Otherwise, we take a wild guess with platform encoding
        return defaultCharsetName;
    }

}
