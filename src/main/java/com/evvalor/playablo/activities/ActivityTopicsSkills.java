/*
 * Lists the skills of one subject or topic in a two-column grid, parsed from a skill JSON array
 * passed in the launching Intent, with pre/post assessment, buy or play-all buttons above it. Each
 * resume enqueues a WorkManager job for pre/post status, and only when that job ends is the JSON
 * parsed and bound to one of two adapters, chosen by whether subjectType is "SE". Tapping a skill
 * either fetches the unlocked level in a background task and then opens a play screen, or opens
 * ActivityMicroPayment. A successful purchase result swaps in new skill JSON and reruns the status
 * job, which rebuilds the grid. Fields such as remainingDays, subjectType and topicName are shared
 * state read by the click handlers, the binding code and the background tasks.
 */
package com.evvalor.playablo.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.adapter.AdapterCESkillsList;
import com.evvalor.playablo.adapter.AdapterTopicsList;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.EnumCategoryCode;
import com.evvalor.playablo.data.SkillData;
import com.evvalor.playablo.views.ThemeButton;
import com.evvalor.playablo.workmanager.PrePostStatusWorker;
import com.cyterix.decider.base.BaseActivity;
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

public class ActivityTopicsSkills extends BaseActivity implements AdapterTopicsList.ItemClickListenerInterface, AdapterCESkillsList.ItemClickListnerInterface {
    /**
     * These keys are read from the launching Intent and also written into the Intent sent to
     * ActivityMicroPayment, so both screens must agree on the strings; several other keys, such as
     * "extra.category.id", appear only as literals in the code below.
     */
    public static final String EXTRA_TOPIC_NAME = "topics.topic.name";
    public static final String EXTRA_SUBJECT_NAME = "topics.subject.name";
    public static final String EXTRA_SUBJECT_ID = "subject.id";

    /**
     * onCreate reads this extra with a default of -1 and onActivityResult with a default of 0;
     * either default counts as not purchased, because the checks below use remainingDays <= 0.
     */
    public static final String EXTRA_TOPIC_REMAINING_DAYS = "topics.remaining.days";
    public static final String EXTRA_TOPIC_PRICE = "topics.price";
    public static final String EXTRA_SKILL_JSON = "topics.skill.json";
    public static final String EXTRA_SKILL_REMAINING_DAYS = "skills.remaining.days";
    public static final String EXTRA_SKILL_PRICE = "skills.price";
    public static final String EXTRA_SKILL_NAME = "topics.skill.name";
    public static final String EXTRA_TIP = "skills.tip";
    public static final String EXTRA_LEVEL_NO = "extra.level.no";
    public static final String EXTRA_GRADE_ID = "grade id";

    /**
     * Every ActivityMicroPayment launch uses this code, and onActivityResult only handles a result
     * that carries it together with RESULT_OK.
     */
    public static final int REQUEST_CODE = 1;
    public static final String NUMBER_OF_LEVELS = "levels";
    public static final String LEVEL_CLICK = "level click";

    /**
     * The sound is prepared under this key in init, played on every skill tap and released in
     * onDestroy.
     */
    private static final String SOUND_SKILL_TOPICS_CLICK_KEY = "subject.skill.list.click";

    private RecyclerView gvTopics;

    /**
     * btnPre serves as the buy, "Play All" or "Pre Assessment" button depending on subjectType and
     * remainingDays; btnPost is hidden for "NE" subjects.
     */
    ThemeButton btnPre, btnPost;

    private String subjectName;
    private String toolbarTitle;
    /**
     * skillJsonStr holds the skill array that bindAdapter parses; a purchase result replaces it,
     * and topicJsonStr is only passed back to the caller.
     */
    private String topicName, skillJsonStr, topicJsonStr;

    private ArrayList<SkillData> arrSkillData = new ArrayList<>();


    /**
     * skillPrice is overwritten for every parsed skill, so after binding it holds the price of the
     * last skill in the array.
     */
    public int remainingDays, topicPrice, skillPrice;
    private int categoryId;

    private AdapterTopicsList adapterTopics;
    private AdapterCESkillsList adapterCESkill;

    /**
     * Written on the background thread in doInBackground and read in onPostExecute; if a response
     * has no "data" field, it keeps the previous value, which is 0 before any successful fetch.
     */
    private int unlockLevelNo;

    /**
     * The launching Intent is kept so onActivityResult can add the new topics JSON to it and hand
     * it back through setResult.
     */
    Intent intent;
    private int gradeId;
    private GridLayoutManager layoutManager;
    int typeID;

    private String subjectType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject_topics);

        // The grade of the current child is sent to the status worker along with categoryId.
        gradeId = CommonData.getChildDetail(mContext, storageManager.getCurrentChildId()).getGradeId();

        intent = getIntent();
        remainingDays = intent.getIntExtra(ActivityTopicsSkills.EXTRA_TOPIC_REMAINING_DAYS, -1);
        subjectName = intent.getStringExtra(ActivityTopicsSkills.EXTRA_SUBJECT_NAME);
        // subjectType is dereferenced with equals below and in the click handlers, so the launcher
        // must supply it; "NE" and "SE" are the values the code branches on.
        subjectType = intent.getStringExtra("topics.subject.type");
        topicName = intent.getStringExtra(ActivityTopicsSkills.EXTRA_TOPIC_NAME);
        topicPrice = intent.getIntExtra(ActivityTopicsSkills.EXTRA_TOPIC_PRICE, 0);
        categoryId = intent.getIntExtra("extra.category.id", -1);
        skillJsonStr = getIntent().getStringExtra(EXTRA_SKILL_JSON);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // init must run before the subjectType branch, because that branch configures btnPre and
        // btnPost, which init looks up.
        init();

        if (subjectType.equals("NE")) {
            toolbarTitle = topicName;
            // a paid topic not bought yet keeps its buy button (onPlayAllClick opens the topic's purchase)
            btnPre.setVisibility(remainingDays <= 0 && topicPrice > 0 ? View.VISIBLE : View.GONE);
            btnPre.setLabel("Buy " + topicName + " @ " + topicPrice);
            btnPost.setVisibility(View.GONE);
        } else {
            // For subjects other than "NE", the subject name serves as both the title and
            // topicName, and topicName is later passed to the quiz and play screens.
            topicName = toolbarTitle = subjectName;
        }

        getSupportActionBar().setTitle(toolbarTitle);
    }


    /**
     * The skill grid is built only inside the observer, after the job reaches a final state. That
     * final state can be success, failure or cancellation, so the skills still appear when the
     * status call fails. The hideProgress at the end of bindAdapter closes the dialog opened here.
     */
    public void callPrePostStatusApi() {
        showProgress("", false);

        Data inputData = new Data.Builder().putInt("extra.category.id", categoryId).putInt(ActivityTopicsSkills.EXTRA_GRADE_ID, gradeId).build();

        final OneTimeWorkRequest prePostStatusRequest = new OneTimeWorkRequest.Builder(PrePostStatusWorker.class)
                .setInputData(inputData)
                .build();
        WorkManager.getInstance(mContext).enqueue(prePostStatusRequest);

        // The observer is tied to this activity's lifecycle. Every call enqueues a new request
        // with its own observer, so each resume and each successful purchase leads to a fresh
        // bind.
        final LiveData<WorkInfo> statusLiveData = WorkManager.getInstance(mContext).getWorkInfoByIdLiveData(prePostStatusRequest.getId());
        statusLiveData.observe(this, new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                if (workInfo != null) {
                    WorkInfo.State workState = workInfo.getState();
                    // ENQUEUED, RUNNING and BLOCKED states are ignored. The observer removes
                    // itself before binding, so one request binds at most once.
                    switch (workState) {
                        case SUCCEEDED:
                        case FAILED:
                        case CANCELLED:
                            statusLiveData.removeObserver(this);
                            bindAdapter(skillJsonStr);
                            break;
                    }
                }
            }
        });

    }

    private void init() {
        SoundFactory.getInstance(mContext).preparePlayer(SOUND_SKILL_TOPICS_CLICK_KEY, R.raw.sound_home_child_click, storageManager.getCurrentChildId());

        gvTopics = (RecyclerView) findViewById(R.id.gvTopics);
        btnPre = (ThemeButton) findViewById(R.id.btnPlayAll);
        btnPost = (ThemeButton) findViewById(R.id.btnPost);

        if (TextUtils.isEmpty(subjectName)) {
            // An empty subject name opens the leaderboard, but setup continues and the rest of
            // onCreate still runs.
            ActivityInvoker.launchLeaderBoard(mContext);
        }
        btnPre.setBackgroundColor(getResources().getColor(R.color.secondaryColor));
        btnPre.setOnClickListener(onPlayAllClick);

        // A stored post status of 1 gives the post button the active colour; any other value gives
        // it the unmarked colour, and tapping it then only recolours it.
        if (storageManager.getPostStatus() == 1) {
            btnPost.setBackgroundColor(ContextCompat.getColor(mContext, R.color.secondaryColor));
        } else {
            btnPost.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorUnmarked));
        }

        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (storageManager.getPostStatus() == 1) {
                    // The fixed 21 arguments are passed as they stand to the spoken quiz launcher;
                    // the same call is used for the pre assessment in onPlayAllClick.
                    ActivityInvoker.launchSpokenQuiz(mContext, "SUB", categoryId, 21, subjectName, topicName, topicName, 21, 21, categoryId, "");
                } else {
                    btnPost.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorUnmarked));
                }
            }
        });


    }

    /**
     * Trace: with remainingDays 5 and type "NE", the button fetches the topic's unlock level and
     * then plays all; with remainingDays 0 and type "NE", it opens the topic purchase. For any
     * other type, both branches depend only on the stored pre status.
     */
    private View.OnClickListener onPlayAllClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (remainingDays > 0) {
                if (subjectType.equals("NE")) {
                    // Disabling the button for one second keeps a double tap from starting two
                    // unlock-level tasks and two play screens.
                    btnPre.setEnabled(false);
                    new Handler().postDelayed(() -> btnPre.setEnabled(true), 1000);
                    AsyncTaskExecutor.executeConcurrently(new GetUnlockLevelAsycTask(categoryId, storageManager.getCurrentChildId()), new Void[0]);
                } else {
                    if (storageManager.getPreStatus() == 1) {
                        ActivityInvoker.launchSpokenQuiz(mContext, "SUB", categoryId, 21, subjectName, topicName, topicName, 21, 21, categoryId, "");
                    } else {
                        btnPre.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorUnmarked));
                    }
                }
            } else {
                if (subjectType.equalsIgnoreCase("NE")) {
                    Intent intent = new Intent(ActivityTopicsSkills.this, ActivityMicroPayment.class);
                    intent.putExtra(EXTRA_TOPIC_NAME, topicName);
                    intent.putExtra(EXTRA_SUBJECT_NAME, subjectName);
                    intent.putExtra("extra.category.id", categoryId);
                    intent.putExtra(EXTRA_SKILL_JSON, skillJsonStr);
                    intent.putExtra(EXTRA_TOPIC_PRICE, topicPrice);
                    // The purchase outcome comes back through onActivityResult, which refreshes
                    // the skill JSON and rebinds the grid.
                    startActivityForResult(intent, REQUEST_CODE);
                } else {
                    if (storageManager.getPreStatus() == 1) {
                        ActivityInvoker.launchSpokenQuiz(mContext, "SUB", categoryId, 21, subjectName, topicName, topicName, 21, 21, categoryId, "");
                    } else {
                        btnPre.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorUnmarked));
                    }
                }
            }

        }
    };

    private AdapterView.OnItemClickListener onSkillClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SoundFactory.getInstance(mContext).playAudio(SOUND_SKILL_TOPICS_CLICK_KEY, storageManager.getCurrentChildId());

            SkillData skillData = arrSkillData.get(position);
            // For "SE" subjects, the tapped skill's name becomes topicName, which later launches
            // and purchase extras carry.
            if (subjectType.equals("SE")) {
                topicName = skillData.getSkillName();
            }

            // A free skill (price 0) or a bought one with days left goes straight to the
            // unlock-level fetch; otherwise a purchase screen opens, for the whole subject when
            // the type is "SE" and for the single skill when it is not.
            if (skillData.getSkillPrice() == 0) {
                int skillId = skillData.getSkillId();
                AsyncTaskExecutor.executeConcurrently(new GetUnlockLevelAsycTask(skillId, storageManager.getCurrentChildId(), skillData), new Void[0]);
            } else if (skillData.getSkillRemainingDays() > 0) {
                int skillId = skillData.getSkillId();
                AsyncTaskExecutor.executeConcurrently(new GetUnlockLevelAsycTask(skillId, storageManager.getCurrentChildId(), skillData), new Void[0]);
            } else if (subjectType.equalsIgnoreCase("SE")) {
                Intent intent = new Intent(ActivityTopicsSkills.this, ActivityMicroPayment.class);
                intent.putExtra(EXTRA_SUBJECT_NAME, subjectName);
                intent.putExtra("topics.json.array", "");
                // The subject id is looked up in the stored map by subject name, so that map needs
                // an entry for subjectName.
                intent.putExtra("SubjectID", storageManager.getSubjectIds().get(subjectName));
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                Intent intent = new Intent(ActivityTopicsSkills.this, ActivityMicroPayment.class);
                intent.putExtra(EXTRA_SKILL_NAME, skillData.getSkillName());
                intent.putExtra(EXTRA_TOPIC_NAME, topicName);
                intent.putExtra(EXTRA_SUBJECT_NAME, subjectName);
                intent.putExtra("extra.category.id", skillData.getSkillId());
                intent.putExtra(EXTRA_SKILL_REMAINING_DAYS, skillData.getSkillRemainingDays());
                intent.putExtra(EXTRA_SKILL_PRICE, skillData.getSkillPrice());
                startActivityForResult(intent, REQUEST_CODE);
            }
        }
    };

    /**
     * This is the callback the adapters invoke. The tapped cell is disabled for one second before
     * the skill is handled, to absorb repeated taps.
     */
    @Override
    public void onItemClick(View view, int position) {
        view.setEnabled(false);
        new Handler().postDelayed(() -> view.setEnabled(true), 1000);
        fetchSkillDetails(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // When the screen was opened from a deep link, the leaderboard is launched before this
            // activity finishes, so the user does not leave the app.
            if (getIntent().getBooleanExtra("isDeepLink", false)) {
                ActivityInvoker.launchLeaderBoard(mContext);
            }
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A static flag set elsewhere makes this screen close itself whenever it becomes visible
        // after the last level has been cleared.
        if (ActivityResult.cleared_last_level) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so returning from a play or purchase screen rebuilds the grid
        // with current data.
        callPrePostStatusApi();
        // The coupon fetch runs alongside the status job, and both show the same progress dialog.
        AsyncTaskExecutor.executeConcurrently(new MaxCouponforChild(), new Void[0]);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SoundFactory.getInstance(mContext).release(SOUND_SKILL_TOPICS_CLICK_KEY);
    }


    /**
     * The list is cleared first and then filled in array order. Any exception, such as a missing
     * key or unparsable JSON, stops parsing and skips the button setup, leaving only the skills
     * parsed so far. The layout and adapter are still set and the progress dialog is still hidden.
     */
    private void bindAdapter(String skillJsonStr) {

        try {
            arrSkillData.clear();
            JSONArray jsonArray = new JSONArray(skillJsonStr);
            CommonData.SUBJECTDATA subjectData = CommonData.SUBJECTDATA.getSubject(subjectName);

            for (int currentIndex = 0; currentIndex < jsonArray.length(); currentIndex++) {

                JSONObject object = jsonArray.getJSONObject(currentIndex);
                int skillId = object.getInt("skill_id");
                int unlockedLevel = object.getInt("unlocked_level");
                String skillName = object.getString("skill_name");
                String skillFullName = object.getString("skill_funame");
                // The taxed price is rounded to the nearest whole number, so 49.5 becomes 50 and
                // 49.4 becomes 49.
                int skillPriceWithTax = (int) Math.round(object.getDouble("skillPricewithTax"));
                int videoCount = object.getInt("VideoCount");
                skillPrice = skillPriceWithTax;
                int skillRemainingDays = object.getInt("remainingDays");
                // Segment defaults to 0 and tip to an empty string when the object lacks them;
                // every other key is required.
                int segment = object.optInt("Segment");


                SkillData skillData = new SkillData(skillId, skillName, unlockedLevel, skillFullName, subjectData, skillPriceWithTax, skillRemainingDays, videoCount, segment);
                skillData.setTip(object.optString("tip"));
                arrSkillData.add(skillData);

            }

            // With no remaining days, "SE" subjects show the post button and recolour both buttons
            // from the stored statuses. Other subjects keep the buy label set in onCreate or
            // onActivityResult.
            if (remainingDays <= 0) {
                if (subjectType.equalsIgnoreCase("SE")) {
                    btnPost.setVisibility(View.VISIBLE);

                    if (storageManager.getPostStatus() == 1) {
                        btnPost.setBackgroundColor(ContextCompat.getColor(mContext, R.color.secondaryColor));
                    } else {
                        btnPost.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorUnmarked));
                    }

                    if (storageManager.getPreStatus() == 1) {
                        btnPre.setLabel("Pre Assessment " + storageManager.getSegmentStatus());
                        btnPre.setBackgroundColor(ContextCompat.getColor(mContext, R.color.secondaryColor));
                    } else {
                        btnPre.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorUnmarked));
                    }
                }

            } else {
                if (subjectType.equalsIgnoreCase("SE")) {
                    btnPost.setVisibility(View.VISIBLE);
                    // With remaining days, "SE" subjects also label the post button with the
                    // segment status; other subjects switch btnPre to "Play All".
                    btnPost.setLabel("Post Assessment " + storageManager.getSegmentStatus());

                    if (storageManager.getPostStatus() == 1) {
                        btnPost.setBackgroundColor(ContextCompat.getColor(mContext, R.color.secondaryColor));
                    } else {
                        btnPost.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorUnmarked));
                    }

                    if (storageManager.getPreStatus() == 1) {
                        btnPre.setLabel("Pre Assessment " + storageManager.getSegmentStatus());
                        btnPre.setBackgroundColor(ContextCompat.getColor(mContext, R.color.secondaryColor));
                    } else {
                        btnPre.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorUnmarked));
                    }
                } else {
                    btnPre.setLabel("Play All");

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // A new two-column layout manager and a new adapter are created on every bind, so the grid
        // is rebuilt rather than updated.
        layoutManager = new GridLayoutManager(this, 2);
        gvTopics.setLayoutManager(layoutManager);
        gvTopics.setItemAnimator(new DefaultItemAnimator());

        // "SE" subjects use the skills adapter; every other type uses the topics adapter, and both
        // share arrSkillData and this activity as their listener.
        if (subjectType.equalsIgnoreCase("SE")) {
            adapterCESkill = new AdapterCESkillsList(mContext, arrSkillData, subjectType, this);
            gvTopics.setAdapter(adapterCESkill);
            adapterCESkill.notifyDataSetChanged();
        } else {
            adapterTopics = new AdapterTopicsList(mContext, arrSkillData, subjectType, this);
            gvTopics.setAdapter(adapterTopics);
            adapterTopics.notifyDataSetChanged();
        }

        hideProgress();
    }

    /**
     * Trace: a skill priced 0 fetches its unlock level; a skill priced 99 with 0 days opens the
     * subject purchase for "SE", or otherwise a skill purchase that passes the skill id as the
     * category id.
     */
    void fetchSkillDetails(int positioin) {
        SoundFactory.getInstance(mContext).playAudio(SOUND_SKILL_TOPICS_CLICK_KEY, storageManager.getCurrentChildId());

        SkillData skillData = arrSkillData.get(positioin);

        if (skillData.getSkillPrice() == 0) {
            int skillId = skillData.getSkillId();
            AsyncTaskExecutor.executeConcurrently(new GetUnlockLevelAsycTask(skillId, storageManager.getCurrentChildId(), skillData), new Void[0]);
        } else if (skillData.getSkillRemainingDays() > 0) {
            int skillId = skillData.getSkillId();
            AsyncTaskExecutor.executeConcurrently(new GetUnlockLevelAsycTask(skillId, storageManager.getCurrentChildId(), skillData), new Void[0]);
        } else if (subjectType.equalsIgnoreCase("SE")) {
            Intent intent = new Intent(ActivityTopicsSkills.this, ActivityMicroPayment.class);
            intent.putExtra(EXTRA_SUBJECT_NAME, subjectName);
            intent.putExtra("topics.json.array", "");
            intent.putExtra("SubjectID", storageManager.getSubjectIds().get(subjectName));
            startActivityForResult(intent, REQUEST_CODE);

        } else {
            Intent intent = new Intent(ActivityTopicsSkills.this, ActivityMicroPayment.class);
            intent.putExtra(EXTRA_SKILL_NAME, skillData.getSkillName());
            intent.putExtra(EXTRA_TOPIC_NAME, topicName);
            intent.putExtra(EXTRA_SUBJECT_NAME, subjectName);
            intent.putExtra("extra.category.id", skillData.getSkillId());
            intent.putExtra(EXTRA_SKILL_REMAINING_DAYS, skillData.getSkillRemainingDays());
            intent.putExtra(EXTRA_SKILL_PRICE, skillData.getSkillPrice());
            startActivityForResult(intent, REQUEST_CODE);
        }
    }


    @Override
    public void onBackPressed() {
        // This mirrors the toolbar home action, opening the leaderboard first for deep-link
        // launches.
        if (getIntent().getBooleanExtra("isDeepLink", false)) {
            ActivityInvoker.launchLeaderBoard(mContext);
        }
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
                skillJsonStr = data.getStringExtra(ActivityTopicsSkills.EXTRA_SKILL_JSON);
                topicJsonStr = data.getStringExtra("topics.json.array");
                remainingDays = data.getIntExtra(EXTRA_TOPIC_REMAINING_DAYS, 0);

                if (remainingDays <= 0) {
                    btnPre.setLabel("Buy " + topicName + " @ " + topicPrice);
                } else {
                    btnPre.setLabel("Play All");
                }
                callPrePostStatusApi();

                intent.putExtra("topics.json.array", topicJsonStr);
                setResult(RESULT_OK, intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The two-argument constructor marks a play-all request for the whole topic; the
     * three-argument one carries the tapped skill and marks a single-skill request. The flag
     * chooses the request type, the category code and the screen launched afterwards.
     */
    private class GetUnlockLevelAsycTask extends AsyncTask<Void, Void, Void> {

        private String childId;
        private int category;
        private boolean isPlayAll;
        private SkillData skillData;

        public GetUnlockLevelAsycTask(int category, String childId) {
            this.category = category;
            this.childId = childId;
            isPlayAll = true;
        }

        public GetUnlockLevelAsycTask(int category, String childId, SkillData skillData) {
            this.category = category;
            this.childId = childId;
            isPlayAll = false;
            this.skillData = skillData;
        }

        @Override
        protected void onPreExecute() {
            showProgress("Please wait", false);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Request type: 3 for a single skill, 2 for the whole topic
            if (!isPlayAll) {
                typeID = 3;
            } else {
                typeID = 2;
            }


            // The request goes out with the category or skill id, the child id and the request
            // type. The integer "data" field of the reply becomes unlockLevelNo, while a null
            // stream or a reply without "data" leaves it unchanged.
            JSONObject level = new RequestJsonCreator(mContext).createGetUnlockLevelJson(category, childId, typeID);
            InputStream is = WebServiceHandler.getUnlockLevelNo(mContext, level);

            if (is != null) {
                String jsondata = StringUtils.convertStreamToString(is);

                try {
                    JSONObject object = new JSONObject(jsondata);
                    if (object.has("data")) {
                        unlockLevelNo = object.getInt("data");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            hideProgress();
            String category;
            if (!isPlayAll) {
                category = EnumCategoryCode.SKILL.getCategory();
            } else {
                category = EnumCategoryCode.TOPICS.getCategory();
            }

            // In single-skill mode, "NE" subjects open the timer screen with the skill's tip;
            // other subjects first store quiz mode 1 and then open the mountain screen, passing
            // the skill id twice. In play-all mode, the timer screen gets the activity's
            // categoryId and no skill name.
            if (!isPlayAll) {
                if (subjectType.equals("NE")) {
                    ActivityInvoker.launchTimerActivity(mContext, subjectName, subjectType, category, skillData.getSkillId(), unlockLevelNo, topicName, skillData.getSkillName(), false, skillData.getTip());
                } else {
                    storageManager.setSelectedQuizMode(1);
                    ActivityInvoker.launchCommunicativeMountain(mContext, subjectName, category, skillData.getSkillId(), unlockLevelNo, topicName, skillData.getSkillName(), false, skillData.getSkillId());
                }
            } else {
                ActivityInvoker.launchTimerActivity(mContext, subjectName, subjectType, category, categoryId, unlockLevelNo, topicName, null, false, "");
            }

        }
    }


    /**
     * Fetches a coupon for the current child on each resume. When the reply counts as a success,
     * its "CouponCode" and "Id" are saved to storage; a reply missing either key throws a
     * JSONException, which is logged, and the step is skipped.
     */
    private class MaxCouponforChild extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            showProgress("Please wait", false);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            String childId = storageManager.getCurrentChildId();
            JSONObject json = new RequestJsonCreator(mContext).createMicroMaxCouponIdJson(childId);

            InputStream is = WebServiceHandler.getMicroMaxCoupon(mContext, json);

            if (is != null) {
                String jsondata = StringUtils.convertStreamToString(is);

                try {
                    JSONObject object = new JSONObject(jsondata);

                    if (WebServiceUtils.isSuccess(object)) {
                        JSONObject data = object.getJSONObject("data");
                        storageManager.setMicroMaxCouponCode(data.getString("CouponCode"));
                        storageManager.setQId(data.getInt("Id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            hideProgress();
        }
    }
}
