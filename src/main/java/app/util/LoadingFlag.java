/*
 * Holds one shared atomic flag; isEnabled returns false regardless of it, and clear changes
 * nothing.
 */
package app.util;

import java.util.concurrent.atomic.AtomicBoolean;

public class LoadingFlag {

	private static AtomicBoolean flag = new AtomicBoolean(false);

	public static AtomicBoolean getFlag() {
		return flag;
	}

	public static void clear() {
	}

	public static boolean isEnabled() {
		return false;
	}

}
