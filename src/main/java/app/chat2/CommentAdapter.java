/*
 * Feeds a list of comments into a RecyclerView: each row is inflated from the comment_item layout
 * and filled by CommentViewHolder, which also gets the edit and delete handlers the adapter holds.
 */
package app.chat2;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import de.valvodex.app.R;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {

	private List<CommentData> comments;
	private LayoutInflater inflater;
	private Context context;
	private Handler editHandler = null;
	private Handler deleteHandler = null;

	public CommentAdapter(Context context, List<CommentData> comments) {
		this.context = context;
		this.comments = comments;
	}

	/**
	 * Call this before rows are created. onCreateViewHolder copies the handlers into each new
	 * holder, so holders made earlier keep the old ones.
	 */
	public void setHandlers(Handler editHandler, Handler deleteHandler) {
		this.editHandler = editHandler;
		this.deleteHandler = deleteHandler;
	}

	@Override
	public int getItemCount() {
		return comments.size();
	}

	@Override
	public void onBindViewHolder(CommentViewHolder commentViewHolder, int position) {
		commentViewHolder.bind(comments.get(position));

	}

	@Override
	public CommentViewHolder onCreateViewHolder(ViewGroup parent,
												int viewType) {
		// The inflater field is replaced on every call and passed to the holder for its dialogs.
		inflater = LayoutInflater.from(parent.getContext());
		ConstraintLayout view = (ConstraintLayout) inflater.inflate(R.layout.comment_item, parent, false);
		CommentViewHolder ret = new CommentViewHolder(view, this.context, this.inflater);
		ret.setHandlers(this.editHandler, this.deleteHandler);
		return ret;
	}
}
