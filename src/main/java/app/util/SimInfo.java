/*
 * Collects the device id and SIM-ready state for up to two SIM slots and caches them in one lazily
 * created instance. Values from the standard TelephonyManager calls come first. Then, through
 * reflection, it tries methods ending in "Gemini" that take a slot index, and if that fails the
 * int-argument getDeviceId and getSimState. When both attempts fail it logs an exception whose
 * message lists the telephony class's declared methods.
 */
package app.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class SimInfo {
	private static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger("kite");

	/**
	 * Built on the first getInstance call; later calls return it and ignore their context.
	 */
	static private SimInfo instance = null;

	private String deviceId;
	private String secondDeviceId;

	private boolean simReady;
	private boolean secondSimReady;

	//Use reflection
	private static class ReflectionException extends Exception {
		public ReflectionException(Class clazz) {
			super(describeMethods(clazz));
		}

		/**
		 * Each line is modifiers, the full return type name, the method name and the simple names
		 * of its parameters, for example "public java.lang.String getDeviceId(int)".
		 */
		private static String describeMethods(Class clazz) {
			StringBuilder builder = new StringBuilder();
			builder.append(clazz.getName() + " Methods:\n");

			for (Method method : clazz.getDeclaredMethods()) {
				String m = "";
				Class[] paramTypes = method.getParameterTypes();
				boolean first = true;
				for (Class type : paramTypes) {
					// A separator goes before every parameter except the first, so (int, String)
					// gives "int, String".
					if (!first) {
						m += ", ";
					}
					m = m + type.getSimpleName();
					first = false;
				}

				builder.append(String.format("%s %s %s(%s)\n",
						Modifier.toString(method.getModifiers()),
						method.getReturnType().getName(),
						method.getName(),
						m));
			}

			return builder.toString();
		}
	}

	private SimInfo() {
	}

	/**
	 * True only when a slot-1 query returned a non-null id.
	 */
	public boolean hasSecondDeviceId() {
		return this.secondDeviceId != null;
	}

	public static SimInfo getInstance(Context context) {
		// The check and the creation are not locked, so two threads calling at once can each build
		// an instance.
		if (instance == null) {
			instance = new SimInfo();

			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			// These are the defaults. Reflection results overwrite them one assignment at a time,
			// so if a slot-1 call throws after slot 0 succeeded, the slot-0 value is kept.
			instance.deviceId = tm.getDeviceId();
			instance.secondDeviceId = null;

			try {
				instance.deviceId = queryDeviceId(context, "getDeviceIdGemini", 0);
				instance.secondDeviceId = queryDeviceId(context, "getDeviceIdGemini", 1);
			} catch (ReflectionException e) {
				try {
					instance.deviceId = queryDeviceId(context, "getDeviceId", 0);
					instance.secondDeviceId = queryDeviceId(context, "getDeviceId", 1);
				} catch (ReflectionException ex) {
					logger.error("", ex);
				}
			}

			// The SIM state follows the same fallback order as the ids, and the second slot starts
			// out not ready.
			instance.simReady = tm.getSimState() == TelephonyManager.SIM_STATE_READY;
			instance.secondSimReady = false;

			try {
				instance.simReady = querySimState(context, "getSimStateGemini", 0);
				instance.secondSimReady = querySimState(context, "getSimStateGemini", 1);
			} catch (ReflectionException e) {
				try {
					instance.simReady = querySimState(context, "getSimState", 0);
					instance.secondSimReady = querySimState(context, "getSimState", 1);
				} catch (ReflectionException ex) {
					logger.error("", ex);
				}
			}
		}

		return instance;

	}

	//Reflection method
	private static String queryDeviceId(Context context, String methodName, int simNo) throws ReflectionException {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			// Resolving the runtime class finds methods that exist only on a vendor subclass of
			// TelephonyManager.
			Class<?> telephonyClass = Class.forName(telephony.getClass().getName());
			Method getIdMethod = telephonyClass.getMethod(methodName, int.class);
			Object id = getIdMethod.invoke(telephony, simNo);
			if (id != null) {
				String sim = id.toString();
				return sim;
			} else {
				// A null id is passed on as null; for slot 1 this makes hasSecondDeviceId false.
				return null;
			}

		} catch (Exception e) {
			throw new ReflectionException(telephony.getClass());
		}
	}

	//Reflection method
	private static boolean querySimState(Context context, String methodName, int simNo) throws ReflectionException {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			Class<?> telephonyClass = Class.forName(telephony.getClass().getName());
			Method getSimStateMethod = telephonyClass.getMethod(methodName, int.class);
			Object id = getSimStateMethod.invoke(telephony, simNo);
			if (id != null) {
				// The result is parsed from its string form, so a non-numeric value throws and
				// ends up as a ReflectionException. Only SIM_STATE_READY counts as ready; for
				// example an absent SIM gives false.
				int simState = Integer.parseInt(id.toString());
				return simState == TelephonyManager.SIM_STATE_READY;
			} else {
				return false;
			}

		} catch (Exception e) {
			throw new ReflectionException(telephony.getClass());
		}
	}
}
