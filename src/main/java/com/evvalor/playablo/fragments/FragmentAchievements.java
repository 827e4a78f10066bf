/*
 * Fetches the current child's achievement groups from a web service on a background task and shows
 * each group as a section view inside a container. getCreateView inflates the layout, keeps the
 * container and starts the task. The task shows progress, then requests and parses the JSON into
 * arrAchievementsData off the main thread. Back on the main thread it hides progress and adds one
 * section per group. The list is shared between the background parse and the display step, so
 * display must only follow the finished background work.
 */
package com.evvalor.playablo.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.AchievementData;
import com.evvalor.playablo.parser.CommonParser;
import com.evvalor.playablo.views.AchievementFullSectionItem;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentAchievements extends BaseFragment {

    /**
     * Appended to by the background task and read by displayAchievements after onPostExecute; it
     * is not cleared before a fetch.
     */
    private ArrayList<AchievementData> arrAchievementsData = new ArrayList<>();
    private LinearLayout badgerContainer;

    @Override
    public View getCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fragment_achievements, container, false);

        badgerContainer = view.findViewById(R.id.badgerContainer);
        // The container is assigned first because onPostExecute adds views to it once the task
        // ends.
        bindAchievementsData();
        return view;
    }

    private void bindAchievementsData() {
        // The task takes no parameters, hence the empty Void array.
        AsyncTaskExecutor.executeConcurrently(new GetAchievementsAsync(), new Void[0]);
    }

    private class GetAchievementsAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Please wait", false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            String currentChildId = storageManager.getCurrentChildId();
            JSONObject achievementJson = new RequestJsonCreator(getContext()).createAchievementsJson(currentChildId);
            InputStream is = WebServiceHandler.getAchievements(getContext(), achievementJson);
            if (is != null) {
                String parse = StringUtils.convertStreamToString(is);
                try {
                    JSONObject jsonObject = new JSONObject(parse);

                    // Only a success response is parsed; a null stream or failed status leaves the
                    // list empty, so no sections are shown.
                    if (WebServiceUtils.isSuccess(jsonObject)) {
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        // optJSONArray returns null when the key is absent, and the length() call
                        // then throws into the catch below.
                        JSONArray arrBadgerData = jsonData.optJSONArray("Achivements");

                        for (int i = 0; i < arrBadgerData.length(); i++) {
                            JSONObject jsonBadge = arrBadgerData.getJSONObject(i);
                            String badgeGroupTitle = jsonBadge.getString("badge_group_title");
                            AchievementData achievementData = new AchievementData(badgeGroupTitle, getChildren(jsonBadge));

                            arrAchievementsData.add(achievementData);
                        }
                    }
                } catch (Exception e) {
                    // A failure midway keeps any groups added before it, and onPostExecute still
                    // displays them.
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Yields an empty list when "badges" is missing or parsing throws, so such a group still
         * gets a section without children.
         */
        private ArrayList<AchievementData> getChildren(JSONObject jsonBadge) {
            ArrayList<AchievementData> listChildData = new ArrayList<>();
            try {
                JSONArray arrBadgeChildData = jsonBadge.getJSONArray("badges");
                CommonParser commonParser = new CommonParser(getContext());
                listChildData = commonParser.parseAchievementDetail(arrBadgeChildData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return listChildData;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideProgress();
            displayAchievements();
        }
    }

    private void displayAchievements() {
        for (AchievementData achievementData : arrAchievementsData) {
            // One section per group, in response order; it is attached to the container before
            // bindBadge fills it.
            AchievementFullSectionItem badgerSection1 = new AchievementFullSectionItem(badgerContainer.getContext(), null);
            badgerContainer.addView(badgerSection1);
            badgerSection1.bindBadge(achievementData, achievementData.getArrChildren());
        }
    }

}
