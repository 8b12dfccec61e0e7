/*
 * Requests one runtime permission named by the launching intent. onCreate reads the extras
 * "permission" and "requestcode" and passes them to requestPermission. That method does nothing
 * when the permission is already held, shows a rationale dialog first when the system asks for
 * one, and otherwise requests directly. The system's answer arrives in onRequestPermissionsResult,
 * which only logs it for two known codes.
 */
package de.valvodex.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import androidx.core.content.ContextCompat;

public class PermissionRequestActivity extends AppCompatActivity{
	/**
	 * OK runs the given listener; Cancel has no listener and just closes the dialog.
	 */
	private void showAlert(String message, DialogInterface.OnClickListener onClickListener) {
	    AlertDialog alertDialog = new AlertDialog.Builder(this)
	            .setMessage(message)
	            .setPositiveButton("OK", onClickListener).setNegativeButton("Cancel", null).create();

	        alertDialog.show();
	    }
	/**
	 * The check and the request both use the given permission. requestCode is passed on, so the
	 * result reaches onRequestPermissionsResult.
	 */
	public void requestPermission(final String permission, final int requestCode){
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
		    // Runtime requests need API 23; below that only a toast is shown and no request is
		    // made.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		        // True when the user has refused before without choosing not to be asked again;
		        // then the request follows only after OK in the dialog.
		        if (shouldShowRequestPermissionRationale(permission)) {
		            showAlert("You need to accept location permissions for using these services!", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		                		Toast.makeText(PermissionRequestActivity.this, "came here 1", Toast.LENGTH_SHORT).show();
		                        requestPermissions(new String[]{permission},
		                                requestCode);
		                    }
		                }
		            });
		        } else {	
		            requestPermissions( new String[]{permission}, requestCode);
		            Toast.makeText(PermissionRequestActivity.this, "came here 2", Toast.LENGTH_SHORT).show();
		        }
		    } else {
		    	Toast.makeText(PermissionRequestActivity.this, "came here 3", Toast.LENGTH_SHORT).show();
		    }
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_permission_request);
	    Intent intent = getIntent();
	    Bundle extras = intent.getExtras();
	    // The launching intent must carry extras; a missing requestcode reads as 0 and a missing
	    // permission as null.
	    requestPermission(extras.getString("permission"), extras.getInt("requestcode"));
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		Log.i("PermissionRequestActvty", "onRequestPermissionResult");
		Log.i("PermissionRequestActvty", "RC: " + requestCode + ", Perm: " + permissions.toString() + ", Res: " + grantResults.toString());
		// Only the first grant result is checked, and an empty array, as when the request is
		// cancelled, counts as denied. Codes other than 14725 and 14726 fall through without any
		// log.
		switch(requestCode) {
	    	case 14725:
	    		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			Log.i("PermissionRequestActvty", "granted");
	           } else {
	        		Log.i("PermissionRequestActvty", "denied");
	           }
	    	return;
	    	case 14726:
	    		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			Log.i("PermissionRequestActvty", "granted");
	           } else {
	        		Log.i("PermissionRequestActvty", "denied");
	           }
	    	return;
		}
	}
}
