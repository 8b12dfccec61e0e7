/*
 * Shows the app's settings as a headers-based PreferenceActivity, where each header opens a
 * fragment that loads one preference XML. The basics and privacy fragments fetch current values
 * from a server path, then post every change back as a save request and rebind the summary only
 * when the reply reports success. Permission requests can start from a fragment, but their results
 * land in the activity's onActivityResult or onRequestPermissionsResult. These forward them
 * through the static messageHandler as what=1 (granted) or what=0 (denied) with the request code
 * in arg1, and the handler sets the matching switch. The static activity field, set in onCreate,
 * gives the cache and privileges fragments a context for dialogs, file access and
 * startActivityForResult.
 */
package de.valvodex.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import app.net.ImageFileCache;
import app.net.ServerConnection;

import app.chat2.HtmlHelper;
import app.chat2.NotificationUtil;
import app.chat2.SyncScheduler;

import setup.PreferenceSetup;

import fragments.BasePreferenceActivity;

import de.valvodex.view.CityPreference;
import de.valvodex.view.DobPreference;
import de.valvodex.view.EmailPreference;
import de.valvodex.view.GenderPreference;
import de.valvodex.view.PasswordPreference;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BasePreferenceActivity {
	/**
	 * Holds the most recently created instance, assigned in onCreate. It is null until the
	 * activity has been created once, and the cache and privileges fragments dereference it
	 * without a check.
	 */
	private static SettingsActivity activity=null;
	/**
	 * Turns a stored value into a summary. A list preference shows the entry label that matches
	 * the value, a ringtone preference shows the ringtone title or the silent label, and any other
	 * preference shows the value's text. Returning true lets the new value be stored.
	 */
	private static final Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();
			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				// findIndexOfValue returns -1 when the value is not among the entry values, for
				// example the "" default before anything was stored. The summary is then cleared
				// instead of indexing the entries with -1.
				int index = listPreference.findIndexOfValue(stringValue);

				preference.setSummary(
					index >= 0
						? listPreference.getEntries()[index]
						: null);

			} else if (preference instanceof RingtonePreference) {
				// An empty ringtone URI string stands for the silent choice, so it gets the silent
				// label and no ringtone lookup happens.
				if (TextUtils.isEmpty(stringValue)) {
					preference.setSummary(R.string.pref_ringtone_silent);
				} else {
					Ringtone ringtone = RingtoneManager.getRingtone(
						preference.getContext(), Uri.parse(stringValue));
					// getRingtone returns null when the URI cannot be resolved to a ringtone, so
					// the summary is cleared rather than calling getTitle on null.
					if (ringtone == null) {
						preference.setSummary(null);
					} else {
						String name = ringtone.getTitle(preference.getContext());
						preference.setSummary(name);
					}
				}
			} else {
				preference.setSummary(stringValue);
			}
			return true;
		}
	};

	/**
	 * Installs summaryUpdater and calls it once with the value already stored, so the summary is
	 * correct on first display and not only after a change. Switches are read with getBoolean
	 * (default false) and everything else with getString (default ""). SharedPreferences throws
	 * ClassCastException when a key is read as the wrong type.
	 */
	private static void bindPreferenceSummary(Preference preference) {
		if(preference instanceof SwitchPreference) {
			preference.setOnPreferenceChangeListener(summaryUpdater);
			summaryUpdater.onPreferenceChange(preference,PreferenceManager.getDefaultSharedPreferences(preference.getContext())
				.getBoolean(preference.getKey(),false));
		} else {
			preference.setOnPreferenceChangeListener(summaryUpdater);
			summaryUpdater.onPreferenceChange(preference,PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(),""));
		}
	}

	/**
	 * Masks the screen-size bits out of screenLayout and compares them with XLARGE, the largest
	 * size class. So only xlarge screens count, and onIsMultiPane then shows headers and fragment
	 * side by side.
	 */
	private static boolean isLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
			>= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * PreferenceActivity refuses to instantiate any fragment whose class name fails this check
	 * when it is opened from a header or an intent. A fragment added to pref_headers must also be
	 * listed here.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return PreferenceFragment.class.getName().equals(fragmentName)
			|| BasicsPreferenceFragment.class.getName().equals(fragmentName)
			|| PrivacyPreferenceFragment.class.getName().equals(fragmentName)
			|| DataSyncPreferenceFragment.class.getName().equals(fragmentName)
			|| NotificationPreferenceFragment.class.getName().equals(fragmentName)
			|| PrivilegesPreferenceFragment.class.getName().equals(fragmentName)
			|| CachePreferenceFragment.class.getName().equals(fragmentName)
			|| VersionPreferenceFragment.class.getName().equals(fragmentName);
	}

	/**
	 * Static so that a fragment can install it and the activity's result callbacks can reach it.
	 * It holds whichever handler was assigned last. Messages carry what=1 for granted, what=0 for
	 * denied, and the request code in arg1.
	 */
	protected static Handler messageHandler=null;

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode,resultCode,data);

		// The overlay settings screen is opened with request code 0x3985. Its result code is not
		// used; instead canDrawOverlays is asked again, and that call exists only from API 23,
		// hence the version check.
		if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && requestCode==0x3985) {
			if (Settings.canDrawOverlays(this)) {
				if(messageHandler==null) return;

				Message msg=messageHandler.obtainMessage();
				msg.what=1;
				msg.arg1=0x3985;
				// dispatchMessage runs handleMessage right away on the calling thread instead of
				// queueing the message the way sendMessage would.
				messageHandler.dispatchMessage(msg);
			} else {
				if(messageHandler==null) return;

				Message msg=messageHandler.obtainMessage();
				msg.what=0;
				msg.arg1=0x3985;
				messageHandler.dispatchMessage(msg);
			}
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		// Each header in pref_headers names a fragment class, and that class has to pass
		// isValidFragment.
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity=this;

		// The created object is not kept, so only what its construction does with this activity
		// matters here.
		new PreferenceSetup(this);

		setupActionBar();
	}

	@Override
	public boolean onIsMultiPane() {
		return isLargeScreen(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Up starts MainActivity as a new activity instead of finishing this one.
			startActivity(new Intent(this, MainActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class DataSyncPreferenceFragment extends PreferenceFragment {
		/**
		 * Maps a sync_frequency value to a label: -2 and -1 are the two special modes, 60 becomes
		 * "1 Stunde", and any other value, for example 15, becomes "15 Minuten".
		 */
		private String formatSyncFrequency(int value) {
			switch(value) {
				case -2:
					return "Energie spaaren";
				case -1:
					return "Dynamisch";
				case 60:
					return "1 Stunde";
				default:
					return value+" Minuten";
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_data_sync);
			setHasOptionsMenu(true);

			// These keys have to exist in pref_data_sync, because the results are used below
			// without null checks.
			final Preference syncFrequency=findPreference("sync_frequency");
			final Preference chatheadsPreference=findPreference("privileges_chatheads");
			final Preference gpsPreference=findPreference("privileges_gps");
			final Preference microphonePreference=findPreference("privileges_microphone");

			// bindPreferenceSummary sets the first summary through summaryUpdater, which shows the
			// list entry label. The listener set next replaces summaryUpdater, so later changes
			// show formatSyncFrequency's text instead.
			bindPreferenceSummary(syncFrequency);
			syncFrequency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					// Stored first, so the job is scheduled with the new interval.
					((ListPreference)preference).setValue(newValue.toString());
					SyncScheduler.scheduleDefaultJob(getActivity());
					// parseInt needs a numeric entry value. A non-numeric value throws
					// NumberFormatException after the job has already been scheduled.
					syncFrequency.setSummary(formatSyncFrequency(Integer.parseInt(newValue.toString())));
					return true;
				}
			});

			gpsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean state=(boolean)newValue;
					Log.w("SettingsActivity", "State: "+state);
					// Switching on without the permission starts the request and returns false, so
					// the switch stays off for now. The answer comes back through
					// onRequestPermissionsResult, then messageHandler, then permissionHandler,
					// which checks the switch when the permission was granted. Switching off is
					// always accepted.
					if(state) {
						if(!DataSyncPreferenceFragment.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
							Log.w("SettingsActivity", "Requesting Permissions");
							DataSyncPreferenceFragment.requestPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION, 0x3989);
							return false;
						} else {
							Log.w("SettingsActivity", "Permissions already granted");
						}
					}
					return true;
				}
			});

			microphonePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean state=(boolean)newValue;
					Log.w("SettingsActivity", "State: "+state);
					if(state) {
						if(!DataSyncPreferenceFragment.hasPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
							Log.w("SettingsActivity", "Requesting Permissions");
							DataSyncPreferenceFragment.requestPermission(getActivity(), Manifest.permission.RECORD_AUDIO, 0x3986);
							return false;
						} else {
							Log.w("SettingsActivity", "Permissions already granted");
						}
					}
					return true;
				}
			});

			// Makes this fragment's handler the activity-wide target for permission results. A
			// fragment created later that assigns messageHandler replaces it.
			messageHandler=permissionHandler;
			getPreferenceScreen().removePreference(chatheadsPreference);
		}

		/**
		 * Receives forwarded permission results. arg1 picks the switch by request code, what==1
		 * checks it and what==0 unchecks it, and any other code is ignored. The handler runs on
		 * the main looper, where runOnUiThread executes the runnable immediately.
		 */
		private Handler permissionHandler=new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				Log.i("SettingsActivity","permission: "+msg.what+", Code: "+msg.arg1);

				switch(msg.arg1) {
					case 0x3985:
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								SwitchPreference pref=(SwitchPreference)findPreference("privileges_chatheads");
								pref.setChecked(msg.what==1);
							}
						});
						break;

					case 0x3986:
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								SwitchPreference pref = (SwitchPreference) findPreference("privileges_microphone");
								pref.setChecked(msg.what==1);
							}
						});
						break;

					case 0x3989:
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								SwitchPreference pref = (SwitchPreference) findPreference("privileges_gps");
								pref.setChecked(msg.what==1);
							}
						});
						break;
				}
			}
		};

		/**
		 * Compares the result of ContextCompat.checkSelfPermission against PERMISSION_GRANTED.
		 */
		public static boolean hasPermission(final Context ctx,final String permission) {
			return ContextCompat.checkSelfPermission(ctx,permission)==PackageManager.PERMISSION_GRANTED;
		}

		/**
		 * Going through ActivityCompat with the activity sends the answer to
		 * SettingsActivity.onRequestPermissionsResult under the given request code.
		 */
		public static void requestPermission(Activity act,final String permission,final int requestCode) {
			ActivityCompat.requestPermissions(act,new String[] {permission},requestCode);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if(id==android.R.id.home) {
				// Up from a fragment starts SettingsActivity again instead of popping back to the
				// header list.
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] result) {
		Log.i("SettingsActivity","onRequestPermissionResult");
		// Calling toString on an array prints its type and identity hash, not the permission names
		// or grant values.
		Log.i("SettingsActivity","RC: "+requestCode+", Perm: "+permissions.toString()+", Res: "+result.toString());

		/* CHATHEADS */

		switch(requestCode) {
			case 0x3985:
				// A cancelled or interrupted request delivers empty arrays. The length check turns
				// that case into "denied" instead of an ArrayIndexOutOfBoundsException.
				if(result.length>0 && result[0]==PackageManager.PERMISSION_GRANTED) {
					if(messageHandler!=null) {
						Message msg=messageHandler.obtainMessage();
						msg.what=1;
						msg.arg1=0x3985;
						messageHandler.dispatchMessage(msg);
					}
					Log.i("SettingsActivity","granted");
				} else {
					if(messageHandler!=null) {
						Message msg=messageHandler.obtainMessage();
						msg.what=0;
						msg.arg1=0x3985;
						messageHandler.dispatchMessage(msg);
					}
					Log.i("SettingsActivity","denied");
				}
				break;

			/* RECORD AUDIO */

			case 0x3986:
				if(result.length>0 && result[0]==PackageManager.PERMISSION_GRANTED) {
					if(messageHandler!=null) {
						Message msg=messageHandler.obtainMessage();
						msg.what=1;
						msg.arg1=0x3986;
						messageHandler.dispatchMessage(msg);
					}
					Log.i("SettingsActivity","granted");
				} else {
					if(messageHandler!=null) {
						Message msg=messageHandler.obtainMessage();
						msg.what=0;
						msg.arg1=0x3986;
						messageHandler.dispatchMessage(msg);
					}
					Log.i("SettingsActivity","denied");
				}
				break;

			/* ACCESS GPS */

			case 0x3989:
				if(result.length>0 && result[0]==PackageManager.PERMISSION_GRANTED) {
					if(messageHandler!=null) {
						Message msg=messageHandler.obtainMessage();
						msg.what=1;
						msg.arg1=0x3989;
						messageHandler.dispatchMessage(msg);
					}
					Log.i("SettingsActivity","granted");
				} else {
					if(messageHandler!=null) {
						Message msg=messageHandler.obtainMessage();
						msg.what=0;
						msg.arg1=0x3989;
						messageHandler.dispatchMessage(msg);
					}
					Log.i("SettingsActivity","denied");
				}
				break;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class BasicsPreferenceFragment extends PreferenceFragment {
		public BasicsPreferenceFragment() {
			super();
			new SaveChangeListener(this);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_data_basics);

			// Fetches the current basic profile values from the server. The reply fills the custom
			// preferences on the main thread once it arrives.
			ServerConnection conn;
			conn=new ServerConnection(getActivity());
			conn.setPath("/android/preferences/basics");
			conn.setHandler(new Handler(Looper.getMainLooper()) {
				public void handleMessage(Message msg) {
					// Only what==1 carries a JSON response. Any other outcome leaves the screen as
					// it is, and so does a reply after the screen was left.
					if(getActivity()==null) return;
					if(msg.what==1) {
						Log.w("SettingsActivity",msg.obj.toString());
						final JSONObject response=(JSONObject)msg.obj;

						try {
							if(response.getBoolean("success")) {
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										// All listed JSON keys are required. A missing key throws
										// at that point and skips the remaining fields, while the
										// fields already set keep their new values.
										try {
											GenderPreference gpref = (GenderPreference) findPreference("preferences_gender");
											// The second argument is the negated "changeable"
											// flag, so a field the server marks as not changeable
											// is passed as true.
											gpref.setGender(response.getString("gender"), !response.getBoolean("gender_changeable"));
											gpref.setSummary(gpref.getGenderLabel());

											DobPreference dpref = (DobPreference) findPreference("preferences_dob");
											dpref.setDate(response.getString("dob"), !response.getBoolean("dob_changeable"));
											dpref.setSummary(dpref.formatDate());

											EmailPreference epref = (EmailPreference) findPreference("preferences_email");
											epref.setEmail(response.getString("email"));

											// isNull is true both when newmail is absent and when
											// it is JSON null, so in either case no pending
											// address is set. newmail_conf is compared with the
											// string "1" to get the boolean.
											if(!response.isNull("newmail")) {
												epref.setNewMail(response.getString("newmail"), response.getString("newmail_conf").equals("1"));
											}

											epref.setSummary(epref.formatEmail());

											CityPreference cpref = (CityPreference) findPreference("preferences_cityzip");
											cpref.setCity(response.getString("city"));
											cpref.setZip(response.getString("zip"));
											cpref.setSummary(cpref.formatLocation());

											PasswordPreference ppref = (PasswordPreference) findPreference("preferences_password");
											ppref.setSummary(ppref.getMask());
										} catch(JSONException je) {
											je.printStackTrace();
										}
									}
								});
							}
						} catch(JSONException je) {
							je.printStackTrace();
						}
					}
				}
			});
			conn.showProgressMessage("lade Daten...");
			conn.execute();

			setHasOptionsMenu(true);
		}

		/**
		 * Writes a value into an EditTextPreference as both its summary and its text, and runs
		 * after a save succeeds. The cast requires the key to belong to an EditTextPreference. The
		 * dob field additionally gets date input.
		 */
		final void bindTextPreference(String key,final String value) {
			final EditTextPreference pref=(EditTextPreference)findPreference(key);

			if(key.equals("preferences_dob")) {
				pref.getEditText().setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
			}

			pref.setSummary(value);
			pref.setText(value);
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference pf) {
					AlertDialog.Builder db;

					db=new AlertDialog.Builder(getActivity());
					db.setNegativeButton("Abbrechen",null);
					db.create();
					return true;
				}
			});
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if(id==android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

		/**
		 * Sends one changed value to the server as action=save together with the key and the
		 * value. It returns true, so the preference stores the value locally at once, whatever the
		 * server answers later. The reply only decides between rebinding the summary and showing
		 * an error dialog.
		 */
		static class SaveChangeListener implements Preference.OnPreferenceChangeListener {
			final BasicsPreferenceFragment fragment;

			SaveChangeListener(BasicsPreferenceFragment f) {
				fragment=f;
			}

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ServerConnection conn;
				conn=new ServerConnection(fragment.getActivity());
				conn.setPath("/android/preferences/basics");
				conn.addParam("action", "save");
				conn.addParam("key", preference.getKey());
				conn.addParam("value", newValue.toString());
				conn.showProgressMessage("speichere Eingabe...");
				conn.setHandler(new SaveResponseHandler(this,Looper.getMainLooper(),preference,newValue));
				conn.execute();
				return true;
			}

			/**
			 * Keeps the listener, the preference and the new value of a single save request, so
			 * the reply can be matched back to them.
			 */
			static class SaveResponseHandler extends Handler {
				private final SaveChangeListener listener;
				final Preference preference;
				final Object value;

				SaveResponseHandler(SaveChangeListener l,Looper looper,Preference p,Object v) {
					super(looper);

					listener=l;
					preference=p;
					value=v;
				}

				@Override
				public void handleMessage(Message msg) {
					// A reply that arrives after the fragment was detached is dropped, because
					// there is no activity left to show results in.
					if(listener.fragment.getActivity()==null) return;
					if(msg.what==1) {
						final JSONObject response=(JSONObject)msg.obj;

						try {
							if(response.getBoolean("success")) {
								listener.fragment.getActivity().runOnUiThread(new UpdateSummaryRunnable(this));
							} else {
								listener.fragment.getActivity().runOnUiThread(new ErrorDialogRunnable(this,response));
							}
						} catch(JSONException je) {
							je.printStackTrace();
						}
					}
				}

				static class ErrorDialogRunnable implements Runnable {
					final SaveResponseHandler handler;
					final JSONObject response;

					ErrorDialogRunnable(SaveResponseHandler h,JSONObject r) {
						handler=h;
						response=r;
					}

					@Override
					public void run() {
						// Stays "" when the reply has no message, so the error dialog still opens,
						// just with an empty body.
						String errorMessage="";

						try {
							errorMessage = response.getString("message");
						} catch(JSONException e) {
							e.printStackTrace();
						}

						AlertDialog dialog;
						AlertDialog.Builder ab;

						ab = new AlertDialog.Builder(handler.listener.fragment.getActivity());
						ab.setTitle("Fehler");
						// The server's message is rendered as HTML through HtmlHelper, not shown
						// as plain text.
						ab.setMessage(HtmlHelper.htmlToSpanned(errorMessage));
						ab.setNegativeButton("Schlie\u00DFen", null);

						dialog = ab.create();
						dialog.show();
					}
				}

				static class UpdateSummaryRunnable implements Runnable {
					final SaveResponseHandler handler;

					UpdateSummaryRunnable(SaveResponseHandler h) {
						handler=h;
					}

					@Override
					public void run() {
						// Rebinds the saved value as both text and summary, using the key and
						// value captured when the request was sent.
						handler.listener.fragment.bindTextPreference(handler.preference.getKey(),handler.value.toString());
					}
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class PrivacyPreferenceFragment extends PreferenceFragment {
		/**
		 * Created in the constructor and attached by bindListPreference to every list preference
		 * that receives a server value.
		 */
		Preference.OnPreferenceChangeListener saveListener;

		public PrivacyPreferenceFragment() {
			super();
			saveListener=new SaveChangeListener(this);
		}

		/**
		 * Looks up the value among the entry values with a linear scan. For example, entry values
		 * {"0","1","2"} and value "2" give res=2, and labels[2] becomes the summary. When nothing
		 * matches, the summary stays unchanged, but the save listener is attached either way.
		 */
		final void bindListPreference(String key,final String value) {
			final ListPreference lp=(ListPreference)findPreference(key);

			Log.i("SET",key+" = "+value);
			CharSequence[] vals=lp.getEntryValues();
			CharSequence[] labels=lp.getEntries();
			// idx starts at -1 so that the first increment makes it 0 for the first entry.
			int idx=-1,res=-1;

			for(CharSequence s : vals) {
				idx++;

				if(s.equals(value)) {
					res=idx;
					break;
				}
			}

			if(res!=-1) {
				lp.setSummary(labels[res]);
			}
			
			lp.setOnPreferenceChangeListener(saveListener);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_data_privacy);

			ServerConnection conn;
			conn=new ServerConnection(getActivity());
			conn.setPath("/android/preferences/privacy");
			conn.setHandler(new Handler(Looper.getMainLooper()) {
				public void handleMessage(Message msg) {
					if(getActivity()==null) return;
					if(msg.what==1) {
						final JSONObject response=(JSONObject)msg.obj;

						try {
							if(response.getBoolean("success")) {
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										try {
											// All three keys are required. A missing key throws
											// there and stops the remaining bindings.
											bindListPreference("privacy_profile", response.getString("profile"));
											bindListPreference("privacy_pinwall", response.getString("pinwall"));
											bindListPreference("privacy_friends", response.getString("friends"));
										} catch(JSONException je) {
											je.printStackTrace();
										}
									}
								});
							}
						} catch(JSONException je) {
							je.printStackTrace();
						}
					}
				}
			});
			conn.showProgressMessage("lade Daten...");
			conn.execute();

			setHasOptionsMenu(true);
		}

		/**
		 * Uses the same save protocol as the basics fragment, but posts to the privacy path and
		 * rebinds a list summary on success.
		 */
		static class SaveChangeListener implements Preference.OnPreferenceChangeListener {
			final PrivacyPreferenceFragment fragment;

			SaveChangeListener(PrivacyPreferenceFragment f) {
				fragment=f;
			}

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ServerConnection conn;
				conn=new ServerConnection(fragment.getActivity());
				conn.setPath("/android/preferences/privacy");
				conn.addParam("action", "save");
				conn.addParam("key", preference.getKey());
				conn.addParam("value", newValue.toString());
				conn.showProgressMessage("speichere Eingabe...");
				conn.setHandler(new SaveResponseHandler(this,Looper.getMainLooper(),preference,newValue));
				conn.execute();
				return true;
			}

			static class SaveResponseHandler extends Handler {
				private final SaveChangeListener listener;
				final Preference preference;
				final Object value;

					SaveResponseHandler(SaveChangeListener l,Looper looper,Preference p,Object v) {
					super(looper);

					listener=l;
					preference=p;
					value=v;
				}

				@Override
				public void handleMessage(Message msg) {
					if(listener.fragment.getActivity()==null) return;
					if(msg.what==1) {
						final JSONObject response=(JSONObject)msg.obj;

						try {
							if(response.getBoolean("success")) {
								listener.fragment.getActivity().runOnUiThread(new UpdateSummaryRunnable(this));
							} else {
								listener.fragment.getActivity().runOnUiThread(new ErrorDialogRunnable(this,response));
							}
						} catch(JSONException je) {
							je.printStackTrace();
						}
					}
				}

				static class ErrorDialogRunnable implements Runnable {
					final SaveResponseHandler handler;
					final JSONObject response;

					ErrorDialogRunnable(SaveResponseHandler h,JSONObject r) {
						handler=h;
						response=r;
					}

					@Override
					public void run() {
						String errorMessage="";

						try {
							errorMessage = response.getString("message");
						} catch(JSONException e) {
							e.printStackTrace();
						}

						AlertDialog dialog;
						AlertDialog.Builder ab;

						ab = new AlertDialog.Builder(handler.listener.fragment.getActivity());
						ab.setTitle("Fehler");
						ab.setMessage(HtmlHelper.htmlToSpanned(errorMessage));
						ab.setNegativeButton("Schlie\u00DFen", null);

						dialog = ab.create();
						dialog.show();
					}
				}

				static class UpdateSummaryRunnable implements Runnable {
					final SaveResponseHandler handler;

					UpdateSummaryRunnable(SaveResponseHandler h) {
						handler=h;
					}

					@Override
					public void run() {
						handler.listener.fragment.bindListPreference(handler.preference.getKey(),handler.value.toString());
					}
				}
			}
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if(id==android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class NotificationPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_notification);
			setHasOptionsMenu(true);
			// Shows the chosen ringtone's title, or the silent label, as the summary from the
			// start.
			bindPreferenceSummary(findPreference("notifications_new_message_ringtone"));

			Preference pref=findPreference("pref_goto_notification");
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference pr) {
					/* Goto Channel in Android Setup to allow user to manage this */

					Intent in = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
					// Opens the system page for this app's notification channel.
					// ACTION_CHANNEL_NOTIFICATION_SETTINGS and the channel extras exist from API
					// 26 on; below that the app's own system page opens.
					if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O) in=new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getActivity().getPackageName()));
					in.putExtra(Settings.EXTRA_CHANNEL_ID, NotificationUtil.getChannelId());
					in.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
					startActivity(in);
					return false;
				}
			});
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if(id==android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class CachePreferenceFragment extends PreferenceFragment {
		/**
		 * Static, so they point at the preferences of the fragment created most recently.
		 * updateCacheSize writes its result into memoryPreference.
		 */
		public static Preference memoryPreference=null;
		public static Preference clearPreference=null;

		public CachePreferenceFragment() {
			super();
		}

		/**
		 * Deletes the external cache directory, including the directory itself, and refreshes the
		 * size shown. It then removes every entry of the named preferences file whose key starts
		 * with the stored user_id. Without a user_id, no key is removed.
		 */
		private void clearCache() {
			File dir=SettingsActivity.activity.getExternalCacheDir();
			deleteRecursive(dir);
			updateCacheSize();

			SharedPreferences prefs=SettingsActivity.activity.getSharedPreferences("de.valvodex.app.messenger.nova.shpref",Context.MODE_PRIVATE);
			String uid=prefs.getString("user_id",null);

			if(uid!=null) {
				Map<String,?> m=prefs.getAll();

				// Keys are removed through an editor rather than through the map returned by
				// getAll, which must not be modified.
				for(Map.Entry<String,?> entry : m.entrySet()) {
					String key=entry.getKey();

					if(key.startsWith(uid)) {
						Log.e("SettingsActivity","SPF Key: "+key);
						Log.e("SettingsActivity",entry.getValue().toString());
						prefs.edit().remove(key).apply();
					}
				}
			}
		}

		/**
		 * Deletes depth-first, because File.delete fails on a directory that is not empty. It
		 * stops at the first failure and returns false, leaving the rest in place. A null
		 * directory returns false.
		 */
		private static boolean deleteRecursive(File dir) {
			if(dir==null) {
				return false;
			}

			if(dir.isDirectory()) {
				String[] children=dir.list();

				for(int i=0;i<children.length;i++) {
					boolean success=deleteRecursive(new File(dir,children[i]));

					if(!success) {
						return false;
					}
				}
			}

			return dir.delete();
		}

		/**
		 * Adds up file lengths recursively. A null or missing directory counts as 0, and so does a
		 * directory whose listFiles returns null.
		 */
		private static long getDirSize(File dir) {
			if(dir==null) return 0;
			long size = 0;

			if(dir.exists()) {
				File[] files = dir.listFiles();

				if(files!=null) {
					for(int i=0;i<files.length;i++) {
						if(files[i].isDirectory()) {
							size+=getDirSize(files[i]);
						} else {
							size+=files[i].length();
						}
					}
				}
			}

			return size;
		}

		private void updateCacheSize() {
			File dir=SettingsActivity.activity.getExternalCacheDir();
			long size=getDirSize(dir);

			Log.e("SettingsActivity","L size: "+size);
								
			String szStr="";
			new ImageFileCache(SettingsActivity.activity);

			// Over 1 MiB the size shows whole megabytes, over 1 KiB whole kilobytes, otherwise
			// bytes. For example, 5,500,000 bytes: /1024 gives 5371, /1024 gives 5, *10 gives 50,
			// and tenths/10 gives "5 MB". 2048 gives "2 KB", and exactly 1024 gives "1024 Byte".
			if(size>1024*1024) {
				int tenths=(int)(size/1024/1024*10);
				szStr=(tenths/10)+" MB";
			} else if(size>1024) {
				szStr=(int)(size/1024.0)+" KB";
			} else {
				szStr=size+" Byte";
			}

			memoryPreference.setSummary(szStr);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_data_cache);
			// Both keys have to exist in pref_data_cache, because they are used without null
			// checks.
			memoryPreference=findPreference("pref_memory_key");
			clearPreference=findPreference("pref_clear_key");
			clearPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference pr) {
					AlertDialog.Builder builder=new AlertDialog.Builder(SettingsActivity.activity);
					AlertDialog dialog;

					builder.setTitle("Cache leeren");
					builder.setMessage("Alle zwischengespeicherten Dateien gehen hierbei verloren. Möchtest du den Cache jetzt leeren?");
					builder.setNegativeButton("Nein",null);
					builder.setPositiveButton("Ja, löschen",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							clearCache();
						}
					});

					dialog=builder.create();
					dialog.show();
					return false;
				}
			});

			// Shows the size as soon as the fragment is created. clearCache refreshes it again
			// after deleting.
			updateCacheSize();
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if(id==android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class VersionPreferenceFragment extends PreferenceFragment {
		public static Preference statusPreference=null;
		public static Preference versionPreference=null;
		public static Preference buildPreference=null;

		public VersionPreferenceFragment() {
			super();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_data_version);
			setHasOptionsMenu(true);
			statusPreference=findPreference("pref_status_key");
			versionPreference=findPreference("pref_version_key");
			buildPreference=findPreference("pref_build_key");

			try {
				// Looks up this app's own package. If the lookup fails, the exception message is
				// shown as a toast and the three summaries stay unset.
				PackageInfo pInfo=getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0);
				int versionCode=pInfo.versionCode;
				String versionName=pInfo.versionName;

				buildPreference.setSummary(versionCode+"");
				statusPreference.setSummary("Final");
				versionPreference.setSummary(versionName);
			} catch(PackageManager.NameNotFoundException nnfe) {
				Toast.makeText(getActivity(),nnfe.getMessage(),Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if(id==android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class PrivilegesPreferenceFragment extends PreferenceFragment {
		public static Preference microphonePreference=null;
		public static Preference chatheadsPreference=null;
		public static Preference gpsPreference=null;

		public PrivilegesPreferenceFragment() {
			super();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_data_privacy);
			setHasOptionsMenu(true);
			microphonePreference=findPreference("privileges_microphone");
			chatheadsPreference=findPreference("privileges_chatheads");
			gpsPreference=findPreference("privileges_gps");
			// Takes the overlay switch off the screen, but it still gets the shared listener
			// below.
			getPreferenceScreen().removePreference(chatheadsPreference);

			// Returns false for every key, so no toggle is ever stored directly. Instead it starts
			// the matching request: the overlay permission screen under 0x3985, or a runtime
			// permission under 0x3986 or 0x3989. Keys other than these three only return false.
			Preference.OnPreferenceChangeListener listener=new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pr,Object value) {
					if(pr.getKey().equals("privileges_chatheads")) {
						Toast.makeText(pr.getContext(),"REQUESTING systemalertwindow",Toast.LENGTH_LONG).show();

						// Opens the system overlay-permission page for this app, started on the
						// activity so that its onActivityResult sees request code 0x3985.
						Intent in=new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:"+SettingsActivity.activity.getPackageName()));
						SettingsActivity.activity.startActivityForResult(in,0x3985);
					} else if(pr.getKey().equals("privileges_microphone")) {
						Toast.makeText(pr.getContext(),"REQUESTING recordaudio",Toast.LENGTH_LONG).show();

						// Below API 23 no request is made for the microphone or location, and only
						// the toast appears.
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
							String[] permissions={Manifest.permission.RECORD_AUDIO};
							requestPermissions(permissions, 0x3986);
						}
					} else if(pr.getKey().equals("privileges_gps")) {
						Toast.makeText(pr.getContext(),"REQUESTING gps",Toast.LENGTH_LONG).show();

						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
							String[] permissions=new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
							requestPermissions(permissions, 0x3989);
						}
					}

					return false;
				}
			};

			chatheadsPreference.setOnPreferenceChangeListener(listener);
			microphonePreference.setOnPreferenceChangeListener(listener);
			gpsPreference.setOnPreferenceChangeListener(listener);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if(id==android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}
}
