/*
 * Shows pages in MainActivity's fragment area and checks what they display. The PostingWebView
 * shadow turns WebView.postUrl into a real HTTP POST and loads the reply as HTML, so the page text
 * sent back for the posted fields and session can be asserted. Before each test Anna's session is
 * stored and MainActivity launched; show swaps a fragment in and waits until it has a view.
 */
package de.valvodex.app;

import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.fragments.NotImplementedFragment;
import app.fragments.ShareFragment;
import app.fragments.WebPageFragment;
import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** The pages MainActivity shows in its fragment area: a web page posted with the session, share, not implemented. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityPagesTest.PostingWebView.class)
public class MainActivityPagesTest {

    /** A WebView that sends a post to the server and shows the page it answers, as the real one does. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        @Implementation
        protected void postUrl(String url, byte[] postData) throws IOException {
            // The connection goes to the URL as given, so the page comes from whatever answers
            // that address during the run.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // With output enabled, getOutputStream turns the default GET into a POST, and the form
            // content type lets the body be read as fields.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body is written and its stream closed before the response is read, so the full
            // form reaches the server first.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(postData);
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(page);
            }
            // The requested URL becomes the base URL, which the test reads back to learn which
            // address was posted to.
            loadDataWithBaseURL(url, page.toString(StandardCharsets.UTF_8.name()), "text/html", "UTF-8", null);
        }
    }

    /**
     * Created afresh in loggedIn before every test.
     */
    private MainActivity main;

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Before
    public void loggedIn() throws Exception {
        StubServer.reset();
        StubClient anna = StubClient.anna();
        InitActivityTest.storeSession(anna);
        main = AppDriver.launch(MainActivity.class, null);
    }

    private View show(Fragment fragment) {
        main.replaceFragment(fragment, fragment.getClass().getSimpleName(), true);
        // The fragment has no view until the transaction has run, so its view is waited for.
        return waitFor("the page", () -> fragment.getView());
    }

    @Test
    public void theWebPageIsPostedWithTheSession() {
        // The second argument is the posted body; the page's greeting shows that the session was
        // sent along with it.
        WebView web = show(WebPageFragment.newInstance("https://www.heartline.example/android/page/hilfe", "thema=profil"))
                .findViewById(R.id.webWeb);
        ShadowWebView.LoadDataWithBaseURL page = ((PostingWebView) Shadow.extract(web)).getLastLoadDataWithBaseURL();
        // The fragment was given the bare page address, so the posted URL shows that it adds
        // nocontrol=1 before posting.
        assertEquals("https://www.heartline.example/android/page/hilfe?nocontrol=1", page.baseUrl);
        assertTrue(page.data, page.data.contains("Angemeldet als Anna"));
        assertEquals("Heartbeat", main.getTitle().toString());
    }

    @Test
    public void shareAndNotImplementedShowTheirText() {
        assertTrue(text(show(ShareFragment.newInstance("", ""))).startsWith("Teile Fotos"));
        assertEquals("Teilen", main.getTitle().toString());
        assertEquals("Diese Funktion gibt es noch nicht.", text(show(NotImplementedFragment.newInstance("", ""))));
    }

    private static String text(View page) {
        // Assumes the page's root is a ViewGroup whose first child is a TextView; any other layout
        // fails with a ClassCastException.
        return ((TextView) ((ViewGroup) page).getChildAt(0)).getText().toString();
    }
}
