// Stand-in for MoPub's MoPubErrorCode (the codes the app maps and reports).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    AD_SUCCESS,
    NO_FILL,
    SERVER_ERROR,
    INTERNAL_ERROR,
    NO_CONNECTION,
    NETWORK_TIMEOUT,
    ADAPTER_CONFIGURATION_ERROR,
    ADAPTER_NOT_FOUND,
    UNSPECIFIED
}
