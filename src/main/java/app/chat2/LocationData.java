/*
 * Mutable copy of an Android Location fix, with toString giving the values as JSON-shaped text.
 */
package app.chat2;

import android.location.Location;

public class LocationData {
    public double latitude, longitude, altitude;
    public float accuracy;
    public long time;

    public LocationData() {
        longitude = latitude = altitude = 0;
        accuracy = 0;
        time = 0;
    }

    public void updateFrom(Location loc) {
        latitude = loc.getLatitude();
        longitude = loc.getLongitude();
        accuracy = loc.getAccuracy();
        time = loc.getTime();
        altitude = loc.getAltitude();
    }

    @Override
    public String toString() {
        // Fields left at their defaults give {"lat":0.0,"lon":0.0,"alt":0.0,"acc":0.0,"t":0 }.
        return "{\"lat\":"+latitude+",\"lon\":"+longitude+",\"alt\":"+altitude+",\"acc\":"+accuracy+",\"t\":"+time+" }";
    }
}
