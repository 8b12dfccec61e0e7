/*
 * Runs the sign-in screen. It offers a login with identifier and password, and a Facebook login
 * that checks the account on the app server, then connects it or registers a new one. A password
 * login goes through attemptLogin, which validates the two fields and posts them with
 * ServerConnection. A Facebook login fills the facebookId, userEmail, userName, profileJson and
 * profileImageUrl fields from the Graph profile, and the chained response handlers read those
 * fields for their follow-up requests. Each successful path stores user_id and session through
 * ServerConnection and starts InitActivity, while showProgress swaps the form for a progress view
 * as requests run.
 */
package de.valvodex.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import app.net.ImageLoader;
import app.net.ServerConnection;
import app.net.ServerHandler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * attemptLogin sends the text of this field as the nick parameter. onLoadFinished can fill its
     * dropdown with the profile email addresses.
     */
    private AutoCompleteTextView emailAutoComplete;
    private EditText passwordView;
    private View  progressView;
    private View  loginFormView;
    /**
     * onCreate creates this before loginWithFacebook registers the button callback on it.
     * onActivityResult forwards activity results here, which is how the Facebook callback gets its
     * LoginResult.
     */
    private CallbackManager callbackManager;
    private LoginButton facebookLoginButton;
    /**
     * These profile values start empty and are filled by the Graph callbacks. loginResponseHandler
     * reads them later when it builds the connect and register requests, so they must be set
     * before the server reply arrives.
     */
    private String facebookId = "";
    private String userEmail = "";
    private String userName = "";
    private String profileJson = "";
    private String profileImageUrl = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding, the login flow started by the Facebook button would never reach
        // the callback registered in loginWithFacebook.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode,data);
    }

    /**
     * Both input fields share this listener. When either field holds text on a key event, the
     * Facebook button is hidden, and it comes back once both are empty. Returning false lets the
     * view handle the key as usual, so typing is not blocked.
     */
    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int i, KeyEvent keyEvent) {
            if (passwordView.getText().length() > 0 || emailAutoComplete.getText().length() > 0) {
                facebookLoginButton.setVisibility(View.GONE);
            } else {
                facebookLoginButton.setVisibility(View.VISIBLE);
            }
            return false;
        }
    };

    /**
     * Finds the views and attaches the listeners. The order matters: callbackManager must exist
     * before loginWithFacebook uses it, and the Facebook SDK must be initialised before the
     * current access token is read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Set up the login form.
        emailAutoComplete = findViewById(R.id.email);
        this.callbackManager = CallbackManager.Factory.create();
        facebookLoginButton = findViewById(R.id.login_button);

        TextView tvRegisterForgotPW = findViewById(R.id.tvRegisterPWForgot);
        Button btnRegister = findViewById(R.id.btnLogin);
        // The forgotten-password link opens a web page in WebActivity, passed through the uri
        // extra.
        tvRegisterForgotPW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent passwordForgottenActivity = new Intent(LoginActivity.this, WebActivity.class);
                passwordForgottenActivity.putExtra("uri", "https://www.valvodex.de/login/forgot?nocontrol=1");
                startActivity(passwordForgottenActivity);
            }
        });
        ServerConnection serverConnection = new ServerConnection(this);
        // fb_token is stored by the check_exists request in loginWithFacebook, and the default is
        // empty if none was stored. It is captured here and sent later as security_token with the
        // login action.
        final String securityToken = serverConnection.getString("fb_token", "");
        FacebookSdk.sdkInitialize(getApplicationContext());
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // With no cached Facebook token, the Facebook button gets its permissions and callback.
        // With a token, that button is hidden, and the view found as btnLogin logs in with the
        // existing token.
        if (accessToken == null) {
            loginWithFacebook();
        } else {
            facebookLoginButton.setVisibility(View.GONE);
            btnRegister.setVisibility(View.VISIBLE);
            btnRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                // Requests only id and email from Graph, then posts action login with the captured
                // security token. The reply goes to loginResponseHandler, the same handler as for
                // check_exists.
                GraphRequest request = GraphRequest.newMeRequest(
                        accessToken,
                        new GraphRequest.GraphJSONObjectCallback() {
                            /* handle the result */
                            @Override
                            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                                Log.v("LoginActivity", response.toString());

                                try {
                                    JSONObject json = response.getJSONObject();
                                    // A null body means Graph sent back an error instead of data,
                                    // so its message is shown and no server request is made.
                                    if (null == json) {
                                        showMessage(response.getError().getErrorMessage());
                                        Log.e("LoginActivity","Graph Response: " + response);
                                        return;
                                    }
                                    // getString throws when a key is absent, and the catch below
                                    // turns that into an incomplete-data toast.
                                    facebookId = json.getString("id");
                                    userEmail = json.getString("email");
                                    ServerConnection request = new ServerConnection(getApplicationContext());
                                    request.setPath("/android/facebook");
                                    request.addParam("action", "login");
                                    request.addParam("fbid", facebookId);
                                    request.addParam("email", userEmail);
                                    request.addParam("security_token", securityToken);
                                    request.setHandler(loginResponseHandler);
                                    request.execute();
                                } catch (JSONException e) {
                                    Toast.makeText(getApplicationContext(), "Fehler - Daten unvollständig: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,email");
                    request.setParameters(parameters);
                    request.executeAsync();

                }
            });
        }
        passwordView = findViewById(R.id.password);
        passwordView.setOnKeyListener(keyListener);
        emailAutoComplete.setOnKeyListener(keyListener);
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Either the custom login action or IME_NULL, which is what an Enter key press
                // reports, submits the form.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button btnLogin = findViewById(R.id.email_sign_in_button);
        // The local variable is rebound to the register view here. The listener below therefore
        // goes to that view, and the Facebook-token listener set earlier stays on the first view.
        btnRegister = findViewById(R.id.btnRegister);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(view.getContext(), RegisterActivity.class);
                view.getContext().startActivity(myIntent);
            }
        });

        // showProgress swaps these two views.
        loginFormView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);

        // Log the hash of the app's signing key
        try {
            // Takes a SHA digest of each signing certificate of the package and logs it
            // Base64-encoded under the KeyHash: tag. A missing package or digest algorithm is only
            // logged.
            PackageInfo info;
            info = getPackageManager().getPackageInfo("de.valvodex.app", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("KeyHash:", e.getLocalizedMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e("KeyHash:", e.getLocalizedMessage());
        }
        // Reads an optional background image URL from stored settings. An empty value skips the
        // whole block.
        final String backgroundUrl = new ServerConnection(getApplication()).getString("background_image", "");
        if (!backgroundUrl.equals("")) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The ImageView is only the target passed to the loader. The background uses
                    // the bitmap carried by the handler message.
                    ImageView imageView = new ImageView(getApplicationContext());
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    ImageLoader loader = new ImageLoader(getApplication());
                    loader.setHandler(new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            try {
                                // The message obj is cast to Bitmap, and a failed cast is caught
                                // and printed, so the background stays unchanged.
                                final Bitmap obj = (Bitmap) msg.obj;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LinearLayout baseView = findViewById(R.id.baseView);
                                        BitmapDrawable d = new BitmapDrawable(getResources(), obj);

                                        baseView.setBackground(d);
                                        // An alpha of 60 out of 255 is about 24% opacity, so the
                                        // image stays faint behind the form.
                                        baseView.getBackground().setAlpha(60);
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    loader.load(backgroundUrl, imageView);
                }
            });
        }

    }

    /**
     * Builds a one-line dropdown adapter over the list, keeping its order.
     */
    private void addEmailsToAutoComplete(List<String> emailAddressCollection) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line,
                emailAddressCollection);

        emailAutoComplete.setAdapter(adapter);
    }


    /**
     * Clears old field errors, then validates the fields. If one fails, focus moves to the last
     * invalid field. Otherwise progress is shown and nick and pass are posted to /android/login.
     * The email check runs after the password check, so with email "ab" and password "abc" both
     * get errors and focus ends on the email field.
     */
    private void attemptLogin() {

        emailAutoComplete.setError(null);
        passwordView.setError(null);

        String email = emailAutoComplete.getText().toString();
        String password = passwordView.getText().toString();

        boolean cancelLogin = false;
        View focusView = null;

        // An empty password is never flagged. Only a non-empty one of five characters or fewer
        // gets an error.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            passwordView.setError(getString(R.string.error_incorrect_password));
            focusView = passwordView;
            cancelLogin = true;
        }

        if (TextUtils.isEmpty(email)) {
            emailAutoComplete.setError(getString(R.string.error_field_required));
            focusView = emailAutoComplete;
            cancelLogin = true;
        } else if (!isEmailValid(email)) {
            emailAutoComplete.setError(getString(R.string.error_invalid_email));
            focusView = emailAutoComplete;
            cancelLogin = true;
        }
        if (cancelLogin) {
            focusView.requestFocus();
        } else {
            showProgress(true);
            // A what of 1 means the message carries a JSON object. On success the handler stores
            // uid and hash as user_id and session, writes null over the cached profile keys and
            // fb_token, and opens InitActivity with progress still showing.
            Handler loginHandler = new ServerHandler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        JSONObject result = (JSONObject) msg.obj;
                        try {

                            // getBoolean throws on a missing success key, which ends in the
                            // JSONException branch.
                            if (result.getBoolean("success")) {
                                String uid = result.getString("uid");
                                String hash = result.getString("hash");
                                ServerConnection conn = new ServerConnection(getApplicationContext());
                                conn.putString("user_id", uid);
                                conn.putString("session", hash);
                                conn.putString("gender", null);
                                conn.putString("nick", null);
                                conn.putString("imgsrc", null);
                                conn.putString("age", null);
                                conn.putString("nofake", null);
                                conn.putString("fb_token", null);
                                Intent initIntent = new Intent(LoginActivity.this, InitActivity.class);
                                startActivity(initIntent);
                            } else {
                                // On failure the server's message is shown and the form returns.
                                final String errorMessage = result.getString("message");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showProgress(false);
                                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            // A reply that does not parse only hides the progress view and shows
                            // no message.
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(false);
                                }
                            });
                        }
                    } else {
                        // Any what other than 1 is treated as a failed request.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(false);
                                Toast.makeText(getApplicationContext(), "Fehler beim Login", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            };
            ServerConnection connection = new ServerConnection(getApplicationContext());
            connection.setHandler(loginHandler);
            connection.addParam("nick", email);
            connection.addParam("pass", password);
            connection.setPath("/android/login");
            connection.execute();
        }
    }

    /**
     * Only the length is checked, and it must exceed two: "abc" passes and "ab" fails.
     */
    private boolean isEmailValid(String email) {
        return email.length() > 2;
    }

    /**
     * Passwords need more than five characters: "abcdef" (6) passes and "abcde" (5) fails.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 5;
    }

    /**
     * Posts the toast to the UI thread, so handlers and callbacks on other threads can call it.
     */
    private void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Cross-fades the form and the progress view over the platform's short animation time.
     * Visibility is set both when the fade starts and when it ends, so each view ends hidden or
     * shown to match show. Below that API level it only switches visibility.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                    loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                    loginFormView.animate().setDuration(shortAnimTime).alpha(
                            show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                        }
                    });

                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    progressView.animate().setDuration(shortAnimTime).alpha(
                            show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });
                } else {

                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    /**
     * Sets four read permissions on the Facebook button and registers the result callback with
     * callbackManager. Cancel and error only show a toast. On success the callback checks the
     * granted permissions, fetches the profile and sends check_exists to the server.
     */
    protected void loginWithFacebook() {
        facebookLoginButton.setReadPermissions("email,user_birthday,public_profile,user_location");
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                Toast.makeText(getApplicationContext(), "Login abgebrochen", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException exception) {
                Toast.makeText(getApplicationContext(), "Login Fehler: " + exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(LoginResult result) {
                // all four required permissions must have been granted
                int permissionCount = 4;
                // Each granted name that matches one of the four lowers the count by one. For
                // example, if only email and public_profile were granted the count ends at 2, so
                // the missing-permission toast is shown and nothing is requested.
                Iterator<String> permissionNameIterator = result.getAccessToken().getPermissions().iterator();
                while (permissionNameIterator.hasNext()) {
                    String permissionName = permissionNameIterator.next();
                    if (permissionName.equals("user_birthday")) {
                        permissionCount--;
                    }
                    if (permissionName.equals("public_profile")) {
                        permissionCount--;
                    }
                    if (permissionName.equals("email")) {
                        permissionCount--;
                    }
                    if (permissionName.equals("user_location")) {
                        permissionCount--;
                    }
                }
                if (permissionCount > 0) {
                    Toast.makeText(getApplicationContext(), "Es wurden nicht alle für die Registrierung notwendigen Berechtigungen erteilt.", Toast.LENGTH_LONG).show();
                } else {
                    showProgress(true);
                    Toast.makeText(getApplicationContext(), "Prüfe Facebook-Daten...", Toast.LENGTH_LONG).show();
                    result.getAccessToken().getUserId();
                    // This token is stored as fb_token on the check request below, and onCreate
                    // later reads it back as the security token.
                    final String token = result.getAccessToken().getToken();
                    GraphRequest request = GraphRequest.newMeRequest(
                            result.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {

                                /* handle the result */
                                @Override
                                public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                                    Log.v("LoginActivity", response.toString());
                                    try {
                                        JSONObject json = response.getJSONObject();
                                        // On a Graph error the progress view is hidden again
                                        // before the message, because no server request follows.
                                        if (null == json) {
                                            showProgress(false);
                                            showMessage(response.getError().getErrorMessage());
                                            return;
                                        }
                                        // These fields are filled here because
                                        // loginResponseHandler reads them when it sends connect or
                                        // register.
                                        facebookId = json.getString("id");
                                        userEmail = json.getString("email");
                                        userName = json.getString("name");
                                        profileJson = json.toString();
                                        // The picture URL is built from the Facebook id and sent
                                        // as imgsrc if registration follows.
                                        profileImageUrl = "http://graph.facebook.com/" + facebookId + "/picture?type=large";

                                        ServerConnection request = new ServerConnection(getApplicationContext());
                                        request.putString("fb_token", token);
                                        request.setPath("/android/facebook");
                                        // check_exists replies go to loginResponseHandler. Its
                                        // response value, EXISTS or NOTFOUND, chooses between the
                                        // connect and register steps.
                                        request.addParam("action", "check_exists");
                                        request.addParam("fbid", facebookId);
                                        request.addParam("email", userEmail);
                                        request.setHandler(loginResponseHandler);
                                        request.execute();
                                    } catch (JSONException e) {
                                        Toast.makeText(getApplicationContext(), "Fehler - Daten unvollständig: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();
                    // Asks for a wider profile than the token-only login. The whole object is kept
                    // in profileJson for registration.
                    parameters.putString("fields", "id,name,first_name,email,location{location},birthday,about,gender");
                    request.setParameters(parameters);
                    request.executeAsync();

                    Log.e("FacebookCallback", result.getAccessToken().getPermissions().toString());
                }
            }
        });
    }

    /**
     * Queries the device owner's profile data rows with the email mime type, primary addresses
     * first. The projection puts the address in column 0, which onLoadFinished reads.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new CursorLoader(this, Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY), ProfileQuery.PROJECTION, "mimetype = ?",
                new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}, ContactsContract.CommonDataKinds.Email.IS_PRIMARY + " DESC");
    }

    /**
     * No cursor is kept, so there is nothing to clear when the loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Copies column 0 of every row. On an empty cursor, isAfterLast is already true after
        // moveToFirst, so the dropdown gets an empty list.
        List<String> emails = new ArrayList<String>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            emails.add(cursor.getString(0));
            cursor.moveToNext();
        }

        addEmailsToAutoComplete(emails);
    }

    /**
     * Column order matters, because the address must stay at index 0 for onLoadFinished.
     */
    private interface ProfileQuery {
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
        };
    }

    /**
     * Handles replies to both the Facebook login and check_exists actions, hiding the progress
     * view first. On success it stores the session and opens InitActivity. Otherwise response
     * EXISTS sends connect and NOTFOUND sends register, using the stored profile fields, and any
     * other response value does nothing more. A reply that cannot be parsed shows the raw reply,
     * and a what other than 1 shows arg1.
     */
    private Handler loginResponseHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            showProgress(false);
            if (message.what == 1) {
                JSONObject result = (JSONObject) message.obj;
                try {
                    if (result.getBoolean("success")) {
                        ServerConnection conn = new ServerConnection(getApplicationContext());
                        conn.putString("user_id", result.getString("uid"));
                        conn.putString("session", result.getString("hash"));
                        Intent initIntent = new Intent(LoginActivity.this, InitActivity.class);
                        startActivity(initIntent);
                    } else {
                        String response = result.getString("response");
                        if (response.equals("EXISTS")) {
                            showMessage("Account vorhanden - verbinde mit Facebook... ");
                            // The progress view comes back because the hide at the top ran before
                            // this new request.
                            showProgress(true);
                            ServerConnection request = new ServerConnection(getApplicationContext());
                            request.setPath("/android/facebook");
                            request.addParam("action", "connect");
                            request.addParam("fbid", facebookId);
                            request.addParam("email", userEmail);
                            request.addParam("name", userName);
                            request.setHandler(connectResponseHandler);
                            request.execute();
                        } else if (response.equals("NOTFOUND")) {
                            showMessage("registriere Account... ");
                            showProgress(true);
                            ServerConnection request = new ServerConnection(getApplicationContext());
                            request.setPath("/android/facebook");
                            request.addParam("action", "register");
                            request.addParam("fbid", facebookId);
                            request.addParam("email", userEmail);
                            request.addParam("name", userName);
                            request.addParam("json", profileJson);
                            request.addParam("imgsrc", profileImageUrl);
                            request.setHandler(registerResponseHandler);
                            request.execute();
                        }
                    }
                } catch (JSONException e) {
                    showMessage("Serverantwort: " + message.obj.toString());
                }
            } else {
                showMessage("ResponseCode: " + message.arg1);
            }
        }
    };

    /**
     * Handles the connect reply. Success stores user_id and session and opens InitActivity, and
     * failure shows the server's message.
     */
    private Handler connectResponseHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            showProgress(false);
            if (message.what == 1) {
                JSONObject result = (JSONObject) message.obj;
                try {
                    if (result.getBoolean("success")) {
                        ServerConnection conn = new ServerConnection(getApplicationContext());
                        conn.putString("user_id", result.getString("uid"));
                        conn.putString("session", result.getString("hash"));
                        Intent initIntent = new Intent(LoginActivity.this, InitActivity.class);
                        startActivity(initIntent);
                    } else {
                        String msg = result.getString("message");
                        showMessage("Verbindung nicht möglich: " + msg);
                    }
                } catch (JSONException e) {
                    showMessage("Serverantwort: " + message.obj.toString());
                }
            } else {
                showMessage("ResponseCode: " + message.arg1);
            }
        }
    };

    /**
     * Handles the register reply. Success logs in like the other handlers.
     */
    private Handler registerResponseHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            Log.e("LoginActivity","registerFBHandler: what: " + message.what);
            showProgress(false);
            if (message.what == 1) {
                JSONObject result = (JSONObject) message.obj;
                try {
                    if (result.getBoolean("success")) {
                        ServerConnection conn = new ServerConnection(getApplicationContext());
                        conn.putString("user_id", result.getString("uid"));
                        conn.putString("session", result.getString("hash"));
                        Intent initIntent = new Intent(LoginActivity.this, InitActivity.class);
                        startActivity(initIntent);
                    } else {
                        // isNull protects against a missing response key, which then falls to the
                        // message branch. On INSUFFICIENT, the Facebook button is clicked again on
                        // the UI thread so the login with permissions starts over.
                        if (!result.isNull("response") && result.getString("response").equals("INSUFFICIENT")) {
                            showMessage("Daten unvollständig!!");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    facebookLoginButton.callOnClick();
                                }
                            });
                        } else {
                            String msg = result.getString("message");
                            showMessage("Registrierung nicht möglich: " + msg);
                        }
                    }
                } catch (JSONException e) {
                    showMessage("Serverantwort: " + message.obj.toString());
                }
            } else {
                showMessage("ResponseCode: " + message.arg1);
            }
        }
    };
}
