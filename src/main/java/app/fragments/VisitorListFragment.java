/*
 * Lists profile visitors in a RecyclerView and shows a banner ad under the list. onCreateView
 * builds a MessageItemViewAdapter over the visitors list, picks a linear or grid layout from the
 * column count, and calls loadVisitors. loadVisitors posts to "/android/visitors" and, on a reply
 * with what == 1, refills that same list from the JSON and notifies the adapter. Visitor records
 * are carried in MessageItem objects so that the message list adapter can display them. The host
 * must implement OnListFragmentInteractionListener; its reference is handed to the adapter, and
 * onDetach clears it and destroys the ad view.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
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

import app.chat2.HtmlHelper;
import app.chat2.MessageItem;
import app.chat2.MessageItemViewAdapter;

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
 * Activities containing this fragment MUST implement {@link OnListFragmentInteractionListener}.
 */
public class VisitorListFragment extends Fragment {

    /**
     * Stays 1, a single-column list, when no argument bundle is given.
     */
    private int columnCount = 1;
    private OnListFragmentInteractionListener listener;
    private MessageItemViewAdapter adapter;
    /**
     * The adapter is given this same list, so clearing and refilling it changes what is shown once
     * the adapter is notified.
     */
    private ArrayList<MessageItem> visitors;
    private AdView adView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public VisitorListFragment() {
        // Created in the constructor, not in onCreateView, so the adapter built there and
        // loadVisitors work on one list instance.
        visitors = new ArrayList<>();
    }

    private void loadVisitors() {
        final ServerConnection connection = new ServerConnection(getContext());
        // The progress message is hidden again inside the reply handler.
        connection.showProgressMessage("lade...");
        connection.setPath("/android/visitors");
        connection.addParam("type", "init");
        connection.setHandler(new ServerHandler(Looper.getMainLooper()) {
            public void handleMessage(final Message msg) {
                // A reply that arrives after the fragment has left its activity is dropped,
                // because there is no activity to run the update on.
                if(getActivity() == null) return;
                // Only replies with what == 1 are parsed; any other code leaves the list as it
                // was.
                if(msg.what==1) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            connection.hideProgress();
                            // Clearing before parsing makes a reload replace the old entries
                            // rather than add to them; a failure reply leaves the list empty.
                            visitors.clear();

                            JSONObject result = (JSONObject)msg.obj;
                            try {
                                if(result.getBoolean("success")) {
                                    JSONObject visitorsData = result.getJSONObject("visitors");
                                    // A visits array is read only when cnt is above zero;
                                    // otherwise a no-visitors notice is shown and the list stays
                                    // empty.
                                    if(visitorsData.getInt("cnt") > 0) {
                                        JSONArray visits = visitorsData.getJSONArray("visits");
                                        for (int i = 0; i < visits.length(); i++) {
                                            MessageItem item = new MessageItem();
                                            JSONObject visit = visits.getJSONObject(i);
                                            // Visitor fields are carried in MessageItem: user_id
                                            // as id, nick as title, gesch as gender and
                                            // picsrc as imageUrl.
                                            item.id = visit.getString("user_id");
                                            item.sent = true;
                                            item.gender = visit.getString("gesch");
                                            item.title = visit.getString("nick");
                                            // The details field is HTML and is converted to styled
                                            // text for display.
                                            item.text = HtmlHelper.htmlToSpanned(visit.getString("details"));
                                            item.imageUrl = visit.getString("picsrc");
                                            // Only the exact string "1" sets unread. Any other
                                            // value, including "0", leaves it false.
                                            item.unread = visit.getString("is_new").equals("1");
                                            // The timestamp string is parsed by MessageItem.
                                            item.parseDate(visit.getString("time"));
                                            Log.i("VisitorListFragment", "MessageItem added: " + item.id);
                                            visitors.add(item);
                                        }
                                    } else {
                                        connection.showAlert("", "Du hast bisher noch keine Profilbesucher.");
                                    }
                                } else {
                                    connection.showAlert("Fehler", result.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Runs after every what == 1 reply, whether it held visitors, none, an
                            // error message or bad JSON.
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
        // Sent only after the path, parameter and handler are set.
        connection.execute();
    }

    @SuppressWarnings("unused")
    public static VisitorListFragment newInstance(int columnCount) {
        VisitorListFragment fragment = new VisitorListFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            listener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt yields 0 when the key is absent, and the check in onCreateView treats 0 like
            // 1, as a single column.
            columnCount = getArguments().getInt("column-count");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messageitem_list, container, false);

        // Set the adapter
        View childView = view.findViewById(R.id.list);
        Log.i("VisitorListFragment", "onCreateView");
        // If the list view is not a RecyclerView, no adapter is built and no visitors are loaded,
        // but the banner ad is still set up.
        if (childView instanceof RecyclerView) {
            Log.i("VisitorListFragment", "...is recyclerviw");
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) childView;
            // The host's listener is passed to the adapter together with the shared visitors list.
            adapter = new MessageItemViewAdapter(visitors, listener);
            adapter.setActivity(getActivity());
            adapter.setImageLoader(new ImageLoader(getActivity()));
            // For example, a column count of 3 gives a three-column grid, while 0 or 1 gives a
            // vertical list.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
            Log.i("VisitorListFragment", "...added " + columnCount + " columns");
            recyclerView.setAdapter(adapter);

            loadVisitors();
        }

        // The banner is created with a height of 50 and added to the banner container below.
        adView = new AdView(getActivity(), "YOUR_FACEBOOK_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);

        // Find the Ad Container
        LinearLayout adContainer = view.findViewById(R.id.banner_container);

        // Add the ad view to the banner container
        adContainer.addView(adView);

        // Request an ad
        AdListener adListener = new AdListener() {
            // Of the four callbacks only onError does anything; it logs the error code and
            // message.
            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e("VisitorListFragment", "Error " + adError.getErrorCode() + ":" + adError.getErrorMessage());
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

        // The listener is attached through the load config before the ad request is made.
        AdView.AdViewLoadConfig loadConfig = adView.buildLoadAdConfig().withAdListener(adListener).build();
        adView.loadAd(loadConfig);

        // The title is set each time the view is created.
        getActivity().setTitle("Besucher");

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener means the fragment no longer refers to the activity it has left.
        listener = null;
        if (adView != null) {
            // The banner is destroyed on detach; the null check covers a fragment whose view was
            // never created.
            adView.destroy();
        }
    }
}
