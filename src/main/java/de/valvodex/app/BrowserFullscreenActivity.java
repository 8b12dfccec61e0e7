package de.valvodex.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.net.ImageLoader;

/**
 * Shows the extra "uri" over the whole screen: with "isImage" the image alone on black, closed
 * by a tap, else the page.
 */
public class BrowserFullscreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        String uri = getIntent().getStringExtra("uri");

        if (getIntent().getBooleanExtra("isImage", false)) {
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundColor(Color.BLACK);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            setContentView(imageView);
            new ImageLoader(this).load(uri, imageView);
        } else {
            WebView webView = new WebView(this);
            setContentView(webView);
            webView.setWebViewClient(new WebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(uri);
        }
    }
}
