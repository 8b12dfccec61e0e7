package app.chat2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.valvodex.app.R;

import java.util.ArrayList;

/**
 * Each row shows a question, an answer rendered from HTML, and one of three icons for each of the
 * two match flags.
 */
public class CompareListAdapter extends ArrayAdapter<CompareItem> {


    ArrayList<CompareItem> items;

    /**
     * items is the list handed to the superclass, so getCount follows changes made to it.
     */
    public CompareListAdapter(Context context, ArrayList<CompareItem> objects) {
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
        CompareItem item = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.compare_list_item, parent, false);
        }
        // Lookup view for data population
        TextView question = convertView.findViewById(R.id.tvQuestion);
        TextView answer = convertView.findViewById(R.id.tvAnswer);
        ImageView compare1 = convertView.findViewById(R.id.ivCompare1);
        ImageView compare2 = convertView.findViewById(R.id.ivCompare2);

        // Populate the data into the template view using the data object
        question.setText(item.question);
        // The answer is parsed as HTML; the question is shown as plain text.
        answer.setText(HtmlHelper.htmlToSpanned(item.answer));
        // The icon is set on every call, so a reused convertView never keeps the previous item's
        // icon. null gives not available, true a match, false no match.
        if (item.match1 == null) {
            compare1.setImageResource(R.drawable.compare_round_na);
        } else if (item.match1) {
            compare1.setImageResource(R.drawable.compare_round_match);
        } else if (!item.match1) {
            compare1.setImageResource(R.drawable.compare_round_nomatch);
        }
        // Same mapping for the second flag.
        if (item.match2 == null) {
            compare2.setImageResource(R.drawable.compare_round_na);
        } else if (item.match2) {
            compare2.setImageResource(R.drawable.compare_round_match);
        } else if (!item.match2) {
            compare2.setImageResource(R.drawable.compare_round_nomatch);
        }
        // Return the completed view to render on screen
        return convertView;
    }

}
