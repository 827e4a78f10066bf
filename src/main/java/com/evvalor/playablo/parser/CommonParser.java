/*
 * Turns a JSON array of child records into ChildDetail objects, and hands each record's badge list
 * to parseAchievementDetail to become AchievementData entries. While parsing, it writes each
 * child's grade id, id and mute flag into StorageManager, so the stored grade and child id hold
 * the values of the last record that got that far. Each record and each badge is parsed inside its
 * own try, so a malformed entry is logged and skipped while the rest still parse.
 */
package com.evvalor.playablo.parser;

import android.content.Context;

import com.evvalor.playablo.data.AchievementData;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.EnumAchievement;
import com.evvalor.playablo.data.EnumGender;
import com.cyterix.decider.base.config.StorageManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonParser {
	private Context mContext;

	public CommonParser(Context context) {
		mContext = context;
	}

	/**
	 * child_id, gender and first_name are read with getString, so a record missing any of them
	 * throws and is dropped. The other fields use opt readers and fall back to 0, empty text or
	 * false.
	 */
	public ArrayList<ChildDetail> parseChildDetails(Context context, JSONArray jsonArrayData) {
		ArrayList<ChildDetail> childDetails = new ArrayList<ChildDetail>();
		JSONObject currentJsonObject = null;

				
		for (int i = 0; i < jsonArrayData.length(); i++) {
			try {
				String passCode = null;
				currentJsonObject = jsonArrayData.getJSONObject(i);
				String childId = currentJsonObject.getString("child_id");
				String gender = currentJsonObject.getString("gender");
				// An absent, empty or literal "null" passCode all end up as null, so callers see a
				// single no-passcode value.
				if(currentJsonObject.has("passCode"))
				{
					passCode = currentJsonObject.getString("passCode");
                    if(passCode!=null)
                    {
                        if(passCode.isEmpty() || passCode.equalsIgnoreCase("null"))
                            passCode = null;
                    }
				}

				String firstName = currentJsonObject.getString("first_name");
				String uuid = currentJsonObject.optString("UUID");
				String sectionName = currentJsonObject.optString("SectionName");

				// -1 marks a record without grade_id, and that value is still written to storage.
				int gradeId = -1;

				if(currentJsonObject.has("grade_id"))
				gradeId = currentJsonObject.getInt("grade_id");

				// These writes happen before the rest of the record is read, so they stay in
				// storage even if a later field makes this record fail.
				StorageManager.getInstance(context).setChildGradeId(gradeId);

				StorageManager.getInstance(context).setChildId(childId);
				

				// The key is read with the spelling achivement. A non-empty array is replaced by
				// the badges array of its first element, and a first element without badges throws
				// and drops the whole record. An absent or empty array reaches
				// parseAchievementDetail as null or empty and yields an empty list.
				JSONArray badgeJsonArray = currentJsonObject.optJSONArray("achivement");
				if (badgeJsonArray != null && badgeJsonArray.length() > 0)
					badgeJsonArray = badgeJsonArray.getJSONObject(0).getJSONArray("badges");

				int familyId = currentJsonObject.optInt("family_id");

				ArrayList<AchievementData> achievementDatas = parseAchievementDetail(badgeJsonArray);
				int cityId = currentJsonObject.optInt("CityId");
				int schoolId = currentJsonObject.optInt("SchoolId");
				String city = currentJsonObject.optString("city");
				String schoolName = currentJsonObject.optString("school");
				String boardName = currentJsonObject.optString("board_name");

				int board_id = currentJsonObject.optInt("board_id");
				String sectionId = currentJsonObject.optString("SectionId");
				String schoolCode = currentJsonObject.optString("SchoolCode");
				// A missing sound_enabled reads as false, so the child is stored as muted.
				boolean isSoundEnabled = currentJsonObject.optBoolean("sound_enabled");
				StorageManager.getInstance(context).setIsMute(childId,!isSoundEnabled);
				int remainingDays = currentJsonObject.optInt("remaining_days");
				// Unlike the other flags, a missing in_trial_mode defaults to true.
				boolean isTrailUser = currentJsonObject.optBoolean("in_trial_mode", true);
				childDetails.add(new ChildDetail(childId, EnumGender.getGender(gender), firstName, passCode,
						achievementDatas, familyId, cityId, city, schoolId, schoolName, gradeId, board_id,
						boardName,"",null,remainingDays,isTrailUser,isSoundEnabled,uuid,sectionName,sectionId,schoolCode));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return childDetails;
	}

	/**
	 * Returns an empty list for null input. Each badge needs badge_title, description and
	 * badge_count, and the title also picks the EnumAchievement type.
	 */
	public ArrayList<AchievementData> parseAchievementDetail(JSONArray jsonArrayData) {
		ArrayList<AchievementData> achievementDatas = new ArrayList<AchievementData>();
		if (jsonArrayData == null)
			return achievementDatas;
		JSONObject currentJsonObject;
		for (int i = 0; i < jsonArrayData.length(); i++) {
			try {
				currentJsonObject = jsonArrayData.getJSONObject(i);
				String achievementName = currentJsonObject.getString("badge_title");
				String description = currentJsonObject.getString("description");
				int achievementCount = currentJsonObject.getInt("badge_count");
				EnumAchievement achievementType = EnumAchievement.getEnum(achievementName);
				achievementDatas.add(new AchievementData(null, description, achievementName, achievementCount,achievementType));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return achievementDatas;
	}
}
