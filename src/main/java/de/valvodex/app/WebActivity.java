/*
 * Shows a web page in a WebView, taking the "uri", "title" and "backaction" extras from the
 * starting intent. The action bar's back item either opens LoginActivity or finishes the activity,
 * as backaction says. Any other value, or none, leaves the item doing nothing.
 */
package de.valvodex.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class WebActivity extends AppCompatActivity{


    private WebView webView;

    /**
     * Stays null when the extra is missing, and then the back item has no effect.
     */
    private String backAction = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        webView = findViewById(R.id.webWeb);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        Log.i("WEB",extras.toString());
        backAction = extras.getString("backaction");
        setTitle(extras.getString("title"));
        webView.loadUrl(extras.getString("uri"));
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // JavaScript is switched on only after loadUrl has been called.
        webView.getSettings().setJavaScriptEnabled(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_register, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("WebActivity","OptionsItemSelected "+backAction);

        int id = item.getItemId();
        if(id ==  R.id.action_back){
            if(backAction != null){
                if(backAction.equals("login")){
                    Intent intent = new Intent(WebActivity.this, LoginActivity.class);
                    startActivity(intent);
                }else if(backAction.equals("finish")){
                    finish();
                }
            }
        }
        // Returning true marks every item as handled, including items other than action_back.
        return true;
    }


}
