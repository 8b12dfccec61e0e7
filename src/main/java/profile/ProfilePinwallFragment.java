/*
 * Shows one user's pinwall posts newest-first in a RecyclerView, fetches them from the server in
 * pages, and lets the user open a post dialog. loadEntries sends a request with an optional "min"
 * or "max" bound plus "uid", and every reply goes to loadEntriesHandler. On success that handler
 * passes the data to updateItems, which adds StreamItems to the entries list that the
 * StreamAdapter also reads and moves the newestId/oldestId bounds. onCreateView must run before
 * any load, because the load path uses the progress bars and adapter it creates, and it starts the
 * first load itself. Edits, deletions and author taps come back from the adapter through handlers,
 * while posting goes through checkRightsAndPost, PostDialogs and flags kept through
 * ServerConnection.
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

import androidx.annotation.NonNull;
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
import app.chat2.PostDialogs;
import app.chat2.DateFormatter;
import app.chat2.StreamAdapter;
import app.chat2.StreamItem;
import app.fragments.ProfileFragment;
import listeners.OnFragmentInteractionListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePinwallFragment extends Fragment
        implements OnFragmentInteractionListener
{
    /**
     * Assigned in onAttach, which rejects any host context that does not implement the interface.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Sent as "uid" when loading and as "id" when checking rights; checkRightsAndPost also parses
     * it with Integer.parseInt, so it must be a decimal integer string there.
     */
    public String userId;

    private FloatingActionButton fab;

    /**
     * This same list instance is handed to StreamAdapter in onCreateView, so each change here
     * needs adapter.notifyDataSetChanged on the main thread before it is drawn.
     */
    private List<StreamItem> entries = new ArrayList<>( );
    /**
     * Highest p_id seen so far, and 0 while nothing is loaded; loadNewer sends it as "max".
     */
    private double newestId = 0;
    /**
     * Starts above every id, so the first loaded post becomes the oldest; loadMore sends it as
     * "min".
     */
    private double oldestId = Integer.MAX_VALUE;
    /**
     * Copied from the reply's "more" field and false when that field is absent; loadMore stops
     * asking once it is false, and reloadEntries sets it back to true.
     */
    private boolean hasMore = true;
    /** Set while a page of older posts is on its way, so loadMore asks for it once. */
    private boolean loadingMore = false;

    private RecyclerView                        recyclerView;
    private StreamAdapter                       adapter;
    private RecyclerView.LayoutManager          layoutManager;
    private SwipeRefreshLayout                  swipeRefreshLayout;

    private ProgressBar     topProgressBar;
    private ProgressBar     bottomProgressBar;

    private AdView          adView;

    /**
     * The adapter sends what 1 after an entry is edited; the entry is fetched again and only its
     * text and date are replaced in place, so its position in the list stays the same.
     */
    private Handler itemHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // arg2 carries the entry id, and 0 means none. It is matched against item.id, the
            // p_id stored as a double.
            if(msg.what == 1 && msg.arg2 != 0) {
                final int entryId = msg.arg2;
                ServerConnection conn = new ServerConnection(getActivity());
                conn.setPath("/android/pinwall/singleentry");
                conn.addIntParam("id", msg.arg2);
                conn.setHandler(new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(@NonNull Message msg) {
                        if(msg.what == 1) {
                            JSONObject content = (JSONObject)msg.obj;
                            try {
                                JSONObject entry = content.getJSONObject("entry");
                                for (int i = 0; i < entries.size(); i++) {
                                    StreamItem item = entries.get(i);
                                    // entryId widens to double for the comparison, so only the
                                    // first item whose id equals it exactly is updated.
                                    if(item.id == entryId) {
                                        item.text = entry.getString("p_text");
                                        item.created = DateFormatter.parseDateTime(entry.getString("p_date"));
                                        break;
                                    }
                                }
                                // Posting through mainHandler makes the redraw run after this
                                // message is handled, not inside it.
                                runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            } catch (JSONException ex) {
                                // The raw reply is logged so the missing or mistyped field can be
                                // seen next to the exception message.
                                Log.e("ProfilePinwallFrag", content.toString());
                                Log.e("ProfilePinwallFrag", ex.getMessage());
                            }
                        }
                    }
                });
                conn.execute();
            }
        }
    };

    /**
     * Removes the entry whose id equals arg2. The loop does not break, so if two items share an id
     * the last one goes; with no match nothing is removed and no redraw is requested.
     */
    private Handler deleteHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1 && msg.arg2 != 0) {
                int matchIndex = -1;
                for (int i = 0; i < entries.size(); i++) {
                    StreamItem item = entries.get(i);
                    if(item.id == msg.arg2) {
                        matchIndex = i;
                    }
                }
                if(matchIndex < 0) return;
                entries.remove(matchIndex);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Handed to the share dialog; any message, whatever its what, loads posts newer than newestId.
     */
    private Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    loadNewer();
                }
            });
        }
    };

    /**
     * Both progress bars are hidden on every reply, including failures. loadingMore is cleared at
     * the end even when what is not 1 or parsing throws, so a later scroll to the bottom can ask
     * again.
     */
    private Handler loadEntriesHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    topProgressBar.setVisibility(View.GONE);
                    bottomProgressBar.setVisibility(View.GONE);
                }
            });
            if(msg.what == 1)
            {
                try
                {
                    JSONObject content = (JSONObject)msg.obj;
                    // A reply without "success", or with it false, leaves the list unchanged.
                    if(!content.isNull("success") && content.getBoolean("success")) {
                        Log.d("ProfilePinwallFrag", "loadEntriesHandler() success");
                        if(!content.isNull("data")) {
                            updateItems(content.getJSONObject("data"));
                        }
                    }
                }
                catch (JSONException ex)
                {
                    // A JSONException from updateItems (for example a missing "post" array) ends
                    // up here after hasMore has already been updated.
                    showToast(ex.getMessage());
                }
            }
            loadingMore = false;
        }
    };

    public ProfilePinwallFragment() {
        // Required empty public constructor
    }

    /**
     * Target of runOnMainThread; every UI change from the reply handlers is queued through it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private void loadNewer()
    {
        // Posts in the reply with ids above every shown one are placed at the front by
        // updateItems.
        loadEntries(null, newestId );
    }

    /**
     * When both bounds are given, minId wins; with neither, only "uid" is sent, which
     * reloadEntries uses for a fresh first page. All three cases share loadEntriesHandler, so
     * updateItems places posts by id alone.
     */
    private void loadEntries(Double minId, Double maxId)
    {
        ServerConnection conn = new ServerConnection(getContext());
        conn.setPath("/android/pinwallentries");
        if(minId != null) {
            bottomProgressBar.setVisibility(View.VISIBLE);
            conn.addDoubleParam("min", minId);
        } else if(maxId != null) {
            topProgressBar.setVisibility(View.VISIBLE);
            conn.addDoubleParam("max", maxId);
        }
        conn.addParam("uid", userId);
        conn.setHandler( loadEntriesHandler );
        conn.execute();
    }

    private void loadMore()
    {
        if( hasMore && !loadingMore )
        {
            loadingMore = true;
            bottomProgressBar.setVisibility(View.VISIBLE);
            // The oldest id seen so far is sent under "min". Repeat calls wait for the reply;
            // updateItems skips the posts already shown.
            loadEntries( oldestId, null);
        }
    }

    private View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onFabClicked();
        }
    };
    /**
     * Opens the post flow with no prefilled text.
     */
    private void onFabClicked() {
        checkRightsAndPost(null);
    }

    /**
     * Asks the server whether this pinwall accepts posts. If it does, the function opens the share
     * dialog, installs the camera handler and, when a message is given, prefills it. It then
     * handles any camera flags recorded by an earlier pass; if posting is refused, it shows an
     * info dialog.
     */
    private void checkRightsAndPost(String message) {
        ServerConnection conn = new ServerConnection(this.getActivity());
        conn.setPath("/android/checkRights/pinwall");
        conn.addParam("id", userId);
        conn.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                // A reply after the pinwall was left has no screen to open the dialog on.
                if(getActivity() == null) return;
                if(msg.what == 1) {
                    try {
                        JSONObject info = (JSONObject)msg.obj;
                        if(info.getBoolean("success")) {
                            // Integer.parseInt throws NumberFormatException for a non-numeric
                            // userId, and only JSONException is caught below.
                            PostDialogs.showShareDialog(getContext(), getLayoutInflater(), "pinwall", Integer.parseInt(userId), refreshHandler);
                            PostDialogs.setPictureHandler(new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(@NonNull Message msg) {
                                    if(msg.what == 1) {
                                        // Records through conn that a picture was requested before
                                        // the camera screen opens with source "pinwall" and id -1;
                                        // a later call to checkRightsAndPost reads the flag back.
                                        conn.putBoolean("makePicture", true);
                                        Intent newPicture = new Intent(getContext(), CameraIntentActivity.class);
                                        newPicture.putExtra("source", "pinwall");
                                        newPicture.putExtra("id", -1);
                                        startActivity(newPicture);
                                    }
                                    super.handleMessage(msg);
                                }
                            });
                            // A non-null message comes from onResume, which passes the text saved
                            // under temporaryPostMessage.
                            if(message != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PostDialogs.setMessageText(message);
                                    }
                                });
                            }
                            // pictureMaked is checked only while makePicture is set. If both are
                            // true, the photo preview and disclaimer are shown and both flags are
                            // cleared; if only makePicture is true, just that flag is cleared.
                            boolean makePicture = conn.getBoolean("makePicture", false);
                            if(makePicture) {
                                Log.e("ProfilePinwallFrag", "Picture request was set");
                                boolean pictureMaked = conn.getBoolean("pictureMaked", false);
                                if(pictureMaked) {
                                    Log.e("ProfilePinwallFrag", "Picture was made");
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            PostDialogs.loadPhotoPreview();
                                            PostDialogs.setDisclaimerVisible(1);
                                        }
                                    });
                                    conn.putBoolean("pictureMaked", false);
                                }
                                conn.putBoolean("makePicture", false);
                            }
                        } else {
                            PostDialogs.showInfoDialog(getActivity(), "Du kannst hier nicht posten!", "Der Nutzer gestattet keine Posts auf der Pinnwand.");
                        }
                        // Returning here skips the generic error dialog after success or refusal.
                        // A JSONException falls through and shows two dialogs, first the exception
                        // message and then msg.toString().
                        return;
                    } catch (JSONException ex) {
                        PostDialogs.showInfoDialog(getActivity(), "Fehler", ex.getMessage());
                    }
                }
                // Also reached when what is not 1, and then it is the only dialog shown.
                PostDialogs.showInfoDialog(getActivity(), "Fehler", msg.toString());
            }
        });
        conn.execute();
    }

    /**
     * Resets the list and both paging bounds to their starting values, so the next reply is placed
     * as a first page; the adapter is notified only when that reply arrives.
     */
    private void reloadEntries()
    {
        entries.clear();
        topProgressBar.setVisibility(View.VISIBLE);
        hasMore = true;
        newestId = 0;
        oldestId = Integer.MAX_VALUE;
        loadEntries( null, null );
    }

    private void runOnMainThread(Runnable r)
    {
        // Always posts, even when already on the main thread, so r runs later rather than inline.
        mainHandler.post(r);
    }

    private void showToast(String message)
    {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // getContext is read when the toast runs, not when showToast is called.
                Toast.makeText(getContext(), message,Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * hasMore is set first. A missing "post" array throws to the caller, while a bad single post
     * is skipped with a toast. newestShown fixes the bound from before this reply, so posts in one
     * reply are compared against the old list and not against each other.
     */
    private void updateItems(JSONObject data) throws JSONException {
        Log.d("ProfilePinwallFrag", "updateItems()");
        if(!data.isNull("more"))
            hasMore = data.getBoolean("more");
        else
            hasMore = false;
        JSONArray posts = data.getJSONArray("post");
        double newestShown = newestId;
        for(int i = 0; i < posts.length(); i++)
        {
            try
            {
                JSONObject post = posts.getJSONObject(i);
                double pId = post.getDouble("p_id");
                StreamItem item = new StreamItem(getContext(), getLayoutInflater());
                item.id = pId;
                item.userId = post.getInt("user_id");
                item.text = post.getString("p_text");
                item.nick = post.getString("nick");
                item.type = post.getString("postType");
                item.avatarUrl = post.getString("imgsrc");
                item.likeCount = post.getInt("numlikes");
                item.liked = post.getInt("hasliked") == 1;
                item.commentCount = post.getInt("numcomments");
                item.created = DateFormatter.parseDateTime(post.getString("p_date"));
                item.data = post;
                // Posts newer than those shown before this reply go above every post with a lower
                // id, whatever order they arrive in, and older ones to the back, so the list stays
                // newest-first. With newestId 30, ids 40 and 50 (or 50 and 40) end at the front as
                // 50, 40. A post between oldestId and newestShown is already in the list.
                if( pId > newestShown ) {
                    int at = 0;
                    while( at < entries.size() && entries.get(at).id > pId )
                        at++;
                    entries.add(at, item);
                }
                else if( pId < oldestId )
                    entries.add(item);

                // Both bounds move for every parsed post, including posts skipped as already
                // shown. With entries 50, 40, 30 and a reply of 30, 20, 10, post 30 is skipped, 20
                // and 10 are appended, and oldestId becomes 10.
                if( pId > newestId )
                    newestId = pId;
                if( pId < oldestId )
                    oldestId = pId;
                Log.e("ProfilePinwallFrag", item.toString());
            }
            catch (JSONException ex)
            {
                showToast(ex.getMessage());
            }
        }

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onResume() {
        ServerConnection conn = new ServerConnection(getContext());
        String tempMessage = conn.getString("temporaryPostMessage", null);
        Log.e("ProfilePinwallFrag", "temp message: " + tempMessage);
        // The saved text is cleared before it is used, so a later resume does not open the dialog
        // again with the same message.
        conn.putString("temporaryPostMessage", null);
        Log.e("ProfilePinwallFrag", "Cleared temp message: " + conn.getString("temporaryPostMessage", null));
        if(tempMessage != null) {
            checkRightsAndPost(tempMessage);
        }

        super.onResume();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if(context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener)context;
        } else {
            // Fails at attach time when the host cannot receive fragment interactions.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Views, adapter and handlers are set up before reloadEntries at the end, because loading
        // shows topProgressBar and the replies call the adapter.
        View view = inflater.inflate(R.layout.fragment_profile_pinwall, container, false);
        LinearLayout adContainer = view.findViewById(R.id.banner_container);
        adView = new AdView(getContext(), "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        adContainer.addView(adView);
        AdListener adListener = new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("ProfilePinwallFrag", "Error " + adError.getErrorCode() + ":" + adError.getErrorMessage());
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
        AdView.AdViewLoadConfig loadAdConfig = adView.buildLoadAdConfig().withAdListener(adListener).build();
        adView.loadAd(loadAdConfig);

        adapter = new StreamAdapter(getContext(), entries);
        adapter.setHandlers(itemHandler, deleteHandler);
        // arg1 carries the tapped author's user id; a positive id opens that profile through
        // MainActivity with the third argument true, so the host activity must be a MainActivity.
        adapter.setCallbackHandler(new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(@NonNull Message msg) {
                if(msg.what == 1) {
                    if(msg.arg1 > 0) {
                        ProfileFragment profileFragment = ProfileFragment.newInstance("" + msg.arg1);
                        ((MainActivity)getActivity()).replaceFragment(profileFragment, "ProfileFragment", true);
                    } else {
                        Log.e("ProfilePinwallFrag", "UserID missing!!!" + msg.arg1);
                    }
                }
            }
        });
        layoutManager = new LinearLayoutManager(getContext());

        topProgressBar = view.findViewById(R.id.pbTop);
        bottomProgressBar = view.findViewById(R.id.pbBottom);

        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(fabClickListener);

        recyclerView = view.findViewById(R.id.lvPinwall);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager( layoutManager );
        recyclerView.setAdapter( adapter );
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Reached the bottom of the list: load older entries
                if( !recyclerView.canScrollVertically( 1 ) )
                {
                    loadMore();
                }
            }
        }) ;

        swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadEntries();
                // The swipe spinner stops at once; topProgressBar shows the reload until the reply
                // arrives.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        reloadEntries();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // adView is null if onCreateView never ran.
        if (adView != null) {
            adView.destroy();
        }
    }
}
