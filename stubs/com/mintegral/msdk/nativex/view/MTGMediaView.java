// Stand-in for Mintegral's MTGMediaView: shows the campaign's image as a solid placeholder.
package com.mintegral.msdk.nativex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mintegral.msdk.out.Campaign;

public class MTGMediaView extends ImageView {
    private boolean soundOn;

    public MTGMediaView(Context context) {
        super(context);
    }

    public MTGMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stored; no video plays here, unlike Mintegral's media view.
     */
    public void setVideoSoundOnOff(boolean on) {
        soundOn = on;
    }

    public void setNativeAd(Campaign campaign) {
        Bitmap image = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFFE07B39);
        setImageBitmap(image);
    }
}
