/*
 * Requests a two-factor OTP for one mobile number and passes the returned session id, or null, to
 * the listener on the UI thread.
 */
package com.evvalor.playablo.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.WebServiceHandler;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * This class is used to provide web-service calls for send OTPCode to
 * given mobile number
 */
public class SendOTPTask extends AsyncTask<Void, String, String> {
    Context mContext;
    private OTPGeneratedListener mCallback;
    private String mobileNumber;

    public interface OTPGeneratedListener {
        void onOTPGenerated(String sessionId);
    }

    public SendOTPTask(Context context, OTPGeneratedListener callback, String mobileNumber) {
        this.mContext = context;
        this.mobileNumber = mobileNumber;
        this.mCallback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {

        // Stays null unless the reply's "Status" is exactly "Success", in which case the session
        // id is the "Details" string. A null stream or an unparsable reply also gives null, and
        // the exception is dropped without logging.
        String sessionId = null;

        InputStream is = WebServiceHandler.send2FactorOTP(mContext, mobileNumber);

        if (is != null) {
            String data = StringUtils.convertStreamToString(is);
            JSONObject jObj;
            try {
                jObj = new JSONObject(data);
                if ("Success".equals(jObj.getString("Status"))) {
                    sessionId = jObj.getString("Details");
                }
            } catch (Exception e) {
            }
        }

        return sessionId;
    }

    @Override
    protected void onPostExecute(String sessionId) {
        // The callback is called without a null check, so a listener must be supplied. It runs
        // before the superclass hook.
        mCallback.onOTPGenerated(sessionId);
        super.onPostExecute(sessionId);
    }
}
