/*
 * Shows a grid of skills for a skill id that arrives in the launching intent. onCreate reads the
 * "skillid" and "screenName" extras, starts a background fetch for that id and attaches an adapter
 * over the shared skill list. The task turns the response's data.skilldetails array into
 * DeepLinkSkillData entries appended to that list, then onPostExecute tells the adapter to redraw.
 * An empty array sends the user to parent login instead. Tapping a skill plays a click sound and,
 * when no parent email is stored, forwards the skill id and screen name to the parent login screen
 * and closes this one.
 */
package com.evvalor.playablo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.adapter.DeepLinkSkillAdapter;
import com.evvalor.playablo.data.DeepLinkSkillData;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.SoundFactory;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeepLinkingTopicSkillActivity extends AppCompatActivity {

    private static final String TAG = "DeepLinkingTopicSkillAc";
    /**
     * Sound key handed to SoundFactory together with the current child id on each grid tap.
     */
    private static final String SOUND_SKILL_TOPICS_CLICK_KEY = "subject.skill.list.click";
    private GridView gvTopics;
    private Context context;
    private StorageManager storageManager;
    /**
     * Handed to the adapter in onCreate and appended to by the background task; the task never
     * assigns a new list, so notifying the adapter is all that is needed after a fetch.
     */
    private ArrayList<DeepLinkSkillData> skillDataArrayList = new ArrayList<>();
    private DeepLinkSkillAdapter deepLinkSkillAdapter;
    /**
     * Skill id from the intent, 0 when the extra is absent; used for the request and forwarded to
     * login.
     */
    private int skillId;
    private String screenName;

    private AdapterView.OnItemClickListener onSkillClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The sound plays on every tap, before the login check, so it is heard even when the
            // user is then redirected.
            SoundFactory
                    .getInstance(context)
                    .playAudio(
                            SOUND_SKILL_TOPICS_CLICK_KEY,
                            storageManager.getCurrentChildId());

            // Without a logged-in parent, send the user to the parent login with the deep link data
            if (storageManager.getCurrentParentEmail() == null) {
                // The extras reuse the keys read in onCreate, so the login screen gets the same
                // deep link data this screen received.
                Intent intent = new Intent(DeepLinkingTopicSkillActivity.this, ActivityLoginParent.class);
                intent.putExtra("skillid", skillId);
                intent.putExtra("screenName", screenName);
                startActivity(intent);
                finish();

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_linking_topic_skill);
        context = this;
        storageManager = StorageManager.getInstance(context);
        skillId = getIntent().getIntExtra("skillid", 0);
        screenName = getIntent().getStringExtra("screenName");
        gvTopics = (GridView) findViewById(R.id.gvTopics);
        gvTopics.setOnItemClickListener(onSkillClick);

        // Results cannot reach the list before the adapter is set, because onPostExecute runs on
        // the main thread only after onCreate returns.
        new GetSkillsBySkillId().execute(skillId);
        deepLinkSkillAdapter = new DeepLinkSkillAdapter(context, skillDataArrayList);
        gvTopics.setAdapter(deepLinkSkillAdapter);
    }

    private class GetSkillsBySkillId extends AsyncTask<Integer, Void, ArrayList<DeepLinkSkillData>> {

        @Override
        protected ArrayList<DeepLinkSkillData> doInBackground(Integer... params) {
            RequestJsonCreator requestJsonCreator = new RequestJsonCreator(context);
            JSONObject jsonParameters;
            // Only the first parameter is used; execute is given exactly one id.
            jsonParameters = requestJsonCreator.createGetSkillsBySkillId(params[0]);

            InputStream inputStream = WebServiceHandler.getSkillsBySkillId(context, jsonParameters);
            // With a null stream nothing is added and the list is returned unchanged.
            if (inputStream != null) {
                String responseStr = StringUtils.convertStreamToString(inputStream);
                try {
                    JSONObject jsonResponseObj = new JSONObject(responseStr);
                    Log.d(TAG, "doInBackground: JSON " + jsonResponseObj.toString());
                    // A response without "data" adds nothing; a "data" object lacking
                    // "skilldetails" throws JSONException, which the catch below logs.
                    if (jsonResponseObj.has("data")) {
                        JSONArray jsonDataArray = jsonResponseObj.getJSONObject("data").getJSONArray("skilldetails");
                        if (jsonDataArray != null && jsonDataArray.length() > 0) {

                            // Each getX call throws when its key is missing or has the wrong type,
                            // ending the loop at that element while keeping entries already added.
                            // For example, if the third element lacks "PackagePrice", the first
                            // two stay in the list.
                            for (int i = 0; i < jsonDataArray.length(); i++) {
                                JSONObject jsonSkillObj = jsonDataArray.getJSONObject(i);
                                // This local shadows the skillId field, so the field passed to
                                // login keeps the intent value.
                                int skillId = jsonSkillObj.getInt("SkillId");
                                String skillName = jsonSkillObj.getString("SkillName");
                                double packagePrice = jsonSkillObj.getDouble("PackagePrice");
                                int subjectId = jsonSkillObj.getInt("SubjectId");
                                String subjectName = jsonSkillObj.getString("SubjectName");
                                int topicId = jsonSkillObj.getInt("TopicId");
                                String topicName = jsonSkillObj.getString("Topicname");
                                String gradeName = jsonSkillObj.getString("gradename");
                                int gradeId = jsonSkillObj.getInt("gradeid");
                                String skillFunName = jsonSkillObj.getString("SkillFunName");

                                DeepLinkSkillData skillData = new DeepLinkSkillData(skillId, skillName, packagePrice, subjectId, subjectName, topicId, topicName, gradeName, gradeId, skillFunName);
                                skillDataArrayList.add(skillData);
                            }

                        } else {
                            Log.e(TAG, "GetSkillsBySkillId has empty array");
                            ActivityInvoker.launchParentLogin(context, false);
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Returns the field itself, so onPostExecute receives the same list the adapter shows.
            return skillDataArrayList;
        }

        @Override
        protected void onPostExecute(ArrayList<DeepLinkSkillData> skillData) {
            deepLinkSkillAdapter.notifyDataSetChanged();
        }
    }
}
