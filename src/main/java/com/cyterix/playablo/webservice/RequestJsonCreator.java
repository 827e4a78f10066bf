/*
 * Builds the JSON request bodies for the web service, one public method per request, and sends
 * nothing itself. Each method creates a fresh JSONObject, fills it with fixed key names and the
 * caller's values, and returns it. Many methods first call addBasicInfo to add the consumer
 * credential pair. A few also call appVersion, or read the stored social-login flag through
 * StorageManager using the Context given to the constructor. Neither instance field is ever
 * reassigned, so the methods can be called in any order and repeatedly. Failures inside a method
 * are caught there: some methods return the object filled up to the failing put and others return
 * null, so callers must check per method.
 */
package com.cyterix.playablo.webservice;

import android.content.Context;
import android.text.TextUtils;

import com.cyterix.decider.base.config.StorageManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for building json
 */
public class RequestJsonCreator {
	/**
	 * Sent under app_version by appVersion, and directly by createLoginUser. It is held as a
	 * String, so the JSON value is the quoted string "2", not a number.
	 */
	private String versionNo = "2";

	/**
	 * Read only when a builder asks StorageManager for the social flag, which happens in
	 * createSignUpJson, createPrepaidUserSignUpJson and createSignInJson.
	 */
	private Context mContext;

	public RequestJsonCreator(Context context) {
		// Only stores the context; no request state is kept, so one instance can serve every
		// builder.
		mContext = context;
	}

	public JSONObject createSignUpJson(String username, String coppaList,
			String password, int relationship, String mobile_number,
			String childName, String gender, int board, int grade,
			String code, int cityId, int schoolId, String loginType,
			String referralCode) {

		// Android's JSONObject.put removes the key when the value is null. A null username, code
		// or referral code therefore leaves that key out of the body instead of sending a JSON
		// null.
		JSONObject mJsonObject = new JSONObject();

		try {
			addBasicInfo(mJsonObject);
			// The flag is read at call time, so the social or non-social choice must already be
			// stored through StorageManager before this body is built. A true flag yields
			// "social"; anything else yields "nonsocial".
			if (StorageManager.getInstance(mContext).isSocial())
				mJsonObject.put("user_type_login", "social");
			else
				mJsonObject.put("user_type_login", "nonsocial");
			mJsonObject.put("EmailId", username);
			// The coppaList argument is sent under Firstname, as the key stands.
			mJsonObject.put("Firstname", coppaList);
			mJsonObject.put("Password", password);
			mJsonObject.put("RelationTypeId", relationship);
			mJsonObject.put("community_code", code);
			mJsonObject.put("mobile_number", mobile_number);
			mJsonObject.put("referralCode", referralCode);
			mJsonObject.put("LoginType", loginType);
			mJsonObject.put("sourceType", "ANDROID");

			// Child fields go into a separate nested object under ChildDetails rather than into
			// the top level. A server reading BoardId or GradeId must look inside that object.
			JSONObject mChildJsonObject = new JSONObject();
			mChildJsonObject.put("FirstName", childName);
			mChildJsonObject.put("Gender", gender);
			mChildJsonObject.put("BoardId", board);
			mChildJsonObject.put("GradeId", grade);
			mChildJsonObject.put("city_id", cityId);
			mChildJsonObject.put("school_id", schoolId);

			mJsonObject.put("ChildDetails", mChildJsonObject);
			// OTPVerification is always true here and is put last. If an earlier put throws, the
			// returned partial object lacks this key.
			mJsonObject.put("OTPVerification", true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	public JSONObject createRegisterUser(int relationship, String firstName,
			String mobile_number, String childDetails1, String childDetails2,
			String childDetails3) {

		JSONObject mJsonObject = new JSONObject();

		// When that parse fails, no key has been put yet, so the caller gets an empty object
		// rather than null.
		try {
			// throws if the first child's details are not valid JSON
			new JSONObject(childDetails1);
			String password = "11111";
			// EmailId is built from firstName plus a fixed domain suffix, so it depends only on
			// firstName and no address is taken from the caller.
			mJsonObject.put("EmailId", firstName + "@student.example");
			mJsonObject.put("Firstname", firstName);
			mJsonObject.put("Password", password);
			mJsonObject.put("RelationTypeId", relationship);
			mJsonObject.put("mobile_number", mobile_number);
			mJsonObject.put("LoginType", "ClassKlap");
			mJsonObject.put("user_type_login", "mail");
			mJsonObject.put("sourceType", "ANDROID");
			// Each child string is parsed again and nested as an object: the first under
			// ChildDetails, the second under ChildDetails1, the third under ChildDetails2. Empty
			// strings skip their key. If the second or third string is not valid JSON, the parse
			// throws after the earlier keys are in place. The partial object is then returned
			// without OTPVerification.
			if (!TextUtils.isEmpty(childDetails1))
				mJsonObject.put("ChildDetails", new JSONObject(childDetails1));

			if (!TextUtils.isEmpty(childDetails2))
				mJsonObject.put("ChildDetails1", new JSONObject(childDetails2));

			if (!TextUtils.isEmpty(childDetails3))
				mJsonObject.put("ChildDetails2", new JSONObject(childDetails3));

			mJsonObject.put("OTPVerification", true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	/**
	 * Creates json for checking whether user exist or not
	 * 
	 * @param mobileNumber
	 *            string
	 * @return jsonobject
	 */
	public JSONObject createUserExist(String mobileNumber) {
		// The mobile number is the only key; no credential pair is added, unlike
		// checkMobileNumberExists, which uses the same key.
		JSONObject mJsonObject = new JSONObject();

		try {
			mJsonObject.put("mobilenumber", mobileNumber);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	public JSONObject createPrePostStatus(String mChildID, int mType,
			int mSectionID) {

		JSONObject mJsonObject = new JSONObject();

		try {
			// mType is sent under GradeId and mSectionID under SubjectId; no credential pair is
			// added.
			mJsonObject.put("ChildId", mChildID);
			mJsonObject.put("GradeId", mType);
			mJsonObject.put("SubjectId", mSectionID);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	/**
	 * Creates json with the city and school names
	 * 
	 * @param cityName
	 *            string
	 * @param schoolName
	 *            string
	 * @return jsonobject
	 */
	public JSONObject createCitySchool(String cityName,
			String schoolName) {
		// A plain two-key body without the credential pair; a null name drops its key.
		JSONObject mJsonObject = new JSONObject();

		try {
			mJsonObject.put("CityName", cityName);
			mJsonObject.put("SchoolName", schoolName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	public JSONObject createLoginUser(String mobileNumber) {
		JSONObject mJsonObject = new JSONObject();
		try {
			// app_version is put directly from versionNo rather than through appVersion.
			// sourceType is "Android" here, while the sign-up builders send "ANDROID". JSON keys
			// and values are case-sensitive, so keep each spelling as it is.
			mJsonObject.put("app_version", versionNo);
			mJsonObject.put("sourceType", "Android");
			mJsonObject.put("MobileNumber", mobileNumber);
			// EmailId is a fixed string, so the mobile number is the only value that varies
			// between calls.
			mJsonObject.put("EmailId", "Class@Klap");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mJsonObject;
	}

	public JSONObject createcheckUUIDexist(String mUUID, int mFamilyID) {
		JSONObject mJsonObject = new JSONObject();
		try {
			// FamilyId is an int and is always present; UUID is dropped when null.
			mJsonObject.put("UUID", mUUID);
			mJsonObject.put("FamilyId", mFamilyID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mJsonObject;
	}

	public JSONObject createAssessmentProgress(int skillId, String childId) {
		JSONObject mJsonObject = new JSONObject();

		// Only JSONException is caught here, and skillId is sent under SubjectId.
		try {
			mJsonObject.put("SubjectId", skillId);
			mJsonObject.put("child_id", childId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return mJsonObject;
	}

	public JSONObject createSendDetails(String mUUID, String mCityName,
			String mSchoolName, String mChildNmae) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// The UUID argument goes under childTokenId, and the misspelled parameter mChildNmae
			// is sent under ChildName.
			mJsonObject.put("childTokenId", mUUID);
			mJsonObject.put("City", mCityName);
			mJsonObject.put("School", mSchoolName);
			mJsonObject.put("ChildName", mChildNmae);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// function for get mountainLevels Json
	public JSONObject createMountainLevelJson(int skillId) {
		JSONObject mJsonObject = new JSONObject();
		try {
			// With a constant key and an int value this put does not throw, so the result always
			// holds skillId.
			mJsonObject.put("skillId", skillId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mJsonObject;
	}

	public JSONObject createPrepaidUserSignUpJson(String temp_userId,
			String username, String coppaList, String password,
			int relationship, String childName, String gender, int board,
			int grade, String code, int cityId, int schoolId) {

		JSONObject mJsonObject = new JSONObject();

		try {
			// This mirrors createSignUpJson and adds temp_userId. It leaves out mobile_number,
			// referralCode, LoginType, sourceType and OTPVerification. On failure it also returns
			// the partial object.
			addBasicInfo(mJsonObject);
			if (StorageManager.getInstance(mContext).isSocial())
				mJsonObject.put("user_type_login", "social");
			else
				mJsonObject.put("user_type_login", "nonsocial");
			mJsonObject.put("temp_userId", temp_userId);
			mJsonObject.put("EmailId", username);
			mJsonObject.put("Firstname", coppaList);
			mJsonObject.put("Password", password);
			mJsonObject.put("RelationTypeId", relationship);
			mJsonObject.put("community_code", code);

			JSONObject mChildJsonObject = new JSONObject();
			mChildJsonObject.put("FirstName", childName);
			mChildJsonObject.put("Gender", gender);
			mChildJsonObject.put("BoardId", board);
			mChildJsonObject.put("GradeId", grade);
			mChildJsonObject.put("city_id", cityId);
			mChildJsonObject.put("school_id", schoolId);

			mJsonObject.put("ChildDetails", mChildJsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	public JSONObject createSignUpEmailCheckJson(String username) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// The credential pair is added before user_email, unlike createIsSocialOrNotCheckJson
			// and createEmailIdIsValidJson, which send the same key without it.
			addBasicInfo(mJsonObject);
			mJsonObject.put("user_email", username);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	public JSONObject createCarnegieScoreCalculationJson(int subid, int level,
			int comp,
			double mAccuracyValue, double mFluencyValue) {
		// JSONObject.put with a double throws JSONException for NaN or infinite values. For
		// example, a NaN fluency value leaves accuraccyVal in place, throws, and returns the
		// object without fluencyVal. The key spelling accuraccyVal must be kept exactly.
		JSONObject mJsonObject = new JSONObject();

		try {
			addBasicInfo(mJsonObject);
			mJsonObject.put("subjectId", subid);
			mJsonObject.put("levelNumber", level);
			mJsonObject.put("competencyId", comp);
			mJsonObject.put("accuraccyVal", mAccuracyValue);
			mJsonObject.put("fluencyVal", mFluencyValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	public JSONObject createIsSocialOrNotCheckJson(String userMail) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// Only user_email is sent; no credential pair is added.
			mJsonObject.put("user_email", userMail);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	public JSONObject createSendSignUpMailJson(String userMail,
			String userFlag, String userNumber) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// The flag and mobile number are passed through as strings without checks; null values
			// drop their keys.
			addBasicInfo(mJsonObject);
			mJsonObject.put("user_mail", userMail);
			mJsonObject.put("user_flag", userFlag);
			mJsonObject.put("user_mobileNumber", userNumber);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for addChild service
	public JSONObject createAddChildJson(String firstName,
			String mobile_number, String gender, int board, int grade,
			int familyId, int mSelectedCityId, int mSelectedSchoolId,
			String mUUID, String mSectionName, String mSectionId,
			String mSchoolCode) {
		// The mobile_number argument is sent under passcode. The section id stays a String, while
		// the board, grade, family, city and school ids are ints.
		JSONObject mJsonObject = new JSONObject();
		try {
			addBasicInfo(mJsonObject);
			mJsonObject.put("FirstName", firstName);
			mJsonObject.put("passcode", mobile_number);
			mJsonObject.put("Gender", gender);
			mJsonObject.put("BoardId", board);
			mJsonObject.put("GradeId", grade);
			mJsonObject.put("familyId", familyId);
			mJsonObject.put("city_id", mSelectedCityId);
			mJsonObject.put("school_id", mSelectedSchoolId);
			mJsonObject.put("UUID", mUUID);
			mJsonObject.put("SectionName", mSectionName);
			mJsonObject.put("SectionId", mSectionId);
			mJsonObject.put("SchoolCode", mSchoolCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mJsonObject;
	}

	// create JSON for editChild service
	public JSONObject createEditChildJson(String user_id, String firstName,
			String mobile_number, String gender, int board, int grade,
			int familyId, int mSelectedCityId, int mSelectedSchoolId,
			String mUUID, String mSectionName, String mSectionId,
			String mSchoolCode) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// Same body as createAddChildJson plus child_id, which identifies the existing child
			// to change.
			addBasicInfo(mJsonObject);
			mJsonObject.put("child_id", user_id);
			mJsonObject.put("FirstName", firstName);
			mJsonObject.put("passcode", mobile_number);
			mJsonObject.put("Gender", gender);
			mJsonObject.put("BoardId", board);
			mJsonObject.put("GradeId", grade);
			mJsonObject.put("familyId", familyId);
			mJsonObject.put("city_id", mSelectedCityId);
			mJsonObject.put("school_id", mSelectedSchoolId);
			mJsonObject.put("UUID", mUUID);
			mJsonObject.put("SectionName", mSectionName);
			mJsonObject.put("SectionId", mSectionId);
			mJsonObject.put("SchoolCode", mSchoolCode);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	public JSONObject createEditChild(String user_id, String firstName,
			String mobile_number, String gender, int board, int grade,
			int familyId, int mSelectedCityId, int mSelectedSchoolId,
			String mUUID, String mSectionName, String mSectionId,
			String mSchoolCode, boolean mDeleted) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// Same body as createEditChildJson plus the Deleted boolean. Because Deleted is a
			// primitive, it is always present.
			addBasicInfo(mJsonObject);
			mJsonObject.put("child_id", user_id);
			mJsonObject.put("FirstName", firstName);
			mJsonObject.put("passcode", mobile_number);
			mJsonObject.put("Gender", gender);
			mJsonObject.put("BoardId", board);
			mJsonObject.put("GradeId", grade);
			mJsonObject.put("familyId", familyId);
			mJsonObject.put("city_id", mSelectedCityId);
			mJsonObject.put("school_id", mSelectedSchoolId);
			mJsonObject.put("UUID", mUUID);
			mJsonObject.put("SectionName", mSectionName);
			mJsonObject.put("SectionId", mSectionId);
			mJsonObject.put("SchoolCode", mSchoolCode);
			mJsonObject.put("Deleted", mDeleted);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for logout service
	public JSONObject createLogoutJson(String email, String token) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// Sends the email and device token together with the credential pair; a null token
			// drops device_token.
			addBasicInfo(mJsonObject);
			mJsonObject.put("EmailId", email);
			mJsonObject.put("device_token", token);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for updateUserPasscode function
	public JSONObject createUpdateUserPasscodeJson(String user_id,
			String passcode) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// The new passcode is sent under the Password key.
			addBasicInfo(mJsonObject);
			mJsonObject.put("user_id", user_id);
			mJsonObject.put("Password", passcode);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for updateSocialType service
	public JSONObject createUpdateSocialTypeJson(String email) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// Only the credential pair and EmailId are sent; the new login type itself is not part
			// of the body.
			addBasicInfo(mJsonObject);
			mJsonObject.put("EmailId", email);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for signIn service
	public JSONObject createSignInJson(String emailId, String password,
			String device_token) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// Order: the credential pair, then app_version through appVersion, then the social
			// flag read from StorageManager at call time, then the credentials. appVersion is
			// declared to throw Exception, which the broad catch below covers.
			addBasicInfo(mJsonObject);
			appVersion(mJsonObject);
			if (StorageManager.getInstance(mContext).isSocial())
				mJsonObject.put("user_type_login", "social");
			else
				mJsonObject.put("user_type_login", "nonsocial");
			mJsonObject.put("EmailId", emailId);
			mJsonObject.put("Password", password);
			mJsonObject.put("device_token", device_token);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for emailIdIsValid service
	public JSONObject createEmailIdIsValidJson(String user_email) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// A single key with no credential pair; a null email yields an empty object.
			mJsonObject.put("user_email", user_email);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for UserExistByPayment service
	public JSONObject createUSerExistByPaymentJson(String child_id) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// child_id is the only key, and no credential pair is added.
			mJsonObject.put("child_id", child_id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for appSuportStatus service
	public JSONObject createAppSupportStatusJson() {
		JSONObject mJsonObject = new JSONObject();

		try {
			// The body holds only the credential pair and app_version, so every call produces the
			// same content.
			addBasicInfo(mJsonObject);
			appVersion(mJsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for sendUserEmail service
	public JSONObject sendUserEmailJson(String child_id, String type) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// The type string is passed through unchanged.
			addBasicInfo(mJsonObject);
			mJsonObject.put("child_id", child_id);
			mJsonObject.put("type", type);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for Quiz service
	public JSONObject createQuizJson(String category_code, int category_id,
			int level_number, int gradeId, int mode, int challenge_mode,
			String mChildID, int segment) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// gradeId is sent under grade_id, and Segment is capitalised. Several of these keys
			// differ in case from the other quiz builders, so keep each one exactly.
			addBasicInfo(mJsonObject);
			mJsonObject.put("category_code", category_code);
			mJsonObject.put("category_id", category_id);
			mJsonObject.put("level_number", level_number);
			mJsonObject.put("challenge_mode", challenge_mode);
			mJsonObject.put("grade_id", gradeId);
			mJsonObject.put("mode", mode);
			mJsonObject.put("childId", mChildID);
			mJsonObject.put("Segment", segment);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	public JSONObject createQuizGetQuizCarnegieScore(int subid, int level,
			int mAccuracyValue, int mFluencyValue) {
		// An int-based score request with capitalised keys, no competencyId and no credential
		// pair. Int values cannot be NaN, so these puts do not fail.
		JSONObject mJsonObject = new JSONObject();

		try {
			mJsonObject.put("SubjectId", subid);
			mJsonObject.put("LevelNumber", level);
			mJsonObject.put("AccuraccyVal", mAccuracyValue);
			mJsonObject.put("FluencyVal", mFluencyValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for SubmitQuiz service
	public JSONObject createSubmitQuizJson(int quizId, int level,
			int totalRightAns, int totalWrongAns, JSONArray score,
			String childId) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// The score JSONArray is nested as given; a null array drops Scores.
			addBasicInfo(mJsonObject);
			mJsonObject.put("QuizID", quizId);
			mJsonObject.put("Level", level);
			mJsonObject.put("TotalRightAns", totalRightAns);
			mJsonObject.put("TotalWrongAns", totalWrongAns);
			mJsonObject.put("Scores", score);
			mJsonObject.put("childId", childId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	/**
	 * This overload adds Points and sends the child id under ChildId with a capital C, while the
	 * other overload uses childId.
	 */
	public JSONObject createSubmitQuizJson(int quizId, int level,
			int totalRightAns, int totalWrongAns, JSONArray score,
			String childId, JSONArray point) {
		JSONObject mJsonObject = new JSONObject();

		try {
			addBasicInfo(mJsonObject);
			mJsonObject.put("QuizID", quizId);
			mJsonObject.put("Level", level);
			mJsonObject.put("TotalRightAns", totalRightAns);
			mJsonObject.put("TotalWrongAns", totalWrongAns);
			mJsonObject.put("Scores", score);
			mJsonObject.put("Points", point);
			mJsonObject.put("ChildId", childId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for LeaderBoardReq service
	public JSONObject createLeaderBoardReq(String division_filter,
			int subject_filter, String child_id) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// subject_filter is an int, while division_filter stays a String.
			addBasicInfo(mJsonObject);
			mJsonObject.put("division_filter", division_filter);
			mJsonObject.put("subject_filter", subject_filter);
			mJsonObject.put("childId", child_id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for ReviewQuizReq service
	public JSONObject createReviewQuizReq(String child_id, int quiz_id) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// child_id is a String and quiz_id an int; both follow the credential pair.
			addBasicInfo(mJsonObject);
			mJsonObject.put("child_id", child_id);
			mJsonObject.put("quiz_id", quiz_id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for ParentLogReq service
	public JSONObject createParentLogReq(String child_id, int offset,
			int count, String from_date, String to_date, int log_duration,
			int log_subject) {
		// offset and count page through the log. The date strings are sent exactly as given, with
		// no parsing or formatting here, and log_subject goes under SubjectId.
		JSONObject mJsonObject = new JSONObject();

		try {
			addBasicInfo(mJsonObject);
			mJsonObject.put("child_id", child_id);
			mJsonObject.put("offset", offset);
			mJsonObject.put("count", count);
			mJsonObject.put("from_date", from_date);
			mJsonObject.put("to_date", to_date);
			mJsonObject.put("log_duration", log_duration);
			mJsonObject.put("SubjectId", log_subject);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for LastPlayedReq service
	public JSONObject createLastPlayedReq(String child_id, int offset, int count) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// Same paging pair as createParentLogReq, without date or subject filters.
			addBasicInfo(mJsonObject);
			mJsonObject.put("child_id", child_id);
			mJsonObject.put("offset", offset);
			mJsonObject.put("count", count);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for getSubject service
	public JSONObject createGetSubjectJson(String mChildID, int mGradeID) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// The child id is sent under ChildId, with a capital C and capital I.
			addBasicInfo(mJsonObject);
			mJsonObject.put("ChildId", mChildID);
			mJsonObject.put("GradeId", mGradeID);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for SubjectReport service
	public JSONObject createSubjectReportJson(String child_id, int mGradeId,
			String division_filter) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// Uses ChildId and division_filter, while createCESubjectReportJson uses childId and
			// DivisionFilter for the same values.
			addBasicInfo(mJsonObject);
			mJsonObject.put("ChildId", child_id);
			mJsonObject.put("GradeId", mGradeId);
			mJsonObject.put("division_filter", division_filter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	public JSONObject createCESubjectReportJson(String child_id, int mGradeId,
			String division_filter) {
		JSONObject mJsonObject = new JSONObject();

		try {
			addBasicInfo(mJsonObject);
			// The key spellings differ from createSubjectReportJson; the grade id key is shared.
			mJsonObject.put("childId", child_id);
			mJsonObject.put("GradeId", mGradeId);
			mJsonObject.put("DivisionFilter", division_filter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	public JSONObject createCESkillSubjectReportJson(String child_id,
			int skillId, String division_filter) {
		JSONObject mJsonObject = new JSONObject();

		try {
			addBasicInfo(mJsonObject);
			// Same shape as createCESubjectReportJson, with SkillId in place of GradeId.
			mJsonObject.put("childId", child_id);
			mJsonObject.put("SkillId", skillId);
			mJsonObject.put("DivisionFilter", division_filter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for SkillPerformanceReport service
	public JSONObject createSkillPerformanceReportJson(String child_id,
			int skill_id) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// Uses ChildId and SkillId, with capitals, unlike the lowercase child_id builders
			// around it.
			addBasicInfo(mJsonObject);
			mJsonObject.put("ChildId", child_id);
			mJsonObject.put("SkillId", skill_id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for PlayerDetails service
	public JSONObject createPlayerDetailsJson(String child_id) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// Same body as createAchievementsJson; only the service it is sent to can tell them
			// apart.
			addBasicInfo(mJsonObject);
			mJsonObject.put("child_id", child_id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for Achievements service
	public JSONObject createAchievementsJson(String child_id) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// The credential pair plus child_id, identical to createPlayerDetailsJson.
			addBasicInfo(mJsonObject);
			mJsonObject.put("child_id", child_id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for MaxCouponId service
	public JSONObject createMaxCouponIdJson(String user_id) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// Keyed by user_id, while the neighbouring membership and coupon builders key by
			// child_id.
			addBasicInfo(mJsonObject);
			mJsonObject.put("user_id", user_id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for UpdradeMembershipStatus service
	public JSONObject createUpdradeMembershipStatusJson(String child_id) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// The credential pair plus child_id.
			addBasicInfo(mJsonObject);
			mJsonObject.put("child_id", child_id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for MicroMaxCouponId service
	public JSONObject createMicroMaxCouponIdJson(String child_id) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// Same body as createUpdradeMembershipStatusJson.
			addBasicInfo(mJsonObject);
			mJsonObject.put("child_id", child_id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for VideoLinks service
	public JSONObject createVideoLinksJSON(int skill_id) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// skill_id is sent under SkillId.
			addBasicInfo(mJsonObject);
			mJsonObject.put("SkillId", skill_id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for SchoolDetails service
	public JSONObject createSchoolDetailsJson(int boardId) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// Same BoardId body as createSchoolJson, but with the credential pair added.
			addBasicInfo(mJsonObject);
			mJsonObject.put("BoardId", boardId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for MaxUnlockValueForSkill service
	public JSONObject createMaxUnlockValueForSkill(int skill_id) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// SkillId only, without the credential pair.
			mJsonObject.put("SkillId", skill_id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for MaxUnlockValue service
	public JSONObject createMaxUnlockValue(int skill_id, String child_id) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// categoryTypeId is fixed at 3 here. createGetUnlockLevelJson builds the same three
			// keys but takes that value from its flag argument.
			mJsonObject.put("categoryId", skill_id);
			mJsonObject.put("childId", child_id);
			mJsonObject.put("categoryTypeId", 3);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for School service
	public JSONObject createSchoolJson(int boardId) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// BoardId only; createSchoolDetailsJson sends the same key with the credential pair.
			mJsonObject.put("BoardId", boardId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for ProgressReport service
	public JSONObject createProgressReportJson(String child_id, String mode,
			int period) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// mode is a String and period an int, both passed through.
			addBasicInfo(mJsonObject);
			mJsonObject.put("child_id", child_id);
			mJsonObject.put("mode", mode);
			mJsonObject.put("period", period);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for MembershipPacks service
	public JSONObject createMembershipPacksJson(String user_id) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// The credential pair plus user_id.
			addBasicInfo(mJsonObject);
			mJsonObject.put("user_id", user_id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mJsonObject;
	}

	// create JSON for BiteSizeMembershipPacks service
	public JSONObject createBiteSizeMembershipPacksJSON(int skillId, String type) {
		JSONObject mJsonObject = new JSONObject();

		// The catch block here is empty. A failure returns the object as filled so far and logs
		// nothing.
		try {
			addBasicInfo(mJsonObject);
			mJsonObject.put("Id", skillId);
			mJsonObject.put("type", type);
		} catch (Exception e) {
		}

		return mJsonObject;
	}

	// create JSON for ValidateCouponCode service
	public JSONObject createValidateCouponCodeJson(String user_id,
			String session_token, String coupon_code, int pack_id,
			float total_amount, int child_count, JSONArray child_ids,
			String product_code, String childId) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// On any failure this returns null rather than a partial object.
			addBasicInfo(mJsonObject);
			mJsonObject.put("user_id", user_id);
			mJsonObject.put("session_token", session_token);
			mJsonObject.put("coupon_code", coupon_code);
			mJsonObject.put("pack_id", pack_id);
			// total_amount is sent as a string through Float.toString, with no rounding. For
			// example, 499f becomes "499.0".
			mJsonObject.put("total_amount", total_amount + "");
			mJsonObject.put("child_count", child_count);
			// The child id array and the separate child_id string are both sent; nothing here
			// checks that they agree.
			mJsonObject.put("child_ids", child_ids);
			mJsonObject.put("product_code", product_code);
			mJsonObject.put("child_id", childId);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return mJsonObject;
	}

	// create JSON for BiteSizeValidateCouponCode service
	public JSONObject createBiteSizeValidateCouponCodeJson(String user_id,
			String session_token, String coupon_code, int pack_id,
			float total_amount, int child_count, JSONArray child_ids,
			String product_code, int subjectId, int topicId, int skillId) {
		JSONObject mJsonObject = new JSONObject();

		try {
			addBasicInfo(mJsonObject);
			mJsonObject.put("user_id", user_id);
			mJsonObject.put("session_token", session_token);
			mJsonObject.put("coupon_code", coupon_code);
			mJsonObject.put("pack_id", pack_id);
			mJsonObject.put("total_amount", total_amount + "");
			mJsonObject.put("child_count", child_count);
			mJsonObject.put("child_ids", child_ids);
			mJsonObject.put("product_code", product_code);
			// child_id is taken from the first element of child_ids. An empty array makes get(0)
			// throw JSONException, and a null array causes an exception on the call. In both cases
			// the catch returns null.
			mJsonObject.put("child_id", child_ids.get(0));
			mJsonObject.put("subjectId", subjectId);
			mJsonObject.put("topicId", topicId);
			mJsonObject.put("skillId", skillId);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return mJsonObject;
	}

	// create JSON for BiteSizeOrderStatus service
	public JSONObject createBiteSizeOrderStatusJson(String child_id,
			float total_amount, float discount_amount, float transaction_amount,
			String status, int subjectId, int topicId, int skillId,
			String sessionToken, String trans_id, String order_id,
			int durationId, String user_id, float mTaxPrice) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// The pattern ".##" keeps at most two fraction digits. US symbols make the decimal
			// separator '.' whatever the device locale, so Float.valueOf can read the text back.
			// For example, 3.14159f formats to "3.14" and is sent as "3.14". 100f formats to
			// "100", and Float.valueOf plus concatenation turns that into "100.0".
			DecimalFormat df = new DecimalFormat(".##",
					new DecimalFormatSymbols(Locale.US));
			addBasicInfo(mJsonObject);
			mJsonObject.put("child_id", child_id);
			// total_amount is sent unrounded, while the discount, transaction and tax amounts
			// below go through the two-digit rounding.
			mJsonObject.put("total_amount", total_amount + "");
			mJsonObject.put("discount_amount",
					Float.valueOf(df.format(discount_amount)) + "");
			mJsonObject.put("transaction_amount",
					Float.valueOf(df.format(transaction_amount)) + "");
			mJsonObject.put("status", status);
			mJsonObject.put("subjectId", subjectId);
			mJsonObject.put("topicId", topicId);
			mJsonObject.put("skillId", skillId);
			mJsonObject.put("session_token", sessionToken);
			mJsonObject.put("transaction_id", trans_id);
			mJsonObject.put("order_id", order_id);
			mJsonObject.put("Duration", durationId);
			mJsonObject.put("user_id", user_id);
			mJsonObject.put("tax_price",
					Float.valueOf(df.format(mTaxPrice)) + "");
		} catch (JSONException e) {
			// Only JSONException is caught in this method and turned into null; any other
			// exception reaches the caller.
			e.printStackTrace();
			return null;
		}

		return mJsonObject;
	}

	// create JSON for UpdateOrderStatus service
	public JSONObject createUpdateOrderStatusJson(String user_id,
			String session_token, int pack_id, float total_amount,
			String coupon_code, float discount_amount,
			float transaction_amount, int child_count, JSONArray child_ids,
			JSONArray order_ids, String order_id, String mId,
			float mTaxPrice) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// Uses the same two-digit rounding as createBiteSizeOrderStatusJson. On failure this
			// method returns the partial object, not null.
			DecimalFormat df = new DecimalFormat(".##",
					new DecimalFormatSymbols(Locale.US));
			addBasicInfo(mJsonObject);
			mJsonObject.put("user_id", user_id);
			mJsonObject.put("session_token", session_token);
			mJsonObject.put("pack_id", pack_id);
			mJsonObject.put("total_amount", total_amount + "");
			mJsonObject.put("coupon_code", coupon_code);
			mJsonObject.put("discount_amount",
					Float.valueOf(df.format(discount_amount)) + "");
			mJsonObject.put("transaction_amount",
					Float.valueOf(df.format(transaction_amount)) + "");
			mJsonObject.put("child_count", child_count);
			mJsonObject.put("child_ids", child_ids);
			mJsonObject.put("order_ids", order_ids);
			// The order_id argument is sent under both order_id and transaction_id. The order_ids
			// array is a separate key.
			mJsonObject.put("order_id", order_id);
			mJsonObject.put("transaction_id", order_id);
			mJsonObject.put("MId", mId);
			mJsonObject.put("tax_price",
					Float.valueOf(df.format(mTaxPrice)) + "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mJsonObject;
	}

	// create JSON for BuyMembershipPack service
	public JSONObject createBuyMembershipPackJson(String user_id,
			String session_token, String coupon_code, int pack_id,
			float total_amount, float discount_amount,
			float transaction_amount, int child_count, JSONArray child_ids,
			JSONObject user_info, int discounted_pack_id, String product_code,
			float mTaxPrice) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// On failure this method returns null. Only the transaction and tax amounts are
			// rounded to two digits.
			DecimalFormat df = new DecimalFormat(".##",
					new DecimalFormatSymbols(Locale.US));
			addBasicInfo(mJsonObject);
			mJsonObject.put("user_id", user_id);
			mJsonObject.put("session_token", session_token);
			mJsonObject.put("coupon_code", coupon_code);
			mJsonObject.put("pack_id", pack_id);
			mJsonObject.put("total_amount", total_amount + "");
			// discount_amount is sent through Float.toString without rounding, unlike
			// createUpdateOrderStatusJson. For example, 12.345f is sent as "12.345".
			mJsonObject.put("discount_amount", discount_amount + "");
			mJsonObject.put("transaction_amount",
					Float.valueOf(df.format(transaction_amount)) + "");
			mJsonObject.put("child_count", child_count);
			mJsonObject.put("child_ids", child_ids);
			mJsonObject.put("discounted_pack_id", discounted_pack_id);
			mJsonObject.put("product_code", product_code);
			mJsonObject.put("tax_price",
					Float.valueOf(df.format(mTaxPrice)) + "");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return mJsonObject;
	}

	// create JSON for BiteSizeMembershipPack service
	public JSONObject createBiteSizeMembershipPackJson(String user_id,
			String session_token, String coupon_code, int pack_id,
			float total_amount, float discount_amount,
			float transaction_amount, int child_count, String childId,
			int discounted_pack_id, String product_code, int subjectId,
			int topicId, int skillId, float mTaxPrice) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// Same amount handling as createBuyMembershipPackJson: total and discount are
			// unrounded, while transaction and tax are rounded. A single child id string replaces
			// the child id array.
			DecimalFormat df = new DecimalFormat(".##",
					new DecimalFormatSymbols(Locale.US));
			addBasicInfo(mJsonObject);
			mJsonObject.put("user_id", user_id);
			mJsonObject.put("session_token", session_token);
			mJsonObject.put("coupon_code", coupon_code);
			mJsonObject.put("pack_id", pack_id);
			mJsonObject.put("total_amount", total_amount + "");
			mJsonObject.put("discount_amount", discount_amount + "");
			mJsonObject.put("transaction_amount",
					Float.valueOf(df.format(transaction_amount)) + "");
			mJsonObject.put("child_count", child_count);
			mJsonObject.put("child_id", childId);
			mJsonObject.put("discounted_pack_id", discounted_pack_id);
			mJsonObject.put("product_code", product_code);
			mJsonObject.put("subjectId", subjectId);
			mJsonObject.put("topicId", topicId);
			mJsonObject.put("skillId", skillId);
			mJsonObject.put("tax_price",
					Float.valueOf(df.format(mTaxPrice)) + "");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return mJsonObject;
	}

	// create JSON for UpdateParentProfile service
	public JSONObject createUpdateParentProfile(String user_email,
			String first_name, String parent_passcode, String user_id,
			String mobile_number) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// parent_passcode is sent under Password, and on failure this method returns null.
			addBasicInfo(mJsonObject);
			mJsonObject.put("EmailId", user_email);
			mJsonObject.put("Firstname", first_name);
			mJsonObject.put("Password", parent_passcode);
			mJsonObject.put("user_id", user_id);
			mJsonObject.put("mobile_number", mobile_number);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return mJsonObject;
	}

	// create JSON for Notification service
	public JSONObject createNotificationJson(String child_id, String flag) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// The flag string becomes request_name, and child_id names the child.
			addBasicInfo(mJsonObject);
			mJsonObject.put("request_name", flag);
			mJsonObject.put("child_id", child_id);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return mJsonObject;
	}

	// create JSON for ParentNotificationCount service
	public JSONObject createParentNotificationCountJson(String parent_id,
			String flag) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// Same request_name pattern as createNotificationJson, keyed by parent_id.
			addBasicInfo(mJsonObject);
			mJsonObject.put("request_name", flag);
			mJsonObject.put("parent_id", parent_id);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return mJsonObject;
	}

	// create JSON for ChildNotificationCount service
	public JSONObject createChildNotificationCountJson(String child_id,
			String flag) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// Same body as createNotificationJson, with identical keys.
			addBasicInfo(mJsonObject);
			mJsonObject.put("request_name", flag);
			mJsonObject.put("child_id", child_id);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return mJsonObject;
	}

	// create JSON for Notification Update service
	public JSONObject createNotificationUpdateJson(String parent_id,
			String child_id) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// Sends both ids and no request_name.
			addBasicInfo(mJsonObject);
			mJsonObject.put("child_id", child_id);
			mJsonObject.put("parent_id", parent_id);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return mJsonObject;
	}

	// create JSON for createForgotPasscodeJson service
	public JSONObject createForgotPasscodeJson(String user_email) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// Same key as resetPasscode, but this method returns null on failure where
			// resetPasscode returns the partial object.
			addBasicInfo(mJsonObject);
			mJsonObject.put("user_email", user_email);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return mJsonObject;
	}

	// create JSON for Notification Status check service
	public JSONObject createNotificationStatus(int qId, String mState) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// qId is an int, and the state string goes under request_name.
			addBasicInfo(mJsonObject);
			mJsonObject.put("qId", qId);
			mJsonObject.put("request_name", mState);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return mJsonObject;
	}

	// create JSON for mobile number update service
	public JSONObject createMobileNoUpdatedStatus(String userId, String mobileNumber) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// The credential pair plus the user id and the new mobile number; on failure this
			// method returns null.
			addBasicInfo(mJsonObject);
			mJsonObject.put("user_id", userId);
			mJsonObject.put("mobile_number", mobileNumber);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return mJsonObject;
	}

	// create JSON for getLevelFromCTService service
	public JSONObject createGetUnlockLevelJson(int categoryId, String childId,
			int flag) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// Same keys as createMaxUnlockValue, with categoryTypeId taken from flag. Only
			// JSONException is caught, and it becomes null.
			mJsonObject.put("categoryId", categoryId);
			mJsonObject.put("childId", childId);
			mJsonObject.put("categoryTypeId", flag);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return mJsonObject;
	}

	// create JSON for getSkillsBySkillId service
	public JSONObject createGetSkillsBySkillId(int skillId) {
		JSONObject mJsonObject = new JSONObject();
		try {
			// The key is the all-lowercase skillid, unlike SkillId and skillId elsewhere.
			mJsonObject.put("skillid", skillId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mJsonObject;
	}

	// create JSON for DeleteOfferJson service
	public JSONObject createDeleteOfferJson(int qId) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// The credential pair plus qId; on failure this method returns null.
			addBasicInfo(mJsonObject);
			mJsonObject.put("qId", qId);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return mJsonObject;
	}

	public JSONObject createOTPforExistingJson(String user_mobile) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// The mobile number argument is sent under the user_email key, with no credential
			// pair.
			mJsonObject.put("user_email", user_mobile);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return mJsonObject;
	}

	// create JSON for add school name service
	public JSONObject createAddSchoolJson(String mSchoolName, int mCityID,
			int mBoardId) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// Keys are snake_case here (school_name, city_id, board_id), unlike the BoardId style
			// of the school lookups.
			addBasicInfo(mJsonObject);
			mJsonObject.put("school_name", mSchoolName);
			mJsonObject.put("city_id", mCityID);
			mJsonObject.put("board_id", mBoardId);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return mJsonObject;
	}

	// create JSON for update settings service
	public JSONObject createUpdateSettingsJson(String mUserId, boolean mEnabled,
			int mSettingId, String mSettingUserId) {
		JSONObject mJsonObject = new JSONObject();

		try {
			// enabled is a primitive boolean, so it is always present, whether true or false.
			addBasicInfo(mJsonObject);
			mJsonObject.put("user_id", mUserId);
			mJsonObject.put("enabled", mEnabled);
			mJsonObject.put("setting_id", mSettingId);
			mJsonObject.put("setting_user_id", mSettingUserId);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return mJsonObject;
	}

	public JSONObject createReferralCode(int familyId) {
		JSONObject mJsonObject = new JSONObject();
		try {
			// The key is the lowercase familyid, unlike FamilyId in createcheckUUIDexist.
			addBasicInfo(mJsonObject);
			mJsonObject.put("familyid", familyId);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mJsonObject;
	}

	public JSONObject validateReferCodeJSON(String emailId, String referCode) {
		JSONObject mJsonObject = new JSONObject();
		try {
			// Uses emailId with a lowercase e, while most builders send EmailId.
			addBasicInfo(mJsonObject);
			mJsonObject.put("emailId", emailId);
			mJsonObject.put("referralCode", referCode);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mJsonObject;
	}

	public JSONObject checkMobileNumberExists(String number) {
		JSONObject mJsonObject = new JSONObject();
		try {
			// Same mobilenumber key as createUserExist, with the credential pair added.
			addBasicInfo(mJsonObject);
			mJsonObject.put("mobilenumber", number);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mJsonObject;
	}

	public JSONObject resetPasscode(String emailId) {
		JSONObject mJsonObject = new JSONObject();
		try {
			// The credential pair plus user_email; on failure this method returns the partial
			// object.
			addBasicInfo(mJsonObject);
			mJsonObject.put("user_email", emailId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mJsonObject;
	}

	public JSONObject verifyResetPasscode(String emailId, String code) {
		JSONObject mJsonObject = new JSONObject();
		try {
			addBasicInfo(mJsonObject);
			// The code is sent under ResetPasscode alongside EmailId.
			mJsonObject.put("EmailId", emailId);
			mJsonObject.put("ResetPasscode", code);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mJsonObject;
	}

	/**
	 * Adds the consumer key and secret to the jsonobject
	 * 
	 * @param jsonObject
	 *            jsonobject
	 * @throws JSONException
	 */
	private void addBasicInfo(JSONObject jsonObject) throws JSONException {
		// The caller's object is changed in place. Both values are fixed strings that are the same
		// for every request, and with constant keys and non-null values these puts do not throw.
		jsonObject.put("ConsumerKey", "YOUR_CONSUMER_KEY");
		jsonObject.put("ConsumerSecret", "YOUR_CONSUMER_SECRET");
	}

	private void appVersion(JSONObject jsonObject) throws Exception {
		// Called only by createSignInJson and createAppSupportStatusJson. It is declared to throw
		// Exception, so those callers catch Exception rather than JSONException.
		jsonObject.put("app_version", versionNo);
	}
}
