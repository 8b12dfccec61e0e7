/*
 * ArrayAdapter whose first getView call shows the prompt text instead of an item, whatever
 * position is requested. Every later call returns the normal item view.
 */
package app.chat2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class SelectPromptAdapter extends ArrayAdapter {

    private String prompt = "Please select";
    private Context context;
    private int layoutRes;
    /**
     * Set by the first getView and not reset anywhere in this class.
     */
    private boolean promptShown = false;

    public SelectPromptAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
        this.context = context;
        this.layoutRes = resource;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(promptShown) {
            return super.getView(position, convertView, parent);
        }

        promptShown = true;

        View promptView = LayoutInflater.from(context).inflate(layoutRes, parent, false);

        // The resource's root must be a TextView, or this cast throws ClassCastException.
        TextView textView = (TextView) promptView;

        textView.setText(prompt);
        return promptView;
    }
}
