/*
 * A task like Runnable, except that run may throw IOException.
 */
package app.callback;

import java.io.IOException;

public interface IoRunnable {
    void run() throws IOException;
}
