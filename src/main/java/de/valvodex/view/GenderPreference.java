/*
 * Lets the user pick male or female from a two-item spinner in a dialog and saves the choice to
 * the server as "m" or "w". setGender seeds the code and a flag. onBindDialogView fills the
 * spinner, selects the stored code and wires saving, and handleResponse updates the summary after
 * a successful reply. Once a change has succeeded, or the flag was passed in as true, the dialog
 * shows only a notice that it can't be changed again.
 */
package de.valvodex.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.net.ServerConnection;

import de.valvodex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GenderPreference extends DialogPreference {
	private Context context;
	private Spinner genderSpinner;
	private ProgressBar progressBar;
	/**
	 * Holds "m" or "w"; setGender must set it before the dialog binds, since selectGender and
	 * getGenderLabel call equals on it.
	 */
	private String gender;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Button saveButton, cancelButton;
	private TextView descriptionView;
	private boolean genderChanged;	

	public GenderPreference(Context context) {
		this(context, null);
	}

	public GenderPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GenderPreference(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, defStyle);
	}

	public GenderPreference(Context context, AttributeSet attrs, int defStyle,
						   int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		this.context = context;
		setDialogLayoutResource(R.layout.dialog_gender);
	}

	private String getSelectedGender(){
		return genderCodeAt(genderSpinner.getSelectedItemPosition());
	}

	/**
	 * Position 0 maps to "m" and every other position to "w", matching the item order set up in
	 * onBindDialogView.
	 */
	private String genderCodeAt(int position) {
		return position == 0 ? "m":"w";
	}

	/**
	 * what == 1 carries the JSON reply in obj; any other value is shown as a status toast with
	 * arg1.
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
							handler.post(new Runnable() {
								@Override
								public void run() {
									// The stored code is read from the spinner, which still holds
									// the value that was sent.
									gender = getSelectedGender();
                                    setSummary(getGenderLabel());
                                    // The dialog may have been cancelled meanwhile.
                                    if (getDialog() != null) getDialog().dismiss();
                                    // Setting the flag makes the next bind show only the notice.
                                    genderChanged = true;
								}
							});
							return;
						} else {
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
				} else {
					Toast.makeText(context, "Status: " + msg.arg1,
							Toast.LENGTH_LONG).show();
				}
				saveButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * "m" selects item 0; any other code selects item 1.
	 */
	private void selectGender(String gender){
		genderSpinner.setSelection(gender.equals("m") ? 0 : 1);
	}

	/**
	 * "m" gives the male label and any other code the female one, e.g. "w" gives "weiblich".
	 */
	public String getGenderLabel() {
		return gender.equals("m") ? "männlich" : "weiblich";
	}

	public void setGender(String gender, boolean genderChanged) {
		this.gender = gender;
		this.genderChanged = genderChanged;
	}

	@Override
	protected void onBindDialogView(View view) {
        descriptionView = view.findViewById(R.id.tv_gender_description);
        genderSpinner = view.findViewById(R.id.spn_gender);
		progressBar = view.findViewById(R.id.pb_dialog);
		saveButton = view.findViewById(R.id.btn_dialog_save);
		cancelButton = view.findViewById(R.id.btn_dialog_cancel);

		// The order must match genderCodeAt and selectGender: index 0 is male, index 1 female.
		String[] items = {"männlich", "weiblich"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderSpinner.setAdapter(adapter);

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
				con.addParam("type", "gender");
				con.addParam("gender", getSelectedGender());
				con.execute();
				progressBar.setVisibility(View.VISIBLE);
				// The disabled button ignores further taps until handleResponse re-enables it on
				// failure.
				saveButton.setEnabled(false);
			}
		});
		selectGender(gender);
        // A changed gender hides the spinner and the save button and replaces the description with
        // a notice that it was already changed and can't be changed again.
        if (genderChanged){
            genderSpinner.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            descriptionView.setText("Du hast dein Geschlecht bereits geändert. Eine erneute Ändung ist nicht möglich.");
        }
        super.onBindDialogView(view);
	}

}
