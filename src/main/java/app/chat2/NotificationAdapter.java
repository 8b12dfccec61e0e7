/*
 * Binds MessageItem notifications into RecyclerView rows and turns a tap on a row into navigation
 * chosen by the item's notificationType. setImageLoader must be called before the first bind, or
 * binding throws. setActivity must be called before any tap, since every branch starts an activity
 * or casts it to MainActivity. Known types open the location screen, the swipe screen, a profile
 * or the verification screen. Any other type opens BrowserActivity on a server redirect URL with
 * the stored user id and session appended. The remaining lifecycle overrides only log and call the
 * superclass.
 */
package app.chat2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.fragments.MatchSwipeFragment;
import app.fragments.ProfileFragment;
import app.listeners.OnListFragmentInteractionListener;
import app.net.ImageLoader;
import app.net.ServerConnection;
import androidx.core.content.ContextCompat;
import de.valvodex.app.BrowserActivity;
import de.valvodex.app.FindmichActivity;
import de.valvodex.app.MainActivity;
import de.valvodex.app.NofakeActivity;
import de.valvodex.app.R;

import java.util.List;

import org.json.JSONException;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationHolder> {
    private final List<MessageItem> items;
    private final OnListFragmentInteractionListener callback;
    /**
     * Supplied after construction through setImageLoader and setActivity; until then both are
     * null.
     */
    private ImageLoader imageLoader;
    private Activity activity;

    public NotificationAdapter(List<MessageItem> items, OnListFragmentInteractionListener listener) {
        this.items = items;
        callback = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationHolder holder, int position, @NonNull List<Object> payloads) {
        Log.i("NotificatItemViewAdap", "onBindViewHolder");
        // The superclass call forwards to the two-argument onBindViewHolder below, so a payload
        // bind logs twice.
        super.onBindViewHolder(holder, position, payloads);
    }

    @NonNull
    @Override
    public NotificationHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.i("NotificatItemViewAdap", "onCreateViewHolder");
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_messageitem, parent, false);
        return new NotificationHolder(view);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull NotificationHolder holder) {
        Log.i("NotificatItemViewAdap", "onViewAttachedToWindow");
        super.onViewAttachedToWindow(holder);
    }


    @Override
    public void onViewRecycled(@NonNull NotificationHolder holder) {
        Log.i("NotificatItemViewAdap", "onViewRecycled");
        super.onViewRecycled(holder);
    }


    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setImageLoader(ImageLoader loader) {
        this.imageLoader = loader;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        Log.i("NotificatItemViewAdap", "onAttachedToRecyclerView");
        super.onAttachedToRecyclerView(recyclerView);


    }

    @Override
    public void onBindViewHolder(@NonNull NotificationHolder holder, int position) {
        Log.i("NotificatItemViewAdap", "onBindViewHolder");
        // Fails with a clear message instead of a bare NullPointerException at the load call
        // further down.
        if (null==imageLoader){
            throw new NullPointerException("imageloader not set!!");
        }
        holder.item = items.get(position);

        // Resets to the read color first because holders are recycled; without this a reused row
        // could keep the unread color. A row turns unread only when the item is both unread and
        // sent.
        holder.root.setBackgroundColor(ContextCompat.getColor(holder.nick.getContext(), R.color.colorMessagelistRead));
        if (holder.item.unread && holder.item.sent)
            holder.root.setBackgroundColor(ContextCompat.getColor(holder.nick.getContext(), R.color.colorMessagelistUnread));
        holder.nick.setText(HtmlHelper.htmlToSpanned(holder.item.title));
        holder.message.setText(holder.item.text);
        holder.time.setText(holder.item.getTimeText());
        imageLoader.load(holder.item.imageUrl, holder.avatar);

        // A new listener replaces the old one on every bind. It reads holder.item when tapped, so
        // it acts on the item bound last.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String TAG = "NotificatItemViewAdap";
                String notificationType = holder.item.notificationType;
                ProfileFragment profileFragment;

                Log.e(TAG, "Selected NotificationType: " + notificationType);
                // A switch on a String throws NullPointerException when notificationType is null.
                switch (notificationType) {
                    case "gps":
                    case "gpsresponse":
                        // Both location types open the same screen, passing the item's userId as
                        // "uid".
                        Intent findIntent = new Intent(activity, FindmichActivity.class);
                        findIntent.putExtra("uid", holder.item.userId);
                        activity.startActivity(findIntent);
                        break;
                    case "wdmk_n":
                        // The cast fails with ClassCastException if setActivity was given anything
                        // other than a MainActivity; the branches below share this cast.
                        MatchSwipeFragment wdmkFragment = MatchSwipeFragment.newInstance("","");
                        ((MainActivity) activity).replaceFragment(wdmkFragment, "WdmkFragment", true);
                        break;
                    case "wdmk":
                    case "nbuddy":
                        profileFragment = ProfileFragment.newInstance(holder.item.userId);
                        ((MainActivity) activity).replaceFragment(profileFragment, "ProfileFragment", true);
                        break;
                    case "nfadm":

                        Intent nofakeIntent = new Intent(activity, NofakeActivity.class);
                        activity.startActivity(nofakeIntent);
                        break;
                    case "pinentrylike":
                        // The payload's "u" and "target" override the defaults. The profile opens
                        // for that uid, with target passed under the key "pinentry".
                        String uid = holder.item.userId;
                        String target = null;
                        // If "u" is missing, uid keeps userId and target stays null, because
                        // the second lookup is never reached. If only "target" is missing, target
                        // alone stays null.
                        try {
                            uid = holder.item.rawJson.getString("u");
                            target = holder.item.rawJson.getString("target");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        profileFragment = ProfileFragment.newInstance(uid);
                        profileFragment.setTarget("pinentry", target);
                        ((MainActivity) activity).replaceFragment(profileFragment, "ProfileFragment", true);
                        break;
                    default:
                        Log.e(TAG, "Unhandled Notification Type:" + notificationType);
                        Log.e(TAG, "--- redirecting to webview ---");


                        // The connection is never executed; it only reads the stored session and
                        // user_id, with null as the default.
                        ServerConnection connection = new ServerConnection(activity);
                        String sid = connection.getString("session", null);
                        String uid2 = connection.getString( "user_id", null);

                        // The URL is logged before u and h are appended, so the log line leaves
                        // out the user id and session.
                        String url = "https://www.app-host.example/android/redirect/notify/" + holder.item.id + "?nocontrol=1";
                        Log.e(TAG, "Url-Intent: " + url);
                        url += "&u=" + uid2 + "&h=" + sid;
                        Intent browserIntent = new Intent(activity, BrowserActivity.class);
                        browserIntent.putExtra("uri", Uri.parse(url).toString());
                        activity.startActivity(browserIntent);
                }
            }
        });
    }

    /**
     * Looks up the row's views once at creation; item is reassigned on every bind.
     */
    public class NotificationHolder extends RecyclerView.ViewHolder {

        public final View root;
        public final ImageView avatar;
        public final TextView nick;
        public final TextView message;
        public final TextView time;
        public MessageItem item;

        public NotificationHolder(View view) {
            super(view);
            root = view;
            avatar = view.findViewById(R.id.ivUserImage);
            nick = view.findViewById(R.id.tvNick);
            message = view.findViewById(R.id.tvMessage);
            time = view.findViewById(R.id.tvTime);
        }

        @Override
        public String toString() {
            // Adds the nick text to the default description, which helps tell rows apart when
            // debugging.
            return super.toString() + " '" + nick.getText() + "'";
        }
    }


}
