/*
 * Runs a swipe deck of five card views over a growing list of profiles. The caller supplies the
 * views and buttons, then loadFirstPage requests the first batch. A drag (TouchDragListener) or a
 * button sends a message to swipeHandler, and onSwipe then sends a vote, restacks the cards and
 * rebinds the swiped view to a later profile. The vote response goes to preloadHandler, which can
 * open a match dialog and append more profiles. currentIndex is both the slot of the top view and
 * that card's index in profiles, and the list is trimmed by five each time the slot wraps.
 */
package app.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.valvodex.app.MainActivity;
import de.valvodex.app.R;

import app.chat2.HtmlHelper;
import app.chat2.PictureGallery;
import app.chat2.SyncScheduler;

import app.fragments.ProfileFragment;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwipeManager {

	protected Activity activity;
	protected ServerHandler connectionHandler;
	protected ServerConnection requestTask;
    /**
     * Receives each vote response, since sendVote attaches it to every vote request.
     */
    protected ServerHandler preloadHandler = new ServerHandler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.e("WdmkManager", "Handle (" + msg.what + "): " + msg.arg1);
            // Only what 1 is parsed; JSON errors are swallowed, so profiles appended before the
            // failing row stay in the list.
            if (msg.what == 1)
            {
                try
                {
                    JSONObject jsonResponse = (JSONObject) msg.obj;
                    if(jsonResponse.getBoolean("success"))
                    {
                        JSONObject wdmkObj = jsonResponse.getJSONObject("wdmk");

                        // opt lets a response with no match or a non-object value skip the dialog.
                        Object matchObj = wdmkObj.opt("match");
                        if (matchObj instanceof JSONObject)
                        {
                            final String nick = ((JSONObject) matchObj).getString("nick");
                            final String userId = ((JSONObject) matchObj).getString("user_id");
                            final String imageUrl = ((JSONObject) matchObj).getString("picsrc");

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMatchDialog(nick, userId, imageUrl);
                                }
                            });
                        }

                        // Appended profiles land after the ones already queued, so bindNextCard
                        // reaches them once current+5 exceeds the earlier list.
                        Object preloadObj = wdmkObj.get("preload");
                        if (preloadObj instanceof JSONObject)
                        {
                            Log.e("WdmkManager", "Preload: " + preloadObj.toString());
                            int counter = ((JSONObject) preloadObj).getInt("numrows");

                            JSONArray galleries = ((JSONObject) preloadObj).getJSONArray("wdmk");
                            JSONObject currentObj;
                            // The loop count comes from numrows, not the array length.
                            for (int i = 0; i < counter; i++) {
                                currentObj = galleries.getJSONObject(i);
                                final PictureGallery gallery = new PictureGallery(activity);
                                // Same fields as parseProfiles, which bindCard relies on: gender
                                // "w" picks the female colour. Pictures are not added here.
                                gallery.nick = currentObj.getString("nick");
                                gallery.userId = currentObj.getString("user_id");
                                gallery.gender = currentObj.getString("gesch");
                                gallery.location = currentObj.getString("ort");
                                gallery.distance = currentObj.getString("distance");
                                gallery.age = currentObj.getInt("age");
                                gallery.mainImageUrl = currentObj.getString("picsrc");

                                profiles.add(gallery);
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                }
            }
            super.handleMessage(msg);
        }
    };

    public SwipeManager(Activity activity)
	{
		this.activity = activity;
		this.requestTask = new ServerConnection(activity);
		this.profiles = new ArrayList<PictureGallery>(15);

        // Placeholder that only logs; a real handler must be set before loadFirstPage.
        connectionHandler = new ServerHandler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				Log.w("WdmkManager", "### ConnectionHandler was not set!! Default used...");
			}
		};
	}

	public ArrayList<PictureGallery> profiles;
	protected ArrayList<View> views;
	/**
	 * The views are used by index 0 to 4, so at least five are needed before updateCardOrder or a
	 * swipe runs.
	 */
	public void setCardViews(ArrayList<View> views)
	{
		this.views = views;
		View cardView;
		for (int i = 0; i < views.size(); i++)
		{
			cardView = views.get(i);
			cardView.setOnTouchListener(this.cardTouchListener);

			// The click areas get the forwarding listener so a drag that starts on them still
			// moves the card.
			cardView.findViewById(R.id.viewClickRight).setOnTouchListener(this.forwardTouchListener);
			cardView.findViewById(R.id.viewClickLeft).setOnTouchListener(this.forwardTouchListener);
		}
	}

	/**
	 * setCardViews and setButtons must come first: updateCardOrder(0) reads views 0 to 4 and
	 * raiseButtons reads both buttons.
	 */
	public void loadFirstPage()
	{
		try
		{
			requestTask.showProgressMessage("Lade...");
			this.updateCardOrder(0);
			// The handler is read now, so a later setConnectionHandler does not affect this
			// request.
			requestTask.setHandler(connectionHandler);
			requestTask.setPath("/android/wdmkinit");
			requestTask.execute();
		}
		catch (IllegalStateException ex)
		{
			// On failure, binds up to five cards from whatever is already in profiles.
			requestTask.hideProgress();
			Log.e("WdmkManager", "IllegalStateException: "+ex.getMessage());
			ex.printStackTrace();
			this.bindCards(5);
		}
	}

	public void setConnectionHandler(ServerHandler handler)
	{
		this.connectionHandler = handler;
	}

	protected ImageButton likeButton;
	protected ImageButton dislikeButton;
	/**
	 * Dislike sends what 3 and like sends what 2, which swipeHandler treats like the left and
	 * right drags.
	 */
	public void setButtons(ImageButton like, ImageButton dislike)
	{
		dislike.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				Message dislikeMsg = swipeHandler.obtainMessage();
				dislikeMsg.what = 3;
				// dispatchMessage runs handleMessage right away on the caller's thread instead of
				// queueing it.
				swipeHandler.dispatchMessage(dislikeMsg);
			}
		});

		like.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Message likeMsg = swipeHandler.obtainMessage();
				likeMsg.what = 2;
				swipeHandler.dispatchMessage(likeMsg);
			}
		});

		this.dislikeButton = dislike;
		this.likeButton = like;
	}

	/**
	 * One listener is shared by every card; its down position and offset are per gesture, not per
	 * card.
	 */
	private View.OnTouchListener cardTouchListener = new TouchDragListener(this);

	// Touches on the click areas are passed on to the card so it can still be dragged
	private View.OnTouchListener forwardTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			Log.w("WdmkManager", "inner - OnTouch!!!");
			cardTouchListener.onTouch(((View) v.getParent()), event);
			// Returning false lets the click area still handle the touch itself, so its click
			// listener can fire.
			return false;
		}
	};

	/**
	 * Appends one gallery per row and returns false on any JSON error, keeping the rows added
	 * before it.
	 */
	public boolean parseProfiles(JSONObject jsonResponse)
	{
		try
		{
			int counter = jsonResponse.getInt("numrows");
			JSONArray galleries = jsonResponse.getJSONArray("wdmk");
			PictureGallery gallery;
			JSONObject currentObj;
			for(int i=0;i<counter;i++)
			{
				currentObj = galleries.getJSONObject(i);

				String location = currentObj.getString("ort");
				gallery = new PictureGallery(activity);
				gallery.userId = currentObj.getString("user_id");
				gallery.nick = currentObj.getString("nick");
				gallery.gender = currentObj.getString("gesch");
				// The text "null" is shown as an empty location.
				gallery.location = "null".equals(location) ? "" : location;
				gallery.distance = currentObj.getString("distance");
				gallery.mainImageUrl = currentObj.getString("picsrc");
				gallery.age = currentObj.getInt("age");
				// "pics" holds a JSON array as a string, so it is parsed again.
				gallery.addPictures(new JSONArray(currentObj.getString("pics")));

				profiles.add(gallery);
			}
			return true;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Slot of the top card (0 to 4) and index of its profile in profiles.
	 */
	private int currentIndex=0;
	/**
	 * Binds views[i] to profiles[i] for i < offset and hides the other views. Both lists need at
	 * least offset entries.
	 */
	public void bindCards(int offset)
	{
		if(views.size()>0 && profiles.size()>0)
		{
			for(int i=0;i<offset;i++)
			{
				this.bindCard(views.get(i), profiles.get(i));
			}
			for(int i=offset;i<views.size();i++)
			{
				views.get(i).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Gives the swiped view the profile five places later, the one for its slot in the next round,
	 * or hides it if there is none.
	 */
	public void bindNextCard(int current)
	{
		View view = views.get(current);
		// Example: current 2 binds profiles[7]; with only 6 profiles the view is hidden.
		int currentPos = current + 5;
		if(profiles.size() > currentPos)
		{
			this.bindCard(view, profiles.get(currentPos));
		}
		else
		{
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the card's texts, starts the main image load and refreshes the picture indicators for
	 * this gallery.
	 */
	private void bindCard(View cardView, PictureGallery gallery)
	{
		final ProgressBar loader = cardView.findViewById(R.id.pbSwipeLoader);
		final LinearLayout imagesList = cardView.findViewById(R.id.imagesListLayout);

		final TextView nameAge = cardView.findViewById(R.id.tvSwipeNameAge);
		final TextView locationDistance = cardView.findViewById(R.id.tvSwipeLocationDistance);
		final ImageView image = cardView.findViewById(R.id.ivSwipeImage);

		int color = ResourcesCompat.getColor(this.activity.getResources(),
				gallery.gender.equals("w") ? R.color.colorTextFemale : R.color.colorTextMale, null );
		nameAge.setText(gallery.nick + ", " + gallery.age);
		nameAge.setTextColor(color);
		// The user id kept in the tag is what the click handler below opens.
		nameAge.setTag(gallery.userId);
		locationDistance.setText((gallery.location == null ? "" : gallery.location) + " (" + gallery.distance + " Km)");
		locationDistance.setTextColor(color);

		// Once the gallery reports the image loaded, hides the spinner and raises the image and
		// labels in order.
		gallery.setCallback(new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loader.setVisibility(View.GONE);
						Log.w("WdmkManager", "Image loaded");
						// Values 1005 to 1009 sit above the card stack's 1000 to 1004 and below
						// the buttons' 1010 and 1011.
						image.setZ(1005);
						imagesList.setZ(1006);
						((View) nameAge.getParent()).setZ(1007);
						nameAge.setZ(1008);
						locationDistance.setZ(1009);
					}
				});
			}
		});

		gallery.loadMainImage(image); // intial binding
		nameAge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)activity).showFragment(ProfileFragment.newInstance(v.getTag().toString()), "profile");
			}
		});

		this.setClickAreas(cardView.findViewById(R.id.viewClickLeft), cardView.findViewById(R.id.viewClickRight));
		this.showImageIndicators(imagesList, gallery);
	}

	/**
	 * Each bind sets new listeners; they act on currentIndex, not on the card they were set from.
	 */
	private void setClickAreas(View viewClickLeft, View viewClickRight)
	{
		viewClickLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePicture(-1);
			}
		});
		viewClickRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePicture(1);
			}
		});
	}

	/**
	 * Steps the top card's gallery by offset and ignores the step at either end or onto a null
	 * picture.
	 */
	private void changePicture(int offset) {
		PictureGallery gallery = profiles.get(currentIndex);
		Log.w("WdmkManager", "changePicture : " + offset);
		Log.i("WdmkManager", "Pictures : " + gallery.pictures.size());
		Log.i("WdmkManager", "Current : " + gallery.index);
		int newIndex = gallery.index + offset;
		// Example: index 0 with offset -1 gives -1 and returns; with 3 pictures, index 2 plus 1
		// also returns.
		if (newIndex < 0 || newIndex >= gallery.pictures.size() || gallery.pictures.get(newIndex) == null) {
			return;
		}

		gallery.loadImage(
				(ImageView) views.get(currentIndex).findViewById(R.id.ivSwipeImage),
				gallery.pictures.get(newIndex));
		// index must change before showImageIndicators, which marks the active picture from it.
		gallery.index = newIndex;
		showImageIndicators(
				(LinearLayout) views.get(currentIndex).findViewById(R.id.imagesListLayout),
				gallery);

		// Lifts the label row above the newly loaded image again.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((View)views.get(currentIndex).findViewById(R.id.tvSwipeNameAge).getParent()).setZ(1007);
				views.get(currentIndex).findViewById(R.id.tvSwipeNameAge).setZ(1008);
				views.get(currentIndex).findViewById(R.id.tvSwipeLocationDistance).setZ(1009);
			}
		});
	}

	/**
	 * Rebuilds one indicator per picture, with the one at gallery.index drawn active.
	 */
	private void showImageIndicators(final LinearLayout images, final PictureGallery gallery)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Cleared first so rebinding does not add indicators on top of the old ones.
				images.removeAllViews();
				if(gallery.pictures.size()>0)
				{
					for(int i=0;i<gallery.pictures.size();i++)
					{
						Log.w("WdmkManager", "Add Morepicture display " + i);
						ImageView imageView = new ImageView(activity);
						imageView.setImageResource(i == gallery.index ? R.drawable.imagelist_active : R.drawable.imagelist_inactive);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
						// Weight 1 gives every indicator an equal share of the row.
						params.weight = 1;
						params.leftMargin = SyncScheduler.dpToPx(activity, 2);
						params.rightMargin = SyncScheduler.dpToPx(activity, 2);
						imageView.setLayoutParams(params);
						images.addView(imageView);
					}
					images.bringToFront();
				}
			}
		});
	}

	// Stacks the five cards so the card at "offset" is on top; newTop is the card at the bottom
	public void updateCardOrder(int offset)
	{
		int newTop = 0;
		switch (offset)
		{
			// Example: offset 3 stacks views 3, 4, 0, 1, 2 from top to bottom.
			case 0:
				views.get(0).setZ(1004);
				views.get(1).setZ(1003);
				views.get(2).setZ(1002);
				views.get(3).setZ(1001);
				views.get(4).setZ(1000);
				newTop = 4;
				break;
			case 1:
				views.get(1).setZ(1004);
				views.get(2).setZ(1003);
				views.get(3).setZ(1002);
				views.get(4).setZ(1001);
				views.get(0).setZ(1000);
				break;
			case 2:
				views.get(2).setZ(1004);
				views.get(3).setZ(1003);
				views.get(4).setZ(1002);
				views.get(0).setZ(1001);
				views.get(1).setZ(1000);
				newTop = 1;
				break;
			case 3:
				views.get(3).setZ(1004);
				views.get(4).setZ(1003);
				views.get(0).setZ(1002);
				views.get(1).setZ(1001);
				views.get(2).setZ(1000);
				newTop = 2;
				break;
			case 4:
				views.get(4).setZ(1004);
				views.get(0).setZ(1003);
				views.get(1).setZ(1002);
				views.get(2).setZ(1001);
				views.get(3).setZ(1000);
				newTop = 3;
				break;
			default:
				newTop = -1;
				break;
		}

		// A hidden top card means bindNextCard (or bindCards) found no profile left for it.
		if (views.get(offset).getVisibility() == View.GONE)
		{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showAlert("Keine weiteren Singles", "Es wurden keine weiteren Singles mit deinen Suchkriterien gefunden. Bitte versuche es später noch einmal!");
					hideButtons();
				}
			});
		}

		// Restacking sets card Z values, so the buttons are raised again each time.
		raiseButtons();
	}

	public void raiseButtons()
	{
		((View) this.dislikeButton.getParent()).setZ(1010);
		((View) this.likeButton.getParent()).setZ(1011);
	}

	/**
	 * Hides both buttons and every card, ending the deck until views are rebound.
	 */
	public void hideButtons()
	{
		this.dislikeButton.setVisibility(View.GONE);
		this.likeButton.setVisibility(View.GONE);

		for(View myview:this.views){
			myview.setVisibility(View.GONE);
		}
	}

	/**
	 * Goes through the latest connection, since sendVote replaces requestTask.
	 */
	public void showAlert(String title, String message)
	{
		this.requestTask.showAlert(title, message);
	}

	/**
	 * what 0 and 1 come from drags, 2 and 3 from the buttons; even values like, odd values
	 * dislike.
	 */
	public Handler swipeHandler = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
					onSwipe(true);
					break;
				case 1:
					onSwipe(false);
					break;
				case 2:
					onSwipe(true);
					break;
				case 3:
					onSwipe(false);
					break;
			}
		}
	};

	/**
	 * Does nothing when no profile is at currentIndex.
	 */
	protected void onSwipe(boolean liked)
	{
		if(profiles.size()>currentIndex)
		{
			PictureGallery gallery = profiles.get(currentIndex);
			Log.w("WdmkManager", "Action: "+liked+", UID: "+gallery.userId+", Nick:"+gallery.nick);

			// Post-increment keeps the swiped slot in current while currentIndex moves on and
			// wraps from 4 to 0.
			int current = currentIndex++;
			if(currentIndex == 5)
			{
				currentIndex = 0;
			}
			// pos sends the slot 0 to 4, not the index in the whole list.
			this.sendVote(gallery.userId, liked, current);
			Log.w("WdmkManager", "nextSwipe - current: "+views.get(current).getId()+", next: "+views.get(currentIndex).getId());
			// Example: swiping slot 4 sets currentIndex 0, so view 0 goes on top and view 4 to the
			// bottom.
			this.updateCardOrder(currentIndex);
			// Bound before the first five are dropped, as the next profile for the slot is counted
			// from the untrimmed list.
			this.bindNextCard(current);
			// After a wrap, dropping five entries makes profiles[5..9] the new [0..4]; e.g.
			// profiles[9], bound to view 4, becomes profiles[4], matching slot 4.
			if(currentIndex == 0)
			{
				for(int i=0;i<5;i++)
				{
					this.profiles.remove(0);
				}
			}
		}
	}

	/**
	 * Each vote uses a new ServerConnection with preloadHandler, so its response can bring a match
	 * or more profiles.
	 */
	protected void sendVote(String userId, boolean liked, int position)
	{
		Log.w("WdmkManager", "Send Vote - UID: " + userId + " : " + liked);
		Log.w("WdmkManager", "preloadMore - size: " + profiles.size());
		requestTask = new ServerConnection(activity);
		requestTask.setHandler(preloadHandler);
		requestTask.setPath("/android/wdmkvote");
		requestTask.addParam("usr", userId);
		// The vote is sent as "J" for like and "N" for dislike.
		requestTask.addParam("sel",  liked ? "J" : "N");
		requestTask.addParam("pos", String.valueOf(position));
		requestTask.execute();
	}

	/**
	 * Builds the match dialog with the user's picture and the dialog_match text.
	 */
	protected void showMatchDialog(final String nick, final String userId, final String imageUrl)
	{
		Log.i("WdmkManager", "AlertDialog: "+nick+" - "+userId+" - "+imageUrl);

		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		View viewInflated = this.activity.getLayoutInflater().inflate(R.layout.dialog_wdmk_match, null);
		ImageView ivUserimage = viewInflated.findViewById(R.id.ivUserimage);
		TextView tvMessage = viewInflated.findViewById(R.id.tvMatchMessage);

		ImageLoader imageLoader = new ImageLoader(this.activity);
		imageLoader.load(imageUrl, ivUserimage);

		// The nick is wrapped in strong tags before the text is turned into styled HTML.
		tvMessage.setText(HtmlHelper.htmlToSpanned(
				this.activity.getResources()
						.getString(R.string.dialog_match)
						.replace("%nick%", "<strong>"+nick+"</strong>")));

		builder.setView(viewInflated);
		final AlertDialog dialog = builder.create();

		// The negative button only closes the dialog.
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "weiterspielen", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Nachricht schreiben", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.e("WdmkManager", "TODO: Intent to Sendmessage - uid: "+userId);
			}
		});
		dialog.show();
	}

}
