/*
 * Keeps at most one static screen wake lock, taken from the application context. Acquiring again
 * first releases a lock that is still held, and release always clears the reference.
 */
package app.util;

import android.content.Context;
import android.os.PowerManager;

import app.settings.AppState;

public class WakeLockHelper {

	private static PowerManager.WakeLock wakeLock;

	public static void acquireWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			releaseWakeLock();
		}

		Context context = AppState.getAppContext();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// These flags switch the screen on when the lock is acquired and keep it lit briefly after
		// release; the lock has no timeout.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ktm:wltg");
		wakeLock.acquire();
	}

	public static void releaseWakeLock() {
		try {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}

			// The reference is cleared even when no lock was held, and runtime errors from release
			// are swallowed.
			wakeLock = null;
		}
		catch (RuntimeException e) {
			//ignore exception
		}
	}
}
