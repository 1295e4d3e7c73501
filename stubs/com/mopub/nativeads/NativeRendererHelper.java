// Stand-in for MoPub's NativeRendererHelper (text binding).
package com.mopub.nativeads;

import android.widget.TextView;

public class NativeRendererHelper {

    public static void addTextView(TextView textView, String text) {
        if (textView != null) {
            textView.setText(text);
        }
    }
}
