// Stand-in for MoPub's NativeClickHandler: a click on an ad view or any view inside it goes to the ad.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class NativeClickHandler {

    /**
     * The context is ignored in this stub; MoPub's handler keeps it to open click destinations.
     */
    public NativeClickHandler(Context context) {
    }

    public void setOnClickListener(View view, final ClickInterface clickInterface) {
        setListener(view, new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                clickInterface.handleClick(clicked);
            }
        });
    }

    public void clearOnClickListener(View view) {
        setListener(view, null);
    }

    private static void setListener(View view, View.OnClickListener listener) {
        if (view == null) {
            return;
        }
        view.setOnClickListener(listener);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setListener(group.getChildAt(i), listener);
            }
        }
    }
}
