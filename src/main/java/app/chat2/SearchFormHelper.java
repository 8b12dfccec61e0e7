/*
 * Fills a search form's spinners with choices from string-array resources and a fixed age list,
 * and moves the user's search criteria between those widgets and ServerConnection key/value
 * storage. The caller assigns the public widget fields and then calls populateSpinners, which also
 * preselects gender and ages from stored values. restoreFromPrefs then selects every widget from
 * storage, and saveToPrefs writes them back and marks the criteria as saved. Coded choices are
 * stored as keys from a *_keys array and shown as labels from the array at the same positions, so
 * each pair of arrays must stay parallel.
 */
package app.chat2;

import android.app.Activity;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import app.net.ServerConnection;

import de.valvodex.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchFormHelper {
    private Activity activity;
    /**
     * Built from the application context in the constructor and read only by populateSpinners;
     * restoreFromPrefs and saveToPrefs use the connection they are given.
     */
    private ServerConnection preferences;

    public Spinner genderSpinner = null;
    public Spinner ageFromSpinner = null;
    public Spinner ageToSpinner = null;
    public CheckBox onlyPicCheckBox = null;
    public CheckBox onlyNoFakeCheckBox = null;
    public Spinner distanceSpinner = null;
    public Spinner singleSpinner = null;
    public Spinner smokeSpinner = null;
    public Spinner hairSpinner = null;
    public Spinner statureSpinner = null;
    public Spinner kidsSpinner = null;


    public SearchFormHelper(Activity activity) {
        this.activity = activity;
        this.preferences = new ServerConnection(this.activity.getApplicationContext());
    }
    /**
     * Compares each entry's displayed text ignoring case; with no match it returns 0, so a stored
     * age of "" selects the first entry, "18".
     */
    private int indexOfItem(Spinner spinner, String value) {
        int selection = 0;
        for (int i=0; i<spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(value)) {
                selection = i;
                break;
            }
        return selection;
    }

    /**
     * Returns the position of key in the array, e.g. 1 for "w" in ["m", "w", "e"]. A missing key
     * leaves the counter on the last position, and an empty array gives -1.
     */
    private int indexOfValue(String key, int value_res) {
        int keyIndex = -1;
        String[] values = activity.getResources().getStringArray(value_res);
        for(String k:values) {
            keyIndex++;
            if (k.equals(key)) break;
        }
        return keyIndex;
    }
    /**
     * Translates between two parallel arrays: finds key in value_res and returns the entry of
     * keys_res at the same position. Called with the arrays one way round it turns a stored key
     * into a label, and the other way round it turns a label into a key. An empty value_res makes
     * the lookup index -1 and throws.
     */
    private String keyForValue(String key, int value_res, int keys_res) {
        int keyIndex = indexOfValue(key, value_res);
        String[] keys = activity.getResources().getStringArray(keys_res);
        return keys[keyIndex];
    }

    public void populateSpinners(){

        if (genderSpinner != null) {
            // Gender
            ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(activity,
                    R.array.search_gender, android.R.layout.simple_spinner_dropdown_item);
            genderSpinner.setAdapter(genderAdapter);
            // The stored gender key, "e" by default, is turned into its label and then found among
            // the spinner's entries.
            genderSpinner.setSelection(indexOfItem(genderSpinner, keyForValue(preferences.getString("local_searchval_gender", "e"), R.array.search_gender_keys, R.array.search_gender)));
        }
        // age
        if (ageFromSpinner != null && ageToSpinner != null) {
            List<String> ages = new ArrayList<>();
            // Ages 18 to 98, 81 entries; both age spinners share one adapter. saveToPrefs rebuilds
            // the same list, so the bounds must match there.
            for (int i = 18; i < 99; i++) {
                ages.add(Integer.toString(i));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, ages);
            ageFromSpinner.setAdapter(adapter);
            ageToSpinner.setAdapter(adapter);
            ageFromSpinner.setSelection(indexOfItem(ageFromSpinner,preferences.getString("local_search_age1", "")));
            ageToSpinner.setSelection(indexOfItem(ageToSpinner,preferences.getString("local_search_age2", "")));
        }

        // distance
        if (distanceSpinner != null) {
            // The leading blank entry is the no-distance choice; distance is stored as the shown
            // text.
            ArrayList<String> distances = new ArrayList<>(Arrays.asList(" ", "10", "25", "50", "75", "100", "150", "200", "250", "300", "400", "500"));
            ArrayAdapter<String> distanceAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, distances);
            distanceSpinner.setAdapter(distanceAdapter);
        }
        // single, raucher
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.search_ney, android.R.layout.simple_spinner_dropdown_item);
        if (singleSpinner != null) singleSpinner.setAdapter(adapter);
        if (smokeSpinner != null) smokeSpinner.setAdapter(adapter);
        if (hairSpinner != null) {
            // haare
            adapter = ArrayAdapter.createFromResource(activity, R.array.search_hairlen, android.R.layout.simple_spinner_dropdown_item);
            hairSpinner.setAdapter(adapter);
        }
        if (statureSpinner != null) {
            // stature
            adapter = ArrayAdapter.createFromResource(activity, R.array.search_stature, android.R.layout.simple_spinner_dropdown_item);
            statureSpinner.setAdapter(adapter);
        }
        // kids
        if (kidsSpinner != null) {
            adapter = ArrayAdapter.createFromResource(activity, R.array.search_kids, android.R.layout.simple_spinner_dropdown_item);
            kidsSpinner.setAdapter(adapter);
        }
    }

    /**
     * Acts only when the saved flag written by saveToPrefs is 1. Every widget field must be set,
     * because none is checked for null, and populateSpinners must have run first. A position found
     * in a *_keys array is used directly as the spinner position, which holds only because the
     * spinner shows the label array in the same order.
     */
    public void restoreFromPrefs(final ServerConnection preferences) {
        Log.i("SearchformFragment", "preselectFromShared");
        int isSaved = preferences.getInt("local_searchval_set", 0);
        Log.i("SearchformFragment", "isSaved: "+isSaved);
        if (isSaved == 1) {
            // A stored key that is not in the array selects that array's last entry.
            genderSpinner.setSelection(indexOfValue(preferences.getString("local_searchval_gender", ""), R.array.search_gender_keys));
            ageFromSpinner.setSelection(indexOfItem(ageFromSpinner, preferences.getString("local_search_age1", "")));
            ageToSpinner.setSelection(indexOfItem(ageToSpinner, preferences.getString("local_search_age2", "")));
            distanceSpinner.setSelection(indexOfItem(distanceSpinner, preferences.getString("local_search_distance", "")));
            singleSpinner.setSelection(indexOfValue(preferences.getString("local_search_single", ""), R.array.search_ney_keys));
            smokeSpinner.setSelection(indexOfValue(preferences.getString("local_search_smoke", ""), R.array.search_ney_keys));
            hairSpinner.setSelection(indexOfValue(preferences.getString("local_search_hair", ""), R.array.search_hairlen_keys));
            kidsSpinner.setSelection(indexOfValue(preferences.getString("local_search_kids", ""), R.array.search_kids_keys));
            statureSpinner.setSelection(indexOfValue(preferences.getString("local_search_stature", ""), R.array.search_stature_key));
            onlyNoFakeCheckBox.setChecked(preferences.getInt("local_search_onlynofake", 0) == 1);
            onlyPicCheckBox.setChecked(preferences.getInt("local_search_onlypic", 0) == 1);
        }
    }

    /**
     * Saves each widget only if it is set; coded spinners are stored as keys by mapping the shown
     * label back through keyForValue.
     */
    public void saveToPrefs(final ServerConnection preferences){
        if (genderSpinner != null)
            preferences.putString("local_searchval_gender", keyForValue(genderSpinner.getSelectedItem().toString(), R.array.search_gender, R.array.search_gender_keys));

        if (ageFromSpinner != null && ageToSpinner != null) {
            List<String> ages = new ArrayList<>();
            for (int i = 18; i < 99; i++) {
                ages.add(Integer.toString(i));
            }
            // The selected position is looked up in a fresh copy of the list populateSpinners
            // shows, giving the age as text.
            preferences.putString("local_search_age1", ages.get(ageFromSpinner.getSelectedItemPosition()));
            preferences.putString("local_search_age2", ages.get(ageToSpinner.getSelectedItemPosition()));
        }

        if (distanceSpinner != null)
            preferences.putString("local_search_distance", distanceSpinner.getSelectedItem().toString());

        ArrayAdapter.createFromResource(activity, R.array.search_ney, android.R.layout.simple_spinner_dropdown_item);
        if (singleSpinner != null)
        preferences.putString("local_search_single", keyForValue(singleSpinner.getSelectedItem().toString(), R.array.search_ney, R.array.search_ney_keys));

        if (smokeSpinner != null)
        preferences.putString("local_search_smoke", keyForValue(smokeSpinner.getSelectedItem().toString(), R.array.search_ney, R.array.search_ney_keys));

        if (hairSpinner != null)
        preferences.putString("local_search_hair", keyForValue(hairSpinner.getSelectedItem().toString(), R.array.search_hairlen, R.array.search_hairlen_keys));

        if (statureSpinner != null)
        preferences.putString("local_search_stature", keyForValue(statureSpinner.getSelectedItem().toString(), R.array.search_stature, R.array.search_stature_key));

        if (kidsSpinner != null)
        preferences.putString("local_search_kids", keyForValue(kidsSpinner.getSelectedItem().toString(), R.array.search_kids, R.array.search_kids_keys));

        if (onlyNoFakeCheckBox != null)
        preferences.putInt("local_search_onlynofake", onlyNoFakeCheckBox.isChecked() ? 1 : 0);
        if (onlyPicCheckBox != null)
        preferences.putInt("local_search_onlypic", onlyPicCheckBox.isChecked() ? 1 : 0);

        // Sets the flag restoreFromPrefs checks, and resets local_searchval_nored to 0.
        preferences.putInt("local_searchval_set", 1);
        preferences.putInt("local_searchval_nored", 0);
    }
}
