/*
 * Shows chat heads in a floating window drawn over other apps and moves that window between layout
 * states. The view types are 0 initial, 1 maximized, 2 minimized, 3 moving and 4 info.
 * transitionTo checks the current viewType and passes a direction code to switchViewType, which
 * maps it to a type, applies that layout, updates the window and stores the type. onCreate adds
 * rootView to the WindowManager, onStartCommand adds one head per user id, and the shared touch
 * listener drags the window and stops the service when a head is dropped on the delete view.
 * chatHeads is ordered front first, and alignChatHeads lays the heads out in that order.
 */
package de.valvodex.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.chat2.ActionListener;
import app.chat2.ChatHeadView;
import app.chat2.DefaultConversation;
import app.chat2.HomeKeyWatcher;
import app.chat2.SyncScheduler;

import de.valvodex.app.MainActivity;
import de.valvodex.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 Service that draws chathead overlays and a chat area on top of other apps.<br>
 Intent extras: "user_id" and "imgsrc" (required), "message" (optional).
 */
public class OverlayChatService extends Service implements View.OnTouchListener, View.OnClickListener
{
	private WindowManager windowManager;
	private FrameLayout rootContainer;
	private WindowManager.LayoutParams layoutParams;
	private View rootView;
	/**
	 * Written only by switchViewType, after the new layout has been applied.
	 */
	private int viewType = 0;
	private RelativeLayout usersLayout;
	private FrameLayout chatLayout;
	private ImageView deleteView;
	/**
	 * The front head is at index 0. New heads are inserted there, and moveChatHeadToFront moves an
	 * existing head there.
	 */
	private List<ChatHeadView> chatHeads;
	protected Context context;
	private DefaultConversation overlayController;
	private HomeKeyWatcher homeKeyWatcher;
	
	/**
	 * A user already shown only has its head brought to the front. A new head is added to
	 * usersLayout, gets the shared touch listener and goes to index 0. The request for state 2
	 * then turns info into minimized, but from state 0 it lands in info.
	 */
	private void addChatHead(String userId, String photoUrl)
	{
		int index = indexOfChatHead(userId);
		if (index != -1)
		{
			moveChatHeadToFront(index);
			return;
		}
		final ChatHeadView chatHead = new ChatHeadView(this.context);
		chatHead.bind(userId, photoUrl);
		usersLayout.addView(chatHead.rootView);
		attachTouchListener(chatHead.rootView);
		windowManager.updateViewLayout(rootView, layoutParams);
		updateChatArea(userId, photoUrl);
		chatHeads.add(0, chatHead);
		
		transitionTo(  2, null);
	}
	
	/**
	 * Works like addChatHead but asks for info. From minimized this goes through direction 7. From
	 * info, maximized or moving, transitionTo returns false and the layout stays as it is.
	 */
	private void addChatHeadWithMessage(String userId, String photoUrl, String startMessage)
	{
		int index = indexOfChatHead(userId);
		if (index != -1)
		{
			moveChatHeadToFront(index);
			return;
		}
		final ChatHeadView chatHead = new ChatHeadView(this.context);
		chatHead.bind(userId, photoUrl);
		usersLayout.addView(chatHead.rootView);
		attachTouchListener(chatHead.rootView);
		windowManager.updateViewLayout(rootView, layoutParams);
		
		updateChatArea(userId, photoUrl);
		chatHeads.add(0, chatHead);
		
		transitionTo(4, null);
	}
	
	/**
	 * Clears the chat area when the id changes. For a non-null id it also makes a tap on the area
	 * open MainActivity on that user's chat. The info, minimized and moving layouts pass null to
	 * leave the area empty.
	 */
	private void updateChatArea(String userId, String photoUrl)
	{
		if (userId != currentChatId)
		{
			currentChatId = userId;
			
			// erase current
			chatLayout.removeAllViews();

			// currentChatId is set to null before this return, so the next non-null id always
			// counts as a change.
			if (userId == null) return;
			
			chatLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View p1)
					{
						// Open Link
						Intent intent = new Intent(context, MainActivity.class);
						// Starting an activity from a service context needs
						// FLAG_ACTIVITY_NEW_TASK.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("target", "chat");
						intent.putExtra("value", userId);
						startActivity(intent);
					}
				});
		}
	}
	
	/**
	 * Linear search that returns -1 when the user is absent. userId must not be null, because
	 * equals is called on it.
	 */
	private int indexOfChatHead(String userId)
	{
		for (int k = 0; k < chatHeads.size(); k++)
			if (userId.equals(chatHeads.get(k).userId)) return k;

		return -1;
	}
	
	/**
	 * Holds the last type passed to alignChatHeads so that a repeat call with the same type skips
	 * the relayout. The value -1 is never stored.
	 */
	private int lastAlignedType = -1;
	/**
	 Lines up the chatheads from left to right, the first one at the parent's start.<br>
	 Does nothing if the type equals the last aligned type; -1 always realigns.
	 */
	public void alignChatHeads(int type, MotionEvent mEvent)
	{
		Log.w("OverlayChatService", "alignChatHeads: " + type);
		Log.w("OverlayChatService", "last: " + lastAlignedType);
		
		if (lastAlignedType != type)
		{
			// Example: with the last value at 0, a call with -1 realigns and keeps 0, so a
			// following call with 0 is still skipped.
			if (type != -1) lastAlignedType = type;

			RelativeLayout last = null;
			RelativeLayout current;

			// The first pass clears both positioning rules on every head, so a rule left from an
			// earlier order cannot keep a head anchored to a neighbour that has since moved.
			for (ChatHeadView item : this.chatHeads)
			{
				Log.w("OverlayChatService", "item:" + item.toString());
				// Get the FrameLayout Layout Parameters
				RelativeLayout cView = (RelativeLayout)item.rootView;
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cView.getLayoutParams();
				lp.removeRule(RelativeLayout.RIGHT_OF);
				lp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
				cView.setLayoutParams(lp);
			}
			
			int idx = 0;
			for (ChatHeadView item : this.chatHeads)
			{
				Log.e("OverlayChatService", "alignChatHeads " + idx + " - item: " + item.userId);
				// Get the FrameLayout Layout Parameters
				try {
					current = (RelativeLayout)item.rootView;
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) current.getLayoutParams();

					// With heads A, B and C in list order, A gets ALIGN_PARENT_LEFT, B is placed
					// RIGHT_OF A's view id and C RIGHT_OF B's. A head that throws here is skipped
					// without advancing idx or last, so the next head takes its place in the
					// chain.
					if (idx == 0)
					{
						lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
						Log.i("OverlayChatService", "Align Start");
					}
					else
					{
						lp.addRule(RelativeLayout.RIGHT_OF, last.getId());
						Log.i("OverlayChatService", "Align Parent");
					}

					current.setLayoutParams(lp);
					idx++;
					last = current;
				}
				catch (NullPointerException npe) {
					npe.printStackTrace();
				}
			}
				usersLayout.invalidate();

			if (chatHeads.size() > 1)
			updateActiveChat(chatHeads.get(0).userId);
		}
	}
	
	public void attachTouchListener(View view)
	{
		view.setOnTouchListener(touchListener);
	}
	
	/**
	 * One listener is shared by every chat head view. Its fields carry a drag's start state
	 * between events, and each ACTION_DOWN resets them.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		float touchDownX = 0;
		float touchDownY = 0;
		int initialX = 0;
		int initialY = 0;
		private int lastAction;
		private boolean inTarget = false;
		
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			Log.d("OverlayChatService", "onTouch: ");
			Log.d("OverlayChatService", "View: " + v.getId() + ", " + event.toString());

			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					// Read on ACTION_UP to tell a tap from a drag.
					lastTouchTime = System.currentTimeMillis();

					inTarget = false;

					//remember the initial position.
					initialX = layoutParams.x;
					initialY = layoutParams.y;

					//get the touch location
					touchDownX = event.getRawX();
					touchDownY = event.getRawY();

					Log.e("OverlayChatService", "Init: " + initialX + "x" + initialY + " Touch: " + touchDownX + "x" + touchDownY);

					// the layout is not updated on touch down
					lastAction = event.getAction();
					return true;
				case MotionEvent.ACTION_MOVE:
					// From minimized this enters moving through direction 4, and while already
					// moving it returns true at once. From info or maximized it returns false, so
					// the event is not consumed and the window stays put.
					if (!transitionTo(3, event)) return false; // moving

					//Calculate the X and Y coordinates of the view.
					layoutParams.x = initialX + ((int) (event.getRawX() - touchDownX));
					layoutParams.y = initialY + ((int) (event.getRawY() - touchDownY));

					Log.e("OverlayChatService", "layoutParams.x = " + initialX + " - " + ((int)(event.getRawX())) + " - " + touchDownX);
					Log.e("OverlayChatService", "layoutParams.y = " + initialY + " - " + ((int)(event.getRawY())) + " - " + touchDownY);

					//Update the layout with new X & Y coordinate
					usersLayout.setX(layoutParams.x+touchDownX-SyncScheduler.dpToPx(context, 35));
					usersLayout.setY(layoutParams.y);

					Log.e("OverlayChatService", "setX() " + (-layoutParams.x)+touchDownX);
					Log.e("OverlayChatService", "setY() " + (layoutParams.y)+touchDownY);
					
					// snap onto the delete target when dragged over it
					inTarget = false;
					// The head counts as over the delete view when its top is below the delete
					// view's top minus one delete-view height and its left edge lies within one
					// width on either side of the delete view's left edge. It is then centred on
					// the delete view.
					if (usersLayout.getY() > deleteView.getY() - deleteView.getHeight() && usersLayout.getX() > deleteView.getX() - deleteView.getWidth() && usersLayout.getX() < deleteView.getX() + deleteView.getWidth())
					{
						inTarget = true;
						
						int ncX = (int)(deleteView.getX() + deleteView.getWidth() / 2);
						int ncY = (int)(deleteView.getY() + deleteView.getHeight() / 2);
						
						usersLayout.setX(ncX-usersLayout.getWidth()/2);
						usersLayout.setY(ncY-usersLayout.getHeight()/2);
					}
					Log.i("OverlayChatService", "isInX: " + inTarget);

					break;
				case MotionEvent.ACTION_UP:
				{
					long curTime = System.currentTimeMillis();
					long duration = curTime - lastTouchTime;
					
					// A release counts as a tap when no move came after the down or the touch
					// lasted under 500 ms. Anything else is treated as the end of a drag.
					if (lastAction == MotionEvent.ACTION_DOWN || duration < 500)
					{
						// Maximizing succeeds from minimized or moving. When it fails, for example
						// when already maximized, the tapped head is found by comparing its view
						// id with userId parsed as an int, so user ids must be numeric here.
						if (!transitionTo(1, event))
						{
							for (int i = 0; i < chatHeads.size(); i++)
							{
								Log.v("OverlayChatService", "item:" + chatHeads.get(i).userId + " | clicked:" + v.getId());
								if (Integer.parseInt(chatHeads.get(i).userId) == v.getId())
								{
									moveChatHeadToFront(i);
									break;
								}
							}
						}
						else
						{
							updateActiveChat(chatHeads.get(0).userId);
						}
						if (v.getId() == R.id.ivChatMenu)
						{
							Intent intent = new Intent(context, MainActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("target", "chat");
							intent.putExtra("value", chatHeads.get(0).userId);
							startActivity(intent);
							
							// overlayController is never assigned
							throw new NullPointerException();
						}
						else Log.i("OverlayChatService", v.getId() + " == 2131296546");
					}
					else
					{
						// A drag end returns to minimized through direction 6 and puts usersLayout
						// back at its origin. If the head was released over the delete view, the
						// service stops and onDestroy removes the overlay.
						transitionTo(2, event);
						
						usersLayout.setX(0);
						usersLayout.setY(0);
						
						if (inTarget) OverlayChatService.this.stopSelf();
						// Only x is restored to its touch-down value. y keeps the dragged offset,
						// so the window stays at its new height.
						layoutParams.x = initialX; // reset
					}
					break;
				}
				default:
					return false;
			}
			// Every consumed event ends by pushing layoutParams to the WindowManager, which is
			// what actually moves the window during a drag.
			lastAction = event.getAction();
			//Update the layout with new X & Y coordinate
			windowManager.updateViewLayout(rootView, layoutParams);
			return true;
		}
	};
	
	private long lastTouchTime = 0;
	
	@Override
	public void onClick(View view)
	{
		Log.i("OverlayChatService", "onClick");
	}
	
	/**
	 * An unknown direction leaves type at 0, so no layout is applied, but the window is still
	 * updated and viewType becomes 0. The method always returns true.
	 */
	public boolean switchViewType(int direction, MotionEvent mEvent) {
		Log.w("OverlayChatService", "doSwitchViewtype: " + direction);
		int type = 0;
		switch (direction) {
			case 1: // none to info
			case 7: // minimized to info
				type = 4; // info
				break;
			case 2: // info to minimized
			case 5: // maximized to minimized
			case 6: // moving to minimized
			case 8:
				type = 2; // minimized
				break;
			case 3:
			case 9:
				type = 1; // maximized
				break;
			case 4: // minimized to moving
				type = 3; // moving
		}
		
		switch (type) {
			case 1: // Maximized
				applyMaximizedLayout(mEvent);
				break;
			case 2: // Minimized
				applyMinimizedLayout(mEvent);
				break;
			case 3: // Moving
				applyMovingLayout(mEvent);
				break;
			case 4: // Info
				applyInfoLayout(mEvent);
				break;
			default:
		}
		windowManager.updateViewLayout(rootView, layoutParams);
		this.viewType = type;
		return true;
	}
	/* VIEW HELPER FUNCTIONS */
	
	protected void applyInfoLayout(MotionEvent mEvent)
	{
		Log.i("OverlayChatService", "setChatheadInfo()");
		deleteView.setVisibility(View.GONE);
		chatLayout.setVisibility(View.GONE);
		// A full-width strip 100 dp tall, with the chat area and the delete view hidden.
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = SyncScheduler.dpToPx(context, 100);
		usersLayout.getLayoutParams().width = WindowManager.LayoutParams.MATCH_PARENT;
		alignChatHeads(0, mEvent);
		rootView.setFocusableInTouchMode(false);
		updateChatArea(null, null);
	}
	
	protected void applyMaximizedLayout(MotionEvent mEvent)
	{
		Log.i("OverlayChatService", "setChatheadMaximized()");
		chatLayout.setVisibility(View.VISIBLE);
		deleteView.setVisibility(View.GONE);
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		usersLayout.getLayoutParams().width = WindowManager.LayoutParams.MATCH_PARENT;
		alignChatHeads(1, mEvent);
		rootView.setFocusableInTouchMode(true);
		// The chat area shows the front head's user. With no heads, it keeps whatever it last
		// showed.
		if (chatHeads.size() > 0)
		{
			updateChatArea(chatHeads.get(0).userId, null);
		}
	}
	
	protected void applyMinimizedLayout(MotionEvent mEvent)
	{
		Log.i("OverlayChatService", "setChatheadMinimized()");
		chatLayout.setVisibility(View.GONE);
		deleteView.setVisibility(View.GONE);
		// The window shrinks to a 70 dp square, and usersLayout is returned to its origin so that
		// an offset from a drag does not carry over.
		layoutParams.width = SyncScheduler.dpToPx(context, 70);
		layoutParams.height = SyncScheduler.dpToPx(context, 70);
		usersLayout.getLayoutParams().width = WindowManager.LayoutParams.MATCH_PARENT;
		
		usersLayout.setX(0);
		usersLayout.setY(0);
		alignChatHeads(0, mEvent);
		rootView.setFocusableInTouchMode(false);
		updateChatArea(null, null);
	}
	
	protected void applyMovingLayout(MotionEvent mEvent)
	{
		Log.i("OverlayChatService", "setChatheadMoving()");
		deleteView.setVisibility(View.VISIBLE);
		chatLayout.setVisibility(View.GONE);
		// The window covers the whole screen so the head can be dragged anywhere. The delete view
		// is shown only in this state.
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) usersLayout.getLayoutParams();
		lp.width = SyncScheduler.dpToPx(context, 70); // width of the chatheads
		usersLayout.setLayoutParams(lp);
		alignChatHeads(0, mEvent);
		rootView.setFocusableInTouchMode(false);
		updateChatArea(null, null);
	}
	
	/**
	 * Adjacent swaps shift each head before index back by one and keep their order, so [A,B,C,D]
	 * with index 2 becomes [C,A,B,D]. Passing -1 forces the relayout whatever the last aligned
	 * type was.
	 */
	public void moveChatHeadToFront(int index)
	{
		for (; index > 0; index--)
			Collections.swap(chatHeads, index, index - 1);
		alignChatHeads(-1, null);
	}
	
	private void updateActiveChat(String userId)
	{
	}

	/**
	 * The user id shown in the chat area, or null while the area is empty.
	 */
	String currentChatId = null;
	
	/**
	 Switches from the current viewType to the given one if that transition is allowed.<br>
	 
	 result boolean true, if the transition was done, false otherwise
	 */
	public boolean transitionTo(int newViewType, MotionEvent mEvent)
	{
		Log.w("OverlayChatService", "Current: " + viewType + ", toViewType: " + newViewType);

		// Allowed moves are 0 to 2 or 4 (both land in info), 1 to 2, 2 to 1, 3 or 4, 3 to 1, 2 or
		// 3, and 4 to 2. Every other pair returns false and changes nothing.
		switch (viewType) {
			case 0:
				if (newViewType == 4) {
					return switchViewType(1, mEvent);
				}
				if (newViewType == 2) {
					return switchViewType(1, mEvent);
				}
				break;
			case 1: // chat
				if (newViewType == 2) {
					return switchViewType(5, mEvent);
				}
				break;
			case 2: // chathead
				if (newViewType == 1) {
					return switchViewType(3, mEvent);
				}
				if (newViewType == 3) {
					return switchViewType(4, mEvent);
				}
				if (newViewType == 4) {
					return switchViewType(7, mEvent);
				}
				break;
			case 3: // moving
				if (newViewType == 2) {
					return  switchViewType(6, mEvent);
				}
				// Staying in moving returns true without a relayout, so repeated ACTION_MOVE
				// events pass straight through.
				if (newViewType == 3) return true;
				if (newViewType == 1) {
					// Moving to maximized passes through minimized first, then uses direction 3.
					switchViewType(6, mEvent);
					return  switchViewType(3, mEvent);
				}
				break;
			case 4: // info
				if (newViewType == 2) {
					return  switchViewType(2, mEvent);
				}
				break;
			default:
				return false;
		}
		return false;
	}
	
	/**
	 called if service created<br>
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.i("OverlayChatService", "onCreate");
		this.context = this.getBaseContext();
		
		windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		LayoutInflater inflater = LayoutInflater.from(this);
		chatHeads = new ArrayList<>();
		new Handler();
		
		// The overlay type (TYPE_PHONE before API 26) draws over other apps. FLAG_NOT_TOUCH_MODAL
		// passes touches outside the window to the windows behind.
		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);

		// With RIGHT and TOP gravity, x and y are offsets from the top right corner, and the
		// window starts 100 px down.
		layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
		layoutParams.x = 0;
		layoutParams.y = 100;
		
		rootContainer = new FrameLayout(context)
		{
		};
		rootContainer.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// Inflating with a root attaches the layout to that root and returns the root, so rootView
		// is rootContainer itself.
		rootView = inflater.inflate(R.layout.fragment_chat_overlay, rootContainer);
		windowManager.addView(rootView, layoutParams);

		usersLayout = rootView.findViewById(R.id.lay_chat_overlay_users);
		chatLayout = rootView.findViewById(R.id.lay_chat_overlay_chat);
		deleteView = rootView.findViewById(R.id.iv_delete);
		
		// Starting from viewType 0, a request for 2 maps to direction 1, so the service starts in
		// info rather than minimized.
		transitionTo(2, null);
		
		homeKeyWatcher = new HomeKeyWatcher(this);
		homeKeyWatcher.setListener(new ActionListener() {
			@Override
			public void onHomePressed()
			{
				Log.w("OverlayChatService", "onHomePressed......");
				// Pressing Home collapses info, maximized or moving to minimized. From minimized
				// the request is refused and nothing changes.
				transitionTo(2, null);
			}
			@Override
			public void onRecentAppsPressed()
			{
			}
		});
		homeKeyWatcher.register();
	}
	
	/**
		starts the chat with the infos<br>
		Intent-Extras:<br>
	String: user_id, imgsrc (required), message (optional)<br>
	*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("OverlayChatService", "onStartCommand");
		
		// A null intent, as on a sticky restart, adds no head.
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras == null) {
				Log.e("OverlayChatService", "no Extras!");
				// Missing extras, or an empty user_id or imgsrc, throw out of onStartCommand
				// instead of being ignored.
				throw new NullPointerException("No Extras submitted!! ");
			} else {
				Log.i("OverlayChatService", "extras given");

				String userValue = extras.getString("user_id", "");
				String imageValue = extras.getString("imgsrc", "");
				
				if (userValue.equals("")) {
					throw new NullPointerException("extras required: 'user_id'");
				}
				if (imageValue.equals("")) {
					throw new NullPointerException("extras required: 'imgsrc'");
				}
				
				// An absent message and an empty message are treated the same and add a plain
				// head.
				if (!extras.getString("message", "").equals(""))
					addChatHeadWithMessage(userValue, imageValue, extras.getString("message", ""));
				else
					addChatHead(userValue, imageValue);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i("OverlayChatService", "onBind");
		Bundle extras = intent.getExtras();
		
		if (extras == null) {
			Log.e("OverlayChatService", "onBind: no Extras!");
		} else {
			Log.i("OverlayChatService", "onBind: extras given");
			extras.getString("user_id");
			extras.getBoolean("only_head", false);
		}
		
		// A null binder means clients that bind receive no interface.
		return null;
	}
	
	@Override
	public void onRebind(Intent intent)
	{
		super.onRebind(intent);
		Log.i("OverlayChatService", "onRebind");
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		Log.i("OverlayChatService", "onTouch");
		// The chat heads use touchListener, not this method.
		return false;
	}

	@Override
	public void onDestroy()
	{
		Log.i("OverlayChatService", "onDestroy");
		super.onDestroy();

		// rootView is null after the first pass, so a second onDestroy neither removes the view
		// nor unregisters the watcher again.
		if (rootView != null)
		{
			windowManager.removeViewImmediate(rootView);
			rootView = null;
			homeKeyWatcher.unregister();
		}
	}
}
