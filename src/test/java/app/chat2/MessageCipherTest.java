/*
 * Checks MessageCipher round trips for text and for files. The text test passes a sample whose
 * Base64 holds a plus sign through encryptText and decryptText, once with a key and once with an
 * empty one. encryptFile builds an encrypted file through the cipher's private members and turns
 * its digit string into bytes, and the file test checks that decryptFile drops a trailing stray
 * character and keeps the content out of the log.
 */
package app.chat2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MessageCipherTest {

    @Test
    public void decryptsBackTheBase64EvenWithAPlusInIt() {
        String base64 = HtmlHelper.encodeBase64Trimmed("Grüße >> bis später").trim();
        // Guards the premise: without a plus in the Base64 the test would not exercise that
        // character.
        assertTrue(base64.contains("+"));
        MessageCipher cipher = new MessageCipher("k3Y-§€.x#_Qa9%&@mN2z");
        // decryptText yields the trimmed Base64 of the text, not the text itself, so that is what
        // is compared.
        assertEquals(base64, cipher.decryptText(cipher.encryptText("Grüße >> bis später", 2), 2));
        MessageCipher noKey = new MessageCipher("");
        assertEquals(base64, noKey.decryptText(noKey.encryptText("Grüße >> bis später", 2), 2));
    }

    /** A file as the partner's app encrypts it: the hex text of its bytes, in three rounds. */
    public static byte[] encryptFile(String key, String hexText) throws Exception {
        MessageCipher cipher = new MessageCipher(key);
        Field output = MessageCipher.class.getDeclaredField("output");
        output.setAccessible(true);
        // encryptRounds takes no text argument, so the hex text is placed in the private output
        // field first.
        output.set(cipher, hexText);
        Method rounds = MessageCipher.class.getDeclaredMethod("encryptRounds", int.class);
        rounds.setAccessible(true);
        String digits = (String) rounds.invoke(cipher, 3);
        // Two digit characters make one byte; integer division drops a last unpaired character.
        byte[] file = new byte[digits.length() / 2];
        for (int i = 0; i < file.length; i++) {
            // Each character minus 101 is a nibble, high first: character codes 103 and 112 give 2
            // * 16 + 11 = 43.
            file[i] = (byte) ((digits.charAt(2 * i) - 101) * 16 + digits.charAt(2 * i + 1) - 101);
        }
        return file;
    }

    @Test
    public void aFileWhoseTextEndsInAStrayCharacterIsDecryptedWithoutItAndNotLogged() throws Exception {
        File file = File.createTempFile("voice", ".mp4");
        // The five bytes give ten hex characters, and the appended "x" makes eleven, one more than
        // a whole number of bytes.
        Files.write(file.toPath(), encryptFile("k3Y-§€.x#_Qa9%&@mN2z", HexFormat.of().formatHex("Hallo".getBytes()) + "x"));
        new MessageCipher("k3Y-§€.x#_Qa9%&@mN2z").decryptFile(file);
        assertEquals("Hallo", new String(Files.readAllBytes(file.toPath())));
        // ShadowLog keeps every log call, so no message may contain the hex text of the decrypted
        // content.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("48616c6c6f")));
    }
}
