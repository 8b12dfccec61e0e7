/*
 * Tests per-chat encryption from the chat's menu. The key dialog generates or scans a key, shows
 * it as a QR code, and on confirm stores it in shared preferences under the partner's id. With a
 * key stored, anna's typed text reaches the stub server marked enc 2 and decrypts with
 * MessageCipher under that key. ben's encrypted text and encrypted voice file, sent through the
 * stub client, then show in anna's chat with the encrypted icon and play back as the original
 * bytes. Scanning a code afterwards replaces the stored key.
 */
package de.valvodex.app;

import static de.valvodex.app.AppDriver.waitFor;
import static de.valvodex.app.ChatTest.lastAtServer;
import static de.valvodex.app.ChatTest.openChat;
import static de.valvodex.app.ChatTest.pause;
import static de.valvodex.app.ChatTest.row;
import static de.valvodex.app.ChatTest.rows;
import static de.valvodex.app.ChatTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.chat2.AudioPlayer;
import app.chat2.HtmlHelper;
import app.chat2.MessageCipher;
import app.chat2.MessageCipherTest;
import app.net.ImageFileCache;
import de.valvodex.stub.ServerState;
import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    private StubClient anna;
    private StubClient ben;

    @Before
    public void twoUsers() throws Exception {
        StubServer.reset();
        anna = StubClient.anna();
        ben = StubClient.ben();
        InitActivityTest.storeSession(anna);
    }

    @After
    public void stopPolling() throws InterruptedException {
        ChatTest.closeChats();
    }

    /** What the QR code the view shows says. */
    static String qr(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /**
     * Returns the key the app saved for that partner under "encryption_" followed by the partner's
     * id, or null when none is stored.
     */
    static String storedKey(String partnerId) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE)
                .getString("encryption_" + partnerId, null);
    }

    /**
     * Waits 500 ms before the menu click and then returns whichever dialog was shown last, so
     * nothing else may open a dialog between the click and the lookup.
     */
    static Dialog keyDialog(MainActivity activity) {
        pause(500);
        shadowOf(activity).clickMenuItem(R.id.action_encryption);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aKeyMadeOrScannedEncryptsTheChatBothWays() throws Exception {
        ActivityController<MainActivity> controller = openChat(ben.userId());
        MainActivity activity = controller.get();
        Dialog dialog = keyDialog(activity);
        // A generated key must be 20 characters long, and the QR image must encode exactly the
        // text in the edit field.
        dialog.findViewById(R.id.btnGenerateCode).performClick();
        String key = ((EditText) dialog.findViewById(R.id.edtCode)).getText().toString();
        assertEquals(20, key.length());
        assertEquals(key, qr(dialog.findViewById(R.id.ivQRCode)));
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pause(10);
        assertEquals(key, storedKey(ben.userId()));

        // Anna's text leaves encrypted, and Ben's app reads it with the key.
        EditText input = waitFor("the reloaded chat", () -> activity.findViewById(R.id.edtChatMessage));
        input.setText("Treffen um 8?");
        // Tapping this button with text in the field sends it. The last NORMAL message at the
        // server must carry enc 2, and decrypting it with mode 2 and then base64-decoding must
        // give back the typed text.
        tap(activity.findViewById(R.id.imbAudioMsg));
        ServerState.Message sent = lastAtServer("NORMAL");
        assertEquals(2, sent.enc);
        assertEquals("Treffen um 8?", HtmlHelper.decodeBase64Payload(new MessageCipher(key).decryptText(sent.text.trim(), 2)));

        // Ben answers encrypted, in text and by voice; Anna's chat decrypts both.
        ben.post("/android/chatsend", "uid", anna.userId(), "msg", new MessageCipher(key).encryptText("Ja, gern", 2), "enc", "2", "isb64", "1", "type", "NORMAL");
        byte[] voice = "ftypmp42 Hallo Anna".getBytes();
        ben.upload("/android/chatsendaudio", "msg.mp4", MessageCipherTest.encryptFile(key, java.util.HexFormat.of().formatHex(voice)), "uid", anna.userId(), "type", "AUDIO", "enc", "3", "tmp", "9");
        // Robolectric's MediaPlayer can only prepare a source it has media info for; every source
        // here gets a duration of 2000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Pausing and resuming the activity is what makes the chat fetch both of ben's new
        // messages.
        controller.pause().resume();
        View answer = waitFor("the answer", () -> row(activity, "Ja, gern", R.id.tvChatMessage));
        assertEquals(View.VISIBLE, answer.findViewById(R.id.ivChatEncrypted).getVisibility());
        // The voice message is found by looking through the laid-out rows for the first one with a
        // play button.
        View play = waitFor("the voice message", () -> {
            RecyclerView list = rows(activity, 1);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).findViewById(R.id.imbChatPlay) != null) return list.getChildAt(i).findViewById(R.id.imbChatPlay);
            }
            return null;
        });
        play.performClick();
        assertTrue(waitFor("the playing", () -> AudioPlayer.playing));
        // The file cached for the audio URL, which is built from the stored text of the last AUDIO
        // message, must hold ben's original bytes, i.e. the decrypted content.
        String url = "https://www.chatservice.example/internal/audio/" + lastAtServer("AUDIO").text + "/msg.mp4";
        assertArrayEquals(voice, Files.readAllBytes(new ImageFileCache(activity).getFile(url).toPath()));

        // Scanning Ben's code replaces the key.
        Dialog scanDialog = keyDialog(activity);
        scanDialog.findViewById(R.id.btnScan).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Bens€Schlüssel#1"));
        assertEquals("Bens€Schlüssel#1", ((EditText) scanDialog.findViewById(R.id.edtCode)).getText().toString());
        assertEquals("Bens€Schlüssel#1", qr(scanDialog.findViewById(R.id.ivQRCode)));
        ((AlertDialog) scanDialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pause(10);
        assertEquals("Bens€Schlüssel#1", storedKey(ben.userId()));
    }
}
