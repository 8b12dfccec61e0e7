/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: one more user of the app, talking to the server in the app's protocol, for a second
 * user in a test or the user the start registers.
 */
package de.valvodex.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class StubClient {

    private String cookie;
    private String session;
    private String userId;

    /**
     * Posts the pairs (key, value, key, value …) to https://www.heartline.example + path as
     * ServerConnection does, with h and u once logged in, and returns the decoded reply.
     */
    public JSONObject post(String path, String... pairs) throws IOException, JSONException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params(pairs).entrySet()) {
            form.append(form.length() == 0 ? "" : "&")
                    .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return send(path, null, ("&b64=" + Base64.getMimeEncoder().encodeToString(form.toString().getBytes(StandardCharsets.UTF_8)) + "&")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Uploads the file as ServerTask does: the pairs (with h and u) as parts with their values as
     * they are, the file as the part "file"; returns the decoded reply.
     */
    public JSONObject upload(String path, String fileName, byte[] data, String... pairs) throws IOException, JSONException {
        String boundary = "stubclient" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, String> param : params(pairs).entrySet()) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n"
                    + param.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\";filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send(path, "multipart/form-data;boundary=" + boundary, body.toByteArray());
    }

    private Map<String, String> params(String... pairs) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        if (session != null) {
            params.put("h", session);
            params.put("u", userId);
        }
        return params;
    }

    private JSONObject send(String path, String contentType, byte[] requestBody) throws IOException, JSONException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://www.heartline.example" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(requestBody);
        }
        if (connection.getResponseCode() != 200) {
            throw new IOException(path + ": HTTP " + connection.getResponseCode());
        }
        if (connection.getHeaderField("Set-Cookie") != null) {
            cookie = connection.getHeaderField("Set-Cookie");
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(body);
        }
        return new JSONObject(new String(Base64.getMimeDecoder().decode(body.toByteArray()), StandardCharsets.UTF_8));
    }

    /** Anna, the user the tests log the app in as, signed up. */
    public static StubClient anna() throws IOException, JSONException {
        StubClient anna = new StubClient();
        anna.signUp("anna@example.de", "geheim123", "nick", "Anna");
        return anna;
    }

    /** Ben, the second user, signed up; more pairs override his fields as in signUp. */
    public static StubClient ben(String... more) throws IOException, JSONException {
        String[] pairs = Arrays.copyOf(new String[] {"nick", "Ben", "gender", "m"}, 4 + more.length);
        System.arraycopy(more, 0, pairs, 4, more.length);
        StubClient ben = new StubClient();
        ben.signUp("ben@example.de", "geheim456", pairs);
        return ben;
    }

    /** Each asks the other for friendship, which makes them friends. */
    public void befriend(StubClient other) throws IOException, JSONException {
        post("/android/action/buddy", "uid", other.userId());
        other.post("/android/action/buddy", "uid", userId());
    }

    /**
     * Registers through the captcha and /android/register/do, then logs in. The pairs override
     * the other fields, which default to a woman born 1990 in Berlin whose nick is the e-mail's
     * name. Returns the login reply.
     */
    public JSONObject signUp(String email, String password, String... pairs) throws IOException, JSONException {
        post("/android/register/getCaptchaImage");
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("email", email);
        fields.put("pass", password);
        fields.put("nick", email.substring(0, email.indexOf('@')));
        fields.put("name", "Test");
        fields.put("zip", "10115");
        fields.put("city", "Berlin");
        fields.put("lat", "52.532");
        fields.put("lon", "13.384");
        fields.put("dob", "1990-5-17");
        fields.put("gender", "w");
        fields.put("cap", StubServer.captcha());
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            fields.put(pairs[i], pairs[i + 1]);
        }
        String[] form = new String[fields.size() * 2];
        int i = 0;
        for (Map.Entry<String, String> field : fields.entrySet()) {
            form[i++] = field.getKey();
            form[i++] = field.getValue();
        }
        JSONObject registered = post("/android/register/do", form);
        if (!registered.getBoolean("success")) {
            throw new IllegalStateException("registration refused: " + registered);
        }
        return login(email, password);
    }

    /** Logs in; on success the later posts carry the session. */
    public JSONObject login(String email, String password) throws IOException, JSONException {
        JSONObject reply = post("/android/login", "nick", email, "pass", password);
        if (reply.getBoolean("success")) {
            session = reply.getString("hash");
            userId = reply.getString("uid");
        }
        return reply;
    }

    public String userId() {
        return userId;
    }

    public String session() {
        return session;
    }
}
