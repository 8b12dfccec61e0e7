/*
 * Shows a JSONArray of postal-code entries in a list. Each row is a freshly inflated simple_list
 * layout whose TextView joins "plz" and "geo_ort"; for example plz "12345" and geo_ort "Sample"
 * show "12345 Sample". The count and the items come from the array, not from ArrayAdapter's own
 * list, which stays empty.
 */
package app.chat2;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.valvodex.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityZipAdapter extends ArrayAdapter {

    Context context;
    JSONArray items;

    public CityZipAdapter(Context context, JSONArray items) {
        super(context, R.layout.simple_list);
        this.items = items;
        this.context = context;
    }

    @Override
    public JSONObject getItem(int position) {
        try {
            // Returns null when the position is out of range or the entry is not an object.
            return items.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Log.i("CityZipAdapter", "getView "+position);

        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.simple_list, parent, false);

        TextView tv = rowView.findViewById(R.id.tv_simple_list);

        try {
            JSONObject obj = items.getJSONObject(position);

            // A missing key throws JSONException, which is logged and leaves the text as inflated.
            tv.setText(obj.getString("plz")+" "+obj.getString("geo_ort"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rowView;
    }
}
