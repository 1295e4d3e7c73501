/*
 * Sends SLF4J warn and error calls to Android's Log under one tag fixed at construction. Markers
 * are ignored through MarkerIgnoringBase, and subclasses must supply the remaining log levels.
 */
package app.log;

import android.util.Log;

import org.slf4j.helpers.MarkerIgnoringBase;

public abstract class LogAdapter extends MarkerIgnoringBase {

    private String tag;

    public LogAdapter(String tag) {
        this.tag = tag;
    }

    @Override
    public void warn(String message, Throwable t) {
        Log.w(tag, message, t);
    }

    @Override
    public void warn(String message) {
        Log.w(tag, message);
    }

    @Override
    public void error(String message) {
        Log.e(tag, message);
    }

    @Override
    public void error(String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
