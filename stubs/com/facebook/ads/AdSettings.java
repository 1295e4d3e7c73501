// Stand-in for Facebook Audience Network's AdSettings (test devices, video autoplay).
package com.facebook.ads;

import java.util.HashSet;
import java.util.Set;

public class AdSettings {
    private static final Set<String> testDevices = new HashSet<String>();
    private static boolean videoAutoplay = true;
    private static boolean videoAutoplayOnMobile = true;

    /**
     * Only stored; no test ads follow, unlike Audience Network.
     */
    public static void addTestDevice(String deviceIdHash) {
        testDevices.add(deviceIdHash);
    }

    public static void setVideoAutoplay(boolean autoplay) {
        videoAutoplay = autoplay;
    }

    public static void setVideoAutoplayOnMobile(boolean autoplay) {
        videoAutoplayOnMobile = autoplay;
    }
}
