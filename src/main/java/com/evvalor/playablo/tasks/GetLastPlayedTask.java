/*
 * Loads the recently played quizzes for the child id stored in StorageManager, one page given by
 * offSet and count, and converts each entry into a ChildHomeSubjectData row. doInBackground posts
 * the request and, on a successful response, replaces arrChildHomeSubjectData with the output of
 * parseLastPlayedData. onPostExecute then hands that list to the listener. The static parser is
 * public and returns an empty or partial list rather than null when the data is bad.
 */
package com.evvalor.playablo.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.evvalor.playablo.adapter.ChildHomeSubjectData;
import com.evvalor.playablo.data.CommonData;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetLastPlayedTask extends AsyncTask<Void, Void, Void> {

	private GetLastPlayedTaskListener mCallback;

	public interface GetLastPlayedTaskListener {
		public void onLastPlayedTaskComplete(ArrayList<ChildHomeSubjectData> lastPlayedDetails);
	}

	private Context mContext;
	private StorageManager storageManager;

	private int offSet, count;
	
	/**
	 * Starts empty, so the listener gets an empty list, never null, when the request or the parse
	 * fails.
	 */
	private ArrayList<ChildHomeSubjectData> arrChildHomeSubjectData = new ArrayList<ChildHomeSubjectData>();

	public GetLastPlayedTask(Context mContext, GetLastPlayedTaskListener mCallback, int offSet, int count) {
		this.storageManager = StorageManager.getInstance(mContext);
		this.mContext = mContext;
		this.mCallback = mCallback;
		this.offSet = offSet;
		this.count = count;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		String childId = storageManager.getCurrentChildId();
		JSONObject json = new RequestJsonCreator(mContext).createLastPlayedReq(childId, offSet, count);
		InputStream inputStream = WebServiceHandler.getLastPlayed(mContext, json);

		if (inputStream != null) {
			String strResponseJson = StringUtils.convertStreamToString(inputStream);
			try {
				JSONObject rootJs = new JSONObject(strResponseJson);
				if (WebServiceUtils.isSuccess(rootJs)) {
					JSONObject data = rootJs.getJSONObject("data");
					arrChildHomeSubjectData = parseLastPlayedData(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Parsing stops at the first entry that throws; entries added before it are kept and returned.
	 */
	public static ArrayList<ChildHomeSubjectData> parseLastPlayedData(JSONObject data) {

		ArrayList<ChildHomeSubjectData> arrChildHomeSubjectData = new ArrayList<ChildHomeSubjectData>();

		try {

			JSONArray quizDtlsArr = data.getJSONArray("quiz_details");

			for (int i = 0; i < quizDtlsArr.length(); i++) {
				JSONObject quizDtl = quizDtlsArr.getJSONObject(i);
				int level = quizDtl.getInt("levelNumber");

				String groupLevelStr = "";

				JSONObject sub = quizDtl.getJSONObject("subject");
				String subLabel = sub.getString("subject_name");
				int subId = sub.getInt("subject_id");

				// optInt yields 0 when "max_unlock_level" is missing.
				int maxU_level = quizDtl.optInt("max_unlock_level");


				int topId = -1, skillId = -1;
				String topicName = "" ;
				String skillName = "" ;

				// The group starts as the subject. A topic with a positive id overrides it, and
				// then a skill with a positive id overrides that, so the deepest positive id wins.
				// For example, subject 3, topic 12 and skill 0 give "TOP" with groupID 12.
				String sbl = "SUB";
				int groupID = subId;
				if(quizDtl.has("topic")){
					JSONObject topL = quizDtl.getJSONObject("topic");
					topicName = topL.getString("topic_funName");
					topId = topL.getInt("topic_id");
					if(topId > 0) {
						sbl = "TOP";
						groupID = topId;
					}

					// The label is the topic name followed by " | " and the skill name. With an
					// empty topic name and the skill "Addition", the label is " | Addition", with
					// a leading separator.
					if(topicName.isEmpty() == false){
							groupLevelStr += topicName;
						}

				}

					if(quizDtl.has("skill")){
						JSONObject skL = quizDtl.getJSONObject("skill");
						skillName = skL.getString("skill_name");
						skillId = skL.getInt("skill_id");
						if(skillId > 0) {
							sbl = "SKL";
							groupID = skillId;
						}


						if(skillName.isEmpty() == false){
							groupLevelStr += " | "+skillName; //skill will get added in Level name and Id will be "skillId"
							}

				}
				int mark_obt = quizDtl.getInt("mark_obtained");
				int mark_to = quizDtl.getInt("total_mark");
				String mod = quizDtl.getString("mode").toLowerCase(Locale.US);
				// Percentage of marks, truncated: 3 of 4 gives 0.75 * 100 = 75. A total of 0 gives
				// 0 and avoids dividing by zero.
				int prog = mark_to > 0 ? (int) ((1f * mark_obt / mark_to) * 100) : 0;
				CommonData.QuizModeType TrialMode = CommonData.QuizModeType.PRACTICE;

				// Any mode other than "practice" counts as a time trial, and for the mode "time"
				// the progress is the raw marks obtained rather than a percentage.
				if (mod.equalsIgnoreCase("practice")) {
					TrialMode = CommonData.QuizModeType.PRACTICE;
				} else {

					TrialMode = CommonData.QuizModeType.TIME_TRIAL;

					if(mod.equalsIgnoreCase("time")) {
						prog = mark_obt;
					}

				}

				int drawbleResId = CommonData.SUBJECTDATA.getSubject(subLabel).getDrawable();

				ChildHomeSubjectData arrData= new ChildHomeSubjectData(subLabel,
						null, prog, drawbleResId, TrialMode, groupLevelStr,subId,topId,skillId,  level, groupID, sbl, topicName,skillName,maxU_level);

				arrChildHomeSubjectData.add(arrData);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return arrChildHomeSubjectData;
	}

	@Override
	protected void onPostExecute(Void param) {
		super.onPostExecute(param);
		// The listener is called without a null check, so callers must pass one.
		mCallback.onLastPlayedTaskComplete(arrChildHomeSubjectData);
	}

}
