/*
 * Routes broadcasts for the calendar widgets. onReceive checks for an int-array extra of widget
 * ids. If a Parcelable data extra is also present, the ids and data go to updateWidgetsWithData.
 * Otherwise the ids go to onUpdate, which passes them on with null data before calling the
 * superclass. Intents without the ids extra get the standard AppWidgetProvider handling.
 */
package de.valvodex.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

public class CalendarWidgetProvider extends AppWidgetProvider {

    public void updateWidgetsWithData(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Object data) {
        for (int appWidgetId : appWidgetIds) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("CalendarWidgetProvider", "onReceive");
        // Only the ids key chooses the custom path. An intent that carries the data key alone
        // still goes to super.onReceive, and its data is not read.
        if(intent.hasExtra("calendarWidgetProviderId")) {
            int[] calendarWidgetProviderId = intent.getExtras().getIntArray("calendarWidgetProviderId");
            if (intent.hasExtra("calendarWidgetProviderData")) {
                Parcelable calendarWidgetProviderData = intent.getExtras().getParcelable("calendarWidgetProviderData");
                updateWidgetsWithData(context, AppWidgetManager.getInstance(context), calendarWidgetProviderId, calendarWidgetProviderData);
            } else {
                onUpdate(context, AppWidgetManager.getInstance(context), calendarWidgetProviderId);
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.e("CalendarWidgetProvider", "onUpdate");

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
        }
        updateWidgetsWithData(context, appWidgetManager, appWidgetIds, null);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
