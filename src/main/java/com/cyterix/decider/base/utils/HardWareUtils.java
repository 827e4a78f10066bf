/*
 * Small device helpers that hide or show the soft keyboard for a view through the input method
 * service, and compare the running API level.
 */
package com.cyterix.decider.base.utils;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class HardWareUtils {

	public static void hideKeyBoard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The service lookup can return null; in that case nothing happens.
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void showKeyboard(View view) {
		// Focus comes first, because the input method only shows the keyboard for a focused view.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * true when the device's API level is above the given one
	 */
	public static boolean isCurrentOSGreaterThan(int apiLevel) {
		// The comparison is strict, so passing the device's own API level returns false.
		return Build.VERSION.SDK_INT > apiLevel;
	}
}
