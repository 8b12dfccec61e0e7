package app.chat2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageCipherTest {

    @Test
    public void decryptsBackTheBase64EvenWithAPlusInIt() {
        String base64 = HtmlHelper.encodeBase64Trimmed("Grüße >> bis später").trim();
        assertTrue(base64.contains("+"));
        MessageCipher cipher = new MessageCipher("k3Y-§€.x#_Qa9%&@mN2z");
        assertEquals(base64, cipher.decryptText(cipher.encryptText("Grüße >> bis später", 2), 2));
    }
}
