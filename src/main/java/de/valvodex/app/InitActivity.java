/*
 * Runs the app's start-up sequence and decides whether the user lands in the main screen, the
 * login screen or an error dialog. onCreate shows the cached background and calls verifyServer,
 * which checks the connection with a random number. On success verifyServer calls checkSession,
 * which checks the stored session with the app's version, and checkSession hands over to
 * loadUserInfo, which stores the profile and opens MainActivity. The steps share the session,
 * user_id, background_image and profile keys stored through ServerConnection. Each server reply
 * arrives in a ServerHandler on the main looper, and every connection failure ends in
 * handleConnectionError.
 */
package de.valvodex.app;

import app.chatcache.ChatMessageCache;
import app.chatcache.SentMessageCache;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.net.ImageLoader;
import app.net.ServerConnection;
import app.net.ServerHandler;

import app.chat2.HtmlHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each step starts the next one only from its response handler, so the checks always run in the
 * order server, session, user info.
 */
public class InitActivity extends AppCompatActivity {



	/**
	 * Static and bound to the main looper, so the delayed retries in retrySessionCheck run on the UI thread.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Status line for the current step; failure paths append to it instead of replacing it.
	 */
	TextView statusText;
	ProgressBar progressBar;
	public ImageView backgroundImage;

	/**
	 * When true, a successful session check first empties the sent-message cache and the chat
	 * cache for id "0".
	 */
	private boolean resetPending = false;

	/**
	 * Connection errors with no stored login end here, where the user can only retry or close the
	 * app.
	 */
	private void showError(String error) {

		showRetryDialog(error);

	}

	/**
	 * Offline mode is offered only when both session and user_id are stored, because MainActivity
	 * needs a login to work from.
	 */
	private void handleConnectionError(String error) {
		ServerConnection sconn = new ServerConnection(getApplicationContext());
		String session = sconn.getString("session", null);
		String user_id = sconn.getString("user_id", null);
		if(session == null || user_id == null) {
			showError(error);
		} else {
			showOfflineDialog(error);
		}
	}

	/**
	 * Without a ConnectivityManager network, or with one that is not connected, this returns false
	 * and verifyServer fails without contacting the server.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	private void showRetryDialog(String errorMessage) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(InitActivity.this);
				builder.setTitle("Fehler");
				// An empty message falls back to the generic connection text.
				builder.setMessage(errorMessage.equals("") ? "Verbindung fehlgeschlagen" : errorMessage);
				builder.setPositiveButton("Erneut versuchen", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retrying restarts the whole chain, beginning again with the server
						// check.
						verifyServer(); // Erneuter Versuch
					}
				});
				builder.setNegativeButton("App schlie\u00dfen", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Ends the whole process, not just this activity.
						System.exit(0);
					}
				});
				builder.create().show();
			}
		});
	}

	private void showOfflineDialog(String offlineMessage) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(InitActivity.this);
				String text = (offlineMessage.equals("") ? "Verbindung fehlgeschlagen" : offlineMessage);
				text += "<br /><br />Du kannst im Offline-Modus fortfahren. Hierbei kann ein Datenverlust durch abgelaufene Zugangsdaten nicht ausgeschlossen werden.<br />Der Offline-Modus beschr\u00e4nkt sich hierbei auf das Nachrichtensystem.";
				builder.setTitle("Fehler");
				// The text holds <br /> tags, so it is turned into a Spanned for the dialog to
				// show the line breaks.
				builder.setMessage(HtmlHelper.htmlToSpanned(text));
				builder.setPositiveButton("Erneut versuchen", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						verifyServer(); // Erneuter Versuch
					}
				});
				builder.setNegativeButton("Offline Modus", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Opens MainActivity without new user data; the profile values saved by an
						// earlier loadUserInfo are used as they are.
						Intent mainIntent = new Intent(InitActivity.this, MainActivity.class);
						startActivity(mainIntent);
					}
				});
				builder.create().show();
			}
		});
	}

	/**
	 * Without a stored session or user_id no request is sent and the login screen opens at once.
	 */
	protected void checkSession() {
		ServerHandler serverHandler = new ServerHandler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					if(msg.what == 1) { //Achtung!! muss mit success im JSON abgeglichen werden!
						JSONObject json = (JSONObject) msg.obj;
						if(json.getBoolean("success") == true) {

							// A non-null version in the reply means a newer release is available.
							// The app continues only through the dialog: cancelling resumes with
							// loadUserInfo, and the website button opens the browser and finishes
							// this activity.
							if(!json.isNull("version")) {
								final String version = json.getString("version");
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AlertDialog.Builder warnung = new AlertDialog.Builder(InitActivity.this);
										warnung.setTitle("Neue Version verf\u00fcgbar");
										warnung.setMessage("Version "+version+" ist nun verf\u00fcgbar. Weitere Informationen sowie Download auf unserer Webseite");
										warnung.setNegativeButton("abbrechen", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dlg, int which) {
												dlg.dismiss();
												statusText.setText(getString(R.string.status_init_loaduser));
												loadUserInfo();

											}
										});
										warnung.setPositiveButton("zur Webseite", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dlg, int which) {
												Intent i = new Intent(Intent.ACTION_VIEW);
												i.setData(Uri.parse("https://www.datingportal.example/download/details/1000000006/Dating App"));
												startActivity(i);
												finish();
											}
										});
										warnung.create().show();

									}
								});
								// This return keeps loadUserInfo from starting before the user has
								// answered the version dialog.
								return;
							}
							if(resetPending)
							{
								SentMessageCache smc = new SentMessageCache(InitActivity.this);
								smc.clearAll();

								ChatMessageCache cmc = new ChatMessageCache(InitActivity.this,"0");
								cmc.clearAll();
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {


									statusText.setText(getString(R.string.status_init_loaduser));
									loadUserInfo();
								}
							});
							return;
						} else {


							// A failed session check is retried only if the message text mentions
							// a timeout: retrySessionCheck runs checkSession again after 10 seconds. Returning
							// here keeps the stored session.
							if(msg.toString().contains("Timeout") && msg.toString().contains("Timeout")) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mainHandler.postDelayed(retrySessionCheck, 10000);
										statusText.setText(getString(R.string.status_init_slow));
									}
								});
								return; // warten und nochmal versuchen
							}
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), "Zugangsdaten abgelaufen...", Toast.LENGTH_LONG).show();
								}
							});
							// Execution continues past this point to the credential clearing
							// below, so the login screen starts with no stored session.
							Intent loginIntent = new Intent(InitActivity.this, LoginActivity.class);

							startActivity(loginIntent);

						}
					} else {

						// The same 10 second retry applies when the request itself did not
						// succeed; any other failure offers a retry or the offline mode and keeps
						// the session.
						if(msg.toString().contains("Timeout")) {

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mainHandler.postDelayed(retrySessionCheck, 10000);
									statusText.setText(getString(R.string.status_init_slow));
								}
							});
							return; // warten und nochmal versuchen
						}
						// Any obj in the message, such as an error text, is appended to the dialog
						// message.
						handleConnectionError("Verbindungsfehler! " + (msg.obj != null ? msg.obj.toString() : ""));
						return;
					}
				} catch(JSONException ex) {
					ex.printStackTrace();

				}
				// Reached when the JSON could not be read, or after LoginActivity was started; the
				// stored credentials are cleared so the next start needs a new login. Every path
				// that must keep them returns earlier.
				ServerConnection sconn = new ServerConnection(getApplicationContext());
				sconn.putString("session", null); //Neu einloggen benötigt
				sconn.putString("user_id", null); //Neu einloggen benötigt

			}
		};

		ServerConnection sconn = new ServerConnection(getApplicationContext());
		String session = sconn.getString("session", null);
		String user_id = sconn.getString("user_id", null);

		// If the package lookup fails, "-" and -1 are sent as name and version.
		String pid = "-";
		PackageManager manager = this.getPackageManager();
		int version = -1;
		try {
			PackageInfo info = manager.getPackageInfo(
					this.getPackageName(), 0);
			pid = info.packageName;
			version = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if(session != null && user_id != null) {
			// Session prüfen
			sconn.setPath("/android/chksession");
			// The server gets the versionCode as a string, for example "ver=42" for version 42.
			sconn.addParam("ver", "" + version);
			sconn.addParam("vname", pid);
			sconn.setHandler(serverHandler);
			sconn.execute();
		} else {
			Intent loginintent = new Intent(this, LoginActivity.class);
			startActivity(loginintent);
			return;
		}

	}

	/**
	 * Requests the profile for the current session and moves on to MainActivity only if the reply
	 * has success set to true.
	 */
	protected void loadUserInfo() {
		ServerHandler serverHandler = new ServerHandler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					if(msg.what == 1) { //Achtung!! muss mit success im JSON abgeglichen werden!
						JSONObject json = (JSONObject) msg.obj;
						// Each field is read with a getter that throws JSONException when the key
						// is missing. The catch below only logs it, so no screen change follows.
						if(json.getBoolean("success") == true) {
							String gen = json.getString("gender");
							String nck = json.getString("nick");
							int age = json.getInt("age");
							String nofake = json.getString("nofake");
							String imgsrc = json.getString("imgsrc");

							// The profile is stored before MainActivity starts, so the main screen
							// can read gender, nick, age, image and nofake from storage.
							ServerConnection sn = new ServerConnection(getApplicationContext());
							sn.putString("gender", gen);
							sn.putString("nick", nck);
							sn.putString("imgsrc", imgsrc);
							sn.putInt("age", age);
							sn.putString("nofake", nofake);

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Intent mainIntent = new Intent(InitActivity.this, MainActivity.class);
									startActivity(mainIntent);
								}
							});
							return;
						} else {
							// An unsuccessful reply means the session is not accepted, so the user
							// must log in again.
							Intent loginintent = new Intent(InitActivity.this, LoginActivity.class);
							startActivity(loginintent);
						}
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The progress bar is hidden before the error dialog, because the
								// start-up chain stops until the user chooses retry or offline.
								progressBar.setVisibility(ProgressBar.GONE);
							}
						});


						handleConnectionError("Verbindungsfehler! " + (msg.obj != null ? msg.obj.toString() : ""));
						return;
					}
				} catch(JSONException ex) {
					ex.printStackTrace();

				}

			}
		};


		ServerConnection sconn = new ServerConnection(getApplicationContext());
		sconn.setPath("/android/userinit");
		sconn.setHandler(serverHandler);
		sconn.execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_init);
		statusText = findViewById(R.id.txtConnectionstatus);
		progressBar = findViewById(R.id.pbInit);
		backgroundImage = findViewById(R.id.ivBackground);
		ServerConnection sconn = new ServerConnection(this);
		// An empty default means no background has been saved yet, so no image is loaded.
		final String imgUrl = sconn.getString("background_image", "");
		if(!imgUrl.equals("")) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ImageLoader il = new ImageLoader(getApplication());
					il.load(imgUrl, backgroundImage);

				}
			});
		}
		// Starts the chain; every later step is triggered from the response handlers.
		verifyServer();
	}

	/**
	 * Posted with a 10 second delay after a timeout. It resets the status text and repeats only
	 * the session check, not the server check.
	 */
	private Runnable retrySessionCheck = new Runnable() {
		public void run() {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					statusText.setText(getString(R.string.status_init_chkses));
					checkSession();
				}
			});
		}
	};

	protected void verifyServer() {
		// With no network, the same error path is used as for a failed check.
		if(!isNetworkAvailable()) {
			statusText.append(" fehlgeschlagen");
			progressBar.setVisibility(ProgressBar.GONE);
			handleConnectionError("Keine Internetverbindung!");
			return;
		}
		// Zufällige Zahl generieren
		final int chkValue = (int)(Math.random() * (10000 - 100) + 100);

		// Dummy-Übertragung zum Test der Verbindung
		statusText.setText(R.string.status_init_check);
		ServerHandler serverHandler = new ServerHandler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 1) {
					JSONObject json = (JSONObject) msg.obj;
					try {

						int trsvalue = json.getInt("chk");
						// The server must return 22 times the number sent; for chkValue 5050 the
						// expected chk is 111100, and any other value is treated as a failed
						// connection.
						if(trsvalue == (chkValue * 23) - chkValue) {
							runOnUiThread(new Runnable() {
								public void run() {
									statusText.setText(getString(R.string.status_init_chkses));
									checkSession();
								}
							});
							final String imageUrl = json.getString("img");
							ServerConnection sconn = new ServerConnection(getApplication());
							final String oldbg = sconn.getString("background_image", "");
							// The new image URL is saved and loaded only when it differs from the
							// stored one, which onCreate already showed.
							if(!oldbg.equals(imageUrl)) {
								sconn.putString("background_image", imageUrl);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {

										ImageLoader il = new ImageLoader(getApplication());
										il.load(imageUrl, backgroundImage);

									}
								});
							}

						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									statusText.append(" fehlgeschlagen");
									progressBar.setVisibility(ProgressBar.GONE);
									handleConnectionError("Keine Internetverbindung!");
								}
							});
						}

					} catch(JSONException e) {
						final String ex = e.getMessage();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								statusText.append(" Exception");
								progressBar.setVisibility(ProgressBar.GONE);
								handleConnectionError("Keine Internetverbindung! " + ex);
							}
						});
					}
				} else if(msg.what == 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							statusText.append(" Fehler HTTP " + msg.arg1);
							progressBar.setVisibility(ProgressBar.GONE);
							handleConnectionError("Keine Internetverbindung! HTTP " + msg.arg1);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							statusText.append(" Exception");
							progressBar.setVisibility(ProgressBar.GONE);
							handleConnectionError("Keine Internetverbindung!");
						}
					});
				}
				// Every reply is logged, whatever its result.
				Log.i("InitActivity",msg.toString());
			}
		};

		ServerConnection sconn = new ServerConnection(getApplicationContext());
		sconn.setHandler(serverHandler);
		sconn.setPath("/android/check");
		// The random number goes out as parameter chk, and the handler above compares it with the
		// chk in the reply.
		sconn.addParam("chk", "" + chkValue);
		sconn.execute();

	}

}
