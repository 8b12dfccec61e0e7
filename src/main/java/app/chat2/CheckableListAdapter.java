/*
 * A plain ArrayAdapter of option strings that adds nothing to its base class. Its constructor
 * passes the context, row layout and list straight through.
 */
package app.chat2;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The options of a multi-choice field. MultiSelectSpinner copies their texts and shows them in
 * its own check list dialog.
 */
public class CheckableListAdapter extends ArrayAdapter<String> {

    public CheckableListAdapter(Context context, int resource, List<String> options) {
        super(context, resource, options);
    }
}
