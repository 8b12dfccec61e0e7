/*
 * Shows the viewed profile's self-description as a list of title and value pairs, and on the
 * user's own profile lets the description text be edited. onCreateView binds the views, shows the
 * loader and calls loadProfileData, which requests the entries and wires the edit button when the
 * id equals "user_id". responseHandler passes what == 1 replies to showProfileData, which builds
 * DataEntry items for DataAdapter. The edit dialog loads the stored text first, and saving
 * detaches and reattaches the fragment so its view and list are rebuilt.
 */
package profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.valvodex.app.MainActivity;

import app.chat2.HtmlHelper;
import app.fragments.MainFragment;
import app.net.ServerConnection;
import listeners.OnFragmentInteractionListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileDataFragment extends Fragment implements OnFragmentInteractionListener {
    private OnFragmentInteractionListener listener;

    /**
     * Set by ProfileFragmentFactory before the view is created; a null id sends the user to
     * MainFragment instead of loading.
     */
    public String profileId;
    private ListView list;
    private ProgressBar loader;
    private ImageView editButton;

    /**
     * Main-thread handler; only what == 1 replies are shown, and other messages leave the loader
     * visible.
     */
    private Handler responseHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            if (inputMessage.what == 1) {
                JSONObject response = (JSONObject) inputMessage.obj;
                showProfileData(response);
            }
        }
    };

    private void showProfileData(final JSONObject response) {
        try {
            // A detached fragment makes getActivity() null here, and the NullPointerException is
            // caught below.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Left meanwhile: the reply came on the request's thread, and this runs later.
                    if (getActivity() == null) return;
                    loader.setVisibility(View.GONE);
                    ArrayList<DataEntry> entries = new ArrayList<>();
                    Log.wtf("ProfileDataFragment", response.toString());
                    try {
                        final JSONArray arr = response.getJSONArray("data");
                        for (int i = 0; i < arr.length(); i++) {
                            final JSONObject obj = arr.getJSONObject(i);
                            DataEntry entry = new DataEntry();
                            entry.title = obj.getString("title");
                            // An empty value becomes an italic placeholder that DataAdapter
                            // renders from HTML; for example {"title":"Titel","value":""} shows
                            // "kein Beschreibungstext eingegeben" in italics.
                            entry.value = (obj.getString("value").equals("") ? "<i>kein Beschreibungstext eingegeben</i>" : obj.getString("value"));
                            entries.add(entry);
                        }
                    } catch (JSONException e) {
                        // A malformed entry stops the loop; the entries read before it are still
                        // listed.
                        e.printStackTrace();
                    }
                    // A new adapter per reply replaces whatever the list showed before.
                    DataAdapter a = new DataAdapter(getContext(), entries);
                    list.setAdapter(a);
                }
            });
        } catch (NullPointerException e) {
            Log.e("ProfileDataFragment", "Fragment already unloaded: " + e.getMessage());
        }
    }

    private void loadProfileData() {
        // Without an id the host, cast to MainActivity, swaps in the main screen.
        if (profileId == null) {
            MainActivity activity = (MainActivity) getActivity();
            activity.replaceFragment(MainFragment.newInstance(), "MainFragment", true);
            return;
        }

        // The reply goes to responseHandler; the edit-button check below uses req.getString, not
        // the reply.
        ServerConnection req = new ServerConnection(getActivity());
        req.setPath("/android/profiledata/data/" + profileId);
        req.setHandler(responseHandler);
        req.execute();

        // The edit button appears only when the shown id equals the "user_id" value from
        // getString. The "" default never matches a non-empty id.
        if (profileId.equals(req.getString("user_id", ""))) {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(editClickListener);
        } else {
            editButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener, or attaching fails with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(de.valvodex.app.R.layout.fragment_profile_data, container, false);
        list = view.findViewById(de.valvodex.app.R.id.lvProfileData);
        loader = view.findViewById(de.valvodex.app.R.id.pbProfileImageLoader);
        // Shown before the request starts; showProfileData hides it when the reply arrives.
        loader.setVisibility(View.VISIBLE);
        editButton = view.findViewById(de.valvodex.app.R.id.ivProfileEdit);
        loadProfileData();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Holder for one row; value may contain HTML markup.
     */
    class DataEntry {
        String title;
        String value;
    }

    /**
     * Passes 0 as the layout resource because getView inflates its own row layout.
     */
    class DataAdapter extends ArrayAdapter<DataEntry> {

        public DataAdapter(Context context, ArrayList<DataEntry> entries) {
            super(context, 0, entries);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DataEntry entry = getItem(position);

            // A recycled row is reused as it is; only a missing row is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(de.valvodex.app.R.layout.profile_listitem_question_answer, parent, false);
            }

            TextView title = convertView.findViewById(de.valvodex.app.R.id.tvQuestion);
            TextView value = convertView.findViewById(de.valvodex.app.R.id.tvAnswer);

            title.setText(entry.title);
            // The title is set as plain text, while the value is parsed as HTML, so markup in it
            // is styled.
            value.setText(HtmlHelper.htmlToSpanned(entry.value));

            return convertView;
        }
    }

    /**
     * Shows the dialog first with the text field hidden, then loads the stored text into it; the
     * save button does nothing until that load has succeeded.
     */
    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setTitle("Selbstbeschreibung bearbeiten");
            View dialogView = getActivity().getLayoutInflater().inflate(de.valvodex.app.R.layout.dialog_profile_edit_data, null);
            final ProgressBar pb = dialogView.findViewById(de.valvodex.app.R.id.pbDialog);
            final LinearLayout lay = dialogView.findViewById(de.valvodex.app.R.id.layDialog);
            EditText desc = dialogView.findViewById(de.valvodex.app.R.id.edt_dialog_profile_description);
            dialog.setView(dialogView);
            dialog.setNegativeButton("abbrechen", null);
            dialog.setPositiveButton("speichern", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Nothing is sent before the load below has filled and shown the field.
                    if (lay.getVisibility() != View.VISIBLE) return;
                    ServerConnection request = new ServerConnection(getActivity());
                    request.setPath("/android/profileedit/data");
                    request.addParam("action", "save");
                    // Sends whatever the field holds when the button is tapped.
                    request.addParam("profiltext", desc.getText().toString());
                    request.showProgressMessage("speichere Profildaten...");
                    request.setHandler(new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message m) {
                            // Whatever the reply, the fragment is detached and reattached, so its
                            // view is recreated and onCreateView reloads the entries; nothing
                            // happens if it has left its activity.
                            Log.e("ProfileDataFragment", m.obj.toString());
                            if (getActivity() == null) return;
                            getFragmentManager().beginTransaction().detach(ProfileDataFragment.this).attach(ProfileDataFragment.this).commit();
                        }
                    });
                    request.execute();
                }
            });
            dialog.create().show();

            // Same path as the save, but without action=save, which fetches the current text.
            ServerConnection request = new ServerConnection(getActivity());
            request.setPath("/android/profileedit/data");
            request.setHandler(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message m) {
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Progress is hidden on every reply, but the text is filled and shown
                            // only when what == 1.
                            pb.setVisibility(View.GONE);
                            if (m.what == 1) {
                                JSONObject response = (JSONObject) m.obj;
                                try {
                                    // The stored text is turned from HTML into styled text here,
                                    // and save sends desc.getText().toString(), which keeps the
                                    // characters but drops the markup. A missing "profiltext"
                                    // leaves the field hidden.
                                    desc.setText(HtmlHelper.htmlToSpanned(response.getString("profiltext")));
                                    lay.setVisibility(View.VISIBLE);
                                } catch (JSONException e) {
                                }
                            }
                        }
                    });
                }
            });
            request.execute();
        }
    };
}
