/*
 * Hosts a tabbed notes editor for one home-screen widget. The widget id comes from the launching
 * intent's extras and is handed to SectionsPagerAdapter. The activity finishes as soon as it
 * pauses, and on destroy it pushes the stored notes_1 text to that widget, so leaving the screen
 * refreshes the widget.
 */
package de.valvodex.app;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.net.ServerConnection;
import app.notes.SectionsPagerAdapter;

import de.valvodex.widget.NotesWidgetProvider;

public class MainNotesWidgetActivity extends AppCompatActivity {
    /**
     * It stays -1 when the intent has no extras. With extras but no id key, it becomes
     * INVALID_APPWIDGET_ID.
     */
    private int appWidgetId = -1;
    @Override
    protected void onPause() {
        super.onPause();
        // Because the activity finishes on pause, leaving the screen leads to onDestroy and so to
        // the widget update.
        finish();
    }
    /**
     * Shows the stored notes_1 text in the widget, which is empty when nothing is stored.
     */
    private void updateWidget() {
        ServerConnection con = new ServerConnection(this);
        String notes = con.getString("notes_1", "");
        new NotesWidgetProvider().updateWidgetsWithData(this, AppWidgetManager.getInstance(this), new int[] {appWidgetId}, notes);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w("MainNotesWidgetActivity", "onCreate");
        setContentView(R.layout.activity_widget_notes);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        Log.w("MainNotesWidgetActivity", "appWidgetId: " + appWidgetId);
        SectionsPagerAdapter mySectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        mySectionsPagerAdapter.appWidgetId = appWidgetId;
        // Set up the ViewPager with the sections adapter.
        ViewPager mViewPager = findViewById(R.id.view_pager);
        mViewPager.setAdapter(mySectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.notes, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        Log.w("MainNotesWidgetActivity", "onDestroy");
        Log.w("MainNotesWidgetActivity", "appWidgetId: " + appWidgetId);
        // Runs before super.onDestroy, so the widget gets the notes_1 text as stored when the
        // activity closes.
        updateWidget();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves every menu item unhandled here.
        return false;
    }



}
