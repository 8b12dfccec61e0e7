/*
 * Renders the messages of one chat in a RecyclerView. The constructor reads the chat's encryption
 * key and the own user id through ServerConnection, builds a MessageCipher, and takes the chat
 * partner from UserCache or fetches it. onBindViewHolder turns each message's text into display
 * text (decrypt, base64-decode, phone links, BBCode) and sets the sending, sent and read icons. It
 * then lays out the row by type: DATE and SYS centered, messages not matching the own id on the
 * right, the rest on the left with the partner's picture. IMAGE, AUDIO and FILE content is
 * rendered specially. setImageLoader must be called before any row is bound.
 */
package app.chat2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chatcache.ChatMessage;
import app.chatcache.ChatUser;
import app.chatcache.UserCache;
import app.fragments.ProfileFragment;
import app.listeners.OnListFragmentInteractionListener;
import app.net.ImageFileCache;
import app.net.ImageLoader;
import app.net.ServerConnection;

import de.valvodex.app.BrowserFullscreenActivity;
import de.valvodex.app.MainActivity;
import de.valvodex.app.R;
import de.valvodex.view.TimeTextView;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class ChatItemAdapter extends RecyclerView.Adapter<ChatItemAdapter.ChatViewHolder> {
    
    /**
     * Shared with the caller, not copied; the notify helpers and onBindViewHolder index straight
     * into it, so callers must notify after changing it.
     */
    private final List<ChatMessage> messages;
    private final OnListFragmentInteractionListener listener;
    private Activity activity;
    /**
     * Built once from this chat's stored key and used for every encrypted message in
     * onBindViewHolder.
     */
    private MessageCipher cipher;
    /**
     * Starts as an empty ChatUser so binding can read nick, validId and imageSource before the
     * partner is known.
     */
    private ChatUser partner = new ChatUser();
    /**
     * Must be set through setImageLoader before the first bind, or onBindViewHolder throws
     * NullPointerException.
     */
    private ImageLoader imageLoader = null;

    Handler handler = new Handler(Looper.getMainLooper());
    private String chatId = "";
    /**
     * The own user id, compared with each message in onBindViewHolder to pick the bubble side.
     */
    private String userId = "";

    /**
     * The encryption key is read per chat from "encryption_" + chatId. partner stays an empty
     * user (no nick, no picture) until the user cache has one or the fetch handler below receives it.
     */
    public ChatItemAdapter(final Activity activity, List<ChatMessage> items, OnListFragmentInteractionListener listener, String chatId) {
        this.messages = items;
        this.listener = listener;
        this.activity = activity;
        this.chatId = chatId;


        final ServerConnection connection = new ServerConnection(activity);
        String key = connection.getString("encryption_"+this.chatId, "");
        // Falls back to the field's current value, so a missing entry leaves userId as it was
        // initialised.
        userId = connection.getString("user_id", userId);

        cipher = new MessageCipher(key);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

        boolean allowedAudio = settings.getBoolean("privileges_microphone", false);


        // The cache is keyed by the chat id; stored rows give the partner at once, otherwise it is
        // fetched.
        UserCache userCache = new UserCache(activity, chatId);
        if(userCache.hasRows()){
            partner = userCache.getCurrentUser();
        } else {
            // The reply arrives on the main thread and only replaces partner; rows already bound
            // keep their empty nick and picture until they are bound again.
            userCache.fetchUserFromServer(new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message inputMessage) {
                    ChatUser chatUser = (ChatUser) inputMessage.obj;
                    partner = chatUser;
                }
            });
        }
    }
    
    public String getUserId(){
        return userId;
    }

    /**
     * Calls notifyItemChanged for every position whose message is not pending; pending messages are skipped.
     */
    public void notifyNonPendingChanged(){
        // Example: with pending flags false, true, false, positions 0 and 2 are notified and
        // position 1 is left alone.
        for (int i = 0; i < messages.size(); i++) {
            if(!messages.get(i).pending) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Compares by created time, falling back to sentTime when created is null. If either side has
     * no time, it compares by rowId when both are non-null and non-zero, then by tmpId under the
     * same condition. Example: two undated messages with rowIds 5 and 8 compare negative, so rowId
     * 5 sorts first. When no key applies to both, it logs and returns -1.
     */
    Comparator<ChatMessage> mComparator = new Comparator<ChatMessage>() {
        public int compare(ChatMessage c1, ChatMessage c2) {
            Date t1 = c1.created;
            if(t1 == null){
                t1 = c1.sentTime;
            }

            Date t2 = c2.created;
            if(t2 == null){
                t2 = c2.sentTime;
            }

            Long tid1 = c1.tmpId;
            Long tid2 = c2.tmpId;

            Long id1 = c1.rowId;
            Long id2 = c2.rowId;

            if(t1 != null && t2 != null) {
                return t1.compareTo(t2);
            } else if (id1 != null && id2 != null && id1 != 0 && id2 != 0) {
                return id1.compareTo(id2);
            } else if (tid1 != null && tid2 != null && tid1 != 0 && tid2 != 0) {
                return tid1.compareTo(tid2);
            } else {
                Log.e("TAG,", "Umcompairable Items!!");
            }

            return -1;
        }
    };

    /**
     * Holds the views of one fragment_chatitem row plus the message currently bound to it.
     */
    public class ChatViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final ImageView userImage;
        public final TextView nickView;
        public final TimeTextView timeView;
        public final TextView textView;
        public final ImageView readIcon;
        public final ImageView sentIcon;
        public final ImageView encryptedIcon;
        public final ImageView sendingIcon;
        public final ImageView errorIcon;
        public final RelativeLayout bubbleLayout;
        public ChatMessage message;

        public ChatViewHolder(View view) {
            super(view);
            this.rootView = view;

            nickView = view.findViewById(R.id.tvChatNick);
            timeView = view.findViewById(R.id.tvChatTimesend);
            textView = view.findViewById(R.id.tvChatMessage);
            encryptedIcon = view.findViewById(R.id.ivChatEncrypted);
            readIcon = view.findViewById(R.id.ivChatMsgread);
            sentIcon = view.findViewById(R.id.ivChatMsgSent);
            userImage = view.findViewById(R.id.ivChatUserImage);
            bubbleLayout = view.findViewById(R.id.layChat9Patch);
            sendingIcon = view.findViewById(R.id.ivSending);
            errorIcon = view.findViewById(R.id.ivSendError);
            LinearLayout chatItemInnerHolder = view.findViewById(R.id.chatItemInnerHolder);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + textView.getText() + "'";
        }
    }

    /**
     * Passes the last limit positions: with 50 messages and limit 20 this is notifyItemRangeChanged(30, 19).
     */
    public void notifyNewestChanged(final int limit){
        // limit must not exceed messages.size(), since the start position is size minus limit.
        notifyItemRangeChanged((messages.size()-(limit)), (limit-1));
    }

    /**
     * Always starts at position 0, for example notifyItemRangeChanged(0, 19) for limit 20.
     */
    public void notifyOldestChanged(final int limit){
        notifyItemRangeChanged(0, (limit-1));
     }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_chatitem, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ChatViewHolder holder, final int position) {
        // Get element from your dataset at this position
        // - replace the contents of the view with that element

        Objects.requireNonNull(imageLoader, "ImageLoader not set!!");

        // Kept on the holder so the type branches and the audio code below read the same message.
        holder.message = messages.get(position);


        // Holders are recycled, and an earlier AUDIO bind may have added a layChatAudio view to
        // this bubble; it is removed before the row is rebound.
        RelativeLayout layAudio = holder.bubbleLayout.findViewById(R.id.layChatAudio);
        if(layAudio != null) {
            holder.bubbleLayout.removeViewInLayout(layAudio);
        }

        int height;
        int margin;

        // Fetched once; the DATE and SYS branches below reuse it to collapse the nick row again.
        LinearLayout.LayoutParams nickParams = (LinearLayout.LayoutParams) holder.nickView.getLayoutParams();

        // The nick row gets 20 dp of height and an equal end margin; without a nick (also while
        // the partner is still loading) it collapses to zero height.
        if(partner.nick != null && !partner.nick.equals("")) {
            height = SyncScheduler.dpToPx(activity, 20);
            margin = height;

            holder.nickView.setText(partner.nick);
            holder.nickView.setHeight(height);
            nickParams.setMarginEnd(margin);
        } else {
            holder.nickView.setText("");
            holder.nickView.setHeight(0);

            nickParams.setMarginEnd(0);
        }

        holder.nickView.setLayoutParams(nickParams);

        // text is read as a CharSequence; toString gives the plain string that decryption and
        // decoding work on.
        String txt = messages.get(position).text.toString();

        boolean decrypted = true;

        // encryption holds the scheme number passed to the cipher; 0 means the text is stored in
        // clear.
        if(messages.get(position).encryption != 0){
            String decryptedTxt = cipher.decryptText(txt, messages.get(position).encryption);

            // Unchanged text means decryption failed
            if(decryptedTxt.equals(txt)){
                decrypted = false;
            }
            txt = decryptedTxt;
        }

        // Base64 decoding runs only on text that decrypted or was never encrypted. Example:
        // encryption 3, base64 true and a wrong key make decryptText return its input, so
        // decrypted is false and the ciphertext is shown undecoded.
        if((decrypted) && (messages.get(position).base64)){
            txt = HtmlHelper.decodeBase64Payload(txt);
        }




        // Phone numbers become links only in NORMAL messages, before the BBCode conversion turns
        // the text into spans.
        if(messages.get(position).type.equals("NORMAL")) {
            txt = HtmlHelper.linkifyPhones(txt);
        }

        holder.textView.setText(HtmlHelper.fromBbCode(txt, holder.textView, activity));


        // Without a sent time the time view is not updated here.
        if(holder.message.sentTime != null) {
            holder.timeView.setTime(holder.message.sentTime);
        }

        View tvPlaceholder = holder.bubbleLayout.findViewById(R.id.tvChatPlaceholder);

        RelativeLayout.LayoutParams placeholderParams = (RelativeLayout.LayoutParams) tvPlaceholder.getLayoutParams();

        // Reset before the type branches, which hide these views again where a type needs it.
        holder.errorIcon.setVisibility(View.GONE);
        holder.timeView.setVisibility(View.VISIBLE);

        if(holder.message.encryption != 0){
            holder.encryptedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.encryptedIcon.setVisibility(View.GONE);
        }


        // No sent time shows the sending icon; sent but not received shows the sent icon; received
        // shows the read icon. Example: sentTime set and receivedTime null shows the sent icon
        // only.
        if(!holder.message.hasSentTime()){
            holder.sendingIcon.setVisibility(View.VISIBLE);
            holder.sentIcon.setVisibility(View.GONE);
            holder.readIcon.setVisibility(View.GONE);
        } else {
            holder.sendingIcon.setVisibility(View.GONE);
            if(!holder.message.hasReceivedTime()) {
                holder.readIcon.setVisibility(View.GONE);
                holder.sentIcon.setVisibility(View.VISIBLE);
            } else {
                holder.readIcon.setVisibility(View.VISIBLE);
                holder.sentIcon.setVisibility(View.GONE);
            }
        }

        View audioView = holder.bubbleLayout.findViewById(R.id.layChatAudio);
        if(audioView != null){
            holder.bubbleLayout.removeView(audioView);
        }

        // The params objects are edited in place, and holders are reused across message types, so
        // each branch removes the rules another branch may have added.
        RelativeLayout.LayoutParams bubbleParams = (RelativeLayout.LayoutParams) holder.bubbleLayout.getLayoutParams();

        LinearLayout innerHolder = holder.bubbleLayout.findViewById(R.id.chatItemInnerHolder);

        RelativeLayout.LayoutParams innerParams = (RelativeLayout.LayoutParams) innerHolder.getLayoutParams();

        Log.e("ChatItemAdapter", "Message #"+holder.message.rowId+" ("+holder.message.type+") - " + holder.textView.getText().length() + " - Enc: "+holder.message.encryption+" - TimeSent: "+holder.message.sentTime );

        // DATE separators are centered with no background, picture, status icons, nick or time.
        if(holder.message.type.equals("DATE")){
            Log.w("ChatItemAdapter", "--- Date");
            innerParams.bottomMargin = 0;

            bubbleParams.removeRule(RelativeLayout.END_OF);
            bubbleParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            bubbleParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);

            bubbleParams.setMarginStart(0);

            holder.bubbleLayout.setMinimumHeight(SyncScheduler.dpToPx(activity, 16));

            holder.bubbleLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            holder.bubbleLayout.setBackgroundResource(0);

            holder.userImage.setVisibility(View.INVISIBLE);
            holder.readIcon.setVisibility(View.GONE);
            holder.sentIcon.setVisibility(View.GONE);
            holder.sendingIcon.setVisibility(View.GONE);

            holder.nickView.setVisibility(View.GONE);
            holder.timeView.setVisibility(View.GONE);
            holder.encryptedIcon.setVisibility(View.GONE);
            holder.sendingIcon.setVisibility(View.GONE);
            holder.errorIcon.setVisibility(View.GONE);

            holder.nickView.setHeight(0);
            nickParams.setMarginEnd(0);
            holder.nickView.setLayoutParams(nickParams);

            innerHolder.setLayoutParams(innerParams);

        } else if (!holder.message.matchesIdString(userId)) {
            Log.w("ChatItemAdapter", "--- Outgoing");
            innerParams.bottomMargin = SyncScheduler.dpToPx(activity, 16);

            bubbleParams.removeRule(RelativeLayout.END_OF);
            bubbleParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_END);

            // The 60 dp start margin keeps these bubbles away from the opposite edge.
            bubbleParams.setMarginStart(SyncScheduler.dpToPx(activity, 60));

            holder.bubbleLayout.setGravity(Gravity.NO_GRAVITY);

            holder.nickView.setVisibility(View.GONE);

            holder.bubbleLayout.setBackgroundResource(R.drawable.bubble_sml_me);

            holder.bubbleLayout.setMinimumHeight(SyncScheduler.dpToPx(activity, 16));

            holder.userImage.setVisibility(View.INVISIBLE);

        } else if (!holder.message.type.equals("SYS")){
            Log.w("ChatItemAdapter", "--- Incoming");
            innerParams.bottomMargin = SyncScheduler.dpToPx(activity, 16);

            bubbleParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            bubbleParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            bubbleParams.addRule(RelativeLayout.END_OF, R.id.ivChatUserImage);

            bubbleParams.setMarginStart(0);

            // The nick row is shown only once the partner has a valid id.
            if(partner.validId) {
                holder.nickView.setVisibility(View.VISIBLE);
            } else {
                holder.nickView.setVisibility(View.GONE);
            }

            holder.bubbleLayout.setGravity(Gravity.NO_GRAVITY);

            holder.bubbleLayout.setBackgroundResource(R.drawable.bubble_sml_other);

            // The picture comes from the partner, not from the message, since a chat has a single
            // partner here.
            String uri = partner.imageSource;
            if (uri != null) {
                imageLoader.load(uri, holder.userImage);
            } else {
                Log.e("ChatItemAdapter", "ImageFile not set!!!");
            }

            holder.readIcon.setVisibility(View.GONE);
            holder.sentIcon.setVisibility(View.GONE);
            holder.sendingIcon.setVisibility(View.GONE);

            holder.bubbleLayout.setMinimumHeight(SyncScheduler.dpToPx(activity, 16));
            holder.userImage.setVisibility(View.VISIBLE);
            holder.userImage.invalidate();
            // The sender id stored in the tag is what the click handler reads to open the profile.
            holder.userImage.setTag(messages.get(position).fromId);
            holder.userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object obj = v.getTag();
                    if(obj != null) {
                        // The cast requires the adapter's activity to be a MainActivity.
                        ProfileFragment frag = ProfileFragment.newInstance(obj.toString());
                        ((MainActivity) activity).replaceFragment(frag, "ProfileFragment", true);
                    }
                }
            });
        } else {
            // SYS messages get a centered bg_sysmsg bubble with no picture, status icons, nick or
            // time.
            Log.w("ChatItemAdapter", "--- System-Message");
            innerParams.bottomMargin = 0;

            bubbleParams.removeRule(RelativeLayout.END_OF);
            bubbleParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            bubbleParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);

            bubbleParams.setMarginStart(0);

            holder.bubbleLayout.setMinimumHeight(SyncScheduler.dpToPx(activity, 16));

            holder.bubbleLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            holder.bubbleLayout.setBackgroundResource(R.drawable.bg_sysmsg);


            holder.userImage.setVisibility(View.INVISIBLE);

            holder.readIcon.setVisibility(View.GONE);
            holder.sentIcon.setVisibility(View.GONE);
            holder.sendingIcon.setVisibility(View.GONE);

            holder.nickView.setVisibility(View.GONE);
            holder.timeView.setVisibility(View.GONE);
            holder.encryptedIcon.setVisibility(View.GONE);
            holder.sendingIcon.setVisibility(View.GONE);
            holder.errorIcon.setVisibility(View.GONE);

            holder.nickView.setHeight(0);
            nickParams.setMarginEnd(0);
            holder.nickView.setLayoutParams(nickParams);
        }

        // Date separators get no bubble layout and no content handling
        if (!holder.message.type.equals("DATE")) {
            innerHolder.setLayoutParams(innerParams);

            holder.bubbleLayout.setLayoutParams(bubbleParams);

            // IMAGE rows are re-rendered from the raw stored text by parseImageTags, replacing the
            // BBCode text set above.
            if (messages.get(position).type.equals("IMAGE")) {
                holder.textView.setText(HtmlHelper.parseImageTags(messages.get(position).text.toString(), holder.textView, activity));
                holder.textView.setMovementMethod(new UrlClickMovementMethod(
                    new UrlClickMovementMethod.UrlClickListener() {
                        @Override
                        public boolean onUrlClick(final String url) {
                            // Only URLs with this prefix are handled, by opening
                            // BrowserFullscreenActivity with the isImage and uri extras; any other
                            // URL returns false and is not handled here.
                            if(url.startsWith("https://www.datingapp.example")) {
                                Intent intent = new Intent(activity, BrowserFullscreenActivity.class);

                                intent.putExtra("isImage", true);
                                intent.putExtra("uri", url);
                                activity.startActivity(intent);
                                return true;
                            }
                            return false;
                        }
                    }
                ));
            } else if (messages.get(position).type.equals("AUDIO")) {
                VoiceMessage vmsg = null;

                ChatMessage myMsg = holder.message;

                // The voice message id is tmpId when present, otherwise the sent time in
                // milliseconds; with neither, no player view is added.
                if(myMsg.tmpId != null){
                    vmsg = new VoiceMessage(activity, myMsg.tmpId);
                } else {
                    if(myMsg.sentTime != null){
                        vmsg = new VoiceMessage(activity, myMsg.sentTime.getTime());
                    } else {
                        Log.e("ChatItemAdapter", "Not Sent and TMP-ID is null!!");
                    }
                }

                if(vmsg != null) {
                    // Sent voice messages carry their remote id in the text. Unsent ones play the
                    // local recording in the image cache dir, for tmpId 42 the file audio_42.mp4.
                    if(messages.get(position).hasSentTime()){
                        vmsg.setRemoteId(messages.get(position).text.toString());
                    } else {
                        vmsg.setFilePath(new ImageFileCache(activity).getCacheDir() + "/audio_" + messages.get(position).tmpId + ".mp4");
                    }

                    Log.d("ChatItemAdapter", "ChatItemAdapter - encrypted: " + messages.get(position).encryption);

                    // Only encryption type 3 passes the chat's key to the voice message.
                    if (messages.get(position).encryption == 3) {
                        // The key is read from storage again on each bind rather than taken from
                        // the cipher.
                        vmsg.setEncryptionKey(new ServerConnection(activity).getString("encryption_" + chatId, ""));
                    }

                    RelativeLayout audioLayout = vmsg.createView();
                    holder.bubbleLayout.addView(audioLayout);
                }

                Log.e("ChatItemAdapter", messages.get(position).toString());

                // Audio rows show no text; the placeholder is placed below and at the end of the
                // audio layout.
                holder.textView.setText("");

                placeholderParams.addRule(RelativeLayout.ALIGN_END , R.id.layChatAudio);
                placeholderParams.addRule(RelativeLayout.BELOW , R.id.layChatAudio);

            } else if (messages.get(position).type.equals("FILE")) {
                // FILE rows are re-rendered from the raw stored text by parseFileTags, with links
                // made clickable.
                holder.textView.setText(HtmlHelper.parseFileTags(messages.get(position).text.toString(), holder.textView, activity));
                holder.textView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                holder.textView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // Applied once, after any audio rules have been added.
            tvPlaceholder.setLayoutParams(placeholderParams);
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Must be called before the list is first bound.
     */
    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }
}
