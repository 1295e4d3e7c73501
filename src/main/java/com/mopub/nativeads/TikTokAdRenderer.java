/*
 * Renders TikTokNativeAd objects into a layout described by a TikTokViewBinder of resource ids.
 * createAdView inflates the binder's layout. renderAdView looks up or builds a TikTokViewHolder
 * for that view and caches it. bindViews then copies the ad's title, description, button text,
 * icon and logo into the holder's views and registers them with the ad for clicks and impressions.
 * The binder's fields are final, so a cached holder stays consistent with it for the renderer's
 * lifetime.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.mopub.common.Preconditions;
import com.mopub.common.VisibleForTesting;
import com.mopub.common.logging.MoPubLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class TikTokAdRenderer implements MoPubAdRenderer<TikTokCustomEventNative.TikTokNativeAd> {
    private final TikTokViewBinder viewBinder;
    /**
     * Weak keys let an entry disappear once its inflated view is no longer referenced elsewhere,
     * while a live view keeps its holder and is searched with findViewById only once.
     */
    private final WeakHashMap<View, TikTokViewHolder> viewHolders;

    /**
     * Immutable set of view ids copied from a Builder; any id the builder never set stays 0.
     */
    public static class TikTokViewBinder {
        final int layoutId;
        final int titleId;
        final int textId;
        final int callToActionId;
        final int mainImageId;
        final int iconImageId;
        final int privacyInformationIconImageId;

        private TikTokViewBinder(Builder builder) {
            this.layoutId = builder.layoutId;
            this.titleId = builder.titleId;
            this.textId = builder.textId;
            this.callToActionId = builder.callToActionId;
            this.mainImageId = builder.mainImageId;
            this.iconImageId = builder.iconImageId;
            this.privacyInformationIconImageId = builder.privacyInformationIconImageId;
        }

        /**
         * Only layoutId is required; each setter returns the same builder, so calls can be chained
         * before build.
         */
        public static final class Builder {
            private final int layoutId;
            private int titleId;
            private int textId;
            private int callToActionId;
            private int mainImageId;
            private int iconImageId;
            private int privacyInformationIconImageId;
            private Map<String, Integer> extras = Collections.emptyMap();

            public Builder(int layoutId) {
                this.layoutId = layoutId;
                // Replaces the immutable empty map so that addExtra can insert without throwing
                // UnsupportedOperationException.
                extras = new HashMap<>();
            }

            public final Builder addExtra(String key, int resourceId) {
                this.extras.put(key, resourceId);
                return this;
            }

            public final Builder addExtras(Map<String, Integer> resourceIds) {
                // Discards any extras added earlier and keeps a copy, so later edits to the
                // caller's map do not reach the builder.
                this.extras = new HashMap<>(resourceIds);
                return this;
            }

            public final TikTokViewBinder build() {
                return new TikTokViewBinder(this);
            }

            public final Builder callToActionId(int callToActionId) {
                this.callToActionId = callToActionId;
                return this;
            }

            public final Builder iconImageId(int iconImageId) {
                this.iconImageId = iconImageId;
                return this;
            }

            public final Builder mainImageId(int mainImageId) {
                this.mainImageId = mainImageId;
                return this;
            }

            public final Builder privacyInformationIconImageId(int privacyInformationIconImageId) {
                this.privacyInformationIconImageId = privacyInformationIconImageId;
                return this;
            }

            public final Builder textId(int textId) {
                this.textId = textId;
                return this;
            }

            public final Builder titleId(int titleId) {
                this.titleId = titleId;
                return this;
            }
        }
    }

    static class TikTokViewHolder {
        @VisibleForTesting
        static final TikTokViewHolder emptyHolder = new TikTokViewHolder();

        View rootView;
        TextView titleView;
        TextView textView;
        ImageView iconImageView;
        ImageView mainImageView;
        TextView callToActionView;
        ImageView privacyIconView;

        private TikTokViewHolder() {
        }

        static TikTokViewHolder fromView(View view, TikTokViewBinder viewBinder) {
            if (view == null || viewBinder == null) {
                // A null view or binder yields a fresh holder whose fields are all null, including
                // rootView.
                return new TikTokViewHolder();
            }

            final TikTokViewHolder viewHolder = new TikTokViewHolder();
            viewHolder.rootView = view;

            // An id that points at a view of another type, such as an ImageView id given as
            // titleId, makes a cast throw; the catch turns that into the shared empty holder.
            try {
                viewHolder.titleView = (TextView) view.findViewById(viewBinder.titleId);
                viewHolder.textView = (TextView) view.findViewById(viewBinder.textId);
                viewHolder.mainImageView = (ImageView) view.findViewById(viewBinder.mainImageId);
                viewHolder.iconImageView = (ImageView) view.findViewById(viewBinder.iconImageId);
                viewHolder.callToActionView = (TextView) view.findViewById(viewBinder.callToActionId);
                // This field has no getter; bindViews reads it directly.
                viewHolder.privacyIconView = (ImageView) view.findViewById(viewBinder.privacyInformationIconImageId);

                return viewHolder;
            } catch (ClassCastException exception) {
                MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM_WITH_THROWABLE,
                        "Could not cast from id in ViewBinder to expected View type", exception);
                return emptyHolder;
            }
        }

        ImageView getIconImageView() {
            return iconImageView;
        }

        ImageView getMainImageView() {
            return mainImageView;
        }

        View getRootView() {
            return rootView;
        }

        TextView getTextView() {
            return textView;
        }

        TextView getTitleView() {
            return titleView;
        }

        TextView getCallToActionView() {
            return callToActionView;
        }
    }

    public TikTokAdRenderer(TikTokViewBinder viewBinder) {
        this.viewBinder = viewBinder;
        viewHolders = new WeakHashMap<>();
    }

    private void bindViews(final TikTokViewHolder viewHolder, final TikTokCustomEventNative.TikTokNativeAd tikTokNativeAd) {
        // The wrapped ad is assigned only after image caching succeeds, so rendering expects a
        // fully loaded ad.
        final TTNativeAd nativeAd = tikTokNativeAd.ttNativeAd();

        NativeRendererHelper.addTextView(viewHolder.getTitleView(), nativeAd.getTitle());
        NativeRendererHelper.addTextView(viewHolder.getTextView(), nativeAd.getDescription());
        NativeRendererHelper.addTextView(viewHolder.getCallToActionView(), nativeAd.getButtonText());

        // This is the same icon URL that TikTokNativeAdListener pre-cached before reporting the ad
        // as loaded.
        NativeImageHelper.loadImageView(nativeAd.getIcon().getImageUrl(), viewHolder.getIconImageView());

        // The privacy icon is optional in the binder; without it, the ad logo is simply not shown.
        if (viewHolder.privacyIconView != null) {
            viewHolder.privacyIconView.setImageBitmap(nativeAd.getAdLogo());
        }

        // These are the views the ad SDK treats as clickable; the main image is added only when
        // the layout has one.
        final List<View> clickableViews = new ArrayList<>();
        clickableViews.add(viewHolder.getTitleView());
        clickableViews.add(viewHolder.getTextView());
        clickableViews.add(viewHolder.getCallToActionView());
        clickableViews.add(viewHolder.getIconImageView());

        if (viewHolder.getMainImageView() != null) {
            clickableViews.add(viewHolder.getMainImageView());
        }

        // The ad's interaction listener then reports clicks and impressions back through the base
        // ad.
        tikTokNativeAd.registerViewForInteraction(viewHolder.getRootView(), clickableViews);
    }

    @Override
    public View createAdView(Context context, ViewGroup viewGroup) {
        Preconditions.checkNotNull(context);

        // attachToRoot is false, so the caller adds the returned view to the parent itself.
        return LayoutInflater.from(context).inflate(viewBinder.layoutId, viewGroup, false);
    }

    @Override
    public boolean supports(BaseNativeAd baseNativeAd) {
        Preconditions.checkNotNull(baseNativeAd);
        return baseNativeAd instanceof TikTokCustomEventNative.TikTokNativeAd;
    }

    @Override
    public void renderAdView(View view, TikTokCustomEventNative.TikTokNativeAd tikTokNativeAd) {
        // Reuses the holder built the first time this view was rendered, so a recycled view is
        // rebound without another view lookup.
        TikTokViewHolder viewHolder = viewHolders.get(view);
        if (viewHolder == null) {
            viewHolder = TikTokViewHolder.fromView(view, viewBinder);
            viewHolders.put(view, viewHolder);
        }

        bindViews(viewHolder, tikTokNativeAd);
    }
}
