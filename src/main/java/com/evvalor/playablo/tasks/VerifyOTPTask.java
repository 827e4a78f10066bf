/*
 * Checks a one-time code against a web service off the main thread and reports a yes/no result to
 * a listener. doInBackground sends the session id and code, then reads the JSON reply.
 * onPostExecute hands the outcome to the callback on the UI thread.
 */
package com.evvalor.playablo.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.WebServiceHandler;

import java.io.InputStream;

import org.json.JSONObject;

public class VerifyOTPTask extends AsyncTask<Void, String, Boolean> {
    Context mContext;
    private OTPVerifiedListener mCallback;
    private String sessionId;
    private String otp;

    public VerifyOTPTask(Context context, OTPVerifiedListener callback, String sessionId, String otp) {
        mContext = context;
        this.sessionId = sessionId;
        this.otp = otp;
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // A null stream skips parsing and falls through to false.
        InputStream is = WebServiceHandler.verifyOTP(mContext, sessionId, otp);
        if (is != null) {
            String res = StringUtils.convertStreamToString(is);
            try {
                JSONObject resJO = new JSONObject(res);
                // getString throws when "Status" is absent. That and any other parse error is
                // caught silently, so a malformed reply counts as not verified.
                String status = resJO.getString("Status");
                if ("Success".equals(status)) return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // Runs on the UI thread. mCallback must be non-null or this throws.
        mCallback.onOTPVerified(aBoolean);
        super.onPostExecute(aBoolean);
    }

    public interface OTPVerifiedListener {
        void onOTPVerified(Boolean verified);
    }
}
