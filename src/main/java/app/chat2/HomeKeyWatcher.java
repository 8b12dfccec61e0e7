/*
 * Turns close-system-dialogs broadcasts into home-key and recent-apps callbacks. setListener must
 * run before register because it is what creates the receiver; without it, register and unregister
 * do nothing. The receiver reads the broadcast's "reason" extra and acts only on "homekey" and
 * "recentapps", ignoring broadcasts with no reason or another value.
 */
package app.chat2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * 主要检测用户的home建
 */
public class HomeKeyWatcher {
	private Context mContext;
	private IntentFilter mFilter;
	private SystemDialogReceiver mRecevier;
	private ActionListener mListener;
	public HomeKeyWatcher(Context context) {
		mContext = context;
		mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	}
	/**
	 * 设置监听的clicklistner
	 */
	public void setListener(ActionListener listener) {
		this.mListener = listener;
		// Call this once, before register: every call builds a new receiver, and unregister
		// removes only the current one.
		mRecevier = new SystemDialogReceiver();
	}
	/**
	 * 开始监听，注册
	 */
	public void register() {
		if (mRecevier != null)
			mContext.registerReceiver(mRecevier, mFilter);
	}
	/**
	 * Stops listening; the owner calls it when it is destroyed.
	 */
	public void unregister() {
		if (mRecevier != null)
			mContext.unregisterReceiver(mRecevier);
	}
	/**
	 * 广播接收者
	 *
	 */
	class SystemDialogReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra("reason");
				if (reason != null) {
					Log.e("hg", "action:" + action + ",reason:" + reason);
					if (mListener != null) {
						if (reason.equals("homekey")) {
							mListener.onHomePressed();
						} else if (reason.equals("recentapps")) {
							mListener.onRecentAppsPressed();
						}
					}
				}
			}
		}
	}
}
