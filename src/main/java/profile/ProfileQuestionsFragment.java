/*
 * Shows a user's questionnaire and favourites answers as a list and, when userId matches the
 * stored user id, offers a dialog to edit and save them. onCreateView looks up the views and calls
 * loadProfile, which requests the profile data for userId; the reply reaches responseHandler,
 * which passes it to showQuestions to build header, answer and spacer rows for AnswerAdapter. The
 * edit icon opens a dialog that first loads the current answers into twenty text fields, and
 * saving posts them back and then detaches and re-attaches the fragment so the list loads again.
 * userId must be set before the view is created, or the fragment opens MainFragment instead.
 */
package profile;

import android.app.AlertDialog;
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.net.ServerConnection;
import de.valvodex.app.MainActivity;
import de.valvodex.app.R;
import app.chat2.HtmlHelper;
import listeners.OnFragmentInteractionListener;
import app.fragments.MainFragment;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileQuestionsFragment extends Fragment implements OnFragmentInteractionListener {

    /**
     * Set in onAttach from the host context; attaching to a context that does not implement the
     * interface fails there.
     */
    private OnFragmentInteractionListener listener;
    private ListView listView;
    private ImageView editIcon;
    private ProgressBar loadingBar;


    /**
     * Must be set by the caller before onCreateView runs; loadProfile reads it both to build the
     * request path and to decide whether the edit icon is shown.
     */
    public String userId;


    public ProfileQuestionsFragment() {
        // Required empty public constructor
    }

    /**
     * Runs on the main looper and only renders a message whose what is 1; any other reply is
     * ignored, so the loading bar stays visible.
     */
    private Handler responseHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1){
                final JSONObject response = (JSONObject)msg.obj;
                showQuestions(response);
            }
        }
    };


    /**
     * shows all questions for this user
     */
    private void showQuestions(final JSONObject response) {
        try {
            // getActivity() is null once the fragment has left its activity, so this call throws
            // NullPointerException, which the catch below turns into a log line instead of a
            // crash.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.wtf("ProfileQuestionsFragme", response.toString());
                    loadingBar.setVisibility(View.GONE);
                    // Rows are built as a header, one row per "quest" key, a blank spacer, a
                    // second header and one row per "lieb" key. For example
                    // {"quest":{"a":"x"},"lieb":{}} gives four rows: FRAGEBOGEN, a/x, spacer,
                    // LIEBLINGE.
                    ArrayList<QuestionItem> rows = new ArrayList<QuestionItem>();
                    QuestionItem item = new ProfileQuestionsFragment.QuestionItem();
                    item.label = "FRAGEBOGEN";
                    rows.add(item);
                    try {
                        // If "quest" is missing or not an object, the section keeps only its
                        // header; if a later getString fails, the rows already added stay.
                        JSONObject quest = response.getJSONObject("quest");
                        Iterator<String> questIter = quest.keys();
                        while (questIter.hasNext()) {
                            String next = questIter.next();
                            item = new ProfileQuestionsFragment.QuestionItem();
                            item.label = next;
                            item.answer = quest.getString(next);
                            rows.add(item);
                        }
                    } catch (JSONException e) {
                    }
                    // A QuestionItem with both fields null is the blank spacer row between the two
                    // sections.
                    rows.add(new QuestionItem());
                    item = new ProfileQuestionsFragment.QuestionItem();
                    item.label = "LIEBLINGE";
                    rows.add(item);
                    // Handled separately from the first section, so a missing "lieb" object does
                    // not drop the questionnaire rows already built.
                    try {
                        JSONObject liebl = response.getJSONObject("lieb");
                        Iterator<String> liebIter = liebl.keys();
                        while (liebIter.hasNext()) {
                            String next = liebIter.next();
                            item = new ProfileQuestionsFragment.QuestionItem();
                            item.label = next;
                            item.answer = liebl.getString(next);
                            rows.add(item);
                        }
                    } catch (JSONException ee) {
                    }
                    // A new adapter replaces the old one on every reply, so a reload shows only
                    // the latest data.
                    AnswerAdapter adapter = new AnswerAdapter(ProfileQuestionsFragment.this.getContext(), rows);
                    listView.setAdapter(adapter);
                }
            });
        }catch (NullPointerException e){
            //fragment already unloaded
            Log.e("ProfileQuestionsFragme", "Fragment already unloaded: "+e.getMessage());
        }

    }

    /**
     * loads all questions from the server
     */
    private void loadProfile(){
        // With no user to show, the fragment hands over to MainFragment and returns before
        // touching loadingBar or starting a request.
        if(userId == null){
            ((MainActivity)getActivity()).replaceFragment(MainFragment.newInstance(),"MainFragment",true);
            return;
        }
        loadingBar.setVisibility(View.VISIBLE);

        ServerConnection profile = new ServerConnection(getActivity());
        // The user id is appended raw to the path, so it must not contain characters that would
        // change the path.
        profile.setPath("/android/profiledata/question/" + userId);
        profile.setHandler(responseHandler);
        profile.execute();

        // Compares userId with the value getString returns for "user_id", using an empty default;
        // this runs right after execute and does not depend on the profile reply.
        if(userId.equals(profile.getString("user_id",""))){
            editIcon.setVisibility(View.VISIBLE);
            editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setTitle("Profildaten bearbeiten");
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    // Inflated with no parent because the dialog, not a view group, becomes its
                    // container via setView.
                    View content = inflater.inflate(R.layout.dialog_profile_edit_question, null);
                    final ProgressBar progressBar = content.findViewById(R.id.pbDialog);
                    final LinearLayout layout = content.findViewById(R.id.layDialog);

                    final EditText beziehung = content.findViewById(R.id.edt_dialog_profile_question_beziehung);
                    final EditText date = content.findViewById(R.id.edt_dialog_profile_question_date);
                    final EditText eifersuechtig = content.findViewById(R.id.edt_dialog_profile_question_eifers);
                    final EditText erfindung = content.findViewById(R.id.edt_dialog_profile_question_erfindung);
                    final EditText lebRisk = content.findViewById(R.id.edt_dialog_profile_question_lebrisk);
                    final EditText liebe1blick = content.findViewById(R.id.edt_dialog_profile_question_lieb1blick);
                    final EditText negEigens = content.findViewById(R.id.edt_dialog_profile_question_negeigens);
                    final EditText stolz = content.findViewById(R.id.edt_dialog_profile_question_stolz);
                    final EditText traumpartner = content.findViewById(R.id.edt_dialog_profile_question_traumpartner);
                    final EditText treu = content.findViewById(R.id.edt_dialog_profile_question_treu);
                    final EditText farbe = content.findViewById(R.id.edt_dialog_profile_lieblings_farbe);
                    final EditText essen = content.findViewById(R.id.edt_dialog_profile_lieblings_essen);
                    final EditText film = content.findViewById(R.id.edt_dialog_profile_lieblings_film);
                    final EditText serie = content.findViewById(R.id.edt_dialog_profile_lieblings_serie);
                    final EditText buch = content.findViewById(R.id.edt_dialog_profile_lieblings_buch);
                    final EditText computerspiel = content.findViewById(R.id.edt_dialog_profile_lieblings_spiel);
                    final EditText reiseziel = content.findViewById(R.id.edt_dialog_profile_lieblings_reise);
                    final EditText drink = content.findViewById(R.id.edt_dialog_profile_lieblings_drink);
                    final EditText musik = content.findViewById(R.id.edt_dialog_profile_lieblings_musik);
                    final EditText sport = content.findViewById(R.id.edt_dialog_profile_lieblings_sport);

                    dialog.setView(content);
                    dialog.setNegativeButton("abbrechen",null);
                    dialog.setPositiveButton("speichern", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Nothing is sent before the load below has filled and shown the form.
                            if (layout.getVisibility() != View.VISIBLE) return;
                            // A separate request to the same path as the load below; the extra
                            // "action" parameter set to "save" is what separates it from the plain
                            // load.
                            ServerConnection update = new ServerConnection(getActivity());
                            update.setPath("/android/profileedit/quest");
                            update.addParam("action","save");
                            // Ten q_ parameters and ten l_ parameters follow, each taken from the
                            // current text of the field that the load filled from "quest" or
                            // "lieb".
                            update.addParam("q_beziehung",beziehung.getText().toString());
                            update.addParam("q_date",date.getText().toString());
                            update.addParam("q_eifersuechtig",eifersuechtig.getText().toString());
                            update.addParam("q_erfindung",erfindung.getText().toString());
                            update.addParam("q_liebe1blick",liebe1blick.getText().toString());
                            update.addParam("q_leben_risk",lebRisk.getText().toString());
                            update.addParam("q_neg_eigens",negEigens.getText().toString());
                            update.addParam("q_stolz",stolz.getText().toString());
                            update.addParam("q_treu",treu.getText().toString());
                            update.addParam("q_traumpartner",traumpartner.getText().toString());
                            update.addParam("l_buch",buch.getText().toString());
                            update.addParam("l_computerspiel",computerspiel.getText().toString());
                            update.addParam("l_drink",drink.getText().toString());
                            update.addParam("l_essen",essen.getText().toString());
                            update.addParam("l_farbe",farbe.getText().toString());
                            update.addParam("l_film",film.getText().toString());
                            update.addParam("l_musik",musik.getText().toString());
                            update.addParam("l_reiseziel",reiseziel.getText().toString());
                            update.addParam("l_serie",serie.getText().toString());
                            update.addParam("l_sport",sport.getText().toString());
                            update.showProgressMessage("speichere Profildaten...");
                            // Any reply, whatever its what value, triggers the reload below; the
                            // result is only logged, not checked.
                            update.setHandler(new Handler(Looper.getMainLooper()){
                                @Override
                                public void handleMessage(Message msg) {
                                    Log.e("ProfileQuestionsFragme",msg.obj.toString());
                                    // A reply can arrive after the fragment has left its activity,
                                    // and the fragment manager would then be unusable.
                                    if (getActivity() == null) return;
                                    // detach and re-attach the fragment to reload its content
                                    ProfileQuestionsFragment.this.getFragmentManager().beginTransaction().detach(ProfileQuestionsFragment.this).attach(ProfileQuestionsFragment.this).commit();

                                }
                            });
                            // Runs only from the positive button; the negative button passes a
                            // null listener, so cancelling just closes the dialog.
                            update.execute();
                        }
                    });
                    AlertDialog mdialog = dialog.create();
                    mdialog.show();

                    // The current answers are requested after the dialog is shown, so the progress
                    // bar is visible while the request is pending.
                    ServerConnection load = new ServerConnection(getActivity());
                    load.setPath("/android/profileedit/quest");
                    load.setHandler(new Handler(Looper.getMainLooper()){
                        @Override
                        public void handleMessage(final Message msg) {
                            if (getActivity() == null) return;
                            // This handler already runs on the main looper, so runOnUiThread
                            // executes the runnable at once.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Progress is hidden for every reply, but the form is shown
                                    // only once every field has been loaded.
                                    progressBar.setVisibility(View.GONE);
                                    // Fields are set in order, and the first missing key stops the
                                    // rest and leaves the form hidden.
                                    if (msg.what == 1) {
                                        try {
                                            JSONObject response = (JSONObject) msg.obj;
                                            // Keys are read by fixed name, unlike showQuestions
                                            // which lists whatever keys arrive; for example a
                                            // reply whose "lieb" lacks "serie" fills farbe, essen
                                            // and film and leaves serie through sport empty.
                                            JSONObject quest = response.getJSONObject("quest");
                                            date.setText(quest.getString("date"));
                                            traumpartner.setText(quest.getString("traumpartner"));
                                            beziehung.setText(quest.getString("beziehung"));
                                            negEigens.setText(quest.getString("neg_eigens"));
                                            treu.setText(quest.getString("treu"));
                                            lebRisk.setText(quest.getString("leben_risk"));
                                            erfindung.setText(quest.getString("erfindung"));
                                            liebe1blick.setText(quest.getString("liebe1blick"));
                                            eifersuechtig.setText(quest.getString("eifersuechtig"));
                                            stolz.setText(quest.getString("stolz"));

                                            JSONObject lieb = response.getJSONObject("lieb");
                                            farbe.setText(lieb.getString("farbe"));
                                            essen.setText(lieb.getString("essen"));
                                            film.setText(lieb.getString("film"));
                                            serie.setText(lieb.getString("serie"));
                                            buch.setText(lieb.getString("buch"));
                                            computerspiel.setText(lieb.getString("computerspiel"));
                                            reiseziel.setText(lieb.getString("reiseziel"));
                                            drink.setText(lieb.getString("drink"));
                                            musik.setText(lieb.getString("musik"));
                                            sport.setText(lieb.getString("sport"));
                                            layout.setVisibility(View.VISIBLE);
                                        } catch (JSONException e) {
                                            // The exception is only printed; the dialog stays open
                                            // with the form hidden, so the save button does
                                            // nothing.
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    });
                    load.execute();
                }
            });

        }else{
            editIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with RuntimeException so a host that cannot receive callbacks is detected
        // when the fragment attaches.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_profile_questions, container, false);
        // The three views must be found before loadProfile, which uses loadingBar and editIcon
        // right away.
        listView = v.findViewById(R.id.lvProfileQuestions);
        editIcon = v.findViewById(R.id.ivProfileEdit);
        loadingBar = v.findViewById(R.id.pbProfileImageLoader);
        // Called on each view creation, so the detach and attach after a save runs this again and
        // reloads the list.
        loadProfile();

        return v;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Row model for the list: label only means a section header, label and answer means an answer
     * row, and both null means a spacer.
     */
    class QuestionItem{
        String label;
        String answer;
    }

    /**
     * Passes resource id 0 to ArrayAdapter because getView inflates its own row layout and never
     * uses the default one.
     */
    class AnswerAdapter extends ArrayAdapter<QuestionItem> {
        ArrayList<QuestionItem> items;
        /**
         * Keeps the same list handed to the superclass, so getCount and getItem read the same
         * rows.
         */
        public AnswerAdapter(Context context, ArrayList<QuestionItem> rows) {
            super(context, 0, rows);
            items = rows;
        }

        public int getCount(){
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            QuestionItem item = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // A recycled view from the ListView is reused and only its texts are replaced; a
                // new row view is inflated only when none is offered.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.profile_listitem_question_answer, parent, false);
            }
            // Lookup view for data population
            TextView tvQuestion = convertView.findViewById(R.id.tvQuestion);
            TextView tvAnswer = convertView.findViewById(R.id.tvAnswer);

            // Populate the data into the template view using the data object
            tvQuestion.setText(item.label);
            // The answer is converted from HTML to styled text; header and spacer rows pass a null
            // answer here.
            tvAnswer.setText(HtmlHelper.htmlToSpanned(item.answer));

            // Return the completed view to render on screen
            return convertView;
        }

    }



}
