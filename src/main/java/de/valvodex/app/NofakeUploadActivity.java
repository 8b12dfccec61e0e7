/*
 * Fetches a server-issued code and then uploads a photo for the nofake check, either picked from
 * storage or taken with the in-app camera. onCreate looks up the views, shows the progress bar and
 * requests the code, which is written into description2Text. Each button starts an activity for
 * result under its own request code. onActivityResult turns that result into a file path, puts the
 * screen into its uploading state and calls uploadFile, whose reply replaces the texts with the
 * server's message.
 */
package de.valvodex.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.net.ServerConnection;

import app.chat2.PostDialogs;
import app.chat2.FilePathUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class NofakeUploadActivity extends AppCompatActivity {
	/**
	 * Views assigned only in onCreate and read later by the listeners, onActivityResult and the
	 * response handlers, so none of those may run before onCreate.
	 */
	private ProgressBar progressBar;
	private ImageView badgeImage;
	private TextView sublineText;
	private TextView descriptionText;
	private TextView description2Text;	
	private Button uploadButton;
	private Button makePictureButton;
	
	private View.OnClickListener pickPhotoListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Wraps a generic image GET_CONTENT intent in a chooser and adds a MediaStore gallery
			// pick as an extra choice; either one returns a content URI under request code 12345.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			galleryIntent.setType("image/*");
			Intent chooserIntent = Intent.createChooser(intent, "Wähle ein Foto!");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { galleryIntent });
			startActivityForResult(chooserIntent, 12345);
		}
	};
	
	private View.OnClickListener makePictureListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ServerConnection serverConnection = new ServerConnection(NofakeUploadActivity.this);
			serverConnection.putBoolean("makePicture", true);
			// The camera activity gets source "nofake" and id -1; once it returns with 12346, the
			// photo is read back through PostDialogs.getPhotoFile rather than from the result
			// intent.
			Intent cameraIntent = new Intent(NofakeUploadActivity.this, CameraIntentActivity.class);
			cameraIntent.putExtra("source", "nofake");
			cameraIntent.putExtra("id", -1);
			startActivityForResult(cameraIntent, 12346);
		}
	};
		
	/**
	 * Sends the file to the upload path as part "file". On success both description texts are
	 * cleared and the server's message becomes the subline; failures show as toasts, and the
	 * buttons hidden before the call stay hidden.
	 */
	private void uploadFile(File file) {
    	ServerConnection serverConnection = new ServerConnection(NofakeUploadActivity.this);
    	serverConnection.setPath("/android/nofake/upload");
    	serverConnection.setUploadFile("file", file);
    	serverConnection.setHandler(new Handler(Looper.getMainLooper()){
    		@Override
    		public void handleMessage(final Message msg) {
    			NofakeUploadActivity.this.runOnUiThread(new Runnable() {
    	        	@Override
    	        	public void run() {
    	        		progressBar.setVisibility(View.GONE);
    	        		if (msg.what == 1) {
    	        			try {
    		        			JSONObject obj = (JSONObject) msg.obj;
    		        			if (obj.getBoolean("success")) {
    		        				String message = obj.getString("message");
    		        				description2Text.setText("");
    		        				descriptionText.setText("");
    		        				sublineText.setText(message);    		        				
    		        			} else {
    		        				Toast.makeText(NofakeUploadActivity.this, obj.getString("message"), Toast.LENGTH_LONG).show();
    		        			}
    	        			} catch (JSONException e) {
    	        				Toast.makeText(NofakeUploadActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
    	        			}
    	        		} else {
    	        			Toast.makeText(NofakeUploadActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
    	        		}
    	        	}
    			});
    		}
    	});
    	serverConnection.execute(new String[] {});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    if (requestCode == 12345 || requestCode == 12346) {
	    	String filePath = "";
        	// A null result intent, for either request code, ends in the "no photo" toast;
        	// resultCode itself is never checked.
        	if (data != null) {	        	
	        	if (requestCode == 12345) {
	        		// Resolves the picked content URI to a filesystem path; a null path aborts
	        		// with a toast before any UI change or upload.
	        		filePath = FilePathUtils.getFilePath(this, data.getData());
	        		if (filePath == null) {
	        			Toast.makeText(NofakeUploadActivity.this, "Fehler beim Zugriff auf das Foto!", Toast.LENGTH_LONG).show();
	        			return;
	        		}
	        	} else if (requestCode == 12346) {
	        		try {
		        		// For a camera result, an unreadable file or an IOException from
		        		// getPhotoFile aborts before uploading.
		        		File file = PostDialogs.getPhotoFile();
		        		if(!file.canRead())	{
		        			Toast.makeText(this, "Fehler beim Zugriff auf das Foto!", Toast.LENGTH_LONG).show();
		        			return;
		        		}
		        		filePath = file.getAbsolutePath();
	        		} catch (IOException e) {
	        			Toast.makeText(this, "Fehler beim Zugriff auf das Foto!", Toast.LENGTH_LONG).show();
	        			e.printStackTrace();
	        			return;
	        		}        		
	        	}
	        	
	        	// onActivityResult runs on the UI thread, so this Runnable executes immediately
	        	// and the screen is in its uploading state before uploadFile starts the request.
	        	runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						uploadButton.setVisibility(View.GONE);
						makePictureButton.setVisibility(View.GONE);
						progressBar.setVisibility(View.VISIBLE);
						badgeImage.setVisibility(View.GONE);
						sublineText.setText("Foto wird hochgeladen...");
					}
				});
	        	
	        	uploadFile(new File(filePath));
        	} else {
        		Toast.makeText(this, "Kein Foto ausgewählt!", Toast.LENGTH_LONG).show();        		        		
        	}
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);    	
    	setContentView(R.layout.activity_nofake_upload);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
    	progressBar = findViewById(R.id.pb_nofake);
    	uploadButton = findViewById(R.id.btn_nofake_upload);
    	makePictureButton = findViewById(R.id.btn_nofake_makepic);
    	badgeImage = findViewById(R.id.iv_nofake_badge);
    	sublineText = findViewById(R.id.tv_nofake_subline);
    	descriptionText = findViewById(R.id.tv_nofake_description);
    	description2Text = findViewById(R.id.tv_nofake_description2);
    	
    	progressBar.setVisibility(View.VISIBLE);
    	
    	uploadButton.setOnClickListener(pickPhotoListener);    	
    	makePictureButton.setOnClickListener(makePictureListener);
    	   	
    	ServerConnection serverConnection = new ServerConnection(this);
    	serverConnection.setPath("/android/nofake/getCode");
    	// Only a what == 1 reply is read; for any other value the progress bar is hidden and
    	// nothing else changes.
    	serverConnection.setHandler(new Handler(getMainLooper()){
    		@Override
    		public void handleMessage(final Message msg) {
    			runOnUiThread(new Runnable() {
    	        	@Override
    	        	public void run() {
    	        		progressBar.setVisibility(View.GONE);
    	        		if (msg.what == 1) {
    	        			try {
    		        			JSONObject obj = (JSONObject) msg.obj;
    		        			if (obj.getBoolean("success")) {
    		        				String code = obj.getString("code");
    		        				// The code stays in description2Text until a successful upload
    		        				// clears it.
    		        				description2Text.setText(code);
    		        			} else {
    		        				Toast.makeText(NofakeUploadActivity.this, obj.getString("message"), Toast.LENGTH_LONG).show();
    		        			}
    	        			} catch (JSONException e) {
    	        				Toast.makeText(NofakeUploadActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
    	        			}
    	        		}
    	        	}
    			});
    		}
    	});
    	serverConnection.execute(new String[] {});
    }
	
	/**
	 * Every menu item starts MainActivity with request code 0 and is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
		startActivityForResult(mainIntent, 0);
    	return true;
	}
}
