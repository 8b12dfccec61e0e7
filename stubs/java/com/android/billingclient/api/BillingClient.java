/*
 * Stand-in for Google Play Billing's client (com.android.billingclient): the store's billing
 * service can't be had here, and it is not rebuilt. It connects at once and answers every query
 * with no purchases (unpaid); only a test's own call to addPurchase gives it one. It knows in-app
 * purchases only, so the type asked for is not looked at.
 */
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BillingClient {
    private static final List<Purchase> purchases = new CopyOnWriteArrayList<>();

    public interface BillingClientStateListener {
        void onBillingSetupFinished(boolean ready);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(List<Purchase> purchases);
    }

    public BillingClient(Context context) {
    }

    /** For tests only: the store answers with this purchase from now on. */
    public static void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    public void startConnection(BillingClientStateListener listener) {
        // Answers at once, before returning, where Play Billing reports setup later;
        // queryPurchasesAsync below also answers before returning.
        listener.onBillingSetupFinished(true);
    }

    public List<Purchase> queryPurchases(String type) {
        return new ArrayList<>(purchases);
    }

    public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(queryPurchases(type));
    }
}
