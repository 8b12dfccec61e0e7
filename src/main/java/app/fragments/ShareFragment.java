/*
 * Shows a static share screen. newInstance packs two strings into the argument bundle, onAttach
 * requires the host to implement OnFragmentInteractionListener, and onCreateView sets the activity
 * title and inflates the share layout.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.valvodex.app.R;

import listeners.OnFragmentInteractionListener;

public class ShareFragment extends Fragment {
    
    /**
     * Set in onAttach from the host context, after its type has been checked.
     */
    private OnFragmentInteractionListener listener;

    public ShareFragment() { // required
    }

    public static ShareFragment newInstance(String param1, String param2) {
        ShareFragment fragment = new ShareFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time with a
        // RuntimeException, not later at some cast.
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
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is set each time the view is created, so it is set again whenever this
        // fragment's view is rebuilt.
        getActivity().setTitle("Teilen");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_share, container, false);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
