/*
 * Shows a user's profile as a set of tabs defined by the server, plus menu entries for friendship,
 * ignoring, reporting, user actions and chat. onAttach seeds userId from the stored
 * "currentProfile" value. onCreate then overrides it with the "user_id" argument when one exists
 * and stores it again. onCreateView requests "/android/profile/<id>"; profileHandler passes the
 * reply to loadTabs, which builds the pager adapter, and to applyStatus, which sets the three
 * state fields and calls updateMenu. Each server action goes through checkRateLimit and a confirm
 * dialog, posts with ServerConnection, and on success updates its state field and redraws the
 * menu.
 */
package app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import app.net.ServerConnection;
import profile.ProfileFragmentFactory;
import listeners.OnFragmentInteractionListener;
import util.KeyValuePair;

import de.valvodex.app.ChatItemFragment;
import de.valvodex.app.MainActivity;
import de.valvodex.app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment implements OnFragmentInteractionListener {

    /**
     * Static, so it is shared by every instance. onCreateView sets it from the shown id, so the
     * instance whose view was created last decides for all.
     */
    public static boolean ownProfile = false;

    /**
     * Relationship states taken from the reply's "status" object, with -1 when the value is null
     * or missing or no reply has arrived yet. updateMenu reads buddyState 0, 1 and 2 as no
     * request, pending request and existing friendship. An ignoreState of 1 disables most items,
     * and a pokeState of 1 disables the actions item.
     */
    private int buddyState = -1;
    private int pokeState = -1;
    private int ignoreState = -1;

    /**
     * Filled from the stored "currentProfile" value in onAttach, then from the arguments in
     * onCreate. It builds the profile request path, is sent as "uid" with every action, and is
     * passed to each tab's page fragment.
     */
    public String userId = null;

    private OnFragmentInteractionListener listener;


    /**
     * Key/title pairs for the tabs, in the order the "tabs" object yields its keys. onCreateView
     * creates it empty and loadTabs refills it in place.
     */
    private List<KeyValuePair<String, String>> tabList;
    /**
     * Replaced by a new instance on every loadTabs call; the instance created in onCreateView is
     * never set on the pager.
     */
    TabPagerAdapter adapter;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Kept from onCreateOptionsMenu so later replies can retitle or disable items; while it is
     * null, updateMenu changes nothing.
     */
    private Menu menu;

    /**
     * Receives the profile reply on the main looper. A message whose what is 1 carries the
     * JSONObject in obj. Any other value only shows arg1 in a toast.
     */
    private Handler profileHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            // Every branch below needs the activity or its context, so the reply is dropped once
            // the fragment is detached.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (msg.what == 1) {
                        try {
                            JSONObject response = (JSONObject) msg.obj;
                            // The order is tabs, then status, then the title from "nick". A
                            // missing or mistyped key throws a JSONException that is only printed,
                            // and the steps that already ran stay in effect. For example, with no
                            // "status" key the tabs appear but the menu keeps its earlier state.
                            if (response.getBoolean("success")) {
                                loadTabs(response.getJSONObject("tabs"));
                                applyStatus(response.getJSONObject("status"));
                                getActivity().setTitle(response.getString("nick"));
                            } else {
                                String message = response.getString("message");
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle("Fehler");
                                builder.setMessage(message);
                                builder.setNegativeButton("schlie\u00dfen", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // Closing the error dialog also leaves the profile screen,
                                        // because a profile that failed to load has nothing to
                                        // show.
                                        getActivity().onBackPressed();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getContext(), "Fehler " + msg.arg1, Toast.LENGTH_LONG).show();
                    }
                }
            });

        }
    };


    /**
     * Turns each key of the "tabs" object into a tab id and its string value into the title. For
     * example, {"info":"Info","pics":"Bilder"} gives two tabs whose pages come from the factory
     * with the keys "info" and "pics". A non-string value makes getString throw, and the exception
     * goes to the caller's catch.
     */
    private void loadTabs(JSONObject object) throws JSONException {
        // TODO Testen auf gueltigkeit?
        Iterator<String> iterator = object.keys();
        // Clearing first makes a repeated reply replace the tabs rather than append to them.
        tabList.clear();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String tabname = object.getString(key);
            tabList.add(new KeyValuePair<String, String>(key, tabname));
        }
        adapter = new TabPagerAdapter(getChildFragmentManager(), tabList);
        viewPager.invalidate();
        // Hands over the same list the constructor already received, so the adapter's contents do
        // not change here.
        adapter.setTabs(tabList);
        adapter.notifyDataSetChanged();
        // The adapter must be set before setupWithViewPager, which builds the tab strip from that
        // adapter's count and page titles.
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }


    /**
     * This inner class reads the outer userId each time a page is created, not when the adapter is
     * built. FragmentStatePagerAdapter creates pages lazily and can destroy and recreate them, so
     * a later getItem uses the userId current at that moment.
     */
    public class TabPagerAdapter extends FragmentStatePagerAdapter {

        private List<KeyValuePair<String, String>> tabs;

        public TabPagerAdapter(FragmentManager fm, List<KeyValuePair<String, String>> tabs) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A null entry gets a placeholder title. loadTabs always adds new pairs, so this case
            // only arises from a list passed in through setTabs or the constructor.
            if (tabs.get(position) != null) {
                return tabs.get(position).value;
            } else {
                return "UNDEFINED";
            }
        }

        @Override
        public Fragment getItem(int position) {
            if (tabs.get(position) != null) {
                KeyValuePair<String, String> kvp = tabs.get(position);

                Log.wtf("ProfileFragment", "getItem: Key: " + kvp.key + ", uid: " + userId);
                // The tab key chooses which page fragment the factory builds, and every page gets
                // the same profile's user id.
                return ProfileFragmentFactory.createFragment(kvp.key, userId);
            } else {
                return null;
            }
        }

        public void setTabs(List<KeyValuePair<String, String>> tabs) {
            this.tabs = tabs;
        }

    }


    public ProfileFragment() {
        // Each new instance clears the shared flag until its own onCreateView decides whether the
        // shown profile is the user's own.
        ownProfile = false;
    }

    public static ProfileFragment newInstance(String uid) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        // Stored under "user_id", which onCreate reads back into userId.
        args.putString("user_id", uid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs only for other users' profiles once the menu exists. The buddy title is set from
     * buddyState only when ignoreState is exactly 0. With ignoreState -1 and buddyState -1 the
     * title falls back to the request text, and with ignoreState -1 and buddyState 0 to 2 the
     * title is left as it was. For example, buddy 1 with igno 0 and poke -1 gives
     * "Freundschaftsanfrage abbrechen" with every item enabled.
     */
    private void updateMenu() {
        if (!ownProfile) {
            if (menu != null) {
                // Freundschaftsanfragen - Logik
                MenuItem buddyItem = menu.findItem(R.id.action_buddy);
                if (buddyState != -1 && ignoreState == 0) {
                    if (buddyState == 2) {
                        buddyItem.setTitle("Freundschaft beenden");
                    } else if (buddyState == 1) {
                        buddyItem.setTitle("Freundschaftsanfrage abbrechen");
                    } else if (buddyState == 0) {
                        buddyItem.setTitle("Freundschaftsanfrage");
                    }
                } else if (ignoreState == 1) {
                    buddyItem.setEnabled(false);
                } else if (buddyState == -1) {
                    buddyItem.setTitle("Freundschaftsanfrage");
                }
                MenuItem actionsItem = menu.findItem(R.id.action_actions);
                // useraction success sets pokeState to 1, so after one performed action this item
                // stays disabled until a fresh status arrives.
                if (pokeState == 1 || (ignoreState == 1)) {
                    actionsItem.setEnabled(false);
                } else {
                    actionsItem.setEnabled(true);
                }
                MenuItem ignoreItem = menu.findItem(R.id.action_ignore);
                MenuItem chatItem = menu.findItem(R.id.action_chat);
                if (ignoreState == 1) {
                    ignoreItem.setEnabled(false);
                    chatItem.setEnabled(false);
                } else {
                    chatItem.setEnabled(true);
                    ignoreItem.setEnabled(true);
                    // The buddy item is re-enabled here, so a disable caused by an earlier
                    // ignoreState of 1 is undone once the state changes.
                    buddyItem.setEnabled(true);
                }
            }
        }
    }

    private void applyStatus(JSONObject object) throws JSONException {
        // isNull is also true when the key is missing, so absent and null both become -1. A value
        // that is not an int makes getInt throw before updateMenu runs.
        buddyState = object.isNull("buddy") ? -1 : object.getInt("buddy");
        pokeState = object.isNull("poke") ? -1 : object.getInt("poke");
        ignoreState = object.isNull("igno") ? -1 : object.getInt("igno");
        Log.wtf("ProfileFragment", "Buddy: " + buddyState + ", Poke: " + pokeState + ", Igno: " + ignoreState);
        updateMenu();
    }


    /**
     * Dispatches on the item id. Each server action first passes checkRateLimit and a confirm
     * dialog, and only the dialog's positive button sends the request. Handled ids return true
     * even when the rate limit swallows the tap; any other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("ProfileFragment", item.toString());
        if (item.getItemId() == R.id.action_actions) {
            if (checkRateLimit()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_useractions, null);
                final Spinner actionSpinner = layout.findViewById(R.id.spn_report_dropdown);
                builder.setView(layout);
                builder.setTitle("Nutzeraktionen");
                builder.setNegativeButton("Abbrechen", null);
                builder.setPositiveButton("Aktion ausf\u00fchren", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Spinner position 0 counts as no action. Any other position is sent as
                        // the "action" number, so position 2 sends "2", and the numbering follows
                        // the entry order in dialog_useractions.
                        int selected = actionSpinner.getSelectedItemPosition();
                        Log.i("ProfileFragment", "selected: " + selected);
                        if (selected == 0) {
                            Toast.makeText(getContext(), "keine Aktion ausgew\u00e4hlt", Toast.LENGTH_LONG).show();
                        } else {
                            ServerConnection sc = new ServerConnection(getActivity());
                            sc.showProgressMessage("Aktion wird ausgef\u00fchrt...");
                            sc.setPath("/android/action/useraction");
                            sc.addParam("uid", userId);
                            sc.addParam("action", selected + "");
                            sc.setHandler(new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(final Message message) {
                                    // Replies can arrive after the fragment was detached, so the
                                    // handler checks for the activity before using its context.
                                    if (getActivity() == null) return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.i("ProfileFragment", "response: " + message.what + ", arg: " + message.arg1);
                                            Toast toast;
                                            if (message.what == 1) {
                                                try {
                                                    JSONObject response = (JSONObject) message.obj;
                                                    // Checking isNull first sends a reply without
                                                    // "success" to the else branch. If that reply has no
                                                    // "message" either, the JSONException produces the
                                                    // connection error toast.
                                                    if (!response.isNull("success") && response.getBoolean("success")) {
                                                        toast = Toast.makeText(getContext(), "Aktion durchgef\u00fchrt", Toast.LENGTH_LONG);
                                                        // Set locally instead of being reloaded from the
                                                        // server, which disables the actions item at once.
                                                        pokeState = 1;
                                                        updateMenu();
                                                    } else {
                                                        toast = Toast.makeText(getContext(), response.getString("message"), Toast.LENGTH_LONG);
                                                    }
                                                } catch (JSONException e) {
                                                    toast = Toast.makeText(getContext(), "Verbindungsfehler: " + e.getMessage(), Toast.LENGTH_LONG);
                                                }
                                            } else {
                                                toast = Toast.makeText(getContext(), "Verbindungsfehler: " + message.arg1, Toast.LENGTH_LONG);
                                            }
                                            toast.show();
                                        }
                                    });
                                }
                            });
                            sc.execute();
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            return true;
        } else if (item.getItemId() == R.id.action_buddy) {
            String title, message;
            // Buddy states -1 and 0 both offer sending a request, 1 offers cancelling it, and any
            // other value offers ending the friendship. The request carries only uid; the server
            // replies with the new "state".
            if (buddyState == 0 || buddyState == -1) { // anfrage senden
                title = "Freundschaftsanfrage senden?";
                message = "M\u00f6chtest du diesem Nutzer eine Freundschaftsanfrage senden??";
            } else { // anfrage stornieren oder freundschaft beenden
                if (buddyState == 1) {
                    title = "Freundschaftsanfrage aktiv!";
                    message = "Du hast bereits eine Freundschaftsanfrage an diesen Nutzer verschickt. M\u00f6chtest du die Anfrage abbrechen?";
                } else {
                    title = "Freundschaft beenden?";
                    message = "Bist du sicher, dass du diese Freundschaft auf Datemio beenden m\u00f6chtest??";
                }
            }
            if (checkRateLimit()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setNegativeButton("Nein", null);
                builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ServerConnection sc = new ServerConnection(getActivity());
                        sc.setPath("/android/action/buddy");
                        sc.showProgressMessage("Vorgang wird durchgef\u00fchrt...");
                        sc.addParam("uid", userId);
                        sc.setHandler(new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(final Message message) {
                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast toast;
                                        if (message.what == 1) {
                                            try {
                                                JSONObject response = (JSONObject) message.obj;
                                                if (!response.isNull("success") && response.getBoolean("success")) {
                                                    // This String shadows the Message parameter only
                                                    // inside the success block. The else branch further
                                                    // down still reads arg1 from the Message.
                                                    String message = response.getString("message");
                                                    int status = response.getInt("state");
                                                    toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
                                                    // The server's new state drives the menu title. For
                                                    // example, state 1 after sending a request makes the
                                                    // buddy item read "Freundschaftsanfrage abbrechen".
                                                    buddyState = status;
                                                    updateMenu();
                                                } else {
                                                    toast = Toast.makeText(getContext(), "Fehler: " + response.getString("message"), Toast.LENGTH_LONG);
                                                }
                                            } catch (JSONException e) {
                                                toast = Toast.makeText(getContext(), "Verbindungsfehler: " + e.getMessage(), Toast.LENGTH_LONG);
                                            }
                                        } else {
                                            toast = Toast.makeText(getContext(), "Verbindungsfehler: " + message.arg1, Toast.LENGTH_LONG);
                                        }
                                        toast.show();
                                    }
                                });
                            }
                        });
                        sc.execute();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            return true;
        } else if (item.getItemId() == R.id.action_ignore) {
            if (checkRateLimit()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Nutzer ignorieren?");
                builder.setMessage("Bist du sicher, dass du diesen Nutzer auf deine Ignore-Liste setzen m\u00f6chtest?");
                builder.setNegativeButton("Nein", null);
                builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ServerConnection sc = new ServerConnection(getActivity());
                        sc.showProgressMessage("Vorgang wird eingeleitet...");
                        sc.setPath("/android/action/ignoreuser");
                        sc.addParam("uid", userId);
                        sc.setHandler(new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(final Message message) {
                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast toast;
                                        if (message.what == 1) {
                                            try {
                                                JSONObject response = (JSONObject) message.obj;
                                                if (!response.isNull("success") && response.getBoolean("success")) {
                                                    toast = Toast.makeText(getContext(), "Nutzer wurde deiner Ignoreliste hinzugef\u00fcgt", Toast.LENGTH_LONG);
                                                    // With ignoreState 1, updateMenu disables the buddy,
                                                    // actions, ignore and chat items for the rest of
                                                    // this view.
                                                    ignoreState = 1;
                                                    updateMenu();
                                                } else {
                                                    toast = Toast.makeText(getContext(), "Fehler: " + response.getString("message"), Toast.LENGTH_LONG);
                                                }
                                            } catch (JSONException e) {
                                                toast = Toast.makeText(getContext(), "Verbindungsfehler: " + e.getMessage(), Toast.LENGTH_LONG);
                                            }
                                        } else {
                                            toast = Toast.makeText(getContext(), "Verbindungsfehler: " + message.arg1, Toast.LENGTH_LONG);
                                        }
                                        toast.show();
                                    }
                                });
                            }
                        });
                        sc.execute();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            return true;
        } else if (item.getItemId() == R.id.action_report) {
            if (checkRateLimit()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_report_profile, null);
                final Spinner actionSpinner = layout.findViewById(R.id.spn_report_dropdown);
                final TextView detailView = layout.findViewById(R.id.edt_report_details);
                builder.setView(layout);
                builder.setTitle("Profil melden");
                builder.setNegativeButton("Abbrechen", null);
                // Logik und Datenuebertragung
                builder.setPositiveButton("Meldung absenden", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int selected = actionSpinner.getSelectedItemPosition();
                        String details = detailView.getText().toString();
                        // Position 0 is rejected, and position 3 also needs non-empty details.
                        // Only an exactly empty string fails that check, so spaces pass. Details
                        // are sent with every type, even when empty.
                        if (selected == 0) {
                            Toast.makeText(getContext(), "Fehler! Keine Aktion ausgew\u00e4hlt!", Toast.LENGTH_LONG).show();
                        } else if (selected == 3 && details.equals("")) {
                            Toast.makeText(getContext(), "Fehler! Gew\u00e4hlter Typ erfordert Details!", Toast.LENGTH_LONG).show();
                        } else {
                            ServerConnection sc = new ServerConnection(getActivity());
                            sc.showProgressMessage("Meldung wird \u00fcbertragen...");
                            sc.setPath("/android/action/reportuser");
                            // The report type is the spinner position as text, so it follows the
                            // entry order in dialog_report_profile.
                            sc.addParam("type", selected + "");
                            sc.addParam("uid", userId);
                            sc.addParam("detail", details);
                            sc.setHandler(new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(final Message message) {
                                    if (getActivity() == null) return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast toast;
                                            if (message.what == 1) {
                                                try {
                                                    JSONObject response = (JSONObject) message.obj;
                                                    if (!response.isNull("success") && response.getBoolean("success")) {
                                                        toast = Toast.makeText(getContext(), "Meldung erfolgreich verschickt. Vielen Dank!", Toast.LENGTH_LONG);
                                                    } else {
                                                        toast = Toast.makeText(getContext(), "Fehler: " + response.getString("message"), Toast.LENGTH_LONG);
                                                    }
                                                } catch (JSONException e) {
                                                    toast = Toast.makeText(getContext(), "Verbindungsfehler: " + e.getMessage(), Toast.LENGTH_LONG);
                                                }
                                            } else {
                                                toast = Toast.makeText(getContext(), "Verbindungsfehler: " + message.arg1, Toast.LENGTH_LONG);
                                            }
                                            toast.show();
                                        }
                                    });
                                }
                            });
                            sc.execute();
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            return true;
        } else if (item.getItemId() == R.id.action_chat) {
            // Chat needs no rate limit or confirmation. It requires the host to be a MainActivity,
            // because the cast fails for any other activity.
            ChatItemFragment chatFragment = new ChatItemFragment();
            chatFragment.setUserId(userId);
            ((MainActivity) getActivity()).replaceFragment(chatFragment, "chatFragment", true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Elapsed-realtime milliseconds of the last checkRateLimit call, whether that call passed or
     * not; 0 lets the first call through.
     */
    private long lastActionTime = 0;

    /**
     * Stores the time on every call, so a rejected tap also restarts the 300 ms window. For
     * example, taps at 1000, 1200 and 1400 ms give true, false, false, because each gap is only
     * 200 ms.
     */
    protected boolean checkRateLimit() {
        boolean can = SystemClock.elapsedRealtime() - lastActionTime >= 300; // 0,3 Sekunden
        lastActionTime = SystemClock.elapsedRealtime();
        return can;
    }


    public void setTarget(String id, String tabname) {
        Log.e("ProfileFragment", "setTarget( " + id + " , " + tabname + " )");
        Log.e("ProfileFragment", "TODO... automatisches laden des korrekten tabs");
        // TODO: Den ViewPager des Adapters auf die neue position schieben
    }

    /**
     * A host that does not implement OnFragmentInteractionListener fails at attach time. The
     * stored "currentProfile" is read with the current userId as default, which is null on a fresh
     * instance.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        ServerConnection sc = new ServerConnection(getActivity());
        userId = sc.getString("currentProfile", userId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
        ServerConnection sc;
        if (getArguments() != null) {
            userId = getArguments().getString("user_id");
            sc = new ServerConnection(getActivity());
            // Storing the id lets onAttach of a later instance recover the last shown profile.
            sc.putString("currentProfile", userId);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Walks backwards because removing an item shifts the indexes of the items after it. Only
        // the notification, visitors and message items survive from the host's menu.
        for (int i = menu.size() - 1; i >= 0; i--) {
            int itemId = menu.getItem(i).getItemId();
            if (!(itemId == R.id.action_notification) && !(itemId == R.id.action_visitors) && !(itemId == R.id.action_message)) {
                menu.removeItem(itemId);
            }
        }
        // Reads the shared flag as last set by any instance, so the profile items are added only
        // when the shown profile is not the user's own.
        if (!ownProfile) {
            inflater.inflate(R.menu.main_profile, menu);
        }
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        tabList = new ArrayList<>();
        AppBarLayout appBarLayout = v.findViewById(R.id.profile_appBar);
        tabLayout = v.findViewById(R.id.profile_tabs);
        viewPager = v.findViewById(R.id.profile_viewpager);
        // The pager gets no adapter here; it first gets one when loadTabs runs for a successful
        // reply.
        adapter = new TabPagerAdapter(getChildFragmentManager(), tabList);
        viewPager.invalidate();
        adapter.notifyDataSetChanged();
        ServerConnection conn = new ServerConnection(getActivity());
        conn.setPath("/android/profile/" + userId);
        conn.setHandler(profileHandler);
        conn.showProgressMessage("lade Profil...");
        conn.execute();
        // The default "false" cannot match a real id, and a null userId never matches either. In
        // both cases the flag stays false.
        String mine = conn.getString("user_id", "false");
        ownProfile = false;
        if (mine.equals(userId)) {
            ownProfile = true;
        }
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
