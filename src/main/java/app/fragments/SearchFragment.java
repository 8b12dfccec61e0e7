/*
 * Shows the profile search form, saves its choices and opens the results list. onViewCreated binds
 * the form's spinners and checkboxes by looking them up through the activity, fills them, wires
 * the search button and then restores earlier choices from prefs. onCreate can jump straight to
 * the results when a stored flag marks a search as set.
 */
package app.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.net.ServerConnection;
import app.chat2.LocationHelper;
import app.chat2.SearchFormHelper;
import listeners.OnFragmentInteractionListener;

import de.valvodex.app.R;
import de.valvodex.app.SearchResultsFragment;

/**
 * {@link Fragment} subclass.
 *
 */
public class SearchFragment extends Fragment {

	private OnFragmentInteractionListener listener;
	/**
	 * Static, so every instance shares it, and each onViewCreated replaces it. The button listener
	 * reads it at click time and so acts on the form bound last.
	 */
	private static SearchFormHelper searchForm;
	/**
	 * Created in onCreate and used in onViewCreated to restore and save the search values.
	 */
	private ServerConnection prefs;


	public SearchFragment() {
	}


	public static SearchFragment newInstance(String param1, String param2) {
		SearchFragment fragment = new SearchFragment();
		Bundle args = new Bundle();
		args.putString("param1", param1);
		args.putString("param2", param2);
		fragment.setArguments(args);
		return fragment;
	}

	private void openResults() {
		SearchResultsFragment fragment = SearchResultsFragment.newInstance(2, "normal");
		// Replacing fragment_main and adding to the back stack lets Back return to this form.
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main, fragment).addToBackStack(null).commit();
	}

	private void submitSearch() {
		searchForm.saveToPrefs(prefs);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		searchForm = new SearchFormHelper(getActivity());
		searchForm.genderSpinner = (Spinner) getActivity().findViewById(R.id.spn_searchGender);
		searchForm.ageFromSpinner = (Spinner) getActivity().findViewById(R.id.spn_searchAgeFrom);
		searchForm.ageToSpinner = (Spinner) getActivity().findViewById(R.id.spn_searchAgeUntil);
		searchForm.distanceSpinner = (Spinner) getActivity().findViewById(R.id.spn_searchDistance);
		searchForm.singleSpinner = (Spinner) getActivity().findViewById(R.id.spn_searchSingle);
		searchForm.smokeSpinner = (Spinner) getActivity().findViewById(R.id.spn_searchSmoker);
		searchForm.hairSpinner = (Spinner) getActivity().findViewById(R.id.spn_searchHairlen);
		searchForm.kidsSpinner = (Spinner) getActivity().findViewById(R.id.spn_searchChilds);
		searchForm.statureSpinner = (Spinner) getActivity().findViewById(R.id.spn_searchStature);
		searchForm.onlyPicCheckBox = (CheckBox) getActivity().findViewById(R.id.chk_searchPicture);
		searchForm.onlyNoFakeCheckBox = (CheckBox) getActivity().findViewById(R.id.chk_searchNofake);

		searchForm.populateSpinners();

		getActivity().findViewById(R.id.btnSearchDo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("SearchFragment", "Selected: '" + searchForm.distanceSpinner.getSelectedItem().toString() + "'");

				// A distance entry of a single space counts as not chosen. The selected row shows
				// an error in red, and nothing is saved or opened.
				if (searchForm.distanceSpinner.getSelectedItem().toString().equals(" ")) {
					TextView errorText = (TextView) searchForm.distanceSpinner.getSelectedView();
					errorText.setError("Distanz nicht angegeben.");
					errorText.setTextColor(Color.RED);
				} else {
					submitSearch();
					openResults();
				}
			}
		});

		// Runs after populateSpinners, so the stored choices are applied to spinners that already
		// have entries.
		searchForm.restoreFromPrefs(prefs);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnFragmentInteractionListener) {
			listener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		prefs = new ServerConnection(getContext());
		// A nonzero "local_searchval_nored" suppresses the jump to the results, even when
		// "local_searchval_set" is 1.
		int noRedirect = prefs.getInt("local_searchval_nored", 0);
		// ausgewählte suche anzeigen
		boolean fast = (prefs.getInt("local_searchval_set", 0) == 1);
		// Recreated, the form finds the results it opened restored on the back stack.
		if (fast && noRedirect == 0 && savedInstanceState == null) {
			openResults();
		}
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			String mParam1 = getArguments().getString("param1");
			String mParam2 = getArguments().getString("param2");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LocationHelper locationHelper = new LocationHelper(getContext());
		locationHelper.setActivity(getActivity());
		locationHelper.startLocationCheck();
		getActivity().setTitle("Profilsuche");
		return inflater.inflate(R.layout.fragment_search, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
