/*
 * An empty Fragment subclass with no views, state or lifecycle overrides.
 */
package app.chat2;

import androidx.fragment.app.Fragment;

public class StreamFragment extends Fragment {
}
