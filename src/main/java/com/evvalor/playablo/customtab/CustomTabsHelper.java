package com.evvalor.playablo.customtab;

import android.content.Context;
import android.content.Intent;

/**
 * Extras for Custom Tabs intents.
 */
public class CustomTabsHelper {

    private static final String EXTRA_KEEP_ALIVE = "android.support.customtabs.extra.KEEP_ALIVE";

    /**
     * Asks the browser to bind to {@link KeepAliveService} while the tab is shown, so that the app's
     * process is kept alive until the user comes back.
     */
    public static void addKeepAliveExtra(Context context, Intent intent) {
        Intent keepAliveIntent = new Intent().setClassName(context.getPackageName(), KeepAliveService.class.getName());
        intent.putExtra(EXTRA_KEEP_ALIVE, keepAliveIntent);
    }
}
