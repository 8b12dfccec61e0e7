// Stand-in for the Amazon Mobile Ads SDK, which no registry serves: a banner view that can stand
// in a layout. It loads no ad: loadAd() tells the listener, on the main thread, that loading
// failed.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {

    private DefaultAdListener listener;

    public AdLayout(Context context) {
        super(context);
    }

    public AdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(DefaultAdListener listener) {
        this.listener = listener;
    }

    /**
     * Returns nothing, where the SDK's loadAd returns a boolean telling whether the load was
     * started.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdLayout.this, new AdError("Amazon ads are not available (stand-in SDK)"));
                }
            }
        });
    }
}
