/*
 * Shows an Android chat conversation. It keeps the inherited `messages` list ordered by row id and
 * mirrors each change into the ChatItemAdapter through runnables posted to a main-looper handler.
 * Base-class callbacks for loaded history, received, sending, updated, delivered and failed
 * messages feed insertMessageSorted or applyUpdate. applyUpdate swaps a message's temporary id for
 * the server id and rewrites its stored record. bindViews must run before input arrives, because
 * it fetches the input field and action button and installs their listeners. setAdapter and
 * setMessageList must be called before any posted notify runnable executes.
 */
package app.chat;

import app.chatcache.ChatMessage;
import app.chatcache.ChatUser;
import app.chatcache.SentMessage;
import app.chat2.ChatItemAdapter;
import app.chat2.HtmlHelper;
import app.chat2.MessageCipher;
import app.net.ServerConnection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import de.valvodex.app.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/**
 * Subclasses supply sendText and the three recording hooks; the input listeners call them from
 * button and keyboard events.
 */
public abstract class AbstractChatManagerUI extends AbstractChatManager {
  protected ChatItemAdapter adapter;
  /**
   * Set by onScrolled and read once per onMessagesUpdated to decide on auto-scrolling; it starts
   * true, so updates scroll until the user scrolls away.
   */
  private boolean nearBottom = true;
  private boolean scrollLocked;
  /**
   * Both bounds start empty (min above, max below every id), so a message sent before the first
   * history load (or without one, offline) is placed too.
   */
  private Long minMessageId = Long.MAX_VALUE;
  private Long maxMessageId = Long.MIN_VALUE;
  // LayoutElements
  protected TextView nameView, statusView, distanceView;
  protected ImageView avatarView, locationIcon;
  protected EditText messageInput;
  protected ImageButton actionButton;
  protected RecyclerView messageList;
  protected View infoLayout, audioRecordLayout;
  protected TextView audioRecordView, audioRecordStatusView;
  protected View rootView = null;
  /**
   * Set by onContactUpdate; ChatManagerUI.canSend returns it.
   */
  protected boolean partnerOnline = false;
  // constructor
  public AbstractChatManagerUI(Context context, String userId) {
    super(context, userId);
  }
  // scroll listener
  public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
    @Override
    public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
      Log.w("AbstractChatManagerUI", "onScrollStateChanged: " + newState);
      if (scrollLocked) {
        return;
      }
      // Runs on every scroll state change while the list cannot scroll further up, showing the
      // header progress layout and asking the connection for older messages with the argument 101.
      if (!recyclerView.canScrollVertically(-1)) {
        setViewVisibility(R.id.layChatHeadProgress, 1);
        connection.fetchMessages(101);
      }
    }
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      final int max = recyclerView.computeVerticalScrollRange();
      final int current = recyclerView.computeVerticalScrollOffset();
      final int extent = recyclerView.computeVerticalScrollExtent();
      // Example: range 5000, extent 1200, offset 3500 leaves 300 px below the viewport, under 400,
      // so nearBottom becomes true and the avatar is hidden after 200 ms.
      boolean justReachedBottom = (max - extent - current) < 400;
      nearBottom = justReachedBottom;
      if (justReachedBottom) {
        setVisibleDelayed(avatarView, false);
      }
    }
  };
  // message status listener
  protected final Handler progressHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      setViewVisibility(R.id.layChatHeadProgress, 0);
    }
  };
  /**
   * All adapter and view updates are posted here, so they run on the main thread in posting order
   * regardless of the calling thread.
   */
  protected Handler uiHandler = new Handler(Looper.getMainLooper());
  // methods for Messages
  private void addMessage(ChatMessage message) {
    insertMessageSorted(message, true);
  }
  /**
   * Finds an existing row by rowId or tmpId and replaces it in place. Otherwise it prepends ids
   * below minMessageId, appends ids above maxMessageId, and inserts anything between before the
   * element with the nearest larger id. The notify flag is not read.
   */
  private void insertMessageSorted(ChatMessage message, boolean notify) {
    int idx = indexOfMessage(message);
    boolean isTmp;
    // buildMessage sets rowId and tmpId to the same millisecond value, so equality marks an unsent
    // local message. Temporary items never move the id bounds.
    isTmp = Objects.equals(message.rowId, message.tmpId);
    if (isTmp) {
      Log.e("AbstractChatManagerUI","item is Temp-Item");
    }
    // add
    if (idx == -1) {
      // With the initial bounds, the first non-temporary message lands here and sets both min and
      // max to its id.
      if (message.rowId < minMessageId) {
        Log.e("AbstractChatManagerUI",message.rowId + " < min " + minMessageId);
        messages.add(0,message);
        if (!isTmp) minMessageId = message.rowId;
        // the first message placed is also the newest so far
        if (!isTmp && maxMessageId < message.rowId) maxMessageId = message.rowId;
        notifyInsertedAtStart(1);
      }else if (message.rowId > maxMessageId) {
        Log.e("AbstractChatManagerUI",message.rowId  + " > max " + maxMessageId);
        messages.add(message);
        if (!isTmp) maxMessageId = message.rowId;
        notifyInsertedAtEnd(1);
      }else {
        long lowerValue = Long.MIN_VALUE;
        long higherValue = Long.MAX_VALUE;
        int iPosHigher = -1, iPosLower = -1;
        // Example: list ids [10,12,18,20] and new id 15. The nearest smaller id is 12 at index 1
        // and the nearest larger is 18 at index 2, so 15 goes in at index 2.
        for (int i =0; i< messages.size();i++) {
          ChatMessage currMsg = messages.get(i);
          // Aborts without inserting on an equal rowId or on equal non-null tmpIds. Unlike
          // indexOfMessage, this also matches two tmpIds of 0.
          if (message.rowId.equals(currMsg.rowId) ||
                  ((message.tmpId != null && currMsg.tmpId != null) && message.tmpId.equals(currMsg.tmpId))) {
            Log.e("AbstractChatManagerUI", "Parent ID detection error!!!");
            return;
          }else if (message.rowId > currMsg.rowId) {
            if (currMsg.rowId > lowerValue) {
              lowerValue = currMsg.rowId;
              iPosLower = i;
            }
          }else if (message.rowId < currMsg.rowId && currMsg.rowId < higherValue) {
            higherValue = currMsg.rowId;
            iPosHigher = i;
          }
        }
        // When no element has a larger id, the message is only logged and not added.
        if (iPosHigher != -1) {
          messages.add(iPosHigher, message);
          notifyInsertedAt(iPosHigher);
        }else {
          Log.e("AbstractChatManagerUI", "no Index for Insertion found!!");
        }
        Log.w("AbstractChatManagerUI", "ID: " + message.rowId + " - LW: " + lowerValue + " - HG: " + higherValue + " ( Between " + iPosLower + " & " + iPosHigher + " )");
      }
    }else { // existiert bereits
      messages.set(idx, message);
      notifyItemChanged(idx);
    }
  }
  /**
   * Empty input becomes null, which buildMessage treats as nothing to send.
   */
  protected String getInputText() {
    String text = messageInput.getText().toString();
    if (text.equals("")) {
      text = null;
    }
    return text;
  }
  protected SentMessage createMessage() {
    return buildMessage(false);
  }
  /**
   * forceNotNull skips both the empty-text check and the text encoding, leaving text as read,
   * possibly null, for the caller to replace. The current time in ms serves as both tmpId and
   * rowId until applyUpdate installs the server id.
   */
  protected SentMessage buildMessage(boolean forceNotNull) {
    String text = getInputText();
    if (text == null && !forceNotNull) {
      return null;
    }
    ServerConnection connection = new ServerConnection(context);
    String userId = connection.getString("user_id",null);
    SentMessage msg = new SentMessage();
    long tmpId = new Date().getTime();
    msg.tmpId = tmpId;
    msg.rowId = tmpId;
    msg.created = new Date();
    msg.toId = Long.parseLong(AbstractChatManager.userId);
    msg.fromId = Long.parseLong(userId);
    msg.type = "NORMAL";
    // A non-empty stored value under "encryption_" plus the partner id selects MessageCipher mode
    // 2. Otherwise the text is only Base64-encoded with encryption 0, and both paths set base64.
    String cipher = connection.getString("encryption_" + AbstractChatManager.userId, "");
    if (!forceNotNull) {
      if (!cipher.equals("")) {
        MessageCipher encrypter = new MessageCipher(cipher);
        text = encrypter.encryptText(text, 2);
        msg.encryption = 2;
        msg.base64 = true;
      }else {
        msg.encryption = 0;
        msg.base64 = true;
        text = HtmlHelper.encodeBase64Trimmed(text);
      }
    }
    msg.text = text;
    return msg;
  }
  protected void showToast(String text) {
    runOnUi(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
      }
    });
  }
  /**
   * The position is captured when called and applied later on the main thread, so it refers to the
   * list as it was at posting time.
   */
  protected void notifyItemChanged(final int pos) {
    runOnUi(new Runnable() {
      @Override
      public void run() {
        adapter.notifyItemRangeChanged(pos,1);
      }
    });
  }
  /**
   * Linear search by rowId; only the first match is refreshed, and an unknown id does nothing.
   */
  protected void notifyUpdate(long messageId) {
    int idx = -1;
    Log.w("AbstractChatManagerUI", "NotifyUpdate " + messageId);
    for (int i=0;i<messages.size();i++) {
      ChatMessage msg = messages.get(i);
      if (msg.rowId == messageId) {
        idx = i;
        notifyItemChanged(idx);
        break;
      }
    }
  }
  protected void notifyItemRemoved(final int pos) {
    runOnUi(new Runnable() {
      @Override
      public void run() {
        adapter.notifyItemRemoved(pos);
      }
    });
  }
  /**
   * The list entry is removed immediately, but the adapter learns of it only when the posted
   * runnable runs.
   */
  protected void removeMessage(long messageId) {
    int idx = -1;
    Log.w("AbstractChatManagerUI", "removeItemNotify " + messageId);
    for (int i=0;i<messages.size();i++) {
      ChatMessage msg = messages.get(i);
      if (msg.rowId == messageId) {
        idx = i;
        messages.remove(i);
        notifyItemRemoved(idx);
        break;
      }
    }
  }

  /**
   * Matches a server echo to a local row, first by equal nonzero tmpIds and then by rowId. In
   * deliveryMode, rows that already have a sentTime are skipped, so a delivery confirmation only
   * reaches messages not yet marked sent.
   */
  private void applyUpdate(ChatMessage msg, boolean deliveryMode) {
    boolean found = false;
    ChatMessage parent = null;
    long deleteId = -1;
    for (int i = 0; i < messages.size(); i++) {
      ChatMessage m = messages.get(i);
      if (deliveryMode && m.sentTime != null)
        continue;
      // A tmpId match turns the temporary row into the server row: the old temporary rowId is kept
      // as deleteId, tmpId is cleared and the server rowId adopted.
      if (msg.tmpId != null && msg.tmpId != 0 && m.tmpId != null && m.tmpId != 0 && m.tmpId.longValue() == msg.tmpId.longValue()) {
        parent = m;
        deleteId = parent.rowId;
        parent.tmpId = null;
        parent.rowId = msg.rowId;
        connection.updateFields(msg, parent);
        found = true;
        break;
      }else if (m.rowId.longValue() == msg.rowId.longValue()) {
        parent = m;
        connection.updateFields(msg, m);
        found = true;
        break;
      }
    }
    // deleteId stays -1 for a plain rowId match, which only needs the stored record rewritten in
    // place.
    if (found) {
      if (deleteId != -1) {
        // The stored row is rewritten under the server id; where that fails it is deleted.
        if (!connection.updateRecordById(parent, deleteId)) {
          Log.w("AbstractChatManagerUI", "Could not update " + deleteId + " - deleting : " + parent.toString());
          connection.updateFields(parent, msg);
          connection.deleteById(deleteId);
          removeMessage(deleteId);
        }
      }else {
        Log.w("AbstractChatManagerUI", "Update OK : " + parent.toString());
        connection.updateRecord(parent);
      }
      // Refreshes the row under its current, possibly new, rowId.
      notifyUpdate(parent.rowId);
    }else {
      Log.e("AbstractChatManagerUI", "Parent message not found: " + msg.toString());
    }
  }
  /**
   * Matches on rowId only, unlike indexOfMessage. A message that matches only by tmpId is
   * therefore treated as new by onMessagesUpdated, and addMessage then replaces the row through
   * indexOfMessage.
   */
  private ChatMessage findMessage(ChatMessage searchItem) {
    ChatMessage item = null;
    Long id = searchItem.rowId;
    for (int i=0; i < messages.size();i++) {
      ChatMessage msg = messages.get(i);
      Log.d("AbstractChatManagerUI","messageExists?? " + msg.rowId + " == " + id);
      if (msg.rowId.equals(id)) {
        item = msg;
        break;
      }
    }
    return item;
  }
  /**
   * Lets the adapter refresh its non-pending rows first, then jumps to the last position; used
   * after history is loaded.
   */
  private void scrollToBottom() {
    runOnUi(new Runnable() {
      @Override
      public void run() {
        adapter.notifyNonPendingChanged();
        messageList.scrollToPosition(adapter.getItemCount() - 1);
      }
    });
  }
  private void notifyInsertedAtStart(final int count) {
    runOnUi(new Runnable() {
      @Override
      public void run() {
        adapter.notifyNewestChanged(count);
      }
    });
  }
  private void notifyInsertedAt(final int index) {
    runOnUi(new Runnable() {
      @Override
      public void run() {
        adapter.notifyItemInserted(index);
      }
    });
  }
  /**
   * Adds one to the count before handing it to the adapter, so a single append passes 2.
   */
  private void notifyInsertedAtEnd(final int count) {
    runOnUi(new Runnable() {
      @Override
      public void run() {
        adapter.notifyOldestChanged(count + 1);
      }
    });
  }
  @SuppressLint("ClickableViewAccessibility")
  private void setupInputListeners() {
    messageInput.setOnKeyListener(new View.OnKeyListener() {
      // Every key event marks activity and enables status reports. Enter on key-up sends and
      // consumes the event. Other keys update the icon, report "write" and return false so the
      // EditText still handles the key.
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        lastActivityTime = new Date().getTime();
        statusReportEnabled = true;
        // If the event is a key-up event on the "enter" button
        if ((event.getAction() == KeyEvent.ACTION_UP)) {
          if (keyCode == KeyEvent.KEYCODE_ENTER) {
            statusReportEnabled = false;
            sendText();
            return true;
          }
        }
        Log.e("AbstractChatManagerUI", "onKey " + messageInput.getText().length());
        // This can run before the key changes the text; the TextWatcher below brings the icon back
        // in step afterwards.
        if (messageInput.getText().length() > 0) {
          actionButton.setImageResource(R.drawable.ic_enter);
        }else {
          actionButton.setImageResource(R.drawable.ic_microphone_dark);
        }
        reportStatus("write");
        return false;
      }
    });
    messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_SEND){
          statusReportEnabled = false;
          sendText();
        }
        Log.e("AbstractChatManagerUI", "onEditorAction " + messageInput.getText().length());
        // Returns true for every editor action, so the keyboard's default action is consumed even
        // when it is not SEND.
        return true;
      }
    });
    messageInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) { }
      @Override
      public void afterTextChanged(Editable s) {
        if (messageInput.getText().length() > 0) {
          actionButton.setImageResource(R.drawable.ic_enter);
        } else {
          actionButton.setImageResource(R.drawable.ic_microphone_dark);
        }
      }
    });
    // init
    if (messageInput.getText().length() > 0) {
      actionButton.setImageResource(R.drawable.ic_enter);
    } else {
      actionButton.setImageResource(R.drawable.ic_microphone_dark);
    }
    // Without a microphone, the button starts with the enter icon even when the field is empty.
    if (!microphoneEnabled) {
      actionButton.setImageResource(R.drawable.ic_enter);
    }
    // With text in the field, releasing the button sends it. With an empty field, pressing starts
    // a recording, and the release is classified by the time since the press and by the drag
    // distance.
    actionButton.setOnTouchListener(new View.OnTouchListener() {
      // Touch position at press time; -1 until the first press with the microphone enabled.
      private float x1 = -1;
      private float y1 = -1;
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()){
          case MotionEvent.ACTION_DOWN:
            if (messageInput.getText().length() == 0) {
              lastActivityTime = new Date().getTime();
              if (microphoneEnabled) {
                Log.i("AbstractChatManagerUI", "down");
                startRecording();
                x1 = event.getX();
                y1 = event.getY();
              }
            }
            break;
          case MotionEvent.ACTION_MOVE:
            if (messageInput.getText().length() == 0 && microphoneEnabled) {
              Log.i("AbstractChatManagerUI", "move");
            }
            break;
          case MotionEvent.ACTION_UP:
            if (messageInput.getText().length() == 0) {
              Log.i("AbstractChatManagerUI", "up");
              busy = false;
              actionButton.setImageResource(R.drawable.ic_microphone_dark);
              long newActivityTime = new Date().getTime();
              // A release within 800 ms of the press counts as a click. With a microphone this
              // shows a hint and cancels the recording just started; without one it tries to send.
              if (lastActivityTime > newActivityTime - 800) {
                // Click
                if (microphoneEnabled) {
                  Log.v("AbstractChatManagerUI", "isClick");
                  if (messageInput.getText().toString().equals("")) {
                    Toast.makeText(context, "Taste gedr\u00fcckt halten um eine Sprachnachricht aufzuzeichnen", Toast.LENGTH_LONG).show();
                  } else {
                    sendText();
                  }
                  cancelRecording();
                } else {
                  sendText();
                }
              } else {
                // up after move
                if (x1 + 80 < event.getX() || x1 - 80 > event.getX() || y1 + 80 < event.getY() || y1 - 80 > event.getY()) {
                  // behaved like a move-event --> abort
                  Log.i("AbstractChatManagerUI", "################## Recording aborted");
                  cancelRecording();
                } else {
                  // not moved
                  stopRecording();
                }
              }
            } else {
              sendText();
            }
            break;
        }
        // Returning false leaves the button's own touch handling in place.
        return false;
      }
    });
  }
  /**
   * Posts even on the main thread, so the runnable always runs after the current work instead of
   * inline.
   */
  protected void runOnUi(Runnable runnable) {
    uiHandler.post(runnable);
  }
  protected void scrollToLastDelayed(int delay) {
    uiHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        int count = adapter.getItemCount();
        messageList.scrollToPosition(count - 1);
      }
    }, delay);
  }
  protected abstract void sendText();
  public void setAdapter(ChatItemAdapter adapter) {
    this.adapter = adapter;
  }
  public void setMessageList(RecyclerView messageList) {
    this.messageList = messageList;
  }
  /**
   * Also sets chatTitle. birthDate is appended in parentheses when present, a missing distance or
   * the string "null" leaves the distance view unchanged, and a null status clears the status
   * text.
   */
  protected void showContact(String name, String birthDate, String status, String distance) {
    runOnUi(new Runnable() {
      @Override
      public void run() {
        chatTitle = name;
        String title = name;
        if (birthDate != null) {
          title = name + " (" + birthDate + ")";
        }
        nameView.setText(HtmlHelper.htmlToSpanned(title));
        if (distance != null && !distance.equals("null")) {
          float value = Float.parseFloat(distance);
          String distanceText;
          // Example: 0.4567 gives round(4567) = 4567, integer-divided by 10 = "456m". 2.345 gives
          // round(23.45) = 23, divided by 10f = "2.3Km".
          if (value < 1) {
            distanceText = (Math.round((value * 10000)) / 10) + "m";
          } else {
            distanceText = (Math.round((value * 10f)) / 10f) + "Km";
          }
          distanceView.setText(distanceText);
        }
        if (status != null) {
          statusView.setText(HtmlHelper.htmlToSpanned(status));
        } else {
          statusView.setText("");
        }
      }
    });
  }
  /**
   * infoLayout must contain the message field and action button, and audioRecordLayout must
   * contain the recording text views. setupInputListeners runs last because it needs them.
   */
  public void bindViews(
          TextView name,
          TextView status,
          TextView distance,
          ImageView avatar,
          View infoLayout,
          ImageView locationIcon,
          View audioRecordLayout
  ) {
    nameView = name;
    avatarView = avatar;
    statusView = status;
    distanceView = distance;
    this.locationIcon = locationIcon;
    this.infoLayout = infoLayout;
    messageInput = infoLayout.findViewById(R.id.edtChatMessage);
    actionButton = infoLayout.findViewById(R.id.imbAudioMsg);
    this.audioRecordLayout = audioRecordLayout;
    audioRecordView = audioRecordLayout.findViewById(R.id.tvChatAudioRecord);
    audioRecordStatusView = audioRecordLayout.findViewById(R.id.tvChatAudioRecordStatus);
    ImageView recordingView = audioRecordLayout.findViewById(R.id.ivRecording);
    setupInputListeners();
  }
  /**
   * Waits 200 ms; hiding uses GONE, so the view frees its space. Posts with the same delay run in
   * order, so the later call wins.
   */
  protected void setVisibleDelayed(final View view, boolean visible) {
    uiHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
      }
    }, 200);
  }
  protected abstract void startRecording();
  protected abstract void stopRecording();
  protected void showStatus(String status) {
    runOnUi(new Runnable() {
      @Override
      public void run() {
        statusView.setText(status);
      }
    });
  }
  // callback methods
  @Override
  protected void onHistoryLoaded(ArrayList<ChatMessage> array) {
    if (minMessageId == null || maxMessageId == null) {
      minMessageId = Long.MAX_VALUE;
      maxMessageId = Long.MIN_VALUE;
    }
    for (ChatMessage message : array) {
      addMessage(message);
    }
    scrollToBottom();
  }
  @Override
  protected void onMessagesReceived(ArrayList<ChatMessage> array) {
    // Walks the batch from last to first, then sends one extra end notification for the whole
    // batch on top of the per-message ones.
    for (int i = array.size() - 1; i >= 0; i--) {
      addMessage(array.get(i));
    }
    notifyInsertedAtEnd(array.size());
  }
  @Override
  protected void onMessageSending(ChatMessage message) {
    addMessage(message);
    notifyInsertedAtStart(1);
    // scroll to last
    runOnUi(new Runnable() {
      @Override
      public void run() {
        int count = adapter.getItemCount();
        messageList.scrollToPosition(count - 1);
        messageInput.setText("");
      }
    });
  }
  @Override
  protected void onMessagesUpdated(ArrayList<ChatMessage> array) {
    final ArrayList<Long> changedIds = new ArrayList<>();
    // Snapshot taken before the inserts, so scrolling decisions use the position from before this
    // batch.
    boolean nearBottom = this.nearBottom;
    boolean newByPartner = false;
    int count = 0;
    for (ChatMessage m : array) {
      ChatMessage item = findMessage(m);
      if (item != null) {
        if (connection.updateFields(m, item)) {
          changedIds.add(item.rowId);
        }
      }else {
        if (!m.matchesIdString(adapter.getUserId())) {
          newByPartner = true;
        }
        count++;
        addMessage(m);
      }
    }
    final int currCount = count;
    runOnUi(new Runnable() {
      @Override
      public void run() {
        if (currCount > 0) {
          adapter.notifyNewestChanged(currCount);
        }
        if (changedIds.size() > 0) {
          for (Long id : changedIds) {
            // notifyUpdate posts again, so these row refreshes run one post after this runnable.
            notifyUpdate(id);
          }
        }
      }
    });
    // Only when the user was near the bottom is the list moved to the end after 500 ms.
    if (nearBottom) {
      scrollToLastDelayed(500);
    }else {
      if (newByPartner) {
        // TODO - Show Notify
        Log.e("AbstractChatManagerUI", "TODO... notify!!");
      }
    }
  }
  @Override
  protected void onMessageFailed(ChatMessage message) {
    applyUpdate(message, false);
  }
  @Override
  protected void onMessageDelivered(ChatMessage message) {
    applyUpdate(message, true);
  }
  @Override
  protected void onContactUpdate(ChatUser contact, boolean fullProfile) {
    String name;
    String ext = null;
    if (contact != null) {
      if (contact.isComplete()) {
        showHeader();
        showContact(contact.getNick(), contact.formatBirthDate(), contact.formatLastAction(), contact.getDistanceString());
        if (contact.label != null) {
          if (contact.label.equals("ACT")) {
            long currentDate = new Date().getTime();
            // Example: a last action 11 minutes ago is 660000 ms, older than the 600000 ms window,
            // so the partner is shown as last active and offline.
            if (contact.lastAction.getTime() < (currentDate - 60 * 10 * 1000)) {
              ext = "zuletzt aktiv: " + contact.formatLastAction();
              showStatus(ext);
              partnerOnline = false;
              return;
            }
            ext = "jetzt Online";
          } else if (contact.label.equals("W")) {
            ext = "schreibt...";
          } else {
            return;
          }
          showStatus(ext);
          partnerOnline = true;
        }
        return;
      }else if (contact.validId) {
        partnerOnline = true; // Partner existiert
      }else {
        partnerOnline = false; // Partner existiert nicht --> Blockiere Message
        hideHeader();
      }
      name = contact.nick;
    }else {
      partnerOnline = false; // kein Partner--> Blockiere Message
      hideHeader();
      name = "User nicht gefunden!";
    }
    // ext is still null on this path, so the title has no parentheses, and status and distance are
    // passed as null.
    showContact(name, ext, null, null);
  }
  @Override
  protected void setViewVisibility(int id, int vis) {
    LinearLayout view;
    if (rootView != null) {
      view = rootView.findViewById(id);
    }else {
      view = ((Activity) context).findViewById(id);
    }
    if (view != null) {
      if (vis == 0) {
        setVisibleDelayed(view, false);
      }else if (vis == 1) {
        setVisibleDelayed(view, true);
      }
    }
  }
  protected abstract void cancelRecording();
  protected void hideHeader() {
    setVisibleDelayed(infoLayout,false);
    setVisibleDelayed(distanceView, false);
    setVisibleDelayed(locationIcon, false);
    enabled = false;
  }
  protected void showHeader() {
    setVisibleDelayed(infoLayout,true);
    setVisibleDelayed(distanceView, true);
    setVisibleDelayed(locationIcon, true);
    enabled = true;
  }
  /**
   * Matches on rowId first and otherwise on tmpId when both are nonzero. Example: a server echo
   * with rowId 5012 and tmpId 123456 finds the local temporary row whose tmpId is 123456.
   */
  protected int indexOfMessage(ChatMessage item) {
    int index = -1;
    for (int i = 0; i < messages.size(); i++) {
      ChatMessage current = messages.get(i);
      if (current.rowId.equals(item.rowId)) {
        index = i;
        break;
      }
      if (current.tmpId != null && current.tmpId != 0) {
        if (item.tmpId != null && item.tmpId != 0) {
          if (current.tmpId.equals(item.tmpId)) {
            index = i;
            break;
          }
        }
      }
    }
    return index;
  }
}
