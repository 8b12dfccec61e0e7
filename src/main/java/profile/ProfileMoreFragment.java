package profile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.chat2.HtmlHelper;
import app.net.ServerConnection;

import de.valvodex.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "more" tab of a profile: the title/value entries of /android/profiledata/more/<id>, shown
 * like the data tab but without editing. A value is HTML.
 */
public class ProfileMoreFragment extends Fragment {

    public String profileId;
    private ListView list;
    private ProgressBar loader;

    private Handler responseHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            // Only what == 1 is handled; any other reply leaves the loader visible. The request
            // calls this on its own thread, so the views are set on the UI thread.
            if (inputMessage.what == 1 && getActivity() != null) {
                final JSONObject response = (JSONObject) inputMessage.obj;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showEntries(response);
                    }
                });
            }
        }
    };

    /**
     * A missing "title" or "value" ends parsing, and the entries read so far are shown.
     */
    private void showEntries(JSONObject response) {
        loader.setVisibility(View.GONE);
        List<Map<String, String>> entries = new ArrayList<>();
        try {
            JSONArray arr = response.getJSONArray("data");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                Map<String, String> entry = new HashMap<>();
                entry.put("title", obj.getString("title"));
                entry.put("value", obj.getString("value"));
                entries.add(entry);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        list.setAdapter(new SimpleAdapter(getContext(), entries, R.layout.profile_listitem_question_answer,
                new String[]{"title", "value"}, new int[]{R.id.tvQuestion, R.id.tvAnswer}) {
            @Override
            public void setViewText(TextView v, String text) {
                if (v.getId() == R.id.tvAnswer) {
                    v.setText(HtmlHelper.htmlToSpanned(text));
                } else {
                    v.setText(text);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_data, container, false);
        list = view.findViewById(R.id.lvProfileData);
        loader = view.findViewById(R.id.pbProfileImageLoader);
        loader.setVisibility(View.VISIBLE);
        view.findViewById(R.id.ivProfileEdit).setVisibility(View.GONE);

        ServerConnection req = new ServerConnection(getActivity());
        req.setPath("/android/profiledata/more/" + profileId);
        req.setHandler(responseHandler);
        req.execute();
        return view;
    }
}
