/*
 * Shows one user's profile header and a swipeable picture gallery, and lets the owner add, promote
 * or delete pictures. onCreateView looks up the views and calls loadProfile, which starts a server
 * request. Its reply reaches profileHandler, then showProfile on the UI thread, then showPictures,
 * which builds a PicturePagerAdapter. Camera and gallery picks return through onActivityResult,
 * which uploads the image. Upload, promote and delete replies each rebuild the fragment by
 * detaching and re-attaching it, which runs onCreateView and loadProfile again. The static
 * isOwnProfile flag is set in loadProfile and cleared in showPictures when there are no pictures;
 * it decides which controls the header and each gallery page show.
 */
package profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.valvodex.app.MainActivity;
import de.valvodex.app.R;

import app.chat2.ExifReader;
import app.chat2.FilePathUtils;
import app.fragments.MainFragment;
import app.net.ImageLoader;
import app.net.ServerConnection;
import androidx.core.content.FileProvider;
import listeners.OnFragmentInteractionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * profileId must be assigned before onCreateView runs, because loadProfile reads it there and a
 * null id sends the user back to the main fragment.
 */
public class ProfileMainFragment extends Fragment implements OnFragmentInteractionListener{

    private OnFragmentInteractionListener fragmentListener;
    /**
     * Public and set by the caller after construction. onCreate restores only cameraImageUri from
     * saved state, so a fragment rebuilt by the framework starts with null here, and loadProfile
     * then switches to MainFragment.
     */
    public String profileId;
    private TextView nickView;
    private TextView commonInterestView;
    private ImageView onlineView;
    private ImageView addPictureView;
    private ViewPager picturePager;
    private PicturePagerAdapter pictureAdapter;

    /**
     * Holds the profile request so loadProfile can also query it for "user_id" right after
     * execute.
     */
    private ServerConnection apiTask;
    /**
     * Content URI the camera app writes into. It is kept across instance recreation through the
     * saved state bundle, so onActivityResult can still read the shot after the fragment was
     * rebuilt.
     */
    private Uri cameraImageUri;

    /**
     * Static, so one value is shared by every instance of this class; whichever of loadProfile or
     * showPictures assigned it last decides what the header and the adapter's pages show.
     */
    public static boolean isOwnProfile = false;


    /**
     * Stores the host as the interaction listener. A host that does not implement
     * OnFragmentInteractionListener makes attaching throw a RuntimeException that carries the
     * host's toString.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            fragmentListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstancesState){
        super.onCreate(savedInstancesState);
        // The camera may outlive this instance; its result is then read from the saved URI.
        if(savedInstancesState != null) cameraImageUri = savedInstancesState.getParcelable("cameraImageUri");
    }

    /**
     * Saves the pending camera URI under the same key onCreate reads; when no shot is pending,
     * null is stored and later restored as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraImageUri", cameraImageUri);
    }

    /**
     * The view fields must be assigned before loadProfile is called, because it changes their
     * visibility immediately rather than waiting for the server reply.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstancesState){
        View root = inflater.inflate(R.layout.fragment_profile_main, container, false);

        nickView        = root.findViewById(R.id.tvProfileMainNick);
        commonInterestView = root.findViewById(R.id.tvProfileMainCommon);
        onlineView      = root.findViewById(R.id.ivProfileOnline);
        addPictureView  = root.findViewById(R.id.ivPictureAdd);
        picturePager    = root.findViewById(R.id.profilepicturepager);

        loadProfile();

        return root;
    }
    @Override
    public void onDetach(){
        super.onDetach();
    }


    /**
     * Decides between the viewer's own profile and someone else's by comparing profileId with the
     * "user_id" string the request object returns, with "" as the fallback. The layout is switched
     * at once, while the texts and pictures wait for profileHandler.
     */
    private void loadProfile(){

        // A null id cannot be requested, so the host is cast to MainActivity and told to replace
        // this fragment with a fresh MainFragment.
        if(this.profileId !=null){
            // The reply is delivered to profileHandler on the main looper, so execute returns
            // before any profile data is shown.
            apiTask = new ServerConnection(this.getActivity());
            apiTask.setPath("/android/profiledata/main/"+profileId);
            apiTask.setHandler(profileHandler);
            apiTask.execute();

            // On the own profile the name, common interests and online marker are hidden, and the
            // add-picture button opens a dialog that offers gallery or camera.
            if(profileId.equals(apiTask.getString("user_id", ""))){
                isOwnProfile = true;
                nickView.setVisibility(View.GONE);
                commonInterestView.setVisibility(View.GONE);
                onlineView.setVisibility(View.GONE);
                addPictureView.setVisibility(View.VISIBLE);
                addPictureView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){

                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        View v = inflater.inflate(R.layout.dialog_profile_image_add, null);

                        Button imageFromGalery = v.findViewById(R.id.btnImageFromGalery);
                        Button imageFromCamera = v.findViewById(R.id.btnImageFromCamera);

                        alert.setNegativeButton("Abbrechen", null);
                        alert.setTitle("Foto hinzufügen");
                        alert.setView(v);

                        // The dialog is shown before its two buttons get listeners; each listener
                        // cancels the dialog before starting its picker.
                        final AlertDialog dialog = alert.create();
                        dialog.show();

                        imageFromGalery.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v){
                                dialog.cancel();
                                // Asks any app that serves JPEG content for one file; the result
                                // comes back to onActivityResult under request code 14727.
                                Intent photoPickerIntent = new Intent();
                                photoPickerIntent.setType("image/jpeg");
                                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(Intent.createChooser(photoPickerIntent, "Foto auswählen"), 14727);
                            }
                        });

                        imageFromCamera.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v){
                                dialog.cancel();
                                File imageFile;
                                // The timestamp has one-second resolution, 14 digits in the
                                // yyyyMMddHHmmss pattern, and forms the file name. Two shots in
                                // the same second map to the same name, and the delete below
                                // clears any earlier file with that name.
                                String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());


                                try{
                                    // getTempFile only builds the path and creates the folder. The
                                    // delete removes a stale file so the camera writes into an
                                    // empty target. Any exception here ends the click with a
                                    // toast, and the camera is not started.
                                    imageFile = getTempFile("SSTmp_"+timeStamp, ".jpg");
                                    imageFile.delete();
                                }catch(Exception e){
                                    Log.v("ProfileMainFragment", "Can't create file to take picture!");
                                    Toast.makeText(getActivity(), "Please check SD card! Image shot is impossible!", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // The URI is kept in a field because onActivityResult reads the
                                // picture back from this field, not from the result intent.
                                cameraImageUri = FileProvider.getUriForFile(getActivity(), "de.valvodex.provider", imageFile);

                                // The capture result arrives in onActivityResult under request
                                // code 14728.
                                Intent imageIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                                imageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivityForResult(imageIntent, 14728);
                            }
                        });
                    }
                });
            }else{
                // On a foreign profile the upload button is hidden and the header views are shown;
                // showProfile later switches the online marker between visible and invisible.
                isOwnProfile = false;
                addPictureView.setVisibility(View.GONE);
                nickView.setVisibility(View.VISIBLE);
                commonInterestView.setVisibility(View.VISIBLE);
                onlineView.setVisibility(View.VISIBLE);
            }

        }else{
            ((MainActivity) getActivity()).replaceFragment(MainFragment.newInstance(), "MainFragment", true);
        }
    }

    /**
     * Builds one PictureItem per entry of the "img" array and installs a new adapter, replacing
     * whatever the pager showed before. Each entry needs int keys "picid", "numcomments",
     * "numlikes" and "main", and string keys "picsrc" and "free". A missing key throws
     * JSONException, which showProfile catches and prints, and then no adapter is installed.
     */
    private void showPictures(JSONObject response) throws JSONException{
        ArrayList<PictureItem> pictures = new ArrayList<>();
        JSONArray pics = response.getJSONArray("img");


        // "img" must be present even when it is empty; an empty array is the no-pictures case
        // below.
        if(pics.length()>0){
            for(int i=0; i<pics.length(); i++){
                JSONObject data = pics.getJSONObject(i);

                PictureItem pic = new PictureItem();
                pic.picId = data.getInt("picid");
                pic.picUrl = data.getString("picsrc");
                data.getInt("numcomments");
                data.getInt("numlikes");
                // "free" holds the status as a string, and "E" is turned into "-1" before parsing.
                // So "2" gives 2 and "E" gives -1, while any other non-numeric value throws
                // NumberFormatException, which the JSONException handlers do not catch.
                String picFree = data.getString("free");
                if(picFree.equals("E")) picFree = "-1";
                pic.status = Integer.parseInt(picFree);
                // Only main == 1 marks the current profile picture; 0 or any other number leaves
                // isMain false.
                pic.isMain = (data.getInt("main") == 1);

                pictures.add(pic);
            }
        }else{
            // With no pictures the flag is cleared even on the own profile, so the single
            // placeholder page shows no status text or delete button. Its picId stays 0 and its
            // status keeps the default of 2.
            isOwnProfile = false;
            PictureItem pic = new PictureItem();

            pic.picUrl = "https://static.app.example/images/user/profile/nopicture/female.png";
            pictures.add(pic);
        }

        // A new adapter is created on every call, and setAdapter swaps out the previous one.
        pictureAdapter = new PicturePagerAdapter(this.getActivity(), pictures);

        picturePager.setAdapter(pictureAdapter);

    }

    /**
     * The UI work is posted to the activity's UI thread. If the fragment has already lost its
     * activity, the getActivity call here throws NullPointerException, which is caught and logged
     * below.
     */
    private void showProfile(JSONObject response){
        try{
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Left meanwhile: the reply came on the request's thread, and this runs later.
                    if(getActivity() == null) return;
                    try{
                        JSONObject data = response.getJSONObject("data");

                        // The header is "nick (age) " with a trailing space; for example, nick
                        // "sam" and age "25" give "sam (25) ". A "gesch" value of "m" colours it
                        // blue, "w" colours it red, and any other value keeps the layout's colour.
                        nickView.setText(data.getString("nick")+" ("+data.getString("age")+") ");
                        commonInterestView.setText(response.getString("common_interesst"));

                        if(data.getString("gesch").equals("m")){
                            nickView.setTextColor(Color.BLUE);
                        }else if(data.getString("gesch").equals("w")){
                            nickView.setTextColor(Color.RED);
                        }

                        // The online dot is shown only for "1" on a foreign profile. INVISIBLE
                        // keeps its space in the layout, unlike the GONE that loadProfile sets for
                        // the own profile.
                        if(data.getString("online").equals("1") && !isOwnProfile){
                            onlineView.setVisibility(View.VISIBLE);
                        }else{
                            onlineView.setVisibility(View.INVISIBLE);
                        }

                        // Pictures come from the nested "pics" object, whose "img" array
                        // showPictures reads.
                        showPictures(response.getJSONObject("pics"));

                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }
            });
        }catch(NullPointerException e){
            Log.e("ProfileMainFragment", "Fragment already unloaded: "+e.getMessage());
        }
    }


    /**
     * Dispatches on the two request codes started by the add-picture dialog; other codes are
     * ignored. Both upload paths post to /android/profileedit/upload with the file under the
     * "File" field and report to uploadHandler.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == 14727){
            if(resultCode == Activity.RESULT_OK && data != null && data.getData() !=null){
                // FilePathUtils turns the content URI into a file path. When it cannot, the null
                // result leads to a "file not found" toast and nothing is uploaded.
                String selectedImagePath = FilePathUtils.getFilePath(this.getContext(), data.getData());
                if(selectedImagePath!=null){
                    File uploadFile = new File(selectedImagePath);
                    ServerConnection profileEdit = new ServerConnection(this.getActivity());
                    profileEdit.showProgressMessage("Foto wird hochgeladen...");
                    profileEdit.setHandler(uploadHandler);
                    profileEdit.setPath("/android/profileedit/upload");
                    profileEdit.setUploadFile("File", uploadFile);
                    profileEdit.execute();
                }else{
                    Toast.makeText(this.getContext(), "Datei nicht gefunden!", Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(this.getActivity(), "Fehler bei Dateiauswahl", Toast.LENGTH_LONG).show();
            }
            // Logged for every result under this request code, including a cancel, which also
            // shows the selection-error toast above.
            Log.e("ProfileMainFragment", "Image Selected!! RC: "+resultCode);
        }else if(requestCode == 14728){
            // A cancelled or failed capture is ignored with no message.
            if(resultCode == Activity.RESULT_OK){
                try{
                    getActivity().getContentResolver().openInputStream(cameraImageUri);
                    // The EXIF orientation is mapped to a one-letter code for the server: 180
                    // becomes "b", 90 becomes "r", and 270 becomes "l". Normal and every other
                    // value, mirrored ones included, become "0". For example, a shot tagged
                    // ROTATE_90 is sent with rotation "r".
                    String rotation = "0";
                    // "Orientation" tag, 1 = normal
                    int exifOrientation = ExifReader.getExif(this.getContext(), cameraImageUri).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    Log.e("ProfileMainFragment", "Orientation: "+exifOrientation);
                    switch(exifOrientation){
                        case ExifInterface.ORIENTATION_NORMAL:
                            rotation = "0";
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotation = "b";
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotation = "r";
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotation = "l";
                            break;
                        default:
                            rotation = "0";
                            break;
                    }
                    // The full bitmap is decoded and re-encoded as JPEG at quality 80 into a temp
                    // file in the default temporary directory. The re-encoded file carries no
                    // orientation tag, so the orientation reaches the server only through the
                    // rotation parameter.
                    Bitmap picture = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), cameraImageUri);

                    File uploadFile = File.createTempFile("upload", ".jpg");
                    FileOutputStream fos = new FileOutputStream(uploadFile);

                    picture.compress(Bitmap.CompressFormat.JPEG, 80, fos);

                    ServerConnection profileEdit = new ServerConnection(this.getActivity());
                    profileEdit.showProgressMessage("Foto wird hochgeladen...");
                    profileEdit.setHandler(uploadHandler);
                    profileEdit.setPath("/android/profileedit/upload");
                    // Only this camera path sends "rotation"; the gallery path uploads the picked
                    // file unchanged and without it.
                    profileEdit.addParam("rotation", rotation);
                    profileEdit.setUploadFile("File", uploadFile);
                    profileEdit.execute();
                }catch(IOException e){
                    // An IOException from opening the URI, decoding the bitmap or writing the temp
                    // file is printed, and the upload is skipped.
                    e.printStackTrace();
                }

            }
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // HANDLER
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @SuppressLint("HandlerLeak")
    private Handler profileHandler = new Handler(Looper.getMainLooper()){
        // A what of 1 carries the parsed JSON reply in obj; any other value is logged with arg1 as
        // its status.
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            if(msg.what == 1){
                final JSONObject response = (JSONObject) msg.obj;
                Log.i("ProfileMainFragment", "JSON-Response: "+response.toString());
                try{
                    // A reply without "success" counts as success. An explicit false is dropped
                    // without any message, and a value that is not a boolean throws into the catch
                    // below.
                    if( response.isNull("success")|| response.getBoolean("success") ){
                        showProfile(response);
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }else{
                Log.e("ProfileMainFragment", "Status: "+msg.arg1);
            }
        }
    };

    /**
     * Shared by both upload paths in onActivityResult. It returns early once the fragment has no
     * activity, because every branch needs a context.
     */
    @SuppressLint("HandlerLeak")
    private Handler uploadHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            if(getActivity() == null) return;
            final JSONObject response = (JSONObject) msg.obj;
            if(msg.what == 1){
                getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        try{
                            if(response.getBoolean("success")){
                                // detach and re-attach to reload the profile
                                getFragmentManager().beginTransaction().detach(ProfileMainFragment.this).attach(ProfileMainFragment.this).commit();
                                // After a successful upload the fragment is rebuilt, which reloads
                                // the profile, and a dialog tells the user the photo now waits for
                                // administrator approval.
                                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                                alert.setTitle("Foto wurde hochgeladen");
                                alert.setMessage("Dein Foto wird nun von unseren Administratoren geprüft und entsprechend Freigegeben.");
                                alert.setNegativeButton("Schließen", null);
                                alert.create().show();
                            }else{
                                // On failure the server's "message" is shown. A reply without that
                                // key throws JSONException, and only the stack trace is printed.
                                Toast.makeText(getContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        }catch(JSONException e){
                            e.printStackTrace();
                        }
                        // Logged after either branch, including when JSON parsing failed.
                        Log.e("ProfileMainFragment", response.toString());
                    }
                });
            }else{
                Log.i("ProfileMainFragment", "what: "+msg.what+", arg1: "+msg.arg1);
                Log.i("ProfileMainFragment", msg.toString());
            }
        }
    };

    /**
     * One page of the gallery. picId, picUrl, status and isMain come from the server reply, and
     * imageView from the inflated page.
     */
    class PictureItem{
        public int picId; // picid
        public String picUrl; // picsrc
        /**
         * Overwritten each time the pager inflates this item's page again.
         */
        public ImageView imageView;
        /**
         * Defaults to 2, the published status, so the placeholder page built in showPictures is
         * treated as published.
         */
        public int status = 2;
        public boolean isMain=false;
        // free:   2: moderated, 1: unmoderated, 3: gallerie, 4: rejected, "E": -1
    }
    /**
     * Pages are plain views. instantiateItem inflates a page and returns the view itself as the
     * key, isViewFromObject compares by equals, and destroyItem removes the view from the
     * container.
     */
    class PicturePagerAdapter extends PagerAdapter{

        private Activity activity;
        private ArrayList<PictureItem> items;
        private LayoutInflater inflater;


        /**
         * The inflater is taken once from the activity and reused for every page. The list is kept
         * by reference, so getCount follows that list.
         */
        public PicturePagerAdapter(Activity act, ArrayList<PictureItem> items){
            this.activity = act;
            this.items = items;
            inflater = LayoutInflater.from(activity);
        }



        @Override
        public void destroyItem(ViewGroup container, int position, Object object){
            container.removeView((View) object);
        }

        @Override
        public int getCount(){
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object){
            return view.equals(object);
        }

        /**
         * Builds the page for the item at position. The image loads asynchronously, with the
         * spinner visible until the loader's handler fires. On the own profile the status label
         * and delete button are wired according to status; on a foreign profile both are hidden.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position){
            final PictureItem item = items.get(position);
            View itemView = inflater.inflate(R.layout.profile_image_slide_item, container, false);
            item.imageView = itemView.findViewById(R.id.ivProfilePagerItem);
            ImageView imgDelView = itemView.findViewById(R.id.ivPictureDelete);
            TextView tvStatus = itemView.findViewById(R.id.tvPictureStatus);
            final ProgressBar loader = itemView.findViewById(R.id.pbProfileImageLoader);


            loader.setVisibility(View.VISIBLE);

            if(isOwnProfile){
                imgDelView.setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.VISIBLE);
                // Status 2 means published. The main picture gets a green label with no click
                // action. Every other published picture gets a clickable label that offers to make
                // it the profile picture.
                if(item.status == 2){
                    // veröffentlicht, zeige "zum Profilbild machen" / "Dein Profilbild"
                    View.OnClickListener profileImageChangeListener = null;
                    if(item.isMain){
                        tvStatus.setText("Dein Profilbild");
                        tvStatus.setTextColor(Color.rgb(50, 250, 50));
                    }else{
                        tvStatus.setText("zum Profilbild machen?");
                        tvStatus.setTextColor(Color.rgb(100, 100, 250));
                        profileImageChangeListener = new View.OnClickListener(){
                            @Override
                            public void onClick(View v){
                                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                                alert.setTitle("Foto bearbeiten");
                                alert.setMessage("Dieses Foto zum Profilbild machen?");
                                alert.setNegativeButton("Nein", null);
                                alert.setPositiveButton("Ja", new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface d, int arg){
                                        // Sends action "makeprofile" with the picture's id to
                                        // /android/profileimage. On success the fragment is
                                        // rebuilt so the new main picture shows; otherwise the
                                        // server's message appears in a dialog.
                                        ServerConnection server = new ServerConnection(getActivity());
                                        server.showProgressMessage("Update wird durchgeführt...");
                                        server.setPath("/android/profileimage");
                                        server.addIntParam("id", item.picId);
                                        server.addParam("action", "makeprofile");
                                        // The reply handler stops once the fragment has lost its
                                        // activity and posts the rest to the UI thread; a what
                                        // other than 1 is only logged.
                                        server.setHandler(new Handler(Looper.getMainLooper()){
                                            @Override
                                            public void handleMessage(Message msg){
                                                if(getActivity() == null) return;
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if(msg.what == 1){
                                                            JSONObject response = (JSONObject) msg.obj;
                                                            try{
                                                                if(response.getBoolean("success")){
                                                                    Toast.makeText(getContext(), "Neues Profilbild gesetzt", Toast.LENGTH_LONG).show();
                                                                    getFragmentManager().beginTransaction().detach(ProfileMainFragment.this).attach(ProfileMainFragment.this).commit();
                                                                }else{
                                                                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                                                                    alert.setMessage(response.getString("message"));
                                                                    alert.setTitle("Fehler beim Bearbeiten");
                                                                    alert.setNegativeButton("Schließen", null);
                                                                    alert.create().show();
                                                                }
                                                            }catch(JSONException e){
                                                                e.printStackTrace();
                                                            }
                                                        }else{
                                                            Log.e("ProfileMainFragment", "What: "+msg.what+", arg: "+msg.arg1);
                                                        }
                                                    }
                                                });

                                            }
                                        });
                                        server.execute();
                                    }
                                });
                                final AlertDialog dialog = alert.create();
                                dialog.show();
                            }
                        };
                    }
                    // For the main picture the listener is null, so tapping its label does
                    // nothing.
                    tvStatus.setOnClickListener(profileImageChangeListener);
                }else if(item.status == 3){ // Gallerie
                    // freigegeben, zeige "Galeriebild"
                    tvStatus.setText("als Galeriebild freigegeben");
                    // Statuses 3, 4 and 1 only set text and colour. A status of -1 ("E") or any
                    // other unlisted value keeps the layout's default label with no listener.
                    tvStatus.setTextColor(Color.rgb(200, 200, 50));
                }else if(item.status == 4){ // rejected
                    // nicht freigegeben, zeige "abgelehnt"
                    tvStatus.setText("Foto abgelehnt");
                    tvStatus.setTextColor(Color.rgb(200, 50, 50));
                }else if(item.status == 1){ // unmoderated
                    // unmoderiert, zeige "warte auf Freigabe"
                    tvStatus.setText("warte auf Freigabe...");
                    tvStatus.setTextColor(Color.rgb(150, 150, 150));
                }

                // Delete asks for confirmation, then sends action "delete" with the picture's id
                // to the same endpoint. Its reply handling mirrors the make-profile one and
                // rebuilds the fragment on success.
                imgDelView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                        alert.setTitle("Foto löschen");
                        alert.setMessage("Bist du sicher, dass du dieses Foto löschen willst?");
                        alert.setNegativeButton("Nein", null);
                        alert.setPositiveButton("Ja", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface d, int arg){
                                ServerConnection server = new ServerConnection(getActivity());
                                server.showProgressMessage("wird gelöscht...");
                                server.setPath("/android/profileimage");
                                server.addIntParam("id", item.picId);
                                server.addParam("action", "delete");
                                server.setHandler(new Handler(Looper.getMainLooper()){
                                    @Override
                                    public void handleMessage(Message msg){
                                        if(getActivity() == null) return;
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(msg.what == 1){
                                                    JSONObject response = (JSONObject) msg.obj;
                                                    try{
                                                        if(response.getBoolean("success")){
                                                            Toast.makeText(getContext(), "Foto gelöscht", Toast.LENGTH_LONG).show();
                                                            getFragmentManager().beginTransaction().detach(ProfileMainFragment.this).attach(ProfileMainFragment.this).commit();
                                                        }else{
                                                            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                                                            alert.setMessage(response.getString("message"));
                                                            alert.setTitle("Fehler beim Löschen");
                                                            alert.setNegativeButton("Schließen", null);
                                                            alert.create().show();
                                                        }
                                                    }catch(JSONException e){
                                                        e.printStackTrace();
                                                    }
                                                }else{
                                                    Log.e("ProfileMainFragment", "What: "+msg.what+", arg: "+msg.arg1);
                                                }
                                            }
                                        });
                                    }
                                });
                                server.execute();
                            }
                        });
                        final AlertDialog dialog = alert.create();
                        dialog.show();
                    }
                });

            }else{
                // Foreign profiles and the placeholder page get no status label or delete control.
                imgDelView.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
            }

            // A new loader is created per page. When its handler receives any message, the adapter
            // is notified and this page's spinner is hidden, whatever the message contains.
            ImageLoader imageLoader = new ImageLoader(activity);

            imageLoader.setHandler(new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message msg){
                    if(getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                            loader.setVisibility(View.GONE);
                        }
                    });

                }
            });

            // item.imageView was just taken from this page, so the image lands in the page being
            // built.
            imageLoader.load(item.picUrl, item.imageView);


            // The page is added to picturePager itself and returned as the key that
            // isViewFromObject matches.
            picturePager.addView(itemView);

            return itemView;
        }
    }


    /**
     * Builds a File in a "temp" subfolder of the public DCIM directory and creates the folder when
     * it is missing; the file itself is not created. For example, prefix "SSTmp_" plus a timestamp
     * and postfix ".jpg" give DCIM/temp/SSTmp_ followed by the timestamp and .jpg.
     */
    private File getTempFile(String prefix, String postfix)
    {
        File sdCard;
        sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File tempDir = new File(sdCard.getAbsolutePath() + "/temp/");
        if (!tempDir.exists())
        {
            tempDir.mkdirs();
        }


        return new File(tempDir.getAbsoluteFile() + "/"+prefix+postfix);
    }
}
