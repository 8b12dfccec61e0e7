/*
 * Drives a sign-up form that collects gender, email, birthday, nick, name, password, home town,
 * captcha and two consent boxes, checks them locally and posts them through ServerConnection.
 * Email and nick are sent for a server check when they lose focus. Both that check and the final
 * submission report per-field results through showFieldResults, which marks labels and fields. The
 * home town is picked in a dialog that looks up zip codes while typing and stores zip, city and
 * coordinates in fields that attemptRegister later sends. The single dialog field holds whichever
 * dialog was created last. onCreate wires the listeners, caps the birthday at eighteen years ago
 * and fetches the captcha image.
 */
package de.valvodex.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import app.net.ImageLoader;
import app.net.ServerConnection;

import app.chat2.CityZipAdapter;
import app.chat2.HtmlHelper;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form views looked up in onCreate, plus the chosen place (zipCode, city, latitude,
 * longitude), which only the town dialog writes and attemptRegister reads.
 */
public class RegisterActivity extends AppCompatActivity {

    private ToggleButton maleToggle;
    private ToggleButton femaleToggle;
    private AutoCompleteTextView emailField;
    private TextView emailLabel;
    private DatePicker birthdayPicker;
    private TextView birthdayLabel;
    private AutoCompleteTextView nickField;
    private TextView nickLabel;
    private AutoCompleteTextView nameField;
    private EditText passwordField;
    private TextView passwordLabel;
    private EditText zipField;
    private EditText captchaField;
    private ImageView captchaImage;
    private TextView captchaLabel;
    private CheckBox privacyCheckBox;
    private TextView privacyLink;
    private CheckBox nubsCheckBox;
    private TextView nubsLink;
    private Button confirmButton;
    private View formView;
    private View progressBar;
    private TextView progressText;
    private TextView alternateLink;
    /**
     * Set only by the town dialog, either from a picked list entry or from its save button. If it
     * is null or empty, attemptRegister rejects the zip field even when zipField shows text.
     */
    private String zipCode;
    private String city;
    /**
     * Filled only when a list entry is picked. The save button leaves latitude and longitude at
     * their last value, which is null until an entry has been chosen.
     */
    private String latitude;
    private String longitude;
    /**
     * Shared by the town, page and success dialogs. Each one overwrites it, so later dismiss and
     * setMessage calls reach the most recently created dialog.
     */
    private AlertDialog dialog;

    /**
     * Makes the two toggles behave like a radio pair: checking one unchecks the other. Unchecking
     * a toggle leaves both off, which attemptRegister then reports as a missing selection.
     */
    private View.OnClickListener genderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.registerToggleMale) {
                if(!((ToggleButton)v).isChecked()) {
                    return;
                }
                femaleToggle.setChecked(false);
                return;
            }
            if(v.getId() == R.id.registerToggleFemale) {
                if(!((ToggleButton)v).isChecked()) {
                    return;
                }
                maleToggle.setChecked(false);
            }
        }
    };

    /**
     * Runs when the email or nick field gains or loses focus. Empty input is skipped, and a
     * malformed email or a nick under three characters only raises a toast; any other value goes
     * to checkField for a server lookup.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            String value;

            switch(v.getId()) {
                case R.id.registerEdtEmail:
                    // Acting only on focus loss means the check runs once, after the user leaves
                    // the field, rather than on entry.
                    if(hasFocus) {
                        return;
                    }
                    value = emailField.getText().toString();
                    if(value.isEmpty()) {
                        return;
                    }
                    if(!isValidEmail(value)) {
                        showToast("Email-Adresse ungültig");
                        return;
                    }
                    checkField("email", value);
                    break;
                case R.id.registerEdtNick:
                    if(hasFocus) {
                        return;
                    }
                    value = nickField.getText().toString();
                    if(value.isEmpty()) {
                        return;
                    }
                    if(value.length() < 3) {
                        showToast("Nick zu kurz! Mindestens 3 Zeichen");
                        return;
                    }
                    checkField("nick", value);
                    break;
            }
        }
    };

    /**
     * Posts through runOnUiThread so handler callbacks and other threads can call it, and uses the
     * application context with the long duration.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Validates the form and submits only when no check failed. Each failing check sets an error
     * and overwrites focusView, so focus lands on the last failing field in this order. For
     * example, an empty email plus an unchecked privacy box ends with focus on the privacy box.
     */
    private void attemptRegister() {
        emailField.setError(null);
        emailLabel.setText("");
        passwordField.setError(null);
        passwordLabel.setText("");
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        String nick = nickField.getText().toString();
        String name = nameField.getText().toString();
        String sZip = zipField.getText().toString();
        String captcha = captchaField.getText().toString();
        View focusView = null;
        boolean cancel = false;
        // An empty password skips this check entirely. Only a non-empty password of five
        // characters or fewer is flagged, since isPasswordValid needs more than four.
        if(!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            passwordField.setError(this.getString(R.string.error_invalid_password));
            focusView = this.passwordField;
            cancel = true;
        }

        if(TextUtils.isEmpty(email)) {
            emailField.setError(this.getString(R.string.error_field_required));
            focusView = this.emailField;
            cancel = true;
        } else if(!this.isEmailLike(email)) {
            emailField.setError(this.getString(R.string.error_invalid_email));
            focusView = this.emailField;
            cancel = true;
        }

        // The error is set on both toggles, and focus moves to the male toggle.
        if(!this.maleToggle.isChecked() && !this.femaleToggle.isChecked()) {
            this.femaleToggle.setError(this.getString(R.string.error_select_required));
            this.maleToggle.setError(this.getString(R.string.error_select_required));
            focusView = this.maleToggle;
            cancel = true;
        }

        // Uses the same three-character minimum for the nick as the focus check does.
        if(TextUtils.isEmpty(nick)) {
            nickField.setError(this.getString(R.string.error_field_required));
            focusView = this.nickField;
            cancel = true;
        } else if(nick.length() < 3) {
            nickField.setError(this.getString(R.string.error_field_short));
            focusView = this.nickField;
            cancel = true;
        }

        if(TextUtils.isEmpty(name)) {
            nameField.setError(this.getString(R.string.error_field_required));
            focusView = this.nameField;
            cancel = true;
        }

        if(TextUtils.isEmpty(captcha)) {
            captchaField.setError(this.getString(R.string.error_field_required));
            focusView = this.captchaField;
            cancel = true;
        }

        // Text in the field is not enough on its own: the zipCode and city stored by the town
        // dialog must also be non-empty, or the field is marked invalid.
        if(TextUtils.isEmpty(sZip)) {
            zipField.setError(this.getString(R.string.error_field_required));
            focusView = this.zipField;
            cancel = true;
        } else if(TextUtils.isEmpty(zipCode) || TextUtils.isEmpty(city)) {
            zipField.setError(this.getString(R.string.error_field_invalid));
            focusView = this.zipField;
            cancel = true;
        }

        if(!privacyCheckBox.isChecked()) {
            privacyCheckBox.setError(this.getString(R.string.error_field_required));
            focusView = this.privacyCheckBox;
            cancel = true;
        }

        // The terms box is checked last, so when it fails it takes focus over every earlier
        // failure.
        if(!nubsCheckBox.isChecked()) {
            nubsCheckBox.setError(this.getString(R.string.error_field_required));
            focusView = this.nubsCheckBox;
            cancel = true;
        }

        // focusView is non-null here, because each branch that sets cancel also assigns it.
        if(cancel) {
            focusView.requestFocus();
        }
        else {
            // Show a progress spinner, and kick off a background task to
            // perform the registration.
            showProgress(true, "Daten werden übertragen");

            // Zip, city and coordinates come from the fields set by the town dialog, not from
            // zipField's text. lat and lon may still be null if the town was saved by hand instead
            // of being picked from the list.
            ServerConnection serverConnection = new ServerConnection(this.getApplication());
            serverConnection.setPath("/android/register/do");
            serverConnection.addParam("email", emailField.getText().toString());
            serverConnection.addParam("nick", nickField.getText().toString());
            serverConnection.addParam("name", nameField.getText().toString());
            serverConnection.addParam("zip", zipCode);
            serverConnection.addParam("city", city);
            serverConnection.addParam("lat", latitude);
            serverConnection.addParam("lon", longitude);
            // DatePicker months are zero-based and the server takes them one-based; nothing is
            // padded, so 15 March 2000 is sent as "2000-3-15" and 5 January 2001 as "2001-1-5".
            serverConnection.addParam("dob", birthdayPicker.getYear()+"-"+(birthdayPicker.getMonth()+1)+"-"+birthdayPicker.getDayOfMonth());
            serverConnection.addParam("pass", passwordField.getText().toString());
            serverConnection.addParam("cap", captchaField.getText().toString());
            // Anything other than the female toggle being checked sends "m"; the validation above
            // ensures that one toggle is on.
            serverConnection.addParam("gender", femaleToggle.isChecked() ? "w" : "m");
            serverConnection.setHandler(registerHandler);
            serverConnection.execute();
        }
    }

    /**
     * Sends a single key/value pair to the check path. The reply goes to checkHandler, which
     * passes its per-field results to showFieldResults.
     */
    private void checkField(String key, String value) {
        ServerConnection serverConnection = new ServerConnection(getApplication());
        serverConnection.setPath("/android/register/check");
        serverConnection.addParam(key, value);
        serverConnection.setHandler(checkHandler);
        serverConnection.execute();
    }

    /**
     * Grades the password on five levels, trying the strictest pattern first. Six characters or
     * fewer is level 0. Level 4 needs ten or more characters with a digit, a lower and an upper
     * case letter, one of the listed symbols and no whitespace. Level 3 drops the symbol and needs
     * eight characters. Level 2 needs eight characters with two of the three classes, and anything
     * else over six is level 1. For example, "Abcdefg1" reaches level 3, and "abcdefg" is level 1.
     */
    private void updatePasswordStrength(String password) {
        final String strength;
        if(password.length() > 6) {
            if(password.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%^&+=µ?ß!*\\-])(?=\\S+$).{10,}$")) {
                Log.i("RegisterActivity", "Strength: 4");
                strength = "Passwortstärke: <font color=\"#0BBB01\">sehr sicher</font>";
            }
            else if(password.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{8,}$")) {
                Log.i("RegisterActivity", "Strength: 3");
                strength = "Passwortstärke: <font color=\"#A0C401\">sicher</font>";
            }
            else if(password.matches("^(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{8,}$") ||
                    password.matches("^(?=.*[0-9])(?=.*[a-z])(?=\\S+$).{8,}$") ||
                    password.matches("^(?=.*[0-9])(?=.*[A-Z])(?=\\S+$).{8,}$")) {
                Log.i("RegisterActivity", "Strength: 2");
                strength = "Passwortstärke: <font color=\"#CEB302\">gut</font>";
            }
            else {
                Log.i("RegisterActivity", "Strength: 1");
                strength = "Passwortstärke: <font color=\"#EF9402\">unsicher</font>";
            }
        }
        else {
            Log.i("RegisterActivity", "Strength: 0");
            strength = "Passwortstärke: <font color=\"#ED0303\">absolut unsicher</font>";
        }

        // The strength text carries font colour markup that goes through HtmlHelper before
        // display. runOnUiThread keeps the label update on the main thread whichever thread calls
        // this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                passwordLabel.setText(HtmlHelper.htmlToSpanned(strength));
            }
        });
    }

    /**
     * Bound to the main looper. A what of 1 is treated as a parsed JSON reply whose elements
     * object maps field keys to results. Any other what shows arg1 in a toast.
     */
    private Handler checkHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            if(inputMessage.what == 1) {
                JSONObject jsonObject = (JSONObject)inputMessage.obj;
                try {
                    JSONObject data = jsonObject.getJSONObject("elements");
                    showFieldResults(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("Fehler: "+e.getMessage());
                }
            }
            else {
                showToast("Fehler "+inputMessage.arg1);
            }
        }
    };
    /**
     * Handles the submit reply. When what is 1 and success is true, it hides the progress views
     * and shows a dialog asking the user to confirm the email; that dialog's button closes the
     * activity. When success is false, it marks the failing fields and brings the form back. A
     * reply missing the expected keys hides the spinner and toasts the JSON error.
     */
    private Handler registerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            Log.i("RegisterActivity", inputMessage.toString());
            if(inputMessage.what == 1) {
                JSONObject jsonObject = (JSONObject)inputMessage.obj;
                try {
                    Runnable next;
                    if(jsonObject.getBoolean("success")) {
                        next = new Runnable() {
                            @Override
                            public void run() {
                                // Closes any dialog still held from earlier, such as the town or
                                // page dialog, before the confirmation replaces it in the shared
                                // field.
                                if(dialog != null) {
                                    dialog.dismiss();
                                }
                                progressBar.setVisibility(View.GONE);
                                progressText.setVisibility(View.GONE);
                                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                                builder.setTitle("Registrierung vollständig");
                                builder.setMessage("Es wurde eine Email an deine hinterlegte Email-Adresse '"+emailField.getText()+"' gesendet. Bitte bestätige zunächst diese Email um deinen Account nutzen zu können!");
                                builder.setPositiveButton("Schließen", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Dismisses through the activity field, which at this
                                        // point holds this confirmation dialog, then finishes the
                                        // activity.
                                        RegisterActivity.this.dialog.dismiss();
                                        RegisterActivity.this.finish();
                                    }
                                });
                                RegisterActivity.this.dialog = builder.create();
                                RegisterActivity.this.dialog.show();
                            }
                        };
                    }
                    else {
                        // Field results are applied before the form returns; showFieldResults
                        // posts its own view updates to the UI thread.
                        JSONObject data = jsonObject.getJSONObject("elements");
                        showFieldResults(data);
                        next = new Runnable() {
                            @Override
                            public void run() {
                                showProgress(false, null);
                            }
                        };
                    }
                    RegisterActivity.this.runOnUiThread(next);
                    return;
                } catch (JSONException e) {
                    showProgress(false, null);
                    showToast(e.getMessage());
                    return;
                }
            }
            // The request failed: the form comes back so the user can submit again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress(false, null);
                }
            });
            // obj is shown via toString, so a failed request is expected to carry a non-null obj.
            showToast(inputMessage.obj.toString());
        }
    };

    /**
     * Walks the keys of the results object. Each value must be an object with a boolean success
     * and, when success is false, a message string; otherwise a JSONException stops the loop. The
     * keys email, nick and cap map to their label and field; other keys have no view, so their
     * success is ignored and their failure message becomes a toast. A failure writes the message
     * in red to the label, sets it as the field error and moves focus there, so with several
     * failures focus ends on the last one processed.
     */
    private void showFieldResults(JSONObject results) throws JSONException {
        Iterator<?> iterator = results.keys();
        while(iterator.hasNext()) {
            // label and field are final so the posted runnables can capture them. They are both
            // null together for unmapped keys, which is why field is used only after label has
            // been checked.
            final TextView label;
            final EditText field;
            final String key = iterator.next().toString();
            JSONObject fieldResult = results.getJSONObject(key);
            Log.w("RegisterActivity", fieldResult.toString());
            switch(key) {
                case "email":
                    label = emailLabel;
                    field = emailField;
                    break;
                case "nick":
                    label = nickLabel;
                    field = nickField;
                    break;
                case "cap":
                    label = captchaLabel;
                    field = captchaField;
                    break;
                default:
                    label = null;
                    field = null;
            }
            if(fieldResult.getBoolean("success")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(label != null) {
                            label.setText(HtmlHelper.htmlToSpanned("<font color=\"green\">OK</font>"));
                        }
                    }
                });
            }
            else {
                final String message = fieldResult.getString("message");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(label != null) {
                            label.setText(HtmlHelper.htmlToSpanned("<font color=\"red\">"+message+"</font>"));
                            field.setError(message);
                            field.requestFocus();
                        }
                        else {
                            showToast(message);
                        }
                    }
                });
            }
        }
    }

    /**
     * Accepts any string that contains an @; attemptRegister uses it as a looser test than
     * isValidEmail.
     */
    private boolean isEmailLike(String email) {
        return email.contains("@");
    }

    /**
     * Requires more than four characters, so "abcde" passes and "abcd" fails.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

    /**
     * Matches against the platform email pattern; null or empty input returns false before
     * matching.
     */
    private boolean isValidEmail(CharSequence target) {
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    /**
     * Opens a placeholder dialog in the shared dialog field, then fetches the page at path and
     * replaces the message with the reply. The handler reads the dialog field when it runs, not
     * necessarily the dialog created here.
     */
    private void showPageDialog(final String path) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                builder.setMessage("lade... bitte warten!");
                builder.setNegativeButton("schließen", null);
                dialog = builder.create();
                dialog.show();
                ServerConnection serverConnection = new ServerConnection(RegisterActivity.this);
                // Unlike the other requests in this class, this one sets plain response mode, and
                // the handler renders obj's text as markup instead of reading JSON keys.
                serverConnection.setPlainResponse(true);
                serverConnection.setPath(path);
                serverConnection.setHandler(new Handler(getMainLooper()) {
                    @Override
                    public void handleMessage(final Message inputMessage) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.setMessage(HtmlHelper.htmlToSpanned(inputMessage.obj.toString()));
                            }
                        });
                        super.handleMessage(inputMessage);
                    }
                });
                serverConnection.execute();
            }
        });
    }

    /**
     * Swaps the form for the spinner and message when show is true, and back when it is false. On
     * API 13 and above it also fades alpha over the platform's short animation time and sets
     * visibility again when the fade ends. Visibility is set before the fade as well, so the form
     * disappears at once and only fades when coming back.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show, String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            formView.setVisibility(show ? View.GONE : View.VISIBLE);
            formView.animate().setDuration(shortAnimTime).alpha(
                  show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            progressText.setVisibility(show ? View.VISIBLE : View.GONE);
            // message is null when hiding, and TextView treats a null text as empty, which clears
            // the text.
            progressText.setText(message);
            progressBar.animate().setDuration(shortAnimTime).alpha(
                  show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
            progressText.setVisibility(show ? View.VISIBLE : View.GONE);
            progressText.setText(message);
        }
    }

    /**
     * Builds the town picker. Typing more than two characters in its zip box sends a lookup to the
     * zip-to-location path and lists the matching places; picking one stores city, zip and
     * coordinates and fills zipField. The save button instead stores whatever was typed in the two
     * boxes, without coordinates, and cancel only closes the dialog.
     */
    private void showCityZipDialog() {
        View rootView = getLayoutInflater().inflate(R.layout.dialog_cityzip, null);
        final EditText zipEdit = rootView.findViewById(R.id.edt_zip);
        final EditText cityEdit = rootView.findViewById(R.id.edt_city);
        final ProgressBar bar = rootView.findViewById(R.id.pb_cityzip);
        final ListView list = rootView.findViewById(R.id.lv_cityzip_list);
        Button buttonSave = rootView.findViewById(R.id.btn_cityzip_save);
        Button buttonCancel = rootView.findViewById(R.id.btn_cityzip_cancel);

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                city = cityEdit.getText().toString();
                zipCode = zipEdit.getText().toString();
                zipField.setText(zipCode+" "+city);
                dialog.dismiss();
            }
        });

        zipEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Each keystroke past two characters starts a new request. Typing 1, 0, 1, 1 sends
                // "101" and then "1011", and whichever reply is handled last sets the list.
                if(s.length() > 2) {
                    bar.setVisibility(View.VISIBLE);
                    ServerConnection serverConnection = new ServerConnection(RegisterActivity.this);
                    serverConnection.setPath("/android/zip2loc");
                    serverConnection.addParam("zip", s.toString());
                    serverConnection.setHandler(new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(final Message inputMessage) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    bar.setVisibility(View.GONE);
                                    if(inputMessage.what == 1) {
                                        list.setVisibility(View.VISIBLE);
                                        try {
                                            JSONObject jsonObject = (JSONObject) inputMessage.obj;
                                            if(jsonObject.getBoolean("success")) {
                                                JSONArray responseList = jsonObject.getJSONArray("list");
                                                CityZipAdapter cityZipAdapter = new CityZipAdapter(RegisterActivity.this, responseList);
                                                list.setAdapter(cityZipAdapter);
                                                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                    @Override
                                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                        // Items are read back as JSONObjects with geo_ort,
                                                        // plz, geo_latitude and geo_longitude keys. The keys
                                                        // are read in order, so a missing key leaves the
                                                        // earlier ones already stored and shows the error
                                                        // instead.
                                                        JSONObject place = (JSONObject) list.getItemAtPosition(position);
                                                        try {
                                                            bar.setVisibility(View.GONE);
                                                            list.setVisibility(View.GONE);
                                                            city = place.getString("geo_ort");
                                                            zipCode = place.getString("plz");
                                                            latitude = place.getString("geo_latitude");
                                                            longitude = place.getString("geo_longitude");
                                                            dialog.dismiss();
                                                            zipField.setText(zipCode+" "+city);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            Toast.makeText(RegisterActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                                            list.setVisibility(View.GONE);
                                                        }
                                                    }
                                                });
                                            }
                                            else {
                                                list.setVisibility(View.GONE);
                                                bar.setVisibility(View.GONE);
                                                Toast.makeText(RegisterActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(RegisterActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                            list.setVisibility(View.GONE);
                                        }
                                    }
                                    else {
                                        list.setVisibility(View.GONE);
                                        Toast.makeText(RegisterActivity.this, "Status: "+inputMessage.arg1, Toast.LENGTH_LONG).show();
                                    }
                                    // Hides the bar on every path, including the error branches.
                                    bar.setVisibility(View.GONE);
                                }
                            });
                        }
                    });
                    serverConnection.execute();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The dialog is assigned to the field here, before any button or list click can arrive, so
        // the listeners above find it when they dismiss.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Wohnort");
        builder.setView(rootView);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Looks up the views and attaches the listeners, then starts the optional background image
     * load and the captcha request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        maleToggle = findViewById(R.id.registerToggleMale);
        femaleToggle = findViewById(R.id.registerToggleFemale);
        TextView registerTvGender = findViewById(R.id.registerTvGender);
        emailField = findViewById(R.id.registerEdtEmail);
        emailLabel = findViewById(R.id.registerTvEmail);
        birthdayPicker = findViewById(R.id.registerDateBday);
        birthdayLabel = findViewById(R.id.registerTvBday);
        nickField = findViewById(R.id.registerEdtNick);
        nickLabel = findViewById(R.id.registerTvNick);
        nameField = findViewById(R.id.registerEdtName);
        TextView registerTvName = findViewById(R.id.registerTvName);
        passwordField = findViewById(R.id.registerEdtPass);
        passwordLabel = findViewById(R.id.registerTvPass);
        zipField = findViewById(R.id.registerEdtZip);
        TextView registerTvZip = findViewById(R.id.registerTvZip);
        captchaField = findViewById(R.id.registerEdtCaptcha);
        captchaImage = findViewById(R.id.registerIvCaptcha);
        captchaLabel = findViewById(R.id.registerTvCaptcha);

        nubsCheckBox = findViewById(R.id.registerChkNubs);
        nubsLink = findViewById(R.id.registerTvNubs);
        privacyCheckBox = findViewById(R.id.registerChkPrivacy);
        privacyLink = findViewById(R.id.registerTvPrivacy);
        confirmButton = findViewById(R.id.registerBtnConfirm);
        formView = findViewById(R.id.registerForm);
        progressBar = findViewById(R.id.registerPb);
        progressText = findViewById(R.id.registerTvProgress);
        alternateLink = findViewById(R.id.tvAlternate);

        // The privacy and terms links both show their page in the shared text dialog through
        // showPageDialog.
        privacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPageDialog("/internal/privacynomodal?nocontrol=1&target=plain");
            }
        });

        nubsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPageDialog("/register/nubsnomodal?nocontrol=1&target=plain");
            }
        });

        // Starts WebActivity with an alternative registration page, the register title and a back
        // action as extras.
        alternateLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webIntent = new Intent(RegisterActivity.this, WebActivity.class);
                webIntent.putExtra("uri", "https://www.app-host.example/lp/registerAndroidAlternative?nocontrol=1");
                webIntent.putExtra("title", getString(R.string.action_register));
                webIntent.putExtra("backaction", "login");
                startActivity(webIntent);
            }
        });

        maleToggle.setOnClickListener(genderClickListener);
        femaleToggle.setOnClickListener(genderClickListener);
        emailField.setOnFocusChangeListener(focusListener);

        // The calendar is moved back eighteen years and serves both as the picker's start date
        // and, further down, as its maximum, so no later birthday can be chosen.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -18);
        birthdayPicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Age in whole years: the millisecond gap is divided down to whole days by long
                // division and then by 365.25. A birthday 20 years and 1 day ago gives 7306 days;
                // 7306 / 365.25 ≈ 20.003, which floors to 20.
                Calendar chosenDate = Calendar.getInstance();
                chosenDate.set(view.getYear(), view.getMonth(), view.getDayOfMonth());
                Calendar current = Calendar.getInstance();
                int diff = (int) Math.floor((current.getTimeInMillis() - chosenDate.getTimeInMillis()) / 1000L / 60L / 60L / 24L / 365.25);
                birthdayLabel.setText(diff+" Jahre");
            }
        });

        birthdayPicker.setMaxDate(calendar.getTimeInMillis());
        nickField.setOnFocusChangeListener(focusListener);
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-grades the password on every change to the text.
                updatePasswordStrength(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        zipField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("RegisterActivity", "Zip Clicked");
            }
        });
        // Gaining focus opens the town dialog, which is the route by which zipCode and city get
        // set.
        zipField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    RegisterActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showCityZipDialog();
                        }
                    });
                }
            }
        });

        // The keyboard's done action, or a null action such as a hardware enter key, submits the
        // form the same way the confirm button does.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptRegister();
                    return true;
                }
                return false;
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });

        // One ServerConnection serves two roles: it first reads the stored background_image value,
        // with an empty default, and is then reused for the captcha request.
        ServerConnection serverConnection = new ServerConnection(getApplication());
        final String backgroundUrl = serverConnection.getString("background_image", "");
        // An empty value skips the background. Otherwise an ImageView that is never added to the
        // layout is used as the load target, and the resulting bitmap becomes the layout
        // background at alpha 60 of 255.
        if(!backgroundUrl.equals("")) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView imageView = new ImageView(getApplicationContext());
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    ImageLoader imageLoader = new ImageLoader(getApplication());
                    imageLoader.setHandler(new Handler(getMainLooper()) {
                        @Override
                        public void handleMessage(final Message inputMessage) {
                            try {
                                final Bitmap obj = (Bitmap)inputMessage.obj;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LinearLayout layout = findViewById(R.id.layRegister);
                                        layout.setBackground(new BitmapDrawable(getResources(), obj));
                                        layout.getBackground().setAlpha(60);
                                    }
                                });
                            }
                            catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    imageLoader.load(backgroundUrl, imageView);
                }
            });
        }


        serverConnection.setPath("/android/register/getCaptchaImage");
        serverConnection.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if(inputMessage.what == 1) {
                    JSONObject obj = (JSONObject)inputMessage.obj;
                    try {
                        // The reply must contain captcha.imgsrc; if the key is missing, a toast is
                        // shown and no image loads.
                        final String imageSrc = obj.getJSONObject("captcha").getString("imgsrc");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ImageLoader imageLoader = new ImageLoader(getApplication());
                                imageLoader.load(imageSrc, captchaImage);
                                // When the loader's handler fires, the captcha view turns on
                                // adjustViewBounds so it keeps the image's aspect ratio.
                                imageLoader.setHandler(new Handler(Looper.getMainLooper()) {
                                    @Override
                                    public void handleMessage(Message inputMessage) {
                                        captchaImage.setAdjustViewBounds(true);
                                    }
                                });
                            }
                        });
                    }
                    catch(JSONException e) {
                        showToast("Registrierung nicht möglich - Captcha Fehler: " + e.getMessage());
                    }
                }
                else {
                    showToast("Registrierung nicht möglich. Captcha kann nicht geladen werden");
                }
            }
        });
        serverConnection.execute();
    }
}
