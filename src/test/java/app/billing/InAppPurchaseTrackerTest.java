package app.billing;

import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTrackerTest {

    @Test
    public void purchaseCacheIsClearedOnceTheListenerRan() {
        BillingClient.addPurchase(new Purchase("token-new"));
        // left from an earlier query
        BillingClientManager.companion.getPurchaseCache().put("token-old", new Purchase("token-old"));

        InAppPurchaseTracker.registerPurchaseListener(RuntimeEnvironment.getApplication());

        assertTrue(BillingClientManager.companion.getPurchaseCache().isEmpty());
    }
}
