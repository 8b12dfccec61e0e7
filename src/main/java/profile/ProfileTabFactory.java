/*
 * Maps a tab name to its fragment: "my", "friends" and "nearby" each get a new StreamListFragment
 * whose userId holds that same name, and any other name gets a NotImplementedFragment.
 */
package profile;

import androidx.fragment.app.Fragment;

import app.fragments.NotImplementedFragment;

public class ProfileTabFactory extends Fragment {

    public static Fragment create(String tabName) {
        // A null tabName throws NullPointerException, because switching on a String calls its
        // hashCode.
        switch (tabName) {
            case "my": {
                StreamListFragment fragment = new StreamListFragment();
                fragment.userId = "my";
                return  fragment;
            }
            case "friends": {
                StreamListFragment fragment = new StreamListFragment();
                fragment.userId = "friends";
                return  fragment;
            }
            case "nearby": {
                StreamListFragment fragment = new StreamListFragment();
                fragment.userId = "nearby";
                return  fragment;
            }
            default:
                // Unknown names fall back to a placeholder with two empty arguments instead of
                // failing.
                return NotImplementedFragment.newInstance("","");
        }
    }

}
