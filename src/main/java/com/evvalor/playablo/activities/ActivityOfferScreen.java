/*
 * Collects offer notifications for one child from the server, lists them, and on a tap sends the
 * user to the payment screen with that offer's coupon code. onCreate looks up the views and reads
 * the child id from the intent. It reads the request name and parent id from storage, then starts
 * GetNotificationsAsynch off the UI thread. That task appends matching "Offers" entries to
 * arrOfferNotificationData, marks notifications as opened and posts a status update. Its
 * onPostExecute then binds the adapter and switches between the list and the watermark. The
 * adapter is built over the same ArrayList the task fills, so a position in the list is a position
 * in that array.
 */
package com.evvalor.playablo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvalor.playablo.R;
import com.evvalor.playablo.adapter.AdapterNotificationMessage;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.EnumGender;
import com.evvalor.playablo.data.NotificationMessageData;
import com.evvalor.playablo.data.OfferNotificationMessageData;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.CalenderUtils;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityOfferScreen extends BaseActivity {
    public static final String EXTRA_NOTIFICATION_ICON_LEFT = "extra.child.notification.left";
    public static final String EXTRA_CHILD_ID = "extra.child.notification.id";
    /**
     * Static, so the last tapped position outlives this instance and can be read from other
     * classes.
     */
    public static int itemCount;
    /**
     * Name, gender and childgender are filled per offer in the background loop and copied into
     * each OfferNotificationMessageData; being fields, they keep the previous match's values (null
     * before any) when an offer's ChildId matches no stored child.
     */
    String Name;
    /**
     * Shared backing list: only the background task appends to it, and the UI reads it through the
     * adapter once onPostExecute has run.
     */
    private ArrayList<NotificationMessageData> arrOfferNotificationData = new ArrayList<>();
    public ListView lvNotifaction;
    private AdapterNotificationMessage adapterNotifacation;
    private Context context;
    private String childId;
    int quizId;
    EnumGender gender;
    String childgender;
    /**
     * Selects whose notifications are fetched, and at the "opened" step picks the parent id when
     * it equals "Parent" and the child id otherwise.
     */
    String request;
    TextView waterMark;
    private String parentId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_screen);
        context = this;
        init();
        // Loading starts at once; the list stays unbound until the task's onPostExecute.
        AsyncTaskExecutor.executeConcurrently(new GetNotificationsAsynch());
    }


    private void init() {
        lvNotifaction = (ListView) findViewById(R.id.lvNotifaction);
        waterMark = (TextView) findViewById(R.id.offerwatermark);
        childId = getIntent().getStringExtra(EXTRA_CHILD_ID);
        // Read in onCreate, before onResume stores "Child", so this screen uses whatever name the
        // launching screen left in storage.
        request = storageManager.getNotificationRequestName();
        parentId = storageManager.getCurrentParentId();
        lvNotifaction.setOnItemClickListener(onOfferListClick);
    }

    private AdapterView.OnItemClickListener onOfferListClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reports the tapped offer's quiz id in the background; the response is not awaited,
            // and navigation below goes ahead at once.
            AsyncTaskExecutor.executeConcurrently(new StatusNotificationsAsynch(arrOfferNotificationData.get(position).getQuizId(), request));
            storageManager.setQId(arrOfferNotificationData.get(position).getQuizId());
            itemCount = position;
            // The adapter wraps arrOfferNotificationData, so getItem(position) is the same entry
            // as get(position); the cast holds because the loader only ever adds
            // OfferNotificationMessageData.
            OfferNotificationMessageData offObj = ((OfferNotificationMessageData) adapterNotifacation.getItem(itemCount));
            // The offer-discount flag and the quiz id are stored before the payment screen starts,
            // and the coupon travels as the "coupon.context" extra.
            storageManager.setIsOfferDiscount(true);
            Intent intent = new Intent(context, ActivityPaymentScreen.class);
            intent.putExtra("coupon.context", offObj.getCouponCode());
            startActivity(intent);
            // Finishing here means leaving the payment screen does not return to this offer list.
            finish();
        }
    };

    /**
     * The first call creates the adapter over the shared list and attaches it; later calls only
     * tell it the list changed.
     */
    public void bindAdapter() {
        if (adapterNotifacation == null) {
            adapterNotifacation = new AdapterNotificationMessage(getApplicationContext(), arrOfferNotificationData);
            lvNotifaction.setAdapter(adapterNotifacation);
        } else {
            adapterNotifacation.notifyDataSetChanged();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, after init has already captured the request name, so it affects
        // later readers of the stored name, not this screen's fetch.
        storageManager.setNotificationRequestName("Child");

    }

    private class GetNotificationsAsynch extends AsyncTask<Void, Void, Void> {
        public GetNotificationsAsynch() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog covers the whole fetch and is removed in onPostExecute.
            showProgress("Please wait", false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A null stream skips parsing and the status update, leaving the list empty so the
            // watermark shows.
            JSONObject requestJson = new RequestJsonCreator(getApplicationContext()).createNotificationJson(childId, request);
            InputStream inputStream = WebServiceHandler.getNotification(getApplicationContext(), requestJson);
            if (inputStream != null) {
                String response = StringUtils.convertStreamToString(inputStream);
                try {
                    JSONObject responseObject = new JSONObject(response);
                    // Offers are read only from a success response; any other parsable response
                    // still reaches the "opened" marking below.
                    if (WebServiceUtils.isSuccess(responseObject)) {
                        JSONArray jArray = responseObject.getJSONArray("data");

                        for (int i = 0; i < jArray.length(); i++) {

                            JSONObject jobj = jArray.getJSONObject(i);
                            String actionType = jobj.getString("ActionType");

                            // Entries whose ActionType is anything but "Offers" are skipped.
                            if (actionType.equals("Offers")) {
                                // && binds tighter than ||, so an offer is kept if its ChildId
                                // equals this screen's child id, or if parentId is non-null and
                                // equals the stored current parent id.
                                if (childId != null && childId.equals(jobj.getString("ChildId")) || (parentId != null && parentId.equals(storageManager.getCurrentParentId()))) {
                                    int id_string = jobj.getInt("NId");
                                    String coTime_string = jobj.getString("ProcessAt");
                                    String message_string = jobj.getString("Message");
                                    String title_string = jobj.getString("Title");
                                    // quizId is a field overwritten per offer, so after the loop
                                    // it holds the last kept offer's value.
                                    quizId = jobj.getInt("QId");
                                    String coupon_childId = jobj.getString("ChildId");
                                    ChildDetail tempChild = null;
                                    // Looks up the offer's child among the locally stored child
                                    // details to get the first name and gender shown with the
                                    // offer; the loop stops at the first id match.
                                    ArrayList<ChildDetail> arrChildDetail = CommonData.getChildDetail(getApplicationContext());
                                    if (arrChildDetail != null) {
                                        for (ChildDetail child : arrChildDetail) {
                                            if (child.getChildId().equals(coupon_childId)) {
                                                tempChild = child;
                                                break;
                                            }
                                        }
                                    }
                                    if (tempChild != null) {
                                        Name = tempChild.getFirstName();
                                        gender = tempChild.getGender();
                                        childgender = gender.getGenderName();
                                    }
                                    String coupon_string = jobj.getString("CouponCode");
                                    // Overwritten for each kept entry, so the stored count ends as
                                    // the last kept offer's value.
                                    storageManager.setOfferCount(jobj.getInt("offerCount"));

                                    try {
                                        // Element 2 of the returned array is cast to DateTime; any
                                        // failure (parse, cast, null) is caught and the raw
                                        // ProcessAt text is shown instead.
                                        DateTime dateTime = (DateTime) CalenderUtils.getFormattedDateTime(coTime_string)[2];
                                        String month = dateTime.monthOfYear().getAsShortText();
                                        int day = dateTime.getDayOfMonth();
                                        int year = dateTime.getYear();
                                        int hour = dateTime.getHourOfDay();
                                        int min = dateTime.getMinuteOfHour();
                                        // Numbers are not zero-padded, so hour 9 and minute 5
                                        // become "9:5"; the month is Joda's short text in the
                                        // default locale.
                                        coTime_string = month + " " + day + ", " + year + " " + hour + ":" + min;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    OfferNotificationMessageData offerNotification = new OfferNotificationMessageData(id_string, coTime_string, message_string, title_string, quizId, Name, childgender, coupon_string);
                                    arrOfferNotificationData.add(offerNotification);
                                }
                            }
                        }
                    }
                    // Marks notifications opened for the parent id when the request is "Parent",
                    // else for the child id; this runs for any parsable response, success or not.
                    StorageManager.getInstance(getApplicationContext()).setIsNotificationOpened(request, "Parent".equals(request) ? parentId : childId, true);
                    JSONObject updateJson = new RequestJsonCreator(getApplicationContext()).createNotificationUpdateJson(parentId, childId);
                    // The server's reply is only parsed to check it is JSON; its content is
                    // discarded and errors are just printed.
                    InputStream updateResponse = WebServiceHandler.updateNotificationStatus(getApplicationContext(), updateJson);
                    if (updateResponse != null) {
                        String updateStatusResponse = StringUtils.convertStreamToString(updateResponse);
                        try {
                            new JSONObject(updateStatusResponse);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            bindAdapter();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread after the background loop has finished
            // appending, so the adapter sees the complete list.
            hideProgress();
            bindAdapter();
            // An empty list, whether from no offers, a failed request or a parse error, shows the
            // watermark and hides the list.
            if (arrOfferNotificationData.isEmpty()) {
                waterMark.setVisibility(View.VISIBLE);
                lvNotifaction.setVisibility(View.GONE);
            } else {
                waterMark.setVisibility(View.INVISIBLE);
                lvNotifaction.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Posts a status request for one quiz id and request name; the reply is parsed only to check
     * it is JSON, then dropped.
     */
    private class StatusNotificationsAsynch extends AsyncTask<Void, Void, Void> {
        int qId;
        String requestName;

        public StatusNotificationsAsynch(int qid, String requestName) {
            qId = qid;
            this.requestName = requestName;

        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject requestJson = new RequestJsonCreator(getApplicationContext()).createNotificationStatus(qId, requestName);
            InputStream inputStream = WebServiceHandler.getNotificationStatus(getApplicationContext(), requestJson);
            if (inputStream != null) {
                String response = StringUtils.convertStreamToString(inputStream);
                try {
                    new JSONObject(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return null;
        }
    }
}
