// Stand-in for Facebook's Audience Network SDK, whose ad code is a dex file loaded at run time and
// so cannot run on the JVM: what an interstitial ad reports.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
