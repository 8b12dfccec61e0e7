// Stand-in for Facebook's Audience Network SDK, whose ad code is a dex file loaded at run time and
// so cannot run on the JVM: what an ad reports.
package com.facebook.ads;

public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
