package app.util;

import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Second half of the animateTransition loop. It reverses the transition over 1600 ms, then after
 * another 1600 ms hands back to animateTransition, which ends the loop once stopped is true.
 */
final class TransitionRunnable implements Runnable {

    final TransitionDrawable drawable;
    final Handler handler;
    final View buttonBar;
    final AtomicBoolean stopped;

    TransitionRunnable(final TransitionDrawable drawable, final Handler handler, final View buttonBar, final AtomicBoolean stopped) {
        this.drawable = drawable;
        this.handler = handler;
        this.buttonBar = buttonBar;
        this.stopped = stopped;
    }

    @Override
    public void run() {
        drawable.reverseTransition(1600);
        handler.postDelayed(new TransitionRestartTask(this), 1600);
    }
}
