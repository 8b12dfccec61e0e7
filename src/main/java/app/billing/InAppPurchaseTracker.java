/*
 * Queries the user's in-app purchases through the billing client and, once a query calls back,
 * clears the cached purchases. The query runs only if the billing library class is present, a
 * client exists and its ready flag is set. PurchaseStore.isEnabled() decides between the
 * asynchronous query and the other query method. Either callback empties the cache, first in
 * PurchaseStore under the cache key and then in memory. Each entry point returns early while
 * ErrorGuard reports the class disabled, and passes any Throwable to ErrorGuard instead of
 * throwing it.
 */
package app.billing;

import android.content.Context;

import app.crashguard.ErrorGuard;

public final class InAppPurchaseTracker {

    public static final InAppPurchaseTracker instance = new InAppPurchaseTracker();

    private InAppPurchaseTracker() {
    }

    public static final void registerPurchaseListener(Context context) {
        if (ErrorGuard.isDisabled(InAppPurchaseTracker.class)) return;
        try {
            // nothing to do without the billing library
            if (ClassLookup.findClass("com.android.billingclient.api.Purchase") == null) {
                return;
            }
            BillingClientManager client = BillingClientManager.companion.getClient(context);
            if (client == null) {
                return;
            }
            // Before the ready flag is set a call does nothing, and nothing here tries again
            // later.
            if (BillingClientManager.companion.getReady().get()) {
                if (PurchaseStore.isEnabled()) {
                    client.queryPurchasesAsync("inapp", InAppPurchaseTracker::onInAppPurchaseUpdate);
                } else {
                    client.queryPurchases("inapp", InAppPurchaseTracker::onInAppPurchaseRestore);
                }
            }
        } catch (java.lang.Throwable th) {
            ErrorGuard.handleError(th, InAppPurchaseTracker.class);
        }
    }

    private final void clearPurchaseCache() {
        if (ErrorGuard.isDisabled(this)) return;
        try {
            // The store is cleared before the in-memory cache, so it receives the entries still
            // held.
            PurchaseStore.deletePurchases(BillingClientManager.companion.getPurchaseCache(), BillingClientManager.companion.getCacheKey());
            BillingClientManager.companion.getPurchaseCache().clear();
        } catch (java.lang.Throwable th) {
            ErrorGuard.handleError(th, this);
        }
    }

    private static final void onInAppPurchaseUpdate() {
        if (ErrorGuard.isDisabled(InAppPurchaseTracker.class)) return;
        try {
            instance.clearPurchaseCache();
        } catch (java.lang.Throwable th) {
            ErrorGuard.handleError(th, InAppPurchaseTracker.class);
        }
    }

    private static final void onInAppPurchaseRestore() {
        if (ErrorGuard.isDisabled(InAppPurchaseTracker.class)) return;
        try {
            instance.clearPurchaseCache();
        } catch (java.lang.Throwable th) {
            ErrorGuard.handleError(th, InAppPurchaseTracker.class);
        }
    }
}
