package com.cyterix.decider.base.config;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Information about the installed app and the device it runs on.
 */
public class AppAndHardWareInfo {

	private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";

	private static AppAndHardWareInfo instance;

	private final Context mContext;

	private AppAndHardWareInfo(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized AppAndHardWareInfo getInstance(Context context) {
		if (instance == null) {
			instance = new AppAndHardWareInfo(context);
		}
		return instance;
	}

	/**
	 * true when the Google Play store is present on the device, i.e. a market url can be opened
	 */
	public boolean isGooglePlay() {
		try {
			mContext.getPackageManager().getPackageInfo(GOOGLE_PLAY_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public String getPackageName() {
		return mContext.getPackageName();
	}
}
