/*
 * Takes an Android share intent carrying plain text or an image and lets the user send it as a
 * chat message to a chosen friend or post it on their own pin wall. onCreate passes the intent to
 * handleTextIntent or handleImageIntent. Each fills the section spinner and attaches its selection
 * listener, which sets the shared mode field and, for chat targets, loads friends into a second
 * spinner. shareClickListener reads mode and selectedFriend to choose a send path: chat sends are
 * queued through ChatSendQueue and close the activity at once, while pin wall posts go through
 * ServerConnection and close only when responseHandler sees success. Link metadata and the cached
 * image file are kept in fields that the send methods read later.
 */
package de.valvodex.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.net.ImageLoader;
import app.net.ServerConnection;

import app.chat2.ChatMessage;
import app.chat2.ChatSendQueue;
import app.chat2.FilePathUtils;
import app.chat2.HtmlHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Share2SunActivity extends AppCompatActivity {

    /**
     * title, contentType, description and embed are filled only by applyUrlDetails from the
     * server's link metadata; none of them is read again in this class.
     */
    private String title;
    private String contentType;
    /**
     * Stays null until loadUrlDetails succeeds, so sendPinwallPost sends a null url for plain text
     * or when the metadata request failed or has not returned yet.
     */
    private String url;
    private String description;
    private String embed;
    /**
     * Backing list of the user spinner. After a successful loadFriends, index 0 is always the
     * placeholder with userId "-", so a spinner position is also a list index.
     */
    private List<Friend> friends;
    private ImageView preview;
    private EditText textInput;
    private CheckBox toStreamCheckBox;

    private Button shareButton;
    private Spinner sectionSpinner;
    private Spinner userSpinner;
    private ProgressBar progressBar;
    private TextView disclaimerView;
    private TextView titleView;
    /**
     * Null until the user picks a non-zero entry in the user spinner; chat sends check it for null
     * and for the "-" placeholder.
     */
    private Friend selectedFriend = null;
    /**
     * Holds "chat", "imgpin", "textchat" or "textpinmy" as set by the section listeners, or null
     * after onNothingSelected; shareClickListener chooses the send path from it.
     */
    private String mode = null;
    private LinearLayout toStreamLayout;

    /**
     * In both option arrays, position 0 is a placeholder, 1 means send to a friend and 2 means
     * post on the pin wall; the section listeners depend on exactly this order.
     */
    private String[] imageTargetOptions;
    private String[] textTargetOptions;
    /**
     * bitmap is decoded from the shared URI. imageFile first points to the resolved path or the
     * URI-based file, and saveImageToCache replaces it with the cached JPEG only if writing
     * succeeds.
     */
    private Bitmap bitmap;
    private File imageFile;

    /**
     * Selection handler for image shares. It first hides the stream option and the share button,
     * so switching targets never leaves controls from the previous choice visible. The placeholder
     * at position 0 therefore leaves no share button on screen.
     */
    private AdapterView.OnItemSelectedListener sectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            hideKeyboard();
            toStreamLayout.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            if (position == 1) {
                // Chat
                mode = "chat";
                toStreamLayout.setVisibility(View.GONE);
                textInput.setVisibility(View.GONE);
                disclaimerView.setVisibility(View.GONE);
                // For chat, the share button stays hidden until userListener sees a real friend,
                // and loadFriends is what attaches userListener.
                loadFriends();
            } else if (position == 2) {
                // Pinwand
                mode = "imgpin";
                toStreamLayout.setVisibility(View.VISIBLE);
                textInput.setVisibility(View.VISIBLE);
                disclaimerView.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                // The user spinner may still be showing from an earlier chat selection; a pin wall
                // post has no recipient, so it is hidden.
                userSpinner.setVisibility(View.GONE);
                shareButton.setOnClickListener(shareClickListener);

            }
            Log.v("Share2SunActivity", "Selected: " + position);
        }

        public void onNothingSelected(AdapterView<?> adapterView) {
            mode = null;
            userSpinner.setVisibility(View.GONE);
        }
    };

    /**
     * Selection handler for text shares. Unlike the image handler, it leaves textInput visible in
     * both modes, because the shared text is the content being sent.
     */
    private AdapterView.OnItemSelectedListener textSectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            hideKeyboard();
            toStreamLayout.setVisibility(View.GONE);
            if (position == 1) {
                // Chat
                mode = "textchat";
                loadFriends();
                // The click listener is attached here while the button is still hidden;
                // userListener attaches it again when a friend is picked and the button is shown.
                shareButton.setVisibility(View.GONE);
                shareButton.setOnClickListener(shareClickListener);
            } else if (position == 2) {
                // Pinwand
                mode = "textpinmy";
                shareButton.setVisibility(View.VISIBLE);
                userSpinner.setVisibility(View.GONE);
                shareButton.setOnClickListener(shareClickListener);
                toStreamLayout.setVisibility(View.VISIBLE);
            }
            Log.v("Share2SunActivity", "Selected: " + position);
        }

        public void onNothingSelected(AdapterView<?> adapterView) {
            mode = null;
            userSpinner.setVisibility(View.GONE);
        }
    };

    /**
     * Maps the user spinner position straight to friends, which has the same order as the adapter.
     * For example, with [placeholder, A, B], position 2 selects B. Position 0 is skipped, so
     * choosing the placeholder leaves the earlier selection in place.
     */
    private AdapterView.OnItemSelectedListener userListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            hideKeyboard();
            if (position != 0) {
                selectedFriend = friends.get(position);
                Log.v("Share2SunActivity", "Selected User: " + String.valueOf(selectedFriend));
                if (!selectedFriend.userId.equals("-")) {
                    // Spinner callbacks arrive on the main thread, so runOnUiThread runs this
                    // block immediately rather than posting it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            shareButton.setVisibility(View.VISIBLE);
                            shareButton.setOnClickListener(shareClickListener);
                        }
                    });
                }
            }
            Log.v("Share2SunActivity", "Selected: " + position);
        }

        // Losing the selection clears mode and hides the button, so a click cannot reach any send
        // path.
        public void onNothingSelected(AdapterView<?> adapterView) {
            mode = null;
            userSpinner.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        }
    };


    /**
     * Dispatches on mode. Chat modes also need a real friend, so a click with mode "textchat" and
     * selectedFriend still null matches no branch and does nothing. Only the chat paths close the
     * activity before any server reply arrives.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.w("Share2SunActivity", "onClick: " + mode);
            if (mode != null) {
                if (mode.equals("chat") && selectedFriend != null && !selectedFriend.userId.equals("-")) {
                    sendImageMessage();
                } else if (mode.equals("imgpin")) {
                    uploadImagePost();
                } else if (mode.equals("textchat") && selectedFriend != null && !selectedFriend.userId.equals("-")) {
                    sendTextMessage();
                } else if (mode.equals("textpinmy")) {
                    sendPinwallPost(null);
                } else if (mode.equals("textpinusr")) {
                    sendPinwallPost(selectedFriend.userId);
                }
            }
        }
    };

    /**
     * Re-encodes bitmap as JPEG at quality 90 into the app cache directory. ".jpg" is appended
     * when missing, so "IMG_1.png" becomes "IMG_1.png.jpg" and "42" becomes "42.jpg". Any
     * exception is printed and leaves imageFile pointing to the file chosen earlier in
     * handleImageIntent.
     */
    private void saveImageToCache(String filename) {
        File sunDir = getCacheDir();
        // getCacheDir normally exists already; mkdirs only covers the case where it has been
        // removed.
        if (!sunDir.exists()) {
            sunDir.mkdirs();
        }
        if (!filename.endsWith(".jpg")) {
            filename += ".jpg";
        }
        File file = new File(sunDir + "/" + filename);



        Log.e("Share2SunActivity", "Temp Path: " + file.getAbsolutePath());
        OutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.close();

            Toast.makeText(getApplicationContext(), "Saved to " + file.toString(), Toast.LENGTH_LONG).show();

            // Switched only after compress and close succeed, so uploads and chat attachments use
            // the cached copy, not the path derived from the URI.
            imageFile = file;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends imageFile as the upload part named "File" along with the Base64 entry text and a
     * "1"/"0" stream flag. The activity stays open until responseHandler reports success or shows
     * the error.
     */
    private void uploadImagePost() {
        ServerConnection connection = new ServerConnection(this);

        connection.showProgressMessage("Foto wird hochgeladen...");
        connection.setHandler(responseHandler);
        connection.setPath("/android/sendImageToPinwall");
        connection.addParam("entry", getEntryText());
        connection.addParam("tostream", toStreamCheckBox.isChecked() ? "1" : "0");
        connection.setUploadFile("File", imageFile);
        connection.execute();
    }

    /**
     * Builds a chat message whose visible text is a placeholder shown while the attachment
     * uploads. tempId is the current time in epoch milliseconds. The activity closes right after
     * enqueueing, so delivery and errors are left to ChatSendQueue.
     */
    private void sendImageMessage() {
        ChatMessage message = new ChatMessage();
        message.tempId = (new Date()).getTime();
        message.recipientId = selectedFriend.userId;
        message.encoding = "0";
        message.message = "<i style=\"color:#777\">Datei wird hochgeladen...</i>";
        message.nickname = selectedFriend.nick;
        message.attachment = imageFile;
        message.messageType = "IMAGE";

        ChatSendQueue queue = new ChatSendQueue(getApplicationContext());
        queue.enqueue(message);

        finishSharing();
    }

    /**
     * A null userId omits the "uid" parameter, which is how a post to the user's own wall is
     * requested; the other parameters are the same in every case.
     */
    private void sendPinwallPost(String userId){
        ServerConnection connection = new ServerConnection(this);
        connection.setPath("/android/sendToPinwall");
        if(userId != null){
            connection.addParam("uid", userId);
        }
        connection.addParam("entry", getEntryText());
        connection.addParam("url", url);
        connection.addParam("tostream", this.toStreamCheckBox.isChecked() ? "1" : "0");
        connection.setHandler(responseHandler);
        connection.execute();
    }

    /**
     * The message body is already Base64 from getEntryText, and base64 = true marks it that way
     * for the chat side; the placeholder recipient "-" never gets this far because
     * shareClickListener checks for it.
     */
    private void sendTextMessage(){
        ChatMessage message = new ChatMessage();
        message.tempId = (new Date()).getTime();
        message.recipientId = selectedFriend.userId;
        message.encoding = "0";
        message.message = getEntryText();
        message.base64 = true;
        message.nickname = selectedFriend.nick;
        message.messageType = "NORMAL";
        ChatSendQueue queue = new ChatSendQueue(this);
        queue.enqueue(message);
        finishSharing();
    }

    /**
     * Can be called from any thread because it posts to the UI thread. The positive button ends
     * the whole share, and the negative button only dismisses the dialog so the user can pick
     * another target. The try block catches the exception thrown when the activity is already
     * gone, for example after finishSharing.
     */
    private void showError(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Share2SunActivity.this);
                    alert.setMessage(error);
                    alert.setTitle("Nicht möglich");
                    alert.setPositiveButton("Teilen abbrechen", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Share2SunActivity.this.finish();
                        }
                    });
                    alert.setNegativeButton("andere Option wählen", null);
                    alert.create().show();
                } catch (Exception ex) {
                    Log.e("Share2SunActivity", "Cannot show Error-Message - Activity already finished");
                }
            }
        });
    }

    /**
     * Marshalled to the UI thread so network handlers can call it without checking which thread
     * they run on.
     */
    private void setLoading(final boolean loading) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Shows the toast before finish(), since it is the only confirmation the user sees for queued
     * chat sends.
     */
    private void finishSharing() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Share2SunActivity.this, "wird geteilt...", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    /**
     * Every send path gets its text from here, so entry text always leaves in
     * HtmlHelper.encodeBase64Trimmed form, never as raw input.
     */
    private String getEntryText() {
        return HtmlHelper.encodeBase64Trimmed(textInput.getText().toString());
    }

    /**
     * Asks the server for metadata about a shared link. what == 1 means success with a JSONObject
     * in obj. The title comes from the server when present; otherwise the intent subject is used,
     * and an empty subject becomes null with the title view left hidden. Any other what value only
     * stops the progress bar.
     */
    private void loadUrlDetails(String toShare, final String suggestedTitle) {

        setLoading(true);

        ServerConnection connection = new ServerConnection(this);
        connection.setPath("/android/getUrlDetails");
        connection.addParam("url", toShare);
        // The handler runs on the main looper, so the runOnUiThread calls inside it run their
        // blocks immediately.
        connection.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                setLoading(false);
                if (message.what == 1) {
                    try {
                        final JSONObject obj = (JSONObject) message.obj;
                        Log.e("Share2SunActivity", obj.toString());

                        // "url" and "type" are required: if either is missing, getString throws,
                        // the empty catch swallows it, and nothing is applied, so the url field
                        // stays null.
                        String realUrl = obj.getString("url");
                        String type = obj.getString("type");
                        String image = obj.isNull("image") ? null : obj.getString("image");
                        String title;
                        if (!obj.isNull("title")) {
                            title = obj.getString("title");
                            final String shownTitle = title;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    titleView.setVisibility(View.VISIBLE);
                                    titleView.setText(shownTitle);
                                }
                            });
                        } else {
                            // fall back to the subject passed with the share intent
                            title = suggestedTitle;
                            if (title == null || title.isEmpty()) {
                                title = null;
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        titleView.setVisibility(View.VISIBLE);
                                        titleView.setText(suggestedTitle);
                                    }
                                });
                            }
                        }
                        String description = obj.isNull("description") ? null : obj.getString("description");
                        String embed = obj.isNull("embed") ? null : obj.getString("embed");

                        applyUrlDetails(type, realUrl, image, title, description, embed);
                    } catch (JSONException e) {

                    }

                }
            }
        });

        connection.execute();
    }

    /**
     * Shows the preview only when the server gave an image URL, since handleTextIntent hid the
     * preview for text shares. The fields are assigned on the UI thread, the same thread that
     * later reads url in sendPinwallPost.
     */
    private void applyUrlDetails(final String type, final String url, final String image, final String title, final String description, final String embed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (image != null) {
                    preview.setVisibility(View.VISIBLE);
                    ImageLoader loader = new ImageLoader(getApplicationContext());
                    loader.load(image, preview);
                }

                Share2SunActivity.this.description = description;
                Share2SunActivity.this.embed = embed;
                Share2SunActivity.this.contentType = type;
                Share2SunActivity.this.url = url;
                Share2SunActivity.this.title = title;
            }
        });
    }

    /**
     * Called each time a chat target is chosen. Response shapes: success false shows "message";
     * "list" as an object shows its "error"; an empty array shows a no-friends notice; otherwise
     * the spinner is rebuilt. A non-1 what shows obj when present, else arg1.
     */
    private void loadFriends() {
        Log.i("Share2SunActivity", "Load Buddies.....");
        setLoading(true);

        ServerConnection connection = new ServerConnection(this);
        connection.setPath("/android/getFriends");
        connection.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                setLoading(false);
                if (message.what == 1) {
                    try {
                        JSONObject obj = (JSONObject) message.obj;

                        if (obj.getBoolean("success")) {

                            if (!(obj.get("list") instanceof JSONArray)) {

                                showError(obj.getJSONObject("list").getString("error"));

                            } else {
                                JSONArray friendsArray = obj.getJSONArray("list");

                                if (friendsArray.length() > 0) {

                                    // Cleared before refilling so repeated chat selections do not
                                    // append duplicates and the placeholder stays at index 0. The
                                    // list is cleared only in this branch, so an empty reply keeps
                                    // the old entries.
                                    friends.clear();
                                    Friend f = new Friend();
                                    f.nick = "--- bitte auswählen ---";
                                    f.userId = "-";
                                    friends.add(f);

                                    for (int i = 0; i < friendsArray.length(); i++) {
                                        JSONObject friendObj = (JSONObject) friendsArray.get(i);
                                        Friend friend = new Friend();
                                        friend.nick = friendObj.getString("nick");
                                        friend.userId = friendObj.getString("user_id");
                                        friends.add(friend);
                                    }

                                    final ArrayAdapter<Friend> adapter = new ArrayAdapter<Friend>(Share2SunActivity.this,
                                            android.R.layout.simple_spinner_item, friends);
                                    adapter.setDropDownViewResource
                                            (android.R.layout.simple_spinner_dropdown_item);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            userSpinner.setAdapter(adapter);
                                            userSpinner.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    // Attached after the adapter is set, because this handler runs
                                    // on the main thread. Any position-0 callback the spinner
                                    // sends for the new adapter is ignored by userListener.
                                    userSpinner.setOnItemSelectedListener(userListener);

                                } else {
                                    showError("Du hast noch keine Freundschaften auf ValvoDex geschlossen.");
                                }

                            }
                        } else {
                            showError(obj.getString("message"));
                        }

                    } catch (JSONException e) {
                        Log.e("Share2SunActivity", "JSONException: " + e.getMessage());
                        showError("Ein Fehler ist aufgetreten: " + e.getMessage());
                    }
                } else {
                    showError("Ein Fehler ist aufgetreten: " + (message.obj != null ? message.obj.toString() : message.arg1));
                }
                Log.i("Share2SunActivity", message.toString());
            }
        });

        connection.execute();
    }

    /**
     * Shared by both pin wall paths: success closes the activity; a failed request or a server
     * refusal shows the dialog and keeps the screen open so the user can retry or pick another
     * option.
     */
    private Handler responseHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            Log.w("Share2SunActivity", message.toString());
            if (message.what == 1) {
                try {
                    JSONObject obj = (JSONObject) message.obj;
                    if (obj.getBoolean("success")) {
                        finishSharing();
                    } else {
                        showError(obj.getString("message"));
                    }
                } catch (JSONException e) {
                    Log.e("Share2SunActivity", "JSONException: " + e.getMessage());
                    showError("Ein Fehler ist aufgetreten: " + e.getMessage());
                }
            } else {
                if (message.obj != null) {
                    showError("Ein Fehler ist aufgetreten: " + message.obj.toString());
                } else {
                    showError("Ein Fehler ist aufgetreten: " + message.arg1);
                }
            }
            Log.i("Share2SunActivity", message.toString());
        }
    };

    /**
     * Binds the views, sets up both option arrays and hides every optional control. It then passes
     * the intent on by action and MIME type. Only ACTION_SEND with "text/plain" or an "image/"
     * type fills the section spinner, so other types leave the screen with nothing to choose.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share2_sun);

        preview = findViewById(R.id.ivShare2Sun);
        shareButton = findViewById(R.id.btnShare2Sun);
        sectionSpinner = findViewById(R.id.spnShare2SunSection);
        userSpinner = findViewById(R.id.spnShare2SunUsers);
        textInput = findViewById(R.id.edtShare2Sun);
        titleView = findViewById(R.id.tvShare2Sun);
        disclaimerView = findViewById(R.id.tvShareImageDisclaimer);
        progressBar = findViewById(R.id.pbShare2Sun);
        toStreamCheckBox = findViewById(R.id.chk_tostream);
        toStreamLayout = findViewById(R.id.lay_tostream);

        imageTargetOptions = new String[]{
                "--- bitte auswählen ---",
                "An einen Freund senden",
                "Auf meiner Pinwand posten"
        };

        textTargetOptions = new String[]{
                "--- bitte auswählen ---",
                "An einen Freund senden",
                "Auf meiner Pinwand posten"
        };


        friends = new ArrayList<Friend>();
        userSpinner.setVisibility(View.GONE);
        toStreamLayout.setVisibility(View.GONE);

        titleView.setVisibility(View.GONE);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Log.e("Share2SunActivity", "Intent: " + intent.toString());
        Log.e("Share2SunActivity", "Action: " + action.toString());
        Log.e("Share2SunActivity", "Type: " + type.toString());
        if (Intent.ACTION_SEND.equals(action)) {
            if ("text/plain".equals(type)) {
                handleTextIntent(intent);
            } else if (type.startsWith("image/")) {
                handleImageIntent(intent);
            }
        } else {
            // Only a toast is shown for other actions; the activity stays open with an empty
            // spinner.
            Toast.makeText(this, "Unknown Type: " + type, Toast.LENGTH_LONG).show();
        }
        // Runs after the intent handlers, so the button appears only when a section listener or
        // userListener shows it.
        shareButton.setVisibility(View.GONE);
    }

    void handleImageIntent(Intent intent) {
        textInput.setVisibility(View.GONE);

        Log.e("Share2SunActivity", "Intent: " + intent.toString());
        Uri photoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (photoUri != null) {
            Log.e("Share2SunActivity", "ImageUri: " + photoUri.toString());
            if (photoUri.getAuthority() != null) {
                try {
                    String filePath = FilePathUtils.getFilePath(this, photoUri);
                    String filename;
                    if (filePath != null) {
                        imageFile = new File(filePath);
                        Log.e("Share2SunActivity", "File: " + imageFile.getAbsolutePath());
                        InputStream stream = getApplicationContext().getContentResolver().openInputStream(
                                photoUri
                        );
                        bitmap = BitmapFactory.decodeStream(stream);
                        preview.setImageBitmap(bitmap);
                        preview.getAdjustViewBounds();
                        filename = imageFile.getName();
                    } else {
                        // Wrapping the URI string in a File is used only for getName here; the
                        // file is never opened through this path.
                        imageFile = new File(photoUri.toString());
                        Log.e("Share2SunActivity", "File: " + imageFile.getAbsolutePath());
                        InputStream stream = getApplicationContext().getContentResolver().openInputStream(
                                photoUri
                        );
                        bitmap = BitmapFactory.decodeStream(stream);
                        preview.setImageBitmap(bitmap);
                        preview.getAdjustViewBounds();
                        filename = imageFile.getName();
                    }
                    saveImageToCache(filename);
                } catch (FileNotFoundException e) {
                    Log.e("Share2SunActivity", "Exception: " + e.getMessage());
                    preview.setVisibility(View.GONE);
                    titleView.setText("Fehler! Kein Zugriff auf Foto: " + photoUri);
                    sectionSpinner.setVisibility(View.GONE);
                    shareButton.setText("schließen");
                    shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Share2SunActivity.this.finish();
                        }
                    });
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                } catch (NullPointerException e) {
                    Log.e("Share2SunActivity", "Exception: " + e.getMessage());
                    preview.setVisibility(View.GONE);
                    titleView.setText("Fehler! Kein Zugriff auf Foto: " + photoUri);
                    sectionSpinner.setVisibility(View.GONE);
                    shareButton.setText("schließen");
                    shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Share2SunActivity.this.finish();
                        }
                    });
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                } catch (IllegalArgumentException e) {
                    Log.e("Share2SunActivity", "IllegalArgumentException: " + e.getMessage());
                    preview.setVisibility(View.GONE);
                    titleView.setText("Fehler! Kein Zugriff auf Foto: " + photoUri);
                    sectionSpinner.setVisibility(View.GONE);
                    shareButton.setText("schließen");
                    shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Share2SunActivity.this.finish();
                        }
                    });
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Reached only when loading succeeded, so the options are offered only with a
                // decoded image and a file to send.
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item, imageTargetOptions);
                adapter.setDropDownViewResource
                        (android.R.layout.simple_spinner_dropdown_item);
                sectionSpinner.setAdapter(adapter);
                toStreamLayout.setVisibility(View.GONE);
                disclaimerView.setVisibility(View.GONE);
                sectionSpinner.setOnItemSelectedListener(sectionListener);
            } else {
                // Without an authority nothing is loaded and the section spinner stays empty.
                Toast.makeText(this, "NO AUTHORITY", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A valid URL becomes only the hint of the text field and starts the metadata request, leaving
     * the field empty for the user's own comment. Any other text is filled in to be edited. A
     * missing EXTRA_TEXT leaves the section spinner empty.
     */
    void handleTextIntent(Intent intent) {
        preview.setVisibility(View.GONE);

        String extra = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (extra != null) {
            String suggestedTitle = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            if (URLUtil.isValidUrl(extra)) {
                textInput.setHint(extra);
                loadUrlDetails(extra, suggestedTitle);
            } else {
                textInput.setText(extra);
            }

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, textTargetOptions);
            adapter.setDropDownViewResource
                    (android.R.layout.simple_spinner_dropdown_item);
            sectionSpinner.setAdapter(adapter);
            sectionSpinner.setOnItemSelectedListener(textSectionListener);
        }
    }

    /**
     * Uses the focused view's window token, or a new View when nothing has focus. The new View is
     * not attached to a window, and the NullPointerException catch keeps any failure inside this
     * call.
     */
    public void hideKeyboard() {
        // Check if no view has focus:
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View v = this.getCurrentFocus();
        if (v == null) {
            v = new View(this);
        }
        try {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (NullPointerException ignored) {

        }
    }

    /**
     * ArrayAdapter labels spinner rows with toString, so returning nick is what shows names in the
     * user spinner.
     */
    private class Friend {
        public String nick;
        public String userId;

        @Override
        public String toString() {
            return nick;
        }
    }
}
