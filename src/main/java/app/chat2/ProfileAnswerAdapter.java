package app.chat2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.valvodex.app.R;

import java.util.ArrayList;

/**
 * items is the list handed to the superclass, so getCount follows changes made to it.
 */
public class ProfileAnswerAdapter extends ArrayAdapter<QuestionAnswer> {
    ArrayList<QuestionAnswer> items;

    public ProfileAnswerAdapter(Context context, ArrayList<QuestionAnswer> objects) {
        super(context, 0, objects);
        items = objects;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        QuestionAnswer item = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Every field is set on each call, so a reused convertView shows no text left from an
            // earlier row.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.profile_listitem_question_answer, parent, false);
        }
        // Lookup view for data population
        TextView question = convertView.findViewById(R.id.tvQuestion);
        TextView answer = convertView.findViewById(R.id.tvAnswer);

        // Populate the data into the template view using the data object
        question.setText(item.question);
        // The answer is parsed as HTML; the question is shown as plain text.
        answer.setText(HtmlHelper.htmlToSpanned(item.answer));
        // Return the completed view to render on screen
        return convertView;
    }

}
