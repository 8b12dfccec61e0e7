/*
 * Turns a server JSON object into NotificationPayload entries, choosing the parse path by the
 * constructor's mode argument. Mode 0 walks a list of typed notify items and sends each one to a
 * builder by its n_type. Mode 1 summarises pending chat messages, decrypting and decoding their
 * text and caching a single message. Mode 2 summarises profile visitors. Every path appends to the
 * shared notifications list, which callers read through getNotifications after construction.
 */
package app.chat2;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import app.chat.AbstractChatManager;
import app.chatcache.ChatMessage;
import app.chatcache.ChatMessageCache;
import app.net.ServerConnection;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationBuilder {
	private List<NotificationPayload> notifications = null;

	// mode: 0 = notify list, 1 = chat messages, 2 = profile visitors
	public NotificationBuilder(int mode, JSONObject notifyObject, Context context) {
		this.notifications = new ArrayList<>();
		try {
			// A JSONException from any path is caught below, so payloads added before the failure
			// stay in the list. A mode other than 0, 1 or 2 adds nothing.
			if (mode == 2) {
				this.addVisitorNotify(notifyObject);
			} else if (mode == 1) {
				this.addChatNotify(notifyObject, context);
			} else if (mode == 0) {
				this.parseNotifyList(notifyObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void parseNotifyList(JSONObject notifyList) throws JSONException {
		JSONArray list = notifyList.getJSONArray("notify");
		int n = list.length();
		// One item that fails to parse stops the loop, so the items after it are dropped.
		for(int i = 0; i < n; i++) {
			dispatchNotify(list.getJSONObject(i));
		}
	}

	/**
	 * Fallback builder for types without their own: id 100, target notify, no image.
	 */
	private void addNotifyItem(JSONObject obj) throws JSONException {
		JSONObject message = obj.getJSONObject("message");
		NotificationPayload payload = new NotificationPayload();
		payload.notifId = 100;
		payload.title = message.getString("title");
		payload.text = message.getString("text");
		payload.target = "notify";
		this.notifications.add(payload);
	}

	private void addPictureNotify(JSONObject obj) throws JSONException {
		JSONObject message = obj.getJSONObject("message");
		NotificationPayload payload = new NotificationPayload();
		payload.notifId = 103;
		payload.title = message.getString("title");
		payload.text = message.getString("text");
		// Unlike addNotifyItem, this builder also requires picsrc and fails without it.
		payload.imageUrl = obj.getString("picsrc");
		payload.target = "notify";
		this.notifications.add(payload);
	}

	private void addGpsNotify(JSONObject obj) throws JSONException {
		JSONObject message = obj.getJSONObject("message");
		NotificationPayload payload = new NotificationPayload();
		payload.notifId = 104;
		payload.title = message.getString("title");
		payload.text = message.getString("text");
		payload.imageUrl = obj.getString("picsrc");
		payload.target = "gps";
		// value carries the user_id as the argument for the gps target.
		payload.value = obj.getString("user_id");
		this.notifications.add(payload);
	}

	private void dispatchNotify(JSONObject obj) throws JSONException {
		String type = obj.getString("n_type");
		int n_type;
		// The type string is first mapped to a code and the code to a builder. "pinentry" maps to
		// 5, which has no case below, so it shares the default builder with unknown types.
		switch(type) {
			case "wdmk":
				n_type = 1;
				break;
			case "wdmk_n":
				n_type = 0;
				break;
			case "gpsresponse":
				n_type = 4;
				break;
			case "gps":
				n_type = 3;
				break;
			case "gameaction":
				n_type = 2;
				break;
			case "pinentry":
				n_type = 5;
				break;
			default:
				n_type = -1;
				break;
		}
		switch(n_type) {
			case 1:
				this.addProfileNotify(obj);
				break;
			case 0:
				this.addWdmkNotify(obj);
				break;
			case 2:
				this.addPictureNotify(obj);
				break;
			case 3:
			// "gps" and "gpsresponse" share one builder and therefore one id, 104.
			case 4:
				this.addGpsNotify(obj);
				break;
			default:
				this.addNotifyItem(obj);
		}
	}

	private void addProfileNotify(JSONObject obj) throws JSONException {
		JSONObject message = obj.getJSONObject("message");
		NotificationPayload payload = new NotificationPayload();
		// Same fields as the gps builder, but with target profile and id 102.
		payload.notifId = 102;
		payload.title = message.getString("title");
		payload.text = message.getString("text");
		payload.imageUrl = obj.getString("picsrc");
		payload.target = "profile";
		payload.value = obj.getString("user_id");
		this.notifications.add(payload);
	}

	private void addWdmkNotify(JSONObject obj) throws JSONException {
		JSONObject message = obj.getJSONObject("message");
		NotificationPayload payload = new NotificationPayload();
		payload.notifId = 101;
		payload.title = message.getString("title");
		payload.text = message.getString("text");
		payload.target = "wdmk";
		this.notifications.add(payload);
	}

	/**
	 * Builds one payload with id 1 in both branches: a detailed one for a single entry, or a
	 * summary with target messagelist for several.
	 */
	private void addChatNotify(JSONObject jsonObject, Context context) throws JSONException {
		JSONArray messages = jsonObject.getJSONArray("messages");
		NotificationPayload payload = new NotificationPayload();
		payload.notifId = 1;

		int num_messages = messages.length();
		// Used here only to read stored values: the per-sender key and the own user_id.
		ServerConnection connection = new ServerConnection(context);
		if (num_messages == 1) {
			JSONObject message = messages.getJSONObject(0);
			if (!message.isNull("user_id")) {
				// When the sender is the open chat (AbstractChatManager.userId), nothing is added,
				// and getNotifications then throws if this was the only payload.
				if (message.getString("user_id").equals(AbstractChatManager.userId)) {
					Log.w("NotifHlp", "No Notification!! Chat is currently open");
					return;
				}
			}

			Log.d("NotifHlp", message.toString());
			payload.title = "Du hast eine neue Nachricht erhalten";
			String appendix = "";
			// A number above 1 appends a count; for example, number 3 gives " (3)" after the nick.
			if (message.getInt("number") > 1) {
				appendix = " (" + message.getInt("number") + ")";
			}
			String text = message.getString("message");
			boolean decrypted = true;
			if (!message.isNull("enc") && message.getInt("enc") > 0) {
				// The key is stored per sender under encryption_ plus the sender id, with an empty
				// default when none is stored.
				String key = connection.getString("encryption_" + message.getString("user_id"), "");
				MessageCipher cipher = new MessageCipher(key);
				text = cipher.decryptText(text, message.getInt("enc"));
				// Unchanged text means decryption failed, and it is shown as received.
				decrypted = !text.equals(message.getString("message"));
			}
			// Base64 decoding is skipped when decryption failed, because the text is then still in
			// its encrypted form.
			if (decrypted && !message.isNull("b64") && message.getString("b64").equals("1")) {
				byte[] data = Base64.decode(text, Base64.DEFAULT);
				text = new String(data, StandardCharsets.UTF_8);
			}
			Log.w("NotifHlp", message.getString("nick") + appendix + ": " + text);
			payload.text = message.getString("nick") + appendix + ": " + text;
			payload.imageUrl = message.getString("imgsrc");
			payload.target = "chat";
			payload.value = message.getString("user_id");

			// The cache record keeps the received text, not the decrypted one, along with the enc
			// and b64 flags.
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.text = message.getString("message");
			chatMessage.rowId = message.getLong("mail_id");
			chatMessage.encryption = message.getInt("enc");
			chatMessage.type = message.getString("type");
			chatMessage.fromId = message.getLong("user_id");
			// The recipient is the own user id read from stored values.
			chatMessage.toId = Long.parseLong(connection.getString("user_id", ""));
			chatMessage.base64 = message.getString("b64").equals("1");
			chatMessage.setSentTime(message.getString("time_send"));
			ChatMessageCache cache = new ChatMessageCache(context, null);
			cache.saveRecord(chatMessage);
		} else {
			// The title counts the entries in messages; each entry's own number changes only its
			// line.
			payload.title = "Du hast neue Nachrichten von " + num_messages + " Nutzern";
			String append = "";
			for(int y = 0; y < num_messages; y++) {
				JSONObject message = messages.getJSONObject(y);
				Log.d("NotifHlp", message.toString());
				String appendTemp = "";
				if (message.getInt("number") > 1) {
					appendTemp = " (" + message.getInt("number") + ")";
				}
				String text = message.getString("message");
				boolean decrypted = true;
				if (!message.isNull("enc") && message.getInt("enc") > 0) {
					String key = connection.getString("encryption_" + message.getString("user_id"), "");
					MessageCipher cipher = new MessageCipher(key);
					text = cipher.decryptText(text, message.getInt("enc"));
					// Unchanged text means decryption failed, and it is shown as received.
					decrypted = !text.equals(message.getString("message"));
				}
				if (decrypted && !message.isNull("b64") && message.getString("b64").equals("1")) {
					byte[] data = Base64.decode(text, Base64.DEFAULT);
					text = new String(data, StandardCharsets.UTF_8);
				}
				// Each preview is cut to 15 characters and followed by "...", so a 20-character
				// text keeps only its first 15.
				if (text.length() > 15) {
					text = text.substring(0, 15);
				}
				append += message.getString("nick") + appendTemp + ": " + text + "...\n";
			}
			Log.w("NotifHlp", append + " haben dir geschrieben");
			payload.text = append + " haben dir geschrieben";
			payload.target = "messagelist";
		}
		this.notifications.add(payload);
	}


	private void addVisitorNotify(JSONObject jsonObject) throws JSONException {
		JSONArray visitors = jsonObject.getJSONArray("visitors");
		NotificationPayload payload = new NotificationPayload();
		payload.notifId = 2;
		// The count comes from notification_visitor, not from the array length, and the loop reads
		// that many entries.
		int num_visitors = jsonObject.getInt("notification_visitor");
		String append = "";
		if (num_visitors == 1) {
			payload.title = "ein neuer Profilbesucher";
			JSONObject visitor = visitors.getJSONObject(0);
			payload.text = visitor.getString("nick") + "(" + visitor.getString("age") + ") aus " + visitor.getString("ort") + " hat dein Profil besucht";
			payload.imageUrl = visitor.getString("picsrc");
			payload.target = "profile";
			payload.value = visitor.getString("user_id");
		} else {
			// Names are joined with commas and " und " before the last; for example, three
			// visitors A, B and C give "A, B und C". A count of 0 still takes this branch and
			// lists no one.
			payload.title = num_visitors + " neue Profilbesucher";
			for(int i = 0; i < num_visitors; i++) {
				JSONObject visitor = visitors.getJSONObject(i);
				append += visitor.getString("nick");
				if (i < (num_visitors - 2)) {
					append += ", ";
				} else if (i < (num_visitors - 1)) {
					append += " und ";
				}
			}
			payload.text = append + " haben dein Profil besucht";
			payload.target = "visitors";
		}
		this.notifications.add(payload);
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public List<NotificationPayload> getNotifications() {
		if (this.notifications.size() == 0) {
			throw new NullPointerException("NotificationObject not set");
		}
		return this.notifications;
	}
}
