/*
 * Shared lookup tables and helpers for the app: enums that map server strings or ids to drawable,
 * color and string resources, a theme color getter, and readers that rebuild the current children
 * list from the JSON string held by StorageManager. The child lookups all go through
 * getChildDetail(Context), which reads the stored JSON and parses it with CommonParser on each
 * call, so nothing is cached between calls. Most enum lookups compare case-insensitively and fall
 * back to a default constant instead of failing.
 */
package com.evvalor.playablo.data;

import android.content.Context;

import com.evvalor.playablo.R;
import com.evvalor.playablo.parser.CommonParser;
import com.cyterix.decider.base.config.StorageManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class CommonData {
	/**
	 * Returns the green theme color for every caller; nothing but the null check depends on the
	 * context, and a null context yields 0.
	 */
	public static int getCardColorForSelectedQuizType(Context context){
		if(context!=null)return context.getResources().getColor(R.color.app_theme_color_green);
		else return 0;
	}
	
	/**
	 * Static, so one map is shared by every caller for the life of the process; no method in this
	 * class reads or writes it.
	 */
	public static HashMap<String, String> mapTemporaryUnlockedLevels=new HashMap<String, String>(); 
	
	/**
	 * Re-reads and re-parses all stored children and returns the first one whose id equals
	 * childId, or null when the list is null or nothing matches.
	 */
	public static ChildDetail getChildDetail(Context context, String childId){
		ArrayList<ChildDetail> children=getChildDetail(context);
		if(children!=null){
			for(ChildDetail data:children){
				if(data.getChildId().equals(childId))return data;
			}
		}
		return null;
	}
	
	/**
	 * Same scan as the id lookup but keyed on the uuid; a null uuId never matches, because
	 * equals(null) is false.
	 */
	public static ChildDetail getChildDetailByUUID(Context context, String uuId){
		ArrayList<ChildDetail> children=getChildDetail(context);
		if(children!=null){
			for(ChildDetail data:children){
				if(data.getUuid().equals(uuId))return data;
			}
		}
		return null;
	}
	
	public static ArrayList<ChildDetail> getChildDetail(Context context){
		ArrayList<ChildDetail> childList = null;
		JSONArray children = null;
        // Any exception while reading or parsing the stored string makes the method return null
        // rather than an empty list, so callers must null-check.
        try {
        	children=new JSONArray(StorageManager.getInstance(context).getCurrentChildrenDetails());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        CommonParser parser = new CommonParser(context);
        childList = parser.parseChildDetails(context, children);
		return childList;
	}
	
	/**
	 * Repeats the read-and-parse of getChildDetail(Context) and then picks by index.
	 */
	public static ChildDetail getChildDetail(Context context, int position){
		ArrayList<ChildDetail> childList = null;
		JSONArray children = null;
        try {
        	children=new JSONArray(StorageManager.getInstance(context).getCurrentChildrenDetails());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        CommonParser parser = new CommonParser(context);
        childList = parser.parseChildDetails(context, children);
        // A position at or past the end gives null; for example, position 2 on a two-child list
        // returns null.
        if(childList.size()<=position)return null;
        	else return childList.get(position);
	}

	/**
	 * The same profile drawable is used for both genders, so the gender only picks the constant.
	 */
	public enum GENDER{
		MALE("m", R.drawable.icon_profile_img),FEMALE("f", R.drawable.icon_profile_img);
		
		private String gender;
		private int drawable;
		private GENDER(String gender, int drawable){
			this.gender=gender;
			this.drawable=drawable;
		}
		
		/**
		 * Compares against "m" or "f" ignoring case; any other value, including null, falls back
		 * to MALE.
		 */
		public static GENDER getGender(String genderValue){
			for(GENDER gender:GENDER.values()){
				if(gender.gender.equalsIgnoreCase(genderValue))return gender;
			}
			return MALE;
		}

		public int getDrawable() {
			return drawable;
		}
		
	}
	
	/**
	 * The first string in each constant is the key matched by getSubject, followed by tab icon,
	 * overlay, big icon, dark icon and text color resources. MATHS and MATHEMATICS share every
	 * resource, so either server spelling shows the same art.
	 */
	public enum SUBJECTDATA{
		MATHS("maths",R.drawable.icon_subject_tab_math,R.drawable.img_topic_overlay_maths,R.drawable.img_subject_white_full_maths,R.drawable.icon_subject_tab_math_dark,R.color.app_theme_bg_color),
		MATHEMATICS("mathematics",R.drawable.icon_subject_tab_math,R.drawable.img_topic_overlay_maths,R.drawable.img_subject_white_full_maths,R.drawable.icon_subject_tab_math_dark,R.color.app_theme_bg_color),
		ENGLISH("english_icon",R.drawable.icon_subject_tab_english,R.drawable.img_topic_overlay_english,R.drawable.img_subject_white_full_english,R.drawable.icon_subject_tab_english_dark,R.color.secondaryColor),
		SPOKENENGLISH("communicative english_icon",R.drawable.icon_small_log_spokenenglish,R.drawable.img_topic_overlay_english,R.drawable.img_subject_white_full_english,R.drawable.icon_small_spokenenglish,R.color.secondaryColor),
		SOCIAL("sst",R.drawable.icon_subject_tab_social,R.drawable.img_topic_overlay_sst,R.drawable.img_subject_white_full_sst,R.drawable.icon_subject_tab_math_dark,R.color.app_text_color_red),
		SCIENCE("science",R.drawable.icon_subject_tab_science, R.drawable.img_topic_overlay_science,R.drawable.img_subject_white_full_science,R.drawable.icon_subject_tab_math_dark,R.color.app_text_color_red);

		private int drawable;

		private int subjectOverlayDrawable,bigIcon,drawableDark,textColor;
		private String subject;
		private SUBJECTDATA(String subject, int drawable,int subjectOverlayDrawable,int bigIcon,int drawableDark,int textColor){
			this.subject=subject;
			this.drawable=drawable;
			this.subjectOverlayDrawable=subjectOverlayDrawable;
			this.bigIcon=bigIcon;
			this.drawableDark=drawableDark;
			this.textColor=textColor;
		}
		
		public int getTextColor(){
			return textColor;
		}
		
		/**
		 * Matches the key ignoring case in declaration order; for example, "SST" gives SOCIAL and
		 * "history" falls back to SCIENCE.
		 */
		public static SUBJECTDATA getSubject(String subjectName){
			for(SUBJECTDATA data:SUBJECTDATA.values()){
				if(data.subject.equalsIgnoreCase(subjectName))return data;
			}
			return SCIENCE;
		}
		
		/**
		 * Same match, but when toReturnNull is true an unknown name such as "history" gives null
		 * instead of SCIENCE, so callers can detect it.
		 */
		public static SUBJECTDATA getSubject(String subjectName,boolean toReturnNull){
			for(SUBJECTDATA data:SUBJECTDATA.values()){
				if(data.subject.equalsIgnoreCase(subjectName))return data;
			}
			return toReturnNull?null:SCIENCE;
		}
		public int getDrawable() {
			return drawable;
		}
		
		public String getSubject(){
			return subject;
		}
		public int getDrawableDark(){
			return drawableDark;
		}
		public int getSubjectOverlayDrawable() {
			return subjectOverlayDrawable;
		}
		
		public int getBigIcon(){
			return bigIcon;
		}
	}
	
	/**
	 * CHILD is keyed by the string "mail", so a login value of "mail" maps to CHILD and anything
	 * else to PARENT.
	 */
	public enum LOGIN_TYPE{
		PARENT("parent"),CHILD("mail");
		
		private String loginType;
		private LOGIN_TYPE(String loginType){
			this.loginType=loginType;
		}
		
		public static LOGIN_TYPE getLoginType(String login){
			for(LOGIN_TYPE type:LOGIN_TYPE.values()){
				if(type.loginType.equalsIgnoreCase(login))return type;
			}			
			return PARENT;
		}

		public String getLogin() {
			return loginType;
		}
	}

	/**
	 * Each constant carries an upper-case string returned by getString.
	 */
	public enum DIVISION_FILTER{
		ACROSS_APP("APP"),CITY("CITY"),SCHOOL("SCHOOL");

		private String text;
		private DIVISION_FILTER(String text){
			this.text=text;
		}

		public String getString() {
			return text;
		}
	}

	/**
	 * Every type other than PRACTICE, including PRE and POST, is reported as "TimeTrial".
	 */
	public static String getGAQuizModeCategory(QuizModeType type) {
		return type == QuizModeType.PRACTICE ? "PracticeMode" : "TimeTrial";
	}

	/**
	 * Each mode has a numeric id, a string resource for its label and a short text identifier;
	 * both getType overloads search these values.
	 */
	public enum QuizModeType{
		PRACTICE(2, R.string.practice,"practice"), TIME_TRIAL(1, R.string.time_trial,"time"), PRE(5, R.string.pre,"pre"), POST(6, R.string.post,"post");

		private int id, stringId;
		private String strIdentifier;
		private QuizModeType(int id, int stringId, String strIdentifier){
			this.id=id;
			this.stringId=stringId;
			this.strIdentifier=strIdentifier;
		}

		public int getId() {
			return id;
		}

		public int getStringId() {
			return stringId;
		}

		public String getStrIdentifier() {
			return strIdentifier;
		}

		/**
		 * An id with no matching constant, such as 3, falls back to PRACTICE.
		 */
		public static QuizModeType getType(int typeId){
			for(QuizModeType type:QuizModeType.values()){
				if(type.id==typeId)return type;
			}
			return PRACTICE;
		}
		/*1 - time trial
2 - practice
5 - pre-test
6 - post test*/

		public static QuizModeType getType(String identifier){
			// Matches the text identifier ignoring case, so "TIME" gives TIME_TRIAL; unknown or
			// null identifiers give PRACTICE.
			for(QuizModeType type:QuizModeType.values()){
				if(type.strIdentifier.equalsIgnoreCase(identifier))return type;
			}
			return PRACTICE;
		}
	}

}
