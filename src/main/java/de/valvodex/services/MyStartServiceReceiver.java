/*
 * Schedules the default sync job through SyncScheduler for every broadcast it receives, without
 * checking the intent's action.
 */
package de.valvodex.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.chat2.SyncScheduler;

public class MyStartServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            SyncScheduler.scheduleDefaultJob(context);
        }
    }
