/*
 * Shows one feed entry in a RecyclerView row and runs its like button, actions menu and expandable
 * comment panel. bindEntry fills the views from a StreamItem and resets the comment panel and the
 * paging range only when the entry id changes. Tapping the comment button builds a fresh list and
 * CommentAdapter and loads the first page; the more button loads older comments, and sending posts
 * a comment with the current id range, each reply being parsed into comments, sorted by id and
 * shown. mode selects the pinwall or stream paths for each request, and replies are handled by
 * Handlers bound to the main looper.
 */
package app.chat2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.ImageLoader;
import app.net.ServerConnection;

import de.valvodex.app.R;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The package-level fields context, inflater, entryId, mode, userId and the two callbacks are read
 * or written by MenuClickListener, MenuItemClickListener and MenuResultTask, so renaming or
 * retyping them touches those classes.
 */
public class StreamItemHolder extends RecyclerView.ViewHolder {

    /**
     * Server id of the bound entry, taken from StreamItem.id in bindEntry and sent with
     * addDoubleParam. It is -1 until bindEntry runs.
     */
    double entryId = -1;
    /**
     * Highest and lowest comment ids seen by parseComment for this entry; 0 means none yet.
     * bindEntry resets both when the entry changes, loadMoreComments sends minId, and sendComment
     * sends both.
     */
    private double maxId = 0, minId = 0;
    private CommentAdapter adapter;
    /**
     * comments is the list the CommentAdapter shows, so changes must be followed by
     * notifyDataSetChanged. Both stay null until the comment button is first tapped, and every
     * handler that reads them relies on that tap having come first.
     */
    private List<CommentData> comments;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * The bound item; profileClickListener reads its userId.
     */
    private StreamItem entry;
    private ViewGroup externalContainer;
    private CircleImageView avatarView;
    private EditText commentInput;
    private TextView commentCountView, commentButton, nickView, timeView, bodyView, likesView, moreButton, likeButton;
    private ImageView menuButton;
    private RecyclerView commentsView;
    String userId = null;
    Context context = null;
    /**
     * These are handed to PostDialogs from the entry menu for edit and delete. They are set
     * through setCallbacks.
     */
    Handler editCallback = null;
    Handler deleteCallback = null;
    LayoutInflater inflater;
    /**
     * Only a non-null clickCallback at bind time wires the nick and avatar taps.
     */
    private Handler clickCallback = null;
    int mode = 1;


    /**
     * Looks up every child view once, so each later bindEntry only sets content on the same
     * widgets.
     */
    StreamItemHolder(View itemView, Context context, LayoutInflater inflater, StreamAdapter streamAdapter) {
        super(itemView);
        this.context = context;
        this.inflater = inflater;
        avatarView = itemView.findViewById(R.id.ivUserImage);
        nickView = itemView.findViewById(R.id.tvUserNick);
        timeView = itemView.findViewById(R.id.tvEntryTime);
        bodyView = itemView.findViewById(R.id.tvEntryText);
        likesView = itemView.findViewById(R.id.tvNumLikes);
        likeButton = itemView.findViewById(R.id.tvDoLike);
        commentCountView = itemView.findViewById(R.id.tvNumComments);
        commentButton = itemView.findViewById(R.id.tvDoComment);
        menuButton = itemView.findViewById(R.id.ivEntryMenu);
        commentsView = itemView.findViewById(R.id.commentsView);
        commentInput = itemView.findViewById(R.id.edtComment);
        moreButton = itemView.findViewById(R.id.tvCommentsMore);
        externalContainer = itemView.findViewById(R.id.layExternal);
    }

    /**
     * Fetches the first page of comments for entryId, sending only the id. Each returned comment
     * is parsed and appended to comments, then the list is sorted and the adapter refreshed.
     */
    private void loadComments() {
        ServerConnection xhr = new ServerConnection(context);
        if (mode == 1) {
            xhr.setPath("/android/comments/pinwall");
        } else if (mode == 2) {
            xhr.setPath("/android/comments/stream");
        }
        xhr.addDoubleParam("id", entryId);
        xhr.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // what == 1 marks a reply carrying a JSONObject; other replies are ignored here,
                // and a false success changes nothing.
                if (m.what == 1) {
                    try {
                        JSONObject obj = (JSONObject) m.obj;
                        if (obj.getBoolean("success")) {
                            JSONArray commentsA = obj.getJSONArray("comments");
                            for (int i = 0; i < commentsA.length(); i++) {
                                JSONObject cO = commentsA.getJSONObject(i);
                                CommentData cd = parseComment(cO);
                                comments.add(cd);
                            }
                            // Fewer than five comments means there are no older ones to fetch, so
                            // the more button is hidden: 3 returned hides it, 5 keeps it.
                            if (commentsA.length() < 5) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        moreButton.setVisibility(View.GONE);
                                    }
                                });
                            }
                            Collections.sort(comments, new CommentIdComparator());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // A malformed reply keeps the comments added so far but skips the sort and
                        // refresh, and shows the exception text as a toast.
                        e.printStackTrace();
                        final String errorText = e.getMessage();
                        Log.e("StreamItemHolder", e.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        });
        xhr.execute();
    }

    /**
     * Loads the next older page: the lowest loaded id goes out as min, and the reply is merged the
     * same way as the first page.
     */
    private void loadMoreComments() {
        commentInput.clearFocus();
        ServerConnection xhr = new ServerConnection(context);
        if (mode == 1) {
            xhr.setPath("/android/comments/pinwall");
        } else if (mode == 2) {
            xhr.setPath("/android/comments/stream");
        }
        xhr.addDoubleParam("id", entryId);
        xhr.addDoubleParam("min", minId);
        xhr.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                if (m.what == 1) {
                    try {
                        JSONObject obj = (JSONObject) m.obj;
                        if (obj.getBoolean("success")) {
                            JSONArray commentsA = obj.getJSONArray("comments");
                            for (int i = 0; i < commentsA.length(); i++) {
                                JSONObject cO = commentsA.getJSONObject(i);
                                CommentData cd = parseComment(cO);
                                comments.add(cd);
                            }
                            // Here a full page is sixteen; any shorter reply, e.g. 10 comments,
                            // hides the more button, while 16 keeps it.
                            if (commentsA.length() < 16) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        moreButton.setVisibility(View.GONE);
                                    }
                                });
                            }
                            Collections.sort(comments, new CommentIdComparator());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        final String errorText = e.getMessage();
                        Log.e("StreamItemHolder", e.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        });
        xhr.execute();
    }

    /**
     * Builds a CommentData from one reply object. Keys are read in order, and the first missing or
     * mistyped one throws, leaving later fields at their defaults. The object is still returned
     * and added by the caller, but maxId and minId are only updated when every read succeeded.
     */
    private CommentData parseComment(JSONObject c) {
        CommentData cd = new CommentData();
        try {
            cd.id = c.getInt("c_id");
            cd.gender = c.getString("gesch");
            cd.nick = c.getString("nick");
            cd.likeCount = c.getInt("numlikes");
            cd.userId = c.getInt("picid");
            cd.text = c.getString("c_text");
            cd.date = DateFormatter.parseDateTime(c.getString("c_date"));
            c.getInt("c_user");
            cd.liked = c.getInt("hasliked") != 0;
            // track the id range of the loaded comments for paging
            if (cd.id > maxId) maxId = cd.id;
            // minId == 0 stands for unset, so the first id is always taken; e.g. ids 12, 7, 30
            // leave minId 7 and maxId 30.
            if (minId == 0 || minId > cd.id) minId = cd.id;
        } catch (JSONException e) {

        }
        return cd;
    }

    /**
     * Called for each bind, including rebinds of the same entry. State tied to the comment panel
     * is reset only when the id differs, so rebinding the same entry keeps an open panel and its
     * paging range.
     */
    public void bindEntry(StreamItem item) {
        Log.d("StreamItemHolder", "generateContent: " + item.type);
        if (item.id != entryId) {
            // Another entry: its comment panel starts closed, with no comment ids seen.
            maxId = 0;
            minId = 0;
            // Detaching the adapter empties the visible comment list of the previous entry.
            commentsView.setAdapter(null);
            commentInput.setText("");
            commentInput.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
        }
        entry = item;
        entryId = item.id;
        new ImageLoader(context).load(item.avatarUrl, avatarView);
        nickView.setText(item.nick);
        if (clickCallback != null) {
            nickView.setOnClickListener(profileClickListener);
            avatarView.setOnClickListener(profileClickListener);
        }
        String out = "";
        boolean hasText = false;
        // A null field and the literal string "null" both count as absent.
        if (item.caption != null && !item.caption.equals("null")) {
            hasText = true;
            out = "" + HtmlHelper.decodeIfBase64(item.caption);
        }
        if (item.text != null && !item.text.equals("null")) {
            // When both caption and text exist, a ruled separator goes between them; e.g. caption
            // A and text B give A, a break, the rule, a break, then B.
            if (hasText) out += "<br />____________________________________________________<br />";
            out += HtmlHelper.decodeIfBase64(item.text);
            hasText = true;
        }
        // With neither part present the body is cleared, so a recycled row does not show the
        // previous entry's text.
        if (hasText) {
            bodyView.setText(HtmlHelper.fromBbCode(out, bodyView, context));
        } else {
            bodyView.setText("");
        }
        timeView.setText(DateFormatter.formatDateTime(item.created));
        // Count and like labels are hidden at zero; e.g. commentCount 3 shows "3 Kommentare".
        if (item.commentCount > 0) {
            commentCountView.setVisibility(View.VISIBLE);
            commentCountView.setText(item.commentCount + " Kommentare");
        } else {
            commentCountView.setVisibility(View.GONE);
        }
        if (item.likeCount > 0) {
            likesView.setVisibility(View.VISIBLE);
            likesView.setText("" + item.likeCount + " mögen das");
        } else {
            likesView.setVisibility(View.GONE);
        }
        if (item.liked) {
            likeButton.setText("mag ich nicht mehr");
        } else {
            likeButton.setText("mag ich");
        }
        // Listeners are set on every bind. They read entryId and mode when clicked, so they act on
        // whichever entry is bound at that time.
        likeButton.setOnClickListener(likeClickListener);
        menuButton.setOnClickListener(menuClickListener);
        commentButton.setOnClickListener(commentsClickListener);
        commentCountView.setOnClickListener(commentsClickListener);
        // Cleared first because a recycled row may still hold the previous entry's extra view.
        // getOutput may return null, in which case nothing is added.
        externalContainer.removeAllViews();
        View v = item.getOutput(externalContainer);
        if (v != null) externalContainer.addView(v);
    }

    /**
     * Must be set before the menu's edit or delete dialogs are opened, since MenuItemClickListener
     * passes these fields on.
     */
    public void setCallbacks(Handler editCallback, Handler deleteCallback) {
        this.editCallback = editCallback;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Should be set before any request, because each path choice reads mode when the request is
     * built.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Takes effect on the next bindEntry, which is where the profile listeners are attached.
     */
    public void setClickCallback(Handler handler) {
        this.clickCallback = handler;
    }

    /**
     * Attached only by bindEntry, so entry is set whenever this runs.
     */
    private View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (clickCallback != null) {
                Message m = clickCallback.obtainMessage();
                m.what = 1;
                m.arg1 = entry.userId;
                // dispatchMessage handles m at once on this thread instead of queueing it; what is
                // 1 and arg1 holds the entry's userId.
                clickCallback.dispatchMessage(m);
            }
        }
    };

    /**
     * Sends a like request for the bound entry. The reply supplies the new button label (btn), the
     * likes text (res) and the count (num), which replace the shown values rather than being
     * computed here.
     */
    private View.OnClickListener likeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ServerConnection xhr = new ServerConnection(context);
            if (mode == 1) {
                xhr.setPath("/android/like/pinwall");
            } else if (mode == 2) {
                xhr.setPath("/android/like/stream");
            }
            xhr.addDoubleParam("id", entryId);
            xhr.setHandler(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message m) {
                    if (m.what == 1) {
                        try {
                            JSONObject obj = (JSONObject) m.obj;
                            // If any of btn, res or num is missing, getString or getInt throws
                            // before the post, so the views stay as they were.
                            final String button = obj.getString("btn");
                            final String result = obj.getString("res");
                            final int count = obj.getInt("num");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A count of 0 hides the likes line; otherwise it shows the
                                    // server's text.
                                    if (count > 0) {
                                        likesView.setVisibility(View.VISIBLE);
                                        likesView.setText(result);
                                    } else {
                                        likesView.setVisibility(View.GONE);
                                    }
                                    likeButton.setText(button);
                                }
                            });
                        } catch (JSONException e) {

                        }
                        Log.e("StreamItemHolder", m.toString());
                    }
                }
            });
            xhr.execute();
        }
    };

    /**
     * Each tap opens the panel from scratch: a new comments list and CommentAdapter replace any
     * earlier ones, and the first page is requested again. maxId and minId are not reset here, so
     * they carry over from earlier loads of the same entry.
     */
    private View.OnClickListener commentsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    commentInput.setVisibility(View.VISIBLE);
                    commentInput.clearFocus();
                    moreButton.setVisibility(View.VISIBLE);
                }
            });
            comments = new ArrayList<CommentData>();
            adapter = new CommentAdapter(context, comments);
            adapter.setHandlers(editResultHandler, deleteResultHandler);
            commentsView.setAdapter(adapter);
            layoutManager = new LinearLayoutManager(context);
            commentsView.setLayoutManager(layoutManager);
            loadComments();
            // The "more" button loads the next older page through moreClickListener.
            moreButton.setOnClickListener(moreClickListener);
            // Enter can send through three routes: editor actions, raw key events and a newline
            // arriving as text.
            commentInput.setOnEditorActionListener(editorActionListener);
            commentInput.setOnKeyListener(keyListener);
            commentInput.addTextChangedListener(textWatcher);
        }
    };

    /**
     * Sends when the single character just inserted is a newline, for example from a soft keyboard
     * that types "\n", but not the one Shift+Enter types. The guards keep start inside the text so
     * subSequence(start, start + 1) cannot go out of range.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() < 1) return;
            if (start >= s.length()) return;
            if (start < 0) return;
            // Only single-character inserts count, so pasting text that contains a newline, e.g.
            // three characters "a\nb", does not send.
            if (count != 1) return;
            String inserted = s.subSequence(start, start + 1).toString();
            if (inserted.equalsIgnoreCase("\n") && !shiftEnter) {
                sendComment();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /** Set while Shift+Enter is down, so textWatcher keeps the newline it types. */
    private boolean shiftEnter = false;

    /**
     * Records the Shift+Enter state for textWatcher on every key event, then sends on an Enter
     * key-down without Shift. Returning true consumes that Enter so no newline is typed, while
     * false lets Shift+Enter insert one.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            shiftEnter = keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.isShiftPressed();
            if (keyCode == EditorInfo.IME_ACTION_SEARCH
                    || keyCode == EditorInfo.IME_ACTION_DONE
                    || (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                if (!keyEvent.isShiftPressed()) {
                    sendComment();
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * IME_ACTION_DONE hides the soft keyboard and sends. Any other action sends only when it comes
     * with an Enter key-down event; otherwise it returns false so default handling goes on.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            } else if (event == null || event.getAction() != KeyEvent.ACTION_DOWN ||
                    event.getKeyCode() != KeyEvent.KEYCODE_ENTER
            ) {
                return false;
            }
            sendComment();
            return true;
        }

    };

    /**
     * Sends the trimmed input to the entry's comment path with action send. Empty or
     * whitespace-only input does nothing; e.g. "  hi " goes out as "hi".
     */
    private void sendComment() {
        String c = commentInput.getText().toString().trim();
        if (c.length() > 0) {
            ServerConnection xhr = new ServerConnection(context);
            if (mode == 1) {
                xhr.setPath("/android/comments/pinwall");
            } else if (mode == 2) {
                xhr.setPath("/android/comments/stream");
            }
            xhr.addDoubleParam("id", entryId);
            xhr.addParam("comment", c);
            xhr.addParam("action", "send");
            // The current max and min ids go along with the post, and commentsHandler adds
            // whatever comments the reply lists.
            xhr.addDoubleParam("max", maxId);
            xhr.addDoubleParam("min", minId);
            xhr.setHandler(commentsHandler);
            xhr.execute();
            // The input is cleared as soon as the request is queued, without waiting for the
            // reply.
            commentInput.setText("");
        }
    }

    /**
     * Handles the reply to sendComment: listed comments are appended, then the list is sorted by
     * id and the adapter refreshed. Unlike the paging loads, it leaves the more button alone. It
     * relies on comments and adapter from an earlier comment-button tap.
     */
    private Handler commentsHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            if (m.what == 1) {
                try {
                    JSONObject obj = (JSONObject) m.obj;
                    if (obj.getBoolean("success")) {
                        JSONArray commentsA = obj.getJSONArray("comments");
                        for (int i = 0; i < commentsA.length(); i++) {
                            JSONObject cO = commentsA.getJSONObject(i);
                            CommentData cd = parseComment(cO);
                            comments.add(cd);
                        }
                        Collections.sort(comments, new CommentIdComparator());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    final String errorText = e.getMessage();
                    Log.e("StreamItemHolder", e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    };

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadMoreComments();
        }
    };

    private View.OnClickListener menuClickListener = new MenuClickListener(this);

    /**
     * Always posts to the main looper, even from the main thread, so r runs on a later loop pass
     * rather than immediately.
     */
    protected void runOnUiThread(Runnable r) {
        mainHandler.post(r);
    }

    /**
     * Declared after the listeners but only used once runOnUiThread is called, after construction
     * has set every field.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Runs after a comment edit. With what 1 and a non-zero comment id in arg2, it requests
     * /android/comment/edit for that id and copies the reply's content into the text of the
     * matching comment.
     */
    private Handler editResultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            Log.e("StreamItemHolder", "#############################################################################");
            Log.e("StreamItemHolder", m.toString());
            Log.e("StreamItemHolder", "#############################################################################");
            if (m.what == 1) {
                final int id = m.arg2;
                // 0 means no comment id was passed.
                if (id == 0) return;
                ServerConnection xhr = new ServerConnection(context);
                xhr.setPath("/android/comment/edit");
                xhr.addIntParam("id", id);
                xhr.setHandler(new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message m) {
                        if (m.what == 1) {
                            JSONObject obj = (JSONObject) m.obj;
                            try {
                                if (obj.getBoolean("success")) {
                                    for (int i = 0; i < comments.size(); i++) {
                                        CommentData cd = comments.get(i);
                                        // Only the first comment with this id is updated; if none
                                        // matches, the adapter is still refreshed.
                                        if (cd.id == id) {
                                            cd.text = obj.getString("content");
                                            break;
                                        }
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.notifyDataSetChanged();
                                        }
                                    });

                                }
                            } catch (JSONException e) {
                                Log.e("StreamItemHolder", e.getMessage());
                            }
                        }
                    }
                });
                xhr.execute();

            }
        }
    };

    /**
     * Runs after a comment delete: removes the first comment whose id equals arg2 and refreshes
     * the adapter. A what other than 1, an id of 0 or an id not in the list leaves everything
     * unchanged.
     */
    private Handler deleteResultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            if (m.what != 1) return;
            final int id = m.arg2;
            if (id == 0) return;

            int index = -1;
            for (int i = 0; i < comments.size(); i++) {
                CommentData cd = comments.get(i);
                if (cd.id == id) {
                    index = i;
                    break;
                }
            }
            if (index < 0) return;
            comments.remove(index);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Orders comments by ascending id: compare returns the difference, e.g. ids 3 and 8 give -5,
     * so 3 sorts first.
     */
    public class CommentIdComparator implements Comparator<CommentData> {
        @Override
        public int compare(CommentData c1, CommentData c2) {
            return c1.id - c2.id;
        }
    }

}
