package fragments;

import android.preference.PreferenceActivity;

/**
 * Base of the settings screen: a PreferenceActivity whose headers open the preference
 * fragments. SettingsActivity only uses what PreferenceActivity offers.
 */
public abstract class BasePreferenceActivity extends PreferenceActivity {
}
