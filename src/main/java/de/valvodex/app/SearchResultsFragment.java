/*
 * Shows paged search results as a list or grid and asks the server for further pages as the user
 * scrolls near the end. onCreate reads the column count and search mode from the arguments built
 * by newInstance. onCreateView builds the adapter over the shared results list, picks the layout
 * manager and starts the first search. Each reply arrives on the main-looper handler, which
 * appends profiles or header items to that same list and then notifies the adapter. The
 * readyForNextPage and hasMore flags gate loadMore, and the mode also picks the request
 * parameters, menu and title.
 */
package de.valvodex.app;

import app.chatcache.ChatMessage;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DefaultAdListener;

import app.net.ImageLoader;
import app.net.ServerConnection;
import app.net.ServerHandler;

import app.fragments.SearchFragment;

import app.chat2.InterestDialog;
import profile.Profile;
import app.chat2.SearchResultsAdapter;

import app.listeners.ResultInteractionListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 */
public class SearchResultsFragment extends Fragment implements ResultInteractionListener {

    /**
     * One-based page number sent with every request; search resets it to 1 and loadMore raises it
     * before sending.
     */
    private int page = 1;
    private int columnCount = 2;
    /**
     * Set by any successful reply; in "wdmk" mode search returns early once it is set, so that
     * mode is fetched once per fragment instance.
     */
    private boolean resultsLoaded = false;
    /**
     * Required by loadMore; taken from the reply's "loadmore" field when present and cleared when
     * a page comes back empty.
     */
    private boolean hasMore = false;
    /**
     * Starts false, so loadMore sends nothing until the first reply has arrived.
     */
    private boolean readyForNextPage = false;

    private AdLayout adView;

    private String searchMode = "normal";

    /**
     * Built on the main looper, so handleMessage runs on the UI thread; only messages with what ==
     * 1 are processed, all others are ignored.
     */
    protected ServerHandler responseHandler = new ServerHandler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A reply after the screen was left has no activity to show it in.
            if (getActivity() == null) {
                return;
            }
            if (msg.what == 1) {
                // A reply has arrived, so another page may be requested. loadMore clears the flag
                // before sending, so repeated scroll callbacks send one request per reply.
                readyForNextPage = true;

                JSONObject json = (JSONObject) msg.obj;
                try {

                    // An unsuccessful reply adds nothing to the list but still reaches
                    // refreshAdapter below.
                    if (json.getBoolean("success")) {

                        resultsLoaded = true;

                        JSONObject result = json.getJSONObject("result");
                        int count = result.getInt("num_results");

                        // The count is stored before it is checked, so a "wdmk" search with no
                        // hits stores 0.
                        if (searchMode.equals("wdmk")) {
                            ServerConnection server = new ServerConnection(getContext());
                            server.putInt("matchesOnLastVisit", count);
                        }

                        if (count > 0) {

                            // A missing or null "loadmore" keeps the previous value, which starts
                            // false, so a first page without it stops paging.
                            if (!result.isNull("loadmore"))
                                hasMore = result.getBoolean("loadmore");

                            JSONArray jsonArray = result.getJSONArray("data");

                            // getString and getInt throw JSONException for a missing key; the
                            // catch below then skips the remaining items and refreshAdapter, while
                            // profiles already added stay in the list.
                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject searchItem = jsonArray.getJSONObject(i);

                                Profile p = new Profile();
                                p.userId = searchItem.getString("user_id");
                                p.nick = searchItem.getString("nick");
                                String plz = searchItem.getString("plz");
                                p.location = searchItem.getString("ort");
                                String gesch = searchItem.getString("gesch");
                                p.distance =  searchItem.getString("distance");
                                p.picSrc = searchItem.getString("picsrc");
                                p.age = searchItem.getInt("age");
                                searchItem.getString("online").equals("0");

                                SearchResultsFragment.this.results.add(p);
                            }

                            // In "wdmk" mode a header item follows each page's profiles; the span
                            // lookup in onCreateView gives it two columns.
                            if (searchMode.equals("wdmk")) {
                                Profile header = new Profile();
                                header.isHeader = true;
                                header.headerType = "wdmk";

                                SearchResultsFragment.this.results.add(header);
                            }
                        }
                        else
                        {
                            hasMore = false;

                            // Only when the list is still empty are two header items added, both
                            // typed with the current mode and the first marked with userId
                            // "HIDDEN"; for example, a "normal" search with zero hits shows two
                            // "normal" headers.
                            if (SearchResultsFragment.this.results.size() == 0) {
                                resultsLoaded = true;
                                readyForNextPage = false;

                                Profile header = new Profile();
                                header.isHeader = true;
                                header.headerType = searchMode;
                                header.userId = "HIDDEN";

                                results.add(header);

                                header = new Profile();
                                header.isHeader = true;
                                header.headerType = searchMode;

                                results.add(header);
                            }

                        }

                    }

                    // Handed to runOnUiThread, which runs at once here because the handler already
                    // works on the main thread.
                    refreshAdapter();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    };



    /**
     * Elapsed-realtime mark of the last throttle check; it moves on every check, whether the check
     * passed or not.
     */
    private long lastRequestTime = 0;
    /**
     * The one list shared by the handler, the adapter and the span lookup; search clears it in
     * place, so those readers keep the same reference.
     */
    private ArrayList<Profile> results;

    private View listView;

    private ResultInteractionListener listener;
    private SearchResultsAdapter adapter;


    /**
     * The argument keys must match those that onCreate reads back.
     */
    public static SearchResultsFragment newInstance(int columnCount, String searchType) {

        SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        args.putString("search-mode", searchType);
        fragment.setArguments(args);

        return fragment;
    }



    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SearchResultsFragment() {
        results = new ArrayList<Profile>();
    }

    private void refreshAdapter() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.e("SearchResultsFragment","onOptionsItemSelected");
        Log.i("SearchResultsFragment", item.toString()); //item is ur selected item

        int id = item.getItemId();

        if (id == R.id.action_filter) {

            // Throttle clicks
            if (isThrottleElapsed()) {
                // Stored before the filter screen replaces this one; search reads the same key
                // back.
                new ServerConnection(getContext()).putInt("local_searchval_nored", 1);

                SearchFragment fragment = SearchFragment.newInstance("", "");
                ((MainActivity) this.getActivity()).replaceFragment(fragment, "SearchFragment", true);
            }

            return true;
        }

        else if (id == R.id.action_search_interest) {

            // Opens a new instance of this fragment in "interest" mode with two columns, added to
            // the back stack.
            SearchResultsFragment fragment = SearchResultsFragment.newInstance(2, "interest");
            ((MainActivity) this.getActivity()).replaceFragment(fragment, "SearchResultsInterestFragment", true);
        }

        else if (id == R.id.action_search_interest_edit) {

            // The dialog receives this fragment as its second argument.
            InterestDialog d = new InterestDialog(getActivity(), this);

            d.reloadInterests();

        }

        return super.onOptionsItemSelected(item);

    }

    protected void addSearchParams(ServerConnection server)
    {
        // "normal" mode sends the filters, "wdmk" and "interest" the type; all three send the page
        // number. Any other mode sends no parameters.
        if (searchMode.equals("normal")) {
            // Filter values come from strings stored through ServerConnection, sent as "" when
            // unset; the two int settings below are sent as decimal text, "0" when unset.
            server.addParam("search",server.getString("local_searchval_gender", ""));
            server.addParam("age", server.getString("local_search_age1", ""));
            server.addParam("age2", server.getString("local_search_age2", ""));
            server.addParam("distance", server.getString("local_search_distance", ""));
            server.addParam("sin", server.getString("local_search_single", ""));
            server.addParam("rau", server.getString("local_search_smoke", ""));
            server.addParam("hl", server.getString("local_search_hair", ""));
            server.addParam("stat", server.getString("local_search_stature", ""));
            server.addParam("kid", server.getString("local_search_kids", ""));
            server.addParam("bild", String.valueOf(server.getInt("local_search_onlypic", 0)));
            server.addParam("nofake", String.valueOf(server.getInt("local_search_onlynofake", 0)));
            server.addParam("page", String.valueOf(page));
        }
        else if (searchMode.equals("wdmk") || searchMode.equals("interest")) {
            server.addParam("type", searchMode);
            server.addParam("page", String.valueOf(page));
        }
    }

    /**
     * Returns true when at least 300 ms have passed since the previous check. Example: checks at
     * 1000 and 1200 ms, where the second fails and moves the mark to 1200, so a check at 1450
     * fails too and one at 1500 passes.
     */
    protected boolean isThrottleElapsed()
    {
        boolean success;
        success = SystemClock.elapsedRealtime() - lastRequestTime >= 300 ? true : false;
        lastRequestTime = SystemClock.elapsedRealtime();

        return success;
    }

    /**
     * page is raised before addSearchParams reads it, so after the first page the next request
     * carries page=2.
     */
    protected void loadMore()
    {
        if (readyForNextPage && hasMore) {
            readyForNextPage = false;
            page++;

            ServerConnection server = new ServerConnection(getContext());
            addSearchParams(server);

            server.setHandler(responseHandler);
            server.setPath("/android/search");
            server.execute();
        }
    }

    @Override
    public void onChatItemSelected(ChatMessage item) {
        Log.i("SearchResultsFragment","Message Item: Uid: " + item.fromId + " > " + item.text);
    }

    /**
     * The first page's reply goes through the same responseHandler as later pages; page is reset
     * before addSearchParams so the request carries page=1.
     */
    public void search()
    {
        // onCreateView calls search each time the view is built, so this keeps an already loaded
        // "wdmk" list instead of fetching it again.
        if (searchMode.equals("wdmk") && resultsLoaded)
            return;

        // A new search starts again from the first page.
        results.clear();
        page = 1;

        ServerConnection server = new ServerConnection(getContext());

        server.setHandler(responseHandler);
        server.setPath("/android/search");

        addSearchParams(server);

        server.execute();

        int noRed = server.getInt("local_searchval_nored", 0);
    }

    @Override
    public void onProfileSelected(Profile profile) {
        Log.i("SearchResultsFragment","Profile Item: Uid: " + profile.userId);
    }

    /**
     * The host activity must implement ResultInteractionListener or attaching fails with a
     * RuntimeException; the listener is handed to the adapter in onCreateView.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ResultInteractionListener) {
            listener = (ResultInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ResultInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without this call the options-menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // Without arguments the default of 2 columns and the normal mode stay.
            columnCount = getArguments().getInt("column-count");
            searchMode = getArguments().getString("search-mode");
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Remove all items except notification, visitors and message
        for (int i = menu.size() - 1; i >= 0; i--) {
            // Walking from the last index down means that removing an item does not shift the
            // items still to be visited.
            MenuItem menuItem = menu.getItem(i);
            int iid = menuItem.getItemId();

            if (iid != R.id.action_notification && iid != R.id.action_visitors && iid != R.id.action_message)
                menu.removeItem(iid);
        }

        // "wdmk" mode and any other mode inflate no extra menu.
        if (searchMode.equals("normal"))
            inflater.inflate(R.menu.main_search, menu);
        else if (searchMode.equals("interest"))
            inflater.inflate(R.menu.main_search_interest, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_searchresults_list, container, false);

        // Set the adapter
        listView = view.findViewById(R.id.list);
        // Only a RecyclerView receives the adapter and the scroll listener and triggers the first
        // search.
        if (listView instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) listView;

            adapter = new SearchResultsAdapter(results, listener);
            adapter.setImageLoader(new ImageLoader(getActivity()));

            RecyclerView.LayoutManager layoutManager = null;

            // A column count of 1 or less gives a plain vertical list, so the header span rule
            // applies only to the grid.
            if (columnCount <= 1) {
                layoutManager = new LinearLayoutManager(context);
            }
            else
            {
                // Header items span two columns
                layoutManager = new de.valvodex.view.SpannedGridLayoutManager(
                        new de.valvodex.view.SpannedGridLayoutManager.SpanSizeLookup() {
                            @Override
                            public de.valvodex.view.SpannedGridLayoutManager.SpanSize getSpanSize(int position) {

                                // The lookup indexes the live results list, so it sees header
                                // items appended later by the handler.
                                if (results.get(position).isHeader == true) {
                                    return new de.valvodex.view.SpannedGridLayoutManager.SpanSize(2, 1);
                                }
                                else
                                    return new de.valvodex.view.SpannedGridLayoutManager.SpanSize(1, 1);
                            }
                        }, columnCount, 1f);
            }

            recyclerView.setLayoutManager(layoutManager);

            recyclerView.setAdapter(adapter);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Requests the next page when the bottom of the visible area comes within 100
                    // scroll units of the end; for example, range 2000, extent 800 and offset 1150
                    // give 1950 > 1900.
                    if ((recyclerView.computeVerticalScrollOffset() + recyclerView.computeVerticalScrollExtent()) > (recyclerView.computeVerticalScrollRange() - 100)) {

                        loadMore();
                    }
                }
            });

            // Starts the first page only after the adapter is attached, so the reply's
            // notification reaches a bound list.
            search();
        }
        else
        {
            Log.e("SearchResultsFragment","view is not a recyclerview: " + listView);
        }

        AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");

        adView = view.findViewById(R.id.adview);

        // Ad load failures are only logged; the results list does not depend on the ad.
        adView.setListener(new DefaultAdListener()
        {
            @Override
            public void onAdFailedToLoad(Ad ad, AdError status) {
                super.onAdFailedToLoad(ad, status);
                Log.e("SearchResultsFragment","Ads Error: " + status.getMessage());
            }

        });

        adView.loadAd();

        // Any mode other than "wdmk" and "interest" gets the default results title.
        if (searchMode.equals("wdmk"))
            this.getActivity().setTitle("Übereinstimmungen");
        else if (searchMode.equals("interest"))
            this.getActivity().setTitle("Interessen");
        else
            this.getActivity().setTitle("Suchergebnisse");

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; onAttach sets it again when the fragment is attached to a host.
        listener = null;
    }
}
