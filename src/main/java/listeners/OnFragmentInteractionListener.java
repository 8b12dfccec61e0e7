package listeners;

/**
 * Implemented by the activity that hosts the app's fragments; they check for it in onAttach.
 * Nothing is called on it.
 */
public interface OnFragmentInteractionListener {
}
