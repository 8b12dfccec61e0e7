/*
 * Placeholder screen that only inflates a fixed layout. newInstance packs two strings into the
 * argument bundle, and onAttach rejects any host that does not implement
 * OnFragmentInteractionListener.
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

/**
 * Ein Fragment das nachricht: Nicht implementiert!
 */
public class NotImplementedFragment extends Fragment implements OnFragmentInteractionListener {
    /**
     * Bundle keys for the two strings passed to newInstance.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private OnFragmentInteractionListener mListener;

    public NotImplementedFragment() {
        // Required empty public constructor
    }


    /**
     * The strings travel in the argument Bundle, so they survive recreation by the fragment
     * manager.
     */
    public static NotImplementedFragment newInstance(String param1, String param2) {
        NotImplementedFragment fragment = new NotImplementedFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener causes a RuntimeException at attach time.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_not_implemented_yet, container, false);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }
}
