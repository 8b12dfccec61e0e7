/*
 * Encodes sample text in UTF-8, Shift_JIS and ISO-8859-1 and checks that
 * TextEncodingDetector.detectEncoding names each charset, with null as its second argument.
 */
package app.encoding;

import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TextEncodingDetectorTest {

    private static Charset detected(byte[] bytes) {
        // Charset.forName resolves aliases, so any name for the same charset compares equal.
        return Charset.forName(TextEncodingDetector.detectEncoding(bytes, null));
    }

    @Test
    public void namesUtf8ShiftJisAndIsoLatin1Input() {
        assertEquals(StandardCharsets.UTF_8, detected("Grüße aus Köln".getBytes(StandardCharsets.UTF_8)));
        assertEquals(Charset.forName("Shift_JIS"), detected("こんにちは".getBytes(Charset.forName("Shift_JIS"))));
        assertEquals(StandardCharsets.ISO_8859_1, detected("Grüße aus Köln".getBytes(StandardCharsets.ISO_8859_1)));
    }
}
