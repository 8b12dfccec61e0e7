/*
 * Runs one HTTPS POST off the main thread and reports the result to an optional Handler as a
 * Message. doInBackground adds the session parameters, records the start time and calls
 * performRequest. performRequest either sends params as one Base64-wrapped form body or streams a
 * multipart file upload with progress notifications. It leaves its outcome in response and
 * responseCode, decoding Base64 replies unless raw is set, and doInBackground turns these into a
 * JSONObject or an error message. Callers set the path, params, handler and optionally a file
 * before execute; form requests also get a main-thread watchdog that disconnects after
 * timeoutSeconds.
 */
package app.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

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
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerTask extends BasePrefsTask {

    public static final String TAG = "BackgroundServerCon";
    /**
     * Written by the worker thread in performRequest and disconnected from the main thread through
     * interruptIfRunning.
     */
    private HttpsURLConnection con;
    /**
     * Set only by setPath, so a path must be set before the task runs.
     */
    private URL url;
    /**
     * Set while this task's request runs; the watchdog acts only on it.
     */
    private boolean running = false;
    /**
     * Starts empty for each request. It ends as the decoded reply, the raw reply when raw is set,
     * or one of the fixed error JSON strings.
     */
    private String response;
    /**
     * Stays 0 when no response code was read, for example after a connection failure or a size
     * rejection; doInBackground treats 0 as not OK.
     */
    private int responseCode;
    private int timeoutSeconds = 120;
    private int mode = -1;

    private Handler handler;
    /**
     * Shared by every instance; markRequestStart overwrites it with elapsedRealtime at each start.
     */
    private static long lastStartTime;

    /**
     * When false, performRequest Base64-decodes the reply before doInBackground parses it.
     */
    private boolean raw = false;
    /**
     * A non-null file switches performRequest to the multipart upload path.
     */
    private File file = null;

    /**
     * Form field name of the file part; it is also sent as a request header whose value is the
     * file name.
     */
    private String uploadFieldName = "file";

    public ServerTask(Context context)
    {
        this.context = context;
        mode = 0;
    }

    public ServerTask(Context context, int mode)
    {
        this.context = context;
        this.mode = mode;
    }

    /**
     * Joins the URL-encoded pairs as key=value&key=value, sending a null value as undefined, then
     * Base64-encodes the UTF-8 bytes as a single b64 field. For {a: "x y"} the inner text is
     * a=x+y, which gives &b64=YT14K3k=&. Pair order follows HashMap iteration and is not fixed.
     */
    private String buildBase64Body(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder data = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            if( first )
            {
                first = false;
            }
            else
            {
                data.append("&");
            }
            data.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            data.append("=");
            data.append(entry.getValue() != null ? URLEncoder.encode(entry.getValue(), "UTF-8") : "undefined");
        }

        // Base64.DEFAULT breaks lines every 76 output characters, so long bodies keep inner line
        // breaks; trim removes only the one at the end.
        String enc = Base64.encodeToString(data.toString().getBytes("UTF-8"), Base64.DEFAULT).trim();
        return "&b64="+enc+"&";
    }

    /**
     * Adds the stored last-seen ids (0 if never saved). If the cached fix differs from
     * LAST_POSITION_TIME, it also adds the location text from LocationData.toString. That time is
     * saved at once, before any request runs, unlike the sendLocation path, which waits for the
     * server. It ends by setting the path, so a setPath called earlier is replaced.
     */
    public void addStandardParams()
    {
        addStringParam("last_message", ""+getIntPref("last_msg", 0));
        addStringParam("last_notification", ""+getIntPref("last_notif", 0));
        addStringParam("last_visitor", ""+getIntPref("last_visitor", 0));
        addStringParam("last_buddy", ""+getIntPref("last_buddy", 0));
        LocationData ld = getLocation();
        if(isLocationChanged(ld)){
            addStringParam("location", ld.toString());
            saveLastLocationTime(ld);
        }
        setPath("/android/background");
    }

    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    /**
     * Setting a file makes performRequest upload it as multipart; the file name in the request
     * comes from file.getName().
     */
    public void setFile(String name, File file)
    {
        this.file = file;
    }

    /**
     * On a malformed URL, the exception is printed and url keeps its earlier value.
     */
    public void setPath(String path)
    {
        String baseUrl = "https://www.lumora.example";
        try {
            this.url = new URL(baseUrl + path);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns true, so doInBackground always goes on to performRequest; the start time is
     * stored in the static lastStartTime.
     */
    protected static boolean markRequestStart()
    {
        SystemClock.elapsedRealtime();
        lastStartTime = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Uses decimal units and truncates. 2,500,000 gives 2500000/1000/100 = 25, then 2.5, so
     * "2.5MB"; 1500 gives "1KB". Exactly 1000 gives "1000B", because the tests are strict
     * greater-than.
     */
    private String formatSize(long size)
    {
        String appendix = "";
        String number = size+"";
        if(size>1000000)
        {
            number = (size/1000/100) / 10.0 + "";
            appendix += "MB";
        }
        else if(size>1000)
        {
            number = (size/1000) + "";
            appendix += "KB";
        }
        else
        {
            appendix += "B";
        }
        return number + appendix;
    }

    /**
     * Takes the extension from the path and looks it up in the platform's MIME table; the result
     * is null when no type is known for it.
     */
    public static String guessMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            return mime.getMimeTypeFromExtension(extension);
        }
        return null;
    }

    /**
     * Runs the request synchronously on the calling thread; doInBackground calls it from the
     * worker. Every failure ends as a fixed JSON string in response, and the early returns skip
     * the Base64 step, so those strings reach doInBackground unchanged.
     */
    protected void performRequest()
    {
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // The same boundary is used for every part separator and in the Content-Type header.
        String boundary =  "********************120781****************";

        if(file == null) {
            // Watchdog for form requests only; uploads are never timed out here. It fires on the
            // main looper after timeoutSeconds × 1000 ms (120 s → 120000 ms) and acts only if this
            // task's request is still running.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    interruptIfRunning();
                }
            }, this.timeoutSeconds * 1000);
        }
        // Reset here because the reply lines are appended to it below.
        response = "";
        UploadNotification upNot = null;
        FileInputStream fileInputStream = null;
        try {
            // Set before any connection exists; interruptIfRunning reads it from the main thread.
            running = true;
            // A File whose path reads null also takes the form path.
            if(file == null || file.toString().equals("null")) {
                // With no params, no connection is opened; getResponseCode below then fails on the
                // null con of a fresh task, and the generic catch produces the IO error reply.
                if (params != null) {

                    con = (HttpsURLConnection) url.openConnection();
                    // 30 s read and connect timeouts, well inside the 120 s watchdog.
                    con.setReadTimeout(30000);
                    con.setConnectTimeout(30000);
                    con.setRequestMethod("POST");
                    // SessionStore.sessionCookie is static and shared; a Set-Cookie header in any
                    // 200 reply replaces it below.
                    if (SessionStore.sessionCookie != null) {
                        con.setRequestProperty("Cookie", SessionStore.sessionCookie);
                    }
                    con.setDoInput(true);
                    con.setUseCaches(false);
                    con.setDoOutput(true);

                    // getOutputStream starts the request, and closing the writer also closes os.
                    OutputStream os = con.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                    writer.write(buildBase64Body(params));
                    writer.flush();
                    writer.close();
                }
            }
            else {
                // The upload connection sets no timeouts and gets no watchdog.
                con = (HttpsURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                if (SessionStore.sessionCookie != null) {
                    con.setRequestProperty("Cookie", SessionStore.sessionCookie);
                }
                con.setDoInput(true);
                con.setUseCaches(false);
                con.setDoOutput(true);

                Log.e(TAG, "SendFile ... params:");
                Log.e(TAG, this.params.keySet().toString());

                // get current file name
                String filename = file.getName();

                // open an associated file input stream
                fileInputStream = new FileInputStream(file.getAbsoluteFile());
                // total request length, starting with the file size
                int bufferSize = fileInputStream.available();

                long size = bufferSize;
                // 100 × 1024 × 1024 = 104,857,600 bytes.
                int maxSize = 100 * 1024 * 1024; //100MB

                // A 150,000,000-byte file exceeds the limit: response becomes the SIZE error and
                // responseCode stays 0. The finally block still closes the stream and disconnects.
                if(size>maxSize){
                    response = "{ \"success\" : false, \"type\" :\"SIZE\", \"title\" :\"Datei kann nicht gesendet werden\", \"message\" : \"Die maximale Dateigröße beträgt 100 MB. Bitte wähle eine kleinere Datei!\"  }";
                    Log.e(TAG, "Filesize Error: "+response);
                    running = false;
                    return;
                }
                else {
                    // write header-data
                    ArrayList<String> headers = new ArrayList<String>();
                    ArrayList<String> footers = new ArrayList<String>();

                    // each part starts with the same boundssary
                    headers.add(twoHyphens + boundary + lineEnd);
                    // Each param becomes a text part followed by a boundary line, so the file part
                    // after them needs no separator of its own.
                    if(this.params != null) {
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            String key = URLEncoder.encode(entry.getKey(), "UTF-8");
                            // The value is sent as is, as its UTF-8 bytes (one char each, for
                            // writeBytes); a null value is sent as undefined, as in the form branch.
                            String value = new String((entry.getValue() != null ? entry.getValue() : "undefined").getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);

                            headers.add("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd);
                            headers.add("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                            // The value holds one char per byte, so characters equal bytes.
                            headers.add("Content-Length: " + value.length() + lineEnd);
                            headers.add(lineEnd);
                            headers.add(value);
                            headers.add(lineEnd);
                            headers.add(twoHyphens + boundary + lineEnd);
                        }
                    }

                    // The file part header; writeBytes writes its file name one byte per char.
                    headers.add("Content-Disposition: form-data; name=\"" + this.uploadFieldName + "\";filename=\"" + file.getName() + "\"" + lineEnd);
                    headers.add("Content-Type: " + guessMimeType(file.getAbsolutePath()) + lineEnd);
                    headers.add(lineEnd);
                    // Fixed-length streaming needs the exact byte count: the file size plus every
                    // header and footer string. writeBytes writes one byte per char, so
                    // String.length equals the bytes sent; any mismatch fails the request.
                    for(String h: headers){
                        bufferSize += h.length();
                    }
                    footers.add(lineEnd);
                    // Closing boundary, marked by the two trailing hyphens.
                    footers.add(twoHyphens + boundary + twoHyphens + lineEnd);

                    for(String h: footers){
                        bufferSize += h.length();
                    }
                    // Created only after the size check passes, so a rejected file shows no
                    // notification.
                    upNot = new UploadNotification(context, filename);
                    Log.e(TAG, "Filesize: "+fileInputStream.available());
                    con.setRequestProperty("Connection", "Keep-Alive");
                    con.setRequestProperty("Cache-Control", "no-cache");
                    con.setRequestProperty("ENCTYPE", "multipart/form-data");
                    con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    con.setRequestProperty(this.uploadFieldName, filename);
                    // The body streams without being held whole in memory, so the declared length
                    // must match what is written.
                    con.setFixedLengthStreamingMode(bufferSize);

                    Log.i(TAG, con.getRequestProperties().toString());

                    DataOutputStream dos = new DataOutputStream(con.getOutputStream());
                    for(String h: headers) {
                        dos.writeBytes(h);
                    }


                    // create a buffer of maximum size
                    bufferSize = fileInputStream.available();
                    long allSize = bufferSize;
                    // Chunks of 10 × 1024 = 10,240 bytes. An empty file gives a zero-length
                    // buffer; the first read then returns 0 and no chunk is written.
                    int maxBufferSize = 10 * 1024;
                    int bytesRead, bytesAvailable, bufferActualSize;
                    bufferActualSize = Math.min(bufferSize, maxBufferSize);
                    byte[] buffer = new byte[bufferActualSize];

                    // read file and write it into form...
                    bytesRead = fileInputStream.read(buffer, 0, bufferActualSize);
                    while (bytesRead > 0) {
                        dos.write(buffer, 0, bufferActualSize);
                        bytesAvailable = fileInputStream.available();

                        // Percent done from the bytes still unread. With allSize 40,960 and 30,720
                        // left after one chunk, 100 − (100/40960) × 30720 = 25, and the text shows
                        // 30KB remaining.
                        double progress = 100-(100.0/allSize)*bytesAvailable;
                        upNot.updateProgress((int)progress, filename, formatSize(bytesAvailable)+" verbleibend" );
                        // The last chunk is sized to what remains; when nothing remains, the read
                        // asks for 0 bytes, returns 0 and ends the loop.
                        bufferActualSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = fileInputStream.read(buffer, 0, bufferActualSize);
                    }

                    for(String h: footers) {
                        dos.writeBytes(h);
                    }

                    // close streams
                    dos.flush();
                    dos.close();

                    upNot.updateProgress(-1, "Upload vollständig", "Datei wird verarbeitet...");
                }
            }
            // Only a 200 reply is read; any other code leaves response empty, and doInBackground
            // reports it with the code.
            if( ( this.responseCode = this.con.getResponseCode() ) == HttpsURLConnection.HTTP_OK )
            {

                // The session cookie is replaced only when the reply carries Set-Cookie.
                String cookie = this.con.getHeaderField( "Set-Cookie");
                if( cookie != null )
                {
                    SessionStore.sessionCookie = cookie;
                    Log.e( TAG, "HEADER - Set-Cookie received" );
                }

                BufferedReader in = new BufferedReader( new InputStreamReader( this.con.getInputStream() ) );
                String inputLine;
                // readLine drops line breaks, so the reply is joined into one string before
                // decoding.
                while( ( inputLine = in.readLine() ) != null )
                {
                    this.response += inputLine;
                }
            }
            if( upNot != null )
                upNot.closeProgress();
        } catch( final SocketTimeoutException ste )
        {
            // The catches for IOException subclasses must stay above the IOException catch. Each
            // handler returns early, so the error JSON skips Base64 decoding; the finally below
            // still closes the file, the notification and the connection.
            // responseCode keeps whatever was set, so a read failure after a 200 arrives as OK
            // with success false.
            response = "{ \"success\" : false, \"type\" :\"TIMEOUT\", \"title\" :\"Timeout\", \"message\" : \"Verbindung zu Lumora unterbrochen\"  }";
            Log.e(TAG, "SocketTimeoutException: " + response);
            running = false;
            return;
        } catch( final UnknownHostException ste )
        {
            response = "{ \"success\" : false, \"type\" :\"IO\", \"title\" :\"Timeout\", \"message\" : \"Kommunikationsfehler\"  }";
            Log.e(TAG, "UnknownHostException: " + response);
            running = false;
            return;
        } catch( final ConnectException ste )
        {
            response = "{ \"success\" : false, \"type\" :\"IO\", \"title\" :\"Timeout\", \"message\" : \"Kommunikationsfehler\"  }";
            Log.e(TAG, "ConnectException: " + response);
            running = false;
            return;
        } catch( final IOException e )
        {
            response = "{ \"success\" : false, \"type\" :\"IO\", \"title\" :\"Timeout\", \"message\" : \"Kommunikationsfehler\"  }";
            Log.e(TAG, "IOException: " + response);
            e.printStackTrace();
            running = false;
            return;
        }
        catch (OutOfMemoryError err){
            // OutOfMemoryError is not an Exception, so it needs its own catch.
            response = "{ \"success\" : false, \"type\" :\"IO\", \"title\" :\"Timeout\", \"message\" : \"Kommunikationsfehler\"  }";
            Log.e(TAG, "OutOfMemoryError: " + response);
            running = false;
            return;
        }
        catch( final Exception e )
        {
            response = "{ \"success\" : false, \"type\" :\"IO\", \"title\" :\"Timeout\", \"message\" : \"Kommunikationsfehler\"  }";
            Log.e(TAG, "Unknown Exception: " + e.getMessage());
            running = false;
            return;
        } finally {
            // Runs on every exit, early returns included, so the file is released even when an
            // upload fails partway through.
            if(fileInputStream != null) try { fileInputStream.close(); } catch(IOException ignored) {}
            if(upNot != null)
                upNot.closeProgress();
            if(con != null)
                con.disconnect();
        }
        if(upNot != null)
            upNot.closeProgress();
        Log.d( TAG, "length " + response.length() );

        // Base64 replies are decoded as UTF-8; on bad input the reply becomes an error JSON that
        // quotes the received text.
        if(!raw) {
            try {
                byte[] data = Base64.decode(response, Base64.DEFAULT);
                response = new String(data, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                response = "{ \"success\" : false, \"message\" : \"Fehlerhafte Serverantwort: "+e.getMessage()+"\", \"received\" : \""+response+"\" }";
            }
            Log.d(TAG, "length " + response.length());
        }
        con.disconnect();
        // Cleared last, so a later watchdog run finds it false and does nothing.
        running = false;
    }

    /**
     * Aborts this task's request while it runs: its worker then fails with an IOException.
     */
    protected void interruptIfRunning()
    {
        // Called by the watchdog on the main looper; does nothing once performRequest has cleared
        // running.
        if(running)
            con.disconnect();
    }

    /**
     * Adds h and u only when both session and user_id are stored, then runs the request and maps
     * the outcome to a Message. A parsed reply gives what 1 with the JSONObject; a reply that is
     * not JSON gives what -1 with the raw text; any other code gives what 0 with the code in arg1.
     * A failure before any reply, such as a timeout, leaves responseCode at 0, so it arrives as
     * what 0, arg1 0, with the error JSON as a String.
     */
    @Override
    protected JSONObject doInBackground(String... params) {
        Message msg;
        String session = getStringPref("session", null);
        String userId = getStringPref("user_id", null);

        if(handler != null)
            msg = handler.obtainMessage();
        else
            msg = new Message();

        if( session != null && userId != null)
        {
            addStringParam( "h", session );
            addStringParam( "u", userId );
        }

        if(markRequestStart()) {
            performRequest();
        }

        // Without a handler, the request still runs but the method returns null.
        if(handler == null)
            return null;

        if (responseCode == HttpsURLConnection.HTTP_OK) {

            msg.what = 1;

            Log.w( TAG, "ResponseCode OK: "+responseCode );
            Log.e( TAG, "Response: "+response.length() );

            JSONObject json;
            try {
                json = new JSONObject(response);
                msg.obj = json;
                // Sent, so handler code runs on the handler's looper, not on this background thread.
                handler.sendMessage(msg);
                // The location time is saved only after the message is sent, and only when the
                // server reports locationSaved as true. saveLocationTimeIfSent also requires that
                // this task added a location through sendLocation.
                if (!json.isNull("locationSaved")) {
                    boolean locationSaved = json.getBoolean("locationSaved");
                    if (locationSaved) {
                        saveLocationTimeIfSent(json);
                    }
                }
                // The only non-null result: a parsed 200 reply with a handler set.
                return json;
            } catch (JSONException je) {
                je.printStackTrace();
                Log.e(TAG, je.getMessage());
                Log.i(TAG, "Response: " + response);
                // Falls through to the send below with the raw text.
                msg.what = -1;
                msg.obj = response;
            }
        } else {
            msg.what = 0;

            Log.e( TAG, "ResponseCode NOT OK: "+responseCode );
            Log.e( TAG, "Response: "+response );
            msg.arg1 = responseCode;
            msg.obj = response;
        }
        handler.sendMessage(msg);
        return null;
    }
}
