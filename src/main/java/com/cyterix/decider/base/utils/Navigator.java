/*
 * Builds and starts intents that open other apps and pages: store listings, a Facebook page or
 * share target, a browser, an email chooser, and activities found by class name. The store helpers
 * act only when AppAndHardWareInfo reports a Google Play build. The Facebook page launcher falls
 * back to a web link when the app cannot handle the request. The lookup helpers return null when
 * nothing is found.
 */
package com.cyterix.decider.base.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.cyterix.decider.base.R;
import com.cyterix.decider.base.config.AppAndHardWareInfo;

import java.util.List;
import java.util.Locale;

public class Navigator {
	
	public static final String EXTRA_TITLE = "cl.extra.title";
	public static final String EXTRA_ITEM_ID = "com.cyterix.allinone.item.itemid";
	public static final String EXTRA_GROUP_ID = "cl.extra.groupid";

	/**
	 * isFacebookInstalled checks these in this order, and the first installed and enabled one
	 * wins.
	 */
	private static final String []ARR_FB_PACKAGE_NAMES = { 
		"com.facebook.katana", 
		"com.facebook.orca",
		"com.facebook.android",
		"com.example.facebook" };
	
	/**
	 * gets application specific market url and returns null if no google play services
	 */
	public static String getMarketUrl(Context context) {
		String strMarketUrl = null;
		AppAndHardWareInfo objAppInfo = AppAndHardWareInfo.getInstance(context);
		if (objAppInfo.isGooglePlay()) {
			strMarketUrl = "http://play.google.com/store/apps/details?id="	+ objAppInfo.getPackageName();
		}
		return strMarketUrl;
	}
	
	/**
	 * launches the facebook page mentioned in the facebook_page_address of string
	 * resource
	 */
	public static void launchFacebookIntent(final Context context) {
		String strFbPageId = context.getResources().getString(
				R.string.facebook_page_id);
		String strFbPageAddress = context.getResources().getString(
				R.string.facebook_page_address);
		Intent inShowFbPage = null;
		PackageManager mPackageManager = context.getPackageManager();
		try {
			// Throws when the Facebook app is not installed, which sends control to the web
			// fallback below.
			PackageInfo mPackageInfo = mPackageManager.getPackageInfo(
					"com.facebook.katana", 0);
			// App builds at or above this version code get the page address through the
			// facewebmodal link; older ones get the page id link.
			if (mPackageInfo.versionCode >= 3002850) { // newer versions of fb
														// app
				
				Uri uri = Uri.parse("fb://facewebmodal/f?href="
						+ strFbPageAddress);
				inShowFbPage = new Intent(Intent.ACTION_VIEW, uri);
			} else { // older versions of fb app
				inShowFbPage = new Intent(Intent.ACTION_VIEW, Uri
						.parse("fb://page/" + strFbPageId));
			}
			context.startActivity(inShowFbPage);
		} catch (Exception e) {
			// Any failure here, including a missing app or no activity for the fb link, opens the
			// page address as a web link instead.
			e.printStackTrace();
			// open url in browser
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(strFbPageAddress)));
		}
	}

	public static Intent getFaceBookIntent(Context context) {
		Intent inFacebookIntent = null;
		final PackageManager pm = context.getPackageManager();
		final Intent inShareIntent = new Intent(Intent.ACTION_SEND);
		inShareIntent.setType("text/plain");
		// Lists every activity that accepts a plain-text share; the first one whose class name
		// contains facebook is used.
		final List<ResolveInfo> activityList = pm.queryIntentActivities(inShareIntent, 0);

		for (final ResolveInfo app : activityList) {
			if (app.activityInfo.name.contains("facebook")) {
				inFacebookIntent = new Intent(android.content.Intent.ACTION_SEND);
				final ActivityInfo activity = app.activityInfo;
				final ComponentName name = new ComponentName(
						activity.applicationInfo.packageName, activity.name);
				// The intent carries only component, category and flags, so the caller adds any
				// text to share; null is returned when no activity matched.
				inFacebookIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				inFacebookIntent
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				inFacebookIntent.setComponent(name);
				break;
			}
		}
		return inFacebookIntent;
	}
	
	/**
	 * checks whether facebook is installed or not, returns null if not
	 */
	public static String isFacebookInstalled(Context context) {
		String strActualPkgName = null;
		for (String strPackageName : ARR_FB_PACKAGE_NAMES) {
			try {
				PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(strPackageName, 0);

				// A disabled package is skipped; a missing one throws NameNotFoundException, which
				// is caught so the loop goes on to the next name.
				if (packageInfo.applicationInfo.enabled) {
					strActualPkgName = strPackageName;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return strActualPkgName;
	}
	
	/**
	 * return intent from given className, returns null if any exception
	 */
	public static Intent getIntentFromClassName(Context context, String className) {
		Class<?> clClass = getClassFromName(className);
		if(clClass == null) return null;
		Intent inClass = new Intent(context, clClass);
		return inClass;
	}

	/**
	 * takes the given pkgName to market, it can be either market://details?id=
	 * or http://play.google.com/store/apps/details?id=<targetPkg>
	 * @param context
	 * @param strTargetPkgName - target package name
	 */
	public static void launchMarket(Context context, String strTargetPkgName) {
		// Does nothing when isGooglePlay is false.
		if(AppAndHardWareInfo.getInstance(context).isGooglePlay()){
			try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + strTargetPkgName)));
		} catch (ActivityNotFoundException anfe) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://play.google.com/store/apps/details?id="
							+ strTargetPkgName)));
		}
		}
		
	}

	/**
	 * used to open url in basic browser
	 * does validation that the url has appended http to it or not
	 * 
	 * @param context
	 * @param strUrl
	 */
	public static void launchBrowserIntent(final Context context,
			String strUrl) {
		if (strUrl == null)
			return;
		String strHttpAddress = strUrl;
		if (!strHttpAddress.toLowerCase(Locale.US).startsWith("http")) {
			strHttpAddress = "http://" + strHttpAddress;
		}
		Intent browseIntent = new Intent(Intent.ACTION_VIEW);
		browseIntent.setData(Uri.parse(strHttpAddress));
		context.startActivity(browseIntent);
	}
	
	public static void launchMailIntent(Context context,
			String strMailChooserTitle, String strMailSubject, String strBody,
			String strToEmail) {
		// SENDTO with a mailto URI targets email apps, and createChooser shows the chooser even
		// when only one app can handle it.
		Intent inMailIntent = new Intent(
				android.content.Intent.ACTION_SENDTO, Uri.fromParts(
						"mailto", strToEmail, null));
		inMailIntent
				.putExtra(
						android.content.Intent.EXTRA_SUBJECT,
						strMailSubject);
		inMailIntent.putExtra(
				android.content.Intent.EXTRA_TEXT,
				strBody);
		context.startActivity(Intent.createChooser(
				inMailIntent, strMailChooserTitle));
	}
	
	
	
	/**
	 * Returns null when no class has that fully qualified name; the error is only printed.
	 */
	public static Class<?> getClassFromName(String className) {
		Class<?> clClass = null;
		try {
			clClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return clClass;

	}
}
