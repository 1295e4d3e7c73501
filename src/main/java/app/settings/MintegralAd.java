/*
 * Holds a Mintegral Campaign together with an MtgNativeHandler, both set once by the constructor
 * as public fields.
 */
package app.settings;

import com.mintegral.msdk.out.Campaign;
import com.mintegral.msdk.out.MtgNativeHandler;

public class MintegralAd {

    public Campaign campaign;

    public MtgNativeHandler handler;

    public MintegralAd(MtgNativeHandler handler, Campaign campaign) {
        this.handler = handler;
        this.campaign = campaign;
    }
}
