// Stand-in for AppBrain's AdId (ad placement ids).
package com.appbrain;

public class AdId {
    public static final AdId INTERSTITIAL = new AdId("interstitial");

    private final String name;

    private AdId(String name) {
        this.name = name;
    }
}
