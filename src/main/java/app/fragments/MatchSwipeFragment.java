/*
 * Shows a stack of five swipe cards for browsing profiles, driven by a SwipeManager that owns the
 * accept and reject buttons, the card views and the server requests. onCreateView inflates the
 * layout and finds the card holder. onViewCreated then builds the manager, may load an
 * interstitial ad, and calls loadSwipeCards, which inflates the cards, installs the reply handler
 * and requests the first page. Server replies arrive on a main-looper handler and become either
 * card bindings or alerts that also hide the buttons. Menu taps open a filter or matches screen,
 * throttled by allowAction.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import app.chat2.StreamFragment;
import listeners.OnFragmentInteractionListener;
import app.net.ServerConnection;
import app.net.ServerHandler;
import app.net.SwipeManager;

import de.valvodex.app.MainActivity;
import de.valvodex.app.R;
import de.valvodex.app.SearchResultsFragment;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchSwipeFragment extends StreamFragment implements OnFragmentInteractionListener {

    /**
     * Created in onViewCreated and destroyed in onDetach; null until the view has been created
     * once.
     */
    private InterstitialAd interstitialAd;

    /**
     * Recreated in each onViewCreated, so it belongs to the current view. All card binding, alerts
     * and button hiding go through it.
     */
    private SwipeManager swipeController;
    /**
     * Set in onCreateView and required by loadSwipeCards.
     */
    private FrameLayout swipeHolder;
    /**
     * Static, so it is shared by every instance of this fragment, but onViewCreated assigns a
     * fresh list before loadSwipeCards fills it.
     */
    private static ArrayList<View> swipeViews;

    /**
     * elapsedRealtime of the most recent allowAction call, 0 before the first one.
     */
    private long lastActionTime = 0;

    private OnFragmentInteractionListener listener;

    /**
     * Needs swipeHolder and swipeController already set. It inflates exactly five cards, adds each
     * to both the holder and swipeViews, then hands everything to the manager.
     */
    private void loadSwipeCards() {
        LayoutInflater myInflater = LayoutInflater.from(getContext());

        for (int i = 0; i < 5; i++) {
            View newCard = myInflater.inflate(R.layout.swipe_view, null);

            FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            parms.leftMargin = 0;
            parms.topMargin = 0;
            parms.gravity = Gravity.TOP | Gravity.LEFT;

            // Each card's id equals its index in swipeViews, because both are assigned in the same
            // iteration of a loop starting on an empty list.
            newCard.setId(i);
            swipeViews.add(newCard);
            swipeHolder.addView(newCard);
        }

        // The branches below treat msg.what 1 as a JSONObject reply and -1 as an error String. Any
        // other code carries an object whose text is either OFFLINE or an error message.
        swipeController.setConnectionHandler(new ServerHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                // Replies without a payload are dropped.
                if(msg.obj == null) {
                    return;
                }
                // So is a reply after the fragment left its activity.
                if(getActivity() == null) {
                    return;
                }

                // The handler already runs on the main looper, so runOnUiThread executes this body
                // immediately on the calling UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if(msg.what == 1) {
                            JSONObject obj = (JSONObject) msg.obj;

                            try {
                                // When the success flag is false, the server's message is shown
                                // with its title when present, and the buttons are hidden.
                                if(obj.getBoolean("success")) {
                                    JSONObject response = obj.getJSONObject("wdmk");
                                    // numrows is the count reported inside the wdmk object. Zero
                                    // or less leads to the no-more-singles alert.
                                    int numrows = response.getInt("numrows");

                                    if(numrows >= 1) {
                                        // If parsing yields no profiles, nothing is bound and the
                                        // buttons stay as they are.
                                        boolean hasProfiles = swipeController.parseProfiles(response);
                                        if(!hasProfiles) {
                                            return;
                                        }
                                        // Binds min(numrows, 5) cards to match the five inflated
                                        // views: numrows 3 binds 3, and numrows 12 binds 5.
                                        if(numrows < 5) {
                                            swipeController.bindCards(numrows);
                                        } else {
                                            swipeController.bindCards(5);
                                        }
                                    } else {

                                        String message = "Es gibt keine weiteren Singles mit deinen Suchkriterien.";
                                        String title = "Keine weiteren Singles";
                                        swipeController.showAlert(title, message);
                                        swipeController.hideButtons();
                                    }
                                } else {
                                    String message = obj.getString("message");
                                    String title = "";
                                    if(!obj.isNull("title")) {
                                        title = obj.getString("title");
                                    }
                                    swipeController.showAlert(title, message);
                                    swipeController.hideButtons();
                                }
                            } catch (JSONException e) {
                                // A missing key or wrong type is only printed, so no alert appears
                                // and the buttons stay visible.
                                e.printStackTrace();
                            }
                        } else if(msg.what == -1) {
                            Log.e("WdmkFragment", msg.toString());
                            // Any message containing Timeout is replaced with a hint about a slow
                            // connection.
                            String message = (String)msg.obj;
                            if(message.contains("Timeout")) {
                                message = "Timeout: Internetverbindung zu langsam?";
                            }
                            String title = "Fehler";
                            swipeController.showAlert(title, message);
                            swipeController.hideButtons();
                        } else {
                            Log.e("WdmkFragment", msg.toString());
                            // OFFLINE gets a dedicated no-connection alert. Every other value is
                            // handled like the -1 branch, and both paths hide the buttons.
                            if(msg.obj.toString().equals("OFFLINE")) {
                                String title = "Keine Internetverbindung";
                                String message = "Es kann keine Verbindung zum Server aufgebaut werden. Bitte prüfe deine Internetverbindung!";
                                swipeController.showAlert(title, message);
                            } else {
                                String message = (String) msg.obj;
                                if (message.contains("Timeout")) {
                                    message = "Timeout: Internetverbindung zu langsam?";
                                }
                                String title = "Fehler";
                                swipeController.showAlert(title, message);
                            }
                            swipeController.hideButtons();
                        }
                    }
                });
            }
        });
        // The handler is installed before loadFirstPage, so a reply to the first page request has
        // a handler to reach.
        swipeController.setCardViews(swipeViews);

        swipeController.loadFirstPage();
    }

    /**
     * Stores both strings as arguments so they survive fragment recreation.
     */
    public static MatchSwipeFragment newInstance(String param1, String param2) {
        MatchSwipeFragment fragment = new MatchSwipeFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.e("WdmkFragment", "onOptionsItemSelected");
        Log.i("WdmkFragment", item.toString());
        // Both menu actions return true even when allowAction rejects the tap, so a rapid second
        // tap is consumed without navigating.
        switch (item.getItemId()) {
            case R.id.action_filter:
                if(allowAction()) {
                    // getActivity() is cast to MainActivity, so these actions require that host
                    // activity.
                    WdmkFilterFragment wdmkfilterfrag = WdmkFilterFragment.newInstance("", "");
                    ((MainActivity) getActivity()).replaceFragment(wdmkfilterfrag, "WdmkFilterFragment", true);
                }
                return true;
            case R.id.action_wdmk_matches:
                if(allowAction()) {
                    SearchResultsFragment savedsearchfrag = SearchResultsFragment.newInstance(2, "wdmk");
                    ((MainActivity) getActivity()).replaceFragment(savedsearchfrag, "WdmkMatchesFragment", true);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        Log.e("WdmkFragment", "onResume");
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.e("WdmkFragment", "onViewCreated");

        // A fresh list per view creation keeps cards from an earlier view out of the static list.
        swipeViews = new ArrayList<>();
        swipeController = new SwipeManager(getActivity());
        swipeController.setButtons((ImageButton) view.findViewById(R.id.btnAccept), (ImageButton) view.findViewById(R.id.btnReject));

        // Initialize FacebookAds here
        interstitialAd = new InterstitialAd(getContext(), "YOUR_PLACEMENT_ID");

        // Set listeners for the Interstitial Ad
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {
                try {
                    // The ad is shown as soon as it finishes loading. An IllegalStateException
                    // from show is only printed.
                    interstitialAd.show();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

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

        InterstitialAd.InterstitialLoadAdConfig loadAdConfig = interstitialAd.buildLoadAdConfig()
                .withAdListener(interstitialAdListener)
                .build();

        // ServerConnection serves as a key-value store here; wdmk_ad_loaded holds the wall-clock
        // millis of the last load request, and 0 means never.
        ServerConnection conn = new ServerConnection(getActivity());
        long ad_loaded = conn.getLong("wdmk_ad_loaded", 0);

        // the ad is loaded at most once every five minutes
        boolean  reloadAd = ad_loaded == 0 || (new Date()).getTime() - ad_loaded > 1000 * 60 * 5;

        // Example: a stored 1000000 with now at 1200000 gives a gap of 200000 ms, under 300000, so
        // nothing loads. At 1300001 the gap exceeds five minutes and a new load is requested.
        if(reloadAd) {
            // Load the interstitial ad
            interstitialAd.loadAd(loadAdConfig);

            // The timestamp is saved when the load is requested, not when the ad arrives, so a
            // failed load still blocks the next attempt for five minutes.
            conn.putLong("wdmk_ad_loaded", (new Date()).getTime());
        } else {
            Log.e("WdmkFragment", "Add not loaded - Timediff: " + ((new Date()).getTime() - ad_loaded) + " < 300000");
        }

        getActivity().setTitle("Kennenlernen?");

        // Called last because it needs swipeController and the fresh swipeViews list created
        // above.
        loadSwipeCards();
    }

    /**
     * Returns true when at least 300 ms of elapsedRealtime have passed since the previous call.
     * The timestamp updates on every call, including rejected ones. Taps at 1000, 1200 and 1400
     * are therefore allowed, rejected (gap 200) and rejected again.
     */
    protected boolean allowAction() {
        long timediff = SystemClock.elapsedRealtime() - lastActionTime;
        boolean allowAction = timediff >= 300;
        lastActionTime = SystemClock.elapsedRealtime();
        return allowAction;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.e("WdmkFragment", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        Log.e("WdmkFragment", "onAttach");
        super.onAttach(context);
        // Throws when the host does not implement OnFragmentInteractionListener.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("WdmkFragment", "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.e("WdmkFragment", "onCreateOptionsMenu");
        Log.i("WdmkFragment", menu.toString());
        Log.i("WdmkFragment", "size: " + menu.size());
        int size = menu.size();
        // Walks from the last index down, so removing an item does not shift those still to be
        // visited. Only the notification, visitors and message items survive before main_wdmk is
        // inflated.
        for (int i = size-1; i >= 0; i--) {
            int itemid = menu.getItem(i).getItemId();
            if(itemid != R.id.action_notification && itemid != R.id.action_visitors && itemid != R.id.action_message) {
                menu.removeItem(itemid);
            }
        }
        inflater.inflate(R.menu.main_wdmk, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.e("WdmkFragment", "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_wdmk, container, false);

        swipeHolder = rootView.findViewById(R.id.laySwipeholder);

        return rootView;
    }

    @Override
    public void onDetach() {
        Log.e("WdmkFragment", "onDetach");
        super.onDetach();

        // Destroys the ad when the fragment leaves its activity; the next onViewCreated creates a
        // new one.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }
}
