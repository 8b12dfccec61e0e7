/*
 * Shows the user's conversations in a RecyclerView. onCreate opens the message cache and reads the
 * column count; onCreateView creates the adapter over a new messages list and calls loadMessages.
 * loadMessages first fills the list from cached recent messages, then requests the messages path
 * with type=init. The reply reaches MessageHandler on the main looper, is posted to the UI thread
 * and handed to handleResponse, which rebuilds the list and saves each message and its chat
 * partner to the caches. onViewCreated places a banner ad, and onDetach destroys it.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import de.valvodex.app.R;

import app.chat2.AdsInitializer;
import app.chat2.MessageItemViewAdapter2;
import app.chatcache.ChatMessage;
import app.chatcache.ChatMessageCache;
import app.chatcache.ChatUser;
import app.chatcache.UserCache;
import app.listeners.OnListFragmentInteractionListener;
import app.net.ImageLoader;
import app.net.ServerConnection;
import app.net.ServerHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class MessageListFragment extends Fragment {

    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";

    /**
     * A value of 1 or less gives a vertical list; anything larger gives a grid with that many
     * columns.
     */
    private int mColumnCount = 1;



    /**
     * Host listener from onAttach; it is handed to the adapter and cleared in onDetach.
     */
    private OnListFragmentInteractionListener mListener;


    /**
     * List shown by the adapter. onCreateView replaces it before building the adapter, and later
     * code only clears and refills it.
     */
    private ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
    /**
     * Local message store, created in onCreate and written for each parsed message.
     */
    private ChatMessageCache messageStore;
    private MessageItemViewAdapter2 adapter;
    /**
     * Banner created in onViewCreated; onDetach destroys it if present.
     */
    private AdView adView;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MessageListFragment() {
    }

    /**
     * Nachrichten (inbox) anzeigen
     * @param response JSON Liste von Nachrichten
     * @param conn ServerConnection (Params)
     */
    final void handleResponse(JSONObject response, ServerConnection conn) {
        // A null response (the cached path) skips parsing and only refreshes the adapter, keeping
        // the list loadMessages built.
        if (response != null) {

            // A real reply replaces the whole list, dropping the cached entries shown earlier.
            messages.clear();
            try {
                // When success is false, the server's message text is shown in an alert and the
                // list stays empty.
                if (response.getBoolean("success")) {
                    // This local shadows the list field, which is reached below as this.messages.
                    JSONObject messages = response.getJSONObject("messages");
                    // A count of 0 shows an explanatory alert instead of listing chats.
                    if (messages.getInt("cnt") > 0) {
                        JSONArray list = messages.getJSONArray("chats");
                        for (int ix = 0; ix < list.length(); ix++) {
                            ChatMessage message = new ChatMessage();
                            JSONObject chat = list.getJSONObject(ix);
                            ChatUser user = new ChatUser();
                            // A "G_" prefix marks a group chat: "G_42" sets isGroup and leaves
                            // "42" as the id.
                            String friendId = chat.getString("friend1");
                            Boolean isGroup = false;
                            if (friendId.startsWith("G_")) {
                                isGroup = true;
                                friendId = friendId.substring(2);
                            }
                            // The numeric id serves both as the message partner and as the user
                            // record's row id.
                            Long objId = Long.parseLong(friendId);
                            UserCache uc;
                            // For incoming chats the partner is the sender and the own id is the
                            // receiver; otherwise the roles swap. The own id comes from the
                            // connection's stored user_id and must parse as a number.
                            if (chat.getString("direction").equals("in")) {
                                message.fromId = objId;
                                message.toId = Long.parseLong(conn.getString("user_id", ""));
                                uc = new UserCache(getActivity(), friendId);
                                user.rowId = objId;
                                user.userId = Integer.parseInt(friendId);
                            } else {
                                message.fromId = Long.parseLong(conn.getString("user_id", ""));
                                message.toId = objId;
                                uc = new UserCache(getActivity(), friendId);
                                user.rowId = objId;
                                user.userId = Integer.parseInt(friendId);
                            }
                            // mail_id becomes the message's row id.
                            message.rowId = Long.valueOf(chat.getString("mail_id"));
                            message.text = chat.getString("message");
                            message.setReceivedTime(chat.getString("time_read"));
                            message.setSentTime(chat.getString("time_send"));

                            // An empty enc leaves the message's encryption field as it is; any
                            // other value must parse as an integer.
                            String enc = chat.getString("enc");
                            if (!enc.isEmpty())
                                message.encryption = Integer.parseInt(enc);

                            // Only the exact string "1" marks base64 content.
                            message.base64 = chat.getString("b64").equals("1");
                            message.type = chat.getString("type");


                            // Both branches set the same user fields; a group chat differs only by
                            // the isGroup flag on the message.
                            if (isGroup) {
                                message.isGroup = true;
                                user.setImageSource(chat.getString("picsrc"));
                                user.nick =chat.getString("nick");
                                user.setGender(chat.getString("gesch"));
                                user.setLastActionTime(chat.getString("time_lastaction"));
                            }
                            else {
                                user.setImageSource(chat.getString("picsrc"));
                                user.nick =chat.getString("nick");
                                user.setGender(chat.getString("gesch"));
                                user.setLastActionTime(chat.getString("time_lastaction"));
                            }
                            // The partner's record is saved to its UserCache before the message
                            // itself is stored.
                            uc.saveRecord(user);

                            Log.e("MessageListFragment", "X_Message: " + chat.getString("message").length());
                            Log.e("MessageListFragment", "X_Message: " + chat.getString("mail_id"));

                            Log.d("MessageListFragment", "Read: " + chat.getString("time_read"));

                            Log.i("MessageListFragment", "MessageItem added: " + message.rowId + " - " + message.text.length());
                            // Each message is stored locally and appended, so the list follows the
                            // server's order.
                            messageStore.saveRecord(message);
                            this.messages.add(message);
                        }
                    } else {
                        conn.showAlert("", "Bisher keine Unterhaltungen gefunden oder gelöscht, "
                                        + "Gelesene Nachrichten werden nach 90 Tagen automatisch gelöscht, sofern sie nicht archiviert wurden. "
                                        + "Beginne doch eine neue Unterhaltung!"
                        );
                    }

                } else {
                    conn.showAlert("Fehler", response.getString("message"));
                }
            } catch (JSONException e) {
                // A JSON error ends the loop. Messages already added stay in the list, and the
                // adapter is still refreshed below.
                e.printStackTrace();
            }
        }
        // Runs on every call, including null responses, so the RecyclerView reflects the current
        // list.
        adapter.notifyDataSetChanged();
    }

    /**
     * Lädt die Konversationen/chats...
     */
    private void loadMessages() {
        Context c = getContext();
        // The connection is also used to read the stored own user id for the cached entries.
        ServerConnection conn = new ServerConnection(c);

        // Cached conversations are shown before the network request so the list is not empty while
        // waiting.
        if (messageStore.hasRows()) {
            ArrayList<ChatMessage> li = messageStore.queryRecentMessages();
            messages.clear();
            for (int ix = 0; ix < li.size(); ix++) {
                    ChatMessage msg = li.get(ix);

                    String uid;
                    // When matchesIdString holds for the stored user_id, fromId is used as the
                    // cache key; otherwise toId is used.
                    if (msg.matchesIdString(conn.getString("user_id","")))
                        uid = "" + msg.fromId;
                    else
                        uid = "" + msg.toId;

                    UserCache cache = new UserCache(getActivity(), uid);
                    // User details for the entry come from the cached record under that id.
                    msg.user = cache.loadUser(false);
                    messages.add(msg);
            }
            // With a null response this only notifies the adapter about the cached list.
            handleResponse(null, conn);
        }

        // The progress text stays until ResponseRunnable hides it when the reply is handled.
        conn.showProgressMessage("lade...");
        conn.setPath("/android/messages");
        conn.addParam("type", "init");
        // The handler keeps this fragment and this connection so the reply can be applied and the
        // progress hidden.
        conn.setHandler(new MessageHandler(this,
                                           Looper.getMainLooper(),
                                           conn));
        conn.execute();
    }


    /**
     * The column count is stored in the arguments so it survives recreation by the fragment
     * manager; onCreate reads it back.
     */
    public static MessageListFragment newInstance(int columnCount) {
        MessageListFragment fragment = new MessageListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A 50 dp high banner is created and added to banner_container in the inflated view.
        adView = new AdView(getActivity(), "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);

        // Find the Ad Container
        LinearLayout adContainer = view.findViewById(R.id.banner_container);

        // Add the ad view to your activity layout
        adContainer.addView(adView);

        // Request an ad
        AdListener adListener = new AdListener() {
            // Load errors are only logged; the empty banner view stays in the container.
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("MessageListFragment", "Error " + adError.getErrorCode() + ":" + adError.getErrorMessage());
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

        // The listener is attached through the load config, which is built before loading starts.
        AdView.AdViewLoadConfig loadAdConfig = adView.buildLoadAdConfig()
                .withAdListener(adListener)
                .build();
        adView.loadAd(loadAdConfig);

    }

    /**
     * Set in onCreate, which runs before onCreateView, so setHighlightOwn receives true there.
     */
    private boolean initialized = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnListFragmentInteractionListener; any other context fails
        // immediately with a RuntimeException.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The store is opened before any view exists so that loadMessages can query it.
        messageStore = new ChatMessageCache(getActivity(), "0");

        // Without arguments, the default of one column stays.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }

        PreferenceManager.getDefaultSharedPreferences(getContext());
        initialized = true;

        // The ad SDK is initialised here, before onViewCreated requests the banner.
        AdsInitializer.initAudienceNetwork(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set the adapter
        messages = new ArrayList<>();

        View view = inflater.inflate(R.layout.fragment_messageitem_list, container, false);


        View v = view.findViewById(R.id.list);
        Log.i("MessageListFragment", "onCreateView");
        // Adapter setup and loading happen only when the list view is a RecyclerView.
        if (v instanceof RecyclerView) {
            Log.i("MessageListFragment", "...is recyclerviw") ;
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) v;

            adapter = new MessageItemViewAdapter2(messages, mListener);
            // TODO Settings for highlight own messages bg:
            adapter.setHighlightOwn(initialized);
            adapter.setActivity(getActivity());
            adapter.setImageLoader(new ImageLoader(getActivity()));
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            Log.i("MessageListFragment", "...added " + mColumnCount + " columns");

            recyclerView.setAdapter(adapter);
            // Loading starts after the adapter is attached, because handleResponse notifies that
            // adapter.
            loadMessages();
        }

        getActivity().setTitle("Messenger");

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared and the banner destroyed so that neither outlives the
        // attachment.
        mListener = null;
        if (adView != null)
            adView.destroy();
    }

    /**
     * Receives server replies on the main looper and forwards them to the fragment on the UI
     * thread.
     */
    class MessageHandler extends ServerHandler {

        final MessageListFragment fragment;
        final ServerConnection conn;
        MessageHandler(MessageListFragment frag, Looper loop, ServerConnection conn) {
            super(loop);
            this.fragment = frag;
            this.conn = conn;
        }

        /**
         * Hides the progress message, then passes the reply and the connection to handleResponse.
         */
        class ResponseRunnable implements Runnable {
            final MessageHandler handler;
            final Message msg;

            ResponseRunnable(MessageHandler parent, Message msg) {
                this.handler = parent;
                this.msg = msg;
            }

            @Override
            public void run() {
                handler.conn.hideProgress();
                JSONObject response = (JSONObject) msg.obj;

                handler.fragment.handleResponse(response, handler.conn);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Replies that arrive after the fragment has lost its activity are dropped.
            if (fragment.getActivity() == null) return;
            // Only what == 1 carries a response object; other codes are ignored.
            if (msg.what == 1) {
                fragment.getActivity().runOnUiThread(new ResponseRunnable(
                        this,
                        msg
                ));
            }
        }
    }
}
