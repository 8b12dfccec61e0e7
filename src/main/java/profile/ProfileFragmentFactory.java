/*
 * Maps a profile tab name to a new fragment set up with the profile's user id. A null id gives
 * MainFragment, each known name gives its fragment with the id stored in that class's profileId or
 * userId field, and any other name gives NotImplementedFragment with two empty strings.
 */
package profile;

import androidx.fragment.app.Fragment;

import app.fragments.MainFragment;
import app.fragments.NotImplementedFragment;

public class ProfileFragmentFactory extends Fragment {
    static public Fragment createFragment(String name, String userId) {
        if (userId == null) {
            return new MainFragment();
        }
        // name must not be null, since switching on a null String throws NullPointerException;
        // matching is exact and case-sensitive.
        switch (name) {
            case "overview":
                ProfileMainFragment fmain = new ProfileMainFragment();
                fmain.profileId = userId;
                return fmain;
            case "data":
                ProfileDataFragment fdata = new ProfileDataFragment();
                fdata.profileId = userId;
                return fdata;
            case "pin":
                ProfilePinwallFragment fpin = new ProfilePinwallFragment();
                fpin.userId = userId;
                return fpin;
            case "quest":
                ProfileQuestionsFragment fquest = new ProfileQuestionsFragment();
                fquest.userId = userId;
                return fquest;
            case "more":
                ProfileMoreFragment fmore = new ProfileMoreFragment();
                fmore.profileId = userId;
                return fmore;
            case "compare":
                CompareFragment fcomp = new CompareFragment();
                fcomp.profileId = userId;
                return fcomp;
        }
        return NotImplementedFragment.newInstance("", "");
    }
}
