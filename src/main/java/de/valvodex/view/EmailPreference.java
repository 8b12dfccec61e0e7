/*
 * Shows the account's email address in a dialog, along with any pending or confirmed change, and
 * sends a new address to the server. setEmail and setNewMail seed the state, formatEmail turns it
 * into the summary, and onBindDialogView chooses the description and the prefilled address from
 * it. A successful save reads email, newmail and newmail_conf from the server's reply, so the
 * summary reflects the server's answer instead of the typed text.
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
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.net.ServerConnection;

import de.valvodex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailPreference extends DialogPreference {
	private Context context;
	private EditText emailInput;
	private String email;
    /**
     * Address of a change; null or empty means no change is known.
     */
    private String newMail = null;
    /**
     * True only when the reply's newmail_conf is "1" or setNewMail passes true.
     */
    private boolean newMailConfirmed;
	private ProgressBar progressBar;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Button saveButton, cancelButton;
    private TextView descriptionView;

	public EmailPreference(Context context) {
		this(context, null);
	}

	public EmailPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EmailPreference(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, defStyle);
	}

	public EmailPreference(Context context, AttributeSet attrs, int defStyle,
						  int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		this.context = context;
		setDialogLayoutResource(R.layout.dialog_email);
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
                Toast toast;
				if (msg.what == 1) {
					JSONObject result = (JSONObject) msg.obj;
					try {
						if (result.getBoolean("success")) {
                            email = result.getString("email");
                            newMail = result.getString("newmail");
                            // Only the exact string "1" counts as confirmed; any other value
                            // leaves the change pending.
                            newMailConfirmed = result.getString("newmail_conf").equals("1")?true:false;
                            handler.post(new Runnable() {
								@Override
								public void run() {

									setSummary(formatEmail());
									// The dialog may have been cancelled meanwhile.
									if (getDialog() != null) getDialog().dismiss();
								}
							});
                            return;
						} else {
                            // Each failure path assigns toast, so the single show below covers all
                            // of them.
                            toast = Toast.makeText(context, result.getString("message"), Toast.LENGTH_LONG);
						}
					} catch (JSONException e) {
						e.printStackTrace();
                        toast = Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG);
					}
				}else{
                    toast = Toast.makeText(context, "Status: "+msg.arg1, Toast.LENGTH_LONG);
				}
                toast.show();
				saveButton.setEnabled(true);
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Three cases: a null or empty newMail gives the plain address; an unconfirmed one gives
	 * newMail marked as awaiting verification; a confirmed one gives email marked as change
	 * confirmed.
	 */
	public String formatEmail() {
        if (newMail == null || newMail.equals(""))
            return email;
        else if (!newMailConfirmed)
            return newMail + " (Prüfung ausstehend)";
        else
            return email + " (Änderung bestätigt)";
	}

	public void setEmail(String email) {
		this.email = email;
	}

    public void setNewMail(String newMail, boolean newMailConfirmed) {
        this.newMail = newMail;
        this.newMailConfirmed = newMailConfirmed;
    }

	@Override
	protected void onBindDialogView(View view) {
        descriptionView = view.findViewById(R.id.tv_email_description);
		emailInput = view.findViewById(R.id.edt_email);
		progressBar = view.findViewById(R.id.pb_cityzip);
		saveButton = view.findViewById(R.id.btn_email_save);
		cancelButton = view.findViewById(R.id.btn_email_cancel);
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
				con.addParam("type", "email");
				con.addParam("email", emailInput.getText().toString());
				con.execute();
				progressBar.setVisibility(View.VISIBLE);
				saveButton.setEnabled(false);
			}
		});
		emailInput.setText(email);
        // Only null counts as no change here, so an empty newMail takes the branches below, unlike
        // in formatEmail.
        if (newMail == null) {
            descriptionView.setText("Trage hier deine neue Email-Adresse ein!");
        } else {
            if (!newMailConfirmed) {
                // An unconfirmed change prefills the pending address instead and asks the user to
                // check their inbox.
                emailInput.setText(newMail);
                descriptionView.setText("Deine neue Email-Adresse wurde noch nicht bestätigt. Bitte überprüfe deinen Email-Posteingang!");
            } else {
                // A confirmed change keeps the current address prefilled and states that newMail
                // is no longer valid.
                descriptionView.setText("Deine Email-Adresse wurde vor kurzem geändert. " + newMail + " ist nicht mehr gültig.");
            }
        }
		super.onBindDialogView(view);
	}

}
