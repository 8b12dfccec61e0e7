/*
 * Carries one notification's content and its tap target, and can be refilled from a Bundle of
 * extras.
 */
package app.chat2;

import android.graphics.Bitmap;
import android.os.Bundle;

public class NotificationPayload {
	public int notifId;
	public String title;
	public String text;
	public Bitmap bitmap;
	public String imageUrl;
	public String target = null;
	public String value = null;

	public void readFromBundle(Bundle extras) {
		this.text = extras.getString("text");
		this.title = extras.getString("title");
		// notifId falls back to 1 when absent, and imageUrl is not read from the bundle.
		this.notifId = extras.getInt("notifId", 1);
		this.target = extras.getString("target");
		this.value = extras.getString("value");
		this.bitmap = extras.getParcelable("bitmap");
	}


}
