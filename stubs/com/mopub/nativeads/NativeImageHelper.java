// Stand-in for MoPub's NativeImageHelper: downloads nothing; every ad image is a solid placeholder bitmap.
package com.mopub.nativeads;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.List;

public class NativeImageHelper {

    public interface ImageListener {
        void onImagesCached();

        void onImagesFailedToCache(NativeErrorCode errorCode);
    }

    /**
     * Always reports success on the main looper, even for an empty or null list; MoPub's helper
     * downloads the URLs and can call onImagesFailedToCache.
     */
    public static void preCacheImages(Context context, List<String> imageUrls, final ImageListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onImagesCached();
            }
        });
    }

    public static void loadImageView(String url, ImageView imageView) {
        if (imageView != null) {
            imageView.setImageBitmap(solidBitmap(0xFF3F7FBF, 96, 96));
        }
    }

    static Bitmap solidBitmap(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
