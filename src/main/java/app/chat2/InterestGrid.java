/*
 * Parses category and interest JSON into Interest entries and builds a layout with one tappable
 * tile per interest. load() walks the categories first and keeps them as their own entries in
 * categoryItems, then walks the interests, giving each one its category's name. buildView()
 * inflates item_interest for every entry in interestItems, picks an icon from the category id and
 * marks each tile with the interest name as tag and the interest id as view id. The click listener
 * has to be set before buildView(), since tiles already built don't get it.
 */
package app.chat2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import de.valvodex.app.R;

import app.view.InterestLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InterestGrid {

    private Context context;
    private View.OnClickListener clickListener = null;
    /**
     * Drawables for category ids "1" to "12" used by buildView; ids "3", "8" and "9" all map to
     * the same clock drawable.
     */
    private int iconMusic = R.drawable.ic_inter_music;
    private int iconMovie = R.drawable.ic_inter_movie;
    private int iconClock = R.drawable.ic_clock;
    private int iconSport = R.drawable.ic_inter_sport3;
    private int iconTrip = R.drawable.ic_inter_trip;
    private int iconWork = R.drawable.ic_inter_work;
    private int iconGames = R.drawable.ic_inter_games;

    private int iconClockB = R.drawable.ic_clock;
    private int iconClockC = R.drawable.ic_clock;

    private int iconLunch = R.drawable.ic_inter_lunch;
    private int iconOther = R.drawable.ic_inter_other;
    private int iconFetish = R.drawable.ic_inter_fetish;


    /**
     * Category id to name; loading the same id again overwrites its name.
     */
    private HashMap<String, String> categoryNames = new HashMap<>();
    private List<Interest> interestItems = new ArrayList<>();
    /**
     * One entry per category, with interestId equal to categoryId and an empty categoryName.
     */
    public List<Interest> categoryItems = new ArrayList<>();

    /**
     * Returns null for a category id that load() hasn't seen.
     */
    private String lookupCategory(String id) {
        return this.categoryNames.get(id);
    }

    public void setItemClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public InterestGrid(Context context) {
        this.context = context;
    }

    /**
     * Expects categories as {categoryId: name} and interests as {categoryId: {interestId: name}}.
     * A missing name or a category value that isn't an object throws JSONException part way,
     * leaving the entries added so far. Each call appends, so loading twice duplicates entries.
     */
    public void load(JSONObject categories, JSONObject interests) throws JSONException{

        Iterator<String> categoryKeyIter = categories.keys();
        while (categoryKeyIter.hasNext()) {
            String key = categoryKeyIter.next();
            // Fills the name map that lookupCategory reads for the interests below.
            this.categoryNames.put(key, categories.getString(key));

            Interest interest = new Interest(this.context);
            interest.categoryId = key;
            interest.interestId = key;
            interest.categoryName = "";
            interest.interestName = categories.getString(key);
            this.categoryItems.add(interest);
        }

        // Interests whose category id isn't among the categories get a null categoryName.
        Iterator<String> categoryIds = interests.keys();
        while(categoryIds.hasNext()) {
            String categoryId = categoryIds.next();
            JSONObject jsonObject = interests.getJSONObject(categoryId);
            Iterator<String> interestIds = jsonObject.keys();
            while(interestIds.hasNext()) {
                String interestId = interestIds.next();
                String interestName = jsonObject.getString(interestId);

                Interest interest = new Interest(this.context);
                interest.interestName = interestName;
                interest.categoryName = this.lookupCategory(categoryId);
                interest.categoryId = categoryId;
                interest.interestId = interestId;
                this.interestItems.add(interest);
            }
        }

    }

    public View buildView() {
        ViewGroup viewGroup = new InterestLayout(this.context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        viewGroup.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

        for (int i = 0; i < interestItems.size(); i++) {
            Interest interest = interestItems.get(i);

            View view = inflater.inflate(R.layout.item_interest, null);
            TextView nameText = view.findViewById(R.id.tv_interitem);
            nameText.setText(interest.interestName);

            ImageView icon = view.findViewById(R.id.iv_interitem);
            // Ids outside "1" to "12" set no image here.
            switch (interest.categoryId) {
                case "1":
                    icon.setImageResource(iconMusic);
                    break;
                case "2":
                    icon.setImageResource(iconMovie);
                    break;
                case "3":
                    icon.setImageResource(iconClock);
                    break;
                case "4":
                    icon.setImageResource(iconSport);
                    break;
                case "5":
                    icon.setImageResource(iconTrip);
                    break;
                case "6":
                    icon.setImageResource(iconWork);
                    break;
                case "7":
                    icon.setImageResource(iconGames);
                    break;
                case "8":
                    icon.setImageResource(iconClockB);
                    break;
                case "9":
                    icon.setImageResource(iconClockC);
                    break;
                case "10":
                    icon.setImageResource(iconLunch);
                    break;
                case "11":
                    icon.setImageResource(iconOther);
                    break;
                case "12":
                    icon.setImageResource(iconFetish);
                    break;

            }

            // Every tile gets the same listener, which tells tiles apart by the view id and tag
            // set below.
            if (this.clickListener != null) {
                view.setOnClickListener(this.clickListener);
            }

            view.setTag(interest.interestName);
            // The interest id must be a decimal integer or parseInt throws NumberFormatException;
            // "17" becomes view id 17.
            view.setId(Integer.parseInt(interest.interestId));


            viewGroup.addView(view);
        }

        return viewGroup;
    }

}
