/*
 * Shows Profile entries as list rows with nickname, a date line, a round avatar loaded from its
 * URL and a status icon. Each row keeps a ProfileViewHolder in its tag, so the child lookups
 * happen only when a row is first inflated. The row count and contents come from the list passed
 * to the constructor, not from ArrayAdapter's own storage.
 */
package app.chat2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.valvodex.app.R;
import de.hdodenhof.circleimageview.CircleImageView;

import app.net.ImageLoader;

import java.util.ArrayList;

public class ProfileAdapter extends ArrayAdapter<Profile> {

    private ArrayList<Profile> data = new ArrayList<>();

    private final LayoutInflater inflater;
    private Context context;

    public ProfileAdapter(Context context, ArrayList<Profile> data) {
        // Resource 0 and no items, because getCount and getView are overridden to use data
        // instead.
        super(context, 0);
        inflater = LayoutInflater.from(context);
        this.context = context;
        // Keeps the caller's list object itself, so later changes to it are what the next redraw
        // shows.
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Holds the four child views of one listitem_profile row.
     */
    public class ProfileViewHolder {
        private final TextView nickText;
        private final TextView detailText;
        private final CircleImageView avatar;
        private final ImageView checkedIcon;

        public ProfileViewHolder(View view) {
            view.getContext();
            this.nickText = view.findViewById(R.id.tvProfileselectorNick);
            this.detailText = view.findViewById(R.id.tvProfileselectorDetail);
            this.avatar = view.findViewById(R.id.ivProfileselectorImage);
            this.checkedIcon = view.findViewById(R.id.ivProfileselectorChecked);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProfileViewHolder vh;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_profile, parent, false);
            vh = new ProfileViewHolder(convertView);
            convertView.setTag(vh);
        } else {
            // Recycled rows come from this adapter, which sets a holder as tag on each row it
            // inflates.
            vh = (ProfileViewHolder) convertView.getTag();
        }

        Profile item = data.get(position);

        vh.nickText.setText(item.nick);
        // The detail line shows the date in birthDate (the member lists put the last action there),
        // empty when there is none.
        vh.detailText.setText(item.birthDate == null ? "" : DateFormatter.formatDateTime(item.birthDate));
        // A new loader for each bound row; it fills the avatar from avatarUrl.
        ImageLoader il = new ImageLoader(this.context);

        il.load(item.avatarUrl, vh.avatar);

        // Hidden profiles lose the icon; visible ones get a blue tint with alpha 100 when online
        // and a light grey with alpha 230 when offline.
        if (item.visible) {
            vh.checkedIcon.setVisibility(View.VISIBLE);
            if (item.online) {
                vh.checkedIcon.setColorFilter(Color.argb(100, 100, 100, 255));
            } else {
                vh.checkedIcon.setColorFilter(Color.argb(230, 230, 230, 230));
            }
        } else {
            vh.checkedIcon.setVisibility(View.GONE);
        }

        return convertView;
    }


}
