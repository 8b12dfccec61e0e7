/*
 * Fetches the user's notifications from the server, turns each JSON entry into a MessageItem and
 * shows the list in a RecyclerView, with a banner ad below it. onAttach stores the host activity
 * as the click listener, and onCreate reads the column count. onCreateView builds the adapter
 * around the shared items list and then calls loadNotifications. Its handler clears and refills
 * that same list and tells the adapter to redraw. onDetach drops the listener and destroys the ad
 * view.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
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
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import app.chat2.HtmlHelper;
import app.chat2.MessageItem;
import app.chat2.NotificationAdapter;
import app.net.ImageLoader;
import app.net.ServerConnection;
import app.net.ServerHandler;

import app.listeners.OnListFragmentInteractionListener;

import de.valvodex.app.R;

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
public class NotificationListFragment extends Fragment {

    /**
     * Values of 1 or less give a vertical list, and larger values give a grid.
     */
    private int columnCount = 1;

    /**
     * Set in onAttach and cleared in onDetach. It is handed to the adapter so that item clicks
     * reach the host activity.
     */
    private OnListFragmentInteractionListener listener;

    /**
     * Created in onCreateView around the same items list, so the response handler only has to
     * mutate items and call notifyDataSetChanged.
     */
    private NotificationAdapter adapter;

    private ArrayList<MessageItem> items;

    {
        // Filled in the instance initializer so the list exists before any lifecycle method or the
        // adapter touches it.
        items = new ArrayList<MessageItem>();
    }

    /**
     * Assumes adapter is already set, because the handler calls adapter.notifyDataSetChanged.
     * onCreateView calls it only after creating the adapter.
     */
    private void loadNotifications(){
        // server call
        final ServerConnection serverConnection = new ServerConnection(getContext());
        serverConnection.showProgressMessage("lade...");
        serverConnection.setPath("/android/notifications");
        serverConnection.addParam("type", "init");
        // The handler runs on the main looper. Only msg.what == 1 is handled, and msg.obj is then
        // expected to be a JSONObject. Any other value is ignored and the progress indicator is
        // left showing.
        serverConnection.setHandler(new ServerHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The fragment may be detached by the time the response arrives. Without this
                // check, getActivity() would be null below.
                if (getActivity() == null) return;
                if (msg.what == 1) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            serverConnection.hideProgress();
                            // Clearing first makes each load replace the list. If a JSONException
                            // stops the loop part way, the items added before it stay in the list.
                            items.clear();
                            JSONObject json = (JSONObject) msg.obj;
                            try {
                                if (json.getBoolean("success")) {
                                    JSONArray notifications = json.getJSONArray("notify");
                                    if (notifications.length() > 0) {
                                        for (int i = 0; i < notifications.length(); i++) {
                                            MessageItem item = new MessageItem();
                                            JSONObject notificationJson = notifications.getJSONObject(i);
                                            Log.w("NotifListFragment", notificationJson.toString());
                                            // A missing message, title, text or any other required
                                            // key throws JSONException. That ends parsing of the
                                            // remaining entries.
                                            JSONObject message = notificationJson.getJSONObject("message");
                                            // flags
                                            item.id = notificationJson.getString("n_id");
                                            item.sent = true;
                                            // content
                                            item.title = message.getString("title");
                                            // Html.fromHtml(...).toString() strips the markup to
                                            // plain text before it goes to HtmlHelper.
                                            item.text = HtmlHelper.htmlToSpanned(Html.fromHtml(message.getString("text")).toString());
                                            item.imageUrl = notificationJson.getString("picsrc");
                                            item.notificationType = notificationJson.getString("n_type");
                                            item.userId = notificationJson.getString("n_user");
                                            // unread is true only when n_seen is exactly the string
                                            // "0"; "1", "" or any other value gives false.
                                            item.unread = notificationJson.getString("n_seen").equals("0");
                                            item.parseDate(notificationJson.getString("n_time"));
                                            Log.i("NotifListFragment", "MessageItem added: " + item.id);
                                            // extras
                                            JSONObject extras = null;
                                            // A present, non-null n_extra is parsed as a JSON
                                            // object. For example, the raw string hello is not
                                            // valid JSON, so it becomes {"message":"hello"}.
                                            if (!notificationJson.isNull("n_extra")) {
                                                String extraString = notificationJson.getString("n_extra");
                                                try {
                                                    extras = new JSONObject(extraString);
                                                } catch (JSONException e) {
                                                    extras = new JSONObject();
                                                    extras.put("message", extraString);
                                                }
                                                Log.d("NotifListFragment", "Extras found: " + extraString);

                                            }
                                            // When n_extra is absent or null, extras starts empty,
                                            // so rawJson is never null.
                                            if (extras == null) {
                                                extras = new JSONObject();
                                            }
                                            // Written last, so this value replaces any target key
                                            // that came from n_extra.
                                            extras.put("target", notificationJson.getString("n_elem_id"));
                                            item.rawJson = extras;
                                            items.add(item);
                                        }
                                    } else {
                                        // The server succeeded but returned no entries. The list
                                        // stays empty after the clear above.
                                        serverConnection.showAlert("", "Du hast bisher noch keine Benachrichtigungen.");
                                    }
                                } else {
                                    // When success is false, the server's message is shown and the
                                    // list stays empty.
                                    serverConnection.showAlert("Fehler", json.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Runs after every handled response, including failures and parse
                            // errors, so the view always matches the cleared or refilled list.
                            adapter.notifyDataSetChanged();
                        }
                    });

                }
            }
        });
        // Starts the request, and the result comes back through the handler set above.
        serverConnection.execute();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NotificationListFragment() {
    }

    /**
     * Storing the count in the arguments lets it survive when the system recreates the fragment
     * through the empty constructor.
     */
    @SuppressWarnings("unused")
    public static NotificationListFragment newInstance(int columnCount) {
        NotificationListFragment fragment = new NotificationListFragment();
        Bundle args = new Bundle();
        // The key "column-count" must match the one read back in onCreate.
        args.putInt("column-count", columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment cannot work without the listener, so attaching to a host that does not
        // implement it fails immediately.
        if (!(context instanceof OnListFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
        listener = (OnListFragmentInteractionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt returns 0 when the key is absent. The check in onCreateView then falls back
            // to a single-column list.
            columnCount = getArguments().getInt("column-count");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_messageitem_list, container, false);

        // Set the adapter
        View childView = view.findViewById(R.id.list);

        Log.i("NotifListFragment", "onCreateView");
        // The adapter is created and loading starts only when R.id.list is a RecyclerView.
        // Otherwise adapter stays null and nothing is fetched.
        if (childView instanceof RecyclerView) {
            Log.i("NotifListFragment", "...is recyclerviw");
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) childView;
            adapter = new NotificationAdapter(items, listener);
            adapter.setActivity(getActivity());
            adapter.setImageLoader(new ImageLoader(getActivity()));
            // For example, a columnCount of 0 (no arguments) or 1 gives a LinearLayoutManager, and
            // 3 gives a three-column grid.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
            Log.i("NotifListFragment", "...added " + columnCount + " columns");
            recyclerView.setAdapter(adapter);
            loadNotifications();
        }
        // FACEBOOK AD
        adView = new AdView(getActivity(), "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        // Find the Ad Container
        LinearLayout adContainer = view.findViewById(R.id.banner_container);
        // Add the ad view to the layout
        adContainer.addView(adView);

        // Set an AdListener for the AdView
        com.facebook.ads.AdListener adListener = new com.facebook.ads.AdListener() {
            // Load failures are only logged, and the banner container keeps the empty ad view. The
            // other callbacks do nothing.
            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e("NotifListFragment", "Error " + adError.getErrorCode() + ":" + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ad loaded callback
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };

        // Request an ad
        adView.loadAd(adView.buildLoadAdConfig().withAdListener(adListener).build());

        // Because the title is set on each view creation, it is restored after the view is
        // recreated.
        getActivity().setTitle("Benachrichtigungen");

        return view;
    }

    /**
     * Created in onCreateView and destroyed in onDetach.
     */
    private AdView adView;

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // The null check covers a detach that happens before onCreateView has created the ad view.
        if (adView != null) {
            adView.destroy();
        }
    }

}
