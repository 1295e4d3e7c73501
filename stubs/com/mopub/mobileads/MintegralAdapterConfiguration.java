// Stand-in for the Mintegral adapter configuration of MoPub mediation (sound setting only).
package com.mopub.mobileads;

public class MintegralAdapterConfiguration {
    private static boolean mute;

    public static void setMute(boolean muted) {
        mute = muted;
    }
}
