/*
 * Builds the main dashboard. onCreateView binds the avatar, three counter tiles and three user
 * rows from the layout, then calls loadData. loadData applies any cached dashboard JSON, requests
 * fresh data from the server, stores each successful reply in DashboardCache before applying it,
 * and wires click listeners that open other fragments through MainActivity.replaceFragment.
 * applyData switches to the UI thread and fills the avatar, the rows (via fillUserRow and
 * createUserTile) and the counters. loadData reads the view fields, so it must run after
 * onCreateView has bound them.
 */
package app.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.valvodex.app.MainActivity;
import de.valvodex.app.R;
import de.valvodex.app.SearchResultsFragment;
import de.hdodenhof.circleimageview.CircleImageView;

import app.chat2.DashboardCache;
import app.chat2.SyncScheduler;
import listeners.OnFragmentInteractionListener;
import app.net.ImageLoader;
import app.net.ServerConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Das Hauptmenu als Fragment.
 */
public class MainFragment extends Fragment {

    /**
     * Host activity as the interaction listener, assigned in onAttach.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Holds the last dashboard response as a JSON string. It is created in loadData, which also
     * registers the handler that writes it, so it exists before any reply is stored.
     */
    private DashboardCache localStore;
    private RelativeLayout searchLayout;
    private RelativeLayout postLayout;
    private RelativeLayout matchLayout;
    /**
     * Badge counters on the search, post and match tiles; setCountText hides each one when its
     * count is not positive.
     */
    private TextView searchCount;
    private TextView postCount;
    private TextView matchCount;
    /**
     * Own profile picture, loaded from the response's imgsrc; clicking it opens the own profile.
     */
    private CircleImageView avatar;
    /**
     * Rows filled by fillUserRow from the response arrays newest, visitors and region
     * respectively.
     */
    private LinearLayout registerLayout;
    private LinearLayout visitorsLayout;
    private LinearLayout regionLayout;

    public MainFragment() {
        // Required empty public constructor
    }


    /**
     * Erstellt ein neues Elment des Users für die Listen.
     * @param json User-JSON
     * @return Layout?
     * @throws JSONException On JSON parsing errors
     */
    private RelativeLayout createUserTile(JSONObject json) throws JSONException {
        // Builds one clickable tile: an image view filling a RelativeLayout, whose outer size
        // comes from the 70 dp params that fillUserRow passes to addView.
        Log.i("MainFragment", json.toString());
        RelativeLayout.LayoutParams layoutParams;
        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout rl = new RelativeLayout(getActivity());
        ImageView iv = new ImageView(getActivity());
        rl.addView(iv, layoutParams);
        String src;
        // The image source prefers imgsrc and falls back to picsrc. When both are JSON null, an
        // empty source is passed to the loader.
        if (json.isNull("imgsrc")) {
            if (json.isNull("picsrc")) {
                src = ""; // Bild fehlt...
            } else {
                src = json.getString("picsrc");
            }
        } else {
            src = json.getString("imgsrc");
        }

        // Each tile gets its own loader instance, with no completion handler attached.
        ImageLoader loader = new ImageLoader(getActivity());
        loader.load(src, iv);


        // This is read after the image load has started. A missing user_id throws JSONException;
        // fillUserRow catches it, and the tile is never added to the row.
        final String userId = json.getString("user_id");
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the profile of the id captured for this tile; the cast assumes the host
                // activity is MainActivity.
                ProfileFragment profileFragment = ProfileFragment.newInstance(userId);
                MainActivity a = (MainActivity) getActivity();
                a.replaceFragment(profileFragment, "ProfileFragment", true);
            }
        });
        return rl;
    }

    /**
     * Retrieves a new instance of MainFragment...
     * @return MainFragment
     */
    public static MainFragment newInstance() {
        // No arguments are set; the dashboard needs none.
        MainFragment fragment = new MainFragment();
        return fragment;
    }



    /**
     * Lädt die übergebenen User in das Rowlayout.
     * @param rowLayout Ein Reihenlayout das n User beinhaltet
     * @param users Reihe von User-JSONs
     */
    private void fillUserRow(LinearLayout rowLayout, JSONArray users) {
        // A null array or a null row is ignored, and the row keeps its current children.
        if (users == null) return;
        if (rowLayout == null) return;
        // Old tiles are removed first. applyData can run twice (cached data, then the server
        // reply), and without this the row would collect duplicates.
        rowLayout.removeAllViews();
        RelativeLayout.LayoutParams layoutParams;
        // Every user tile gets 70x70 dp, converted to pixels for the current screen density.
        layoutParams = new RelativeLayout.LayoutParams(
                SyncScheduler.dpToPx(getActivity(),70), SyncScheduler.dpToPx(getActivity(),70));

        if (users.length() > 0) {
            for (int ix = 0; ix < users.length(); ix++) {
                try {

                    JSONObject json = users.getJSONObject(ix);
                    RelativeLayout rl = createUserTile(json);
                    rowLayout.addView(rl, layoutParams);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        } else {
            // An empty array shows a bold placeholder text instead, spanning the row's width with
            // 50 px margins on each side.
            layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.setMargins(50,50,50,50);
            TextView noDataView = new TextView(getActivity());
            noDataView.setText("Keine Daten!");
            noDataView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
            noDataView.setTypeface(null, Typeface.BOLD);
            noDataView.setTextColor(getResources().getColor(R.color.colorTextFemale));
            rowLayout.addView(noDataView, layoutParams);
        }
    }

    /**
     * Setzt den Counter-Wert neu.
     * @param tv Counter-Textelement
     * @param cnt neuer Counter
     */
    private void setCountText(TextView tv, int cnt) {
        // Zero or negative counts hide the badge; for example, cnt 0 gives GONE and cnt 4 gives a
        // visible "4". The text is set in both cases.
        tv.setVisibility(cnt > 0 ? TextView.VISIBLE : TextView.GONE);
        tv.setText(cnt + "");
    }


    /**
     * Aktualisiert alle Daten auf dem Bildschirm.
     * @param response JSON
     */
    private void applyData(final JSONObject response) {
        // Without an activity the fragment is detached, and nothing can be posted to the UI
        // thread.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the fragment can detach between posting the runnable and
                // running it.
                if (getActivity() != null) { // Nur wenn UI noch aktiv!
                    ImageLoader loader = new ImageLoader(getActivity());
                    // This handler runs on the main looper and redraws the avatar whenever the
                    // loader posts a message to it.
                    loader.setHandler(new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            avatar.invalidate();
                        }
                    });

                    // All lookups share one try block. A missing key such as imgsrc aborts every
                    // later update, so the rows and counters keep their previous state.
                    try {
                        String src = response.getString("imgsrc");
                        loader.load(src, avatar);


                        // Each row is rebuilt from its array. getJSONArray throws if a key is
                        // absent, which skips the remaining rows and all counters.
                        fillUserRow(registerLayout, response.getJSONArray("newest"));
                        fillUserRow(visitorsLayout, response.getJSONArray("visitors"));
                        fillUserRow(regionLayout, response.getJSONArray("region"));

                        // cnt holds the badge numbers; match stays 0 when its entry is JSON null.
                        JSONObject cnt = response.getJSONObject("cnt");
                        int match = 0;
                        if (!cnt.isNull("match")) {
                            match = cnt.getInt("match");
                            // Determine since last visit:
                            ServerConnection conn = new ServerConnection(getContext());
                            // Only new matches are counted. With 5 stored from the last visit and
                            // 8 from the server, the badge shows 3; a server value of 5 or less
                            // gives 0.
                            int oldCnt = conn.getInt("matchesOnLastVisit", 0);
                            if (oldCnt < match) match = match - oldCnt;
                            else match = 0;
                        }

                        // search and post are read without a null check, so a missing value throws
                        // before the match badge is set.
                        setCountText(searchCount, cnt.getInt("search"));
                        setCountText(postCount, cnt.getInt("post"));
                        setCountText(matchCount, match);
                        // With new matches, the match tile opens the match search results instead
                        // of the swipe screen that loadData set up. With none, the earlier
                        // listener stays.
                        if (match > 0) {
                            matchLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    SearchResultsFragment searchResultsFragment = SearchResultsFragment.newInstance(2, "wdmk");
                                    MainActivity a = (MainActivity) getActivity();
                                    a.replaceFragment(searchResultsFragment, "WdmkMatchesFragment", true);
                                }
                            });
                        }

                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Aktualisiert alle Bildschirmelemente...
     */
    public void loadData() {

        // Cached JSON is applied first so the screen has content before the network reply arrives;
        // an unparsable cache string is only logged.
        localStore = new DashboardCache(getActivity());
        if (localStore.hasValue()) {
            try {
                JSONObject json = new JSONObject(localStore.getString());
                applyData(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The request goes to the dashboard path, and its handler runs on the main looper.
        ServerConnection conn = new ServerConnection(getActivity());
        conn.setPath("/android/main");
        conn.setHandler(new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                // Only what == 1 carries a response object; other messages are ignored.
                if (msg.what == 1) {
                    JSONObject response = (JSONObject) msg.obj;

                    // Antwort für Offline-Modus speichern:
                    localStore.put(response.toString());
                    Log.i("MainFragment", response.toString());

                    // applyData posts again to the UI thread and rechecks there that the fragment
                    // is still attached.
                    applyData(response);
                }
            }
        });
        conn.execute();

        // Own user id from the connection's stored values, "0" when none is stored. The avatar
        // listener below captures it.
        String userId = conn.getString("user_id", "0");


        /** Events und Eigenschaften **/
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileFragment profileFragment = ProfileFragment.newInstance(userId);
                MainActivity a = (MainActivity) getActivity();
                a.replaceFragment(profileFragment, "profileFragment",true);
            }
        });

        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SearchResultsFragment searchResultsFragment = SearchResultsFragment.newInstance(2, "normal");
                MainActivity a = (MainActivity) getActivity();
                a.replaceFragment(searchResultsFragment, "searchFragment",true);
            }
        });

        // Default action for the match tile; applyData replaces it when there are new matches.
        matchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MatchSwipeFragment matchSwipeFragment = MatchSwipeFragment.newInstance(null,null);
                MainActivity a = (MainActivity) getActivity();
                a.replaceFragment(matchSwipeFragment, "wdmkFragment",true);
            }
        });

        postLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MessageListFragment messageListFragment = MessageListFragment.newInstance(1);
                MainActivity a = (MainActivity) getActivity();
                a.replaceFragment(messageListFragment, "MessageListFragment",true);
            }
        });



        // Versteckt die Zahlen...
        matchCount.setVisibility(TextView.GONE);
        postCount.setVisibility(TextView.GONE);
        searchCount.setVisibility(TextView.GONE);


    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener; any other context fails
        // immediately with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        // All view fields are bound here, before loadData dereferences them.
        avatar = view.findViewById(R.id.ivMainProfile);
        searchCount = view.findViewById(R.id.tvMainSearch);
        postCount = view.findViewById(R.id.tvMainPost);
        matchCount = view.findViewById(R.id.tvMainMatch);
        searchLayout = view.findViewById(R.id.layMainSearch);
        postLayout = view.findViewById(R.id.layMainPost);
        matchLayout = view.findViewById(R.id.layMainMatch);
        visitorsLayout = view.findViewById(R.id.layMainVisitors);
        registerLayout = view.findViewById(R.id.layMainRegister);
        regionLayout = view.findViewById(R.id.layMainRegion);


        // The title is set on every view creation, so returning to this screen restores it.
        getActivity().setTitle("HeartMatch");
        loadData();

        return view;
    }



    @Override
    public void onDetach() {
        super.onDetach();
    }

}
