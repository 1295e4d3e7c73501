/*
 * Sells the one-time in-app product "hi_there_premium_version" through BillingHelper. The button
 * starts disabled while setup runs asynchronously. On success an inventory query fetches the
 * product's price, which enables the button with the price on a second line. A click launches the
 * purchase flow with request code 10006; onActivityResult must route its result to the helper. The
 * helper's purchase listener then stores the "eft" preference and locks the button.
 */
package co.caldeto.messenger.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import app.billing.BillingHelper;
import app.billing.BillingResult;
import app.billing.Inventory;
import app.billing.Purchase;
import app.callback.IoRunnable;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import th.com.sentsms.messenger.R;

public class PremiumActivity extends BaseActivity {

    Button upgradeButton;
    BillingHelper billing;

    @Override
    void initViews() {
        upgradeButton = (Button) findViewById(R.id.upgrade_to_premium_button);
    }

    /**
     * With no helper the result is dropped without calling super; otherwise super runs only when
     * the helper does not consume the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (billing == null) {
            return;
        }
        if (!billing.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Disposes the helper and always reports RESULT_OK to the caller, whether or not anything was
     * bought.
     */
    @Override
    public void onBackPressed() {
        billing.dispose();
        setResult(Activity.RESULT_OK);
        finish();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.createWithLayoutAndTitle(
                savedInstanceState,
                R.layout.premium,
                R.string.premium,
                R.drawable.premium);

        // The button is sized from its measured natural size plus 16dp of height; the same resize
        // follows when the price text replaces "connecting".
        upgradeButton.setEnabled(false);
        upgradeButton.setText(R.string.connecting);
        upgradeButton.measure(0, 0);
        upgradeButton.setWidth(upgradeButton.getMeasuredWidth());
        upgradeButton.setHeight((int) (upgradeButton.getMeasuredHeight() + AppUtils.dpToPx(16, this)));

        // The helper is created before setup so the listeners below can test it for null.
        billing = new BillingHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        // Defined before startSetup because the setup listener chains into it; a failed query or
        // missing helper posts "unable to connect" to the UI thread.
        final BillingHelper.QueryInventoryListener queryListener = new BillingHelper.QueryInventoryListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                if (billing == null || result.isFailure()) {
                    upgradeButton.post(new Runnable() {
                        @Override
                        public void run() {
                            upgradeButton.setEnabled(false);
                            upgradeButton.setText(R.string.unable_to_connect);
                        }
                    });
                    return;
                }

                // The "%s" format returns the price string unchanged; getString and "\n" put the
                // price on a second line, for example "Upgrade" then "$1.99".
                String upgradePrice = String.format("%s", inventory.getSkuDetails("hi_there_premium_version").getPrice());
                String upgradeText = getString(R.string.upgrade_to_premium) + "\n" + upgradePrice;

                upgradeButton.setEnabled(true);
                upgradeButton.setText(upgradeText);
                upgradeButton.measure(0, 0);
                upgradeButton.setWidth(upgradeButton.getMeasuredWidth());
                upgradeButton.setHeight((int) (upgradeButton.getMeasuredHeight() + AppUtils.dpToPx(16, PremiumActivity.this)));
            }
        };

        final BillingHelper.SetupListener setupListener = new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult billingResult) {
                // A setup failure leaves the button disabled with "unable to connect"; the
                // inventory query is never made.
                if (!billingResult.isSuccess() || billing == null) {
                    upgradeButton.post(new Runnable() {
                        @Override
                        public void run() {
                            upgradeButton.setEnabled(false);
                            upgradeButton.setText(R.string.unable_to_connect);
                        }
                    });
                    return;
                }

                // The query asks for product details, with this product added, so the inventory
                // holds its price.
                final List<String> additionalSkuList = new ArrayList<>();
                additionalSkuList.add("hi_there_premium_version");
                billing.queryInventoryAsync(true, additionalSkuList, queryListener);
            }
        };

        billing.startSetup(setupListener);

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The purchase flow is started inside runWithProgress; request code 10006
                // identifies its result when it comes back through onActivityResult.
                runWithProgress(new IoRunnable() {
                    @Override
                    public void run() {
                        final BillingHelper.PurchaseListener purchaseFinishedListener = new BillingHelper.PurchaseListener() {
                            @Override
                            public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                                // A failed purchase only shows a toast. On success "eft" is
                                // committed synchronously and the button is disabled with the
                                // upgraded text.
                                if (billing == null || result.isFailure()) {
                                    showToast(R.string.app_purchase_not_completed);
                                    return;
                                }
                                PreferenceManager.getDefaultSharedPreferences(PremiumActivity.this).edit().putBoolean("eft", true).commit();
                                upgradeButton.setEnabled(false);
                                upgradeButton.setText(R.string.app_upgraded);
                                showMessage(R.string.app_purchase_completed);
                            }
                        };

                        billing.launchPurchaseFlow(PremiumActivity.this, "hi_there_premium_version", 10006, purchaseFinishedListener);
                    }
                });
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
}
