// Stand-in for AppBrain's InterstitialListener.
package com.appbrain;

public interface InterstitialListener {
    enum InterstitialError {
        NO_FILL, ERROR
    }

    void onPresented();

    void onClick();

    void onAdLoaded();

    void onAdFailedToLoad(InterstitialError error);

    void onDismissed(boolean clicked);
}
