/*
 * Builds the post dialogs and runs their server calls. Delete and edit go through the helper
 * classes in this package, while report, link detection and sharing handle their replies in
 * anonymous handlers. Replies are bounced to the main looper through runOnMain before they touch
 * views. The share dialog's Foto button saves the draft text and a flag, then calls the caller's
 * picture handler. After a photo lands in the fixed DCIM file, loadPhotoPreview shows it and
 * switches the post type to image, so the next share uploads that file.
 */
package app.chat2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.net.ImageLoader;
import app.net.ServerConnection;

import de.valvodex.app.R;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that build the dialogs for sharing, editing, deleting and reporting posts. The
 * share dialog keeps its views and state in static fields, so only one share dialog is consistent
 * at a time. Opening a new one replaces the view references and resets postType, lastUrl, linkUrl
 * and pictureHandler.
 */
public class PostDialogs
{
    /**
     * Holds either text or image. loadPhotoPreview sets image after a preview succeeds. The share
     * button sends it as the type and uploads the photo file only when it is image.
     */
    private static String postType = "text";
    /**
     * Context of the latest share dialog. Link detection and the photo preview use it because they
     * take no context of their own.
     */
    private static Context appContext;
    private static EditText messageInput;
    private static ImageView previewImage;
    private static ProgressBar progressBar;
    private static TextView titleView;
    private static Button shareButton;
    private static TextView disclaimerView;
    private static CheckBox toStreamCheck;
    private static LinearLayout toStreamLayout;
    private static TextView toStreamLabel;
    /**
     * Caller's handler for the photo button. The button appears only if this is non-null when the
     * dialog is built. showShareDialog clears it first, so setPictureHandler must be called after
     * showShareDialog returns but before its posted runnable runs.
     */
    private static Handler pictureHandler;
    /**
     * Bound to the main looper at class load. runOnMain posts through it, so even calls made on
     * the main thread run later, after the current message.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Last URL match sent for details. A repeat of the same match skips the request, so typing
     * after a link does not refetch it.
     */
    private static String lastUrl = "";
    /**
     * Set only by showLinkPreview from the server's details response, and sent as "url" with the
     * post. Reset to "" for each share dialog.
     */
    private static String linkUrl = "";

    /**
     * Always the same file, valvodex_cam.jpg in the public DCIM folder, so each new photo replaces
     * the last. It only builds the path and does not check that the file exists.
     */
    public static File getPhotoFile() throws IOException {
        // The empty child name leaves the DCIM folder itself as the parent.
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "");
        f = new File(f, "valvodex_cam.jpg");
        return f;
    }

    /**
     * Confirm dialog for deleting; the click listener does the request. Only pinwall, comment and
     * stream get a title and message, so any other target shows just the two buttons.
     */
    public static void showDeleteDialog(Context context, LayoutInflater inflater, String target, int id, Handler handler) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        if (target.equals("pinwall")) {
            b.setTitle("Beitrag löschen");
            b.setMessage("Möchtest du diesen Beitrag wirklich löschen?");
        } else if (target.equals("comment")) {
            b.setTitle("Kommentar löschen");
            b.setMessage("Möchtest du diesen Kommentar wirklich löschen?");
        } else if (target.equals("stream")) {
            b.setTitle("Post löschen");
            // The stream message is HTML so that its closing warning can be shown in bold.
            b.setMessage(HtmlHelper.htmlToSpanned("Bist du sicher, dass du diesen Post löschen möchtest?<br /><br /><strong>Dies löscht nicht den Original-Beitrag</strong>"));
        }
        b.setNegativeButton("Abbrechen", null);
        b.setPositiveButton("Löschen", new DeleteClickListener(context, target, id, handler));
        AlertDialog d = b.create();
        d.show();
    }

    /**
     * Two-phase edit. A loading dialog shows at once, then the content is fetched from the
     * target's edit path with just the id. EditDialogRunnable dismisses this dialog and opens the
     * real editor when the reply comes.
     */
    public static void showEditDialog(Context context, LayoutInflater inflater, String target, int id, Handler handler) {
        postType = "text";
        // show dialog and progress message
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        Log.e("ItemHelper", "target: " + target);
        if (target.equals("item"))  {
            b.setTitle("Beitrag bearbeiten");
            b.setMessage("lade...");
        }
        else if (target.equals("comment"))  {
            b.setTitle("Kommentar bearbeiten");
            b.setMessage("lade...");
        }
        else if (target.equals("stream"))  {
            b.setTitle("Post-Text bearbeiten");
            b.setMessage("lade...");
        }
        b.setNegativeButton("Abbrechen", null);
        // Kept final so the handler can dismiss it. Cancelling it does not stop the request, and
        // the editor still opens when the reply arrives.
        final AlertDialog d = b.create();
        d.show();

        // retrieve post content
        ServerConnection con = new ServerConnection(context);
        con.setPath("/android/" + target + "/edit");
        con.addIntParam("id", id);
        con.setHandler(new EditResponseHandler(Looper.getMainLooper(), d, context, inflater, target, id, handler));
        con.execute();
    }

    /**
     * Posted to the main looper, so callers on any thread can use it. The dialog shows after the
     * current message finishes.
     */
    public static void showInfoDialog(final Context context, final String title, final String message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder b = new AlertDialog.Builder(context);
                b.setTitle(title);
                b.setMessage(message);
                b.setNegativeButton("Schließen", null);
                AlertDialog d = b.create();
                d.show();
            }
        });
    }

    /**
     * Shows the link image when the server gave one by handing its URL to an ImageLoader for
     * previewImage. It also stores the server's url, which can differ from the matched text, as
     * the link the post will carry.
     */
    private static void showLinkPreview(final String type, final String url, final String image, final String title, final String description, final String embed) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (image != null) {
                    previewImage.setVisibility(View.VISIBLE);
                    new ImageLoader(appContext).load(image, previewImage);
                }
                linkUrl = url;
            }
        });
    }

    /**
     * Report dialog. The spinner position is sent as the type number, so the order of entries in
     * the layout's spinner fixes what each number means.
     */
    public static void showReportDialog(final Context context, LayoutInflater inflater, final String target, final int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View layout = inflater.inflate(R.layout.dialog_report_profile, null);
        final Spinner reportSpinner = layout.findViewById(R.id.spn_report_dropdown);
        final TextView reportDetail = layout.findViewById(R.id.edt_report_details);
        builder.setView(layout);
        builder.setTitle("Unterhaltung melden");
        builder.setNegativeButton("Abbrechen", null);
        builder.setPositiveButton("Meldung absenden", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int reportType = reportSpinner.getSelectedItemPosition();
                String reportDetails = reportDetail.getText().toString();
                // Position 0 counts as no choice and blocks sending. Returning from onClick still
                // closes the dialog, so the user must reopen it.
                if (reportType == 0) {
                    Toast.makeText(context, "Fehler! Keine Aktion ausgewählt!", Toast.LENGTH_LONG).show();
                    return;
                }
                // Position 3 needs details. An empty box blocks it, but whitespace-only text
                // passes because it is not trimmed.
                if (reportType == 3 && reportDetails.equals("")) {
                    Toast.makeText(context, "Fehler! Gewählter Typ erfordert Details!", Toast.LENGTH_LONG).show();
                    return;
                }

                ServerConnection con = new ServerConnection(context);
                con.showProgressMessage("Meldung wird übertragen...");
                // There is no slash before the target, so the target is appended straight onto
                // report. For example, target user gives /android/action/reportuser.
                con.setPath("/android/action/report" + target);
                con.addParam("type", "" + reportType);
                con.addIntParam("id", id);
                con.addParam("detail", reportDetails);
                // The handler already runs on the main looper, yet it posts again through
                // runOnMain, so the toast appears one message later.
                con.setHandler(new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(final Message response) {
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (response.what == 1) {
                                    try {
                                        JSONObject json = (JSONObject)response.obj;
                                        if (!json.isNull("success") && json.getBoolean("success")) {
                                            Toast.makeText(context, "Meldung erfolgreich verschickt. Vielen Dank!", Toast.LENGTH_LONG).show();
                                        }
                                        else
                                            Toast.makeText(context, "Fehler: " + json.getString("message"), Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {
                                        Toast.makeText(context, "Verbindungsfehler: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                    Toast.makeText(context, "Verbindungsfehler: " + response.arg1, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
                con.execute();
            }
        });
        AlertDialog reportDialog = builder.create();
        reportDialog.show();
    }

    /**
     * Queues r on the main looper. It never runs r inline, even when called from the main thread.
     */
    protected static void runOnMain(Runnable r) {
        mainHandler.post(r);
    }

    /**
     * Called once the camera has written the photo file. It reads the EXIF rotation on the calling
     * thread. Then, on the main thread, it shows a square preview turned upright and marks the
     * post as an image.
     */
    public static void loadPhotoPreview() {
        File file = null;
        try {
            file = getPhotoFile();
        } catch (IOException e) {
            e.printStackTrace();
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, "File not found!", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        Log.e("ItemHelper", "setFoto() Path: " + file.getAbsolutePath());
        ExifInterface exif = null;
        try {
            // If the file or its EXIF data cannot be read, the method returns silently and the
            // post stays text.
            exif = new ExifInterface(file.getCanonicalPath());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Defaults to 0 when the tag is absent. That matches none of the rotations below, so the
        // image is shown as decoded.
        final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        final File imgFile = file;
        Log.e("ItemHelper", "orientation: " + orientation);

        runOnMain(new Runnable() {
            @Override
            public void run() {
                // This block probes the static views. If no share dialog was built yet they are
                // null, and the NullPointerException ends the step before postType changes.
                try {
                    previewImage.setVisibility(View.VISIBLE);
                    disclaimerView.setText("Fotos in der Zeitleiste / Profilpinwand werden als Kurzzeitfotos im System gespeichert. Diese Posts werden nach 30 Tagen automatisch gelöscht.");
                }
                catch (NullPointerException ex) {
                    Log.e("ItemHelper", "Window not opened?? Relaunched after Error??");
                    return;
                }
                try {
                    previewImage.setVisibility(View.VISIBLE);
                    // The preview is resized to a fixed square with
                    // SyncScheduler.dpToPx(appContext, 80) on each side before the bitmap is set.
                    previewImage.setLayoutParams(new LinearLayout.LayoutParams(SyncScheduler.dpToPx(appContext, 80), SyncScheduler.dpToPx(appContext, 80)));
                    Bitmap bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

                    // Example: a photo stored as 4000x3000 with ROTATE_90 becomes 3000x4000 after
                    // createBitmap with the 90-degree matrix, so it shows upright.
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90);
                        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(180);
                        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(270);
                        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    }

                    previewImage.setImageBitmap(bmp);
                    previewImage.invalidate();
                    previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Set last, so any exception while decoding or rotating, caught below, leaves
                    // the post as text and the photo is not uploaded.
                    postType = "image";
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        });
    }

    /**
     * Does nothing before the first share dialog has set messageInput. After that it writes into
     * the latest dialog's box.
     */
    public static void setMessageText(String content) {
        if (messageInput != null) {
            messageInput.setText(content);
        }
    }

    /**
     * Mode 1 shows the photo disclaimer; any other value hides the disclaimer view.
     */
    public static void setDisclaimerVisible(int mode) {
        if (mode == 1) {
            disclaimerView.setVisibility(View.VISIBLE);
            disclaimerView.setText("Fotos in der Zeitleiste / Profilpinwand werden als Kurzzeitfotos im System gespeichert. Diese Posts werden nach 30 Tagen automatisch gelöscht.");
        }
        else
            disclaimerView.setVisibility(View.GONE);
    }

    public static void setPictureHandler(Handler h) {
        pictureHandler = h;
    }

    /**
     * Runs on every text change. It finds the first http or https URL followed by whitespace and
     * asks the server for details only when that match differs from the last one sent. The reply
     * fills the title and, through showLinkPreview, the image and link URL.
     */
    private static void detectLinkInText() {
        String text = messageInput.getText().toString();
        Log.i("ItemHelper", "Text: " + text);

        String regex = "\\bhttps?://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]\\s";
        Log.i("ItemHelper", "RegEx: " + regex);
        Pattern p = Pattern.compile(regex);

        Matcher m = p.matcher(text);
        if (m.find()) {
            String url = m.group(0);
            Log.e("ItemHelper", "URL Found: " + url);

            // Because the match carries its trailing whitespace, the same link followed by a
            // newline instead of a space counts as new and is fetched again.
            if (!url.equals(lastUrl)) {
                lastUrl = url;

                // Retrieve details
                ServerConnection con = new ServerConnection(appContext);
                // The matched text, trailing whitespace included, is what gets sent as the url
                // parameter.
                con.setPath("/android/getUrlDetails");
                con.addParam("url", url);
                con.setHandler(new Handler(Looper.getMainLooper()) {
                    public void handleMessage(final Message response) {
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                // Display result
                                if (response.what == 1) {
                                    try {
                                        JSONObject data = (JSONObject)response.obj;
                                        Log.e("ItemHelper", data.toString());
                                        final String url = data.getString("url");
                                        final String type = data.getString("type");
                                        final String image;
                                        final String title;
                                        final String description;
                                        final String embed;

                                        // Optional fields become null when absent or JSON null. A
                                        // missing url or type throws instead, and the empty catch
                                        // below drops the whole reply without a message.
                                        if (!data.isNull("image")) {
                                            image = data.getString("image");
                                        } else {
                                            image = null;
                                        }
                                        if (!data.isNull("title")) {
                                            title = data.getString("title");
                                            // This code is already on the main thread, but it
                                            // posts again, so the title shows one message after
                                            // this runnable.
                                            runOnMain(new Runnable() {
                                                @Override
                                                public void run() {
                                                    titleView.setVisibility(View.VISIBLE);
                                                    titleView.setText(title);
                                                }
                                            });
                                        } else {
                                            title = null;
                                        }
                                        if (!data.isNull("description")) {
                                            description = data.getString("description");
                                        } else {
                                            description = null;
                                        }
                                        if (!data.isNull("embed")) {
                                            embed = data.getString("embed");
                                        } else {
                                            embed = null;
                                        }
                                        showLinkPreview(type, url, image, title, description, embed);
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        });
                    }
                });
                con.execute();
            }
        }
    }
    /**
     * Resets the shared share state synchronously, then builds the dialog in a posted runnable.
     * Until that runnable runs, the view fields still point at the previous dialog's views.
     */
    public static void showShareDialog(final Context context, final LayoutInflater inflater, final String target, final int id, final Handler handler) {
        postType = "text";
        pictureHandler = null;
        lastUrl = "";
        linkUrl = "";
        appContext = context;

        runOnMain(new Runnable() {
            public void run() {
                AlertDialog.Builder b = new AlertDialog.Builder(context);
                b.setNegativeButton("Abbrechen", null);
                View layout = inflater.inflate(R.layout.activity_share2_sun, null);
                previewImage = layout.findViewById(R.id.ivShare2Sun);
                titleView = layout.findViewById(R.id.tvShare2Sun);
                disclaimerView = layout.findViewById(R.id.tvShareImageDisclaimer);
                messageInput = layout.findViewById(R.id.edtShare2Sun);
                toStreamLayout = layout.findViewById(R.id.lay_tostream);
                toStreamCheck = layout.findViewById(R.id.chk_tostream);
                toStreamLabel = layout.findViewById(R.id.tvToStream);
                shareButton = layout.findViewById(R.id.btnShare2Sun);
                progressBar = layout.findViewById(R.id.pbShare2Sun);
                View sectionSpinner = layout.findViewById(R.id.spnShare2SunSection);
                View linksSpinner = layout.findViewById(R.id.spnShare2SunUsers);
                // The section and user spinners in the shared layout are hidden. The layout's own
                // share button is hidden too, because posting goes through the dialog's positive
                // button.
                sectionSpinner.setVisibility(View.GONE);
                linksSpinner.setVisibility(View.GONE);
                previewImage.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                disclaimerView.setVisibility(View.GONE);
                messageInput.setHint("schreibe etwas...");

                // This connection is used only for its getString and putString storage, not for a
                // request. A draft saved by the Foto button is restored once and then cleared, so
                // reopening after the photo keeps the text.
                ServerConnection con = new ServerConnection(context);
                String content = con.getString("temporaryPostMessage", "");
                if (!content.equals("")) {
                    messageInput.setText(content);
                    con.putString("temporaryPostMessage", null);
                }

                // For stream, the timeline checkbox is forced on and hidden. INVISIBLE keeps its
                // space in the layout while the label is GONE.
                if (target.equals("pinwall"))
                    b.setTitle("Pinwandeintrag verfassen");
                else if (target.equals("stream")) {
                    b.setTitle("Beitrag verfassen");
                    disclaimerView.setVisibility(View.VISIBLE);
                    disclaimerView.setText("In der Zeitleiste können Beiträge nicht direkt gepostet werden. Dieser Beitrag wird auf deiner Pinwand gepostet und in der Zeitleiste Freigegeben. Beiträge in der Zeitleiste sind für alle Nutzer im Umkreis von 50 Km öffentlich sichtbar.");
                    toStreamCheck.setChecked(true);
                    toStreamLabel.setVisibility(View.GONE);
                    toStreamCheck.setVisibility(View.INVISIBLE);
                }
                // The listener is added after the draft is restored, so restored text does not
                // trigger link detection until the user edits it.
                messageInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        detectLinkInText();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                // Shows the public-visibility notice when checked and hides the disclaimer
                // otherwise. Unchecking also hides a photo disclaimer if one was shown.
                toStreamCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (isChecked) {
                                    disclaimerView.setVisibility(View.VISIBLE);
                                    disclaimerView.setText("Beiträge in der Zeitleiste sind für alle Nutzer im Umkreis von 50 Km öffentlich sichtbar.");
                                } else
                                    disclaimerView.setVisibility(View.GONE);
                            }
                        });
                    }
                });
                b.setView(layout);
                b.setPositiveButton("jetzt teilen", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // start save
                        if (messageInput.getText().toString().trim().equals("") && !postType.equals("image")) {
                            // Empty or whitespace-only text is rejected unless a photo preview set
                            // postType to image. The dialog still closes, so the user has to
                            // reopen it.
                            runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Kein Foto oder Text angegeben", Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }

                        ServerConnection con = new ServerConnection(context);
                        con.showProgressMessage("wird gepostst...");
                        // The create path depends on the target. For example, stream posts to
                        // /android/stream/create with the caller's id.
                        con.setPath("/android/" + target + "/create");
                        con.addIntParam("id", id);
                        // The text passes through HtmlHelper.encodeBase64Trimmed before sending,
                        // while the emptiness check above uses the raw text.
                        con.addParam("content", HtmlHelper.encodeBase64Trimmed(messageInput.getText().toString()));
                        // Empty unless link detection got a server reply for this dialog.
                        con.addParam("url", linkUrl);
                        con.addParam("toTL", toStreamCheck.isChecked() ? "1" : "0");
                        con.addParam("type", postType);
                        con.addParam("action", "save");
                        // The fixed photo file is attached under the field name image only when a
                        // preview set postType to image.
                        if (postType.equals("image")) {
                            File file = null;
                            try {
                                file = getPhotoFile();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            if (file != null) {
                                con.setUploadFile("image", file);
                            }
                        }
                        // Same double hop to the main thread as the report reply.
                        con.setHandler(new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(final Message response) {
                                runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        // read result and invoke the given Handler

                                        if (response.what == 1) {
                                            try {
                                                JSONObject result = (JSONObject) response.obj;
                                                if (!result.isNull("success") && result.getBoolean("success")) {
                                                    // On success the raw reply goes to the caller's
                                                    // handler without the id in arg2 that the delete and
                                                    // save paths add.
                                                    handler.dispatchMessage(response);
                                                } else
                                                    Toast.makeText(context, "Fehler: " + result.getString("message"), Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {
                                                Toast.makeText(context, "Verbindungsfehler: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                            }
                                        } else
                                            Toast.makeText(context, "Verbindungsfehler: " + response.arg1, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                        con.execute();
                    }
                });
                // pictureHandler is read when this runnable runs, so a handler set right after
                // showShareDialog returns is seen here.
                if (pictureHandler != null) {
                    b.setNeutralButton("Foto", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ServerConnection con2 = new ServerConnection(context);
                            // The flag and the current draft are stored before the handler runs,
                            // so whatever it starts can find them. The draft comes back when the
                            // next share dialog opens.
                            con2.putBoolean("makePicture", true);
                            con2.putString("temporaryPostMessage", messageInput.getText().toString());
                            Message response = new Message();
                            response.what = 1;
                            // The handler is called synchronously with what 1 on the main thread;
                            // the share dialog closes because a dialog button was pressed.
                            pictureHandler.dispatchMessage(response);
                        }
                    });
                }
                AlertDialog d = b.create();
                d.show();
            }
        });
    }
}
