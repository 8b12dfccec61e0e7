/*
 * Starts the Audience Network SDK only when it does not already report itself initialized. This
 * class is its own init listener and logs the SDK's result message under the "FBAudienceNetwork"
 * tag.
 */
package app.chat2;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.AudienceNetworkAds;

public class AdsInitializer implements AudienceNetworkAds.InitListener {

    public static void initAudienceNetwork(Context applicationContext) {

        if (!AudienceNetworkAds.isInitialized(applicationContext)) {
            AudienceNetworkAds.buildInitSettings(applicationContext)
                    .withInitListener(new AdsInitializer()).initialize();
        }
    }

    @Override
    public void onInitialized(AudienceNetworkAds.InitResult result) {
        Log.d("FBAudienceNetwork",result.getMessage());
    }
}
