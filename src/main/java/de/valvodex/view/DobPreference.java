/*
 * Edits a date of birth in a dialog with a date picker and saves it to the server. setDate seeds
 * the stored year, month and day. onBindDialogView shows them and wires the save button to send
 * the picked date, and handleResponse applies a successful reply to the summary. After one
 * successful change, or when setDate reports one, the dialog shows only a notice that the date
 * can't be changed again.
 */
package de.valvodex.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.net.ServerConnection;

import de.valvodex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DobPreference extends DialogPreference {

	private Context context;
	private DatePicker datePicker;
	/**
	 * month is zero-based as DatePicker uses it, so 0 is January.
	 */
	private int year, month, day;
	private ProgressBar progressBar;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Button saveButton, cancelButton;
	private TextView descriptionView;
	private boolean dateChanged;		// flag to reduce dialog content to a notice

	public DobPreference(Context context) {
		this(context, null);
	}

	public DobPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DobPreference(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, defStyle);
	}

	public DobPreference(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		this.context = context;
		setDialogLayoutResource(R.layout.dialog_dob);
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
									// Success takes the date from the picker, which holds the same
									// values the request sent.
									year = datePicker.getYear();
									month = datePicker.getMonth();
									day = datePicker.getDayOfMonth();
									setSummary(formatDate());
									// The dialog may have been cancelled meanwhile.
									if (getDialog() != null) getDialog().dismiss();
									// Setting the flag makes the next bind show only the notice.
									dateChanged = true;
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
	 * Adds one to the zero-based month for display, e.g. day 7, month 3, year 1990 give
	 * "7.4.1990".
	 */
	public String formatDate() {
		return day + "." + (month + 1) + "." + year;
	}

	/**
	 * Expects year, month and day separated by dashes, e.g. "1990-04-07" gives year 1990, month 3,
	 * day 7; fewer than three parts or a non-numeric part throws.
	 */
	public void setDate(String rawDate, boolean dateChanged) {
		String[] dateSplit = rawDate.split("-");
		year = Integer.parseInt(dateSplit[0]);
		month = Integer.parseInt(dateSplit[1]) - 1;
		day = Integer.parseInt(dateSplit[2]);
		this.dateChanged = dateChanged;
	}

	@Override
	protected void onBindDialogView(View view) {
		descriptionView = view.findViewById(R.id.tv_dob_description);
		datePicker = view.findViewById(R.id.dp_dob);
		progressBar = view.findViewById(R.id.pb_dialog);
		saveButton = view.findViewById(R.id.btn_dialog_save);
		cancelButton = view.findViewById(R.id.btn_dialog_cancel);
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
				con.addParam("type", "dob");
				con.addIntParam("year", datePicker.getYear());
				// The server gets a one-based month, while the picker's month is zero-based.
				con.addIntParam("month", datePicker.getMonth() + 1);
				con.addIntParam("day", datePicker.getDayOfMonth());
				con.execute();
				progressBar.setVisibility(View.VISIBLE);
				saveButton.setEnabled(false);
			}
		});
		// Shows the stored date; without a prior setDate all three fields are still 0.
		datePicker.updateDate(year, month, day);
		// A changed date hides the picker and the save button and replaces the description with a
		// notice that the birth date was already changed and can't be changed again.
		if (this.dateChanged){
			datePicker.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
			descriptionView.setText("Du hast dein Geburtsdatum bereits geändert. Eine erneute Ändung ist nicht möglich.");

		}
		super.onBindDialogView(view);
	}

}
