/*
 * Sends text and file messages for the chat screen. Each message is built by the base class, given
 * a main-looper result handler, and stored through connection.insertRecord. It is then handed to a
 * new ChatMessageSender primed with the highest stored id and the inherited handler. Sending is
 * permitted only while partnerOnline is true.
 */
package app.chat;

import app.chatcache.SentMessage;
import app.net.ServerConnection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import de.valvodex.app.R;

import java.io.File;

public class ChatManagerUI extends VoiceChatManager {
  public ChatManagerUI(Context context, String userId) {
    super(context, userId);
  }

  @Override
  protected void sendText() {
    SentMessage message;
    message = createMessage();
    if (message == null) {
      showToast("Bitte gib einen Text ein!");
      return;
    }
    message.handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        // Any result hides the footer progress. What 3 also clears the input and falls through to
        // 4, and both reach progressHandler to hide the header progress.
        setViewVisibility(R.id.layChatFooterProgress, 0);
        switch (msg.what) {
          case 3:
            runOnUi(new Runnable() {
              public void run() {
                messageInput.setText("");
              }
            });
            // fall through
          case 4:
            progressHandler.dispatchMessage(msg);
            break;
        }
      }
    };
    connection.insertRecord(message);
    ChatMessageSender sender = new ChatMessageSender(context);
    sender.lastId = connection.getMaxId();
    // Uses the inherited handler field, not the per-message handler set above.
    sender.setSendHandler(handler);
    sender.startMessageSending(message);
  }
  public void sendFile(File file) {
    new ServerConnection(context);
    SentMessage item;
    // forceNotNull skips the empty-text check and encoding; the text is then replaced by an
    // unencrypted HTML placeholder.
    item = buildMessage(true);
    if (item != null) {
      item.encryption = 0;
      item.text = "<i style=\"color:#777\">Datei wird hochgeladen...</i>";
      item.file = file;
      item.type = "FILE";
      item.handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
          Log.wtf("ChatManager", "-- WHAT: " + msg.what);
          Log.wtf("ChatManager", "###############################################################");
          Log.wtf("ChatManager", msg.toString());
          Log.wtf("ChatManager", "###############################################################");
          setViewVisibility(R.id.layChatFooterProgress, 0);
          switch (msg.what) {
            case 3:
              // Checks for a bound input field, since file sending does not otherwise touch it.
              if (messageInput != null) {
                runOnUi(new Runnable() {
                  public void run() {
                    messageInput.setText("");
                  }
                });
              }
              // fall through
            case 4:
              progressHandler.dispatchMessage(msg);
              break;
          }
        }
      };
      connection.insertRecord(item);
      ChatMessageSender sender = new ChatMessageSender(context);
      sender.lastId = connection.getMaxId();
      sender.setSendHandler(this.handler);
      sender.startMessageSending(item);
    }else {
      Log.e("ChatManager", "No Item created for Sending...");
    }
  }
  @Override
  protected boolean canSend() {
    return partnerOnline;
  }
}
