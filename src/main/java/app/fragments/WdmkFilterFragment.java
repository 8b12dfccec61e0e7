/*
 * Lets the user edit and save filter settings: age range, gender, stature and kids. onCreateView
 * fills both age spinners with the ages 18 to 98, loads the saved values from
 * "/android/wdmkloadparam", and passes them to restoreFilter, which selects the matching spinner
 * entries. The save button reads the spinners back, turns the stature and kids labels into server
 * keys through paired string arrays, and posts everything to "/android/wdmksaveparam". On success
 * the host replaces this screen with a MatchSwipeFragment. Gender uses a fixed position mapping in
 * both directions: position 1 is "w", position 2 is "m", and position 0 is saved as "e".
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import de.valvodex.app.MainActivity;
import de.valvodex.app.R;

import listeners.OnFragmentInteractionListener;

import app.net.ServerConnection;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WdmkFilterFragment extends Fragment implements OnFragmentInteractionListener {

    private OnFragmentInteractionListener listener;

    private Spinner ageMinSpinner;
    private Spinner ageMaxSpinner;
    private Spinner genderSpinner;
    private Spinner statureSpinner;
    private Spinner kidsSpinner;

    public WdmkFilterFragment() { // required
    }

    /**
     * Compares each entry's text to value, ignoring case, and returns the first matching position.
     * It returns 0 when nothing matches, null included. For example, "25" in the age list is found
     * at position 7.
     */
    private int indexOfItem(Spinner spinner, String value) {
        int index = 0;
        for(int i=0; i<spinner.getCount(); i++) {
            Object o = spinner.getItemAtPosition(i);
            if(o.toString().equalsIgnoreCase(value)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Returns the position of the first key in the string array that equals value, or -1 for a
     * null value or one that no key equals.
     */
    private int indexOfKey(String value, int data) {
        // Starting at -1 and adding one before each comparison makes the first key position 0.
        int index = -1;
        if(value == null)
            return index;

        // The string array is read from resources on every call.
        for(String key : this.getContext().getResources().getStringArray(data)) {
            index++;
            if(key.equals(value))
                return index;
        }
        return -1;
    }

    /**
     * Finds value's position in the keys array and returns the entry at that same position in the
     * values array, so both arrays must be the same length and in the same order.
     */
    private String getValueForKey(String value, int keys, int values) {
        int index = indexOfKey(value, keys);
        return this.getContext().getResources().getStringArray(values)[index];
    }

    public static WdmkFilterFragment newInstance(String param1, String param2) {
        WdmkFilterFragment fragment = new WdmkFilterFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The spinner updates are posted to the UI thread; each value may be null.
     */
    private void restoreFilter(final String ageMin, final String ageMax, final String gender, final String kids, final String stature) {
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // An age that is null or not in the 18 to 98 list gives position 0, which shows
                // 18.
                ageMinSpinner.setSelection(indexOfItem(ageMinSpinner, ageMin));
                ageMaxSpinner.setSelection(indexOfItem(ageMaxSpinner, ageMax));
                // For example, "w" selects position 1 and "m" position 2; anything else, null
                // included, selects position 0.
                genderSpinner.setSelection("w".equals(gender) ? 1 : ("m".equals(gender) ? 2 : 0));
                // A key's position in the key array is used as the spinner position, so the
                // stature spinner's entries must follow that array's order.
                int statureIndex = indexOfKey(stature, R.array.search_stature_key);
                // An unknown or null stature leaves the spinner on its current entry.
                if (statureIndex != -1) {
                    statureSpinner.setSelection(statureIndex);
                }

                int kidsIndex = indexOfKey(kids, R.array.search_kids_keys);
                // The same rule as for stature: the kids spinner changes only when the key is
                // found.
                if (kidsIndex != -1) {
                    kidsSpinner.setSelection(kidsIndex);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_wdmk_filter, container, false);

        ArrayList<String> ages = new ArrayList<>();
        // The bound i < 99 gives the ages 18 through 98, 81 entries, so an age's position is the
        // age minus 18.
        for(int i=18; i<99; i++)
            ages.add(Integer.toString(i));

        ArrayAdapter<String> ageAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, ages);
        ageMinSpinner = root.findViewById(R.id.spnWdmkFilterAge1);
        ageMaxSpinner = root.findViewById(R.id.spnWdmkFilterAge2);
        genderSpinner = root.findViewById(R.id.spnWdmkFilterGender);
        statureSpinner = root.findViewById(R.id.spnWdmkFilterStature);
        kidsSpinner = root.findViewById(R.id.spnWdmkFilterChildren);

        ageMinSpinner.setAdapter(ageAdapter);
        // Both age spinners share one adapter and therefore one list of ages.
        ageMaxSpinner.setAdapter(ageAdapter);
        root.findViewById(R.id.btnWdmkFilterSave).setOnClickListener(new View.OnClickListener() {
        @Override
            public void onClick(View view) {
                ServerConnection connection = new ServerConnection(WdmkFilterFragment.this.getContext());
                // The ages are sent as the selected text, for example "30".
                connection.addParam("age1", ageMinSpinner.getSelectedItem().toString());
                connection.addParam("age2", ageMaxSpinner.getSelectedItem().toString());
                // For example, position 2 sends "m"; every position other than 0 and 1 maps to
                // "m".
                String gender = genderSpinner.getSelectedItemPosition() == 0
                        ? "e" : (genderSpinner.getSelectedItemPosition() == 1 ? "w" : "m");

                connection.addParam("gender", gender);
                // Here the visible label array is passed as the keys and the key array as the
                // values, so the selected label is turned into its server key.
                String kids = getValueForKey(kidsSpinner.getSelectedItem().toString(), R.array.search_kids, R.array.search_kids_keys);
                connection.addParam("kids", kids);
                String stature = getValueForKey(statureSpinner.getSelectedItem().toString(), R.array.search_stature, R.array.search_stature_key);
                connection.addParam("stature", stature);
                connection.setPath("/android/wdmksaveparam");
                connection.setHandler(new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        // A reply after the filter screen was left has no activity to move on in.
                        if (getActivity() == null) {
                            return;
                        }
                        // Only a what == 1 reply with success true moves on; a reply with success
                        // false leaves the user on this screen.
                        if (message.what == 1) {
                            JSONObject result = (JSONObject)message.obj;
                            try {
                                if(result.getBoolean("success")) {
                                    // On success the host, cast to MainActivity, replaces this
                                    // fragment with a new MatchSwipeFragment under the tag
                                    // "WdmkFragment".
                                    Log.i("WdmkFilterFragment", message.toString());
                                    ((MainActivity)WdmkFilterFragment.this.getActivity()).replaceFragment(MatchSwipeFragment.newInstance("",""), "WdmkFragment", true);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                // The progress message is shown before the request is sent.
                connection.showProgressMessage("Speichere Parameter...");
                connection.execute();
            }
        });

        // load filter data
        ServerConnection connection = new ServerConnection(getContext());
        // The load request runs on every onCreateView, so each return to this screen reads the
        // saved filter again.
        connection.setPath("/android/wdmkloadparam");
        connection.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // A reply after the filter screen was left has no spinners to fill.
                if (getActivity() == null) {
                    return;
                }
                if (message.what == 1) {
                    JSONObject result = (JSONObject)message.obj;
                    try {
                        if(result.getBoolean("success")) {
                            Log.i("WdmkFilterFragment", message.toString());
                            // JSON nulls become Java nulls, which restoreFilter treats as no
                            // match: age position 0, gender position 0, and stature and kids left
                            // unchanged.
                            restoreFilter(result.isNull("age1") ? null : result.getString("age1"),
                                          result.isNull("age2") ? null : result.getString("age2"),
                                          result.isNull("gender") ? null : result.getString("gender"),
                                          result.isNull("kids") ? null : result.getString("kids"),
                                          result.isNull("stature") ? null : result.getString("stature"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        connection.showProgressMessage("Lade Parameter...");
        connection.execute();

        // The title is set each time the view is created.
        getActivity().setTitle("Filter");

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
