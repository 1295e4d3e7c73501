/*
 * Receives ad events: loaded, clicked, shown, dismissed, or failed with a MoPub error code.
 */
package app.callback;

import com.mopub.mobileads.MoPubErrorCode;

public interface AdEventListener {
    void onAdLoaded();
    void onAdClicked();
    void onAdShown();
    void onAdDismissed();
    void onAdError(MoPubErrorCode errorCode);
}
