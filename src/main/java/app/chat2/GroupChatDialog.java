/*
 * Builds and drives the group-chat dialogs: a member list with group details, a friend or user
 * picker for creating a group or adding members, an edit form for name, description and image, a
 * leave confirmation and a report form. A caller must first use addUsersToGroup, createGroupChat
 * or showGroupMembers, since these set the activity, mode and group id that every other method
 * reads. Server replies for the user lists go through the shared handler, which rebuilds the users
 * list that the adapter and list view display. In the picker, a tap flips each Profile's online
 * flag, and submitSelectedUsers later reads that flag to post the chosen ids. The dialog field
 * holds the most recent info, leave or report dialog, so buttons dismiss the old dialog before
 * opening the next.
 */
package app.chat2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.fragments.MessageListFragment;
import app.fragments.ProfileFragment;
import app.net.ImageLoader;
import app.net.ServerConnection;
import de.valvodex.app.MainActivity;
import de.valvodex.app.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.FileProvider;

public class GroupChatDialog {
    private Activity activity;

    /**
     * Shared with the adapter and filled by handler; it is cleared and refilled in place, so the
     * adapter keeps showing this same list object after each load.
     */
    private ArrayList<Profile> users = new ArrayList<>();
    private ListView listView;
    private ProfileAdapter adapter = null;
    /**
     * Copied into every loaded Profile's visible flag; true for the picker entry points and false
     * for the member list.
     */
    private boolean addMode = false;
    /**
     * The info, leave and report dialogs are stored here, each replacing the last; the picker and
     * edit dialogs are kept in locals instead.
     */
    private androidx.appcompat.app.AlertDialog dialog = null;
    /**
     * While true, a loaded list keeps its layout height; only showGroupMembers sets it false, so
     * only the member list is resized to fit its rows.
     */
    private boolean resizeOnLoad = true;

    /**
     * Set by addUsersToGroup and showGroupMembers; createGroupChat leaves it as it was, which is
     * null on a new instance.
     */
    private String groupId = null;

    /**
     * Sets the list height to fit every row, so the list does not scroll on its own inside the
     * dialog.
     */
    public void setListViewHeight(ListView view) {

        ListAdapter listAdapter = view.getAdapter();
        if (listAdapter == null) return;

        int sumHeight = 0;
        // Each row is built fresh with no recycled view and measured with unspecified size, giving
        // its natural height.
        for (int i = 0 ; i < listAdapter.getCount() ; i++) {
            View listItem = listAdapter.getView(i, null, view);

            listItem.measure(0,0);

            sumHeight += listItem.getMeasuredHeight();


        }

        ViewGroup.LayoutParams params = view.getLayoutParams();
        // For example, 3 rows of 120 px with a 2 px divider give 360 + 2 × 2 = 364 px, because
        // there is one divider fewer than rows.
        params.height = sumHeight + (view.getDividerHeight() * (listAdapter.getCount() -1 ));
        view.setLayoutParams(params);
        view.requestLayout();

    }

    /**
     * Asks for confirmation, then posts the group id to the leave endpoint and shows the server's
     * message as a toast.
     */
    private void leaveGroupChat(String gId) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);

        builder.setTitle("Gruppenchat verlassen");
        builder.setMessage("Möchtest du diesen Gruppenchat wirklich verlassen?");

        builder.setNegativeButton("Nein", null);

        builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ServerConnection sc = new ServerConnection(activity);

                sc.addParam("group",gId);
                sc.setPath("/android/leavegroupchat");

                sc.setHandler(new Handler(Looper.getMainLooper()) {
                    @Override public void handleMessage(Message msg) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String message="";

                                try {
                                    // The reply is read from the string form of msg.obj, and
                                    // msg.what is not checked here, so an error reply that is not
                                    // JSON ends in the catch below.
                                    JSONObject jo = new JSONObject(msg.obj.toString());

                                    message= jo.getString("message");

                                    if(jo.getBoolean("success")) {
                                        MessageListFragment fragment = MessageListFragment.newInstance(1);
                                        // This cast requires the activity to be MainActivity; on
                                        // success the chat list replaces the current fragment, and
                                        // the last argument is false here, while opening a profile
                                        // passes true.
                                        MainActivity mainActivity = (MainActivity) activity;
                                        mainActivity.replaceFragment(fragment, "MessageListFragment", false);
                                    }

                                } catch (JSONException e) {
                                    // Any missing field or unparsable reply replaces the server
                                    // text with the parse error, so the toast always has some
                                    // text.
                                    message="Fehler: " + e.getMessage();
                                }

                                Toast t =Toast.makeText(activity, message,Toast.LENGTH_LONG);

                                t.show();
                            }
                        });

                        // Runs for every reply, including failures, and logs the raw response.
                        Log.e("UserSelectDialog", msg.obj.toString());
                    }
                });

                sc.execute();
            }
        });

        // Overwrites the field that held the group info dialog; the leave button dismisses that
        // dialog first for this reason.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows a report form with a reason dropdown and a details field, and posts the report only
     * when the input passes the checks below. When called from the info dialog, uId receives the
     * group id.
     */
    private void reportUser(String uId) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View layout = inflater.inflate(R.layout.dialog_report_profile, null);
        final Spinner spn = layout.findViewById(R.id.spn_report_dropdown);
        final TextView details = layout.findViewById(R.id.edt_report_details);

        builder.setView(layout);

        builder.setTitle("Unterhaltung melden");
        builder.setNegativeButton("Abbrechen",null);
        builder.setPositiveButton("Meldung absenden", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dropdown position itself is sent as the report type, so the server must use
                // the same order as the dropdown entries.
                int type = spn.getSelectedItemPosition();
                String sDetails = details.getText().toString();

                boolean ok=true;

                // Position 0 counts as no reason chosen. Both checks can fail at once and show two
                // toasts. The standard dialog button closes the form even when a check fails, so
                // the text entered is lost.
                if (type==0) {
                    Toast.makeText(activity, "Fehler! Keine Aktion ausgewählt!" ,Toast.LENGTH_LONG).show();
                    ok=false;}
                // Position 3 is the only type that needs details; for example, type 3 with an
                // empty field is rejected, while type 2 with an empty field is sent.
                if (type==3 && sDetails.equals("")) {
                    Toast.makeText(activity, "Fehler! Gewählter Typ erfordert Details!",Toast.LENGTH_LONG).show();
                    ok=false;
                }

                if (ok) {
                    final ServerConnection sc = new ServerConnection(activity);

                    sc.showProgressMessage("Meldung wird übertragen...");
                    sc.setPath("/android/action/reportuser");
                    sc.addParam("type","" + type);
                    sc.addParam("uid",uId);
                    sc.addParam("detail",sDetails);

                    sc.setHandler(new Handler(Looper.getMainLooper()) {
                        @Override public void handleMessage(Message msg) {
                            activity.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    // msg.what equal to 1 is the only value treated as a reply
                                    // carrying a JSONObject; any other value is shown as a
                                    // connection error with msg.arg1.
                                    if(msg.what == 1) {
                                        try {
                                            JSONObject jo = (JSONObject) msg.obj;
                                            Toast t;

                                            // A missing success field counts as failure; if
                                            // message is also missing, getString throws and the
                                            // catch shows the parse error.
                                            if (!jo.isNull("success") && jo.getBoolean("success")) {
                                                t = Toast.makeText(activity, "Meldung erfolgreich verschickt. Vielen Dank!",Toast.LENGTH_LONG);
                                            }
                                            else
                                            {
                                                t = Toast.makeText(activity, "Fehler: " + jo.getString("message"),Toast.LENGTH_LONG);
                                            }

                                            t.show();
                                        } catch (JSONException e) {
                                            Toast.makeText(activity, "Verbindungsfehler: " + e.getMessage(),Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(activity, "Verbindungsfehler: " + msg.arg1, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    });

                    sc.execute();
                }
            }
        });

        dialog= builder.create();
        dialog.show();
    }

    /**
     * Opens the member list dialog with group details and action buttons, then loads members and
     * details from link in one request; title is not used.
     */
    private void showGroupInfo(final String link, final String title) {
        // A new adapter over the same users list, so rows left by an earlier load appear until the
        // new reply replaces them.
        adapter = new ProfileAdapter(activity,users);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();

        final View layout = inflater.inflate(R.layout.dialog_groupinfo, null);

        listView = layout.findViewById(R.id.listView);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                // The click id is used as an index into users, so this relies on the adapter
                // reporting each row's position as its id.
                Log.e("UserSelectDialog", "UserClicked " + users.get((int)id).id);
                ProfileFragment fragment = ProfileFragment.newInstance(users.get((int) id).id);
                MainActivity ma = (MainActivity) activity;
                ma.replaceFragment(fragment,"ProfileFragment",true);
                dialog.dismiss();
            }
        });

        builder.setView(layout);
        dialog = builder.create();
        dialog.show();

        ServerConnection sc = new ServerConnection(activity);
        sc.showProgressMessage("lade Nutzer...");
        sc.setPath(link);
        sc.setHandler(new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(final Message msg) {
                // The shared handler fills the member list first; the lines below then read the
                // group details from the same reply object.
                handler.handleMessage(msg);

                try {
                    // A non-JSONObject reply throws ClassCastException here, which the outer catch
                    // turns into a connection-error toast.
                    JSONObject b = (JSONObject) msg.obj;

                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            try {
                                // Without a details object the header stays as the layout defines
                                // it, and only the member list is filled.
                                if (!b.isNull("details")) {
                                    JSONObject gd = b.getJSONObject("details");

                                    // An empty name keeps the layout's default text; a non-empty
                                    // one is decoded and trimmed before display.
                                    if(!gd.getString("multi_name").isEmpty()){
                                            ((TextView) layout.findViewById(R.id.txt_group_name)).setText(HtmlHelper.decodeBase64Payload(gd.getString("multi_name").trim()));
                                    }
                                        final TextView tvMultiGroupdesc = layout.findViewById(R.id.txt_group_description);
                                        // The server can send the literal text null in any letter
                                        // case, so it is hidden just like an empty description.
                                        if (!gd.getString("description").isEmpty() && !gd.getString("description").toLowerCase().equals("null")) {
                                            tvMultiGroupdesc.setText(HtmlHelper.decodeBase64Payload(gd.getString("description").trim()));
                                            tvMultiGroupdesc.setVisibility(View.VISIBLE);
                                        }else{
                                            tvMultiGroupdesc.setVisibility(View.GONE);
                                        }

                                        TextView tv_createDetail = layout.findViewById(R.id.txt_group_creator);
                                        // The creation time is parsed, reformatted and joined with
                                        // the creator's nick; a missing created or nick field
                                        // throws and skips this and the image part below.
                                        tv_createDetail.setText("Erstellt am " + DateFormatter.formatDate(DateFormatter.parseDateTime(gd.getString("created")))+ " von " + gd.getString("nick"));

                                    // The image name is placed in a fixed URL path with a .jpg
                                    // suffix; an empty or null name hides the image view.
                                    if (!gd.getString("groupimage").isEmpty() && !gd.getString("groupimage").toLowerCase().equals("null")) {
                                        layout.findViewById(R.id.iv_group_backgroundImage).setVisibility(View.VISIBLE);
                                        ImageLoader il = new ImageLoader(activity);
                                        il.load("https://static.example/images/user/groupchat/" + gd.getString("groupimage") + ".jpg", (ImageView) layout.findViewById(R.id.iv_group_backgroundImage));
                                    }
                                    else
                                    {
                                        layout.findViewById(R.id.iv_group_backgroundImage).setVisibility(View.GONE);
                                    }
                                    }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch(Exception e){
                    Log.e("UserSelectDialog", e.getMessage());
                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast t = Toast.makeText(activity,  "Verbindungsfehler",Toast.LENGTH_LONG);
                            t.show();
                        }
                    });
                }
            }
        });

        sc.execute();

        // Window size is changed after show so the dialog's own attributes can be copied and then
        // overridden.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int screenWidth = displaymetrics.widthPixels;
        int screenHeight = displaymetrics.heightPixels;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());

        layoutParams.width = screenWidth;
        // Full screen width and 95% of the height; for example, a 1080 × 2000 screen gives 1080 ×
        // 1900.
        layoutParams.height = (int) (screenHeight * 0.95f);

        dialog.getWindow().setAttributes(layoutParams);

        Button btnAddMember = layout.findViewById(R.id.btn_addusers);
        btnAddMember.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A new instance is used, so the picker gets its own users list and state apart
                // from this dialog.
                GroupChatDialog dlg = new GroupChatDialog();
                dlg.addUsersToGroup(activity,groupId);
                dialog.dismiss();
            }
        });

        ImageButton editChat = layout.findViewById(R.id.imbGroupchatEdit);
        editChat.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // editGroupChat dismisses the info dialog itself as well; the second dismiss here
                // acts on the same dialog.
                editGroupChat(groupId);
                dialog.dismiss();
            }
        });

        Button btnLeaveGroup = layout.findViewById(R.id.btn_leavegroup);
        btnLeaveGroup.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The dismiss must come before the call, because leaveGroupChat replaces the
                // dialog field, and dismissing afterward would close the new confirmation.
                dialog.dismiss();
                leaveGroupChat(groupId);
            }
        });

        Button btnReportGroup = layout.findViewById(R.id.btn_reportgroup);
        btnReportGroup.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Dismissed first for the same reason as leaving: reportUser overwrites the dialog
                // field.
                dialog.dismiss();
                reportUser(groupId);
            }
        });
    }

    private void showUserSelector(final String link) {
        showFriendSelector(link,"Nutzer auswählen");
    }

    /**
     * Shows a tap-to-select list loaded from link and posts the selection back to the same link
     * when saved.
     */
    private void showFriendSelector(final String link, final String title) {
        adapter = new ProfileAdapter(activity,users);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();

        final View layout = inflater.inflate(R.layout.dialog_select_users, null);

        listView = layout.findViewById(R.id.listView);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                Log.e("UserSelectDialog", "ItemClicked");
                // The online flag stands in as the selection mark, and each tap flips it; the tint
                // shows the new state on the tapped row only.
                users.get((int)id).online = !users.get((int)id).online;
                if(users.get((int)id).online) {
                    ((ImageView) view.findViewById(R.id.ivProfileselectorChecked)).setColorFilter(Color.argb(100, 100, 100, 255));
                } else {
                    ((ImageView) view.findViewById(R.id.ivProfileselectorChecked)).setColorFilter(Color.argb(230, 230, 230, 230));
                }
            }
        });

        builder.setView(layout);

        builder.setTitle(title);
        builder.setNegativeButton("Abbrechen",null);
        builder.setPositiveButton("Speichern", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses the same path that loaded the list, so the server tells the load from the
                // save by the action parameter.
                submitSelectedUsers(link);
            }
        });

        // This local shadows the dialog field, so the field still holds whatever dialog was stored
        // before.
        Dialog dialog = builder.create();
        dialog.show();

        ServerConnection sc = new ServerConnection(activity);
        sc.showProgressMessage("lade Freunde...");
        sc.setPath(link);
        sc.setHandler(handler);

        sc.execute();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int screenWidth = displaymetrics.widthPixels;
        int screenHeight = displaymetrics.heightPixels;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());

        // 90% of both sides; a 1080 × 2000 screen gives 972 × 1800.
        layoutParams.width = (int) (screenWidth * 0.9f);
        layoutParams.height = (int)(screenHeight * 0.9f);

        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Request codes passed to startActivityForResult; the result is delivered to the activity's
     * onActivityResult with the same code.
     */
    public static final int REQ_TAKE_PICTURE = 14731;
    public static final int REQ_SELECT_PICTURE = 14730;

    /**
     * Builds a path in a temp folder under the public DCIM directory and creates the folder if
     * needed, but not the file.
     */
    private File createTempImageFile(String pictureName, String extension) {
        File oPictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        final File oTempDir = new File(oPictureDir.getAbsolutePath() + "/temp/");

        if (!oTempDir.exists()) {
            oTempDir.mkdirs();
        }

        // The extension is appended as given, so it must include the dot; for example, ("IMG_1",
        // ".jpg") gives …/DCIM/temp/IMG_1.jpg.
        String sFilePath = oTempDir.getAbsoluteFile() + "/" + pictureName + extension;

        return new File(sFilePath);
    }

    private void showImageUploadDialog(){
        final String gid = groupId;
        final Integer id;

        // For example, "G_42" yields 42 and "17" yields 17. A group id that is not numeric after
        // the prefix throws NumberFormatException, and one shorter than two characters throws from
        // substring.
        if (groupId.substring(0,2).equals("G_")){
            id = Integer.parseInt(gid.substring(2));
        }else{
            id = Integer.parseInt(gid);
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View layout = inflater.inflate(R.layout.dialog_select_imageupload, null);

        builder.setView(layout);
        builder.setTitle("Foto hochladen");
        builder.setNegativeButton("Abbrechen", null);
        // Kept final so both click handlers below can close it.
        final androidx.appcompat.app.AlertDialog imageDialog = builder.create();
        imageDialog.show();

        layout.findViewById(R.id.layBtn_makepicture).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                imageDialog.cancel();

                String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

                Uri tmpOutFile;

                File oImgtmp = null;

                try {
                    // The shared photo file, which ChatItemFragment uploads on REQ_TAKE_PICTURE.
                    oImgtmp = PostDialogs.getPhotoFile();
                    // Any earlier photo at that path is removed, so the camera writes into an
                    // empty file location.
                    oImgtmp.delete();
                } catch (Exception ex) {
                    Log.v("UserSelectDialog", "Can't create file to take picture!");
                    Toast.makeText(activity, "Please check SD card! Image shot is impossible!",Toast.LENGTH_LONG).show();

                    return;
                }

                // FileProvider throws if the file is outside the paths configured for this
                // authority, so the shared photo file must stay inside them.
                tmpOutFile = FileProvider.getUriForFile(activity, "de.valvodex.provider", oImgtmp);

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                intent.putExtra(MediaStore.EXTRA_OUTPUT,tmpOutFile);
                // Lets the camera app write to the content URI without direct access to the
                // storage path.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                activity.startActivityForResult(intent, REQ_TAKE_PICTURE);

                dialog.cancel();
            }
        });

        layout.findViewById(R.id.layBtn_selectpicture).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                imageDialog.cancel();

                Intent intent = new Intent();
                // Only JPEG content is offered in the chooser.
                intent.setType("image/jpeg");
                intent.setAction(Intent.ACTION_GET_CONTENT);

                activity.startActivityForResult(Intent.createChooser(intent, "Foto auswählen"), REQ_SELECT_PICTURE);

                dialog.cancel();
            }
        });
    }

    /**
     * Collects the ids of every selected profile and posts them with their count to link, and
     * ignores the reply.
     */
    private void submitSelectedUsers(final String link) {
        String str = "";
        int count = 0;

        for(Profile p:users) {
            if(p.online) {
                // Each id is followed by a pipe, so the string ends with one; ids 5 and 9 give
                // "5|9|" with a sum of 2. With no selection, "" and 0 are sent.
                str += p.id + "|";
                count++;
            }
        }

        ServerConnection sc = new ServerConnection(activity);
        sc.setPath(link);
        sc.addParam("action", "submit");
        sc.addIntParam("sum", count);
        sc.addParam("selected", str);

        sc.setHandler(new Handler(Looper.getMainLooper()) {
                @Override public void handleMessage(Message msg) {

            }
        });
        sc.execute();
    }

    /**
     * Shared reply handler for the picker and member list; it rebuilds users from the reply's list
     * array and refreshes the adapter.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message msg) {
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    if(msg.what == 1) {
                        try {
                            JSONObject jo = (JSONObject) msg.obj;

                            // A reply with no success field changes nothing and is only logged.
                            if (jo.isNull("success")) {
                                Log.e("UserSelectDialog", "No Success Data transmitted");
                                Log.e("UserSelectDialog",msg.obj.toString());
                                return;
                            }
                            if (!jo.getBoolean("success")) {
                                Log.e("UserSelectDialog",jo.getString("message"));
                                Log.e("UserSelectDialog",msg.obj.toString());
                                // Of the failure messages, only NO MEMBER produces a toast; any
                                // other failure is only logged.
                                if(jo.getString("message").equals("NO MEMBER")){
                                    Toast t = Toast.makeText(activity,"Du bist kein Mitglied dieses Gruppenchats",Toast.LENGTH_LONG);
                                    t.show();
                                }
                                return;
                            }
                            // Cleared before the list is read, so a reply with an empty list
                            // leaves users empty. A parse error partway leaves the rows added
                            // before it.
                            users.clear();

                            JSONArray userArray = jo.getJSONArray("list");

                            if (userArray.length() > 0) {
                                for (int i = 0; i < userArray.length(); i++) {
                                    JSONObject userData = userArray.getJSONObject(i);
                                    Log.e("UserSelectDialog", "Key: " + i);
                                    Log.e("UserSelectDialog", userData.toString());
                                    Profile p = new Profile();
                                    p.visible = addMode;
                                    p.nick = userData.getString("nick");
                                    p.id = userData.get("user_id").toString();

                                    // A non-empty personal name the user has set replaces the
                                    // nick.
                                    if (!userData.isNull("own_name") && !userData.getString("own_name").equals("")) {
                                        p.nick = userData.getString("own_name");
                                    }

                                    if (!userData.isNull("picsrc"))
                                        p.avatarUrl = userData.getString("picsrc");

                                    if (!userData.isNull("gesch"))
                                        userData.getString("gesch");

                                    // time_lastaction is preferred and lastact is the fallback;
                                    // the parsed date is stored in birthDate.
                                    if (!userData.isNull("time_lastaction")) {
                                        Date lastOnlineDate = DateFormatter.parseDateTime(userData.getString("time_lastaction"));
                                        p.birthDate = lastOnlineDate;
                                    }else if (!userData.isNull("lastact")) {
                                        Date lastOnlineDate = DateFormatter.parseDateTime(userData.getString("lastact"));
                                        p.birthDate = lastOnlineDate;
                                    }

                                    users.add(p);
                                }

                                listView.invalidate();
                                adapter.notifyDataSetInvalidated();
                                adapter.notifyDataSetChanged();

                                // Runs only after at least one row exists, so setListViewHeight
                                // never sees an empty list from this path.
                                if(!resizeOnLoad) setListViewHeight(listView);
                            }
                            else
                            {
                                // An empty list on a success reply shows an alert instead of an
                                // empty dialog.
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                                builder.setTitle("Keine Freunde gefunden");
                                builder.setMessage("Du hast noch keine Freundschaften auf Herzfinder geschlossen.");

                                builder.setNegativeButton("Schließen", null);
                                builder.create().show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast t = Toast.makeText(activity,"Verbindungsfehler: " + e.getMessage(),Toast.LENGTH_LONG);
                            t.show();
                        }
                    } else {
                        // Any msg.what other than 1 shows msg.arg1 as the error value.
                        Toast t = Toast.makeText(activity,"Verbindungsfehler: " + msg.arg1,Toast.LENGTH_LONG);
                        t.show();
                    }
                }
            });
        }
    };

    /**
     * Closes the info dialog, shows an edit form prefilled from the group's details, and reopens
     * the info dialog after closing or saving.
     */
    private void editGroupChat(String gId) {
        final String groupId = gId;

        dialog.dismiss();

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_groupedittitle, null);

        builder.setView(dialogView);
        builder.setTitle("Gruppenchat bearbeiten");

        builder.setNegativeButton("Schließen", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Closing the form returns the user to the member list for the same group.
                        showGroupInfo("/android/selectUsers/showgroupmembers/" + groupId,"Gruppenmitglieder");
                    }
        });
        builder.setPositiveButton("Speichern", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        ServerConnection sc = new ServerConnection(activity);
                        sc.setPath("/android/groupchat/savedetails/" + groupId);
                        // Both fields go through HtmlHelper.encodeBase64Trimmed, the counterpart
                        // of the decode used when the form is prefilled and the info dialog is
                        // shown.
                        sc.addParam("name",HtmlHelper.encodeBase64Trimmed(((EditText) dialogView.findViewById(R.id.edt_groupname)).getText().toString()));
                        sc.addParam("desc",HtmlHelper.encodeBase64Trimmed(((EditText) dialogView.findViewById(R.id.edt_groupDescription)).getText().toString()));

                        sc.setHandler(new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                // Group info reopens after any response, whether or not the save
                                // succeeded; the connection calls this on its own thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        showGroupInfo("/android/selectUsers/showgroupmembers/" + groupId, "Gruppenmitglieder");
                                    }
                                });
                            }
                        });
                        sc.execute();
                    }
        });

        final androidx.appcompat.app.AlertDialog editDialog = builder.create();
        editDialog.show();

        // The form is already on screen; its fields fill only when this request returns.
        ServerConnection sc = new ServerConnection(activity);
        sc.setPath("/android/groupchat/details/" + groupId);

        sc.setHandler(new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(final Message msg) {
                // On any other value, or when a field is missing, the form is dismissed with a
                // toast, so the user cannot save over the existing data with blank fields.
                if(msg.what == 1) {
                    final JSONObject jo = (JSONObject) msg.obj;

                    activity.runOnUiThread(new Runnable() {
                        @Override public void run()
                        {
                            try {
                                ((EditText) dialogView.findViewById(R.id.edt_groupname)).setText(HtmlHelper.decodeBase64Payload(jo.getString("multi_name")));
                                ((EditText) dialogView.findViewById(R.id.edt_groupDescription)).setText(HtmlHelper.decodeBase64Payload(jo.getString("description")));
                                ((Button)dialogView.findViewById(R.id.btn_uploadGroupimage)).setText(jo.getString("groupimage").isEmpty() ? "Gruppenbild hochladen" : "Gruppenbild ersetzen");
                                ((Button)dialogView.findViewById(R.id.btn_uploadGroupimage)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // showImageUploadDialog reads the groupId field and not
                                        // this method's parameter; the entry points set both to
                                        // the same value.
                                        showImageUploadDialog();
                                    }
                                });
                            }catch (JSONException e) {
                                editDialog.dismiss();
                                Toast t = Toast.makeText(activity,"Verbindungsfehler: " + e.getMessage(),Toast.LENGTH_LONG);
                                t.show();
                            }
                        }
                    });
                }
                else {
                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            editDialog.dismiss();
                            Toast t = Toast.makeText(activity,"Verbindungsfehler",Toast.LENGTH_LONG);
                            t.show();
                        }
                    });
                }
            }
        });
        sc.execute();
    }

    /**
     * Passes each message to Handler's default handleMessage, which does nothing.
     */
    private Handler handler1 = new Handler(Looper.getMainLooper())
    {
        @Override public void handleMessage (Message message)
        {
            super.handleMessage(message);
        }
    };

    /**
     * Same as handler1: each message goes to the default Handler implementation.
     */
    private Handler handler2 = new Handler(Looper.getMainLooper())
    {
        @Override public void handleMessage (Message message)
        {
            super.handleMessage(message);
        }
    };

    /**
     * Opens the friend picker for an existing group; the group id goes into the load and save
     * path.
     */
    public void addUsersToGroup(Activity activity, String groupId) {
        this.activity = activity;
        addMode = true;
        this.groupId = groupId;

        showFriendSelector("/android/selectUsers/addgroupchat/" + groupId, "Freunde auswählen");
    }

    /**
     * Opens the user picker for a new group; groupId is not set here, so a new instance has it as
     * null.
     */
    public void createGroupChat(Activity activity) {
        this.activity = activity;
        addMode = true;

        showUserSelector("/android/selectUsers/newgroupchat");
    }

    /**
     * Opens the member list in view mode, with rows not marked visible and the list resized to fit
     * the loaded rows.
     */
    public void showGroupMembers(androidx.fragment.app.FragmentActivity activity, String groupId) {
        this.activity = activity;
        addMode = false;
        resizeOnLoad = false;
        this.groupId = groupId;

        showGroupInfo("/android/selectUsers/showgroupmembers/" + groupId, "Gruppenmitglieder");
    }
}
