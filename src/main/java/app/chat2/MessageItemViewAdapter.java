/*
 * Binds MessageItem entries to fragment_messageitem rows. For each row it sets the nick colour by
 * gender and the background by read state, fills in the title, text and time, and loads the avatar
 * through the ImageLoader. A tap opens the sender's ProfileFragment through MainActivity.
 * setImageLoader must be called before the first bind, and setActivity must receive a MainActivity
 * before any row is tapped. The lifecycle overrides only log and defer to the base class.
 */
package app.chat2;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.fragments.ProfileFragment;
import app.listeners.OnListFragmentInteractionListener;
import app.net.ImageLoader;
import de.valvodex.app.MainActivity;
import de.valvodex.app.R;

import java.util.List;
import java.util.Objects;

/**
 * Binds MessageItem entries to rows. It keeps the caller's list itself, so changes to that list
 * need notify calls on this adapter.
 */
public class MessageItemViewAdapter extends RecyclerView.Adapter<MessageItemViewAdapter.MessageViewHolder> {

    private final List<MessageItem> messages;
    private final OnListFragmentInteractionListener messageListener;

    private Activity activity;
    private ImageLoader imageLoader;

    public class MessageViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final ImageView avatarView;
        public final TextView nickView;
        public final TextView messageTextView;
        public final TextView timeView;

        /**
         * Set on every bind; the click listener reads it when tapped, so it opens the item
         * currently bound to this recycled holder.
         */
        public MessageItem message;

        public MessageViewHolder(View view) {
            super(view);
            itemView = view;
            avatarView = view.findViewById(R.id.ivUserImage);
            nickView = view.findViewById(R.id.tvNick);
            messageTextView = view.findViewById(R.id.tvMessage);
            timeView = view.findViewById(R.id.tvTime);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + nickView.getText() + "'";
        }
    }

    public MessageItemViewAdapter(List<MessageItem> items, OnListFragmentInteractionListener listener) {
        messages = items;
        messageListener = listener;
    }

    /**
     * The base implementation calls the two-argument onBindViewHolder, so payloads are ignored and
     * every partial update becomes a full rebind.
     */
    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position, List<Object> payloads) {
        Log.i("MessageItemViewAdapter", "onBindViewHolder");
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i("MessageItemViewAdapter", "onCreateViewHolder");

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_messageitem, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onViewAttachedToWindow(MessageViewHolder holder) {
        Log.i("MessageItemViewAdapter", "onViewAttachedToWindow");
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewRecycled(MessageViewHolder holder) {
        Log.i("MessageItemViewAdapter", "onViewRecycled");
        super.onViewRecycled(holder);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setImageLoader(ImageLoader imageloader) {
        this.imageLoader = imageloader;
    }

    @Override
    public int getItemCount() {
        return this.messages.size();
    }
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        Log.i("MessageItemViewAdapter", "onAttachedToRecyclerView");
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, int position) {

        Log.i("MessageItemViewAdapter", "onBindViewHolder");

        // Fails fast with a NullPointerException carrying this text when setImageLoader was not
        // called; gender below must also be non-null.
        Objects.requireNonNull(imageLoader, "imageloader not set!!");

        holder.message = messages.get(position);

        // Genders other than "w" and "m" leave the nick color the recycled view already had.
        if(holder.message.gender.equals("w") == true) {
            holder.nickView.setTextColor(ContextCompat.getColor(holder.nickView.getContext(), R.color.colorTextFemale));
        } else if(holder.message.gender.equals("m") == true) {
            holder.nickView.setTextColor(ContextCompat.getColor(holder.nickView.getContext(), R.color.colorTextMale));
        }

        // The read colour is set first because rows are recycled. Only a message that is both
        // unread and sent gets the unread colour.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.nickView.getContext(), R.color.colorMessagelistRead));
        if(holder.message.unread == true && holder.message.sent == true) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.nickView.getContext(), R.color.colorMessagelistUnread));
        }

        holder.nickView.setText(holder.message.title);
        holder.messageTextView.setText(holder.message.text);
        holder.timeView.setText(holder.message.getTimeText());

        imageLoader.load(holder.message.imageUrl, holder.avatarView);

        // Each bind installs a new listener, replacing the one from the row's previous item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs an activity set through setActivity that is a MainActivity; otherwise the
                // tap fails at this point.
                ProfileFragment profileFragment = ProfileFragment.newInstance(holder.message.id);
                ((MainActivity)activity).replaceFragment(profileFragment, "ProfileFragment", true);
            }
        });
    }
}
