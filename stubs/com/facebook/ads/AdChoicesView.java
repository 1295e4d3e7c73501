// Stand-in for Facebook Audience Network's AdChoicesView: a small solid mark beside the ad.
package com.facebook.ads;

import android.content.Context;
import android.widget.ImageView;

public class AdChoicesView extends ImageView {

    /**
     * A grey fill only, unlike Audience Network's clickable AdChoices icon.
     */
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        setBackgroundColor(0xFF9E9E9E);
    }
}
