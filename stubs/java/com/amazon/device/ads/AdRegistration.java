// Stand-in for the Amazon Mobile Ads SDK, which no registry serves: takes the app key and does
// nothing with it, as no ad is ever loaded.
package com.amazon.device.ads;

public class AdRegistration {

    public static void setAppKey(String appKey) {
    }
}
