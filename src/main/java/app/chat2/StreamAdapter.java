/*
 * Binds a held list of StreamItems to StreamItemHolder rows inflated from item_stream_entry. The
 * adapter stores the display mode and three Handlers. Each holder receives them on every bind,
 * just before bindEntry, so a change applies to rows bound after it. The list is read live, so its
 * size and contents at bind time decide what is shown.
 */
package app.chat2;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.valvodex.app.R;

import java.util.List;

/**
 * Pinwall or stream entries in list order, one StreamItemHolder each. The list is held, not
 * copied, so changes to it appear once the adapter is notified. mode 1 is pinwall (the default),
 * 2 is stream.
 */
public class StreamAdapter extends RecyclerView.Adapter<StreamItemHolder> {

    private Context context;
    private List<StreamItem> items;
    private int mode = 1;
    /**
     * The three handlers stay null until their setters run, and holders receive them even when
     * null.
     */
    private Handler editHandler = null;
    private Handler deleteHandler = null;
    private Handler callbackHandler = null;

    public StreamAdapter(Context context, List<StreamItem> items) {
        this.context = context;
        // Stored by reference; whoever owns the list must notify the adapter after changing it.
        this.items = items;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Handed to each entry menu: edit and delete report the entry id in arg2.
     */
    public void setHandlers(Handler editHandler, Handler deleteHandler) {
        this.editHandler = editHandler;
        this.deleteHandler = deleteHandler;
    }

    /**
     * Gets what=1 with the author's user id in arg1 when a name or avatar is tapped.
     */
    public void setCallbackHandler(Handler handler) {
        this.callbackHandler = handler;
    }

    @Override
    public int getItemCount() {
        // Read from the held list each time, so it always matches the list's current size.
        return items.size();
    }

    @Override
    public StreamItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_stream_entry, parent, false);
        // The holder gets the adapter itself and the shared inflater along with the row view.
        return new StreamItemHolder(view, context, inflater, this);
    }

    /**
     * Mode and handlers are passed on every bind, before bindEntry wires the taps, so they may be
     * set after the rows were created.
     */
    @Override
    public void onBindViewHolder(StreamItemHolder holder, int position) {
        holder.setMode(mode);
        holder.setCallbacks(editHandler, deleteHandler);
        holder.setClickCallback(callbackHandler);
        // The position comes from RecyclerView and must lie within the list as last notified.
        holder.bindEntry(items.get(position));
    }
}
