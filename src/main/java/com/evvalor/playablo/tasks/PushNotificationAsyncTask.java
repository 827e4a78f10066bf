/*
 * Fetches the same notification list as the offer task and caches the raw reply. Each "Push" entry
 * becomes a NotificationMessageData carrying a display date and the matching child's name and
 * gender. For each push entry it also starts a StatusNotificationsAsynch that sends that entry's
 * quiz id and request name back to the server. The listener receives no data, only a completion
 * call.
 */
package com.evvalor.playablo.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.evvalor.playablo.adapter.AdapterNotificationMessage;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.EnumGender;
import com.evvalor.playablo.data.NotificationMessageData;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.CalenderUtils;
import com.cyterix.decider.base.utils.MainThread;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 'PushNotificationAsyncTask' class is used to get the push notification details
 */
public class PushNotificationAsyncTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;

    private String Name;
    /**
     * ID, quizId, Name, gender and childgender are fields, so they carry values from one loop
     * iteration to the next.
     */
    int ID;
    private int quizId;
    private StorageManager storageManager;
    private String request_name;
    private String childId;
    EnumGender gender;
    private String id;
    private String parentId;
    String childgender;
    private ArrayList<NotificationMessageData> arrNotificationData = new ArrayList<>();
    private AdapterNotificationMessage adapterNotifacation;
    private PushNotificationAsyncTaskListner mCallback;
    private ProgressDialog pdDialog;

    public interface PushNotificationAsyncTaskListner {
        void onPushNotificationComplete();
    }

    /**
     * Writes "Child" as the notification request name into storage before execute, and
     * doInBackground reads that value back. The current child id read here becomes the request id.
     */
    public PushNotificationAsyncTask(Context context, PushNotificationAsyncTaskListner callback) {
        this.mContext = context;
        this.mCallback = callback;

        storageManager = new StorageManager(mContext);
        childId = storageManager.getChildId();
        parentId = storageManager.getCurrentParentId();

        String requestName = "Child";

        storageManager.setNotificationRequestName(requestName);
        id = storageManager.getCurrentChildId();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... uri) {
        request_name = storageManager.getNotificationRequestName();
        JSONObject notificationRequest = new RequestJsonCreator(mContext)
                .createNotificationJson(id, request_name);

        InputStream is = WebServiceHandler.getNotification(mContext, notificationRequest);

        if (null != is) {
            String data = StringUtils.convertStreamToString(is);

            try {
                JSONObject jObj = new JSONObject(data);
                // Only a reply that passes the shared success check is cached and parsed.
                // Otherwise the listener is notified with nothing parsed.
                if (WebServiceUtils.isSuccess(jObj)) {
                    JSONArray jsonArray = jObj.getJSONArray("data");
                    if(jsonArray!=null) {
                        // The whole reply body is cached under the request name and id before any
                        // entry is parsed.
                        StorageManager.getInstance(mContext).storeNotificationJson(request_name, id,data);
                    }
                    JSONObject jsonObj = null;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObj = jsonArray.getJSONObject(i);
                        String ActionType = jsonObj.getString("ActionType");
                            // Every "Push" entry is taken, whatever its ChildId. Entries with
                            // other action types are skipped.
                            if (ActionType.equals("Push")) {
                                ID = jsonObj.getInt("NId");
                                String processedAt = jsonObj.getString("ProcessAt");
                                String message = jsonObj.getString("Message");
                                String title = jsonObj.getString("Title");
                                quizId = jsonObj.getInt("QId");
                                String childid = jsonObj.getString("ChildId");
                                ArrayList<ChildDetail> arrChildDetail = CommonData.getChildDetail(mContext);
                                ChildDetail childDetail = null;
                                if (arrChildDetail != null) {
                                    for (ChildDetail mChildDetail : arrChildDetail) {
                                        // With no matching stored child, Name and childgender keep
                                        // the values of the previous push entry, or null for the
                                        // first entry.
                                        if (mChildDetail.getChildId().equals(childid)) {
                                            childDetail = mChildDetail;
                                            break;
                                        }
                                    }
                                }

                                if (childDetail != null) {
                                    Name = childDetail.getFirstName();
                                    gender = childDetail.getGender();
                                    childgender = gender.getGenderName();
                                }

                                // The value is not kept, but a missing "CouponCode" key throws and
                                // ends processing of this entry and all later ones.
                                jsonObj.getString("CouponCode");
                                int offerCount = jsonObj.getInt("offerCount");
                                // The offer count is stored once per push entry, so the last
                                // entry's count wins.
                                storageManager.setOfferCount(offerCount);
                                // The format matches the offer task: short month, day, year, then
                                // hour and minute without zero padding. If parsing fails, the raw
                                // string stays.
                                try {
                                    // convert time to display format
                                    Object[] dateTimeObj = CalenderUtils.getFormattedDateTime(processedAt);
                                    DateTime dateTime = (DateTime) dateTimeObj[2];
                                    processedAt = dateTime.monthOfYear().getAsShortText()
                                            + " " + dateTime.getDayOfMonth()
                                            + ", " + dateTime.getYear() + " "
                                            + dateTime.getHourOfDay() + ":"
                                            + dateTime.getMinuteOfHour();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if(jsonArray.length() > 0){
                                    MainThread.runOnUIThread(new Runnable() {

                                        @Override
                                        public void run() {
                                        }
                                    });
                                }
                                NotificationMessageData notificationMessageData = new NotificationMessageData(ID, processedAt, message, title, quizId, Name, childgender);

                                arrNotificationData.add(notificationMessageData);

                                // Each push entry starts its own status task through
                                // AsyncTaskExecutor, so three push entries start three status
                                // tasks. This loop does not wait for their results.
                                AsyncTaskExecutor.executeConcurrently(new StatusNotificationsAsynch(notificationMessageData.getQuizId(), request_name), new Void[0]);
                            }

                    }
                }
            } catch (Exception e) {
                // A missing key or wrong type ends the loop here. Entries already added and status
                // tasks already started are not undone.
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);

    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (mCallback != null) {
            mCallback.onPushNotificationComplete();

        }
    }

    /**
     * A non-static inner task that uses the outer mContext to post one notification-status
     * request. The reply is ignored.
     */
    private class StatusNotificationsAsynch extends AsyncTask<Void, Void, Void> {
        int qId;
        String requestName;

        public StatusNotificationsAsynch(int qId, String requestName) {
            this.qId = qId;
            this.requestName = requestName;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // The request is built from the quiz id and request name captured when the task was
            // created.
            JSONObject notificationRequest = new RequestJsonCreator(mContext).createNotificationStatus(qId, requestName);
            WebServiceHandler.getNotificationStatus(mContext, notificationRequest);
            return null;
        }
    }


}
