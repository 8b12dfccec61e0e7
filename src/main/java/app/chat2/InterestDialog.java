/*
 * Loads the user's interest categories and interests from the server and shows them in a dialog
 * where interests can be removed, searched and added. reloadInterests requests the list and, on
 * the reply, builds an InterestGrid whose items offer removal. It also builds a search box whose
 * result rows either add an existing interest or, when nothing matches, let the user file the
 * typed text under a chosen category. Each successful add or remove calls reloadInterests again,
 * which dismisses the dialog kept in the dialog field before showing a new one. The loading flag
 * keeps a new find request from starting while one still awaits its reply.
 */
package app.chat2;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.net.ServerConnection;
import de.valvodex.app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestDialog {
    private Activity activity;
    private Fragment fragment;
    /**
     * Set while a findInterest request awaits its reply. Each reload builds a new text watcher,
     * but they all read and write this one field.
     */
    private boolean loading = false;
    /**
     * The dialog currently shown, kept so that the next reload can dismiss it before showing its
     * replacement; it stays null until the first successful list reply.
     */
    private AlertDialog dialog = null;

    /**
     * The fragment is used only when the dialog is closed, where it is detached and reattached.
     */
    public InterestDialog(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * Works asynchronously: nothing appears until the server replies. A reply that is not a
     * success, or that lacks "cats" or "ints", is only logged and shows no dialog.
     */
    public void reloadInterests() {
        ServerConnection connection = new ServerConnection(activity);
        connection.setPath("/android/getInterestList");
        connection.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // In every handler of this class, what equal to 1 means a reply carrying a
                // JSONObject in obj; any other value is treated as a failure.
                if (message.what == 1) {
                    JSONObject response = (JSONObject) message.obj;
                    try {
                        final JSONObject categories = response.getJSONObject("cats");
                        JSONObject tmp = new JSONObject();
                        // Only an object value for "ints" is used. Any other type leaves an empty
                        // object, so the grid shows categories without interests. If the key is
                        // missing, get throws and the reply is only logged.
                        if (response.get("ints") instanceof JSONObject) {
                            tmp = response.getJSONObject("ints");
                        }

                        final JSONObject interests = tmp;
                        // The handler already runs on the main looper, so this block runs at once.
                        // It catches JSONException from building the grid on its own, logging it
                        // under the same tag.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    final InterestGrid interestGrid = new InterestGrid(activity);
                                    interestGrid.load(categories, interests);
                                    // Tapping a grid item asks for confirmation; the item's tag
                                    // supplies the name shown in the question.
                                    interestGrid.setItemClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View view) {
                                            AlertDialog.Builder removeDialog = new AlertDialog.Builder(activity);
                                            removeDialog.setTitle("Interesse entfernen");
                                            removeDialog.setMessage("Möchtest du das Interesse '" + view.getTag() + "' wirklich entfernen?");
                                            removeDialog.setNegativeButton("Nein", null);
                                            removeDialog.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ServerConnection connection = new ServerConnection(activity);
                                                    connection.setPath("/android/removeInterest");
                                                    // The clicked view's id is sent as the interest id,
                                                    // so removal depends on the grid giving each item
                                                    // view that id.
                                                    connection.addIntParam("id", view.getId());
                                                    connection.setHandler(new Handler(Looper.getMainLooper()) {
                                                        @Override
                                                        public void handleMessage(final Message message) {
                                                            activity.runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    if (message.what == 1) {
                                                                        JSONObject response = (JSONObject) message.obj;
                                                                        try {
                                                                            if (response.getBoolean("success")) {
                                                                                Toast.makeText(activity, "Interesse entfernt", Toast.LENGTH_LONG).show();
                                                                                // On success the whole dialog is rebuilt from fresh
                                                                                // server data, and the old dialog is dismissed
                                                                                // during that rebuild.
                                                                                reloadInterests();
                                                                            } else {
                                                                                Toast.makeText(activity, response.getString("message"), Toast.LENGTH_LONG).show();
                                                                            }
                                                                        } catch (JSONException e) {
                                                                            Toast.makeText(activity, "Fehler: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                                                        }
                                                                    } else {
                                                                        // For failed requests only arg1 is shown, with no
                                                                        // further detail.
                                                                        Toast.makeText(activity, "Fehler: " + message.arg1, Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                    connection.execute();
                                                }
                                            });
                                            removeDialog.create().show();
                                        }
                                    });

                                    // Inflated without a parent; the view becomes the dialog's
                                    // content once builder.setView runs below.
                                    View v = ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_interests, null, false);

                                    ((ScrollView) v.findViewById(R.id.lay_interests)).addView(interestGrid.buildView());

                                    final EditText edtSearch = v.findViewById(R.id.edt_interest_search);
                                    final ListView lstResults = v.findViewById(R.id.lay_interest_result);

                                    // Rows backing the search list. They are cleared and refilled
                                    // in place on each edit, search reply and ADD tap, and each
                                    // change is followed by notifyDataSetChanged so the list
                                    // redraws.
                                    final List<Interest> results = new ArrayList<Interest>();

                                    final ProgressBar progressBar = v.findViewById(R.id.pbLoading);
                                    final TextView selectCategoryText = v.findViewById(R.id.tvSelectCategory);

                                    final InterestSearchAdapter adapter = new InterestSearchAdapter(activity, results);
                                    lstResults.setAdapter(adapter);
                                    lstResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // A row is one of three kinds: a search hit, the
                                            // placeholder row with interestId "ADD" offering to
                                            // create the typed text, or a category row shown after
                                            // ADD was chosen, carrying that text in note.
                                            final Interest result = results.get(position);

                                            // Choosing ADD swaps the rows for the grid's
                                            // categories and reveals the prompt asking the user to
                                            // pick one; the next tap on a category sends the add
                                            // request.
                                            if (result.interestId.equals("ADD")) {
                                                // we want to add a new results
                                                results.clear();
                                                for (int i = 0; i < interestGrid.categoryItems.size(); i++) {
                                                    Interest categoryItem = interestGrid.categoryItems.get(i);
                                                    // This sets note on the grid's own category objects,
                                                    // so the typed name stays attached to them after the
                                                    // list changes.
                                                    categoryItem.note = result.note;
                                                    results.add(categoryItem);
                                                }
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        selectCategoryText.setVisibility(View.VISIBLE);
                                                    }
                                                });
                                                adapter.notifyDataSetChanged();
                                            } else {
                                                // we added the a result from existing/new category
                                                ServerConnection connection = new ServerConnection(activity);
                                                connection.setPath("/android/addInterest");

                                                // A row with a null note is sent as id=interestId. A
                                                // row with a note is sent as cat=categoryId plus
                                                // new=note. For example, after ADD for the text
                                                // "Chess", tapping a category with categoryId 7
                                                // sends cat=7 and new=Chess.
                                                String key = "id";
                                                String value = result.interestId;
                                                if (null != result.note) {
                                                    key = "cat";
                                                    value = result.categoryId;
                                                    connection.addParam("new", result.note);
                                                }
                                                connection.addParam(key, value);
                                                connection.setHandler(new Handler(Looper.getMainLooper()) {
                                                    @Override
                                                    public void handleMessage(final Message message) {
                                                        activity.runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                if (message.what == 1) {
                                                                    try {
                                                                        final JSONObject response = (JSONObject) message.obj;
                                                                        // The dialog is reloaded before the toast appears,
                                                                        // so the new dialog already lists the added
                                                                        // interest.
                                                                        if (response.getBoolean("success")) {
                                                                            reloadInterests();
                                                                            Toast.makeText(activity, "Interesse hinzugefügt", Toast.LENGTH_LONG).show();
                                                                        } else {
                                                                            Toast.makeText(activity, response.getString("message"), Toast.LENGTH_LONG).show();
                                                                        }
                                                                    } catch (JSONException e) {
                                                                        Toast.makeText(activity, "Fehler: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                                                    }
                                                                } else {
                                                                    Toast.makeText(activity, "Fehler: " + message.arg1, Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                                connection.execute();
                                            }
                                        }
                                    });

                                    // Every edit clears the rows and hides the category prompt. A
                                    // find request starts only for text longer than two characters
                                    // and only when none is pending.
                                    edtSearch.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                                        }

                                        @Override
                                        public void afterTextChanged(Editable editable) {
                                            results.clear();
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {selectCategoryText.setVisibility(View.GONE);}
                                            });

                                            // For example, "ab" just clears the list, while "abc"
                                            // sends findInterest with txt=abc.
                                            if (edtSearch.getText().length() > 2) {
                                                // While a search is pending, further edits clear the
                                                // list but start no request; when its results arrive
                                                // for an earlier text, the current text is searched.
                                                if (!loading) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progressBar.setVisibility(View.VISIBLE);
                                                        }
                                                    });
                                                    loading = true;

                                                    ServerConnection connection = new ServerConnection(activity);
                                                    connection.setPath("/android/findInterest");
                                                    // Holds the exact text that was sent, so the reply
                                                    // can be checked against the text present when it
                                                    // arrives.
                                                    final String searched = edtSearch.getText().toString();
                                                    connection.addParam("txt", searched);
                                                    connection.setHandler(new Handler(Looper.getMainLooper()) {
                                                        @Override
                                                        public void handleMessage(final Message message) {
                                                            // Reset before what is checked, so even a failed
                                                            // reply lets the next edit search. A failed reply
                                                            // leaves the list empty and shows no message.
                                                            loading = false;
                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {progressBar.setVisibility(View.GONE);}
                                                            });

                                                            if (message.what == 1) {
                                                                activity.runOnUiThread(new Runnable() {
                                                                    public void run() {
                                                                        // If the user typed while the request was pending,
                                                                        // this reply is dropped. afterTextChanged then runs
                                                                        // for the current text and starts a new request,
                                                                        // since loading is already false.
                                                                        if (!searched.equals(edtSearch.getText().toString())) {
                                                                            afterTextChanged(edtSearch.getText());
                                                                            return;
                                                                        }
                                                                        try {
                                                                            JSONObject result = (JSONObject) message.obj;
                                                                            JSONArray jsonArray = result.getJSONArray("results");
                                                                            // Each hit becomes a row from its c_id, c_name,
                                                                            // i_name and i_id. An empty array yields only the
                                                                            // ADD row, e.g. typing "Chess" with no hits shows
                                                                            // '"Chess" hinzufügen' with note "Chess".
                                                                            if (jsonArray.length() > 0) {
                                                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                                                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                                                                                    Interest interest = new Interest(activity);
                                                                                    interest.categoryId = jsonObject.getString("c_id");
                                                                                    interest.categoryName = jsonObject.getString("c_name");
                                                                                    interest.interestName = jsonObject.getString("i_name");
                                                                                    interest.interestId = jsonObject.getString("i_id");

                                                                                    results.add(interest);
                                                                                }
                                                                            } else {
                                                                                Interest interest = new Interest(activity);
                                                                                interest.interestId = "ADD";
                                                                                interest.interestName = "\"" +edtSearch.getText() + "\" " + "hinzufügen";
                                                                                interest.categoryId = "+";
                                                                                interest.note = edtSearch.getText().toString();
                                                                                results.add(interest);
                                                                            }
                                                                        } catch (JSONException e) {
                                                                            // A malformed entry stops the loop there; rows added
                                                                            // before it stay and are still shown by the refresh
                                                                            // below.
                                                                            e.printStackTrace();
                                                                        }
                                                                        adapter.notifyDataSetChanged();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                    connection.execute();
                                                }
                                            }
                                            // Refreshes right away, so the cleared list shows
                                            // while a request is pending or when the text is too
                                            // short.
                                            adapter.notifyDataSetChanged();
                                        }
                                    });

                                    // show
                                    if (null != dialog) {
                                        dialog.dismiss();
                                    }
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle("Interessen bearbeiten");
                                    builder.setPositiveButton("schließen", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Detaching and reattaching forces the fragment to
                                            // recreate its view, so it can show the interests
                                            // changed in the dialog.
                                            fragment.getFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
                                        }
                                    });
                                    builder.setView(v);
                                    dialog = builder.create();
                                    dialog.show();
                                } catch (final JSONException e) {
                                    // Errors while building the dialog are only logged; the user
                                    // sees no dialog and no message.
                                    Log.e("DialogInterest", e.toString());
                                }
                            }
                        });

                    } catch (final JSONException e) {
                        Log.e("DialogInterest", e.getMessage());
                    }
                } else {
                    Log.e("DialogInterest", message.toString());
                }
            }
        });
        connection.execute();
    }
}
