// Stand-in for MoPub's NativeErrorCode (native ad failure codes).
package com.mopub.nativeads;

public enum NativeErrorCode {
    EMPTY_AD_RESPONSE,
    SERVER_ERROR_RESPONSE_CODE,
    CONNECTION_ERROR,
    UNSPECIFIED,
    NETWORK_INVALID_REQUEST,
    NETWORK_TIMEOUT,
    NETWORK_NO_FILL,
    NATIVE_RENDERER_CONFIGURATION_ERROR,
    NATIVE_ADAPTER_CONFIGURATION_ERROR
}
