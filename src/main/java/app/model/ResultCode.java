/*
 * Outcome of an operation, success or error, with no attached data.
 */
package app.model;

public enum ResultCode {
    SUCCESS, ERROR
}
