/*
 * Pairs a MoPub NativeAd with the time it was loaded, as held in AppState's ad queues.
 */
package app.settings;

import com.mopub.nativeads.NativeAd;

public class CachedAd {

    public long loadedAt;

    public NativeAd nativeAd;
    
    public CachedAd(NativeAd nativeAd, long loadedAt) {
        this.nativeAd = nativeAd;
        this.loadedAt = loadedAt;
    }
}
