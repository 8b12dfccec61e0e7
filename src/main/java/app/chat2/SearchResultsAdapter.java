/*
 * Shows search results in a RecyclerView, one inflated fragment_searchresults view per Profile.
 * Binding chooses between a message row, whose text depends on the profile's headerType, and a
 * profile card with nick, age, place, distance and a photo fetched through the ImageLoader. A
 * header whose userId is "HIDDEN" stays in the list as an invisible placeholder that ignores
 * clicks. Every other bound row passes clicks to the ResultInteractionListener with its current
 * Profile.
 */
package app.chat2;

import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.listeners.ResultInteractionListener;
import app.net.ImageLoader;
import profile.Profile;

import de.valvodex.app.R;

import java.util.List;
import java.util.Objects;

/**
 * Binds the list as passed; it is not copied, so changes to it need a notify call. Entries with
 * isHeader set become short 70dp message rows instead of 180dp photo cards.
 */
public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ResultViewHolder> {
    private final List<Profile> items;
    private final ResultInteractionListener listener;

    /**
     * Looks up the card's views once by id; holders are reused, so every bind must reset each view
     * it may have changed.
     */
    public class ResultViewHolder extends RecyclerView.ViewHolder{
        public final View itemView;
        public final TextView nickView;
        public final ImageView photoView;
        public final TextView cityView;
        public final RelativeLayout profileLayout;
        /**
         * Reassigned on every bind; the click listener reads it when the click happens, so it
         * always sees the profile now shown.
         */
        public Profile profile;
        public final ProgressBar progressBar;

        public ResultViewHolder(final View v) {
            super(v);
            itemView = v;
            photoView = v.findViewById(R.id.ivSearchProfile);
            cityView = v.findViewById(R.id.tvSearchCity);
            nickView = v.findViewById(R.id.tvSearchNick);
            progressBar  = v.findViewById(R.id.pbSearch);
            profileLayout = v.findViewById(R.id.laySearchProfile);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + nickView.getText() + "'";
        }
    }

    public SearchResultsAdapter(List<Profile> items, final ResultInteractionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_searchresults, parent, false);
        return new ResultViewHolder(view);
    }

    /**
     * Must be set through setImageLoader before any entry without isHeader is bound, or binding throws
     * NullPointerException with "imageloader not set!!".
     */
    private ImageLoader imageLoader;

    public void setImageLoader(ImageLoader loader) {
        imageLoader = loader;
    }

    @Override
    public void onBindViewHolder(final ResultViewHolder holder, int position) {
        holder.profile =  items.get(position);
        // The cast requires profileLayout to sit in a FrameLayout; margins of 4dp are applied on
        // every bind, and height is set in each branch below.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)holder.profileLayout.getLayoutParams();
        int margin = SyncScheduler.dpToPx(holder.profileLayout.getContext(), 4);
        lp.setMargins(margin, margin,margin, margin);
        // Shown again when a holder that was a hidden row is reused.
        holder.profileLayout.setVisibility(View.VISIBLE);
        if (holder.profile.isHeader) {
            lp.height = SyncScheduler.dpToPx(holder.profileLayout.getContext(), 70);
            holder.photoView.setVisibility(View.GONE);
            if ("HIDDEN".equals(holder.profile.userId)) {
                holder.nickView.setText("");
                holder.profileLayout.setVisibility(View.INVISIBLE);
            } else {
                holder.cityView.setGravity(Gravity.CENTER_HORIZONTAL);
                holder.nickView.setGravity(Gravity.CENTER_HORIZONTAL);
                // Three headerType values have fixed texts; any other value sets no text here, and
                // a null headerType throws NullPointerException.
                if (holder.profile.headerType.equals("wdmk")) {
                    holder.nickView.setText("Weiter spielen");
                    holder.cityView.setText("");
                } else if (holder.profile.headerType.equals("interest")) {
                    holder.nickView.setText("Keine Übereinstimmungen gefunden.");
                    holder.cityView.setText("Interessen bearbeiten");
                } else if (holder.profile.headerType.equals("normal")) {
                    holder.nickView.setText("Keine Profile zu deinen Suchparametern gefunden.");
                    holder.cityView.setText("Suchkriterien ändern");
                }
            }
            holder.progressBar.setVisibility(View.GONE);
        }
        else {
            holder.cityView.setGravity(Gravity.START);
            holder.nickView.setGravity(Gravity.START);
            lp.height = SyncScheduler.dpToPx(holder.profileLayout.getContext(), 180);
            holder.photoView.setVisibility(View.VISIBLE);
            // Built as "nick, age", e.g. "sun, 30", and the city line as "place (distance)", both
            // passed through HtmlHelper.htmlToSpanned.
            holder.nickView.setText(HtmlHelper.htmlToSpanned(holder.profile.nick + ", " + holder.profile.age));
            holder.cityView.setText(HtmlHelper.htmlToSpanned(holder.profile.location + " (" + holder.profile.distance + ")"));
            holder.progressBar.setVisibility(View.GONE);
            Objects.requireNonNull(imageLoader, "imageloader not set!!");
            imageLoader.load(holder.profile.picSrc, holder.photoView);
        }
        // A fresh listener on each bind; clicks are ignored when no listener was given or the
        // userId is "HIDDEN".
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    Log.w("SearchResultsViewAdaptr", "Clicked: "+holder.profile.userId);
                    String id = holder.profile.userId;
                    if (null != id && id.equals("HIDDEN"))
                    {
                        // disabled
                    }
                    else
                        listener.onProfileSelected(holder.profile);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
