/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: one request as the app's ServerConnection and ServerTask send it.
 */
package de.valvodex.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parameters come from the query string and the body. The body is a form; the app's form is
 * "&b64=<Base64>&", its one value the Base64 (with line breaks) of URL-encoded pairs "k=v&k=v",
 * whose pairs are the parameters. An upload is multipart: the part with a filename is the file,
 * the other parts are parameters with their values as they are (UTF-8).
 * Once logged in, h (session) and u (user id) are among the parameters. The client's cookie
 * keeps per-client data such as the captcha.
 */
public final class Request {

    static final String COOKIE = "STUBSID";

    /** Thrown by requireUser() when h and u name no live session; the reply says so. */
    static final class NotLoggedIn extends RuntimeException {
    }

    public final String host;
    public final String path;
    private final Map<String, String> params = new HashMap<>();
    private FileStore.StoredFile file;
    private final String cookie;
    private ServerState state;
    private String tail;
    private Map<String, String> client;
    String newClientId;

    Request(HttpExchange exchange) throws IOException {
        String hostHeader = exchange.getRequestHeaders().getFirst("Host");
        host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "");
        path = exchange.getRequestURI().getPath();
        addPairs(exchange.getRequestURI().getRawQuery());

        String cookieValue = null;
        String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookieHeader != null) {
            for (String pair : cookieHeader.split(";")) {
                if (pair.trim().startsWith(COOKIE + "=")) {
                    cookieValue = pair.trim().substring(COOKIE.length() + 1);
                }
            }
        }
        cookie = cookieValue;

        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(text, contentType.substring(contentType.indexOf("boundary=") + 9).trim());
        } else {
            addPairs(text);
            String encoded = params.remove("b64");
            if (encoded != null) {
                addPairs(new String(Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8));
            }
        }
    }

    private void addPairs(String pairs) {
        if (pairs == null) {
            return;
        }
        for (String pair : pairs.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            if (equals < 0) {
                params.put(decode(pair), "");
            } else {
                params.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
            }
        }
    }

    private void parseMultipart(String body, String boundary) {
        String delimiter = "--" + boundary;
        int position = body.indexOf(delimiter);
        while (position >= 0) {
            int start = position + delimiter.length();
            int next = body.indexOf(delimiter, start);
            if (next < 0 || body.startsWith("--", start)) {
                break;
            }
            String part = body.substring(start, next);
            int split = part.indexOf("\r\n\r\n");
            if (split >= 0) {
                String head = part.substring(0, split);
                String content = part.substring(split + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                String name = attribute(head, "name");
                String fileName = attribute(head, "filename");
                if (fileName != null) {
                    Matcher type = Pattern.compile("(?i)Content-Type:\\s*([^\\r\\n;]+)").matcher(head);
                    String mime = type.find() && type.group(1).contains("/") ? type.group(1).trim() : "application/octet-stream";
                    file = new FileStore.StoredFile(fileName, mime, content.getBytes(StandardCharsets.ISO_8859_1));
                } else if (name != null) {
                    params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
            position = next;
        }
    }

    private static String attribute(String head, String name) {
        Matcher matcher = Pattern.compile("(?:^|[;\\s])" + name + "=\"([^\"]*)\"").matcher(head);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    void bind(ServerState state, String tail) {
        this.state = state;
        this.tail = tail;
    }

    public ServerState state() {
        return state;
    }

    /** The part of the path after the registered prefix, e.g. the id of /android/profile/<id>. */
    public String tail() {
        return tail;
    }

    /** The value, or null when it is missing or the app sent null (the text "undefined"). */
    public String param(String name) {
        String value = params.get(name);
        return "undefined".equals(value) ? null : value;
    }

    public String param(String name, String defaultValue) {
        String value = param(name);
        return value == null ? defaultValue : value;
    }

    public int intParam(String name, int defaultValue) {
        try {
            return Integer.parseInt(param(name, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The uploaded file (the multipart part with a filename), or null. */
    public FileStore.StoredFile file() {
        return file;
    }

    /** The user whose session h and user id u were sent, or null. */
    public User user() {
        return state.sessionUser(param("h"), param("u"));
    }

    public User requireUser() {
        User user = user();
        if (user == null) {
            throw new NotLoggedIn();
        }
        return user;
    }

    /** Data kept for this client under its cookie; a client without one gets a new cookie. */
    public Map<String, String> client() {
        if (client == null) {
            client = cookie == null ? null : state.clients.get(cookie);
            if (client == null) {
                newClientId = UUID.randomUUID().toString().replace("-", "");
                client = new HashMap<>();
                state.clients.put(newClientId, client);
            }
        }
        return client;
    }
}
