/*
 * Asks the server for the nofake state and uses the reply to decide which explanatory text is
 * shown and whether the upload button appears. onCreate fills both text views, hides the second
 * one and the button, then starts one ServerConnection request whose main-looper handler reads the
 * JSON reply. The button only becomes visible for states that allow a new upload, and pressing it
 * opens NofakeUploadActivity.
 */
package de.valvodex.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.net.ServerConnection;

import app.chat2.HtmlHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows current status and options for nofake.
 */
public class NofakeActivity extends AppCompatActivity {
	/**
	 * Opens the upload screen; clicks already arrive on the UI thread, so the runOnUiThread
	 * wrapper runs the Runnable at once.
	 */
	private View.OnClickListener uploadClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Intent intentShowUpload = new Intent(NofakeActivity.this, NofakeUploadActivity.class);
					startActivity(intentShowUpload);	
				}
			});
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.activity_nofake);  
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
    	final TextView descriptionText = findViewById(R.id.tv_nofake_description);
    	final TextView description2Text = findViewById(R.id.tv_nofake_description2);
    	final ProgressBar progressBar = findViewById(R.id.pb_nofake);
    	final Button uploadButton = findViewById(R.id.btn_nofake_upload);
    	
    	// Both texts are HTML resources turned into spans; the how-to text and the button stay
    	// hidden until the status reply shows them, so nothing actionable appears before the state
    	// is known.
    	descriptionText.setText(HtmlHelper.htmlToSpanned(this.getResources().getString(R.string.nofake_description)));
    	description2Text.setText(HtmlHelper.htmlToSpanned(this.getResources().getString(R.string.nofake_description_howto)));
    	description2Text.setVisibility(View.GONE);
    	uploadButton.setVisibility(View.GONE);
    	    	
    	uploadButton.setOnClickListener(uploadClickListener);
    	    	
    	ServerConnection serverConnection = new ServerConnection(this);
    	serverConnection.setPath("/android/nofake/status");
    	// The handler is bound to the main looper, so handleMessage runs on the UI thread and may
    	// touch the captured final views.
    	serverConnection.setHandler(new Handler(Looper.getMainLooper()){
    		@Override
    		public void handleMessage(final Message msg) {
    			NofakeActivity.this.runOnUiThread(new Runnable() {
    	        	@Override
    	        	public void run() {
    	        		progressBar.setVisibility(View.GONE);
    	        		
    	        		// what == 1 is treated as a finished request whose obj is a JSONObject;
    	        		// any other value has its obj shown as a toast, and a reply with success
    	        		// false shows its message field instead.
    	        		if (msg.what == 1) {
    	        			try {
    		        			JSONObject obj = (JSONObject) msg.obj;
    		        			if (obj.getBoolean("success")) {
    		        				String status = obj.getString("state");
    		        				// "N" shows the how-to and the upload button; "0" and "1"
    		        				// replace the text with a blue or green status line and keep
    		        				// the button hidden; "-1" puts the red denial above the how-to
    		        				// and offers the button again; any other state is only logged
    		        				// and leaves the screen as onCreate set it.
    		        				if (status.equals("N")) {
    		        					description2Text.setVisibility(View.VISIBLE);
    		        					uploadButton.setVisibility(View.VISIBLE);
    		        				} else if (status.equals("0")) { // uploaded
    		        					description2Text.setVisibility(View.VISIBLE);
    		        					description2Text.setText(HtmlHelper.htmlToSpanned("<strong color=\"blue\">" + NofakeActivity.this.getResources().getText(R.string.nofake_status_uploaded) + "</strong"));
    		        				} else if (status.equals("1")) { // is confirmed
    		        					description2Text.setVisibility(View.VISIBLE);
    		        					description2Text.setText(HtmlHelper.htmlToSpanned("<strong color=\"green\">" + NofakeActivity.this.getResources().getText(R.string.nofake_status_confirmed) + "</strong"));
    		        				} else if (status.equals("-1")) {
    		        					String dscChain = "<b><font color=\"red\">" + NofakeActivity.this.getResources().getText(R.string.nofake_status_denied).toString() + "</font></b><br /><br />";
    		        					dscChain = dscChain + NofakeActivity.this.getResources().getText(R.string.nofake_description_howto).toString();
    		        					description2Text.setVisibility(View.VISIBLE);
    		        					description2Text.setText(HtmlHelper.htmlToSpanned(dscChain));
    		        					uploadButton.setVisibility(View.VISIBLE);
    		        				} else {
    		        					Log.e("Nofake", "unknown state: " + status);
    		        				}		        				
    		        			} else {
    		        				Toast.makeText(NofakeActivity.this, obj.getString("message"), Toast.LENGTH_LONG).show();
    		        			}
    	        			} catch (JSONException e) {
    	        				Toast.makeText(NofakeActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
    	        			}
    	        		} else {
    	        			Toast.makeText(NofakeActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
    	        		}
    	        	}
    			});
    			
    			Log.i("NoFake", msg.toString());
    		}
    	});
    	serverConnection.execute(new String[] {});
    }

	/**
	 * Every menu item, the up arrow included, starts MainActivity with request code 0 and is
	 * reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
		startActivityForResult(mainIntent, 0);
    	return true;
	}
}
