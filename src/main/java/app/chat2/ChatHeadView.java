/*
 * Wraps one inflated chat_head layout that shows a user's picture. The constructor inflates the
 * view and creates two handlers. bind records the user id, turns it into the view id and starts
 * loading the image. loadImage queues the load on the constructing thread's handler and gives the
 * loader the main-thread handler for its results.
 */
package app.chat2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.net.ImageLoader;

import de.valvodex.app.R;

public class ChatHeadView {
    public View rootView;
    public Handler uiHandler;
    public String userId;

    private Context context;
    private Handler handler;

    public ChatHeadView(Context context) {
        this(context, null /* parent */);
    }

    public ChatHeadView(Context context, ViewGroup parent) {
        uiHandler = new Handler(Looper.getMainLooper());
        // Needs a Looper on the constructing thread; every image load is queued on it.
        handler = new Handler();

        this.context = context;
        // With a non-null parent, inflate attaches the layout and returns parent, so rootView is
        // then the parent itself.
        rootView = LayoutInflater.from(context).inflate(R.layout.chat_head, parent);
    }

    /**
     * userId must parse as an int because it becomes the view id.
     */
    public void bind(String userId, String imageFile) {
        this.userId = userId;

        rootView.setId(Integer.parseInt(userId));



        loadImage(imageFile);
    }

    public void loadImage(String imageFile) {
        handler.post(new Runnable() {
            public void run() {
                ImageLoader imageLoader = new ImageLoader(context);
                if(uiHandler != null){
                    imageLoader.setHandler(uiHandler);
                }
                imageLoader.load(imageFile, rootView.findViewById(R.id.ivChatHead));
            }
        });
    }

    @Override
    public String toString() {
        // Null until bind has run.
        return userId;
    }
}
