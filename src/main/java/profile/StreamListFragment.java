/*
 * Shows a scrolling feed of one user's stream posts, fetched from the server one page at a time
 * and merged into a list that is shared with the adapter. onCreateView wires the list, spinners,
 * swipe-to-refresh and post button, then calls reload; every page request replies to loadHandler,
 * which hides the spinners and hands the data to updateItems. Scrolling to the bottom asks for
 * older posts, pulling down starts again from the newest, and a finished post asks for newer ones.
 * The adapter reports edits, deletes and avatar taps through three handlers that patch the list or
 * open a profile.
 */
package profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.valvodex.app.CameraIntentActivity;
import de.valvodex.app.MainActivity;
import de.valvodex.app.R;

import app.net.ServerConnection;
import app.chat2.DateFormatter;
import app.chat2.PostDialogs;
import app.chat2.StreamAdapter;
import app.chat2.StreamItem;
import app.fragments.ProfileFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feed of stream posts for the user in userId, paged by post id: newestId and oldestId track the
 * id range loaded so far, and each item's id is its post id.
 */
public class StreamListFragment extends Fragment implements listeners.OnFragmentInteractionListener {
    private RecyclerView recyclerView;
    private StreamAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private ProgressBar topProgress;
    private ProgressBar bottomProgress;
    /**
     * The same list object is given to StreamAdapter, so every add, remove or edit here shows on
     * screen only after a notifyDataSetChanged.
     */
    private List<StreamItem> entries = new ArrayList<>();
    private listeners.OnFragmentInteractionListener listener;
    /**
     * 0 means nothing has been loaded yet, so any positive post id raises it on the first page.
     */
    private double newestId = 0;
    /**
     * Starts at Integer.MAX_VALUE so the first loaded id is always smaller and becomes the
     * oldest.
     */
    private double oldestId = Integer.MAX_VALUE;
    /**
     * Taken from the "more" flag of each reply, and false when that flag is absent or null;
     * loadMore does nothing until reload sets it true again.
     */
    private boolean hasMore = true;
    /** Set while a page of older posts is on its way, so loadMore asks for it once. */
    private boolean loadingMore = false;
    /**
     * Read by reload from inside onCreateView, so it must hold the profile's id before the view is
     * built; it is sent both in the path and as "uid".
     */
    public String userId;

    private SwipeRefreshLayout swipeRefresh;
    private FloatingActionButton fab;

    private AdView bannerAd;

    /**
     * With minId set, it is sent as "min" and the bottom spinner shows; with only maxId set, it is
     * sent as "max" and the top spinner shows; with both null, no range is sent.
     */
    private void loadEntries(Double minId, Double maxId) {

        // Each call builds its own connection, so requests are not queued; their replies all go to
        // loadHandler in whatever order they arrive.
        ServerConnection conn = new ServerConnection(getContext());
        conn.setPath("/android/stream/"+userId);
        if (minId != null) {
            bottomProgress.setVisibility(View.VISIBLE);
            conn.addDoubleParam("min",minId);
        }
        else if (maxId != null) {
            topProgress.setVisibility(View.VISIBLE);
            conn.addDoubleParam("max",maxId);
        }
        conn.addParam("uid",userId);
        conn.setHandler(loadHandler);
        conn.execute();
    }

    /**
     * Passes oldestId as the lower bound, so the server gets the smallest id shown and the reply
     * is merged below the current list.
     */
    private void loadMore() {
        if (hasMore && !loadingMore) {
            loadingMore = true;
            bottomProgress.setVisibility(View.VISIBLE);
            loadEntries(oldestId, null);
        }
    }

    /**
     * Clears the list and the id bounds, so the reload starts from the newest posts again.
     */
    private void reload() {
        // The cleared list is not redrawn here; the adapter is told only when updateItems runs on
        // the reply.
        entries.clear();
        topProgress.setVisibility(View.VISIBLE);
        hasMore = true;
        newestId = 0;
        oldestId = Integer.MAX_VALUE;
        loadEntries(null,null);
    }

    /**
     * Sent by the adapter after a post is edited, with the post id in arg2; it fetches that single
     * entry again and copies its new text and date into the item that is already shown.
     */
    private Handler entryHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            if (inputMessage.what == 1) {
                // An id of 0 is taken as no post and ignored.
                if (inputMessage.arg2 != 0) {
                    ServerConnection conn = new ServerConnection(getActivity());
                    conn.setPath("/android/stream/singleentry");
                    conn.addIntParam("id", inputMessage.arg2);
                    // Copied to a final local so the anonymous reply handler below can read it
                    // after this message is done.
                    final int entryId = inputMessage.arg2;
                    conn.setHandler(new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message jsonmessage) {
                            if (jsonmessage.what == 1) {
                                JSONObject rootobj = (JSONObject) jsonmessage.obj;
                                try {
                                    JSONObject obj = rootobj.getJSONObject("entry");
                                    // Only the first item with that id is updated; if
                                    // none matches, nothing changes but the list is still redrawn.
                                    for (int i=0; i<entries.size(); i++) {
                                        StreamItem item = entries.get(i);
                                        // item.id is a double and entryId an int, so they are
                                        // compared as numbers.
                                        if (item.id == entryId) {
                                            item.text = obj.getString("p_text");
                                            item.created = DateFormatter.parseDateTime(obj.getString("p_date"));
                                            break;
                                        }
                                    }
                                    postToUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                } catch (JSONException e) {
                                    // A reply without "entry" or its fields is only logged; the
                                    // shown item keeps its old text.
                                    Log.e("StreamListFrag", rootobj.toString());
                                    Log.e("StreamListFrag", e.getMessage());
                                }

                            }
                        }
                    });
                    conn.execute();
                }
            }
        }
    };

    /**
     * Sent by the adapter with the deleted post's id in arg2; the last item with that id is
     * removed.
     */
    private Handler deleteHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            if (inputMessage.what == 1) {
                if (inputMessage.arg2 != 0) {
                    // The loop does not stop at the first match, so pos ends on the last item with
                    // that id; -1 means none matched.
                    int pos = -1;
                    for (int i=0; i<entries.size(); i++) {
                        StreamItem item = entries.get(i);
                        if (item.id == inputMessage.arg2) {
                            pos = i;
                        }
                    }
                    // No match leaves the list and the screen untouched.
                    if (pos < 0) return;
                    entries.remove(pos);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Given to the share dialog; any message it gets, whatever its what, triggers loadNewer so the
     * user's new post is fetched.
     */
    private Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            postToUi(new Runnable() {
                @Override
                public void run() {
                    loadNewer();
                }
            });
        }
    };

    /**
     * Gets every page reply from loadEntries, whichever of reload, loadMore or loadNewer asked for
     * it.
     */
    private Handler loadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            // Both spinners are hidden for every reply, failed or not, because the handler does
            // not track which one was shown.
            postToUi(new Runnable() {
                @Override
                public void run() {
                    topProgress.setVisibility(View.GONE);
                    bottomProgress.setVisibility(View.GONE);
                }
            });
            if (inputMessage.what == 1) {
                // load new entries
                try {
                    final JSONObject rootobj = (JSONObject) inputMessage.obj;
                    // A missing, null or false "success" skips the update silently; only a JSON
                    // parse failure shows a toast.
                    if (!rootobj.isNull("success") && rootobj.getBoolean("success")) {
                        Log.d("StreamListFrag", "loadEntriesHandler() success");
                        if (!rootobj.isNull("data")) {
                            JSONObject obj = rootobj.getJSONObject("data");
                            updateItems(obj);
                        }
                    }
                }
                catch (JSONException e) {
                    showToast(e.getMessage());
                }
            }
            // Cleared on every reply, including failures, so the next scroll to the bottom may ask
            // again.
            loadingMore = false;
        }
    };

    /**
     * Queues the runnable on the main thread's message queue, so it runs after the current handler
     * message is done.
     */
    private void postToUi(Runnable cmd) {
        uiHandler.post(cmd);
    }

    private Handler uiHandler = new Handler(Looper.getMainLooper());

    private void showToast(final String toastText) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), toastText, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Expects data with a "post" array and an optional "more" flag; a missing "post" array throws
     * to loadHandler, which shows the message as a toast.
     */
    private void updateItems(JSONObject obj) throws JSONException {
        Log.d("StreamListFrag", "updateItems()");
        hasMore = !obj.isNull("more") && obj.getBoolean("more");
        final JSONArray array = obj.getJSONArray("post");
        // Taken before the loop so that posts from this same batch do not move the boundary for
        // each other.
        double newestShown = newestId;
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject entry = array.getJSONObject(i);
                // A post with no readable "s_id" keeps id -1; after a reload, with newestShown 0
                // and oldestId at Integer.MAX_VALUE, it is appended and oldestId drops to -1.
                double postId = -1;
                try {
                    postId = entry.getDouble("s_id");
                } catch (JSONException e) {
                    // ignore
                }
                final StreamItem item = new StreamItem(getContext(), getLayoutInflater());
                item.id = postId;
                item.userId = entry.getInt("user_id");
                item.type = entry.getString("s_type");
                // "pin" posts show p_text with s_text as a caption; "opic" and "act" show s_text;
                // every other type shows p_text.
                if (item.type.equals("pin")) {
                    item.text = entry.getString("p_text");
                    item.caption = entry.getString("s_text");
                }
                else {
                    if (item.type.equals("opic") || item.type.equals("act"))
                        item.text = entry.getString("s_text");
                    else
                        item.text = entry.getString("p_text");
                }
                item.nick = entry.getString("nick");
                item.avatarUrl = entry.getString("imgsrc");
                item.likeCount = entry.getInt("numlikes");
                item.liked = (entry.getInt("meliked") == 1);
                item.commentCount = entry.getInt("numcomments");
                item.created = DateFormatter.parseDateTime(entry.getString("s_time"));
                item.source = 2;
                item.data = entry;
                // An id above the newest shown before this batch goes above every lower id, in any
                // arrival order. With newestId 10 and oldestId 5, id 12 goes to index 0 and id 3 is
                // appended, leaving oldestId at 3. An id between oldestId and newestShown is already
                // in the list.
                if (postId > newestShown) {
                    int at = 0;
                    while (at < entries.size() && entries.get(at).id > postId)
                        at++;
                    entries.add(at, item);
                }
                else if (postId < oldestId)
                    entries.add(item);

                // Both bounds are widened for each parsed post, including ones that were not added
                // because their id was already in range.
                if (postId > newestId) newestId = postId;
                if (postId < oldestId) oldestId = postId;

                Log.e("StreamListFrag", item.toString());

            } catch (JSONException e) {
                // A post missing any required field throws before it is added or counted in the
                // bounds, so only that post is skipped and the loop goes on.
                Log.e("StreamListFrag", e.getMessage());
                showToast(e.getMessage());
            }
        }
        // One redraw for the whole batch, posted after all inserts are done.
        postToUi(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sends newestId as "max" with no "min"; the reply goes through updateItems, which puts any id
     * above newestId at the top.
     */
    public void loadNewer() {
        loadEntries(null, newestId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_stream_list, container, false);

        // The banner is added into the layout's own container, and its load errors are only
        // logged.
        LinearLayout adContainer = view.findViewById(R.id.banner_container);
        // Instantiate an AdView view
        bannerAd = new AdView(getContext(), "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        adContainer.addView(bannerAd);
        AdListener adListener = new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("StreamListFrag", "Error " + adError.getErrorCode() + ":" + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };
        AdView.AdViewLoadConfig loadAdConfig = bannerAd.buildLoadAdConfig().withAdListener(adListener).build();
        bannerAd.loadAd(loadAdConfig);

        // The adapter is created on the entries list before reload fills it, so later changes only
        // need notifyDataSetChanged.
        adapter = new StreamAdapter(getContext(), entries);
        adapter.setMode(2);
        // entryHandler gets edit events and deleteHandler delete events from the adapter; the
        // callback below handles taps that carry a user id.
        adapter.setHandlers(entryHandler, deleteHandler);
        adapter.setCallbackHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (inputMessage.what == 1) {
                    // arg1 holds the tapped user's id; 0 or below is only logged.
                    int userId = inputMessage.arg1;
                    if (userId > 0) {
                        // getActivity is cast to MainActivity, so a host of any other type throws
                        // ClassCastException here.
                        ProfileFragment fragment = ProfileFragment.newInstance(""+userId);
                        ((MainActivity) getActivity()).replaceFragment(fragment, "ProfileFragment",true);

                    }
                    else {
                        Log.e("StreamListFrag", "UserID missing!!!" + inputMessage.arg1);
                    }
                }
            }
        });

        layoutManager = new LinearLayoutManager(getContext());

        topProgress = view.findViewById(R.id.pbTop);
        bottomProgress = view.findViewById(R.id.pbBottom);

        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(fabClickListener);

        recyclerView = view.findViewById(R.id.lvPinwall);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // False means the list is at its bottom; this runs on every scroll state change
                // there, so loadMore can be called more than once (it asks again only after the
                // reply, and updateItems skips the posts already shown).
                if (!recyclerView.canScrollVertically(1)) {
                    loadMore();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // The refresh indicator is turned off at once; the top spinner set by reload shows
        // progress until loadHandler hides it.
        swipeRefresh = view.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
                swipeRefresh.setRefreshing(false);
            }
        });

        // Every new view starts from an empty list, so returning to this fragment loads the feed
        // again.
        reload();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // bannerAd is released with the view, since a new one is made on each onCreateView.
        if (bannerAd != null) {
            bannerAd.destroy();
        }
    }

    private View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // null means the share dialog opens without prefilled text.
            checkPostRights(null);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof listeners.OnFragmentInteractionListener) {
            listener = (listeners.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Asks the server whether posting on this user's wall is allowed before any dialog opens;
     * strMessageText, when not null, is put into the share dialog as its starting text.
     */
    public void checkPostRights(final String strMessageText) {
        ServerConnection conn = new ServerConnection(getActivity());
        conn.setPath("/android/checkRights/pinwall");
        conn.addParam("id", userId);
        conn.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    JSONObject obj = null;
                    try {
                        obj = (JSONObject) msg.obj;
                        // A missing "success" throws JSONException here and ends in the error
                        // dialog below.
                        if (obj.getBoolean("success")) {
                            // refreshHandler is passed so a sent post can trigger loadNewer.
                            PostDialogs.showShareDialog(getContext(), getLayoutInflater(), "stream", -1, refreshHandler);
                            // Set after the share dialog opens; a what of 1 from it starts
                            // CameraIntentActivity with source "stream" and this userId.
                            PostDialogs.setPictureHandler(new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message inputMessage) {
                                    if (inputMessage.what == 1) {
                                        Intent intent = new Intent(getContext(), CameraIntentActivity.class);
                                        intent.putExtra("source", "stream");
                                        intent.putExtra("id", userId);
                                        startActivity(intent);
                                    }
                                    super.handleMessage(inputMessage);
                                }
                            });
                            if (strMessageText != null)
                                PostDialogs.setMessageText(strMessageText);
                            // Both answers return, so the generic error dialog at the end only
                            // shows for a failed request or a JSON error.
                            return;
                        }
                        else {
                            PostDialogs.showInfoDialog(getActivity(), "Du kannst hier nicht posten!", "Der Nutzer gestattet keine Posts auf der Pinnwand.");
                            return;
                        }
                    } catch (JSONException e) {
                        // Execution then falls through, so the generic error dialog follows this
                        // one.
                        PostDialogs.showInfoDialog(getActivity(), "Fehler", e.getMessage());
                    }
                }
                // Reached when the request failed (what other than 1) or after a JSON error,
                // showing the raw message as text.
                PostDialogs.showInfoDialog(getActivity(), "Fehler", msg.toString());
            }
        });
        conn.execute();
    }

}
