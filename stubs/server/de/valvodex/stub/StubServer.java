/*
 * Stand-in for the app's server, for the tests and the start command: the app posts to
 * www.heartline.example (ServerConnection) and www.lumora.example (ServerTask) and loads images
 * and files from the other hosts it names; this server answers all of them over HTTPS on
 * 127.0.0.1:443 inside the JVM, keeps its state in memory (ServerState) and computes every reply
 * from that state and the request. The JVM reaches it through stubs/hosts
 * (-Djdk.net.hosts.file) and trusts it through the keystore build/aars.sh makes
 * (-Djavax.net.ssl.trustStore, -Dstub.keystore).
 */
package de.valvodex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server: one dispatcher by path for all hosts. A stored file (FileStore) at the requested
 * host and path is served first; else the endpoint registered for the path, or for the longest
 * registered prefix ending in "/", computes the reply.
 */
public final class StubServer implements HttpHandler {

    /**
     * Computes a reply from the request and the state. A JSONObject is sent Base64-encoded (the
     * app's protocol), a String as it is (pages the app reads with setPlainResponse(true), APIs of
     * others), a StoredFile as its bytes; null answers 404.
     */
    public interface Endpoint {
        Object handle(Request request) throws Exception;
    }

    private static final Map<String, Endpoint> ROUTES = new HashMap<>();
    private static StubServer handler;
    private static ServerState state;

    /**
     * The JVM's one server and the dispatcher it serves with, kept in the copy of this class that
     * the application class loader holds: Robolectric loads a copy of the test classes into each
     * of its sandboxes, and the dispatcher of the copy that started last serves.
     */
    private static HttpsServer jvmServer;
    private static HttpHandler jvmHandler;

    /** Each area registers its endpoints here, one line per area. */
    private static void registerAreas() {
        AccountEndpoints.register();
        DashboardEndpoints.register();
        ImageEndpoints.register();
        MessengerEndpoints.register();
        SettingsEndpoints.register();
        NotesEndpoints.register();
        SearchEndpoints.register();
        InterestEndpoints.register();
        ProfileEndpoints.register();
        VisitorEndpoints.register();
        NotificationEndpoints.register();
        FindmeEndpoints.register();
        NofakeEndpoints.register();
        BackgroundEndpoints.register();
        PostEndpoints.register();
    }

    /** Registers an endpoint for a path, or for every path under it when it ends with "/". */
    public static synchronized void route(String path, Endpoint endpoint) {
        ROUTES.put(path, endpoint);
    }

    /** The endpoint registered for exactly this path, for a test that wraps it and puts it back. */
    public static synchronized Endpoint route(String path) {
        return ROUTES.get(path);
    }

    /** Starts the server once per JVM; later calls only make this sandbox's dispatcher serve. */
    public static synchronized void start() {
        if (handler == null) {
            registerAreas();
            state = new ServerState();
            handler = new StubServer();
        }
        try {
            Class<?> root = rootCopy();
            synchronized (root) {
                Field serverField = root.getDeclaredField("jvmServer");
                Field handlerField = root.getDeclaredField("jvmHandler");
                serverField.setAccessible(true);
                handlerField.setAccessible(true);
                HttpsServer server = (HttpsServer) serverField.get(null);
                if (server == null) {
                    server = create();
                    serverField.set(null, server);
                }
                if (handlerField.get(null) != handler) {
                    if (handlerField.get(null) != null) {
                        server.removeContext("/");
                    }
                    server.createContext("/", handler);
                    handlerField.set(null, handler);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server does not start", e);
        }
    }

    /** Starts the server if needed and forgets everything it stored: users, sessions, files. */
    public static synchronized void reset() {
        start();
        state = new ServerState();
    }

    public static synchronized ServerState state() {
        return state;
    }

    /** The code of the captcha drawn last, which a test types into the registration form. */
    public static synchronized String captcha() {
        return state.lastCaptcha;
    }

    /** Holds the replies to this path back until releaseReplies() (a server that is slow to answer). */
    public static synchronized void holdReplies(String path) {
        state.heldPaths.add(path);
    }

    /** Makes the server fail the requests to this path with HTTP 500 until reset() (a server error). */
    public static synchronized void failReplies(String path) {
        state.failedPaths.add(path);
    }

    /** Makes the connection drop halfway through the replies to this path until reset() (a cut download). */
    public static synchronized void cutReplies(String path) {
        state.cutPaths.add(path);
    }

    public static synchronized void releaseReplies() {
        state.heldPaths.clear();
        StubServer.class.notifyAll();
    }

    /** Makes /android/chksession offer this version to apps whose version code is lower. */
    public static synchronized void setLatestVersion(int versionCode, String versionName) {
        state.latestVersionCode = versionCode;
        state.latestVersionName = versionName;
    }

    public static JSONObject success() throws JSONException {
        return new JSONObject().put("success", true);
    }

    public static JSONObject failure(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    private static Class<?> rootCopy() {
        Class<?> root = StubServer.class;
        for (ClassLoader loader = root.getClassLoader().getParent(); loader != null; loader = loader.getParent()) {
            try {
                root = Class.forName(StubServer.class.getName(), false, loader);
            } catch (ClassNotFoundException e) {
                break;
            }
        }
        return root;
    }

    private static HttpsServer create() throws Exception {
        char[] password = "stubserver".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        // The server's dispatcher thread takes the daemon flag of the thread that starts it, so
        // a daemon starts it and the JVM can end while it runs.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ACTIVE.incrementAndGet();
        try {
            answer(exchange);
        } finally {
            lastAnswer = System.currentTimeMillis();
            ACTIVE.decrementAndGet();
        }
    }

    /** Requests being answered, and when the last answer went out: tests wait for a quiet server. */
    private static final AtomicInteger ACTIVE = new AtomicInteger();
    private static volatile long lastAnswer;

    /** True when no request is being answered and none was for the given time. */
    public static boolean quietFor(long millis) {
        return ACTIVE.get() == 0 && System.currentTimeMillis() - lastAnswer >= millis;
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type;
        String cookie = null;
        boolean cut = false;
        try {
            Request request = new Request(exchange);
            cut = state.cutPaths.contains(request.path);
            if (state.failedPaths.contains(request.path)) {
                throw new IllegalStateException("failing " + request.path);
            }
            // A stored file is served without the lock, so an endpoint may fetch a page of this server.
            Object reply = state.files.get(request.host, request.path);
            if (reply == null) {
                synchronized (StubServer.class) {
                    reply = dispatch(request);
                    cookie = request.newClientId;
                    while (state.heldPaths.contains(request.path)) {
                        StubServer.class.wait();
                    }
                }
            }
            if (reply instanceof JSONObject) {
                body = Base64.getEncoder().encode(reply.toString().getBytes(StandardCharsets.UTF_8));
                type = "text/plain; charset=UTF-8";
            } else if (reply instanceof FileStore.StoredFile) {
                body = ((FileStore.StoredFile) reply).data;
                type = ((FileStore.StoredFile) reply).type;
            } else if (reply != null) {
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=UTF-8";
            } else {
                status = 404;
                body = ("Not found: " + request.host + request.path).getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=UTF-8";
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=UTF-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (cookie != null) {
            exchange.getResponseHeaders().set("Set-Cookie", Request.COOKIE + "=" + cookie + "; path=/");
        }
        if (cut) {
            // Chunked, so the client sees the connection end before the last chunk.
            exchange.sendResponseHeaders(status, 0);
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.getResponseBody().flush();
            throw new IOException("reply cut off");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Object dispatch(Request request) throws Exception {
        FileStore.StoredFile file = state.files.get(request.host, request.path);
        if (file != null) {
            return file;
        }
        String prefix = ROUTES.containsKey(request.path) ? request.path : null;
        if (prefix == null) {
            for (String path : ROUTES.keySet()) {
                if (path.endsWith("/") && request.path.startsWith(path) && (prefix == null || path.length() > prefix.length())) {
                    prefix = path;
                }
            }
        }
        if (prefix == null) {
            return null;
        }
        request.bind(state, request.path.substring(prefix.length()));
        state.requests.add(request.path);
        request.client();
        try {
            return ROUTES.get(prefix).handle(request);
        } catch (Request.NotLoggedIn e) {
            return failure("Sitzung abgelaufen - bitte neu anmelden").put("type", "SESSION");
        }
    }
}
