// Stand-in for Facebook's Audience Network SDK, whose ad code is a dex file loaded at run time and
// so cannot run on the JVM: why an ad did not load.
package com.facebook.ads;

public class AdError {

    static final AdError NOT_AVAILABLE = new AdError(1001, "Audience Network is not available (stand-in SDK)");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
