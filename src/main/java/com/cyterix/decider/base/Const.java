/*
 * Holds app-wide values. These are the JSON media type for request bodies, mutable settings fields
 * filled from the server's settings call, and the payment gateway merchant details.
 * getpayTmDetails picks the staging or the production set from the application's debuggable flag
 * and wraps it in an immutable PayTMKeyDetails. Its getters also return the channel and industry
 * values that both sets share.
 */
package com.cyterix.decider.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.cyterix.playablo.webservice.WebServiceUtils;
import com.paytm.pgsdk.PaytmPGService;

import okhttp3.MediaType;

public class Const {

    /** Media type of every JSON request body. */
    public static final MediaType TYPE = MediaType.parse("application/json; charset=utf-8");

    //region - Values from the server settings (getSetttings)
    public static String childReminderCount;
    /**
     * These statics start as null, and tax as 0, until code elsewhere assigns them, so readers
     * have to handle the unset case.
     */
    public static String shareMessage;
    public static String shareUrl;
    public static String shareChildMessage;
    public static String shareChildUrl;
    public static String referralDays;
    public static long tax;
    //endregion

    //region - PayTM
    private static final String PAYTM_CHANNEL_ID = "WAP";
    private static final String PAYTM_INDUSTRY_TYPE_ID = "Retail";

    private static final String PAYTM_STAGING_MID = "Playab00000000000000";
    private static final String PAYTM_STAGING_WEBSITE = "APPSTAGING";
    private static final String PAYTM_STAGING_CALLBACK_URL = "https://securegw-stage.paytm.in/theia/paytmCallback";

    private static final String PAYTM_PRODUCTION_MID = "Playab00000000000001";
    private static final String PAYTM_PRODUCTION_WEBSITE = "APPPROD";
    private static final String PAYTM_PRODUCTION_CALLBACK_URL = "https://securegw.paytm.in/theia/paytmCallback";

    /**
     * returns the PayTM merchant details: the staging ones for a debuggable build,
     * the production ones otherwise
     */
    public static PayTMKeyDetails getpayTmDetails(Context context) {
        // The FLAG_DEBUGGABLE bit is set for debuggable builds, so those get the staging merchant
        // values and callback URL and all other builds get the production ones.
        boolean isDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (isDebuggable) {
            return new PayTMKeyDetails(PAYTM_STAGING_MID, PAYTM_STAGING_WEBSITE, PAYTM_STAGING_CALLBACK_URL);
        }
        return new PayTMKeyDetails(PAYTM_PRODUCTION_MID, PAYTM_PRODUCTION_WEBSITE, PAYTM_PRODUCTION_CALLBACK_URL);
    }

    /**
     * Immutable group of merchant values; its constructor is private, so within this code only
     * getpayTmDetails creates instances.
     */
    public static class PayTMKeyDetails {
        private final String mId;
        private final String website;
        private final String callbackUrl;

        private PayTMKeyDetails(String mId, String website, String callbackUrl) {
            this.mId = mId;
            this.website = website;
            this.callbackUrl = callbackUrl;
        }

        public String getM_ID() {
            return mId;
        }

        /**
         * Channel and industry type are the same in both environments, so they come from the
         * shared constants, not from fields.
         */
        public String getCHANNEL_ID() {
            return PAYTM_CHANNEL_ID;
        }

        public String getWEBSITE() {
            return website;
        }

        public String getCALLBACK_URL() {
            return callbackUrl;
        }

        public String getINDUSTRY_TYPE_ID() {
            return PAYTM_INDUSTRY_TYPE_ID;
        }

        /**
         * base url of the server that generates the checksum (the app's own server)
         */
        public String getUrl() {
            String serverUrl = WebServiceUtils.getServerUrl();
            // Adds a trailing slash only when it is missing, so callers can append a path
            // directly; for example "host" becomes "host/" and "host/" stays as it is.
            return serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        }

        public PaytmPGService getService() {
            // Returns a new PaytmPGService object on each call rather than a shared one.
            return new PaytmPGService();
        }
    }
    //endregion
}
