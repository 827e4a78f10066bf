/*
 * Downloads the grade list in the background, retrying up to RETRIES times, and saves it in
 * StorageManager as two JSON maps from grade name to grade id. Grades whose board_id is 4 go into
 * the grade map and all other grades into the ICSE grade map. The task delivers no result or
 * callback; its only outcome is the stored maps.
 */
package com.evvalor.playablo.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.GsonUtils;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetGradeAndBoardAysnc extends AsyncTask<Void, Void, Void> {
    public static final int RETRIES = 10;
    Context mContext;
    StorageManager storageManager;

    public GetGradeAndBoardAysnc(Context mContext) {
        super();
        this.mContext = mContext;
        this.storageManager = StorageManager.getInstance(mContext);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        boolean isSuccess = false;
        int count = 0;
        // count++ is a post-increment, so the attempts run with count 0 through 9, giving at most
        // ten requests; the loop ends at the first success. A null stream or a failed parse moves
        // straight to the next attempt, with no delay between them.
        while (isSuccess == false && count++ < RETRIES) {
            InputStream is = WebServiceHandler.getBoardAndGrade(mContext);
            if (null != is) {
                String strResJson = StringUtils.convertStreamToString(is);
                JSONObject rootJs;
                try {
                    rootJs = new JSONObject(strResJson);
                    if (WebServiceUtils.isSuccess(rootJs)) {
                        JSONObject json = rootJs.getJSONObject("data");
                        JSONArray grades = json.getJSONArray("Grade");
                        Map<String, Integer> map = new HashMap<String, Integer>();
                        Map<String, Integer> icsemap = new HashMap<String, Integer>();
                        for (int i = 0; i < grades.length(); i++) {
                            JSONObject aj = grades.getJSONObject(i);
                            // Names are trimmed, so "Grade 1 " and "Grade 1" share a key; a
                            // duplicate name within one map keeps the later id.
                            String cgName = aj.getString("grade_name").trim();
                            int cgid = aj.getInt("grade_id");
                            int cgboardid = aj.getInt("board_id");
                            if (cgboardid == 4) {
                                map.put(cgName, cgid);
                            } else {
                                icsemap.put(cgName, cgid);
                            }
                        }
                        // Both maps are saved only after the whole array has parsed, so a failure
                        // partway leaves the previously stored maps untouched and triggers another
                        // attempt.
                        storageManager.setGradeMap(GsonUtils.getGson().toJson(map));
                        storageManager.setICSEGradeMap(GsonUtils.getGson().toJson(icsemap));
                        isSuccess = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

}
