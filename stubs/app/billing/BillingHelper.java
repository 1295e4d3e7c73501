// Stand-in for the in-app billing helper: no store is called; it answers unpaid (no purchase) unless a test records one with recordTestPurchase.
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingHelper {
    public static final String STAND_IN_PRICE = "-";

    private static final Set<String> testPurchases = new HashSet<String>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean disposed;

    /**
     * Both arguments are ignored here. No store connection is made, and the key checks no purchase
     * signature.
     */
    public BillingHelper(Context context, String base64PublicKey) {
    }

    /** Only a test calls this: the next purchase flow for sku ends with a purchase. */
    public static synchronized void recordTestPurchase(String sku) {
        testPurchases.add(sku);
    }

    private static synchronized boolean isTestPurchase(String sku) {
        return testPurchases.contains(sku);
    }

    public void startSetup(final SetupListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                setupDone = true;
                listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful."));
            }
        });
    }

    /**
     * querySkuDetails is ignored. Each sku in moreSkus gets details priced STAND_IN_PRICE, and the
     * inventory never holds a purchase, even one recorded for a test.
     */
    public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                Inventory inventory = new Inventory();
                if (moreSkus != null) {
                    for (String sku : moreSkus) {
                        inventory.skuDetails.put(sku, new SkuDetails(sku, STAND_IN_PRICE));
                    }
                }
                listener.onQueryInventoryFinished(new BillingResult(setupDone ? BillingResult.OK : BillingResult.USER_CANCELED,
                        setupDone ? "Inventory refresh successful." : "Billing not set up."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final PurchaseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                // A recorded sku stays in the set, so every later purchase flow for it also
                // succeeds. The activity and requestCode are ignored.
                if (isTestPurchase(sku)) {
                    listener.onPurchaseFinished(new BillingResult(BillingResult.OK, "Success"), new Purchase(sku));
                } else {
                    listener.onPurchaseFinished(new BillingResult(BillingResult.USER_CANCELED, "No purchase was made."), null);
                }
            }
        });
    }

    /** The stand-in starts no store activity, so no activity result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }
}
