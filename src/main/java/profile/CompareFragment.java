/*
 * Shows how the viewed profile and the signed-in user match on a set of questions, and on the
 * user's own profile lets the match criteria be edited. onCreateView binds the views and calls
 * loadCompareData, which requests the comparison and wires the edit button when the id equals
 * "user_id". The reply reaches responseHandler, and showCompareData turns it into CompareItem
 * rows, sizes the list to fit every row and sets the static gender used for pronouns. Tapping a
 * row opens a detail dialog built from the items list. Saving edited criteria detaches and
 * reattaches the fragment, so its view is rebuilt and the data is loaded again.
 */
package profile;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import de.valvodex.app.MainActivity;

import app.chat2.CompareItem;
import app.chat2.CompareListAdapter;
import app.chat2.EditItem;
import app.chat2.EditItemHelper;
import app.chat2.HtmlHelper;
import app.fragments.MainFragment;
import app.net.ServerConnection;
import listeners.OnFragmentInteractionListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompareFragment extends Fragment implements OnFragmentInteractionListener {
    private OnFragmentInteractionListener listener;

    /**
     * Must be set before the view is created, as ProfileFragmentFactory does; a null id makes
     * loadCompareData send the user back to MainFragment instead of loading.
     */
    public String profileId;
    private ListView compareList;
    private TextView hisCriteriaText;
    private ImageView editButton;
    private ProgressBar loader;
    /**
     * Rows from the latest comparison reply, replaced on each reply; the row click listener
     * indexes it by list position, so it has to be the same list the adapter was built from.
     */
    private ArrayList<CompareItem> items;
    /**
     * Editable criteria, built when the edit dialog's load reply arrives and read by that dialog's
     * save button.
     */
    private List<EditItem> criteria;

    /**
     * Static, so every instance shares it and it keeps its value between them; only "m" selects
     * the masculine pronouns, and any other value, including the initial "w", selects the feminine
     * ones.
     */
    private static String gender = "w";

    /**
     * Runs on the main thread; only messages with what == 1 carry a JSONObject reply and are
     * shown, and any other message leaves the loader visible.
     */
    private Handler responseHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            if (inputMessage.what == 1) {
                JSONObject response = (JSONObject) inputMessage.obj;
                showCompareData(response);
            }
        }
    };

    private void showCompareData(final JSONObject response) {
        // getActivity() is null once the fragment has been detached, and the resulting
        // NullPointerException is caught below. Because the handler already runs on the main
        // thread, runOnUiThread runs the block at once, so exceptions thrown inside it also reach
        // that catch.
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loader.setVisibility(View.GONE);
                    Log.wtf("ProfileCompareFragment", response.toString());

                    // A fresh list on each reply, so a repeated reply replaces the rows instead of
                    // appending to them.
                    items = new ArrayList<>();

                    try {
                        // data maps each question text to its row: u is the answer, m the hint,
                        // and mc and uc the two match flags, where JSON null becomes a null
                        // Boolean. For example "Sport": {"u":"ja","m":"egal","mc":true,"uc":null}
                        // gives answer "ja", match1 true and match2 null.
                        JSONObject pData = response.getJSONObject("data");
                        Iterator<String> keys = pData.keys();
                        while (keys.hasNext()) {
                            String q = keys.next();
                            CompareItem item = new CompareItem();
                            item.question = q;
                            JSONObject row = pData.getJSONObject(q);
                            item.answer = row.getString("u");
                            if (row.isNull("mc")) {
                                item.match1 = null;
                            } else {
                                item.match1 = row.getBoolean("mc");
                            }
                            item.hint = row.getString("m");
                            if (row.isNull("uc")) {
                                item.match2 = null;
                            } else {
                                item.match2 = row.getBoolean("uc");
                            }
                            items.add(item);
                        }
                    } catch (JSONException e) {
                        // A malformed row ends the loop; the rows read before it are still shown
                        // below.
                        e.printStackTrace();
                    }

                    // The adapter and click listener are set even when parsing failed, so an empty
                    // or partial list is still shown and clickable.
                    CompareListAdapter a = new CompareListAdapter(getContext(), items);
                    compareList.setAdapter(a);
                    compareList.setOnItemClickListener(itemClickListener);
                    // Must follow setAdapter, because the height is summed from the adapter's
                    // rows.
                    setListViewHeight(compareList);

                    try {
                        // Runs after the list is built; the gender set here is read by the row
                        // dialogs when they are clicked. Without a "user" value the previous
                        // gender and header text stay.
                        if (!response.isNull("user")) {
                            JSONObject user = response.optJSONObject("user");
                            // For example gesch "m" gives "Ich passe zu seinen Kriterien?", and
                            // any other value gives "ihren".
                            gender = user.getString("gesch");
                            hisCriteriaText.setText("Ich passe zu " + (gender.equals("m") ? "seinen" : "ihren") + " Kriterien?");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (NullPointerException e) {
            Log.e("ProfileCompareFragment", "Fragment already unloaded: " + e.getMessage());
        }
    }

    private void loadCompareData() {
        // Without an id there is nothing to compare; the host is cast to MainActivity and the main
        // screen replaces this fragment.
        if (profileId == null) {
            MainActivity activity = (MainActivity) getActivity();
            activity.replaceFragment(MainFragment.newInstance(), "MainFragment", true);
            return;
        }

        // Made visible before the request; only showCompareData hides it again.
        loader.setVisibility(View.VISIBLE);

        // The reply is delivered to responseHandler; the edit-button check below uses
        // req.getString, not the reply.
        ServerConnection req = new ServerConnection(getActivity());
        req.setPath("/android/profiledata/compare/" + profileId);
        req.setHandler(responseHandler);
        req.execute();

        // The edit button appears only when the shown id equals the "user_id" value from
        // getString. The "" default never matches a non-empty id.
        if (profileId.equals(req.getString("user_id", ""))) {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is shown first with its fields hidden, and its content is filled
                    // by the load request started right after show().
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setTitle("Kriterien bearbeiten");
                    // lay receives the generated fields and becomes visible only after they are
                    // built; pb is hidden as soon as any load reply arrives.
                    View dialogView = getActivity().getLayoutInflater().inflate(de.valvodex.app.R.layout.dialog_profile_edit_generated, null);
                    final ProgressBar pb = dialogView.findViewById(de.valvodex.app.R.id.pbDialog);
                    final LinearLayout lay = dialogView.findViewById(de.valvodex.app.R.id.layDialog);
                    dialog.setView(dialogView);
                    dialog.setNegativeButton("abbrechen", null);
                    dialog.setPositiveButton("speichern", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing is sent before the load below has built and shown the fields.
                            if (lay.getVisibility() != View.VISIBLE) return;
                            final ServerConnection request = new ServerConnection(getActivity());
                            request.setPath("/android/profileedit/compare");
                            request.addParam("action", "save");

                            // Values come from the criteria list filled by the dialog's load
                            // reply, giving one or two parameters per item.
                            for (int i = 0; i < criteria.size(); i++) {
                                EditItem item = criteria.get(i);
                                // Parameter shape depends on type. For example, key "age" with
                                // range 25 to 35 sends age_from=25 and age_until=35. Types other
                                // than these send nothing.
                                if (item.type.equals("range")) {
                                    request.addParam(item.key + "_from", "" + item.minValue);
                                    request.addParam(item.key + "_until", "" + item.maxValue);
                                } else if (item.type.equals("int")) {
                                    request.addParam(item.key, "" + item.minValue);
                                } else if (item.type.equals("enum")) {
                                    request.addParam(item.key, "" + item.selectedValue);
                                } else if (item.type.equals("set")) {
                                    if (item.selectedValues != null) {
                                        // Null entries are skipped, so selectedValues {"a", null,
                                        // "b"} is sent as ["a","b"]; a null array sends no
                                        // parameter for this key.
                                        JSONArray s = new JSONArray();
                                        for (int j = 0; j < item.selectedValues.length; j++) {
                                            String x = item.selectedValues[j];
                                            if (x != null) {
                                                s.put(x);
                                            }
                                        }
                                        request.addParam(item.key, s.toString());
                                    }
                                } else if (item.type.equals("text") || item.type.equals("varchar")) {
                                    // The cast requires the input of these types to be an
                                    // EditText; its text is sent as typed.
                                    request.addParam(item.key, ((EditText) item.input).getText().toString());
                                }
                            }

                            request.showProgressMessage("speichere Parameter...");
                            // Whatever the reply, the fragment is detached and reattached, which
                            // recreates its view; onCreateView then calls loadCompareData again,
                            // so the list is reloaded. Nothing is done if the fragment has already
                            // left its activity.
                            request.setHandler(new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message msg) {
                                    Log.e("ProfileCompareFragment", msg.obj.toString());
                                    if (getActivity() == null) return;
                                    getFragmentManager().beginTransaction().detach(CompareFragment.this).attach(CompareFragment.this).commit();
                                }
                            });
                            request.execute();
                        }
                    });
                    dialog.create().show();

                    // Fetches the editable criteria for the dialog; the same path without an
                    // action parameter loads, while the save above adds action=save.
                    ServerConnection request = new ServerConnection(getActivity());
                    request.setPath("/android/profileedit/compare");
                    request.setHandler(new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message m) {
                            Log.w("ProfileCompareFragment", m.obj.toString());
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Progress is hidden on every reply, but fields are added and
                                    // shown only when what == 1 and the reply could be read.
                                    pb.setVisibility(View.GONE);
                                    if (m.what == 1) {
                                        JSONObject response = (JSONObject) m.obj;
                                        try {
                                            // This local items hides the items field inside this
                                            // block; the compare rows are not touched.
                                            JSONArray items = response.getJSONArray("data");
                                            // Replaced before any field is added, so the save
                                            // button reads the items whose views are now in lay.
                                            criteria = new ArrayList<>();
                                            EditItemHelper helper = new EditItemHelper(getContext(), lay);
                                            for (int i = 0; i < items.length(); i++) {
                                                Log.i("ProfileCompareFragment", items.get(i).toString());
                                                // createField builds the EditItem and its views from
                                                // one JSON entry; a null result is left out of both
                                                // criteria and the layout, and each label is added
                                                // above its input.
                                                EditItem item = helper.createField(items.getJSONObject(i));
                                                if (item != null) {
                                                    criteria.add(item);
                                                    if (item.label != null) {
                                                        lay.addView(item.label);
                                                    }
                                                    if (item.input != null) {
                                                        lay.addView(item.input);
                                                    }
                                                }
                                            }
                                            // Reached only when every entry was read; a
                                            // JSONException skips it, leaving lay hidden so the
                                            // save button keeps returning early even if some
                                            // fields were already added.
                                            lay.setVisibility(View.VISIBLE);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Log.e("ProfileCompareFragment", e.getMessage());
                                        }
                                    }
                                }
                            });
                        }
                    });
                    request.execute();
                }
            });
        } else {
            // Hidden on other profiles, and no edit listener is attached.
            editButton.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a read-only detail dialog for the tapped row, taken from items by its position.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, final int position, long id) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CompareItem item = items.get(position);
                    ConstraintLayout view = (ConstraintLayout) getLayoutInflater().inflate(de.valvodex.app.R.layout.compare_item_details, null);
                    TextView answerText = view.findViewById(de.valvodex.app.R.id.tvAnswer);
                    TextView myCritText = view.findViewById(de.valvodex.app.R.id.tvPasstMy);
                    TextView hisCritText = view.findViewById(de.valvodex.app.R.id.tvPasstEr);
                    TextView answerHintText = view.findViewById(de.valvodex.app.R.id.tvWasErSucht);
                    TextView answerHintTitleText = view.findViewById(de.valvodex.app.R.id.tvWasErSuchtTitle);

                    answerText.setText(item.answer);

                    // match1 null shows gray "Keine Angabe", true green "Ja", false red "Nein";
                    // match2 uses the same colours but shows "egal" for null. For example match1
                    // true, match2 null and gender "m" give "passt zu meinen Kriterien: Ja" and
                    // "ich passe zu seinen Kriterien: egal".
                    myCritText.setText(HtmlHelper.htmlToSpanned("passt zu meinen Kriterien: " + ((item.match1 == null) ? "<font color=\"gray\">Keine Angabe</font>" : ((item.match1) ? "<font color=\"green\">Ja</font>" : "<font color=\"red\">Nein</font>"))));
                    hisCritText.setText(HtmlHelper.htmlToSpanned("ich passe zu " + (gender.equals("m") ? "seinen" : "ihren") + " Kriterien: " + ((item.match2 == null) ? "<font color=\"gray\">egal</font>" : ((item.match2) ? "<font color=\"green\">Ja</font>" : "<font color=\"red\">Nein</font>"))));

                    answerHintTitleText.setText((gender.equals("m") ? "seine" : "ihre") + " Kriterien: ");
                    answerHintText.setText(item.hint);

                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setTitle(item.question);
                    dialog.setView(view);
                    dialog.setNegativeButton("Schließen", null);
                    dialog.create().show();
                }
            });
        }
    };

    // Sets the list height to the sum of all row heights plus dividers.
    public static void setListViewHeight(ListView listView) {
        // Without an adapter there are no rows to measure, so the height is left as it is.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Each row is built fresh with no recycled view and measured with no size limit.
            View view = listAdapter.getView(i, null, listView);
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, hence count minus one. For example three rows of 100 px
        // with a 2 px divider give 300 + 2 × 2 = 304 px; only the height in the params changes.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Lifecycle methods here only log and pass on to the superclass.
     */
    @Override
    public void onStart() {
        Log.wtf("ProfileCompareFragment", "....................onStart");
        super.onStart();
    }

    @Override
    public void onAttach(Context context) {
        // The host must implement OnFragmentInteractionListener; any other context fails with a
        // RuntimeException when attaching.
        Log.wtf("ProfileCompareFragment", "....................onAttach");
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.wtf("ProfileCompareFragment", "....................onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.wtf("ProfileCompareFragment", "....................onCreateView");
        // The views must be looked up before loadCompareData, which uses loader and editButton at
        // once.
        View view = inflater.inflate(de.valvodex.app.R.layout.fragment_profile_compare, container, false);
        compareList = view.findViewById(de.valvodex.app.R.id.lvProfileCompare);
        hisCriteriaText = view.findViewById(de.valvodex.app.R.id.tvCompareHisCrit);
        editButton = view.findViewById(de.valvodex.app.R.id.ivProfileEdit);
        loader = view.findViewById(de.valvodex.app.R.id.pbProfileLoader);
        loadCompareData();
        return view;
    }

    @Override
    public void onDetach() {
        Log.wtf("ProfileCompareFragment", "....................onDetach");
        super.onDetach();
    }
}
