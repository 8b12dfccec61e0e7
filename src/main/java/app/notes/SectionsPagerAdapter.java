/*
 * Supplies the two note pages, page 0 for section 1 and page 1 for section 2, each titled from
 * TAB_TITLES by position.
 */
package app.notes;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import de.valvodex.app.R;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private static final int[] TAB_TITLES = new int[]{R.string.tab_widget_valvodex, R.string.tab_widget_local};
    private final Context mContext;

    /**
     * Copied into each NotesFragment as getItem creates it, so a later change does not reach
     * fragments already created.
     */
    public int appWidgetId;


    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        Log.w("SectionsPagerAdapter", "getItem() "+position);
        NotesFragment frag = NotesFragment.newInstance(position+1);
        frag.appWidgetId = appWidgetId;
        return frag;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    /**
     * Must stay equal to TAB_TITLES.length, since getPageTitle indexes that array by position.
     */
    @Override
    public int getCount() {
        // Show 2 total pages.
        return 2;
    }
}
