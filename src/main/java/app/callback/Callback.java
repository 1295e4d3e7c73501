/*
 * Hands one result of type T back to the caller through onResult.
 */
package app.callback;

public interface Callback<T> {

    void onResult(T result);
}
