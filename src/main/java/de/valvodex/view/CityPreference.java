/*
 * Edits a city and postal code in a preference dialog and saves them to the server.
 * onBindDialogView binds the fields. Its save button posts the typed values as a simple location.
 * A key listener on the postal-code field looks up matching places once more than two characters
 * are entered, and picking a place from the result list fills both fields and saves it at once
 * with its coordinates. Server replies come back through main-looper handlers, and handleResponse
 * either updates the summary and closes the dialog, or shows a toast and re-enables saving.
 */
package de.valvodex.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.net.ServerConnection;

import de.valvodex.app.R;

import app.chat2.CityZipAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityPreference extends DialogPreference {




  private Context context;
	private EditText cityInput, zipInput;
	/**
	 * Last known values, seeded by setCity and setZip, shown in the inputs when the dialog binds
	 * and joined by formatLocation.
	 */
	private String city, zipCode;
	private ProgressBar progressBar;
	private ListView listView;
	/**
	 * Main-thread handler used to defer UI work out of the connection callbacks.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private Button saveButton, cancelButton;

	public CityPreference(Context context) {
		this(context, null);
	}

	public CityPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CityPreference(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, defStyle);
	}

	/**
	 * Every shorter constructor ends here, with defStyle passed again as defStyleRes; the dialog
	 * content always comes from the city/zip layout.
	 */
	public CityPreference(Context context, AttributeSet attrs, int defStyle,
						  int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		this.context = context;
		setDialogLayoutResource(R.layout.dialog_cityzip);
	}

	/**
	 * Handles the reply to either save request: what == 1 means obj holds the JSON answer, and any
	 * other value is reported as a status toast showing arg1.
	 */
	private void handleResponse(Message message) {
		// The runnable reads a copy, as a handler's message is recycled once it was handled.
		final Message msg = Message.obtain(message);
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (msg.what == 1) {
					JSONObject result = (JSONObject) msg.obj;
					try {
						if (result.getBoolean("success")) {
							// On success the stored values are read from the inputs rather than
							// from the reply, so they match what was sent; the summary changes but
							// nothing is persisted here.
							handler.post(new Runnable() {
								@Override
								public void run() {
									city = cityInput.getText().toString();
									zipCode = zipInput.getText().toString();
									setSummary(formatLocation());
									// The dialog may have been cancelled meanwhile.
									if (getDialog() != null) getDialog().dismiss();
								}
							});
							// Returning skips the re-enable at the end, because the dialog is
							// being closed instead.
							return;
						} else {
							// A refused save keeps the dialog open with the server's message and
							// lets the user try again.
							Toast.makeText(context, result.getString("message"),
									Toast.LENGTH_LONG).show();
							saveButton.setEnabled(true);
							progressBar.setVisibility(View.GONE);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(context, e.getMessage(),
								Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(context, "Status: "+msg.arg1, Toast.LENGTH_LONG).show();
				}
				// Reached after a JSON error or a status other than 1, undoing the busy state set
				// when the request started.
				saveButton.setEnabled(true);
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Joins postal code and city with one space, e.g. zipCode "10115" and city "Berlin" give
	 * "10115 Berlin".
	 */
	public String formatLocation() {
		return zipCode + " " + city;
	}

	@Override
	protected void onBindDialogView(View view) {
		// Views are looked up again on each bind, so the fields always refer to the current
		// dialog's widgets.
		cityInput = view.findViewById(R.id.edt_city);
		zipInput = view.findViewById(R.id.edt_zip);
		progressBar = view.findViewById(R.id.pb_cityzip);
		listView = view.findViewById(R.id.lv_cityzip_list);
		saveButton = view.findViewById(R.id.btn_cityzip_save);
		cancelButton = view.findViewById(R.id.btn_cityzip_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ServerConnection con = new ServerConnection(context);
				con.setHandler(new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						handleResponse(msg);
					}
				});
				con.setPath("/android/preferences/basics");
				con.addParam("action", "save");
				con.addParam("type", "location_simple");
				con.addParam("plz", zipInput.getText().toString());
				con.addParam("city", cityInput.getText().toString());
				con.execute();
				// While the request runs, the spinner shows and the disabled button ignores
				// further taps, so the same save is not sent twice.
				progressBar.setVisibility(View.VISIBLE);
				saveButton.setEnabled(false);
			}
		});
		// Prefills both inputs with the last known values.
		cityInput.setText(city);
		zipInput.setText(zipCode);
		zipInput.setOnKeyListener(keyListener);
		super.onBindDialogView(view);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Only a positive close copies the inputs back and persists the formatted postal code and
		// city string.
		if (positiveResult) {
			city = cityInput.getText().toString();
			zipCode = zipInput.getText().toString();
			persistString(formatLocation());
		}
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setZip(String zip) {
		this.zipCode = zip;
	}

	/**
	 * Runs for every key event in the postal-code field, presses and releases alike, since neither
	 * the action nor the key code is checked.
	 */
	private View.OnKeyListener keyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Three or more characters send a place lookup; shorter input hides the spinner and
			// any earlier result list.
			if (zipInput.getText().length() > 2) {
				progressBar.setVisibility(View.VISIBLE);
				Log.w("CityPreference", "onKey: " + event.getKeyCode());
				ServerConnection con = new ServerConnection(context);
				con.setPath("/android/zip2loc");
				con.addParam("zip", zipInput.getText().toString());
				con.setHandler(new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message message) {
						final Message msg = Message.obtain(message);
						handler.post(new Runnable() {

							@Override
							public void run() {
								progressBar.setVisibility(View.GONE);
								if (msg.what == 1) {
									listView.setVisibility(View.VISIBLE);
									try {
										JSONObject result = (JSONObject) msg.obj;
										// A successful lookup fills the list from the reply's
										// "list" array; each entry is a JSON object that the click
										// handler reads back.
										if (result.getBoolean("success")) {
											final JSONArray locArray = result.getJSONArray("list");
											CityZipAdapter adapter = new CityZipAdapter(context, locArray);
											listView.setAdapter(adapter);
											listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
												@Override
												public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
													// The picked entry's "geo_ort" and "plz" become city
													// and postal code, and its "geo_latitude" and
													// "geo_longitude" are sent as lat and lon in an
													// extended save.
													final JSONObject item = (JSONObject) listView.getItemAtPosition(i);
													try {
														// autosave and set the fields to the list item's location data
														saveButton.setEnabled(false);
														cancelButton.setEnabled(false);
														progressBar.setVisibility(View.GONE);
														listView.setVisibility(View.GONE);
														city = item.getString("geo_ort");
														cityInput.setText(city);
														zipCode = item.getString("plz");
														zipInput.setText(zipCode);
                                                        // The summary shows the picked place before the
                                                        // server has answered.
                                                        setSummary(formatLocation());

                                                        ServerConnection con = new ServerConnection(context);
														con.setPath("/android/preferences/basics");
														con.addParam("action", "save");
														con.addParam("type", "location_extended");
														con.addParam("plz", zipCode);
														con.addParam("city",city);
														con.addParam("lat",item.getString("geo_latitude"));
                                                        con.addParam("lon",item.getString("geo_longitude"));
														con.setHandler(new Handler(Looper.getMainLooper()) {
															@Override
															public void handleMessage(Message msg) {
																handleResponse(msg);
															}
														});
														con.execute();

													} catch (JSONException e) {
														e.printStackTrace();
														Toast.makeText(context,e.getMessage(),Toast.LENGTH_LONG).show();
														listView.setVisibility(View.GONE);
														saveButton.setEnabled(true);
														cancelButton.setEnabled(true);
														progressBar.setVisibility(View.GONE);
													}
												}
											});
											// Returning leaves the buttons as they are; nothing
											// more happens until the user picks an entry.
											return;
										} else {
											listView.setVisibility(View.GONE);
											saveButton.setEnabled(true);
											cancelButton.setEnabled(true);
											progressBar.setVisibility(View.GONE);
											Toast.makeText(context,result.getString("message"),Toast.LENGTH_LONG).show();
											return;
										}

									} catch (JSONException e) {
										e.printStackTrace();
										Toast.makeText(context,e.getMessage(),Toast.LENGTH_LONG).show();
										listView.setVisibility(View.GONE);
									}
								} else {
									// A status other than 1 hides the list and reports arg1 in a
									// toast.
									listView.setVisibility(View.GONE);
									Toast.makeText(context,"Status: "+msg.arg1,Toast.LENGTH_LONG).show();
								}
								saveButton.setEnabled(true);
								cancelButton.setEnabled(true);
								progressBar.setVisibility(View.GONE);
							}
						});
					}

				});
				con.execute();


			} else {
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
			}
			// Returning false leaves the key event unconsumed, so the field still handles it
			// normally.
			return false;
		}
	};
}
