/*
 * Shows a countdown screen that keeps the next button locked until the countdown runs out, then
 * lets the user go on to InitActivity. onCreate resets the shared seconds counter and posts
 * timerTask on the static handler. Each run of timerTask calls tickCountdown, which lowers the
 * counter, pushes the formatted time to timerText through runOnUiThread and reports whether to
 * keep going. timerTask reposts itself every second until that report is false, then enables the
 * button. If a URI is stored under "background_image", ImageLoader fetches it and the bitmap
 * becomes a faded background of baseView.
 */
package de.valvodex.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.net.ImageLoader;
import app.net.ServerConnection;

public class TimeoutActivity extends AppCompatActivity{

    private TextView timerText;

    private Button nextButton;

    private boolean timerActive = true;
    /**
     * Static, so the count is shared by every instance of this activity; onCreate and onPostResume
     * both reset it to timeoutSeconds.
     */
    private static int remainingSeconds;
    /**
     * Length of a full countdown in seconds; 120 starts the display at 2:00.
     */
    private int timeoutSeconds = 120;

    private static Handler handler = new Handler();


    private Runnable timerTask = new Runnable() {

        @Override
        public void run() {
            // timerActive takes the result of tickCountdown, so clicks on next are ignored until
            // this turns false.
            TimeoutActivity.this.timerActive = tickCountdown();
            if (TimeoutActivity.this.timerActive) {
                handler.postDelayed(timerTask, 1000);
            } else {
                nextButton.setEnabled(true);
            }
        }
    };

    /**
     * Formats the counter as minutes and zero-padded seconds, e.g. 65 gives min 1 and sec 5, so
     * "1:05"; once the counter is spent or timerActive is false it always shows "0:00".
     */
    private String formatRemainingTime(){
        if(remainingSeconds>0 && timerActive){
            // remainingSeconds/60 is already integer division, so floor leaves the value
            // unchanged.
            int min = (int) Math.floor(remainingSeconds/60);
            int sec = remainingSeconds-min*60;
            return min+":"+((sec<10)?"0":"")+sec;
        }
        return "0:00";
    }

    /**
     * Called once per tick. It decrements the shared counter; when the counter drops below 1 it
     * refills it, clears timerActive and returns false so timerTask stops. Both branches update
     * the text through runOnUiThread. Example: at 1 the decrement gives 0, which ends the
     * countdown and shows "0:00", because timerActive is already false when the text is formatted.
     */
    private boolean tickCountdown() {
        remainingSeconds--;
        if (remainingSeconds < 1) {
            // The refill readies the counter for another round, and formatRemainingTime still
            // prints 0:00 because timerActive is false.
            remainingSeconds = timeoutSeconds;
            timerActive = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timerText.setText(formatRemainingTime());
                }
            });
            return false;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timerText.setText(formatRemainingTime());
            }
        });
        return true;
    }

    View.OnClickListener nextClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // A click while the countdown is still running does nothing.
            if(!timerActive) {
                Intent intent = new Intent(TimeoutActivity.this, InitActivity.class);
                startActivity(intent);
            }
        }
    };

    private View backgroundView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeout);

        timerText = findViewById(R.id.tvTimeoutTimer);
        nextButton = findViewById(R.id.btnTimeoutNext);
        nextButton.setOnClickListener(nextClickListener);
        // The counter is reset before posting, so the first tick shows timeoutSeconds minus one,
        // e.g. 1:59 for 120.
        remainingSeconds = timeoutSeconds;
        // Removing first leaves only one chain of ticks on the shared handler, even if an earlier
        // one is still pending.
        handler.removeCallbacks(timerTask);
        handler.post(timerTask);

        backgroundView = findViewById(R.id.baseView);

        ServerConnection connection = new ServerConnection(this.getApplication());
        // The empty default means no image is configured, and the background stays as laid out.
        String uri = connection.getString("background_image","");
        if(!uri.equals("")){

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This ImageView only serves as the target for loader.load and is never added
                    // to the layout; the bitmap reaches the screen through the handler below.
                    ImageView view = new ImageView(TimeoutActivity.this.getApplicationContext());
                    view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    ImageLoader loader = new ImageLoader(TimeoutActivity.this.getApplication());
                    loader.setHandler(new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            try {
                                // msg.obj is cast to Bitmap; any failure in this block is caught
                                // and printed, leaving the background unchanged.
                                final Bitmap bitmap = (Bitmap) msg.obj;
                                TimeoutActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TimeoutActivity.this.backgroundView.setBackground(new BitmapDrawable(TimeoutActivity.this.getResources(), bitmap));
                                        // Alpha 60 out of 255 leaves the image about a quarter
                                        // opaque.
                                        TimeoutActivity.this.backgroundView.getBackground().setAlpha(60);
                                    }
                                });
                            }catch(Exception ex){ex.printStackTrace();}
                        }
                    });
                    loader.load(uri,view);
                }
            });

        }

    }

    @Override
    protected void onDestroy() {
        // The handler is static: a countdown left running would tick on beside the next one.
        handler.removeCallbacks(timerTask);
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        // Every resume restarts the count at the full timeout, and the running timerTask goes on
        // ticking from there.
        remainingSeconds = timeoutSeconds;
        super.onPostResume();
    }
}
