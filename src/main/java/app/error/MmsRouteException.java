/*
 * Unchecked error with no message, optionally wrapping the failure that stopped the route setup.
 */
package app.error;

/**
 * No route to the MMSC (or its proxy) could be set up.
 */
public class MmsRouteException extends RuntimeException {

    public MmsRouteException() {
    }

    public MmsRouteException(Throwable cause) {
        super(cause);
    }
}
