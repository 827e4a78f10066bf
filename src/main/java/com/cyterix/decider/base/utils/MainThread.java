package com.cyterix.decider.base.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * This class manages the main thread handler
 */
public class MainThread {
	private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

	/**
	 * Get the UI thread handler.
	 */
	public static Handler get() {
		return UI_HANDLER;
	}

	/**
	 * Runs the specified action on the UI thread. If the current thread is the UI  thread, then the action is executed immediately.
	 */
	public static void runOnUIThread(Runnable action) {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			action.run();
		}
		else {
			UI_HANDLER.post(action);
		}
	}

	/**
	 * Causes the Runnable to be added to the message queue. The runnable
	 * will be run on the UI thread.
	 * 
	 * @see Handler#post(Runnable)
	 */
	public static boolean post(Runnable action) {
		return UI_HANDLER.post(action);
	}

	/**
	 * Causes the Runnable to be added to the message queue, to be run after the
	 * specified amount of time elapses. The runnable will be run on the UI thread.
	 * 
	 * @see Handler#postDelayed(Runnable, long)
	 */
	public static boolean postDelayed(Runnable action, long delayMillis) {
		return UI_HANDLER.postDelayed(action, delayMillis);
	}

	/**
	 * Removes a pending Runnable from the message queue.
	 * 
	 * @see Handler#removeCallbacks(Runnable)
	 */
	public static void removeCallbacks(Runnable action) {
		UI_HANDLER.removeCallbacks(action);
	}
}
