/*
 * Supplies native ads that promote the app's own catalogue instead of fetching them from a
 * network. On its first call, loadNativeAd builds a static list of PromotedApp entries whose
 * packages are not installed. Each call then hands out one entry, in round-robin order, wrapped in
 * an InHouseNativeAd and passed to the listener. The ad fills a view in prepare, which also
 * registers that view with a NativeClickHandler and an ImpressionTracker; clear detaches both, and
 * destroy shuts down the tracker. A click reports itself and then opens a store page or a web link
 * for the promoted package.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.adapter.AdViewHolder;
import app.model.PromotedApp;
import app.model.ServerConfig;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import th.com.sentsms.messenger.R;

public class InHouseCustomEventNative extends CustomEventNative {
    /**
     * Shared by every instance and built only on the first load, so the list is not rebuilt when a
     * promoted app is installed later in the process.
     */
    static List<PromotedApp> cachedAds;
    /**
     * Index of the next app to serve from cachedAds; loadNativeAd wraps it to 0 when it reaches
     * the list size.
     */
    static int rotationIndex;

    static class InHouseNativeAd extends BaseNativeAd implements ClickInterface, ImpressionInterface {
        PromotedApp product;
        NativeClickHandler clickHandler;
        ImpressionTracker impressionTracker;
        private boolean impressionRecorded;
        private int impressionMinTimeViewed;
        private int impressionMinPercentageViewed;
        private Integer impressionMinVisiblePx;

        InHouseNativeAd(PromotedApp product, Context context) {
            super();
            this.product = product;
            this.clickHandler = new NativeClickHandler(context);
            this.impressionTracker = new ImpressionTracker(context);
        }

        @Override
        public void clear(View view) {
            impressionTracker.removeView(view);
            clickHandler.clearOnClickListener(view);
        }

        @Override
        public void destroy() {
            impressionTracker.destroy();
        }

        @Override
        public int getImpressionMinPercentageViewed() {
            return impressionMinPercentageViewed;
        }

        @Override
        public int getImpressionMinTimeViewed() {
            return impressionMinTimeViewed;
        }

        @Override
        public Integer getImpressionMinVisiblePx() {
            return impressionMinVisiblePx;
        }

        @Override
        public void handleClick(View view) {
            notifyAdClicked();
            String packageName = product.getPackageName();
            String targetUri = null;
            // The first check that matches decides the scheme, so the market link is only tried
            // when isInstalledFromAmazon returns false.
            if (AppUtils.isInstalledFromAmazon())
                targetUri = "amzn://apps/android?p=" + packageName;
            else if (AppUtils.isMarketAvailable())
                targetUri = "market://details?id=" + packageName;
            // No store available: open a web link named after the last package segment
            if (targetUri == null) {
                // Takes the text after the last dot, so a package "x.y.demo" gives "demo"; with no
                // dot, lastIndexOf returns -1 and the whole name is used.
                String code = packageName.substring(product.getPackageName().lastIndexOf(".") + 1);
                targetUri = String.format(Locale.ENGLISH, "http://%s/%s", ServerConfig.serverHost, code);
            }
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUri));
            view.getContext().startActivity(browserIntent);
        }

        @Override
        public boolean isImpressionRecorded() {
            return impressionRecorded;
        }

        @Override
        public void prepare(View view) {
            AdViewHolder holder = new AdViewHolder(view);
            holder.titleView.setText(product.getTitleRes());
            holder.descriptionView.setText(product.getDescriptionRes());
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(view.getContext(),
                    product.getIconRes()));
            holder.actionButton.setText(R.string.install);
            // Both stay attached to this view until clear is called with the same view.
            clickHandler.setOnClickListener(view, this);
            impressionTracker.addView(view, this);
        }

        @Override
        public void recordImpression(View view) {
            notifyAdImpressed();
        }

        @Override
        public void setImpressionRecorded() {
            impressionRecorded = true;
        }
    }

    @Override
    protected void loadNativeAd(Context context, CustomEventNativeListener customEventNativeListener,
                                Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // Collect the promoted apps that are not installed once, then rotate through them
        if (cachedAds == null) {
            cachedAds = new ArrayList<>();
            for (PromotedApp app : PromotedApp.values()) {
                if (!AppUtils.isPackageInstalled(app.getPackageName())) {
                    cachedAds.add(app);
                }
            }
        }
        // When every promoted app is already installed, the list is empty and every request fails
        // with NETWORK_NO_FILL.
        if (cachedAds.isEmpty()) {
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
        } else {
            // With three cached apps, calls serve indices 0, 1 and 2; rotationIndex is then 3, so
            // the fourth call resets it and serves index 0 again.
            if (rotationIndex >= cachedAds.size())
                rotationIndex = 0;
            PromotedApp ad = cachedAds.get(rotationIndex);
            customEventNativeListener.onNativeAdLoaded(new InHouseNativeAd(ad, context));
            // Incremented after the listener call, so the wrap check runs on the next load rather
            // than here.
            rotationIndex++;
        }
    }
}
