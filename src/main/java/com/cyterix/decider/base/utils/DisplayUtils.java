package com.cyterix.decider.base.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.Toast;

public class DisplayUtils {

	/**
	 * converts dp to pixels for the device's density
	 */
	public static int convertDpToPixel(Context context, float dp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.round(dp * metrics.density);
	}

	/**
	 * converts pixels to dp for the device's density
	 */
	public static int convertPixelToDP(Context context, int px) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.round(px / metrics.density);
	}

	/**
	 * shows a short toast; may be called from any thread
	 */
	public static void showToast(final Context context, final String msg) {
		MainThread.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
