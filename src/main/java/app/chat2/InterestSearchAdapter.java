/*
 * Shows Interest entries as search result rows, each with category name, interest name and a
 * category icon. getCount and getView read the list object passed to the constructor directly.
 */
package app.chat2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.valvodex.app.R;

import java.util.List;

public class InterestSearchAdapter extends ArrayAdapter<Interest> {

    private Context context;

    /**
     * Same category-id to drawable mapping as InterestGrid, with "3", "8" and "9" sharing the
     * clock drawable.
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

    private List<Interest> items;


    public InterestSearchAdapter(Context context, List<Interest> items) {
        // getView is overridden and inflates item_interest_searchresult, so rows don't use the
        // layout passed here.
        super(context, R.layout.item_interest, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Reuses a recycled row when one is given and inflates a new one otherwise.
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.item_interest_searchresult, parent, false);
        }

        Interest interest = this.items.get(position);

        TextView catTextView = view.findViewById(R.id.tvCategory);
        catTextView.setText(interest.categoryName);
        TextView intTextView = view.findViewById(R.id.tvInterest);
        intTextView.setText(interest.interestName);


        ImageView icon = view.findViewById(R.id.ivCategory);
        // Chooses the icon from categoryId; the texts above are set on every call.
        switch (interest.categoryId) {
            // A "+" category id shows the platform's add icon instead of a category drawable.
            case "+":
                icon.setImageResource(android.R.drawable.ic_input_add);
                break;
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
            // Other ids set no image.
            default:
                break;

        }

        return view;
    }
}
