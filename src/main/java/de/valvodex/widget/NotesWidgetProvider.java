package de.valvodex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import app.net.ServerConnection;

import de.valvodex.app.MainNotesWidgetActivity;
import de.valvodex.app.R;

/**
 * Handles broadcasts that carry a "notesWidgetProviderId" int array itself. Every other broadcast
 * goes to the standard AppWidgetProvider dispatch.
 */
public class NotesWidgetProvider extends AppWidgetProvider {

    /**
     * Only non-null data changes a widget: its text becomes data.toString(), and a tap still opens
     * the editor. With null data the loop leaves every widget as it is. appWidgetIds must not be
     * null.
     */
    public void updateWidgetsWithData(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Object data) {
        for (int appWidgetId : appWidgetIds) {
            if (data != null) {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_notes);
                views.setTextViewText(R.id.tvWidgetNotes, data.toString());
                views.setOnClickPendingIntent(R.id.tvWidgetNotes, PendingIntent.getActivity(context, appWidgetId,
                        new Intent(context, MainNotesWidgetActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("NotesWidgetProvider", "onReceive");
        // Data is looked at only when ids are present. An intent with data but no ids falls
        // through to the superclass.
        if(intent.hasExtra("notesWidgetProviderId")) {
            int[] notesWidgetProviderId = intent.getExtras().getIntArray("notesWidgetProviderId");
            if (intent.hasExtra("notesWidgetProviderData")) {
                String notesWidgetProviderData = intent.getExtras().getString("notesWidgetProviderData");
                updateWidgetsWithData(context, AppWidgetManager.getInstance(context), notesWidgetProviderId, notesWidgetProviderData);
            } else {
                // Ids without data rebuild the click handling, limited to the ids in the intent.
                onUpdate(context, AppWidgetManager.getInstance(context), notesWidgetProviderId);
            }
        } else {
            // The superclass turns the standard widget broadcasts into calls such as onUpdate.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.e("NotesWidgetProvider", "onUpdate");

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            // Create an Intent to launch MainNotesWidgetActivity
            Intent intent = new Intent(context, MainNotesWidgetActivity.class);
            // The widget id travels in the extras. FLAG_UPDATE_CURRENT replaces the extras of an
            // existing PendingIntent with the same request code.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // A distinct request code per widget keeps each widget's extras apart
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_notes);
            views.setOnClickPendingIntent(R.id.tvWidgetNotes, pendingIntent);
            // The stored notes, as the editor leaves them in the widget, so an update keeps the text
            views.setTextViewText(R.id.tvWidgetNotes, new ServerConnection(context).getString("notes_1", ""));
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        // Data is null here, so this call leaves the views set in the loop above untouched.
        updateWidgetsWithData(context, appWidgetManager, appWidgetIds, null);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
