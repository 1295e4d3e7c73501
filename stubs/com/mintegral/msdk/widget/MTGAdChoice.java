// Stand-in for Mintegral's MTGAdChoice: a small solid mark for the campaign.
package com.mintegral.msdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mintegral.msdk.out.Campaign;

public class MTGAdChoice extends ImageView {

    public MTGAdChoice(Context context) {
        super(context);
    }

    public MTGAdChoice(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A grey fill only, not Mintegral's clickable privacy icon.
     */
    public void setCampaign(Campaign campaign) {
        setBackgroundColor(0xFF9E9E9E);
    }
}
