/*
 * Logs the parent out on the server using the stored parent email and push token. On success it
 * clears the local parent session and returns to the login screen. doInBackground only records
 * whether the shared success check passed, and onPostExecute does all storage and navigation work
 * on the UI thread. A failed call leaves the stored values and the current screen unchanged.
 */
package com.evvalor.playablo.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.evvalor.playablo.ActivityInvoker;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * This class is used to provide web-service calls for logout
 */
public class ParentLogoutAsync extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    private StorageManager mStorageManager;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs these calls in that
     * order.
     */
    private boolean isSuccess = false;

    public ParentLogoutAsync(Context context) {
        this.mContext = context;
        mStorageManager = StorageManager.getInstance(mContext);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        JSONObject request = new RequestJsonCreator(mContext).createLogoutJson(
                mStorageManager.getCurrentParentEmail(),
                mStorageManager.getGCMToken());

        InputStream is = WebServiceHandler.logout(mContext, request);
        if (is != null) {
            String data = StringUtils.convertStreamToString(is);
            JSONObject jObj;
            try {
                jObj = new JSONObject(data);
                if (WebServiceUtils.isSuccess(jObj)) {
                    isSuccess = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The context passed in must be an Activity, because it is cast to one to call
        // finishAffinity. That call closes this activity and those beneath it with the same
        // affinity before the login screen is launched.
        if (isSuccess) {
            // Stored parent data is cleared before the login screen is launched, so the login
            // screen starts with that data already reset.
            mStorageManager.clearParentLoginSession();
            mStorageManager.setParentLogout(true);
            mStorageManager.setCurrentParentname("");
            mStorageManager.setParentMobileNumber("");
            mStorageManager.setLoginMode("loginMode");
            ((Activity) mContext).finishAffinity();
            ActivityInvoker.launchLogin(mContext,true);
        }
    }

}
