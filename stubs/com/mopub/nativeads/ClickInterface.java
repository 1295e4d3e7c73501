// Stand-in for MoPub's ClickInterface (called by NativeClickHandler).
package com.mopub.nativeads;

import android.view.View;

public interface ClickInterface {
    void handleClick(View view);
}
