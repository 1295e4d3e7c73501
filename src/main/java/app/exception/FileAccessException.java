/*
 * Always carries the unable_to_access_sdcard string resource and no format arguments, so getArgs()
 * is an empty array.
 */
package app.exception;

import th.com.sentsms.messenger.R;

/**
 * A file that can't be read for lack of permission or because it is gone.
 */
public class FileAccessException extends AppException {

    public FileAccessException() {
        super(R.string.unable_to_access_sdcard);
    }
}
