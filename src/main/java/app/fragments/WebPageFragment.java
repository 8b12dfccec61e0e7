/*
 * Shows a web page by posting form data, plus the stored session when present, into the layout's
 * WebView. onCreate reads the URL and post body from the arguments, and onCreateView inflates the
 * WebView layout. onActivityCreated then sends the request, once both are in place.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import listeners.OnFragmentInteractionListener;
import app.net.ServerConnection;

import de.valvodex.app.R;

public class WebPageFragment extends Fragment {
    private static final String ARG_WEB_URL = "webUrl";
    private static final String ARG_POST_DATA = "postData";
    private String webUrl;
    private String postData = "";
    private OnFragmentInteractionListener listener;

    /**
     * Appends nocontrol=1 with the right separator: "page?a=1" becomes "page?a=1&nocontrol=1",
     * while "page" becomes "page?nocontrol=1".
     */
    private void postToWeb(String uri) {
        WebView webView = getWebView();
        webView.setVerticalScrollBarEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setPadding(0, 0, 0, 0);

        String sep = "?";
        if(uri.contains("?")) sep = "&";
        uri = uri +  sep + "nocontrol=1";

        // The body is wrapped in ampersands, so postData x=1 becomes "&x=1&". With both session
        // values stored, it continues as "&x=1&u=<id>&h=<hash>".
        String param = "&" + this.postData + "&";
        ServerConnection conn = new ServerConnection(getContext());
        String hash = conn.getString("session", null);
        String user_id = conn.getString("user_id", null);
        if (hash != null && user_id != null) {
            param += "u=" + user_id + "&h=" + hash;
        }
        Log.e("WebFragment", "Uri: " + uri);
        // the session hash is masked before logging
        Log.e("WebFragment", "PostString: " + (hash != null && !hash.isEmpty() ? param.replace(hash, "***") : param));
        // getBytes() encodes with the platform default charset.
        webView.postUrl(uri, param.getBytes());
    }

    public static WebPageFragment newInstance(String webUrl, String postData) {
        WebPageFragment fragment = new WebPageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_WEB_URL, webUrl);
        args.putString(ARG_POST_DATA, postData);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when getView() is null, because the resulting NullPointerException is caught.
     */
    public WebView getWebView() {
        try {
            return getView().findViewById(R.id.webWeb);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.e("WebFragment", "onAttach");
        // Posts here because it needs the inflated R.id.webWeb and the webUrl read in onCreate.
        postToWeb(webUrl);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Both values are read here, before the view exists, and used later by postToWeb.
            webUrl = getArguments().getString(ARG_WEB_URL);
            postData = getArguments().getString(ARG_POST_DATA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title is fixed, whatever URL is loaded.
        getActivity().setTitle("Heartbeat");
        return inflater.inflate(R.layout.fragment_web, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
