/*
 * Stand-in for Google Play Billing's Purchase (see BillingClient, the stand-in for the store): a
 * purchase as the store names it, by its token.
 */
package com.android.billingclient.api;

public final class Purchase {
    private final String purchaseToken;

    /**
     * Takes the token itself, where Play Billing's Purchase is built from the purchase JSON and
     * its signature.
     */
    public Purchase(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
