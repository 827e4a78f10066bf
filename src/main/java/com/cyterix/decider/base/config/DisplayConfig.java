package com.cyterix.decider.base.config;

import android.content.Context;

/**
 * Display metrics of the device.
 */
public class DisplayConfig {

	private static DisplayConfig instance;

	private final Context mContext;

	private DisplayConfig(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized DisplayConfig getInstance(Context context) {
		if (instance == null) {
			instance = new DisplayConfig(context);
		}
		return instance;
	}

	/**
	 * current display width in pixels (changes with the orientation)
	 */
	public int getCurrentDisplayWidth() {
		return mContext.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * display width in pixels in portrait, whatever the current orientation
	 */
	public int getActualDisplayWidth() {
		android.util.DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
