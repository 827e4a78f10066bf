/*
 * Debug logging that can be silenced at runtime by clearing the public isLoggingEnabled flag.
 */
package com.cyterix.decider.base.utils;

import android.util.Log;

public class Logging {

	public static boolean isLoggingEnabled = true;

	public static void d(String tag, String msg) {
		if (isLoggingEnabled) {
			Log.d(tag, msg);
		}
	}
}
