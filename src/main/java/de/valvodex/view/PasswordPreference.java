/*
 * A settings entry that opens a dialog for changing the account password. onBindDialogView wires
 * up the fields, and Save sends the old password and the new one twice through a ServerConnection.
 * While the request runs, the progress bar shows and Save is disabled. The reply reaches
 * handleResult through a main-looper handler; handleResult either dismisses the dialog on success
 * or shows a toast and restores the buttons. The view fields are set only in onBindDialogView, so
 * handleResult relies on the dialog having been bound.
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
import android.widget.Toast;

import app.net.ServerConnection;

import de.valvodex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordPreference extends DialogPreference {
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept for the toasts and for building each ServerConnection.
     */
    private Context context;
    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmPassword;
    private ProgressBar progressBar;
    private Button cancelButton;
    private Button saveButton;

    public PasswordPreference(Context context) {
        this(context, null);
    }

    public PasswordPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PasswordPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, defStyleAttr);
    }

    /**
     * Every shorter constructor ends here; the layout set here supplies the ids that
     * onBindDialogView looks up.
     */
    public PasswordPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        setDialogLayoutResource(R.layout.dialog_password);
    }

    /**
     * Runs on the main looper, so the toasts and view updates stay on the UI thread. The runnable
     * reads a copy of the message, as a handler's message is recycled once it was handled.
     */
    private void handleResult(Message message) {
        final Message msg = Message.obtain(message);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast;

                // A what of 1 carries a JSONObject reply with "success" and, on failure,
                // "message". Any other what is shown as a status toast using arg1.
                if (msg.what == 1) {
                    JSONObject obj = (JSONObject) msg.obj;
                    try {
                        if (obj.getBoolean("success")) {
                            // On success the dismiss is posted again and runs after this runnable,
                            // unless the dialog was cancelled meanwhile. The return skips
                            // re-enabling save, because the dialog closes.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getDialog() != null) getDialog().dismiss();
                                }
                            });
                            return;
                        } else {
                            // On a refused change the server's message is shown and Save is
                            // re-enabled so the user can correct the input and retry.
                            Toast.makeText(context, obj.getString("message"), Toast.LENGTH_LONG).show();
                            saveButton.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            return;
                        }
                    } catch (JSONException e) {
                        // A missing key or wrong type ends here and falls through to the shared
                        // toast and button reset below.
                        e.printStackTrace();
                        toast = Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG);
                    }
                } else {
                    toast = Toast.makeText(context, "Status: " + msg.arg1, Toast.LENGTH_LONG);
                }

                toast.show();
                saveButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Always the same six asterisks, whatever the stored password.
     */
    public String getMask() {
        return "******";
    }

    @Override
    protected void onBindDialogView(View view) {
        oldPassword = view.findViewById(R.id.edt_dialog_pass_old);
        newPassword = view.findViewById(R.id.edt_dialog_pass_new1);
        confirmPassword = view.findViewById(R.id.edt_dialog_pass_new2);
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
                // Each click builds a new connection with its own handler, which forwards the
                // reply to handleResult.
                ServerConnection server = new ServerConnection(context);

                server.setHandler(new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        handleResult(msg);
                    }
                });

                server.setPath("/android/preferences/basics");
                server.addParam("action", "save");
                server.addParam("type", "password");
                server.addParam("old", oldPassword.getText().toString());
                server.addParam("pass", newPassword.getText().toString());
                // Both new-password entries are sent as typed; they are not compared in this
                // class.
                server.addParam("pass2", confirmPassword.getText().toString());
                server.execute(new String[0]);
                // Disabling Save keeps a second click from sending another request until
                // handleResult re-enables it or the dialog closes.
                progressBar.setVisibility(View.VISIBLE);
                saveButton.setEnabled(false);
            }
        });
        super.onBindDialogView(view);
    }
}
