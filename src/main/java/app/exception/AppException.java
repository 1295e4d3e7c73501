/*
 * Holds a resource id and format arguments. No message is passed to super, so getMessage() returns
 * null; callers read getResId() or getMessageResId(), which return the same id.
 */
package app.exception;

/**
 * Unchecked error carrying a user-facing message resource (and its format args), shown by
 * AppUtils.runSafely and BaseActivity.
 */
public class AppException extends RuntimeException {

    private final int resId;
    private final String[] args;

    public AppException(int resId, String... args) {
        this.resId = resId;
        this.args = args;
    }

    public int getResId() {
        return resId;
    }

    public String[] getArgs() {
        return args;
    }

    public int getMessageResId() {
        return resId;
    }
}
