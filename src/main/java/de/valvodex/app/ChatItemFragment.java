/*
 * Shows one chat, either one-to-one or group, as a RecyclerView of messages, and runs the chat's
 * menu actions: sending files and photos, reporting, group actions and a per-chat encryption key.
 * setUserId has to run first, because onCreateView builds a ChatManagerUI and a ChatItemAdapter
 * from userId, and both share the manager's messages list. After that, onViewCreated connects the
 * manager, onResume and onPause start and stop it, and onDestroy also clears the static
 * AbstractChatManager.userId. Activities launched from the menu or from dialogs report back
 * through onActivityResult, which picks a branch by request code. Saving an encryption key
 * detaches and re-attaches the fragment so that a fresh view and manager are built.
 */
package de.valvodex.app;

import app.chatcache.ChatMessage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ChatManagerUI;

import app.chat2.AudioPlayer;
import app.chat2.ChatItemAdapter;
import app.chat2.GroupChatDialog;
import app.chat2.PostDialogs;
import app.chat2.FilePathUtils;
import app.chat2.ExifReader;

import app.chat.AbstractChatManager;

import app.net.ImageLoader;
import app.net.ServerConnection;

import app.fragments.ProfileFragment;

import de.valvodex.workaround.WrapContentLinearLayoutManager;

import app.listeners.OnListFragmentInteractionListener;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * A fragment representing a list of Items.
 * <p>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class ChatItemFragment extends Fragment implements OnListFragmentInteractionListener {

    /**
     * Bundle key for the column count. newInstance writes it, and onCreate reads it without
     * keeping the value.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";


    /**
     * Built in onCreateView and also handed to chatManager through setAdapter, so the manager and
     * the RecyclerView update the same adapter.
     */
    private ChatItemAdapter messageAdapter;
    /**
     * Stays null until showEncryptionDialog runs. After that it points into the most recently
     * opened encryption dialog, and a scan result in onActivityResult writes its text here.
     */
    private EditText codeInput = null;
    /**
     * Image view of the most recent encryption dialog. showQrCode draws into it.
     */
    private ImageView qrImage = null;
    /**
     * Edge length in pixels, passed to the QR encoder as both width and height.
     */
    private int qrSize = 350;
    /**
     * Set by setUserId from the "G_" prefix. onCreateOptionsMenu uses it to choose between the
     * group menu items and the one-to-one menu items.
     */
    private boolean isGroup = false;

    /**
     * Created in onCreateView. The later lifecycle callbacks, the menu handler and the result
     * handler all call it.
     */
    private ChatManagerUI chatManager;

    /**
     * These header, footer and status views are found in onCreateView and passed to
     * chatManager.bindViews, which fills them in.
     */
    private TextView nickView;
    private TextView statusView;
    private TextView distanceView;
    private ImageView newMessagesBubble;
    private ImageView navigateView;
    private View footerView;
    private View recordStatusView;


    /**
     * Id of the chat partner or group, stored without the "G_" prefix. It goes into the manager,
     * the adapter, server paths and the preference key for encryption.
     */
    private String userId;
    /**
     * The host activity, set in onAttach and cleared in onDetach. onCreateView hands it to the
     * adapter.
     */
    private OnListFragmentInteractionListener listener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ChatItemFragment() {
    }

    /**
     * Encoder failures of type WriterException are only logged, and the image view is left unchanged.
     */
    private void showQrCode(String code) {
        // When the encoder rejects the content with IllegalArgumentException, generateQrBitmap
        // returns null, and setImageBitmap(null) clears the image.
        try {
            Bitmap bitmap = generateQrBitmap(code);
            qrImage.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the column count goes into the arguments. The chat id is not kept there, so the caller
     * must also call setUserId before the view is created.
     */
    public static ChatItemFragment newInstance(int columnCount) {
        ChatItemFragment fragment = new ChatItemFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A detach and attach in one transaction destroys the view and recreates it. onCreateView then
     * runs again and builds a new ChatManagerUI and adapter for the same userId.
     */
    private void reloadFragment(){
        getFragmentManager()
                .beginTransaction()
                .detach(ChatItemFragment.this)
                .attach(ChatItemFragment.this)  // refresh
                .commit();
    }
    /**
     * If the chat manager reports itself disabled, only a toast is shown and the item is consumed.
     * Otherwise each known item runs its action only when isClickAllowed passes. Make-group,
     * group-info and unknown items return the superclass result, and every other branch returns
     * true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.e("ChatItemFragment","onOptionsItemSelected");
        if(!chatManager.isEnabled()){
            Toast.makeText(getContext(),"Profil nicht gefunden!",Toast.LENGTH_SHORT).show();
        }else{
            if(item.getItemId()==R.id.action_encryption){
                if(isClickAllowed()){
                    showEncryptionDialog();
                }
            }else
            if(item.getItemId()==R.id.action_sendfile){
                if(isClickAllowed()) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    try {
                        // The pick result comes back in onActivityResult under request code 334. A
                        // device without a file picker gets a toast instead.
                        startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 334);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getContext(), "Please install a File Manager.",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }else
            if(item.getItemId()==R.id.action_showprofile){
                if(isClickAllowed()){
                    ProfileFragment profileFragment = ProfileFragment.newInstance(userId);
                    ((MainActivity) getActivity()).replaceFragment(profileFragment,"ProfileFragment",true);
                }
            }else
            if(item.getItemId()==R.id.action_sendimage) {
                if(isClickAllowed()){
                    Intent cameraIntent = new Intent(getContext(), CameraIntentActivity.class);
                    cameraIntent.putExtra("source", "chat");
                    cameraIntent.putExtra("id", userId);
                    // The camera result comes back in onActivityResult under request code 333.
                    startActivityForResult(cameraIntent, 333);
                }
            }else
            if(item.getItemId()==R.id.action_report) {
                if(isClickAllowed()) {
                    // Builds the report dialog. The spinner position is sent as the report type.
                    final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                    View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_report_profile, null);
                    final Spinner reasonSpinner = dialogView.findViewById(R.id.spn_report_dropdown);
                    final TextView detailTxt = dialogView.findViewById(R.id.edt_report_details);

                    builder.setView(dialogView);
                    builder.setTitle("Unterhaltung melden");
                    builder.setNegativeButton("Abbrechen", null);
                    builder.setPositiveButton("Meldung absenden", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            int reason = reasonSpinner.getSelectedItemPosition();
                            String details = detailTxt.getText().toString();
                            // Position 0 counts as "nothing chosen" and is rejected. Position 3 is
                            // accepted only with non-empty details. Any other position sends the
                            // report at once.
                            if (reason == 0) {
                                Toast.makeText(getContext(), "Fehler! Keine Aktion ausgewählt!", Toast.LENGTH_LONG).show();
                            } else if (reason == 3 && details.equals("")) {
                                Toast.makeText(getContext(), "Fehler! Gewählter Typ erfordert Details!", Toast.LENGTH_LONG).show();
                            } else {
                                // Reads the field at the moment of the click, so the report names
                                // the chat shown when the button is pressed.
                                String userId = ChatItemFragment.this.userId;
                                ServerConnection connection = new ServerConnection(getActivity());
                                connection.showProgressMessage("Meldung wird übertragen...");
                                connection.setPath("/android/action/reportuser");
                                connection.addParam("type", reason + "");
                                connection.addParam("uid", userId);
                                connection.addParam("detail", details);
                                // A result with what == 1 carries the server's JSONObject in obj.
                                // Any other what value is treated as a connection error, with its
                                // code in arg1.
                                connection.setHandler(new Handler(Looper.getMainLooper()) {
                                    @Override
                                    public void handleMessage(Message message) {
                                        // Skips the toast when the fragment is no longer attached
                                        // to an activity by the time the response arrives.
                                        if (getActivity() == null) return;
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Reaktion, auf den Empfang des Server-Signals
                                                Toast t;

                                                if (message.what == 1) {
                                                    try {
                                                        JSONObject response = (JSONObject) message.obj;
                                                        // A missing or false "success" shows the server's
                                                        // "message". If "message" is also absent, getString
                                                        // throws, and the catch below shows it as a
                                                        // connection error.
                                                        if (response.isNull("success") || !response.getBoolean("success")) {
                                                            t = Toast.makeText(getContext(), "Fehler: " + response.getString("message"), Toast.LENGTH_LONG);
                                                        } else {
                                                            t = Toast.makeText(getContext(), "Meldung erfolgreich verschickt. Vielen Dank!", Toast.LENGTH_LONG);
                                                        }
                                                    } catch (JSONException e) {
                                                        t = Toast.makeText(getContext(), "Verbindungsfehler: " + e.getMessage(), Toast.LENGTH_LONG);
                                                    }
                                                } else {
                                                    t = Toast.makeText(getContext(), "Verbindungsfehler: " + message.arg1, Toast.LENGTH_LONG);
                                                }
                                                t.show(); // Fehlermeldung oder Erfolgsmeldung anzeigen
                                            }
                                        });
                                    }
                                });
                                connection.execute();
                            }
                        }
                    });
                    androidx.appcompat.app.AlertDialog dialog =  builder.create();
                    dialog.show();
                }
            }else
            if(item.getItemId()==R.id.action_makegroup) {
                if(isClickAllowed()) {
                    new GroupChatDialog().createGroupChat(getActivity());
                }
                // Unlike the other actions, this one and group info return the superclass result
                // instead of true.
                return super.onOptionsItemSelected(item);
            } else
            if(item.getItemId()==R.id.action_groupinfo) {
                if(isClickAllowed()) {
                    new GroupChatDialog().showGroupMembers(getActivity(), userId);
                }
                return super.onOptionsItemSelected(item);
            } else
            {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        // Stops the chat manager and any audio playback while the chat is not visible. onResume
        // starts the manager again.
        super.onPause();
        chatManager.stop();
        AudioPlayer.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        chatManager.start();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView, so chatManager and the views already exist. connect is called
        // once per created view, while start and stop follow resume and pause.
        super.onViewCreated(view, savedInstanceState);
        chatManager.connect();
        // The navigate icon and the distance text share one listener, so tapping either opens the
        // same screen.
        navigateView.setOnClickListener(navigateClickListener);
        distanceView.setOnClickListener(navigateClickListener);
    }

    /**
     * Encodes the content into a qrSize-by-qrSize module matrix and copies it into a bitmap, one
     * pixel per matrix cell. A set cell becomes colorDark and a clear cell becomes colorLight.
     * IllegalArgumentException from the encoder gives null. WriterException is passed on to
     * showQrCode.
     */
    Bitmap generateQrBitmap(String qrCodeContent) throws WriterException {
        Bitmap bitmap=null;
        BitMatrix bitMatrix;
        try {
            // UTF-8, as the key's alphabet has characters (e.g. the euro sign) beyond the QR default, ISO-8859-1.
            bitMatrix = new MultiFormatWriter().encode(qrCodeContent, BarcodeFormat.QR_CODE, qrSize, qrSize, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (IllegalArgumentException e) {
            return null;
        }
        int bitMatrixWidth = bitMatrix.getWidth();
        int bitMatrixHeight = bitMatrix.getHeight();
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];
        int colorDark = getResources().getColor(R.color.colorQRDark);
        int colorLight = getResources().getColor(R.color.colorQRLight);
        for (int y = 0; y < bitMatrixHeight; y++) {
            // Row-major index. With a width of 350, the cell at x=5, y=2 lands at 2*350+5 = 705.
            int offset = y * bitMatrixWidth;
            for (int x = 0; x < bitMatrixWidth; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? colorDark : colorLight;
            }
        }
        // ARGB_4444 stores each pixel in 16 bits, half of what ARGB_8888 uses. That is enough for
        // two flat colours.
        bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444);
        bitmap.setPixels(pixels, 0, 350, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return bitmap;
    }

    /**
     * Opens the key dialog, filled with the stored key and its QR code. Save writes the field's
     * text under this chat's key and reloads the fragment. The three buttons scan a code, generate
     * a random key, or redraw the QR code from the typed text.
     */
    public void showEncryptionDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext());
        builder.setTitle("Verschlüsselung einrichten");
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_chat_qr, null);
        ServerConnection connection = new ServerConnection(getContext());

        codeInput = view.findViewById(R.id.edtCode);
        qrImage=view.findViewById(R.id.ivQRCode);
        Button qrButton = view.findViewById(R.id.btnGenerateQR);
        Button codeButton = view.findViewById(R.id.btnGenerateCode);
        Button scanButton = view.findViewById(R.id.btnScan);
        TextView textView=view.findViewById(R.id.tvQRReadTxt);

        // Preference name for this chat. For example, userId "42" gives "encryption_42". A missing
        // entry reads as "".
        String enckey="encryption_"+userId;
        String old=connection.getString(enckey,"");
        codeInput.setText(old);
        showQrCode(old);

        builder.setView(view);
        builder.setPositiveButton("Speichern", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                String value=codeInput.getText().toString();
                // An empty field is stored as null instead of "", and the fragment is reloaded in
                // both cases.
                if(value.equals("")){
                    connection.putString(enckey,null);
                }else{
                    connection.putString(enckey, value);
                }
                reloadFragment();
            }
        });
        builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
        // The listeners are attached after show(). This works because the buttons belong to the
        // view already given to the builder.
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The integrator is built on the activity, so the scan starts from the activity
                // under IntentIntegrator.REQUEST_CODE. The result is handled in onActivityResult.
                IntentIntegrator integrator = new IntentIntegrator(getActivity());
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                integrator.setPrompt("Scan");
                integrator.setCameraId(0);
                integrator.setBeepEnabled(false);
                integrator.setBarcodeImageEnabled(false);
                integrator.initiateScan();

            }
        });

        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a 20-character key. Each character is drawn independently with
                // SecureRandom.nextInt over the 72-character alphabet, which gives 72^20 possible
                // keys, about 123 bits. The key is only shown here and is not stored until Save is
                // pressed.
                String value="";
                String keyChars="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789$%-#_.&§€@";
                SecureRandom random = new SecureRandom();
                for(int i=0;i<20;i++){
                    int index = random.nextInt(keyChars.length());
                    value += keyChars.charAt(index);
                }
                codeInput.setText(value);
                showQrCode(value);
            }
        });

        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refuses to encode an empty field. It moves focus to the input instead of
                // clearing the image.
                if (codeInput.getText().toString().isEmpty()) {
                    codeInput.requestFocus();
                    Toast.makeText(getContext(), "Es wurde kein Code eingegeben!", Toast.LENGTH_LONG).show();
                    return;
                }
                showQrCode(codeInput.getText().toString());

            }
        });
    }

    /**
     * For a content URI, the first row's _data column is read, or null when there is no row. Any
     * other scheme uses the URI path directly.
     */
    public String getPathFromUri(Uri contentURI) {
        Log.d("", "URI = " + contentURI);
        String result;
        if (contentURI != null && "content".equals(contentURI.getScheme())) {
            Cursor cursor = getActivity().getContentResolver().query(contentURI, new String[]{"_data"}, null, null, null);
            cursor.moveToFirst();
            // Column 0 is the only column requested in the projection, "_data".
            int idx = 0;
            result = cursor.getCount() > 0 ? cursor.getString(idx) : null;
            cursor.close();
        } else {
            //raw file path here
            result = contentURI.getPath();
        }
        return result;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("ChatItemFragment","onActivityResult "+requestCode);
        Log.e("ChatItemFragment","onActivityResult "+resultCode);
        // Request codes: 334 is the file chooser, 333 the camera, 335 a camera failure,
        // IntentIntegrator.REQUEST_CODE a scanned code, and REQ_SELECT_PICTURE/REQ_TAKE_PICTURE
        // a group title image from the picker or the camera. A cancelled or empty 334 result, a
        // cancelled title image, like any unknown code, falls through to the "no file selected"
        // toast.
        if(requestCode==334 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            Log.w("ChatItemFragment","Given Path: "+uri.toString());

            // The path is resolved in order: FilePathUtils first, then the _data column, then the
            // raw URI string as a last resort. The result is parsed again and passed through
            // ExifReader.resolvePath, and its own input is used when that returns null.
            String pth= FilePathUtils.getFilePath(getContext(), uri);
            Log.w("ChatItemFragment","XPath: "+pth);
            if(pth==null) {
                pth = getPathFromUri(uri);
                Log.w("ChatItemFragment", "XPath (2): " + pth);
                if(pth==null){
                    pth=uri.toString();
                }
            }
            Log.w("ChatItemFragment","XPath (3): "+pth);
            String resolved = ExifReader.resolvePath(getContext(), Uri.parse(pth));
            Log.w("ChatItemFragment", "Path: " + resolved);
            File path;
            if(resolved==null) {
                path=new File(pth);
            }else{
                path = new File(resolved);
            }
            Log.w("ChatItemFragment", "Extr. Path: " + path);
            // The chat manager takes over from here. This branch only turns the URI into a File.
            chatManager.sendFile(path);
        } else
        if(requestCode==335){
            Toast.makeText(getContext(), "Konnte nicht auf Kamera zugreifen!", Toast.LENGTH_LONG).show();
        } else
        if(requestCode==333){
            try {

                // The camera activity started with code 333 leaves its photo at
                // PostDialogs.getPhotoFile. The outer catch handles the IOException that getter
                // can throw.
                File path  = PostDialogs.getPhotoFile();
                Log.e("ChatItemFragment", "setFoto() Path: " + path.getAbsolutePath());
                try {
                    ExifInterface exif = new ExifInterface(path.getCanonicalPath());
                    // The orientation is only logged. The file is sent only when ExifInterface
                    // opens it without an IOException.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                    Log.e("ChatItemFragment", "orientation: " + orientation);
                    chatManager.sendFile(path);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch(NullPointerException e) {
                    Log.e("ChatItemFragment", e.getMessage());
                     return;
                }
            } catch(IOException e) {
                Log.e("ChatItemFragment", e.getMessage());
            }
        } else
        if(requestCode==IntentIntegrator.REQUEST_CODE){
            // Contents of null mean the scan was cancelled. A result is written into the open
            // dialog's field and redrawn as a QR code.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                if(result.getContents() == null) {
                    Log.e("Scan*******", "Cancelled scan");
                } else {
                    Log.e("Scan", "Scanned code");
                    codeInput.setText(result.getContents());
                    showQrCode(result.getContents());
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }else
        if((requestCode==GroupChatDialog.REQ_TAKE_PICTURE || requestCode==GroupChatDialog.REQ_SELECT_PICTURE) && resultCode == Activity.RESULT_OK){
            try {
                File path;
                if(requestCode==GroupChatDialog.REQ_SELECT_PICTURE){
                    Uri uri = data.getData();
                    Log.w("ChatItemFragment","Given Path: "+uri.toString());

                    String pth= FilePathUtils.getFilePath(getContext(), uri);
                    Log.w("ChatItemFragment","XPath: "+pth);
                    if(pth==null) {
                        pth = getPathFromUri(uri);
                        Log.w("ChatItemFragment", "XPath (2): " + pth);
                        if(pth==null){
                            pth=uri.toString();
                        }
                    }
                    Log.w("ChatItemFragment","XPath (3): "+pth);
                    String resolved = ExifReader.resolvePath(getContext(), Uri.parse(pth));
                    Log.w("ChatItemFragment", "Path: " + resolved);
                    if(resolved==null) {
                        path=new File(pth);
                    }else{
                        path = new File(resolved);
                    }
                }else{
                    path = PostDialogs.getPhotoFile();
                    Log.e("ChatItemFragment", "setFoto() Path: " + path.getAbsolutePath());
                    try {
                        ExifInterface exif = new ExifInterface(path.getCanonicalPath());
                        // The orientation value is read and thrown away. Errors here are only
                        // logged, and the upload still goes ahead.
                        exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch(NullPointerException e) {
                        Log.e("ChatItemFragment", e.getMessage());
                    }
                }
                ServerConnection connection = new ServerConnection(getContext());
                connection.setUploadFile("File", path);
                connection.setPath("/android/groupchat/uploadtitleimage/" + userId);
                connection.showProgressMessage("lade hoch...");
                // Whatever the server answers, the response is logged and the group member dialog
                // is opened again.
                connection.setHandler(new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        if (getActivity() == null) return;
                        Log.e("ChatItemFragment", message.obj.toString());
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new GroupChatDialog().showGroupMembers(getActivity(), userId);
                            }
                        });
                    }
                });
                connection.execute();
            } catch(IOException e) {
                Log.e("ChatItemFragment", e.getMessage());
            }
        }else{
            // Reached for cancelled or empty file picks, cancelled title images and any request
            // code not handled above.
            Toast.makeText(getContext(), "Keine Datei ausgewählt", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Debounce shared by all menu actions. Every call stores its own time, including calls that
     * are refused. For example, calls at 1000, 1200 and 1600 ms give true, then false (200 ms
     * gap), then true (400 ms since 1200).
     */
    protected boolean isClickAllowed() {
        long currentClickTime = SystemClock.elapsedRealtime();
        long elapsedTime = currentClickTime - lastClickTime;
        lastClickTime = currentClickTime;
        return elapsedTime >= 300;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails with a
        // RuntimeException.
        if (context instanceof OnListFragmentInteractionListener) {
            listener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so that item menu is shown as option menu
        setHasOptionsMenu(true);

        MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.message_plop);
        List<ChatMessage> messages = new ArrayList<ChatMessage>();
        if (getArguments() != null) {
            getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.e("ChatItemFragment","onCreateOptionsMenu");
        Log.e("ChatItemFragment","size: "+menu.size());
        // Removes every item already in the menu except notification, visitors and message. The
        // loop runs backwards so that each removal only shifts indices that were already visited.
        for(int i=menu.size()-1;i>=0;i--){
            int item=menu.getItem(i).getItemId();
            if(item!=R.id.action_notification && item!=R.id.action_visitors && item!=R.id.action_message){
                menu.removeItem(item);
            }
        }
        inflater.inflate(R.menu.main_chat, menu);
        // One-to-one chats lose the group info item. Group chats lose the make-group and
        // show-profile items.
        for(int i=menu.size()-1;i>=0;i--){
            int item=menu.getItem(i).getItemId();
            if(!isGroup){
                if(item==R.id.action_groupinfo){
                    menu.removeItem(item);
                }
            }else{
                if(item==R.id.action_makegroup || item==R.id.action_showprofile){
                    menu.removeItem(item);
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("ChatItemFragment","onCreateView");
        View view = inflater.inflate(R.layout.fragment_chatitem_list, container, false);
        nickView = view.findViewById(R.id.txChatTopNick);
        newMessagesBubble = view.findViewById(R.id.ivBubbleNewmessages);
        statusView = view.findViewById(R.id.txChatTopStatus);
        distanceView = view.findViewById(R.id.tvChatDistance);
        navigateView = view.findViewById(R.id.ivChatNavigate);
        footerView = (RelativeLayout) view.findViewById(R.id.layChatFooter);
        recordStatusView = view.findViewById(R.id.layChatRecordStatus);

        // The in-layout menu icon is hidden, so chat actions come only from the options menu.
        view.findViewById(R.id.ivChatMenu).setVisibility(View.GONE);
        getActivity().setTitle("Messenger");
        final View listView = view.findViewById(R.id.list);
        newMessagesBubble.setVisibility(View.GONE);
        // The manager and adapter are built only when the list view is a RecyclerView.
        if (listView instanceof RecyclerView) {
            Context context = listView.getContext();
            chatManager = new ChatManagerUI(context, userId);
            chatManager.setTyping(true);
            // The adapter is built on chatManager.messages, the same list the chat manager holds.
            messageAdapter = new ChatItemAdapter(getActivity(), chatManager.messages, listener, userId);
            messageAdapter.setImageLoader(new ImageLoader(context));
            LinearLayoutManager linearLayoutManager =
                    new WrapContentLinearLayoutManager(context);
            // Stacking from the end keeps the newest messages at the bottom of the screen.
            linearLayoutManager.setStackFromEnd(true);
            final RecyclerView messageListView = (RecyclerView) listView;
            messageListView.setLayoutManager(linearLayoutManager);
            messageListView.setAdapter(messageAdapter);
            chatManager.setAdapter(messageAdapter);
            chatManager.setMessageList(messageListView);

            // Tapping the new-messages bubble scrolls to the last adapter position.
            newMessagesBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    messageListView.scrollToPosition(messageAdapter.getItemCount()-1);
                }
            });

            // The scroll listener comes from chatManager, which also receives the bubble and the
            // other views through bindViews.
            messageListView.setOnScrollListener(chatManager.scrollListener);
            chatManager.bindViews(nickView,statusView,distanceView,newMessagesBubble,footerView,navigateView,recordStatusView);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the manager and audio again. It also clears the static AbstractChatManager.userId,
        // which is shared with every chat manager.
        chatManager.stop();
        AudioPlayer.stop();
        AbstractChatManager.userId = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the detached fragment no longer holds the activity.
        listener = null;
    }

    @Override
    public void onChatItemSelected(ChatMessage item) {}






    /**
     * Opens FindmichActivity with this chat's uid and the nick currently shown in the header. A
     * NullPointerException while building or starting the intent is logged instead of thrown.
     */
    View.OnClickListener navigateClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            try{
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(),FindmichActivity.class);
                        intent.putExtra("uid", userId);
                        intent.putExtra("nick", nickView.getText().toString());
                        getActivity().startActivity(intent);
                    }
                });
            }catch(NullPointerException e){
                Log.e("ChatItemFragment",Objects.requireNonNull(e.getMessage()));
            }
        }
    };

    /**
     * A leading "G_" marks a group chat. The prefix is removed before storing, so "G_42" gives
     * isGroup true and userId "42". This must run before the view is created, because
     * onCreateView hands userId to ChatManagerUI and ChatItemAdapter. A null argument throws here.
     */
    public void setUserId(String userId){
        Log.e("ChatItemFragment","setUserId("+userId+")");
        // A group id such as "G_42" sets isGroup to true and userId to "42".
        isGroup = userId.startsWith("G_");
        if(isGroup){
            this.userId = userId.substring(2);
        }else {
            this.userId = userId;
        }

    }

    /**
     * Starts at 0. Because elapsedRealtime counts from boot, the first isClickAllowed call passes
     * once the device has been up for 300 ms.
     */
    private long lastClickTime = 0;

}
