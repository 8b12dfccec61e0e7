/*
 * Shows a screen that guides the user toward another user's shared position, using a compass dial
 * turned by orientation sensor readings and an arrow turned toward the target, plus a coloured
 * distance text. onCreate wires the views and the sensor listener. onResume checks the location
 * permission, registers location updates and asks the server for the current status. Every server
 * reply goes to responseHandler, which shows the ask or finish button depending on the status. It
 * also starts 30-second polling and a 1-second countdown, or opens a dialog for answering an
 * incoming request. Own fixes are uploaded and kept in ownLatitude/ownLongitude, and target
 * coordinates come from status 2 replies; updateDistance combines them into the distance and the
 * bearing that rotateCompass uses. onPause undoes the sensor, location, polling and banner setup
 * that onResume creates.
 */
package de.valvodex.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import app.net.ImageLoader;
import app.net.ServerConnection;

import app.chat2.HtmlHelper;
import app.chat2.LocationData;
import app.chat2.OrientationSensor;

import java.util.ArrayDeque;

import org.json.JSONException;
import org.json.JSONObject;

public class FindmichActivity extends AppCompatActivity {	

	/**
	 * Last heading passed to rotateCompass, in degrees; it is the start angle of the next dial
	 * animation.
	 */
	private float azimuth = 0f;
	/**
	 * Last angle the target arrow was turned to; it is the start angle of the next arrow
	 * animation.
	 */
	private float arrowAzimuth = 0f;
	private String nickname;
	private TextView gpsTitleText;
	private ImageView userCircleImage;
	private ImageView compassImage;
	private ImageView compassArrowImage;
	private String userId;
	private Button askButton;
	private Button finishButton;
	private TextView validityText;
	private TextView statusText;
	private ProgressBar progressBar;
	/**
	 * Target coordinates stay null until a status 2 reply supplies them, and are reset to null
	 * when sharing ends with status 0 or -1.
	 */
	private Double targetLatitude=null; 
	private Double targetLongitude=null; 
	/**
	 * Own coordinates are filled from each location fix; updateDistance needs both these and the
	 * target values.
	 */
	private Double ownLatitude=null; 
	private Double ownLongitude=null; 
	private Double fallbackAzimuth=null; 
	private LocationManager locationManager;
	/**
	 * Bearing from own position to the target in degrees 0 to 360, set by updateDistance; while it
	 * is 0, rotateCompass leaves the arrow untouched.
	 */
	private float bearing=0;
	/**
	 * Provider flags that pick the label in updateSourceLabel, with GPS taking precedence over
	 * network.
	 */
	private boolean gpsAvailable=false;
	private boolean networkAvailable=false;
	private TextView azimuthText;
	private TextView sourceText;
    /**
     * Both handlers run on the main looper, so their runnables can touch views directly.
     */
    private Handler countdownHandler= new Handler(Looper.getMainLooper());
    private Handler pollHandler= new Handler(Looper.getMainLooper());
	/**
	 * polling prevents a second pollRunnable chain; countdownActive is set true by
	 * countdownRunnable itself on its first run.
	 */
	private boolean polling=false;
	private boolean countdownActive=false;
	/**
	 * Seconds of sharing left; it is overwritten with the server's time_left on every status 2
	 * reply and decreased once per second by countdownRunnable.
	 */
	private int remainingSeconds=0;
	/**
	 * Read only in onResume, where it decides whether the initial status request is sent; dialogs
	 * and permission results set it.
	 */
	private boolean locationActive=true;
	/**
	 * When false, onCreate hides the three debug text views.
	 */
	private boolean showGpsDetails=false;
	/**
	 * Set once a reply carries imgsrc, after which onResume stops adding reqprofile to the status
	 * request.
	 */
	private boolean avatarLoaded=false;
	
	private OrientationSensor orientationSensor;
	
	ArrayDeque<Double> ownLatitudes = new ArrayDeque<Double>();
    /**
     * On create.
     * 
     * @param savedInstanceState
     *            the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findmich);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // back-button
        
		// get passed user data
		Bundle bundle = getIntent().getExtras();
		// The starting intent must carry the extras "nick" and "uid"; uid is sent as a parameter
		// on every server call.
		nickname =bundle.getString("nick");
		userId =bundle.getString("uid");
		setTitle("finde "+nickname);
		
		compassImage = findViewById(R.id.img_findme_compass);        
		compassArrowImage = findViewById(R.id.img_findme_compass_arrow);
        userCircleImage = findViewById(R.id.ivUserCircle);
		askButton = findViewById(R.id.btn_findme_askallow);
		finishButton = findViewById(R.id.btn_findme_finish);
		validityText = findViewById(R.id.tvValidity);
		statusText = findViewById(R.id.tvStatus);
		progressBar = findViewById(R.id.pbFindme);
        gpsTitleText=findViewById(R.id.txt_findme_gpstitle);
        azimuthText=findViewById(R.id.txt_findme_gpsstatus1);
        sourceText=findViewById(R.id.txt_findme_gpsstatus2);
                
		// Buttons, avatar, arrow and texts stay hidden until the first status reply decides which
		// of them apply.
		askButton.setVisibility(View.GONE);
		userCircleImage.setVisibility(View.GONE);
		compassArrowImage.setVisibility(View.GONE);
		validityText.setVisibility(View.GONE);
		statusText.setVisibility(View.GONE);
		if(!showGpsDetails) {
	        gpsTitleText.setVisibility(View.GONE);
	        azimuthText.setVisibility(View.GONE);
	        sourceText.setVisibility(View.GONE);			
		}
        
        
        // Only creates the sensor and its listener; readings start when onResume calls register.
        startCompass();
    }

    
    /** Smooth rotates the compass from the last azimuth value to the given azimuth in degrees.
     * @param azimuth
     */
    private void rotateCompass(float azimuth) {
    	
        // The angles are negated so the image turns against the device heading: a heading of 90°
        // rotates the dial by -90°, keeping its north mark aimed north. The pivot is the image
        // centre.
        Animation an = new RotateAnimation(-this.azimuth, -azimuth,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        
        an.setDuration(500);
        an.setRepeatCount(0);
        // fillAfter keeps the final rotation after the 500 ms animation; without it the image
        // would snap back, because each new animation starts from the stored angle rather than
        // from the view's state.
        an.setFillAfter(true);
        compassImage.startAnimation(an);
        // 
        this.azimuth = azimuth;
        azimuthText.setText("Azimuth: "+Math.round(azimuth)+"° deg: "+Math.round(bearing)+"°");
        
        // The arrow is updated only once a bearing exists; a bearing of exactly 0 skips this
        // block.
        if(bearing!=0) {
        	// The arrow angle on screen is heading minus bearing, wrapped into 0 to 360. For a
        	// heading of 30° and a bearing of 90°, the difference is -60, which becomes 300.
        	// Rotating by -300° is the same as 60° clockwise, so the arrow points right toward the
        	// target.
        	float displayAzimuth = azimuth - bearing;
	        if(displayAzimuth<0) {
	        	displayAzimuth += 360;
	        }
	        azimuthText.setText("Azimuth: "+Math.round(azimuth)+"°, new: "+Math.round(displayAzimuth)+"°, deg: "+Math.round(bearing)+"°");
	        
            an = new RotateAnimation(-arrowAzimuth, -displayAzimuth,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);        	
	        an.setDuration(500);
	        an.setRepeatCount(0);
	        an.setFillAfter(true);
	        compassArrowImage.startAnimation(an);
	        // 
	        this.arrowAzimuth = displayAzimuth;
        }
    	
    	
    }
    
    /** starts the compass update service 
     * 
     */
    private void startCompass() {

        
        // Each azimuth the sensor reports rotates the dial and, when a bearing is known, the
        // arrow.
        orientationSensor = new OrientationSensor(this);

        // listener for updated orientation data
        orientationSensor.setListener(new OrientationSensor.OrientationListener() {
			@Override
			public void onAzimuthChanged(float azimuth) {
	            rotateCompass(azimuth);
			}
        });
        	 
         
    }
    
    /** starts the polling of the server for questions etc. */
    private void startPolling() {
    	// Status 1 and 2 replies all call this, and the flag keeps a single pending pollRunnable;
    	// the first poll runs 30 s later.
    	if(polling==false) {
    		polling=true;
    		pollHandler.postDelayed(pollRunnable, 30*1000);
    	}
    }
    /** stops the polling of the server for questions etc. */
    private void stopPolling() {
    	if(polling==true) {
    		polling=false;
    		// removeCallbacks drops the pending run, and the cleared flag stops a run already in
    		// progress from re-posting itself.
    		pollHandler.removeCallbacks(pollRunnable);
    	}
    }
    /** Updates the distance to target considering the bearing of the current phone. */
    private void updateDistance() {
    	
        // This debug text is overwritten with distance and bearing once both positions are known.
        gpsTitleText.setText("LAT: m: "+ownLatitude+" u:"+targetLatitude);


        // The longitudes are always set together with their latitudes, so checking the latitudes
        // is enough.
        if(targetLatitude!=null && ownLatitude!=null) {
        	compassArrowImage.setVisibility(View.VISIBLE);
        	statusText.setVisibility(View.VISIBLE);
           	double distance = computeDistance(ownLatitude, ownLongitude, targetLatitude, targetLongitude);
			
        	// Above 1 km the distance shows in km with one decimal: 111.13 becomes
        	// round(1111.3)/10 = 111.1. Between 150 m and 1 km it shows yellow metres. At 150 m or
        	// less it shows green metres, so 0.087 becomes 87 m.
        	if (distance>1) {  
        		statusText.setText(HtmlHelper.htmlToSpanned("Distanz: <font color=\"red\">~"+(Math.round(distance*10)/(float)10)+" Km</font>"));
        	} else {
        		if (distance>0.15) {
            		statusText.setText(HtmlHelper.htmlToSpanned("Distanz: <font color=\"yellow\">~"+Math.round(distance*1000)+" m</font>"));
        		}else {
            		statusText.setText(HtmlHelper.htmlToSpanned("Distanz: <font color=\"green\">~"+Math.round(distance*1000)+" m</font>"));
        		}
        	}
        	
        	// The double bearing is turned into a float through a string; rotateCompass uses it on
        	// the next sensor reading.
        	this.bearing = Float.valueOf(""+computeBearing(ownLatitude, ownLongitude, targetLatitude, targetLongitude));
        	gpsTitleText.setText("Dist: "+distance+" Bearing:"+bearing);

        } else {
        	compassArrowImage.setVisibility(View.GONE);
        	// With no own fix yet, a waiting text is shown; with an own fix but no target, the
        	// status line is hidden.
        	if(ownLatitude==null) {
            	statusText.setVisibility(View.VISIBLE);				
        		statusText.setText("warte auf GPS...");
        	}else {
            	statusText.setVisibility(View.GONE);
        	}
        }
        
        if(azimuth == 0) {
            if(fallbackAzimuth!=null) {
                rotateCompass(fallbackAzimuth.floatValue());
            }       	
        }
    }

    /**
     * Registered in onResume and onRequestPermissionsResult, and removed in onPause.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
        	// The provider name of each fix marks that source as available.
        	String locationSource = location.getProvider();
        	if(locationSource.equals("gps")) {
        		gpsAvailable = true;
        	} else if(locationSource.equals("network")) {
        		networkAvailable = true;
        	}
        	 
            // Each fix is copied into a LocationData and passed to saveLocation on a new
            // ServerConnection. With updates requested at most every 10 s or 1 m per provider,
            // every delivered fix is uploaded.
            LocationData locData = new LocationData();
            locData.latitude = location.getLatitude();
            locData.longitude = location.getLongitude();
            locData.accuracy = location.getAccuracy();
            locData.altitude = location.getAltitude();
            locData.time = location.getTime();
            
            ServerConnection connection = new ServerConnection(FindmichActivity.this);
            connection.saveLocation(locData);
            
            // Stored before updateDistance runs, so distance and bearing use the newest fix.
            ownLatitude = location.getLatitude();
            ownLongitude = location.getLongitude();
            updateSourceLabel();
            updateDistance();
            
            FindmichActivity.this.runOnUiThread(new Runnable() {
	            public void run(){
	            }
        	});
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        	// Only the gps provider's status codes change the flag: the STOPPED code clears it,
        	// and the other three listed codes set it.
        	if(provider.equals("gps")) {
	        	if(status==GpsStatus.GPS_EVENT_STARTED) {
	        		gpsAvailable = true;
	        	} else if (status==GpsStatus.GPS_EVENT_STOPPED) {
	        		gpsAvailable = false;
	        	} else if (status==GpsStatus.GPS_EVENT_FIRST_FIX) {
	        		gpsAvailable = true;
	        	} else if (status==GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
	        		gpsAvailable = true;
	        	}
        	}
        	updateSourceLabel();
        }
        // Enabling or disabling a provider toggles the matching flag, then refreshes the label.
        public void onProviderEnabled(String provider) {
        	if(provider.equals("gps")) {
        		gpsAvailable = true;
        	} 
        	if(provider.equals("network")) {
        		networkAvailable = true;
        	}
        	updateSourceLabel();
        }

        public void onProviderDisabled(String provider) {
        	if(provider.equals("gps")) {
        		gpsAvailable = false;
        	}
        	if(provider.equals("network")) {
        		networkAvailable = false;
        	}
        	updateSourceLabel();
        }
      };
      
      /** Updates the source text field. */
      private void updateSourceLabel() {
    	  // runOnUiThread runs the update at once when already on the UI thread and posts it
    	  // otherwise.
    	  runOnUiThread(new Runnable() {
	          public void run() {
				if(gpsAvailable) {
					sourceText.setText(HtmlHelper.htmlToSpanned("Quelle: <font color=\"green\">GPS</font>"));
				} else if (networkAvailable) {
					sourceText.setText(HtmlHelper.htmlToSpanned("Quelle: <font color=\"green\">Network</font>"));
				} else {
					sourceText.setText(HtmlHelper.htmlToSpanned("Quelle: <font color=\"red\">keine</font>"));
				}
	          }
	    	});

      }
      
  	/**
  	 * Computes the initial great-circle bearing from own position to the target, in degrees
  	 * clockwise from north. For own (0,0) and target (0,1), y is sin 1° and x is 0, so atan2 gives
  	 * 90, which is east. For target (0,-1), atan2 gives -90, and adding 360 then taking modulo 360
  	 * gives 270.
  	 */
  	public double computeBearing(double ownLatitude,
			double ownLongitude, double targetLatitude, double targetLongitude) {
	    double lat1 = Math.toRadians(ownLatitude);
	    double lat2 = Math.toRadians(targetLatitude);
	 
	    double dLon = Math.toRadians(targetLongitude - ownLongitude);
	 
	    double y = Math.sin(dLon) * Math.cos(lat2);
	    double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
	            * Math.cos(lat2) * Math.cos(dLon);
	 
	    double brng = Math.atan2(y, x);
	 
	    brng = Math.toDegrees(brng);
	    // Adding 360 and taking the remainder maps atan2's range of -180 to 180 into 0 to 360.
	    brng = (brng + 360) % 360;

	    return brng;
	}

	


/**
 * Check location permission permission.
 * 
 * @return the boolean
 */
public boolean checkLocationPermission() {
	// Returns true only if fine location is already granted. Otherwise it starts a request with
	// code 99, either directly or after an explanation dialog, and returns false; the grant is
	// handled in onRequestPermissionsResult.
	int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);		
	if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
	    // 3) no permission granted
    	// Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            //Show an explanation to the user
            //*Asynchronously*
            // After the user sees the explanation, try again to request the permission.
            new AlertDialog.Builder(this)
                .setTitle("GPS benötigt")
                .setMessage("Für diese Funktion wird der Standort deines Gerätes benötigt")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	        public void onClick(DialogInterface dialogInterface, int j){
	    	            //Prompt the user once explanation has been shown
                        ActivityCompat.requestPermissions(FindmichActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                99);
            
    				}
                })
                .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { 
    	                // Declining the explanation closes the screen, since it cannot work
    	                // without location.
    	                finish();
                    }
                })
                .create()
                .show();
            
            
        } else {
            // 2) No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(FindmichActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    99);
        }
        
		return false;
        
    } else {
	    // 1) permission granted
	    return true;
    }
}

    /** Computes the distance.
     * 
     * @param ownLatitude
     * @param ownLongitude
     * @param targetLatitude
     * @param targetLongitude
     * @return
     */
    public double computeDistance(double ownLatitude, double ownLongitude, double targetLatitude, double targetLongitude) {
        

        // Uses the spherical law of cosines with a radius of 6367.41 km, and returns kilometres
        // rounded to three decimals, that is, whole metres. For own (0,0) and target (0,1), the
        // central angle is 1°, or 0.0174533 rad, and times the radius that is 111.13 km.
        double R = 6367.41;
        double lat1 = ownLatitude / 180 * Math.PI;
        double lat2 = targetLatitude / 180 * Math.PI;
        double delta = targetLongitude / 180 * Math.PI - ownLongitude / 180 * Math.PI;
        // Multiplying by 1000, rounding and dividing by 1000.0 keeps metre resolution in the km
        // value.
        double distance = Math.round(Math.acos(Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(delta)) * R * 1000) / 1000.0;
        return distance;
        
    }
    
	/**
	 * Holds the answer dialog built in the status -2 branch; actionClickListener dismisses it
	 * after sending the chosen answer.
	 */
	private AlertDialog dialog;
	/**
	 * Replaced by a new banner in each onResume and destroyed in onPause.
	 */
	private AdView adView;
	
	
	
    /**
     * Receives the result of each ServerConnection. what==1 means success, with a JSONObject in
     * obj; anything else is shown as a toast.
     */
    private Handler responseHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(final Message msg){
            
        	// The handler already runs on the main looper, so runOnUiThread executes this at once.
        	runOnUiThread(new Runnable() {
                public void run() {
                	// The spinner is shown before each request and hidden on every reply.
                	progressBar.setVisibility(View.GONE);
	                if(msg.what==1) {
		            	try {
							// extract data
		            		JSONObject jobj = (JSONObject)msg.obj;
		            		// A reply with imgsrc loads the avatar and sets avatarLoaded; nick is
		            		// read only together with imgsrc.
		            		if(!jobj.isNull("imgsrc")) {
		            			// avatar image
		            			avatarLoaded=true;
		            			userCircleImage.setVisibility(View.VISIBLE);
		            			new ImageLoader(FindmichActivity.this).load(jobj.getString("imgsrc"), userCircleImage);
		            			if(!jobj.isNull("nick")) {
		            				// nickname
		            				nickname = jobj.getString("nick");
		            				setTitle("finde "+nickname);
		            			}
		                	}
		            		
		            		// status 2 means we can show our location
		                	int status = jobj.getInt("status");
		                	// Status 0 and -1 both mean no active sharing, so the ask button is
		                	// offered.
		                	if (status==0 || status==-1) {
	            				askButton.setVisibility(View.VISIBLE);
	            				askButton.setOnClickListener(actionClickListener);
	    	            		finishButton.setVisibility(View.GONE);
								// A sharing that ended leaves no countdown and no target behind.
								countdownHandler.removeCallbacks(countdownRunnable);
								countdownActive=false;
								if(targetLatitude!=null) {
									targetLatitude=null;
									targetLongitude=null;
									updateDistance();
								}
		                		// Status -1 differs only in showing the rejection text.
		                		if(status==0) {
		                			// normal mode
		                			validityText.setVisibility(View.GONE);
		                		}else {
	    	                		validityText.setVisibility(View.VISIBLE);
	    	                		validityText.setText("Anfrage abgelehnt!");
		                		}
		                	} else if (status==1) {
	            				askButton.setVisibility(View.GONE);
	    	            		finishButton.setVisibility(View.GONE);
	    	            		validityText.setVisibility(View.VISIBLE);
	    	            		if(avatarLoaded) {
	    	            			validityText.setText("Anfrage ausstehend");
	    	            		}else {
	    	            			validityText.setText("Anfrage ausstehend");
	    	            		}
	    	            		startPolling(); // startet polling, um zu erkennen wann Anfrage bestätigt
	    	            		
		                	} else if (status==2) {
	            				askButton.setVisibility(View.GONE);
	    	            		finishButton.setOnClickListener(finishClickListener);
	    	            		finishButton.setVisibility(View.VISIBLE);
	    	            		validityText.setVisibility(View.VISIBLE);
	    	            		remainingSeconds = jobj.getInt("time_left");
	    				        // The countdown is started only when not running, otherwise each
	    				        // reply would add another 1-second chain.
	    				        if(countdownActive==false) {
	    		            		countdownHandler.post(countdownRunnable);
	    				        }	    	            		
	    	            		startPolling(); // startet polling, um zu erkennen wann Anfrage ausläuft
	    				        
	    				        targetLatitude = jobj.getDouble("lat");
	    				        targetLongitude = jobj.getDouble("lon");
	    				        updateDistance();

		                	} else if(status==-2) {
		                		askButton.setVisibility(View.GONE);
		                		validityText.setVisibility(View.GONE);
		                		statusText.setVisibility(View.GONE);
    	                		AlertDialog.Builder builder = new AlertDialog.Builder(FindmichActivity.this);
					            builder.setTitle("Find'mich-Anfrage beantworten");
					            View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_findmich_request, null);
								builder.setView(dialogLayout);
								TextView tvFindmeDialogText = dialogLayout.findViewById(R.id.tvFindmeDialog);
								tvFindmeDialogText.setText(HtmlHelper.htmlToSpanned(nickname+" hat eine Anfrage auf deine aktuelle Position gestellt. Hierdurch könnt ihr euch gegenseitig finden. Du erhälst also ebenfalls Zugriff auf den Standort des Nutzers für den gewählten Zeitraum."));
								
	    						dialogLayout.findViewById(R.id.btnFindmeDialog15m).setOnClickListener(actionClickListener);
	    						dialogLayout.findViewById(R.id.btnFindmeDialog30m).setOnClickListener(actionClickListener);
	    						dialogLayout.findViewById(R.id.btnFindmeDialog1h).setOnClickListener(actionClickListener);  				            
	    						dialogLayout.findViewById(R.id.btnFindmeDialog2h).setOnClickListener(actionClickListener);
	    						dialogLayout.findViewById(R.id.btnFindmeDialog0).setOnClickListener(actionClickListener);
	    					    dialog = builder.create();
	    					    dialog.show();
	    					    
	    					    // Cleared while the answer dialog is open, so a resume in between
	    					    // skips the status request.
	    					    locationActive=false;
			                	
		                	}
						} catch (JSONException e) {

						}
		            	
	                } else {
	                	// error
		            	String errorString = msg.toString();
		            	if(msg.obj!=null) {
		                	errorString = "Fehler: "+msg.obj.toString();
		            	}
	                    Toast.makeText(FindmichActivity.this,errorString, Toast.LENGTH_LONG).show();
	                	
	                }
                }
        	});

        	
        }
    };

    /**
     * A confirmed "Ja" sends /android/findme/finish, and its reply is handled by responseHandler
     * like any status reply.
     */
    private View.OnClickListener finishClickListener= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	        // yes-no question "stop sharing location?"
	        AlertDialog.Builder builder = new AlertDialog.Builder(FindmichActivity.this);
	        builder.setTitle("Freigabe beenden");
	        builder.setMessage(HtmlHelper.htmlToSpanned("Möchtest du die Freigabe der Position beenden?"));
	        builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
	        		progressBar.setVisibility(View.VISIBLE);
					ServerConnection connection = new ServerConnection(FindmichActivity.this);
					connection.setPath("/android/findme/finish");
					connection.addParam("uid", userId);
					connection.setHandler(responseHandler);
					connection.execute();		
					locationActive=true; // reactivate location
				}
			});
	        builder.setNegativeButton("Nein", null);
	        AlertDialog alert = builder.create();
	        alert.show();
			
		}
	};

    /**
     * Shared by the ask button and the five duration buttons of the answer dialog, which are told
     * apart by view id.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			locationActive=true;
			int key=v.getId();
			// The ask button first confirms, then sends /android/findme/request.
			if(key==R.id.btn_findme_askallow) {
				locationActive=false;
		        // yes-no question "share location?"
		        AlertDialog.Builder builder = new AlertDialog.Builder(FindmichActivity.this);
		        builder.setTitle("Freigabe der Position");
		        builder.setMessage(HtmlHelper.htmlToSpanned("Möchtest du "+nickname+" nach der aktuellen Position fragen? Hierdurch wird auch dein genauer Standort für den Nutzer einsehbar."));
		        builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
		        		progressBar.setVisibility(View.VISIBLE);
						ServerConnection connection = new ServerConnection(FindmichActivity.this);
						connection.setPath("/android/findme/request");
						connection.addParam("uid", userId);
						connection.setHandler(responseHandler);
						connection.execute();
						locationActive=true; // reactivate location
					}
				});
		        builder.setNegativeButton("Nein", null);
		        AlertDialog alert = builder.create();
		        alert.show();
		        
			} else {
				// The duration buttons map to 15, 30, 60 or 120 minutes. btnFindmeDialog0 matches
				// none of them, so free=0 is sent.
				int minutes = 0;
				if(key==R.id.btnFindmeDialog1h)minutes=60;
				if(key==R.id.btnFindmeDialog2h)minutes=120;
				if(key==R.id.btnFindmeDialog30m)minutes=30;
				if(key==R.id.btnFindmeDialog15m)minutes=15;
        		progressBar.setVisibility(View.VISIBLE);
				ServerConnection connection = new ServerConnection(FindmichActivity.this);
				connection.setPath("/android/findme/answer");
				connection.addParam("uid", userId);
				connection.addIntParam("free", minutes);
				connection.setHandler(responseHandler);
				connection.execute();
				// Uses the dialog created in the status -2 branch, which is where these buttons
				// come from.
				dialog.dismiss();
			}
		}
	};
    
	
	/**
	 * Any menu item, including the home arrow enabled in onCreate, closes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	         finish();

	    return true;
	}

    
    // periodically polls the server for the current find-me status
    private Runnable pollRunnable = new Runnable() {
        // Runs on the main thread through pollHandler. It sends a status request with the device
        // location and re-posts itself every 30 s while polling is true.
        @Override
        public void run() {
        	// poll server to check if target shares its position
        	progressBar.setVisibility(View.VISIBLE);
            ServerConnection connection = new ServerConnection(FindmichActivity.this);
            connection.setPath("/android/findme/status");
            connection.addParam("uid", userId);
            connection.setHandler(responseHandler);
            connection.sendLocation();
            connection.execute();
            
            // Checked after the request, so a stopPolling during a run ends the chain.
            if(polling) {
                pollHandler.postDelayed(this, 30*1000);
            }
        }
    };
    
    // counts down the remaining sharing time once per second
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
    		
        	// Set on the first run, so later status 2 replies do not start a second chain.
        	countdownActive=true;
        	remainingSeconds=remainingSeconds-1;
        	String sLeftTime;
       		// Above 60 s it shows whole minutes by integer division: 125 becomes 124 and then 2
       		// min. At 60 s and below it shows seconds.
       		if(remainingSeconds>60) {
    			sLeftTime="Übrige Zeit: "+Math.round(remainingSeconds/60)+" min";
    		}else {
    			sLeftTime="Übrige Zeit: "+remainingSeconds+" sec";
    		}
    		validityText.setText(sLeftTime);
       		// Once the time runs below zero, the screen closes and the chain ends without
       		// re-posting.
       		if(remainingSeconds<0) {
            	countdownActive=false;
       			finish();
       			return;
        	}

       		countdownHandler.postDelayed(this, 1000);
        }
    };

	@Override
	protected void onPause(){
		// Relies on locationManager and adView, which onResume assigns, and on orientationSensor
		// from onCreate.
		super.onPause();
        orientationSensor.unregister();
        locationManager.removeUpdates(locationListener);
        stopPolling();
		
        // The banner goes with the pause, as onResume adds a new one.
        ((LinearLayout) findViewById(R.id.banner_container)).removeView(adView);
        adView.destroy();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The countdown keeps ticking while paused and is removed only here.
		countdownHandler.removeCallbacks(countdownRunnable);
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 99 is the request code used by every permission request in this class.
            case 99: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay! Do the
                    // location-related task you need to do.
                    if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    	// After a grant, GPS and network updates are registered at most every 10 s
                    	// or 1 m.
                    	locationActive=true;
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 1f, this.locationListener);
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 1f, this.locationListener);
                    }

                } else {
                	// On a denial, the explanation dialog either asks again or closes the screen.
                	locationActive=false;
                    new AlertDialog.Builder(this)
                        .setTitle("GPS benötigt")
                        .setMessage("Für diese Funktion wird der Standort deines Gerätes benötigt")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                	        public void onClick(DialogInterface dialogInterface, int j){
            	                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(FindmichActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        99);

        				}
                        })
                        .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { 
            	                finish();
                            }
                        })
                        .create()
                        .show();
                }
                return;
            }
        }
    }
	
	@Override
	protected void onResume(){
		super.onResume();
		
	    // Get the Location Manager
	    locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

	    // checks the location permission and requests location updates if granted
	    if(checkLocationPermission()) {

	        locationActive=true;
			// Registers three providers, each delivering at most every 10000 ms and only after a 1
			// m move.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 1f, this.locationListener);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 1f, this.locationListener);
			locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 10000, 1f, this.locationListener);
			
	        // With GPS off, the user is offered the location settings; "Nein" closes the screen,
	        // and the cleared flag skips the status request.
	        if(!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
	        	locationActive=false;
	        	// gps shows not active, ask if the settings to enable it should be opened
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setMessage("GPS scheint nicht aktiv zu sein. Möchtest du es aktivieren?")
	                   .setCancelable(false)
	                   .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, final int id) {
	                    	   startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	                       }
	                   })
	                   .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
	                       public void onClick(final DialogInterface dialog, final int id) {
	                            dialog.cancel();
	       	                	finish();
	                       }
	                   });
	            final AlertDialog alert = builder.create();
	            alert.show();
	        	
	        }	
			
			
	    } else {
        	locationActive=false;
		}

		// Sensor readings start here and stop in onPause.
		orientationSensor.register();
		
		// The status request is sent only if the permission was granted and GPS is enabled;
		// reqprofile asks for the avatar until one is loaded.
		if(locationActive) {
	        // do a service call to the server to check if we are currently sharing our position
			progressBar.setVisibility(View.VISIBLE);
	        ServerConnection connection = new ServerConnection(FindmichActivity.this);
	        connection.setPath("/android/findme/status");
	        connection.addParam("uid", userId);
	        if(!avatarLoaded)connection.addIntParam("reqprofile", 1); // ask server for profile image
	        connection.setHandler(responseHandler);
			connection.execute();
			
		}
		
		
    	// Request banner Ad
		adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
		// Find the Ad Container

		LinearLayout adContainer = findViewById(R.id.banner_container);

	    // Add the ad view to your activity layout
	           adContainer.addView(adView);

		// Set an AdListener for the AdView
		AdListener listener = new AdListener() {
	    @Override
	    public void onLoggingImpression(Ad ad) {
	        // Ad impression logged callback
	    }

	    // Of the listener callbacks, only errors produce output, as a log entry.
	    @Override
	    public void onError(Ad ad, AdError error) {
	        // Ad error callback
	        Log.e("FindmichActivity", "Error " + error.getErrorCode() + ":" + error.getErrorMessage());
	    }

	    @Override
	    public void onAdLoaded(Ad ad) {
	        // Ad loaded callback
	    }
	    @Override
	    public void onAdClicked(Ad ad) {
	        // Ad clicked callback
	    }
	};
	// Build the config for the ad
	AdView.AdViewLoadConfig config = adView.buildLoadAdConfig()
	                                       .withAdListener(listener)
	                                       .build();
	// Load the ad
	adView.loadAd(config);
	}
	    

}
