/*
 * Holds one user's profile fields and an ordered list of picture URLs. Images are loaded into
 * ImageViews through an ImageLoader built from the given activity. addPictures fills the list,
 * putting mainImageUrl first.
 */
package app.chat2;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net.ImageLoader;

public class PictureGallery {

    public String mainImageUrl;
    public String userId;
    public String distance;
    public String nick;
    public String gender;
    public String location;
    public int age;
    public ArrayList<String> pictures = new ArrayList<>();
    public int index = 0;

    private ImageLoader imageLoader;

    public PictureGallery(Activity activity) {
        activity.getApplicationContext();
        this.imageLoader = new ImageLoader(activity);
    }

    public void loadMainImage(ImageView view) {
        this.loadImage(view, this.mainImageUrl);
    }

    public void loadImage(ImageView view, String url) {
        this.imageLoader.load(url, view);
    }

    /**
     * The handler is passed straight to the shared ImageLoader.
     */
    public void setCallback(Handler callback) {
        this.imageLoader.setHandler(callback);
    }

    /**
     * An empty array leaves pictures unchanged, and even the main image is not added. mainImageUrl
     * should be set first, because its current value, even null, goes first. Entries without
     * "picsrc" are logged and skipped, so three entries with one bad give the main image plus two.
     * Each call appends again.
     */
    public void addPictures(JSONArray currentImages) {
        if (currentImages.length() > 0) {
            pictures.add(this.mainImageUrl);
            for (int i = 0; i < currentImages.length(); ++i) {
                try {
                    JSONObject obj = currentImages.getJSONObject(i);
                    String picsrc = obj.getString("picsrc");
                    pictures.add(picsrc);
                } catch (JSONException e) {
                    Log.e("Wdmk", e.getMessage());
                }
            }
        }
    }
}
