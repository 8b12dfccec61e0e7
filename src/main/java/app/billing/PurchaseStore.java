/*
 * Keeps the set of handled purchase tokens in static memory, so it lasts only as long as the
 * process. A disabled store leaves the caller's map untouched.
 */
package app.billing;

import app.crashguard.ErrorGuard;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps, per key, the tokens of the purchases the app has already handled, so that each purchase
 * is handled once. Like the tracker, it turns itself off through ErrorGuard after a fault.
 */
final class PurchaseStore {
    private static final Map<String, Set<String>> stored = new ConcurrentHashMap<>();

    static boolean isEnabled() {
        return !ErrorGuard.isDisabled(PurchaseStore.class);
    }

    /** Deletes the purchases already stored under the key from the given ones, and stores the rest. */
    static void deletePurchases(Map<String, ?> purchases, String key) {
        if (!isEnabled()) return;
        try {
            Set<String> tokens = stored.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
            // Set.add returns false for a token already stored, and that entry is then removed
            // from the caller's map. For example, stored {a} and given {a, b}, the map becomes {b}
            // and the stored set becomes {a, b}.
            purchases.keySet().removeIf(token -> !tokens.add(token));
        } catch (Throwable th) {
            ErrorGuard.handleError(th, PurchaseStore.class);
        }
    }
}
