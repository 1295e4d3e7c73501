// Stand-in for Facebook Audience Network's AdError (the failure kinds the app maps).
package com.facebook.ads;

public class AdError {
    public static final AdError NETWORK_ERROR = new AdError("Network Error");
    public static final AdError NO_FILL = new AdError("No Fill");
    public static final AdError INTERNAL_ERROR = new AdError("Internal Error");

    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
