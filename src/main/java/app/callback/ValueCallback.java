/*
 * Single-method callback through which the dialogs report a choice, which may be null.
 */
package app.callback;

/**
 * Receives the value picked in a dialog.
 */
public interface ValueCallback<T> {

    void onValue(T value);
}
