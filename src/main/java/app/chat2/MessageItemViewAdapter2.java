/*
 * Binds one conversation row per ChatMessage: nick, picture, preview text, time and a received
 * marker. When a message has no user yet, the row looks one up in UserCache and stores it on the
 * message, so later binds reuse it. The own user id is read through ServerConnection on each bind;
 * it chooses which side of the conversation to look up and whether to mark the row unread.
 * setActivity and setImageLoader must both be called before the first bind.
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

import app.chatcache.ChatMessage;
import app.chatcache.UserCache;
import app.listeners.OnListFragmentInteractionListener;
import app.net.ImageLoader;
import app.net.ServerConnection;

import de.valvodex.app.R;

import java.util.List;
import java.util.Objects;

/**
 * Adapter that shows the conversation list of {@link ChatMessage} items and passes clicks on
 * to the {@link OnListFragmentInteractionListener}.
 */
public class MessageItemViewAdapter2 extends RecyclerView.Adapter<MessageItemViewAdapter2.MessageViewHolder> {
    
    /**
     * Shared with the caller, not copied; getItemCount reads its current size.
     */
    private final List<ChatMessage> messages;
    private final OnListFragmentInteractionListener listener;
    /**
     * Null until setActivity; onBindViewHolder passes it to ServerConnection and UserCache.
     */
    private Activity activity;
    private ImageLoader imageLoader;

    public MessageItemViewAdapter2(List<ChatMessage> items, OnListFragmentInteractionListener listener) {
        messages = items;
        this.listener = listener;
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final ImageView userImage;
        public final TextView nickView;
        public final TextView timeView;
        public final TextView textView;
        public final ImageView sentIcon;
        public ChatMessage message;

        public MessageViewHolder(View view) {
            super(view);

            rootView = view;

            userImage = view.findViewById(R.id.ivUserImage);
            sentIcon = view.findViewById(R.id.ivSent);

            nickView = view.findViewById(R.id.tvNick);
            textView = view.findViewById(R.id.tvMessage);
            timeView = view.findViewById(R.id.tvTime);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + nickView.getText() + "'";
        }
    }

    public void setHighlightOwn(boolean highlightOwn) {
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i("MessageItemViewAdapter", "onCreateViewHolder");
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_messageitem, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, final int position) {
        Log.i("MessageItemViewAdapter", "onBindViewHolder");
        Objects.requireNonNull(imageLoader, "imageloader not set!!");

        holder.message = messages.get(position);

        if(holder.message.user == null){
            ServerConnection connection = new ServerConnection(activity);
            UserCache userCache;
            // The stored user_id must parse as a long, or Long.parseLong throws
            // NumberFormatException. When matchesId is true, the cache keyed by fromId is used;
            // otherwise the one keyed by toId.
            if(holder.message.matchesId(Long.parseLong(connection.getString("user_id", "")))){
                userCache = new UserCache(activity, ""+holder.message.fromId);
            } else {
                userCache = new UserCache(activity, ""+holder.message.toId);
            }
            // Cached on the message, so the lookup runs only while user is still null.
            holder.message.user = userCache.getCurrentUser();
        }

        if(holder.message.user != null) {
            holder.nickView.setText(holder.message.user.nick);

            imageLoader.load(holder.message.user.imageSource, holder.userImage);

            // Gender 2 and 1 pick the female and male colours; any other value leaves the colour
            // from the view's previous bind.
            if(holder.message.user.gender == 2){
                holder.nickView.setTextColor(ContextCompat.getColor(holder.nickView.getContext(), R.color.colorTextFemale));
            } else if(holder.message.user.gender == 1){
                holder.nickView.setTextColor(ContextCompat.getColor(holder.nickView.getContext(), R.color.colorTextMale));
            }
        }

        // The read colour is set first so a recycled unread row is reset. It is then replaced by
        // the unread colour when receivedTime is null and the message matches the own id.
        holder.rootView.setBackgroundColor( ContextCompat.getColor(holder.nickView.getContext(), R.color.colorMessagelistRead));
        ServerConnection connection = new ServerConnection(activity);
        if((holder.message.receivedTime == null) && (holder.message.matchesIdString(connection.getString("user_id", "")))) {
            holder.rootView.setBackgroundColor( ContextCompat.getColor(holder.nickView.getContext(), R.color.colorMessagelistUnread));
        }

        Log.e("MessageItemViewAdapter", "IsBase: "+holder.message.base64);
        Log.e("MessageItemViewAdapter", "Message: "+holder.message.text.length());

        // Encrypted messages are not decrypted in the list; they show an italic placeholder
        // instead.
        if(holder.message.encryption != 0){
            holder.textView.setText(HtmlHelper.htmlToSpanned("<i>--verschlüsselte Nachricht---</i>"));
        } else if(holder.message.base64) {
            holder.textView.setText(HtmlHelper.decodeBase64Payload(holder.message.text.toString()));
        } else {
            holder.textView.setText(holder.message.text);
        }

        holder.timeView.setText(holder.message.getDisplayTime());

        // The icon marks messages that have a received time.
        holder.sentIcon.setVisibility(holder.message.hasReceivedTime()?View.VISIBLE:View.GONE);

        holder.rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // holder.message is read when the click happens, so after a rebind the newly bound
                // message is reported.
                if (listener != null) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    listener.onChatItemSelected(holder.message);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // These lifecycle overrides only log and then defer to RecyclerView's default behaviour.
        Log.i("MessageItemViewAdapter", "onAttachedToRecyclerView");
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position, List<Object> payloads) {
        Log.i("MessageItemViewAdapter", "onBindViewHolder");
        // The default implementation calls the two-argument onBindViewHolder, so any payload leads
        // to a full rebind.
        super.onBindViewHolder(holder, position, payloads);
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

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }
}
