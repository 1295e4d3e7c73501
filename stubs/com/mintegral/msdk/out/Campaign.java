// Stand-in for Mintegral's Campaign: the plain ad's placeholder texts; it has no icon address, so nothing is downloaded.
package com.mintegral.msdk.out;

public class Campaign {

    public String getAppName() {
        return "Sample ad";
    }

    public String getAppDesc() {
        return "Placeholder ad text";
    }

    public String getAdCall() {
        return "Open";
    }

    public String getIconUrl() {
        return null;
    }
}
