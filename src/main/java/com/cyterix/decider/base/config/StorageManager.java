/*
 * Keeps the app's login, session, sign-up, grade, subject, notification, payment and UI-flag
 * values in one private SharedPreferences file named "storage.manager", mostly as one getter and
 * setter pair per key. Map values are stored as JSON strings through GsonUtils and decoded again
 * on every read; a decode failure falls back to an empty map. Saving a grade map also saves its
 * inverted form under a second key, which the reverse lookups read. School details per board live
 * only in static in-memory fields, so they are never written to the preferences file. Most setters
 * write with commit(); setLoginType and setSESubjectId use apply().
 */
package com.cyterix.decider.base.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.SparseArray;

import com.google.gson.reflect.TypeToken;
import com.cyterix.decider.base.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class StorageManager {

	/**
	 * Created on the first getInstance call. The constructor is public too, but every instance
	 * opens the same preferences name, so all of them see the same stored data.
	 */
	private static StorageManager instance;

	private SharedPreferences pref;
	/**
	 * Static and held in memory only, so every instance shares this value, clearAll does not reset
	 * it, and it is gone when the process ends.
	 */
	private static String schoolDetailsJsonArr;
	/**
	 * Static cache of school-details JSON keyed by board id. Like the field above, it is shared by
	 * all instances and is never persisted.
	 */
	private static SparseArray<String> boardToCitySchoolMap = new SparseArray<>();

	public StorageManager(Context context) {
		pref = context.getSharedPreferences("storage.manager",
				Context.MODE_PRIVATE);
	}

	/**
	 * Only the context passed on the first call is used to open the preferences. Later calls
	 * return the cached instance and ignore their argument.
	 */
	public static StorageManager getInstance(Context context) {
		if (instance == null)
			instance = new StorageManager(context);
		return instance;
	}

	/**
	 * Decodes the stored JSON into a new map on every call. Changing the returned map stores
	 * nothing until it is serialized and passed to setChildLoginAttempts. Malformed JSON is
	 * swallowed and shows up as an empty map.
	 */
	public Map<String, Integer> getChildLoginAttempts() {
		String mapStr = pref.getString("child.login.attempts", null);
		if (mapStr != null) {
			try {
				Type type = new TypeToken<Map<String, Integer>>() {
				}.getType();

				return GsonUtils.getGson().fromJson(mapStr, type);
			} catch (Exception e) {
			}
		}
		return new HashMap<>();
	}

	/**
	 * A missing key returns 1, and a key that was incremented once also holds 1. Trace: no entry
	 * gives 1, one increment stores 1 and still gives 1, a second increment stores 2.
	 */
	public int getChildLoginAttempt(String key) {
		Integer integer = getChildLoginAttempts().get(key);
		if (integer == null) {
			return 1;
		}
		return integer;
	}

	/**
	 * Read, modify, write on the whole map, so two calls running at the same time can lose an
	 * increment.
	 */
	public void incrementsChildLoginAttempt(String key) {
		Map<String, Integer> map = getChildLoginAttempts();
		Integer val = map.get(key);
		// A key that was never seen starts from 0, so its first increment stores 1.
		val = val == null ? 0 : val;
		map.put(key, val + 1);
		// Serializes and saves the whole map again, not just the changed entry.
		setChildLoginAttempts(GsonUtils.getGson().toJson(map));
	}

	/**
	 * Stores the string exactly as given. It must be JSON for a Map<String, Integer>, or every
	 * later read returns an empty map.
	 */
	public void setChildLoginAttempts(String mapStr) {
		Editor edit = pref.edit();
		edit.putString("child.login.attempts", mapStr);
		edit.commit();
	}

	/**
	 * Source of the label-to-id grade lookups. setGradeMap writes it and also derives the reverse
	 * map from it.
	 */
	public Map<String, Integer> getGradeMap() {
		String mapStr = pref.getString("grade.map", null);
		if (mapStr != null) {
			try {
				Type type = new TypeToken<Map<String, Integer>>() {
				}.getType();

				return GsonUtils.getGson().fromJson(mapStr, type);
			} catch (Exception e) {
			}
		}
		return new HashMap<>();
	}

	/**
	 * ICSE counterpart of getGradeMap, read from its own key and written by setICSEGradeMap.
	 */
	public Map<String, Integer> getICSEGradeMap() {
		String mapStr = pref.getString("grade.ICSE.map", null);
		if (mapStr != null) {
			try {
				Type type = new TypeToken<Map<String, Integer>>() {
				}.getType();

				return GsonUtils.getGson().fromJson(mapStr, type);
			} catch (Exception e) {
			}
		}
		return new HashMap<>();
	}

	/**
	 * Gson turns the JSON object's string keys back into Integer keys here. For example
	 * {"3":"Grade 3"} decodes to a map from 3 to "Grade 3".
	 */
	public Map<Integer, String> getReverseGradeMap() {
		String mapStr = pref.getString("reverse.grade.map", null);
		if (mapStr != null) {
			try {
				Type type = new TypeToken<Map<Integer, String>>() {
				}.getType();

				return GsonUtils.getGson().fromJson(mapStr, type);
			} catch (Exception e) {
			}
		}
		return new HashMap<>();
	}

	public Map<Integer, String> getReverseICSEGradeMap() {
		String mapStr = pref.getString("reverse.grade.ICSE.map",
				null);
		if (mapStr != null) {
			try {
				Type type = new TypeToken<Map<Integer, String>>() {
				}.getType();

				return GsonUtils.getGson().fromJson(mapStr, type);
			} catch (Exception e) {
			}
		}
		return new HashMap<>();
	}

	/**
	 * The stored JSON is read and decoded twice, once for the null check and once for the lookup.
	 * A label not in the map yields -1 through getInt.
	 */
	public int getGradeId(String labelKey) {
		if (getGradeMap() != null)
			return getInt(getGradeMap().get(labelKey));
		return -1;
	}

	/**
	 * boardId is not used, so every board resolves through the CBSE grade map.
	 */
	public int getGradeId(String gradeTxt, int boardId) {
		return getCBSEGradeId(gradeTxt);
	}

	/**
	 * boardId is not used here either; the id is always looked up in the CBSE reverse map.
	 */
	public String getGrade(Integer gradeTxt, int boardId) {
		return getReverseCBSEGradeId(gradeTxt);
	}

	public int getCBSEGradeId(String labelKey) {
		if (getGradeMap() != null)
			return getInt(getGradeMap().get(labelKey));
		return -1;
	}

	/**
	 * Decodes the whole subject list on every call. If decoding fails, the stack trace is printed
	 * and the empty map stays, so the result is null. It is also null when subName is absent.
	 */
	public String getSubjectTypeFromMap(String subName) {
		String subjectTypeList = pref.getString("subject.list",null);
		Map<String,String> map = new HashMap<>();
		if (subjectTypeList != null) {
			try {
				map = GsonUtils.getGson().fromJson(subjectTypeList,
						new TypeToken<HashMap<String, String>>() {}.getType());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map.get(subName);
	}

	/**
	 * Reads the same "subject.list" key as getSubjectTypeFromMap; setSubjectListMap writes it.
	 */
	public Map<String,String> getSubjectListMap(){
		String mapStr = pref.getString("subject.list", null);
		if (mapStr != null) {
			try {
				Type type = new TypeToken<Map<String, Object>>() {}.getType();
				return GsonUtils.getGson().fromJson(mapStr, type);
			} catch (Exception e) {
			}
		}
		return new HashMap<>();
	}

	public void setSubjectListMap(String subjectListMap) {
		Editor prefsEditor = pref.edit();
		prefsEditor.putString("subject.list", subjectListMap);
		prefsEditor.commit();
	}

	/**
	 * Subject name to id map, stored as a JSON string by setSubjectIds and decoded on each read.
	 */
	public Map<String, Integer> getSubjectIds() {
		String mapStr = pref.getString("child.subject.ids", null);
		if (mapStr != null) {
			try {
				Type type = new TypeToken<Map<String, Integer>>() {
				}.getType();
				return GsonUtils.getGson().fromJson(mapStr, type);
			} catch (Exception e) {
			}
		}
		return new HashMap<>();
	}

	public void setSubjectIds(String subjectIds) {
		Editor prefsEditor = pref.edit();
		prefsEditor.putString("child.subject.ids", subjectIds);
		prefsEditor.commit();
	}

	/**
	 * Returns null when the id is not in the ICSE reverse map, because Map.get returns null for a
	 * missing key.
	 */
	public String getReverseICSEGradeId(Integer gradeId) {
		if (getReverseICSEGradeMap() != null)
			return getReverseICSEGradeMap().get(gradeId);
		return null;
	}

	public String getReverseCBSEGradeId(Integer gradeId) {
		if (getReverseGradeMap() != null)
			return getReverseGradeMap().get(gradeId);
		return null;
	}

	/**
	 * The label is looked up in the ICSE map and falls back to -1 when it is missing.
	 */
	public int getICSEGradeId(String labelKey) {
		if (getGradeMap() != null)
			return getInt(getICSEGradeMap().get(labelKey));
		return -1;
	}

	/**
	 * Turns a missing map entry into the -1 sentinel that the grade-id getters return. Because of
	 * this, a stored value of -1 looks the same as no entry.
	 */
	private int getInt(Integer val) {
		if (val == null)
			return -1;
		return val;
	}

	/**
	 * The first commit has to happen before getGradeMap runs, because the reverse map is built by
	 * reading the new value back from storage. Example: {"Grade 1":1,"Grade 2":2} is saved, then
	 * {"1":"Grade 1","2":"Grade 2"} is saved under "reverse.grade.map". Invalid JSON reads back as
	 * empty, so the reverse map is stored as {}.
	 */
	public void setGradeMap(String gradeMap) {
		Editor prefsEditor = pref.edit();
		prefsEditor.putString("grade.map", gradeMap);
		prefsEditor.commit();

		// reverse and put the reversed map.
		Map<Integer, String> reverseMap = reverseMap(getGradeMap());
		String reverseGradeMapStr = GsonUtils.getGson().toJson(reverseMap);
		prefsEditor.putString("reverse.grade.map",
				reverseGradeMapStr);
		prefsEditor.commit();
	}

	/**
	 * Swaps keys and values. When two labels share an id, only one survives, and which one depends
	 * on HashMap iteration order. Example: {"A":5,"B":5} gives a single entry for 5. A null input
	 * returns null.
	 */
	private Map<Integer, String> reverseMap(Map<String, Integer> map) {
		if (map != null) {
			Map<Integer, String> reverseMap = new HashMap<>();
			for (Entry<String, Integer> entry : map.entrySet()) {
				reverseMap.put(entry.getValue(), entry.getKey());
			}
			return reverseMap;
		}
		return null;
	}

	/**
	 * Works the same way as setGradeMap, but on the ICSE keys: commit the map, read it back,
	 * invert it, then commit the reverse map with the same editor.
	 */
	public void setICSEGradeMap(String gradeMap) {
		Editor prefsEditor = pref.edit();
		prefsEditor.putString("grade.ICSE.map", gradeMap);
		prefsEditor.commit();

		// reverse and put the reversed map.
		Map<Integer, String> reverseMap = reverseMap(getICSEGradeMap());
		String reverseGradeMapStr = GsonUtils.getGson().toJson(reverseMap);
		prefsEditor.putString("reverse.grade.ICSE.map",
				reverseGradeMapStr);
		prefsEditor.commit();
	}

	/**
	 * Removes every key in this preferences file. The static school-details fields and the cached
	 * instance stay as they are.
	 */
	public void clearAll() {
		Editor edit = pref.edit();
		edit.clear();
		edit.commit();
	}

	public void setSessionToken(String token) {
		Editor edit = pref.edit();
		edit.putString("sessionToken", token);
		edit.commit();
	}

	public String getSessionToken() {
		return pref.getString("sessionToken", null);
	}

	public void setCurrentParentId(String parentId) {
		Editor edit = pref.edit();
		edit.putString("parentId", parentId);
		edit.commit();
	}

	public String getCurrentParentId() {
		return pref.getString("parentId", null);
	}

	/**
	 * Stores the current wall-clock time in epoch milliseconds.
	 */
	public void setLastAppStatusCheckTime() {
		Editor edit = pref.edit();
		edit.putLong("app.status.check.time",
				System.currentTimeMillis());
		edit.commit();
	}

	/**
	 * A result of 0 means the time was never recorded.
	 */
	public long getLastAppStatusCheckTime() {
		return pref.getLong("app.status.check.time", 0);
	}

	public void setChildId(String childId) {
		Editor edit = pref.edit();
		edit.putString("childId", childId);
		edit.commit();
	}

	public String getChildId() {
		return pref.getString("childId", null);
	}

	public void setCurrentChildId(String currentChildId) {
		Editor edit = pref.edit();
		edit.putString("selected.childId", currentChildId);
		edit.commit();
	}

	public String getCurrentChildId() {
		return pref.getString("selected.childId", null);
	}

	public void setToken(String token) {
		Editor edit = pref.edit();
		edit.putString("Token", token);
		edit.commit();
	}

	/**
	 * Reads a different key from getSessionToken ("Token" rather than "sessionToken"), and returns
	 * "" instead of null when the key is absent.
	 */
	public String getToken() {
		return pref.getString("Token", "");
	}

	public void setChildGradeId(int gradeId) {
		Editor edit = pref.edit();
		edit.putInt("child.gradeid", gradeId);
		edit.commit();
	}

	/**
	 * -1 is the "no grade" value, and clearParentLoginSession writes it back as well.
	 */
	public int getChildGradeId() {
		return pref.getInt("child.gradeid", -1);
	}

	public void setSelectedQuizMode(int mode) {
		Editor edit = pref.edit();
		edit.putInt("selected.type", mode);
		edit.commit();
	}
	public void setDisplayPaymentHeader(int i) {
		Editor edit = pref.edit();
		edit.putInt("Payment.Header", i);
		edit.commit();
	}
	public int getDisplayPaymentHeader() {
		// When nothing has been stored, this returns 1.
		return pref.getInt("Payment.Header", 1);
	}
	public void setDisplayPaymentText(String text) {
		Editor edit = pref.edit();
		edit.putString("display.payment.text", text);
		edit.commit();
	}
	public String getDisplayPaymentText() {
		return pref.getString("display.payment.text", "");
	}

	public int getSelectedQuizMode() {
		return pref.getInt("selected.type", -1);
	}

	public void setParentLogout(boolean parentLogout) {
		Editor edit = pref.edit();
		edit.putBoolean("parent.logout", parentLogout);
		edit.commit();
	}

	public boolean isParentLogout() {
		// Defaults to true, so a fresh install counts as logged out.
		return pref.getBoolean("parent.logout", true);
	}

	public void setLastLoginEmail(String email) {
		Editor edit = pref.edit();
		edit.putString("parent.email.last", email);
		edit.commit();
	}

	public String getLastLoginEmail() {
		return pref.getString("parent.email.last", null);
	}

	public void setCurrentParentEmail(String email) {
		Editor edit = pref.edit();

		edit.putString("parent.email.current", email);

		edit.commit();
	}

	public String getCurrentParentEmail() {
		return pref.getString("parent.email.current", null);
	}

	public void setCurrentParentname(String parentName) {
		Editor edit = pref.edit();
		edit.putString("parent.display.current", parentName);
		edit.commit();
	}

	public String getCurrentParentname() {
		return pref.getString("parent.display.current", "");
	}

	public void setNotificationRequestName(String requestname) {
		Editor edit = pref.edit();
		edit.putString("notification.request.name", requestname);
		edit.commit();
	}

	public String getNotificationRequestName() {
		return pref.getString("notification.request.name", "");
	}

	public void setCurrentParentPin(String pin) {
		Editor edit = pref.edit();
		edit.putString("parent.pin.current", pin);
		edit.commit();
	}

	public String getCurrentParentPin() {
		return pref.getString("parent.pin.current", null);
	}

	public void setCurrentChildrenDetails(String childrenDetails) {
		Editor edit = pref.edit();
		edit.putString("children.json.arr.details", childrenDetails);
		edit.commit();
	}

	public String getCurrentChildrenDetails() {
		return pref.getString("children.json.arr.details", null);

	}

	public void setMaxCouponCode(String couponCode) {
		Editor editor = pref.edit();
		editor.putString("coupon.code", couponCode);
		editor.commit();

	}

	public void setPreStatus(int couponCode) {
		Editor editor = pref.edit();
		editor.putInt("pre.status", couponCode);
		editor.commit();

	}

	public int getPreStatus() {
		return pref.getInt("pre.status", -1);
	}

	public void setPostStatus(int status) {
		Editor editor = pref.edit();
		editor.putInt("post.status", status);
		editor.commit();

	}

	public int getPostStatus() {
		return pref.getInt("post.status", -1);
	}

	public void setSegmentStatus(int status) {
		Editor editor = pref.edit();
		editor.putInt("segment.status", status);
		editor.commit();

	}

	public int getSegmentStatus() {
		return pref.getInt("segment.status", -1);
	}

	public void setMicroMaxCouponCode(String couponCode) {
		Editor editor = pref.edit();
		editor.putString("micro.coupon.code", couponCode);
		editor.commit();
	}

	public String getMaxCouponCode() {
		return pref.getString("coupon.code", null);
	}

	public String getMicroMaxCouponCode() {
		return pref.getString("micro.coupon.code", null);
	}

	public void setQId(int Qid) {
		Editor editor = pref.edit();
		editor.putInt("coupon.qId", Qid);
		editor.commit();

	}

	public int getQId() {
		return pref.getInt("coupon.qId", 0);
	}

	public void setDeepLinkSkillId(int skillId) {
		Editor editor = pref.edit();
		editor.putInt("deeplink.skillid", skillId);
		editor.commit();
	}

	public int getDeepLinkSkillId() {
		return pref.getInt("deeplink.skillid", 0);
	}

	public void setUpgradeMembershipStatus(boolean status) {
		Editor editor = pref.edit();
		editor.putBoolean("status.mem", status);
		editor.commit();
	}

	public boolean getUpgradeMembershipStatus() {
		return pref.getBoolean("status.mem", false);
	}

	public int getSelectedChildPosition() {
		return pref.getInt("children.selected.pos", 0);
	}

	public void setSelectedChildPosition(int selectedChildPosition) {
		Editor edit = pref.edit();
		edit.putInt("children.selected.pos",
				selectedChildPosition);
		edit.commit();
	}

	public void setCurrentChildgender(String gender) {
		Editor edit = pref.edit();
		edit.putString("children.current.gender", gender);
		edit.commit();
	}

	public String getCurrentChildGender() {
		return pref.getString("children.current.gender", null);
	}

	public void setCurrentLoginType(String loginType) {
		Editor edit = pref.edit();
		edit.putString("current.login.type", loginType);
		edit.commit();
	}

	public String getCurrentLoginType() {
		return pref.getString("current.login.type", null);
	}

	/**
	 * These synchronized methods lock on the instance, while the field they guard is static and
	 * shared by all instances.
	 */
	public synchronized void setSchoolDetailsJsonArrStr(
			String schoolDetailsJsonArr) {
		StorageManager.schoolDetailsJsonArr = schoolDetailsJsonArr;
	}

	public synchronized String getSchoolDetailsJsonArrStr() {
		return StorageManager.schoolDetailsJsonArr;
	}

	/**
	 * Overwrites any earlier entry for the same board id.
	 */
	public synchronized void setSchoolDetailsJsonArrStr(int boardId,
			String schoolDetailsJsonArr) {
		StorageManager.boardToCitySchoolMap.put(boardId,
				schoolDetailsJsonArr);
	}

	/**
	 * Returns null for a board id that was never stored.
	 */
	public synchronized String getSchoolDetailsJsonArrStr(int boardId) {
		return StorageManager.boardToCitySchoolMap.get(boardId);
	}

	/**
	 * The key is the prefix, the topic id, "_" and the notification id; topic "7" with
	 * notification "42" gives "notification.json7_42". Keys stay distinct only if topic ids
	 * contain no underscore.
	 */
	public void storeNotificationJson(String topicId, String notificationId,
			String notificationDetailsJson) {
		Editor edit = pref.edit();
		edit.putString("notification.json" + topicId + "_"
				+ notificationId, notificationDetailsJson);
		edit.commit();
	}

	public String getNotificationJson(String topicId, String notificationId) {
		return pref.getString("notification.json" + topicId
				+ "_" + notificationId, null);
	}

	/**
	 * The Boolean is unboxed when passed to putBoolean, so a null value throws
	 * NullPointerException.
	 */
	public void setIsNotificationOpened(String topicId, String notificationId,
			Boolean isOpened) {
		Editor edit = pref.edit();
		edit.putBoolean(
				"notification.isopened" + topicId + "_"
						+ notificationId, isOpened);
		edit.commit();
	}

	/**
	 * Uses the same key scheme as storeNotificationJson, with its own prefix. An unknown pair
	 * reads as not opened.
	 */
	public boolean isNotificationOpened(String topicId, String notificationId) {
		return pref.getBoolean("notification.isopened"
				+ topicId + "_" + notificationId, false);
	}

	/**
	 * One flag per screen name, with the name added after "coach.isshown.".
	 */
	public void setIsCoachScreenShown(String screen, boolean shown) {
		Editor edit = pref.edit();
		edit.putBoolean("coach.isshown." + screen, shown);
		edit.commit();
	}

	public boolean isCoachScreenShown(String screen) {
		return pref.getBoolean("coach.isshown." + screen,
				false);
	}

	/**
	 * The literal text "null" is stored as "". A null argument throws NullPointerException because
	 * equals is called on it.
	 */
	public void setParentMobileNumber(String mobileNumber) {
		Editor edit = pref.edit();
		edit.putString("parent.mobile.no", mobileNumber.equals("null")?"":mobileNumber);
		edit.commit();
	}

	public String getParentMobileNumber() {
		return pref.getString("parent.mobile.no", "");
	}

	public void setGCMToken(String token) {
		Editor edit = pref.edit();
		edit.putString("gcm.token", token);
		edit.commit();
	}

	public String getGCMToken() {
		return pref.getString("gcm.token", "");
	}

	public void setSignedUpEmail(String email) {
		Editor edit = pref.edit();
		edit.putString("signed.temp.email", email);
		edit.commit();
	}

	/**
	 * getProductPrice reads back this same "product.price" + productId key and returns "" when it
	 * is absent.
	 */
	public void storeProductDetails(String productId, String productJson) {
		Editor edit = pref.edit();
		edit.putString("product.price" + productId, productJson);
		edit.commit();
	}

	public String getProductPrice(String productId) {
		return pref.getString("product.price" + productId, "");
	}

	/**
	 * The id is added directly after "sound.mute" with no separator. An id that was never set
	 * counts as not muted.
	 */
	public void setIsMute(String mute, boolean isMute) {
		Editor edit = pref.edit();
		edit.putBoolean("sound.mute" + mute, isMute);
		edit.commit();
	}

	public boolean isMute(String id) {
		return pref.getBoolean("sound.mute" + id, false);
	}

	public void setIsPhotoEditAllowed(String id, boolean isAllowed) {
		Editor edit = pref.edit();
		edit.putBoolean("profile.edit" + id, isAllowed);
		edit.commit();
	}

	/**
	 * Defaults to true, so editing is allowed until it is turned off for that id.
	 */
	public boolean isPhotoEditAllowed(String id) {
		return pref.getBoolean("profile.edit" + id, true);
	}

	public String getSignedUpEmail() {
		return pref.getString("signed.temp.email", "");
	}

	/**
	 * Each setter commits on its own, so this is five separate writes and not one transaction.
	 * Android treats putString with null as removing the key, so the email and PIN getters go back
	 * to returning null. Position 0 and grade -1 match the defaults of their getters.
	 */
	public void clearParentLoginSession() {
		setCurrentParentEmail(null);
		setCurrentParentPin(null);
		setSelectedChildPosition(0);
		setSignedUpEmail("");
		setChildGradeId(-1);
	}

	/**
	 * Writes each sign-up back-press value with "" or -1, which equal their getters' defaults, so
	 * later reads look as if nothing was stored. The mobile number passes its "null" check
	 * unchanged as "".
	 */
	public void clearParentSignUpSessionData() {
		setCurrentParent("");
		setPasscodeOnBackPressed("");
		setSignUpEmail("");
		setParentMobileNumber("");
		setGradeOnBackPressed(-1);
		setBoardOnBackPressed(-1);
		setChildNameOnBackPressed("");
		setGenderOnBackPressed("");
	}

	/**
	 * Removes only the gender key, because putString with null removes it.
	 */
	public void clearChildLoginSession() {
		setCurrentChildgender(null);
	}

	public void setCurrentParent(String parentName) {
		Editor edit = pref.edit();
		edit.putString("parent.who.current", parentName);
		edit.commit();
	}

	public String getCurrentParent() {
		return pref.getString("parent.who.current", "");
	}

	public void setPasscodeOnBackPressed(String pin) {
		Editor edit = pref.edit();
		edit.putString("parent.passcodeOnBackPressed.current", pin);
		edit.commit();
	}

	public String getPasscodeOnBackPressed() {
		return pref.getString("parent.passcodeOnBackPressed.current", "");
	}

	public void setSetupMode(String setup) {
		Editor edit = pref.edit();
		edit.putString("parent.setup.mode", setup);
		edit.commit();
	}

	/**
	 * When no mode has been stored, this returns "NORMAL".
	 */
	public String getSetupMode() {
		return pref.getString("parent.setup.mode", "NORMAL");
	}

	public void setSignUpEmail(String email) {
		Editor edit = pref.edit();
		edit.putString("parent.signUpOnBackPressed.current", email);
		edit.commit();
	}

	public String getSignUpEmail() {
		return pref.getString("parent.signUpOnBackPressed.current", "");
	}

	public void setLoginMode(String mode) {
		Editor edit = pref.edit();
		edit.putString("parent.signUpModeOnBackPressed.current", mode);
		edit.commit();
	}

	public String getLoginMode() {
		return pref.getString("parent.signUpModeOnBackPressed.current", "");
	}

	public void setIsLoginMode(boolean isLoginMode) {
		Editor edit = pref.edit();
		edit.putBoolean("login.mode", isLoginMode);
		edit.commit();
	}

	public boolean isLoginMode() {
		// Defaults to true when the flag has never been written.
		return pref.getBoolean("login.mode", true);
	}



	public void setIsPaymentDone(boolean isPaymentDone) {
		Editor edit = pref.edit();
		edit.putBoolean("payment.done", isPaymentDone);
		edit.commit();
	}

	public boolean isPaymentDone() {
		return pref.getBoolean("payment.done", false);
	}



	public void setGradeOnBackPressed(int grade) {
		Editor edit = pref.edit();
		edit.putInt("parent.gradeOnBackPressed.current", grade);
		edit.commit();
	}



	public void setBoardId(int boardId) {
		Editor edit = pref.edit();
		edit.putInt("parent.board", boardId);
		edit.commit();
	}
	/**
	 * -1 means no board has been stored.
	 */
	public int getBoardID(){
		return pref.getInt("parent.board", -1);
	}



	public void setCityOnBackPressed(int city) {
		Editor edit = pref.edit();
		edit.putInt("parent.cityOnBackPressed.current", city);
		edit.commit();
	}

	public int getCityOnBackPressed() {
		return pref.getInt("parent.cityOnBackPressed.current", -1);
	}

	
	public void setSchoolOnBackPressed(int school) {
		Editor edit = pref.edit();
		edit.putInt("parent.schoolOnBackPressed.current", school);
		edit.commit();
	}

	public int getSchoolOnBackPressed() {
		return pref.getInt("parent.schoolOnBackPressed.current", -1);
	}
	public void setIsOfferDiscount(boolean offer) {

		Editor edit = pref.edit();
		edit.putBoolean("offer.discount", offer);
		edit.commit();

	}

	public boolean isOfferDiscount() {
		return pref.getBoolean("offer.discount", false);
	}
	public int getGradeOnBackPressed() {
		return pref.getInt("parent.gradeOnBackPressed.current", -1);
	}


	public void setOfferCount(int offerCount){
		Editor edit = pref.edit();
		edit.putInt("offer.count", offerCount);
		edit.commit();
	}
	public int getOfferCount(){
		return pref.getInt("offer.count", 0);
	}
	public void setNotificationCount(int count){
		Editor edit = pref.edit();
		edit.putInt("notification.count", count);
		edit.commit();
	}
	public int getNotificationCount(){
		return pref.getInt("notification.count", 0);
	}

	public void setBoardOnBackPressed(int board) {
		Editor edit = pref.edit();
		edit.putInt("parent.boardOnBackPressed.current", board);
		edit.commit();
	}

	public int getBoardOnBackPressed() {
		return pref.getInt("parent.boardOnBackPressed.current", -1);
	}



	public void setChildNameOnBackPressed(String name) {
		Editor edit = pref.edit();
		edit.putString("parent.childNameOnBackPressed.current", name);
		edit.commit();
	}

	public String getChildNameOnBackPressed() {
		return pref.getString("parent.childNameOnBackPressed.current", "");
	}

	public void setCityNameOnBackPressed(String name) {
		Editor edit = pref.edit();
		edit.putString("parent.cityNameOnBackPressed.current", name);
		edit.commit();
	}

	public String getCityNameOnBackPressed() {
		return pref.getString("parent.cityNameOnBackPressed.current", "");
	}


	public void setSchoolNameOnBackPressed(String schoolName) {
		Editor edit = pref.edit();
		edit.putString("parent.schoolNameOnBackPressed.current", schoolName);
		edit.commit();
	}

	public String getSchoolNameOnBackPressed() {
		return pref.getString("parent.schoolNameOnBackPressed.current", "");
	}

	public void setGenderOnBackPressed(String gender) {
		Editor edit = pref.edit();
		edit.putString("parent.genderOnBackPressed.current", gender);
		edit.commit();
	}

	public String getGenderOnBackPressed() {
		return pref.getString("parent.genderOnBackPressed.current", "");
	}

	public void setSoundPlayed(boolean soundPlayed) {
		Editor edit = pref.edit();
		edit.putBoolean("parent.soundPlayed.current", soundPlayed);
		edit.commit();
	}

	public boolean getSoundPlayed() {
		return pref.getBoolean("parent.soundPlayed.current", false);
	}



	public void setCitySchoolDetails(String citySchoolDetails) {
		Editor edit = pref.edit();
		edit.putString("parent.setCitySchoolDetails.current", citySchoolDetails);
		edit.commit();
	}

	public String getCitySchoolDetails() {
		return pref.getString("parent.setCitySchoolDetails.current", "");
	}

	public void setLoginTextAfterSignUp(String loginText) {
		Editor edit = pref.edit();
		edit.putString("parent.setLoginTextAfterSignUp.current", loginText);
		edit.commit();
	}

	public String getLoginTextAfterSignUp() {
		return pref.getString("parent.setLoginTextAfterSignUp.current", "");
	}
	public void setShareMode(String shareMode) {
		Editor edit = pref.edit();
		edit.putString("shareMode", shareMode);
		edit.commit();
	}
	public String getShareMode() {
		return pref.getString("shareMode", "");
	}
	public void setAppClosed(boolean appClosed) {
		Editor edit = pref.edit();
		edit.putBoolean("app.closed", appClosed);
		edit.commit();
	}

	public boolean wasAppClosed() {
		return pref.getBoolean("app.closed", false);
	}

	public void setFbUserName(String fbUserName) {
		Editor edit = pref.edit();
		edit.putString("parent.fb.username", fbUserName);
		edit.commit();
	}

	public void setFbId(String fbId) {
		Editor edit = pref.edit();
		edit.putString("parent.fb.id", fbId);
		edit.commit();
	}

	public void setFbProfilePicUri(String fbProfilePicUri) {
		Editor edit = pref.edit();
		edit.putString("parent.fb.profile.pic.uri", fbProfilePicUri);
		edit.commit();
	}

	public void setIsSocial(boolean isSocial) {
		Editor edit = pref.edit();
		edit.putBoolean("isSocial", isSocial);
		edit.commit();
	}

	public boolean isSocial() {
		return  pref.getBoolean("isSocial", false);
	}

	/**
	 * Writes the same "showDialog" key as setShowDialog, so showProgressDialog and showDialog
	 * always return the same value.
	 */
	public void setProgressDialog(boolean showDialog) {
		Editor edit = pref.edit();
		edit.putBoolean("showDialog", showDialog);
		edit.commit();
	}
	public boolean showProgressDialog() {
		return pref.getBoolean("showDialog", true);
	}

	public void setShowDialog(boolean showDialog) {
		Editor edit = pref.edit();
		edit.putBoolean("showDialog", showDialog);
		edit.commit();
	}
	/**
	 * Defaults to true, as showProgressDialog does, because both read one key.
	 */
	public boolean showDialog() {
		return pref.getBoolean("showDialog", true);
	}

	/**
	 * Reads the count and writes it back plus one, so 0 becomes 1 and then 2. Two calls running at
	 * the same time can both store the same number.
	 */
	public void setParentLoginCount(){
		// Increase the parent login counter.
        int loginCountFromSP = getParentLoginCount();
        loginCountFromSP++;

        // Put the count in Shared Preferences.
        Editor edit = pref.edit();
        edit.putInt("parent.login.count", loginCountFromSP);
        edit.commit();
	}

    public void resetParentLoginCount() {
        Editor edit = pref.edit();
        edit.putInt("parent.login.count", 0);
        edit.commit();
    }

	/**
	 * apply() updates the in-memory preferences at once and writes to disk in the background, so
	 * getLoginType in the same process sees the new value immediately.
	 */
	public void setLoginType(String loginType){
		Editor editor = pref.edit();
		editor.putString("login.type", loginType);
		editor.apply();
	}
	/**
	 * Also uses apply() rather than commit(). getSESubjectId returns 0 until a value is set.
	 */
	public void setSESubjectId(int subId){
		Editor editor = pref.edit();
		editor.putInt("SE.subject.id", subId);
		editor.apply();
	}
	public int getSESubjectId(){
		return pref.getInt("SE.subject.id", 0);
	}

	public String getLoginType(){
		return pref.getString("login.type", "");
	}
	public int getParentLoginCount(){
        return pref.getInt("parent.login.count", 0);
	}

	public boolean isOTPSuccess() {
		return pref.getBoolean("OTP.Verify", false);
	}

	public void setOTPSuccess(boolean status){
		Editor edit = pref.edit();
		edit.putBoolean("OTP.Verify", status);
		edit.commit();
	}

	/**
	 * Returns 0 when no version has been stored.
	 */
	public int getCarnegieDictionaryVersion() {
		return pref.getInt("carnegie.dictionary.version",
				0);
	}

	public void setCarnegieDictionaryVersion(int version) {
		Editor edit = pref.edit();
		edit.putInt("carnegie.dictionary.version", version);
		edit.commit();
	}
}
