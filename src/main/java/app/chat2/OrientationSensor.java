/*
 * Turns accelerometer and magnetometer readings into a compass azimuth in degrees and reports each
 * new value to the one listener set. register starts delivery from both sensors and unregister
 * stops it. Every event smooths the new reading into its own array and then recomputes the azimuth
 * from the latest pair of arrays. Updates arrive at the game rate, and the listener is called from
 * inside the synchronized block.
 */
package app.chat2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationSensor implements SensorEventListener {
    private Sensor accelerometer;
    private Sensor magnetometer;
    private SensorManager sensorManager;
    private float azimuth;
    private float declination;
    private float[] gravity;
    private float[] geomagnetic;
    /**
     * Rotation and inclination matrices, reused on every event instead of being allocated each
     * time.
     */
    private float Rdata[] = new float[9];
    private float I[] = new float[9];
    private OrientationSensor.OrientationListener listener;

    public OrientationSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        gravity = new float[3];
        geomagnetic = new float[3];
    }

    public void setListener(OrientationSensor.OrientationListener listener) {
        this.listener = listener;
    }

    public void register() {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void unregister() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor s, int i) {

    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        // Guards the smoothed arrays and azimuth, which every event updates.
        synchronized (this) {
            if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Low-pass filter: each new reading adds 3 percent and the old estimate keeps 97
                // percent. Starting from 0, one reading of 9.81 moves the value to about 0.29, so
                // the heading settles over many events.
                final float alpha = 0.97f;
                gravity[0] = alpha * gravity[0] + (1 - alpha) * e.values[0];
                gravity[1] = alpha * gravity[1] + (1 - alpha) * e.values[1];
                gravity[2] = alpha * gravity[2] + (1 - alpha) * e.values[2];
            }

            if (e.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                final float alpha = 0.97f;
                geomagnetic[0] = alpha * geomagnetic[0] + (1 - alpha) * e.values[0];
                geomagnetic[1] = alpha * geomagnetic[1] + (1 - alpha) * e.values[1];
                geomagnetic[2] = alpha * geomagnetic[2] + (1 - alpha) * e.values[2];
            }
            // getRotationMatrix returns false when no orientation can be derived from the current
            // vectors; in that case no azimuth is sent.
            if (SensorManager.getRotationMatrix(Rdata, I, gravity, geomagnetic)) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(Rdata, orientation);
                // getOrientation gives azimuth in radians from -π to π, which becomes -180 to 180
                // degrees. Adding declination and 360 before the modulo maps it into 0 to 360,
                // e.g. -90 becomes 270.
                azimuth = (float) Math.toDegrees(orientation[0]);
                azimuth = (azimuth + declination + 360) % 360;
                if (null!=listener){
                    listener.onAzimuthChanged(azimuth);
                }
            }
        }
    }

    public interface OrientationListener {
        void onAzimuthChanged(float azimuth);
    }
}
