/*
 * Sends one POST request per instance to the app's server on a worker thread and reports the
 * outcome to an optional Handler as Message codes. Callers set the path, parameters, optional file
 * and handler before execute(); doInBackground adds session credentials, checks connectivity and
 * calls sendRequest, which writes a base64-wrapped form body or a multipart upload, keeps any
 * session cookie and reads the reply. Unless plain responses are set, the reply is base64 decoded
 * before it is parsed as JSON. The class also wraps the app's private preferences and offers ping
 * helpers that time DNS lookup and TCP connect.
 */
package app.net;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import de.valvodex.app.TimeoutActivity;

import app.chat2.LocationData;
import app.chat2.UploadNotification;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to send requests to the web server
 */
public class ServerConnection extends AsyncTask<String, Integer, JSONObject> {
    /**
     * Created on the first add*Param call; while null, a non-upload request sends no body at all,
     * and in upload mode each entry becomes its own multipart part.
     */
    private HashMap<String, String> postParams = null;
    /**
     * Form field name given to the file part of a multipart upload.
     */
    private String fileFieldName = "file";
    /**
     * Non-null switches sendRequest to multipart upload mode, which also leaves out the timeout
     * timer and the 30-second socket timeouts.
     */
    private File uploadFile = null;
    /**
     * Stays 0 on a fresh instance when the request fails before a status arrives, so
     * doInBackground then reports what=0 with arg1 0.
     */
    private int responseCode;         // the HTTP response code
    /**
     * Reset to empty on each request; afterwards it holds the decoded JSON text or an error JSON
     * written by sendRequest's catch blocks.
     */
    private String responseBody;      // body of the HTTP-Response
    private URL url;                  // the server URL
    private HttpsURLConnection connection;  // the HTTPS-Connection
    private Handler handler;          // additional Handler for the callback
    /**
     * Static, so all instances share it; stamped at the start of each doInBackground.
     */
    private static long lastRequestTime; // last request time
    /**
     * When false, sendRequest base64 decodes the reply before doInBackground parses it.
     */
    private boolean plainResponse = false; // server uses base64_encode for sending objects...
    ProgressDialog progressDialog;
    /**
     * Read by the timeout callback on the main thread; sendRequest clears it when it finishes or
     * fails, so a late timer does nothing.
     */
    private boolean requestActive; // set while this task's request is active
    private Context context;

    /**
     * Delay before handleTimeout runs for non-upload requests; 60 seconds are posted as 60000 ms.
     */
    private int timeoutSeconds = 60;

    /**
     * Set by sendLocation once the location parameter is added, so markPositionSent records a time
     * only when the location went out with this request.
     */
    private boolean locationSaved = false;

    public ServerConnection(Context context) {
        this.context = context;
    }

    /**
     * Times the name lookup and the TCP connect separately, and only when a network is active;
     * when offline or on any error the PingResult comes back with its fields as constructed. The
     * URL must carry an explicit port, since getPort gives -1 otherwise and the Socket constructor
     * rejects that, which the catch block logs.
     */
    public static PingResult ping(URL url, Context context) {
        Log.i("ServerConnection", "Ping " + url.toString());

        PingResult result = new PingResult();

        if ( isOnline(context) ) {
            getNetworkTypeName(context);

            try {
                long timeValueBefore = System.currentTimeMillis();
                String ipAddress = InetAddress.getByName(url.getHost()).getHostAddress();

                long timeValueAfter = System.currentTimeMillis();

                // The socket is opened and closed at once; only the elapsed time matters and no
                // data is sent.
                Socket sock = new Socket(ipAddress, url.getPort());
                sock.close();

                long timeValueFinal = System.currentTimeMillis();

                // Example: a lookup finishing 40 ms after the start and a socket closed 120 ms
                // after that gives dnsTime 40 and connectTime 120.
                result.dnsTime = (int) (timeValueAfter - timeValueBefore);
                result.connectTime = (int) (timeValueFinal - timeValueAfter);

                url.getHost();
            } catch (Exception e) {
                Log.e("Ping", "Unable to ping: "+e.getMessage());
            }
        }

        Log.i("ServerConnection", "Ping Result: DNS: "+result.dnsTime+" , Time: "+result.connectTime);

        return result;
    }

    /**
     * Integer division truncates before rounding: 2,500,000 gives 2500, then 25, then 2.5MB;
     * 1,999,999 gives 1.9MB; 5,432 gives 5KB; 900 gives 900B.
     */
    private String formatSize(long size) {
        return (size > 1000000 ? (Math.round(size / 1000 / 100) / 10.0) + "MB" : (size > 1000 ? (Math.round(size / 1000 )) + "KB" : size + "B" ) );
    }

    /**
     * Writes the location time currently held in preferences, read at response time, as the last
     * confirmed position; the response argument is not consulted.
     */
    private void markPositionSent(JSONObject response) {
        if ( locationSaved ) { // only save LocationTime, if the Server really got it..
            putLong("LAST_POSITION_TIME", getLocation().time);
        }
    }

    /**
     * Returns null when the path has no extension or the extension maps to no known MIME type.
     */
    public static String getMimeType(String filepath) {
        String type = null;

        String extension = MimeTypeMap.getFileExtensionFromUrl(filepath);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return type;
    }

    /**
     * Returns the active network's type name, or null when there is no active network.
     */
    private static String getNetworkTypeName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo != null) {
            return networkInfo.getTypeName();
        }

        return null;
    }

    /**
     * Joins key=value pairs with '&', each side URL-encoded in UTF-8 and null values sent as the
     * literal undefined, then base64 encodes the whole string and sends it as one b64 field framed
     * by '&' on both sides. Pair order follows HashMap iteration and is not fixed. Example: {a: "x
     * y"} becomes a=x+y before encoding; trim() removes the line break Base64.DEFAULT appends.
     */
    private String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");

            String value = entry.getValue() != null ? URLEncoder.encode(entry.getValue(), "UTF-8") : "undefined";

            result.append(value);
        }

        return "&b64="+Base64.encodeToString(result.toString().getBytes("UTF-8"), Base64.DEFAULT).trim()+"&";
    }


    /**
     * True only when an active network exists and is connected or connecting.
     */
    private static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if ( netInfo != null ) {
            return netInfo.isConnectedOrConnecting();
        }
        return false;
    }

    /**
     * Stamps the shared time with the boot-relative clock, which wall-clock changes do not affect,
     * and always returns true, so the connectivity check in doInBackground always runs.
     */
    protected static boolean markRequestTime() {
        lastRequestTime = SystemClock.elapsedRealtime();

        return true;
    }


    /**
     * Ping the specified Url.
     *
     * @param targetUrlString
     * @param context
     * @return PingResult, or null if the Url is malformed
     */
    public static PingResult pingUrl(String targetUrlString, Context context) {
        URL targetUrl = null;

        try {
            targetUrl = new URL(targetUrlString);
        } catch (MalformedURLException e) {
            Log.e("Ping", "Unable to ping");
            return null;
        }

        return ServerConnection.ping(targetUrl, context);
    }

    public void showProgressMessage(String message) {
        showProgressDialog("",message);
    }

    public void showProgressDialog(String title, String message) {
        // Indeterminate and cancelable by the back key; the dialog is kept so hideProgress can
        // dismiss it.
        progressDialog = ProgressDialog.show(context, title, message, true);
        progressDialog.setCancelable(true);
    }

    /**
     * Latitude, longitude and altitude go through putDouble and are therefore kept at float
     * precision, about seven significant digits.
     */
    public void saveLocation(LocationData location) {
        putDouble("LOCATION_LATITUDE", location.latitude);
        putDouble("LOCATION_LONGITUDE", location.longitude);
        putDouble("LOCATION_ALTITUDE", location.altitude);
        putFloat("LOCATION_ACCURACY", location.accuracy);
        putLong("LOCATION_TIME", location.time);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void saveLastMsg(int last_msg) {
        putInt("last_msg", last_msg);
    }

    public void saveLastVisitor(int last_visitor) {
        putInt("last_visitor", last_visitor);
    }

    public void setPlainResponse(boolean plainResponse) {
        this.plainResponse = plainResponse;
    }

    /**
     * SharedPreferences has no double type, so the value is narrowed to float and reads back with
     * about seven significant digits. Every put method stores nothing and returns false when no
     * context is set; apply() writes asynchronously.
     */
    public boolean putDouble(final String key, final double value) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE).edit();
            editor.putFloat(key, (float) value);
            editor.apply();
            return true;
        }
        return false;
    }

    public boolean putFloat(final String key, final float value) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE).edit();
            editor.putFloat(key, value);
            editor.apply();
            return true;
        }
        return false;
    }

    public boolean putInt(final String key, final int value) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE).edit();
            editor.putInt(key, value);
            editor.apply();
            return true;
        }
        return false;
    }

    public boolean putLong(final String key, final long value) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE).edit();
            editor.putLong(key, value);
            editor.apply();
            return true;
        }
        return false;
    }

    /**
     * A null value removes the key instead of storing null.
     */
    public boolean putString(final String key, final String value) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE).edit();

            if ( value != null ) {
                editor.putString(key, value);
            }
            else {
                editor.remove(key);
            }

            editor.apply();
            return true;
        }
        return false;
    }

    public boolean putBoolean(final String key, final boolean value) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE).edit();
            editor.putBoolean(key, value);
            editor.apply();
            return true;
        }
        return false;
    }

    /**
     * Setting a file switches the next request to multipart upload mode.
     */
    public void setUploadFile(String fieldName, File newFile) {
        this.uploadFile = newFile;
    }

    /**
     * Appends the path to the fixed server base; if the result does not parse, url keeps its
     * previous value.
     */
    public void setPath(String path) {
        try {
            url = new URL("https://www.heartline.example"+path);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread from the timer posted in sendRequest and acts only while the request
     * is still active. With a handler it sends what=0: when the app is in front and an external
     * host connects within 1000 ms, obj stays Timeout and TimeoutActivity opens; otherwise obj
     * carries the slow-connection text. The literal URL parses, so pingUrl returns a result here.
     */
    protected void handleTimeout() {
        if ( requestActive ) {
            connection.disconnect(); // aborts the request; its worker fails with an IOException

            if ( handler != null ) {
                Message timeoutMessage = handler.obtainMessage();
                timeoutMessage.what=0;
                timeoutMessage.obj = "Timeout";

                if ( isAppInForeground() && pingUrl("https://www.google.com:443/", context).connectTime<1000 ) {
                    Intent i = new Intent(context, TimeoutActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that
                    // may not be an Activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
                else {
                    timeoutMessage.obj = "Timeout: Internetverbindung zu langsam...";
                }
                // dispatchMessage delivers synchronously on this main thread rather than through
                // the message queue.
                handler.dispatchMessage(timeoutMessage);
            }
        }
    }

    /**
     * Adds the stored location as a JSON location parameter unless its time equals the last time
     * the server confirmed, so the same fix is not sent twice. It must run before execute() for
     * the parameter to go out; locationSaved then lets a reply with locationSaved=true record the
     * time.
     */
    public void sendLocation() {
        LocationData location = getLocation();

        if ( getLong("LAST_POSITION_TIME", 9990897011032L) == location.time ) {
            return;
        }

        JSONObject jsonLocation = null;

        try {
            jsonLocation = new JSONObject();
            jsonLocation.put("latitude", location.latitude);
            jsonLocation.put("longitude", location.longitude);
            jsonLocation.put("accuracy", location.accuracy);
            jsonLocation.put("altitude", location.altitude);
            jsonLocation.put("time", location.time);

            addParam("location", jsonLocation.toString());

            locationSaved = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Numbers are sent in their decimal string form; as with addParam, a repeated key replaces the
     * earlier value.
     */
    public void addDoubleParam(String key, double value) {
        if ( postParams == null ) {
            postParams = new HashMap<>();
        }
        postParams.put(key, ""+value);
    }

    public void addIntParam(String key, int value) {
        if ( postParams == null ) {
            postParams = new HashMap<>();
        }
        postParams.put(key, ""+value);
    }

    public void addLongParam(String key, long value) {
        if ( postParams == null ) {
            postParams = new HashMap<>();
        }
        postParams.put(key, ""+value);
    }

    /**
     * Add a POST parameter.
     *
     * @param key
     * @param value
     */
    public void addParam(String key, String value) {
        // A duplicate key overwrites the earlier value; a null value is written as undefined by
        // both body writers.
        if ( postParams == null ) {
            postParams = new HashMap<>();
        }
        postParams.put(key, value);
    }

    /**
     * Does nothing when no dialog is shown; clearing the field makes a second call a no-op.
     */
    public void hideProgress() {
        if ( progressDialog != null ) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Runs on the worker thread and reports by calling handleMessage directly, so handler code
     * also runs on this thread. Codes: 11 with OFFLINE when there is no network, 1 with the parsed
     * JSONObject on HTTP 200, -1 with the raw body when a 200 body is not JSON, and 0 with arg1
     * set to the status otherwise. Only the parsed response is returned; every other path returns
     * null.
     */
    @Override
    protected JSONObject doInBackground(String... params) {
        String session = getString("session", null);
        String userId = getString("user_id", null);

        // Without a handler a bare Message is still built so the offline branch can fill it in.
        Message responseMessage = handler != null ? handler.obtainMessage() : new Message();

        // Credentials are added only when both the session and the user id are stored.
        if ( session != null && userId != null ) {
            addParam("h", session);
            addParam("u", userId);
        }

        if ( markRequestTime() ) {
            if ( hasConnection() ) {
                sendRequest();
            }
            else {
                hideProgress();
                responseMessage.what=11;
                responseMessage.obj="OFFLINE";
                if ( handler != null ) handler.handleMessage(responseMessage);
                return null;
            }
        }

        // Without a handler the request and its cookie update still happen, but the reply is not
        // parsed.
        if ( handler == null ) {
            return null;
        }

        // After a SocketTimeoutException or IOException responseCode is left unchanged, 0 on a
        // fresh instance, so those failures fall through to what=0 with the error JSON as obj.
        if ( responseCode == HttpsURLConnection.HTTP_OK ) {
            try {

                // A 200 body whose base64 did not decode was replaced by an error JSON in
                // sendRequest; it parses here, unless the raw text breaks the JSON string, and
                // arrives as what=1 with success false.
                JSONObject response = new JSONObject(responseBody);

                // Send message..
                responseMessage.what=1;
                responseMessage.obj=response;
                handler.handleMessage(responseMessage);

                hideProgress();


                // isNull guards a missing key: getBoolean would throw for it, landing in the catch
                // below and sending a second message with what=-1.
                if ( !response.isNull("locationSaved") && response.getBoolean("locationSaved") ) {
                    markPositionSent(response);
                }

                return response;

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("ServerConnection", e.getMessage());
                Log.i("ServerConnection", "Response: "+responseBody);

                responseMessage.what=-1;
                responseMessage.obj=responseBody;
                handler.handleMessage(responseMessage);

                hideProgress();

                return null;
            }
        }

        responseMessage.arg1 = responseCode;
        responseMessage.what=0;
        responseMessage.obj=responseBody;
        handler.handleMessage(responseMessage);

        hideProgress();

        return null;
    }

    /**
     * Starts from LocationData's own field values and replaces each one with the stored value when
     * there is one, so a location that was never saved comes back with those starting values.
     */
    public LocationData getLocation() {
        LocationData location = new LocationData();

        location.latitude = getDouble("LOCATION_LATITUDE", location.latitude);
        location.longitude = getDouble("LOCATION_LONGITUDE", location.longitude);
        location.altitude = getDouble("LOCATION_ALTITUDE", location.altitude);
        location.accuracy = getFloat("LOCATION_ACCURACY", location.accuracy);
        location.time = getLong("LOCATION_TIME", location.time);

        return location;
    }

    public int getLastMsg() {
        return getInt("last_msg", 0);
    }

    public int getLastVisitor() {
        return getInt("last_visitor", 0);
    }

    /**
     * Read as float because putDouble stores floats; a value of another type under the key makes
     * getFloat throw ClassCastException.
     */
    public double getDouble(final String key, double defValue) {
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE);
            return pref.getFloat(key, (float) defValue);
        }
        return defValue;
    }

    public float getFloat(final String key, float defValue) {
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE);
            return pref.getFloat(key, defValue);
        }
        return defValue;
    }

    /**
     * Without a context this returns -1 rather than defValue.
     */
    public int getInt(final String key, final int defValue) {
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE);
            return pref.getInt(key, defValue);
        }
        return -1;
    }

    public long getLong(final String key, final long defValue) {
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE);
            return pref.getLong(key, defValue);
        }
        return defValue;
    }

    /**
     * Without a context this returns null rather than defValue.
     */
    public String getString(final String key, final String defValue) {

        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE);
            return pref.getString(key, defValue);
        }

        return null;
    }

    public boolean getBoolean(final String key, final boolean defValue) {
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE);
            return pref.getBoolean(key, defValue);
        }
        return defValue;
    }

    public void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(message);
        builder.show();
    }

    /**
     * True only when the active network is connected or connecting; every other case, including a
     * blocked state or no network, gives false.
     */
    protected boolean hasConnection() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if ( info != null ) {

            boolean isConnected = info.isConnectedOrConnecting();

            if ( isConnected ) {
                return true;
            }

            NetworkInfo.DetailedState state = info.getDetailedState();

            if ( state == NetworkInfo.DetailedState.BLOCKED ) {
                return false;
            }
        }

        return false;
    }

    /**
     * Reads this process's own importance; visible but unfocused also counts as foreground.
     */
    public boolean isAppInForeground() {
        RunningAppProcessInfo myProcess = new RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        return myProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                myProcess.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /**
     * Runs on the worker thread and leaves its outcome in responseCode and responseBody for
     * doInBackground. Non-upload requests get a main-thread timer calling handleTimeout after
     * timeoutSeconds, plus 30-second connect and read timeouts; uploads get neither. On
     * SocketTimeoutException or IOException it writes a plain error JSON and returns early,
     * skipping base64 decoding, and opens TimeoutActivity when the app is in front and an external
     * host connects within 1000 ms.
     */
    protected void sendRequest() {
        if ( uploadFile == null ) {
            /* Create a new Timer. The timer runs once given a timeout */
            Handler timeoutHandler = new Handler(Looper.getMainLooper());
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    handleTimeout();

                }
            }, timeoutSeconds*1000);
        }

        // The body is appended line by line later, so it must start empty.
        responseBody = "";  // clear response

        DataOutputStream dos;

        UploadNotification notification = null;
        FileInputStream fileInputStream = null;


        try {
            // Set before connecting so that a timer firing during the connect can disconnect it.
            requestActive = true;

            connection = (HttpsURLConnection) url.openConnection();

            if ( uploadFile == null ) {
                connection.setReadTimeout(30000);
                connection.setConnectTimeout(30000);
            }

            connection.setRequestMethod("POST");

            // The cookie is shared by all instances through SessionStore and taken from the last
            // 200 reply.
            if ( SessionStore.sessionCookie != null ) {
                connection.setRequestProperty("Cookie", SessionStore.sessionCookie);
            }

            connection.setDoInput(true);
            connection.setUseCaches(false);

            if (uploadFile != null ) {

                int bytesRead, bytesAvailable, bufferSize;

                byte[] buffer;

                int maxBufferSize = 1024 * 10;
                String twoHyphens = "--";
                // The same boundary goes into the Content-Type header and between every part.
                String boundary = "********************120781****************";
                String attachmentName = fileFieldName;
                String crlf = "\r\n";

                String attachmentFileName = uploadFile.getName();

                fileInputStream = new FileInputStream(new File(uploadFile.getAbsoluteFile().toString()));

                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("ENCTYPE", "multipart/form-data");
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                connection.setRequestProperty(fileFieldName, attachmentFileName);

                connection.setDoOutput(true);
                dos = new DataOutputStream(connection.getOutputStream());
                dos.writeBytes(twoHyphens + boundary + crlf);
                dos.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\";filename=\"" + uploadFile.getName() + "\"" + crlf);
                dos.writeBytes("Content-Type: " + getMimeType(uploadFile.getAbsolutePath()) + crlf);
                dos.writeBytes(crlf);

                notification = new UploadNotification(context, attachmentFileName);

                // available() serves as the file size; for a local FileInputStream it reports the
                // bytes left to read.
                bytesAvailable = fileInputStream.available();
                long bytesFull = bytesAvailable;

                // An empty file gives a zero-length read that returns 0, so the loop is skipped
                // and bytesFull is never divided by.
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                buffer = new byte[bufferSize];

                // read file and write it into form...
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                while (bytesRead > 0) {
                    dos.write(buffer, 0, bufferSize);
                    bytesAvailable = fileInputStream.available();

                    // Percent sent, from the bytes still unread; example: 50,000 bytes with 39,760
                    // left gives 100 - 79.52, cast to 20, shown as 39KB remaining.
                    int prog = (int)(100.0-(100.0/bytesFull*bytesAvailable));

                    notification.updateProgress(prog, attachmentFileName, formatSize(bytesAvailable)+" verbleibend");

                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                }

                dos.writeBytes(crlf);
                // Each form field follows as its own part, and each part is closed by the boundary
                // line.
                dos.writeBytes(twoHyphens + boundary + crlf);

                // Write post Parameters
                if ( postParams != null ) {

                    for (Map.Entry<String, String> pair : postParams.entrySet()) {

                        // Keys are URL-encoded, but values are written as raw UTF-8 bytes, with
                        // null values written as undefined.
                        String key = URLEncoder.encode(pair.getKey(), "UTF-8");
                        String value = pair.getValue() != null ? pair.getValue() : "undefined";

                        dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + crlf);
                        dos.writeBytes(crlf);
                        dos.write(value.getBytes(StandardCharsets.UTF_8));
                        dos.writeBytes(crlf);
                        dos.writeBytes(twoHyphens + boundary + crlf);
                    }
                }

                dos.flush();
                dos.close();

                notification.updateProgress(-1, "Upload vollständig", "Datei wird verarbeitet...");
            }
            else {
                // Without parameters no body is written and the POST goes out empty.
                if ( postParams != null ) {
                    connection.setDoOutput(true);

                    OutputStream os = connection.getOutputStream();

                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(encodeParams(postParams));
                    writer.flush();
                    writer.close();
                }
            }

            // getResponseCode sends the request and waits for the status line.
            responseCode = connection.getResponseCode();

            // Only 200 replies are read; for any other status responseBody stays empty and is
            // reported as what=0.
            if ( responseCode == HttpsURLConnection.HTTP_OK ) {
                // When several Set-Cookie headers arrive, getHeaderField returns only the last
                // one, which then replaces the stored cookie for all later requests.
                String cookie = connection.getHeaderField("Set-Cookie");
                if ( cookie != null ) {
                    SessionStore.sessionCookie = cookie;
                    Log.e("ServerConnection", "HEADER - Set-Cookie received");
                }

                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line = null;
                // readLine drops line breaks, so wrapped base64 text is joined into one string,
                // which Base64.decode accepts.
                while( (line = in.readLine()) != null) {
                    responseBody += line;
                }
            }

            if ( notification != null ) {
                notification.closeProgress();
            }
        }
        catch (SocketTimeoutException e) {
            responseBody = "{ \"success\" : false, \"type\" :\"TIMEOUT\", \"title\" :\"Timeout\", \"message\" : \"Verbindung zu Heartline unterbrochen\"  }";
            Log.e("ServerConnection", "SocketTimeoutException" + responseBody);
            // Cleared here so that a pending timer neither disconnects again nor reports a second
            // timeout.
            requestActive = false;

            // no internet. check google!
            if ( isAppInForeground() && pingUrl("https://www.google.com:443/", context).connectTime<1000 ) {
                Intent i = new Intent(context, TimeoutActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
            return;
        } catch (IOException e) {
            responseBody = "{ \"success\" : false, \"type\" :\"IO\", \"title\" :\"Timeout\", \"message\" : \"Kommunikationsfehler\"  }";
            Log.e("ServerConnection", "IOException" + responseBody);
            e.printStackTrace();
            requestActive = false;

            // no internet. check google!
            if ( isAppInForeground() && pingUrl("https://www.google.com:443/", context).connectTime<1000 ) {
                Intent i = new Intent(context, TimeoutActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
            return;
        } finally {
            // on every way out, also after an error: the file is closed and so is the notification
            if ( fileInputStream != null ) try { fileInputStream.close(); } catch (IOException ignored) {}
            if ( notification != null ) notification.closeProgress();
        }


        Log.d("ServerConnection", "length " + responseBody.length());

        // A reply that is not valid base64 becomes an error JSON that carries the raw text under
        // received.
        if (!plainResponse) {
            // the server sends its responses base64 encoded
            try {
                byte[] data = Base64.decode(responseBody, Base64.DEFAULT);
                responseBody = new String(data, StandardCharsets.UTF_8);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
                responseBody = "{ \"success\" : false, \"message\" : \"Fehlerhafte Serverantwort: "+e.getMessage()+"\", \"received\" : \""+responseBody+"\" }";
            }
            Log.d("ServerConnection", "length " + responseBody.length());
        }

        requestActive = false;
    }

}
