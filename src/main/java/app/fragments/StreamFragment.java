/*
 * Hosts a three-tab post stream in a ViewPager and resumes an unfinished post dialog. onCreateView
 * builds a list of key/title pairs and hands it to the inner StreamPagerAdapter, whose getItem
 * turns each key into a page through ProfileTabFactory, then links the TabLayout to the pager.
 * onResume reads values kept in ServerConnection's string and boolean store. A saved
 * "temporaryPostMessage" reopens the share dialog with that text. When "makePicture" is set, a
 * true "pictureMaked" loads a photo preview into the dialog. Each value is reset once it has been
 * handled, so the dialog or preview is not repeated.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import de.valvodex.app.CameraIntentActivity;
import de.valvodex.app.R;

import app.chat2.PostDialogs;

import listeners.OnFragmentInteractionListener;

import util.KeyValuePair;

import profile.ProfileTabFactory;

import java.util.ArrayList;
import java.util.List;

import app.net.ServerConnection;

public class StreamFragment extends Fragment implements OnFragmentInteractionListener {

    private OnFragmentInteractionListener listener;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private List<KeyValuePair<String, String>> tabs;
    /**
     * Built anew in each onCreateView with the child fragment manager.
     */
    StreamPagerAdapter pagerAdapter;

    public StreamFragment() { // required
    }

    public static StreamFragment newInstance(String user_id) {
        StreamFragment fragment = new StreamFragment();
        Bundle args = new Bundle();
        args.putString("user_id", user_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        Log.e("StreamFragment", "onResume");

        // Reading the message and then writing null consumes it, so the share dialog reopens only
        // on the first resume after the message was stored.
        final ServerConnection connection = new ServerConnection(getActivity());
        String value = connection.getString("temporaryPostMessage", null);
        connection.putString("temporaryPostMessage", null);

        if (value != null) {
            // The same "stream" source and -1 id are sent as extras with the camera intent below.
            PostDialogs.showShareDialog(getActivity(), getLayoutInflater(),
                "stream", -1, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        Log.d("StreamFragment", msg.toString());
                        // When the dialog reports back, the pager is asked to redraw.
                        viewPager.invalidate();
                    }
                });

            // The dialog reports a photo request through this handler with what == 1; other codes
            // only reach the base handler.
            PostDialogs.setPictureHandler(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        // Set before the camera starts, so a later onResume of this fragment knows
                        // that a picture was requested.
                        connection.putBoolean("makePicture", true);
                        Intent cameraIntent = new Intent(getContext(), CameraIntentActivity.class);
                        cameraIntent.putExtra("source", "stream");
                        cameraIntent.putExtra("id", -1);
                        startActivity(cameraIntent);
                    }
                    super.handleMessage(msg);
                }
            });
            // The stored text is put back into the dialog after it has been opened above.
            PostDialogs.setMessageText(value);
        }

        // Checked even when no message was stored, since the camera request is tracked separately
        // from the message.
        boolean makePicture = connection.getBoolean("makePicture", false);
        if (makePicture) {
            Log.e("StreamFragment", "Picture request was set");
            boolean pictureTaken = connection.getBoolean("pictureMaked", false);
            if (pictureTaken) {
                Log.e("StreamFragment", "Picture was made");
                // The preview is loaded on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PostDialogs.loadPhotoPreview();
                    }
                });
                // Reset so that the same photo is not previewed again on the next resume.
                connection.putBoolean("pictureMaked", false);
            }
            // Cleared whether or not a picture was taken, so a request that ended without a photo
            // does not carry over to later resumes.
            connection.putBoolean("makePicture", false); // request was handled
        }

        // super.onResume runs only after the stored values have been handled.
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        // Lets this fragment take part in the activity's options menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stream, container, false);
        tabs = new ArrayList<>();

        AppBarLayout appBar = view.findViewById(R.id.stream_appBar);
        tabLayout = view.findViewById(R.id.stream_tabs);
        viewPager = view.findViewById(R.id.stream_viewpager);

        tabs = new ArrayList<>();

        // Each key chooses the page type in ProfileTabFactory, and each value is the visible tab
        // title; list order is tab order.
        tabs.add(new KeyValuePair<>("nearby", "Umgebung"));
        tabs.add(new KeyValuePair<>("friends", "von Freunden"));
        tabs.add(new KeyValuePair<>("my", "meine Posts"));

        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        pagerAdapter = new StreamPagerAdapter(getChildFragmentManager(), tabs);

        viewPager.invalidate();

        pagerAdapter.setTabs(tabs);
        pagerAdapter.notifyDataSetChanged();
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager creates one tab per page, titled through getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Pager adapter that maps each position in the tab list to a page fragment and a title.
     */
    public class StreamPagerAdapter extends FragmentStatePagerAdapter {
        private List<KeyValuePair<String, String>> tabs;

        public StreamPagerAdapter(FragmentManager fm, List<KeyValuePair<String, String>> tabs) {
            super(fm);
            this.tabs = tabs;
        }


        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A null entry gets the title "UNDEFINED", and getItem returns no fragment for it.
            if (tabs.get(position) != null)
                return tabs.get(position).value;
            else
                return "UNDEFINED";
        }

        @Override
        public Fragment getItem(int position) {
            if (tabs.get(position) != null) {
                KeyValuePair<String, String> keyValue = tabs.get(position);
                Log.wtf("StreamFragment", "getItem: Key: " + keyValue.key);
                // For example, position 1 holds key "friends", so the factory is asked for the
                // "friends" page.
                return ProfileTabFactory.create(keyValue.key);
            }
            else
                return null;
        }

        /**
         * Only replaces the list; the caller must call notifyDataSetChanged afterwards, as
         * onCreateView does.
         */
        public void setTabs(List<KeyValuePair<String, String>> tabs) {
            this.tabs = tabs;
        }
    }

}
