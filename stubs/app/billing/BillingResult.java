// Stand-in for the in-app billing helper's result (response code and message).
package app.billing;

public class BillingResult {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
