/*
 * Renders one comment row and handles its two interactions. bind fills the avatar, the
 * nick-prefixed text and a status line, and stores the comment's id and date in fields. The like
 * and menu click listeners read those fields when clicked, so they act on the comment last bound.
 * Both listeners send a request through ServerConnection and, from its reply, update views or show
 * dialogs on the main thread via runOnUi. The menu reply also sets uid, which the chat action
 * later reads.
 */
package app.chat2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.net.ImageLoader;
import app.net.ServerConnection;
import de.valvodex.app.MainActivity;
import de.valvodex.app.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentViewHolder extends RecyclerView.ViewHolder {
	ImageView userImage;
	TextView text;
	TextView likeView;
	TextView statusView;
	ImageView menuButton;
	LayoutInflater inflater;
	Context context;
	/**
	 * Held as a double for the request parameter and cast to int for the PostDialogs calls.
	 */
	private double commentId;
	private String uid = null;
	/**
	 * Set by buildStatus and reused when a like reply rebuilds the status line.
	 */
	Date date;
	/**
	 * Bound to the main looper, so the view updates that runOnUi posts through it run on the UI
	 * thread.
	 */
	private Handler handler;
	private Handler editHandler = null;
	private Handler deleteHandler = null;

	CommentViewHolder(View itemView, Context context, LayoutInflater inflater) {
		super(itemView);
		this.handler = new Handler(Looper.getMainLooper());
		this.context = context;
		this.inflater = inflater;
		this.userImage = itemView.findViewById(R.id.ivUserImage);
		this.text = itemView.findViewById(R.id.tvEntryText);
		this.likeView = itemView.findViewById(R.id.tvEntryLike);
		this.statusView = itemView.findViewById(R.id.tvEntryStatus);
		this.menuButton = itemView.findViewById(R.id.ivEntryMenu);
	}

	void bind(CommentData comment) {
		Log.d("CommentItemHolder", "generateContent: " + comment.id);
		this.commentId = comment.id;
		ImageLoader loader = new ImageLoader(context);
		loader.load(HtmlHelper.profileImageUrl(comment.userId, 1), this.userImage);
		this.text.setText(this.buildText(comment));
		this.statusView.setText(this.buildStatus(comment));
		// The label reflects the current state: a comment that is already liked offers to undo the
		// like.
		if (comment.liked) {
			this.likeView.setText("mag ich nicht mehr");
		} else {
			this.likeView.setText("mag ich");
		}
		this.likeView.setOnClickListener(likeClickListener);
		this.menuButton.setOnClickListener(menuClickListener);
	}

	Spanned buildText(CommentData comment) {
		String fontColor = "#000099";
		// Gender "w" switches the nick colour from blue to red, and any other value keeps blue.
		// The nick and text are concatenated into HTML as received.
		if (comment.gender.equals("w")) {
			fontColor = "#990000";
		}
		return HtmlHelper.htmlToSpanned("<b><font color='" + fontColor + "'>" + comment.nick + "</font></b>: " + comment.text);
	}

	Spanned buildStatus(CommentData comment) {
		date = comment.date;
		String likeText = "";
		// The like segment appears only when likeCount is positive. For example, 3 gives " • 3 "
		// plus the symbol before the date segment, while 0 leaves just the date segment.
		if (comment.likeCount > 0) {
			likeText = " • " + comment.likeCount + " \uD83D\uDC4D ";
		}
		return HtmlHelper.htmlToSpanned(likeText + " • " + DateFormatter.formatDateTime(comment.date));
	}


	private View.OnClickListener likeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ServerConnection connection = new ServerConnection(context);
			connection.setPath("/android/like/comment");
			connection.addDoubleParam("id", commentId);
			connection.setHandler(new Handler(Looper.getMainLooper()){
				@Override
				public void handleMessage(Message msg) {
					// what == 1 marks a successful reply whose obj is a JSONObject with the new
					// button label "btn" and the like count "cnt". Any other value shows the
					// message as a toast.
					if (msg.what == 1) {
						try {
							JSONObject obj = (JSONObject) msg.obj;
							String btn = obj.getString("btn");
							int cnt = obj.getInt("cnt");
							runOnUi(new Runnable() {
								@Override
								public void run() {
									// Rebuilds the status line in the same format as buildStatus,
									// using the stored date because the reply carries none.
									String likeText = "";
									if (cnt > 0) {
										likeText = " • " + cnt + " \uD83D\uDC4D ";
									}
									String statusText = likeText + " • " + DateFormatter.formatDateTime(date);
									statusView.setText(HtmlHelper.htmlToSpanned(statusText));
									likeView.setText(btn);
								}
							});
						} catch (JSONException e) {
							runOnUi(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
								}
							});
						}
					} else {
						runOnUi(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, msg.toString(), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			});
			connection.execute();
		}
	};

	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A placeholder dialog is shown while the menu is fetched and is dismissed when any
			// reply arrives.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Aktionen #" + commentId);
			builder.setMessage("lade...");
			AlertDialog dialog = builder.create();
			dialog.show();

			ServerConnection connection = new ServerConnection(context);
			connection.setPath("/android/menu/comments");
			connection.addDoubleParam("id", commentId);
			connection.setHandler(new Handler(Looper.getMainLooper()){
				@Override
				public void handleMessage(Message msg) {
					runOnUi(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							AlertDialog.Builder menuBuilder = new AlertDialog.Builder(context);
							if (msg.what == 1) {
								try {
									JSONObject obj = (JSONObject) msg.obj;
									if (obj.getBoolean("success")) {
										// items and actions are filled in step, so the index the
										// dialog reports in which maps back to the action key. An
										// entry whose label getString rejects is left out of both.
										List<String> items = new ArrayList<>();
										List<String> actions = new ArrayList<>();
										JSONObject menu = obj.getJSONObject("menu");
										Iterator<String> it = menu.keys();
										while (it.hasNext()) {
											String action = it.next();
											try {
												items.add(menu.getString(action));
												actions.add(action);
											} catch (JSONException e) {
												//ignore
											}
										}
										// uid is kept in a field and read only when the chat
										// action is picked.
										if (!obj.isNull("uid")) {
											uid = obj.getString("uid");
										}
										String[] itemsarr = new String[items.size()];
										itemsarr = items.toArray(itemsarr);

										menuBuilder.setItems(itemsarr, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// chat opens MainActivity in a new task with the
												// stored uid. Edit and delete pass the handlers set
												// through setHandlers, and report passes none.
												String action = actions.get(which);
												if (action.equals("chat")) {
													Intent intent = new Intent(context, MainActivity.class);
													intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													intent.putExtra("target", "chat");
													intent.putExtra("value", uid);
													context.startActivity(intent);
												} else if (action.equals("edit")) {
													PostDialogs.showEditDialog(context, inflater,"comment", (int)commentId, editHandler);
												} else if (action.equals("report")) {
													PostDialogs.showReportDialog(context, inflater,"comment", (int)commentId);
												} else if (action.equals("delete")) {
													PostDialogs.showDeleteDialog(context, inflater, "comment", (int)commentId, deleteHandler);
												} else {
													Toast.makeText(context, "Unbekannte Aktion: " + action, Toast.LENGTH_LONG).show();
												}
											}
										});
									} else {
										// When success is false, the raw reply JSON becomes the
										// dialog message and the menu shows no items.
										menuBuilder.setMessage(obj.toString());
									}
								} catch (Exception e) {
									menuBuilder.setMessage("Fehler: " + e.getMessage());
								}
							} else {
								menuBuilder.setMessage("Fehler: " + msg.obj.toString());
							}
							menuBuilder.create().show();
						}
					});

				}
			});
			connection.execute();
		}
	};

	protected void runOnUi(Runnable method) {
		this.handler.post(method);
	}

	public void setHandlers(Handler editHandler, Handler deleteHandler) {
		this.editHandler = editHandler;
		this.deleteHandler = deleteHandler;
	}
}
