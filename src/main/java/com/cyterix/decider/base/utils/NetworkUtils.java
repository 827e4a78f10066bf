package com.cyterix.decider.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class NetworkUtils {

	private static final String MSG_NO_INTERNET = "No Internet Connection. Please check your network and try again.";

	/**
	 * returns true when the device has a connected network
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * returns true when the device has a connected network; otherwise shows the
	 * "no internet" message if showMessage is set
	 */
	public static boolean isConnected(final Context context, boolean showMessage) {
		boolean connected = isConnected(context);
		if (!connected && showMessage) {
			MainThread.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, MSG_NO_INTERNET, Toast.LENGTH_LONG).show();
				}
			});
		}
		return connected;
	}
}
