/*
 * Shows one subject's topics in a two-column grid built from a JSON array passed in the launching
 * intent. Tapping a topic opens the skills screen for that topic. The Play All handler opens
 * either the timer screen or the micro-payment screen, depending on the subject's remaining days.
 * Each resume starts two background requests: one stores a coupon code and id in storage, the
 * other sets the unlock level number that Play All passes on. A successful return from the payment
 * screen replaces the topic JSON and remaining days, then rebuilds the grid.
 */
package com.evvalor.playablo.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.adapter.AdapterSubjectTopicsList;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.EnumCategoryCode;
import com.evvalor.playablo.data.SubjectTopicData;
import com.evvalor.playablo.views.ThemeButton;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.SoundFactory;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySubjectTopics extends BaseActivity implements AdapterSubjectTopicsList.ItemClickListener {

    /**
     * Key under which the click sound is prepared in init, played in onClick and released in
     * onDestroy.
     */
    private static final String SOUND_SUBJECT_TOPICS_CLICK_KEY = "subject.topic.list.click";
    private GridLayoutManager layoutManager;
    /**
     * onActivityResult rebinds the grid only when this code comes back together with RESULT_OK.
     */
    public static final int REQUEST_CODE = 2;
    private RecyclerView recyclerViewtopics;
    private AdapterSubjectTopicsList adapterTopics;

    private ThemeButton btnPlayAll, btnPost;
    /**
     * Shared with the adapter, which receives this same list, so an adapter position indexes
     * straight into it; bindAdapter clears and refills it.
     */
    private ArrayList<SubjectTopicData> arrTopicsData = new ArrayList<SubjectTopicData>();
    /**
     * Sent to the payment screen; it stays empty when the launching intent carried no subject
     * name.
     */
    private String subjectName = "";
    public static final String EXTRA_SUBJECT_NAME = "topics.subject.name";
    public static final String EXTRA_SUBJECT_TYPE = "topics.subject.type";
    public static final String EXTRA_TOPIC_JSON = "topics.json.array";
    public static final String EXTRA_SUBJECT_PRICE = "topics.subject.price";
    public static final String EXTRA_REMAINING_DAYS = "topics.subject.remainingdays";
    private String mSubjectName;
    private String mSubjectType;
    private String mTopicJsonStr;
    private int mSubjectId;
    /**
     * Static, so the price and days are shared by every instance of this activity; both are set in
     * onCreate, and the days again in onActivityResult.
     */
    public static int subjectPrice;
    public static int subjectRemainingDays;
    /**
     * Written by GetUnlockLevelAsyncTask on a background thread and read by the Play All handler;
     * it stays 0 until a response containing "data" arrives.
     */
    private int unlockLevelNo;
    private int mUnlockedLevel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject_topics);
        Intent i = getIntent();
        mSubjectName = i.getStringExtra(EXTRA_SUBJECT_NAME);
        mSubjectType = i.getStringExtra(EXTRA_SUBJECT_TYPE);
        // Falls back to -1 when the extra is absent; this id is sent as the category of the
        // unlock-level request and as SubjectID to the payment screen.
        mSubjectId = i.getIntExtra("extra.category.id", -1);
        mTopicJsonStr = i.getStringExtra(EXTRA_TOPIC_JSON);

        // Defaults are 200 for the price and 0 for the days; 0 days sends Play All to the payment
        // screen.
        subjectPrice = i.getIntExtra(EXTRA_SUBJECT_PRICE,200);
        subjectRemainingDays=i.getIntExtra(EXTRA_REMAINING_DAYS,0);
        mUnlockedLevel = i.getIntExtra("level.unlock.level", -1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mSubjectName);
        // init must run first, because bindAdapter uses btnPlayAll and recyclerViewtopics, which
        // init looks up.
        init();
        bindAdapter(mTopicJsonStr);
    }

    private void init() {
        // The sound is prepared per current child id; onClick plays it with the same key and id.
        SoundFactory
                .getInstance(mContext)
                .preparePlayer(SOUND_SUBJECT_TOPICS_CLICK_KEY,
                        R.raw.sound_home_child_click,
                        storageManager.getCurrentChildId());

        recyclerViewtopics = (RecyclerView) findViewById(R.id.gvTopics);
        btnPlayAll = (ThemeButton) findViewById(R.id.btnPlayAll);
        btnPost = (ThemeButton) findViewById(R.id.btnPost);

        // Without a subject name the leaderboard is launched, and subjectName keeps its empty
        // default.
        if (mSubjectName != null) {
            subjectName = mSubjectName;
        } else {
            ActivityInvoker.launchLeaderBoard(mContext);
        }
        StorageManager.getInstance(mContext).getSelectedQuizMode();
        CommonData.QuizModeType.PRACTICE.getId();

        int themeColor = Color.parseColor("#7163ae");
        btnPlayAll.setBackgroundColor(themeColor);
        btnPlayAll.setOnClickListener(onPlayAllClick);

        // Both buttons start hidden, although Play All already has its color and click listener
        // attached.
        btnPlayAll.setVisibility(View.GONE);
        btnPost.setVisibility(View.GONE);
    }

    private View.OnClickListener onPlayAllClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Disabling the view for 1000 ms makes a second tap in that window do nothing.
            view.setEnabled(false);
            new Handler().postDelayed(() -> view.setEnabled(true), 1000);
            // With days left, for example 5, the timer screen starts with the SUBJECT category
            // code, the subject id and the fetched unlock level; with 0 or fewer, the payment
            // screen opens for a result.
            if (subjectRemainingDays > 0) {
                String catCode = EnumCategoryCode.SUBJECT.getCategory();
                ActivityInvoker.launchTimerActivity(mContext, mSubjectName, mSubjectType,
                        catCode, mSubjectId, unlockLevelNo, null, null, false,"");
            } else {

                // The payment screen gets the subject name, the current topic JSON and the subject
                // id; its reply is handled in onActivityResult.
                Intent intent = new Intent(ActivitySubjectTopics.this, ActivityMicroPayment.class);

                intent.putExtra(ActivitySubjectTopics.EXTRA_SUBJECT_NAME, subjectName);
                intent.putExtra(ActivitySubjectTopics.EXTRA_TOPIC_JSON, mTopicJsonStr);
                intent.putExtra("SubjectID", mSubjectId);
                startActivityForResult(intent, REQUEST_CODE);
            }
        }
    };

    @Override
    public void onClick(View view, int position) {
        view.setEnabled(false);
        new Handler().postDelayed(() -> view.setEnabled(true), 1000);
        SoundFactory
                .getInstance(mContext)
                .playAudio(SOUND_SUBJECT_TOPICS_CLICK_KEY,
                        storageManager.getCurrentChildId());
        // Each topic carries its own unlock level, remaining days and price, and all three are
        // passed to the skills screen.
        SubjectTopicData data = arrTopicsData.get(position);
       ActivityInvoker.launchSkillsActivity(mContext, mSubjectName, mSubjectType,
               data.getTopicName(), data.getStringArrSkills(),data.getTopicId(),
               data.getUnlockLevel(),data.getRemainingDays(),data.getTopicPrice(),false,false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The action bar up arrow closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // While this static flag on ActivityResult is set, the screen finishes as soon as it
        // becomes visible again.
        if (ActivityResult.cleared_last_level) {
            finish();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Both tasks run concurrently and are started again on every resume, so coupon data and
        // the unlock level are refetched each time the user returns.
        AsyncTaskExecutor.executeConcurrently(new MaxCouponforChild());
        AsyncTaskExecutor.executeConcurrently(new GetUnlockLevelAsyncTask(mSubjectId, storageManager.getCurrentChildId()));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player that init prepared under the same key.
        SoundFactory
                .getInstance(mContext)
                .release(SOUND_SUBJECT_TOPICS_CLICK_KEY);

    }

    private void bindAdapter(String string) {

        try {
            btnPlayAll.setLabel("Play All");
            // Clearing first makes a rebind replace the topics instead of appending to them.
            arrTopicsData.clear();

            CommonData.SUBJECTDATA subjectData = CommonData.SUBJECTDATA.getSubject(mSubjectName);
            // Any exception in parsing, such as a missing key or a null string, ends the loop
            // early. Topics added before the failure stay, and the grid is still built below.
            JSONArray array = new JSONArray(string);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                int topicId = object.getInt("topic_id");
                int unlockLevel = object.getInt("unlocked_level");
                String topicName = object.getString("topic_name");
                String topicFunName = object.getString("topic_funName");
                // The price is read as an int, widened to float and rounded back; for example, 150
                // becomes 150.0f and then 150.
                float tempTopicPrice = object.getInt("TopicPriceWithTax");
                int _topicPrice = Math.round(tempTopicPrice);
                int remainingDays = object.getInt("remainingDays");
                // Skills are kept as the JSON array's text and handed on unchanged to the skills
                // screen.
                String strSkills = object.getJSONArray("skills").toString();
                SubjectTopicData data = new SubjectTopicData(topicId, topicName, strSkills, unlockLevel, topicFunName,_topicPrice,remainingDays,subjectData);
                arrTopicsData.add(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new adapter and layout manager are created on each bind, so a rebind after payment
        // starts from a fresh two-column grid.
        adapterTopics = new AdapterSubjectTopicsList(mContext, arrTopicsData, ActivitySubjectTopics.this);
        layoutManager = new GridLayoutManager(this, 2);
        recyclerViewtopics.setLayoutManager(layoutManager);
        recyclerViewtopics.setItemAnimator(new DefaultItemAnimator());
        recyclerViewtopics.setAdapter(adapterTopics);
        adapterTopics.notifyDataSetChanged();
    }

    /**
     * Fetches a coupon for the current child, saving its CouponCode and Id in storage on success.
     * The progress shown beforehand is hidden in onPostExecute whatever the outcome.
     */
    private class MaxCouponforChild extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Please wait", false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String childId = storageManager.getCurrentChildId();
            RequestJsonCreator requestJsonCreator = new RequestJsonCreator(mContext);
            JSONObject requestJson = requestJsonCreator.createMicroMaxCouponIdJson(childId);
            InputStream stream = WebServiceHandler.getMicroMaxCoupon(mContext, requestJson);
            // A null stream skips parsing, leaving the stored coupon values as they were.
            if (stream != null) {
                String result = StringUtils.convertStreamToString(stream);
                try {
                    JSONObject json = new JSONObject(result);
                    // The values are stored only when WebServiceUtils reports success; parse
                    // errors are printed and ignored.
                    if (WebServiceUtils.isSuccess(json)) {
                        JSONObject object = json.getJSONObject("data");
                        storageManager.setMicroMaxCouponCode(object.getString("CouponCode"));
                        storageManager.setQId(object.getInt("Id"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideProgress();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // If the result carries no intent, reading the extra throws; the catch swallows it and
            // the grid stays as it was.
            if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
                mTopicJsonStr = data.getStringExtra(EXTRA_TOPIC_JSON);
                // Remaining days fall back to 0 when the payment screen returns none, which keeps
                // Play All routed to payment.
                subjectRemainingDays=data.getIntExtra(EXTRA_REMAINING_DAYS,0);
                bindAdapter(mTopicJsonStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*get unlock level number*/

    private class GetUnlockLevelAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * The task holds the subject id as its category and the child id captured at resume time.
         */
        private String childId;
        private int category;

        public GetUnlockLevelAsyncTask(int category, String childId) {
            this.category = category;
            this.childId = childId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Void... params) {
            RequestJsonCreator requestJsonCreator = new RequestJsonCreator(mContext);
            // The request combines the category, the child id and a fixed 1.
            JSONObject requestJson = requestJsonCreator.createGetUnlockLevelJson(category, childId, 1);
            InputStream stream = WebServiceHandler.getUnlockLevelNo(mContext, requestJson);
            if (stream != null) {
                String result = StringUtils.convertStreamToString(stream);
                try {
                    JSONObject json = new JSONObject(result);
                    // unlockLevelNo changes only when the response has "data"; otherwise the
                    // previous value, or 0, is kept.
                    if (json.has("data")) {
                        unlockLevelNo = json.getInt("data");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Nothing is updated on the UI thread here; the new level is read only by the next
            // Play All tap.
            super.onPostExecute(aVoid);
        }
    }
}
