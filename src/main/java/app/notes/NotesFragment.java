/*
 * Shows one note section in an EditText and keeps it in local storage under the key "notes_" plus
 * the section number taken from the fragment arguments in onCreate. onCreateView loads the stored
 * text through loadNotes and onPause writes it back through saveNotes; section 1 also fetches from
 * and sends to the server, replacing the editor text with the server's on a success reply. The
 * options menu item sends the current text to all NotesWidgetProvider widgets and closes the
 * activity. onCreate must run before onCreateView, since notesType picks the key, and
 * notesEditText is null until onCreateView.
 */
package app.notes;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import app.chat2.HtmlHelper;
import app.net.ServerConnection;

import de.valvodex.app.LoginActivity;
import de.valvodex.app.R;
import de.valvodex.widget.NotesWidgetProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class NotesFragment extends Fragment {

    /**
     * Stays 0 until onCreate sets it; 1 is the only value that also talks to the server.
     */
    private int notesType = 0;

    private SectionViewModel viewModel;

    private EditText notesEditText;

    /**
     * Written by SectionsPagerAdapter right after newInstance; in this class only updateWidget
     * reads it.
     */
    public int appWidgetId;

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the fragment; runOnUiThread depends on that being the main thread.
     */
    private Handler handler = new Handler();

    static public NotesFragment newInstance(int sectionNumber) {
        NotesFragment fragment = new NotesFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("section_number", sectionNumber);
        // This key must match the one read back in onCreate.
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and the widget menu item does not
        // appear.
        setHasOptionsMenu(true);

        viewModel = ViewModelProviders.of(this).get(SectionViewModel.class);
        // Falls back to section 1, the server-synced one, when getArguments() returns null.
        int index = 1;
        if (getArguments() != null) {
            // Bundle.getInt yields 0 if the key is absent from a non-null bundle, which gives a
            // local-only section.
            index = getArguments().getInt("section_number");
        }
        notesType = index;
        Log.w("NotesFragment", "onCreate() notesType: "+notesType);
        viewModel.setSection(index);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.notes, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Broadcasts an app-widget update carrying every widget id of NotesWidgetProvider and
            // the current editor text, then finishes the hosting activity.
            case R.id.action_towidget:
                Context context = getContext();
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, NotesWidgetProvider.class));
                Intent intent = new Intent(context, NotesWidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra("notesWidgetProviderId", appWidgetIds);
                intent.putExtra("notesWidgetProviderData", notesEditText.getText().toString());
                context.sendBroadcast(intent);
                getActivity().finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_notes_widget, container, false);
        notesEditText = root.findViewById(R.id.tvNotesCurrent);
        // Loading here rather than in onCreate is needed because loadNotes writes into
        // notesEditText.
        loadNotes();
        return root;
    }

    /**
     * Handler.post queues the action even when called on the handler's own thread, so it never
     * runs inline.
     */
    private void runOnUiThread(Runnable action) {
        handler.post(action);
    }

    private void loadNotes() {
        final ServerConnection conn = new ServerConnection(getContext());
        // Cached text, empty when nothing was stored yet.
        String notes = conn.getString("notes_"+notesType, "");
        if(notesType==1) // globale Notizen vom Server synchronisieren
        {
            conn.setPath("/android/notes/get");
            conn.setHandler(new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message inputMessage)
                {
                    // Only message code 1 is handled; any other code is ignored.
                    switch(inputMessage.what)
                    {
                        case 1:
                            // The reply is read for the keys success and text; a missing key
                            // throws JSONException, caught below.
                            JSONObject obj =  (JSONObject)inputMessage.obj;
                            try {
                                if (obj.getBoolean("success")) {
                                    final String text = obj.getString("text");
                                    runOnUiThread(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          // The server text replaces the cached text in the
                                                          // editor and is pushed to the widget with id
                                                          // appWidgetId.
                                                          notesEditText.setText(text);
                                                          updateWidget(text);
                                                      }
                                                  }
                                    );
                                } else {
                                    // A false success value shows a dialog saying only the local
                                    // note works without login, with a button that opens
                                    // LoginActivity and closes this activity.
                                    runOnUiThread(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          // The post can run after the fragment was detached,
                                                          // when getContext() returns null and no dialog can
                                                          // be built.
                                                          if (getContext() == null) return;
                                                          AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                                          builder.setTitle("Du bist nicht eingeloggt");
                                                          builder.setMessage("Notizen k\u00f6nnen nur mit aktivem Login auf dem Notizwolke-Server gespeichert werden. Du kannst aktuell nur die lokale Notiz verwenden!");
                                                          builder.setNegativeButton("Schlie\u00dfen", null);
                                                          builder.setPositiveButton("zum Login", new DialogInterface.OnClickListener() {
                                                              @Override
                                                              public void onClick(DialogInterface dialog, int which) {
                                                                  // Login starten
                                                                  Intent intent = new Intent(getContext(), LoginActivity.class );
                                                                  startActivity(intent);
                                                                  getActivity().finish();
                                                              }
                                                          });

                                                          AlertDialog dialog = builder.create();
                                                          dialog.show();
                                                      }
                                                  }
                                    );
                                }
                            } catch (JSONException ee){

                                // A malformed reply shows the exception message in the same kind
                                // of dialog, also offering the login screen.
                                final String text = ee.getMessage();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getContext() == null) return;
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                        builder.setTitle("Fehler");
                                        builder.setMessage(text);
                                        builder.setNegativeButton("Schlie\u00dfen", null);
                                        builder.setPositiveButton("zum Login", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Login starten
                                                Intent intent = new Intent(getContext(), LoginActivity.class );
                                                startActivity(intent);
                                                getActivity().finish();
                                            }
                                        });
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                    }
                                });

                            }
                            break;
                    }
                }
            });

            conn.execute();
        }

        // For section 1 this cached text is set here, and the server's text replaces it whenever a
        // success reply is handled.
        notesEditText.setText(notes);
    }

    /**
     * Updates only the single widget whose id is appWidgetId, calling NotesWidgetProvider directly
     * instead of broadcasting as the menu action does.
     */
    private void updateWidget(String text)
    {
        // Falls back to getActivity() when getContext() is null, and does nothing if both are null. appWidgetId is 0
        // unless it is set before use.
        Context context = getContext();
        if(context==null)
            context = getActivity();
        if (context != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Instruct the widget manager to update the widget
            new NotesWidgetProvider().updateWidgetsWithData(context, appWidgetManager, new int[] {appWidgetId}, text);

        }
    }
    @Override
    public void onPause() {
        // Saves the editor text before super.onPause().
        String notes = notesEditText.getText().toString();
        saveNotes(notes);
        super.onPause();
    }

    /**
     * Always stores the text locally, empty text included; for section 1 it also sends the text,
     * encoded by HtmlHelper.encodeBase64Trimmed, as parameter b to the server's set path.
     */
    private void saveNotes(String notes) {
        final ServerConnection conn = new ServerConnection(getContext());
        conn.putString("notes_"+notesType,notes);
        if(notesType==1) {
            conn.setPath("/android/notes/set");
            conn.addParam("b", HtmlHelper.encodeBase64Trimmed(notes));
            conn.execute();
        }
    }
}
