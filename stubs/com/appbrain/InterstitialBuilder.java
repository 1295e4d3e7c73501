// Stand-in for AppBrain's InterstitialBuilder: preload answers with one plain ad, shown as a dialog (solid image, placeholder text, Close button); no network.
package com.appbrain;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InterstitialBuilder {
    private AdId adId;
    private InterstitialListener listener;
    private boolean loaded;
    private boolean clicked;

    public static InterstitialBuilder create() {
        return new InterstitialBuilder();
    }

    public InterstitialBuilder setAdId(AdId adId) {
        // The ad id is kept but never read here, unlike AppBrain, where it picks the ad placement.
        this.adId = adId;
        return this;
    }

    public InterstitialBuilder setListener(InterstitialListener listener) {
        this.listener = listener;
        return this;
    }

    public InterstitialBuilder preload(Context context) {
        // Always reports a loaded ad on the next main-loop turn and never calls onAdFailedToLoad,
        // unlike AppBrain, which fetches the ad over the network and can fail.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
        return this;
    }

    public boolean show(Context context) {
        if (!loaded || !(context instanceof Activity)) {
            return false;
        }
        loaded = false;
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(context);
        Bitmap bitmap = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF6A1B9A);
        image.setImageBitmap(bitmap);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clicked = true;
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
        TextView text = new TextView(context);
        text.setText("Sample ad");
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(text);
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onDismissed(clicked);
                }
            }
        });
        dialog.show();
        if (listener != null) {
            listener.onPresented();
        }
        return true;
    }
}
