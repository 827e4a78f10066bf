/*
 * Loads a child's push notifications from the server and shows them in a list, with a watermark
 * when there are none. It then reports back that they were seen. onCreate reads the child, parent
 * and request name from storage and starts one background task. That task fetches and parses the
 * list, collects each notification's QId, and marks notifications opened in storage and on the
 * server. On the main thread it binds the adapter and starts one status request per collected QId;
 * each status task clears the shared QId list when it finishes.
 */
package com.evvalor.playablo.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvalor.playablo.R;
import com.evvalor.playablo.adapter.AdapterNotification;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.EnumGender;
import com.evvalor.playablo.data.NotificationMessageData;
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

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationActivity extends BaseActivity {

    public static final String EXTRA_CHILD_ID = "extra.child.notification.id";
    public static final String EXTRA_NOTIFICATION_ICON_LEFT = "extra.child.notification.left";
    private RecyclerView lvNotifaction;
    private AdapterNotification adapterNotifacation;
    private ArrayList<NotificationMessageData> arrNotificationData = new ArrayList<>();
    private String childId, parentId;
    EnumGender gender;
    String childgender;
    String request;

    TextView waterMark;
    private SwipeRefreshLayout swipeContainer;
    Context context;
    String Name;
    ArrayList<Integer> qids = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        context = this;
        init();
        AsyncTaskExecutor.executeConcurrently(new GetNotificationsAsynch());
    }

    private void init() {

        lvNotifaction = findViewById(R.id.lvNotifaction);
        waterMark = findViewById(R.id.watermark);

        swipeContainer = findViewById(R.id.swipeContainer);
        // Pull-to-refresh only stops the spinner; it does not reload the list.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // manage what to do on refresh
                swipeContainer.setRefreshing(false);
            }
        });
        // configure the SwipeRefreshLayout
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        childId = storageManager.getCurrentChildId();
        parentId = storageManager.getCurrentParentId();
        // Read here in onCreate, before onResume stores "Child", so this screen uses the name
        // saved earlier.
        request = storageManager.getNotificationRequestName();
    }

    private void bindAdapter() {
        // The adapter is built once over arrNotificationData; later calls only signal that the
        // data changed.
        if (adapterNotifacation == null) {
            adapterNotifacation = new AdapterNotification(arrNotificationData, context);
            lvNotifaction.setLayoutManager(new LinearLayoutManager(context));
            lvNotifaction.setItemAnimator(new SlideInUpAnimator());
            DividerItemDecoration itemDecor = new DividerItemDecoration(lvNotifaction.getContext(), DividerItemDecoration.VERTICAL);
            lvNotifaction.addItemDecoration(itemDecor);
            lvNotifaction.setAdapter(adapterNotifacation);
        } else {
            adapterNotifacation.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after init, so it changes the stored name only for later reads, not the request
        // field this screen already holds.
        storageManager.setNotificationRequestName("Child");
    }

    private class GetNotificationsAsynch extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            NotificationActivity.this.showProgress("Please wait", false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Uses the child id and request name captured in init.
            JSONObject jsonRoot = new RequestJsonCreator(getApplicationContext()).createNotificationJson(childId, request);
            InputStream response = WebServiceHandler.getNotification(getApplicationContext(), jsonRoot);
            if (response == null) {
                return null;
            }
            String webResponse = StringUtils.convertStreamToString(response);
            try {
                JSONObject jsonResponse = new JSONObject(webResponse);
                if (WebServiceUtils.isSuccess(jsonResponse)) {
                    JSONArray jsonNotificationList = jsonResponse.getJSONArray("data");
                    for (int i = 0; i < jsonNotificationList.length(); i++) {
                        JSONObject jsonNotificationData = jsonNotificationList.getJSONObject(i);
                        String type = jsonNotificationData.getString("ActionType");
                        NotificationMessageData notificationData;
                        // Only "Push" entries become rows; other action types are skipped and
                        // their QId is not collected.
                        if (type.equals("Push")) {
                            int cId = jsonNotificationData.getInt("NId");
                            // Shadows the activity's childId: this is the child named in the
                            // notification, used to look up name and gender.
                            String childId = jsonNotificationData.getString("ChildId");
                            ArrayList<ChildDetail> details = CommonData.getChildDetail(getApplicationContext());
                            ChildDetail childDetail = null;
                            if (details != null) {
                                for (ChildDetail detail : details) {
                                    if (detail.getChildId().equals(childId)) {
                                        childDetail = detail;
                                        break;
                                    }
                                }
                            }
                            // Name and gender are activity fields, so when no child matches, the
                            // row reuses the values of the previous matched entry, or null if none
                            // has matched yet.
                            if (childDetail != null) {
                                Name = childDetail.getFirstName();
                                gender = childDetail.getGender();
                                childgender = gender.getGenderName();
                            }
                            String date = jsonNotificationData.getString("ProcessAt");
                            String description = jsonNotificationData.getString("Message");
                            String msg = jsonNotificationData.getString("Title");
                            int QId = jsonNotificationData.getInt("QId");
                            // Collected for the status requests started from onPostExecute.
                            qids.add(QId);
                            try {
                                // Index 2 of the result is the DateTime. If formatting fails, the
                                // raw ProcessAt string is kept as the date.
                                Object[] datetime = CalenderUtils.getFormattedDateTime(date);
                                DateTime dateTime = (DateTime) datetime[2];
                                // Built from the short month name, day, year, hour and minute,
                                // with hour and minute printed as plain numbers without padding.
                                date = dateTime.monthOfYear().getAsShortText() + " " + dateTime.getDayOfMonth() + ", " + dateTime.getYear() + " " + dateTime.getHourOfDay() + ":" + dateTime.getMinuteOfHour();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            notificationData = new NotificationMessageData(cId, date, description, msg, QId, Name, childgender);
                            arrNotificationData.add(notificationData);
                        }
                    }
                }
                // Reached whether or not the fetch reported success, but skipped when a parse
                // error jumps to the outer catch.
                StorageManager.getInstance(getApplicationContext()).setIsNotificationOpened(request, childId, true);
                JSONObject jsonData = new RequestJsonCreator(getApplicationContext()).createNotificationUpdateJson(parentId, childId);
                InputStream responseIS = WebServiceHandler.updateNotificationStatus(getApplicationContext(), jsonData);
                if (responseIS == null) {
                    return null;
                }
                webResponse = StringUtils.convertStreamToString(responseIS);
                try {
                    // The update reply is only parsed; its content is not used.
                    new JSONObject(webResponse);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception exception) {

            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after parsing, so the adapter is built over the full list.
            bindAdapter();
            if (arrNotificationData.isEmpty()) {
                // show watermark text here
                waterMark.setVisibility(View.VISIBLE);
                lvNotifaction.setVisibility(View.GONE);
            } else {
                // dont show watermark
                waterMark.setVisibility(View.INVISIBLE);
                lvNotifaction.setVisibility(View.VISIBLE);
            }
            // Sent after the list is shown; the status tasks run on their own and their replies
            // are discarded.
            status();
            NotificationActivity.this.hideProgress();
        }

        private void status() {
            // This loop runs on the main thread, so no status task's onPostExecute, which clears
            // qids, can run until every task has been started.
            for (int i = 0; i <= qids.size() - 1; i++) {
                AsyncTaskExecutor.executeConcurrently(new StatusNotificationsAsynch(qids.get(i), request));
            }
        }

        private class StatusNotificationsAsynch extends AsyncTask<Void, Void, Void> {
            int qId;
            String requestName;

            public StatusNotificationsAsynch(int QId, String request) {
                qId = QId;
                requestName = request;
            }


            @Override
            protected Void doInBackground(Void... voids) {
                // Sends the one QId and request name captured when this task was constructed.
                JSONObject jsonRoot = new RequestJsonCreator(getApplicationContext()).createNotificationStatus(qId, requestName);
                WebServiceHandler.getNotificationStatus(getApplicationContext(), jsonRoot);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Clears the whole shared list when the first status task finishes; the others
                // already hold their own QId.
                qids.clear();

            }
        }
    }
}
