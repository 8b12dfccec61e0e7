// Stand-in for the Amazon Mobile Ads SDK, which no registry serves: the listener an AdLayout
// reports to. Subclasses override what they need.
package com.amazon.device.ads;

/**
 * Only the failure callback is here; the SDK's DefaultAdListener also has onAdLoaded and others.
 */
public class DefaultAdListener {

    public void onAdFailedToLoad(Ad ad, AdError error) {
    }
}
