/*
 * Takes one position fix and saves it through ServerConnection when it lies more than 100 m from
 * the last saved location, then hands it to every registered handler. startLocationCheck must run
 * first: it sets locationManager and the provider flags that checkLocationAgainstLast reads, and
 * it only goes on when fine location is granted. A network fix is compared with the saved point.
 * When it is far enough away and GPS is on, a single GPS fix is requested with this object as
 * listener, and onLocationChanged saves that fix unchecked. The handler list is static, so all
 * instances share it, and each constructor replaces it.
 */
package app.chat2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.net.ServerConnection;

import java.util.ArrayList;
import java.util.List;

public class LocationHelper implements LocationListener {

    private Context context;

    private Activity activity;

    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;
    private LocationManager locationManager;

    public LocationHelper(Context context) {

        this.context = context;
        // Replacing the static list drops handlers added through any earlier instance.
        LocationHelper.handlers = new ArrayList<Handler>();
    }

    public static boolean hasLocationPermission(Context context) {

        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Needs locationManager from startLocationCheck. The saved location is read once here, so the
     * comparison uses the value stored when the request was made.
     */
    private void checkLocationAgainstLast() {

        ServerConnection serverConnection = new ServerConnection(context);
        final LocationData saved = serverConnection.getLocation();

        LocationListener locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                Log.e("LocationHelper", "onLocationChanged");
                if (location == null) {
                    return;
                }

                Location stopLocation = new Location("LastSavedLocation");
                stopLocation.setLatitude(saved.latitude);
                stopLocation.setLongitude(saved.longitude);

                double meters = distanceMeters(stopLocation, location);
                Log.e("LocationHelper", "Distance: " + meters);

                // Example: a network fix 150 m from the saved point triggers a GPS request when
                // GPS is enabled, or else saves the network fix itself; a fix 80 m away saves
                // nothing.
                if (meters > 100) {
                    Log.w("LocationHelper", "Network Location Distance to previous: " + String.format("%.10f", meters) + " meters");
                    if (gpsEnabled) {

                        try {
                            // The outer object is the listener here, so the GPS result goes to its
                            // onLocationChanged and is saved without a second distance check.
                            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, LocationHelper.this, Looper.myLooper());
                        } catch (SecurityException e) {
                            Log.e("LocationHelper", "SecurityException");
                        } catch (IllegalStateException e) {
                            Log.e("LocationHelper", "IllegalState");
                        }
                    } else {
                        saveLocation(location);
                    }
                } else {
                    Log.w("LocationHelper", "Network location - Distance " + String.format("%.1f", meters) + " < " + 100.0 + " meters" + " - No Update - No GPS Check following");
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
            }
        };

        if (networkEnabled) {
            try {
                // Callbacks are delivered on the looper of the thread that calls this method.
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, Looper.myLooper());
            } catch (SecurityException e) {
                Log.e("LocationHelper", "SecurityException");
            } catch (IllegalStateException e) {
                Log.e("LocationHelper", "IllegalState");
            }

        } else if(this.gpsEnabled) {
            try {
                try {
                    locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, LocationHelper.this, Looper.myLooper());
                } catch (SecurityException e) {
                    Log.e("LocationHelper", "SecurityException");
                } catch (IllegalStateException e) {
                    Log.e("LocationHelper", "IllegalState");
                }
            } catch (RuntimeException e) {
                Log.e("LocationHelper", "RuntimeException");
            }
        }
    }

    /**
     * Spherical law of cosines. Each degree value is divided by degrees per radian and rounded to
     * float, and the arc cosine gives the central angle in radians, which is scaled by the radius.
     * Example: two points 0.001° of latitude apart give about 1.745e-5 rad × 6366000 ≈ 111 m.
     */
    private double distanceMeters(Location l1, Location l2) {

        // 6366000 - Radius of Earth, to get meters return value
        return (6.366E06 * (Math.acos(Math.cos((float) (l1.getLatitude() / 57.295779513082320876f)) * Math.cos((float) (l1.getLongitude() / 57.295779513082320876f)) * Math.cos((float) (l2.getLatitude() / 57.295779513082320876f)) * Math.cos((float) (l2.getLongitude() / 57.295779513082320876f)) + Math.cos((float) (l1.getLatitude() / 57.295779513082320876f)) * Math.sin((float) (l1.getLongitude() / 57.295779513082320876f)) * Math.cos((float) (l2.getLatitude() / 57.295779513082320876f)) * Math.sin((float) (l2.getLongitude() / 57.295779513082320876f)) + Math.sin((float) (l1.getLatitude() / 57.295779513082320876f)) * Math.sin((float) (l2.getLatitude() / 57.295779513082320876f)))));
    }

    /**
     * Shows a hint or requests the fine location permission
     *
     * @param activity
     * @param requestCode
     */
    public static void requestLocationPermission(Activity activity, int requestCode) {

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            Toast.makeText(activity, "Bitte erlaube Zugriff auf deine Position für die Berechnung der Entfernung!", Toast.LENGTH_LONG).show();
        } else {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    requestCode);
        }
    }

    // handler block

    private static List<Handler> handlers;

    /**
     * dispatchMessage runs each handler's handleMessage at once on the current thread, with what =
     * 1 and the LocationData as obj, after the save call returns.
     */
    private void saveLocation(Location location) {

        LocationData locationData = new LocationData();
        locationData.updateFrom(location);

        Log.e("LocationHelper", "Saving Location: " + locationData.toString());
        ServerConnection serverConnection = new ServerConnection(context);
        serverConnection.saveLocation(locationData);

        for (int i = 0; i < LocationHelper.handlers.size(); i++) {

            Message msg = LocationHelper.handlers.get(i).obtainMessage();
            msg.what = 1;
            msg.obj = locationData;
            LocationHelper.handlers.get(i).dispatchMessage(msg);
        }
    }

    /**
     * No duplicate check, so a handler added twice receives each fix twice.
     */
    public void addHandler(Handler handler) {
        LocationHelper.handlers.add(handler);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The permission request does not wait for an answer, so a location check runs only on a later
     * call once permission has been granted. Without an activity, a missing permission is passed
     * over without asking.
     */
    public void startLocationCheck() {

        Log.w("LocationHelper", "Notification bereits weg");
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        boolean location_allowed = false;

        if (!LocationHelper.hasLocationPermission(context)) {
            if (activity != null) {
                LocationHelper.requestLocationPermission(activity, 123);
            }
        } else {

            location_allowed = true;
        }

        if (location_allowed == true) {

            this.checkLocationAgainstLast();
        }
    }

    /**
     * Receives the single GPS fixes requested in checkLocationAgainstLast and saves them
     * unchecked.
     */
    @Override
    public void onLocationChanged(Location location) {
        saveLocation(location);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
