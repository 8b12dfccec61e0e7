package setup;

import android.app.Activity;
import android.preference.PreferenceManager;

import de.valvodex.app.R;

/**
 * Writes the defaults of the sync and notification settings into the default preferences, so
 * the code that reads them sees the same values the settings screen shows. Values already
 * stored are kept.
 */
public class PreferenceSetup {

    public PreferenceSetup(Activity activity) {
        PreferenceManager.setDefaultValues(activity, R.xml.pref_data_sync, true);
        PreferenceManager.setDefaultValues(activity, R.xml.pref_notification, true);
    }
}
