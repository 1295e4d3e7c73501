/*
 * Draws either a static bitmap or a looping Movie. The constructor decodes both from the same
 * bytes and keeps the Movie only when it has a positive duration and size. onDraw then picks the
 * frame from the elapsed time and redraws continuously.
 */
package co.caldeto.messenger.customview;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.widget.ImageView;

/**
 * Shows GIF bytes: the first frame sizes the view, and an animated GIF is then played in a loop.
 */
@SuppressWarnings("deprecation")
public class GifImageView extends ImageView {

    Movie movie;
    long startTime;

    public GifImageView(byte[] gif, Context context) {
        super(context);
        setImageBitmap(BitmapFactory.decodeByteArray(gif, 0, gif.length));
        movie = Movie.decodeByteArray(gif, 0, gif.length);
        if (movie != null && movie.duration() > 0 && movie.width() > 0 && movie.height() > 0) {
            // Movie draws only on a software canvas.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        } else {
            movie = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = now;
        }
        // Elapsed time wraps at the duration. For example, 2350 ms elapsed in a 1000 ms GIF shows
        // the frame at 350 ms.
        movie.setTime((int) ((now - startTime) % movie.duration()));
        // The frame is fitted inside the view, keeping its aspect ratio. For example, a 100x100
        // GIF in a 200x100 view gets scale 1 and is shifted 50 px right to center it.
        float scale = Math.min(getWidth() / (float) movie.width(), getHeight() / (float) movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        invalidate();
    }
}
