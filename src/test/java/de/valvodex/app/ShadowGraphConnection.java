/*
 * Replaces the connection factory of the Graph request companion under Robolectric. The
 * replacement opens a plain HttpURLConnection and sets the SDK's user agent and locale headers on
 * it.
 */
package de.valvodex.app;

import com.facebook.FacebookSdk;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Lets the Facebook SDK's Graph requests run on the JVM's HttpURLConnection: the SDK opens each
 * connection in chunked streaming mode, which Android's connection ignores for a GET but the
 * JVM's turns into a body it refuses to write ("doOutput=false"). This opens the connection as
 * the SDK does, with its headers, without that mode.
 */
@Implements(className = "com.facebook.GraphRequest$Companion", isInAndroidSdk = false)
public class ShadowGraphConnection {

    @Implementation
    protected HttpURLConnection createConnection(URL url) throws IOException {
        // The connection is returned with its default request settings, so neither chunked mode
        // nor output is set, and a GET sends no body.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", "FBAndroidSDK." + FacebookSdk.getSdkVersion());
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
