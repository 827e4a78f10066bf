/*
 * Fetches the notification list for the current child and caches the raw reply in storage. Each
 * "Offers" entry addressed to that child becomes an OfferNotificationMessageData carrying a
 * display date and the child's name and gender. The constructor writes the request name "Child" to
 * storage and reads the current child id; doInBackground reads the name back, so the constructor
 * must run first. The listener receives no data, only a completion call.
 */
package com.evvalor.playablo.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.evvalor.playablo.adapter.AdapterNotificationMessage;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.EnumGender;
import com.evvalor.playablo.data.NotificationMessageData;
import com.evvalor.playablo.data.OfferNotificationMessageData;
import com.cyterix.decider.base.config.StorageManager;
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
 * 'NotificationAsyncTask' class is used to get the offer notification details
 */
public class NotificationAsyncTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;

    /**
     * Name and childGender are fields, not locals, so they keep their values from one loop
     * iteration to the next.
     */
    private String Name;
  private int quizId;
    private StorageManager storageManager;
    private String request_name;
    private String childId;
    private EnumGender gender;
    private String id;
    private String parentId;
    String childGender;
    private ArrayList<NotificationMessageData> arrOfferNotificationData=new ArrayList<>();
    private AdapterNotificationMessage adapterNotifacation;
    private NotificationAsyncTaskListner mCallback;
    public interface NotificationAsyncTaskListner {
        void onNotificationComplete();
    }

    /**
     * The constructor runs on the creating thread, so its storage writes happen before execute and
     * doInBackground sees the "Child" request name.
     */
    public NotificationAsyncTask(Context context, NotificationAsyncTaskListner callback) {
        this.mContext = context;
        this.mCallback = callback;

        storageManager = new StorageManager(mContext);
        childId = storageManager.getChildId();
        parentId = storageManager.getCurrentParentId();
        CommonData.LOGIN_TYPE loginType = CommonData.LOGIN_TYPE.CHILD;

        String requestName = "Child";

        storageManager.setNotificationRequestName(requestName);
        // This id is sent in the request and is also used to filter offer entries.
        id = storageManager.getCurrentChildId();
    }
    @Override
    protected Void doInBackground(Void... uri) {
        request_name = storageManager.getNotificationRequestName();
        JSONObject notificationRequest = new RequestJsonCreator(mContext)
                .createNotificationJson(id,request_name);

        InputStream is = WebServiceHandler.getNotification(mContext, notificationRequest);

        if (null != is) {
            String data = StringUtils.convertStreamToString(is);

            try {
                JSONObject jObj = new JSONObject(data);
                // Only a reply that passes the shared success check is cached and parsed. A
                // failure leaves the list empty, and the listener is still notified.
                if (WebServiceUtils.isSuccess(jObj)) {
                    JSONArray jsonArray = jObj.getJSONArray("data");
                    if(jsonArray!=null) {
                        // The whole reply body is cached under the request name and id, even when
                        // the array is empty.
                        StorageManager.getInstance(mContext).storeNotificationJson(request_name, id,data);
                        if(jsonArray.length() > 0){
                            MainThread.runOnUIThread(new Runnable() {

                                @Override
                                public void run() {
                                }
                            });
                        }
                    }
                    JSONObject jsonObj = null;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObj = jsonArray.getJSONObject(i);
                        String ActionType = jsonObj.getString("ActionType");
                        if(ActionType.equals("Offers")) {
                            // An entry is kept when the current child id matches its ChildId, or
                            // when the current child id equals the current parent id. A null id
                            // rejects every entry.
                            if ((id != null && id.equals(jsonObj.getString("ChildId"))) || (id != null && id.equals(storageManager.getCurrentParentId()))) {
                                int ID = jsonObj.getInt("NId");
                                String processedAt = jsonObj.getString("ProcessAt");
                                String message = jsonObj.getString("Message");
                                String title = jsonObj.getString("Title");
                                // quizId is a field, so after the loop it holds the QId of the
                                // last kept entry.
                                quizId = jsonObj.getInt("QId");
                                String childid=jsonObj.getString("ChildId");
                                ArrayList<ChildDetail> arrChildDetail = CommonData.getChildDetail(mContext);
                                ChildDetail childDetail = null;
                                if (arrChildDetail != null) {
                                    for (ChildDetail mChildDetail : arrChildDetail) {
                                        // Looks for the stored child whose id matches the entry's
                                        // ChildId. With no match, Name and childGender keep the
                                        // previous kept entry's values, or null for the first
                                        // entry.
                                        if (mChildDetail.getChildId().equals(childid)) {
                                            childDetail = mChildDetail;
                                            break;
                                        }
                                    }
                                }

                                if (childDetail != null) {
                                    Name = childDetail.getFirstName();
                                    gender = childDetail.getGender();
                                    childGender = gender.getGenderName();
                                }

                                String couponcode = jsonObj.getString("CouponCode");

                                int offerCount = jsonObj.getInt("offerCount");
                                // The count is stored once per kept entry, so the last kept
                                // entry's count is the one that remains.
                                storageManager.setOfferCount(offerCount);

                                // The display format is short month, day, year, then hour and
                                // minute without zero padding, so minute 5 shows as ":5". If
                                // parsing fails, the raw ProcessAt string is kept.
                                try {
                                    // convert time to display format
                                    Object[] dateTimeObj = CalenderUtils.getFormattedDateTime(processedAt);
                                    // The third element of the result is cast to DateTime. Any
                                    // other type throws ClassCastException, which the catch below
                                    // handles.
                                    DateTime dateTime = (DateTime) dateTimeObj[2];
                                    processedAt = dateTime.monthOfYear().getAsShortText()
                                            + " " + dateTime.getDayOfMonth()
                                            + ", " + dateTime.getYear() + " "
                                            + dateTime.getHourOfDay() + ":"
                                            + dateTime.getMinuteOfHour();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                OfferNotificationMessageData notificationMessageData = new OfferNotificationMessageData(ID, processedAt, message, title, quizId, Name, childGender, couponcode);

                                arrOfferNotificationData.add(notificationMessageData);
                            }
                        }

                    }
                }
            } catch (Exception e) {
                // A missing key or wrong type in any entry ends the loop here. Entries added
                // before it stay in the list.
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
 
    }

    /**
     * Runs on the UI thread after doInBackground, whatever its outcome.
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if(mCallback != null) {
            mCallback.onNotificationComplete();

        }
    }
}
