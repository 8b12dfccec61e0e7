// Stand-in for the Amazon Mobile Ads SDK, which no registry serves: why an ad did not load.
package com.amazon.device.ads;

/**
 * Holds only a message; the SDK's AdError also gives an error code through getCode().
 */
public class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
