/*
 * Asks a web service whether this app build is still supported. When the reply says an update
 * exists or the app is obsolete, it shows a dialog offering to open the store listing.
 * doInBackground builds the request, reads the reply and keeps the dialog text in updatemsg.
 * onPostExecute then records the check time on the main thread and picks a dialog by the returned
 * message. The shared listener reads isMandatory, which onPostExecute sets just before showing a
 * dialog, to decide whether cancelling ends the process.
 */
package com.evvalor.playablo.tasks;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.evvalor.playablo.views.CustomDialog;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSupportStatusAsyncTask extends AsyncTask<Void, Void, String> {
    private StorageManager mStorageManager;
    private Context mContext;
    private static final long CHECK_THRESHOLD = 604800000;// one week
    private boolean isMandatory;
    String updatemsg;
    CustomDialog dialog=null;
    /**
     * One listener serves both dialogs. Button 0 is the first label ("Sure") in each: it opens the
     * store, dismisses the dialog and exits the process. Every button returns false, and
     * cancelling exits only when the shown dialog was the mandatory one.
     */
    private CustomDialog.CustomDialogListener  listener= new CustomDialog.CustomDialogListener() {
        @Override
        public boolean onButtonClick(int id) {
            if(id==0){
                openPlayStore();
                dialog.dismiss();
                System.exit(0);
            }
            return false;
        }

        @Override
        public void onCancelled() {
            if(isMandatory){
                System.exit(0);
            }
        }
    };
    public AppSupportStatusAsyncTask(Context context) {
        this.mContext = context;
        this.mStorageManager = StorageManager.getInstance(mContext);
    }

    @Override
    protected String doInBackground(Void... params) {
        mStorageManager.getLastAppStatusCheckTime();
        System.currentTimeMillis();
        mStorageManager.getGCMToken();

            RequestJsonCreator requestJsonCreator = new RequestJsonCreator(mContext);
            JSONObject json = requestJsonCreator.createAppSupportStatusJson();
            InputStream stream = WebServiceHandler.checkAppSupportStatus(mContext, json);
            // Default result. It is returned when there is no stream, when "data" is absent, or
            // when parsing throws before the message is read.
            String message = "UP_TO_DATE";
            if (stream != null) {
                String response = StringUtils.convertStreamToString(stream);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject object = jsonObject.optJSONObject("data");
                    if (object == null) {
                        return message;
                    }
                    message = object.getString("message");
                    // If "message" reads but "text" is missing, the exception skips this line, so
                    // the new message is still returned while updatemsg keeps its earlier value.
                    updatemsg=object.getString("text");
                } catch (JSONException e) {
                }
            }
            return message;
    }

    @Override
    protected void onPostExecute(String message) {
        super.onPostExecute(message);

        try {
            // Stored before the message is examined, so a check time is recorded for UP_TO_DATE
            // and for unrecognised messages too.
            mStorageManager.setLastAppStatusCheckTime();
            if ("UP_TO_DATE".equals(message)) {
                // Do Nothing
            } else if ("UPDATE_AVAILABLE".equals(message)) {
                isMandatory=false;
                dialog=new CustomDialog(mContext,updatemsg,new String[]{"Sure","Maybe Later"},listener);
                dialog.show();
            }
            // OBSOLETE_APP sets isMandatory, so cancelling this dialog exits the process instead
            // of just closing it.
            if ("OBSOLETE_APP".equals(message)) {
                isMandatory=true;
               dialog=new CustomDialog(mContext,updatemsg,new String[]{"Sure","Exit PlayAblo"},listener);
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the market scheme first so the store app opens, and falls back to the web store page
     * when no activity handles that scheme.
     */
    private void openPlayStore() {
        final String appPackageName = "in.gosharp.playablo";
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
