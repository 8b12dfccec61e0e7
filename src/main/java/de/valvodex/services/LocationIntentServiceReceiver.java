/*
 * Receives the broadcast that LocationIntentService sends and starts a new LocationHelper check
 * with the broadcast's context. Each reported location is sent to the server through
 * ServerTask.saveLocation, and any exception while doing so is dropped.
 */
package de.valvodex.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.net.ServerTask;

import app.chat2.LocationHelper;
import app.chat2.LocationData;

public class LocationIntentServiceReceiver extends BroadcastReceiver {

    private static final String TAG = LocationIntentServiceReceiver.class.getName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.e(TAG, "onReceive");

        LocationHelper locationHelper = new LocationHelper(context);
        locationHelper.addHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    LocationData currentLocation = ((LocationData)msg.obj);
                    new ServerTask( context).saveLocation(currentLocation);
                } catch(Exception e){}
            }
        });
        locationHelper.startLocationCheck();
    }
}
