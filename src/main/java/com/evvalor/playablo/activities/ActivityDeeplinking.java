/*
 * Receives VIEW deep links, takes the screen name from the text after the last "/dl-" with ".php"
 * removed, and opens the matching screen. A device with no stored parent mobile number is sent to
 * login with that name. A skill link either opens the skill screen directly or, when a parent
 * email is stored, starts GetSkillsBySkillId. That task stores subject, topic and grade ids in the
 * activity fields, checks the grade against the stored children, then runs GetSubjectsAsync.
 * GetSubjectsAsync looks up the topic's skills and opens the skills screen, and each dead end
 * opens the leaderboard instead.
 */
package com.evvalor.playablo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.DeepLinkSkillData;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity to handle deeplinking
 */
public class ActivityDeeplinking extends BaseActivity {

    private final static String TAG = "ActivityDeeplinking";
    /**
     * Intent extra keys used by the screens started here: the parsed screen name goes to login, or
     * "skillPage" plus the numeric skill id goes to the skill screen.
     */
    public static final String EXTRA_SCREEN_NAME = "screenName";
    public static final String EXTRA_IS_DEEPLINK = "isDeepLink";
    public static final String EXTRA_SKILL_ID = "skillid";
    /**
     * Set to this activity in onCreate so the inner tasks can start screens with it.
     */
    private Context context;
    /**
     * GetSkillsBySkillId writes these and both tasks' onPostExecute read them; a fresh activity
     * starts them at 0.
     */
    private int topicId, subjectId, gradeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deeplinking);
        context = this;
        // Sends the launching intent down the same path that handles a new intent arriving while
        // the activity runs.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        String data = intent.getDataString();

        // Only VIEW intents with data are handled, and finish is reached only in this branch, so
        // any other intent leaves the activity open.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            // The name is the text after the last "/dl-" with ".php" removed, so a path ending in
            // "/dl-report.php" gives "report", while "/dl-skill.php?skillid=42" gives
            // "skill?skillid=42" and falls to the default case.
            String screenName = data.substring(data.lastIndexOf("/dl-") + 4).replace(".php", "");
            String skillId;
            Intent intent1 = null;

            // The login screen gets the screen name so it can carry on to the requested screen
            // after login.
            if (TextUtils.isEmpty(storageManager.getParentMobileNumber())) {     /*If no parent is stored on the device*/
                intent1 = new Intent(this, MobileLoginActivity.class);
                intent1.putExtra(EXTRA_SCREEN_NAME, screenName);
            } else {
                // Can be null when no details exist for the current child id; the child homepage
                // is only opened when it is non-null.
                ChildDetail childInfo = CommonData.getChildDetail(mContext, storageManager.getCurrentChildId());
                switch (screenName) {
                    case "childhome":
                        // The child login type and login counter are set even when no child detail
                        // was found, in which case nothing is started.
                        storageManager.setCurrentLoginType(CommonData.LOGIN_TYPE.CHILD.getLogin());
                        if (childInfo != null)
                            storageManager.incrementsChildLoginAttempt(childInfo.getChildId());
                        if (childInfo != null)
                            intent1 = new Intent(this, HomepageActivity.class);
                        break;
                    case "paymentgateway":
                        intent1 = new Intent(this, ActivityPaymentScreen.class);
                        intent1.putExtra(EXTRA_IS_DEEPLINK, true);
                        // The payment, invite and report screens all switch the stored login type
                        // to parent.
                        storageManager.setCurrentLoginType(CommonData.LOGIN_TYPE.PARENT.getLogin());
                        break;
                    case "invitefriends":
                        intent1 = new Intent(this, ShareAppActivity.class);
                        storageManager.setCurrentLoginType(CommonData.LOGIN_TYPE.PARENT.getLogin());
                        break;
                    case "report":
                        intent1 = new Intent(this, ReportActivity.class);
                        storageManager.setCurrentLoginType(CommonData.LOGIN_TYPE.PARENT.getLogin());
                        break;
                    default:
                        //When the link carries no usable skill id, redirect to the child homepage
                        int index = data.lastIndexOf(".php?skillid") + 1;
                        if (index > 0) {
                            skillId = data.substring(index);
                            // Keeps the text after the first "=", e.g. "php?skillid=42" gives
                            // "42".
                            skillId = skillId.substring(skillId.indexOf("=") + 1);

                            //Set Skill_Id in Storage Manager.
                            if (!TextUtils.isEmpty(skillId) && TextUtils.isDigitsOnly(skillId)) {
                                int skillIdNumber = Integer.parseInt(skillId);
                                storageManager.setDeepLinkSkillId(skillIdNumber);
                                // With no parent email the skill screen is opened directly;
                                // otherwise the skill is resolved over the network and no screen
                                // is started here.
                                if (storageManager.getCurrentParentEmail() == null) {
                                    intent1 = new Intent(this, DeepLinkingTopicSkillActivity.class);
                                    intent1.putExtra(EXTRA_SCREEN_NAME, "skillPage");
                                    intent1.putExtra(EXTRA_SKILL_ID, skillIdNumber);
                                } else {
                                    // The task keeps running after finish below and opens its own
                                    // screens from its callbacks.
                                    new GetSkillsBySkillId().execute(skillIdNumber);
                                }
                            } else if (childInfo != null) {
                                intent1 = new Intent(this, HomepageActivity.class);
                            }
                        } else {
                            if (childInfo != null)
                                intent1 = new Intent(this, HomepageActivity.class);
                        }
                        break;
                }
            }
            // intent1 stays null when no child detail was found for the homepage cases or when the
            // network lookup was started.
            if (intent1 != null) {
                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // setFlags replaces every flag set so far, so the screen gets exactly NEW_TASK,
                // REORDER_TO_FRONT and CLEAR_TASK; CLEAR_TASK with NEW_TASK starts it in a task
                // whose old activities are cleared.
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent1);
            }
            // This activity only routes links, so it closes whether or not a screen was started.
            finish();
        }

    }

    /**
     * Finds the stored child in the requested grade, fetches that child's subjects, and picks out
     * the skills of one topic within one subject; the fields hold the topic details for
     * onPostExecute.
     */
    private class GetSubjectsAsync extends AsyncTask<Integer, Void, String> {
        private String subjectType;
        private String subjectName;
        private String topicName;
        private int unlockLevelForTopic;
        private int remainingDaysForTopic;
        private int topicPrice;
        private String skillArray;

        @Override
        protected String doInBackground(Integer... params) {
            // Arguments must come in the order topic id, subject id, grade id; these locals hide
            // the activity fields of the same names.
            int topicId = params[0];
            int subjectId = params[1];
            int gradeId = params[2];
            String childID = null;
            String childrenDetailsString = storageManager.getCurrentChildrenDetails();
            try {
                JSONArray jArray = new JSONArray(childrenDetailsString);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonObject = jArray.getJSONObject(i);
                    int childGradeId = jsonObject.getInt("grade_id");
                    // Every child in the grade becomes the current child in turn, so the last
                    // match in the stored list wins.
                    if (childGradeId == gradeId) {
                        childID = jsonObject.getString("child_id");
                        storageManager.setCurrentChildId(childID);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "GetSubjectsAsync: ", e);
                e.printStackTrace();
            }

            // No stored child in the grade, or unreadable children details, opens the leaderboard
            // instead of fetching subjects.
            if (childID == null) {
                ActivityInvoker.launchLeaderBoard(context);
            } else {
                RequestJsonCreator requestJsonCreator = new RequestJsonCreator(mContext);
                JSONObject getSubjectJson = requestJsonCreator.createGetSubjectJson(childID, gradeId);
                InputStream getSubjectsInputStream = WebServiceHandler.getSubjects(mContext, getSubjectJson);

                if (getSubjectsInputStream != null) {
                    String getSubjectsString = StringUtils.convertStreamToString(getSubjectsInputStream);
                    try {
                        JSONObject getSubjectJsonObject = new JSONObject(getSubjectsString);
                        if (WebServiceUtils.isSuccess(getSubjectJsonObject)) {
                            JSONObject jsonObjectData = getSubjectJsonObject.getJSONObject("data");
                            JSONArray subjectsJsonArray = jsonObjectData.getJSONArray("subjects");
                            for (int i = 0; i < subjectsJsonArray.length(); i++) {
                                JSONObject subjectJsonObject = subjectsJsonArray.getJSONObject(i);
                                int sId = subjectJsonObject.getInt("subject_id");
                                Log.d(TAG, "doInBackground: Subject Intent ID = " + subjectId);
                                Log.d(TAG, "doInBackground: Subject  ID = " + sId);
                                // Only the subject whose id matches, and within it only the
                                // matching topic, fills the fields; a later match overwrites an
                                // earlier one.
                                if (sId == subjectId) {
                                    subjectType = subjectJsonObject.getString("SubjectType");
                                    subjectName = subjectJsonObject.getString("subject_name");
                                    Log.d(TAG, "doInBackground: " + subjectName);
                                    JSONArray topicArray = subjectJsonObject.getJSONArray("Topic");
                                    for (int t = 0; t < topicArray.length(); t++) {
                                        JSONObject topicObject = topicArray.getJSONObject(t);
                                        int tId = topicObject.getInt("topic_id");
                                        if (tId == topicId) {
                                            topicName = topicObject.getString("topic_name");
                                            unlockLevelForTopic = topicObject.getInt("unlocked_level");
                                            remainingDaysForTopic = topicObject.getInt("remainingDays");
                                            // The taxed price is rounded to the nearest whole
                                            // number, e.g. 149.6 becomes 150.
                                            topicPrice = (int) Math.round(topicObject.getDouble("TopicPriceWithTax"));
                                            // The topic's skills array is kept as JSON text and
                                            // passed unchanged to the skills screen.
                                            skillArray = topicObject.getJSONArray("skills").toString();
                                        }
                                    }
                                }
                            }
                        } else {
                            Log.d(TAG, "GetSubjectsAsync: Failed");
                        }
                    } catch (Exception e) {
                        Log.wtf(TAG, "GetSubjectsAsync: ", e);
                    }
                }
            }
            // Still null unless the request succeeded and both the subject and the topic were
            // found, which stops onPostExecute from opening anything.
            return skillArray;
        }

        @Override
        protected void onPostExecute(String skillsDetail) {
            super.onPostExecute(skillsDetail);
            if (skillsDetail != null) {
                // topicId here is the activity field that GetSkillsBySkillId filled, the same
                // value passed in as the first argument.
                ActivityInvoker.launchSkillsActivity(context, subjectName, subjectType, topicName, skillsDetail, topicId, unlockLevelForTopic, remainingDaysForTopic, topicPrice, true, true);
            }
        }
    }

    /**
     * Looks up a skill by id, records its subject, topic and grade in the activity fields, then
     * chooses between the skills path and the leaderboard.
     */
    private class GetSkillsBySkillId extends AsyncTask<Integer, Void, ArrayList<DeepLinkSkillData>> {

        @Override
        protected ArrayList<DeepLinkSkillData> doInBackground(Integer... params) {
            int skillsID = params[0];
            ArrayList<DeepLinkSkillData> deepLinkSkillDates = new ArrayList<>();
            RequestJsonCreator requestJsonCreator = new RequestJsonCreator(context);
            JSONObject getSkillJson = requestJsonCreator.createGetSkillsBySkillId(skillsID);
            InputStream getSkillInputStream = WebServiceHandler.getSkillsBySkillId(context, getSkillJson);
            if (getSkillInputStream != null) {
                String getSubjectsString = StringUtils.convertStreamToString(getSkillInputStream);
                try {
                    JSONObject jsonObject = new JSONObject(getSubjectsString);
                    if (jsonObject.has("data")) {
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        JSONArray arrayObject = dataObject.getJSONArray("skilldetails");
                        if (arrayObject != null && arrayObject.length() > 0) {
                            for (int i = 0; i < arrayObject.length(); i++) {
                                JSONObject skillsDetailsData = arrayObject.getJSONObject(i);
                                int skillId = skillsDetailsData.getInt("SkillId");
                                String skillName = skillsDetailsData.getString("SkillName");
                                double packagePrice = skillsDetailsData.getDouble("PackagePrice");
                                // The activity fields are overwritten for each entry, so with
                                // several entries the last one's ids are used.
                                subjectId = skillsDetailsData.getInt("SubjectId");
                                String subjectName = skillsDetailsData.getString("SubjectName");
                                topicId = skillsDetailsData.getInt("TopicId");
                                String topicName = skillsDetailsData.getString("Topicname");
                                String gradeName = skillsDetailsData.getString("gradename");
                                gradeId = skillsDetailsData.getInt("gradeid");
                                String skillFunName = skillsDetailsData.getString("SkillFunName");
                                deepLinkSkillDates.add(new DeepLinkSkillData(skillId, skillName, packagePrice, subjectId, subjectName, topicId, topicName, gradeName, gradeId, skillFunName));
                            }
                        } else {
                            // An empty skill list makes the first stored child current, opens the
                            // leaderboard and closes this activity.
                            Log.e(TAG, "doInBackground: GetSkillBySkillid is a empty array");
                            List<ChildDetail> detailList = CommonData.getChildDetail(mContext);
                            ChildDetail detail = detailList.get(0);
                            storageManager.setCurrentChildId(detail.getChildId());
                            ActivityInvoker.launchLeaderBoard(mContext);
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // onPostExecute decides from the grade field alone, not from this list.
            return deepLinkSkillDates;
        }

        @Override
        protected void onPostExecute(ArrayList<DeepLinkSkillData> deepLinkSkillData) {
            // True when any stored child is in the skill's grade; with no response data the grade
            // keeps its earlier value, 0 on a fresh activity.
            boolean isChild = false;
            String childrenDetailsString = storageManager.getCurrentChildrenDetails();
            try {
                JSONArray jArray = new JSONArray(childrenDetailsString);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonObject = jArray.getJSONObject(i);
                    int childGradeId = jsonObject.getInt("grade_id");
                    if (childGradeId == gradeId) {
                        isChild = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (isChild) {
                GetSubjectsAsync getSubjectsAsync = new GetSubjectsAsync();
                // Argument order must match what GetSubjectsAsync reads: topic, subject, grade.
                getSubjectsAsync.execute(topicId, subjectId, gradeId);
            } else {
                // With no child in that grade, the first stored child becomes current before the
                // leaderboard opens.
                List<ChildDetail> detailList = CommonData.getChildDetail(mContext);
                ChildDetail detail = detailList.get(0);
                storageManager.setCurrentChildId(detail.getChildId());
                ActivityInvoker.launchLeaderBoard(mContext);
                finish();
            }
        }
    }
}
