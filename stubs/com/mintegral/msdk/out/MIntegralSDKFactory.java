// Stand-in for Mintegral's MIntegralSDKFactory: hands out the one SDK object.
package com.mintegral.msdk.out;

import com.mintegral.msdk.MIntegralSDK;

public class MIntegralSDKFactory {
    private static final MIntegralSDK sdk = new MIntegralSDK();

    public static MIntegralSDK getMIntegralSDK() {
        return sdk;
    }
}
