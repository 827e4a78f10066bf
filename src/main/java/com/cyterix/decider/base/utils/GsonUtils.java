/*
 * Gson is thread-safe, so one instance, created at class load, serves all callers.
 */
package com.cyterix.decider.base.utils;

import com.google.gson.Gson;

public class GsonUtils {

	private static final Gson GSON = new Gson();

	public static Gson getGson() {
		return GSON;
	}
}
