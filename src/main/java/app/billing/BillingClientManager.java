/*
 * Keeps one process-wide billing manager that Companion.getClient creates on first use, and starts
 * the store connection at that moment. The connection's result lands in the static ready flag.
 * Both query methods pass each purchase the store returns into the static purchase cache, keyed by
 * token, and only then run the caller's task. Because the flag and the cache are static, every
 * caller sees the same state. Check getReady() before relying on a query, since getClient returns
 * before the connection is set up.
 */
package app.billing;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One billing client for the app. It is ready once its connection to the store is set up; its
 * purchase queries put what they find into the purchase cache (purchase token to purchase) and
 * then run the given task.
 */
final class BillingClientManager {
    static final Companion companion = new Companion();

    /**
     * Starts false and changes only through the startConnection callback. getReady hands out this
     * same object, so callers see later changes.
     */
    private static final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * A concurrent map, so puts from query callbacks and reads through getPurchaseCache need no
     * outer lock.
     */
    private static final Map<String, Purchase> purchaseCache = new ConcurrentHashMap<>();
    private static BillingClientManager instance;

    private final BillingClient billingClient;

    private BillingClientManager(BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    static final class Companion {

        /**
         * Synchronized so that two first calls still create only one client. The application
         * context keeps the singleton from holding on to an Activity.
         */
        synchronized BillingClientManager getClient(Context context) {
            if (instance == null) {
                BillingClient billingClient = new BillingClient(context.getApplicationContext());
                instance = new BillingClientManager(billingClient);
                // Runs after instance is assigned, and its callback stores the connection outcome
                // in ready. Later calls skip this block, so the connection is started only once.
                billingClient.startConnection(ready::set);
            }
            return instance;
        }

        AtomicBoolean getReady() {
            return ready;
        }

        Map<String, Purchase> getPurchaseCache() {
            return purchaseCache;
        }

        /** The key under which PurchaseStore keeps the purchases of this cache. */
        String getCacheKey() {
            return "inapp-purchases";
        }
    }

    void queryPurchasesAsync(String type, Runnable then) {
        billingClient.queryPurchasesAsync(type, purchases -> {
            cache(purchases);
            then.run();
        });
    }

    /**
     * Runs then on the calling thread, after the cache already holds the result.
     */
    void queryPurchases(String type, Runnable then) {
        cache(billingClient.queryPurchases(type));
        then.run();
    }

    /**
     * A token seen again overwrites its earlier entry. Nothing here ever removes an entry.
     */
    private static void cache(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            purchaseCache.put(purchase.getPurchaseToken(), purchase);
        }
    }
}
