/*
 * Shows a child's progress report for one subject at a time, picked from a spinner and filtered
 * across the app, by city or by school. Creating the view loads the child and sets the filter,
 * then starts GetSubjectReport, which fetches every subject with its topics and skills and fills
 * arrSubjectsData and mapTopics. Its onPostExecute fills the spinner and starts GetCESubjectReport
 * for each subject typed "SE". That task then starts GetCESkillSubjectReport, and together they
 * append one subject row and its skill rows to arrayCE. filterBySubject shows either the CE grid
 * or the topic/skill grid in one RecyclerView. The background tasks read selectedFilter, so
 * changing the radio filter refetches everything.
 */
package com.evvalor.playablo.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.adapter.AdapterCommunicativeSubjectReport;
import com.evvalor.playablo.adapter.AdapterParentSubjectReport;
import com.evvalor.playablo.customviews.spinner.PBSpinner;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.SubjectReportSkillData;
import com.evvalor.playablo.data.SubjectReportTopicData;
import com.evvalor.playablo.views.CustomDialog;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentParentSubjectReport extends BaseFragment {

    /**
     * Every skill parsed in the latest fetch, across all subjects; parseSkillsJson adds to it, and
     * a successful response clears it first.
     */
    private ArrayList<SubjectReportSkillData> arrSkillData = new ArrayList<>();
    /**
     * Rows for "SE" subjects: one "subject" row followed by its "skill" rows; background tasks
     * lock on the list itself whenever they add to it.
     */
    private ArrayList<SubjectReportCommunicativeEnglish> arrayCE = new ArrayList<SubjectReportCommunicativeEnglish>();
    /**
     * Topic lists keyed by subject name, read by displayAdapter for the subject chosen in the
     * spinner.
     */
    private HashMap<String,ArrayList<SubjectReportTopicData>> mapTopics = new HashMap<String, ArrayList<SubjectReportTopicData>>();
    /**
     * Subject names in server order; a spinner position is an index into this array.
     */
    private String[] arrSubjectsData;

    private RecyclerView ceRecyclerView;

    private TextView tvStudentName;
    private TextView tvFilterType;
    private LinearLayout nameContainer;
    private RadioGroup radioFilterLevel;
    /**
     * Looked up after bindAdapter starts the fetch; onPostExecute also runs on the main thread, so
     * this assignment finishes before the task can use it.
     */
    PBSpinner pbSpinner;
    /**
     * Name of the subject on screen, set only by filterBySubject and read by both display methods.
     */
    private String filterSubjectName;

    private ChildDetail childDetail;

    /**
     * Last spinner position, kept so refetches and the end of the CE chain redisplay the same
     * subject; 0 means the first subject.
     */
    private int tabIndex = 0;

    /**
     * Sent as the division string in every report request and read when a task runs, not when it
     * is created.
     */
    private CommonData.DIVISION_FILTER selectedFilter = CommonData.DIVISION_FILTER.ACROSS_APP;

    /**
     * Opens a bundled HTML page from the app assets.
     */
    private View.OnClickListener onInfoClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityInvoker.showInfoDialog(getActivity(), null, null, "file:///android_asset/info_html/info_subject_report");
        }
    };

    /**
     * A refused city or school choice rechecks the across-app button; RadioGroup then calls this
     * listener again with that id, and that second call does the refetch.
     */
    private RadioGroup.OnCheckedChangeListener onFilterCheckChange = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            boolean displayFilterTypeText = displayFilterTypeText(checkedId);
            if(displayFilterTypeText){
                bindAdapter();
            }
        }
    };

    private AdapterView.OnItemClickListener onSkillClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };

    /**
     * Inflates the layout, binds the views, loads the child and the filter, and starts the first
     * fetch.
     */
    @Override
    public View getCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parent_subject_reports, container, false);
        ceRecyclerView = (RecyclerView) view.findViewById(R.id.recycle_view_CE);

        tvStudentName = (TextView) view.findViewById(R.id.tvStudentName);
        tvFilterType = (TextView) view.findViewById(R.id.tvFilterType);
        nameContainer = (LinearLayout) view.findViewById(R.id.nameContainer);
        radioFilterLevel = (RadioGroup) view.findViewById(R.id.radioFilterLevel);
        View btnInfo = view.findViewById(R.id.btnInfo);
        btnInfo.setOnClickListener(onInfoClicked);

        // init must come before bindAdapter: it loads childDetail and sets selectedFilter, which
        // the fetch reads.
        init();
        bindAdapter();

        pbSpinner = (PBSpinner) view.findViewById(R.id.spinner_filter);

        return view;
    }

    /**
     * The child is loaded before the filter text because displayFilterTypeText reads childDetail
     * for the city and school checks. Calling it directly with the across-app id sets the label
     * and filter without firing the listener, so no second fetch starts.
     */
    private void init(){
        displayChildName();
        radioFilterLevel.setOnCheckedChangeListener(onFilterCheckChange);
        displayFilterTypeText(R.id.radioAcrossApp);
    }

    /**
     * Loads the child for the stored current id into the field that the city and school checks
     * use.
     */
    private void displayChildName() {
        childDetail = CommonData.getChildDetail(getActivity(), storageManager.getCurrentChildId());
        tvStudentName.setText(childDetail.getFirstName());
    }

    /**
     * Reloads the child on every resume, so a city or school saved in the edit-profile screen
     * passes the next check.
     */
    @Override
    public void onResume() {
        super.onResume();
        childDetail = CommonData.getChildDetail(getActivity(), storageManager.getCurrentChildId());

    }

    /**
     * Shows the checked button's text as the label and returns true once selectedFilter matches
     * the choice. If the child has no city or school, it opens the update dialog, rechecks across
     * app and returns false. A blank name or the literal text "null" counts as missing, so a city
     * stored as "null" is refused.
     */
    private boolean displayFilterTypeText(int checkedId){
        RadioButton rbSelected = (RadioButton)radioFilterLevel.findViewById(checkedId);
        tvFilterType.setText(rbSelected.getText());
        if(checkedId == R.id.radioAcrossApp){
            selectedFilter = CommonData.DIVISION_FILTER.ACROSS_APP;
        } else if(checkedId == R.id.radioCity){
            if(childDetail.getCityName() == null || childDetail.getCityName().isEmpty() || childDetail.getCityName().equals("null")){
                // Show City Profile Update
                showProfileUpdateDialog(getString(R.string.progress_report_update_city_parent));
                ((RadioButton)(radioFilterLevel.findViewById(R.id.radioAcrossApp))).setChecked(true);
                return false;
            }
            selectedFilter = CommonData.DIVISION_FILTER.CITY;
        } else if(checkedId == R.id.radioSchool){
            if(childDetail.getSchoolName() == null || childDetail.getSchoolName().isEmpty() || childDetail.getSchoolName().equals("null") ){
                // Show School Profile Update
                showProfileUpdateDialog(getString(R.string.progress_report_update_school_parent));
                ((RadioButton)(radioFilterLevel.findViewById(R.id.radioAcrossApp))).setChecked(true);
                return false;
            }
            selectedFilter = CommonData.DIVISION_FILTER.SCHOOL;
        }
        return true;
    }


    /**
     * Button 0 is the first label passed in showProfileUpdateDialog, "Update Now", and opens the
     * parent profile editor; "Later" only closes the dialog.
     */
    private CustomDialog.CustomDialogListener dialogListener = new CustomDialog.CustomDialogListener() {
        @Override
        public boolean onButtonClick(int buttonNumber) {
            if(buttonNumber == 0){
                ActivityInvoker.launchEditProfileParent(getActivity());
            }
            return false;
        }

        @Override
        public void onCancelled() {

        }
    };

    private void showProfileUpdateDialog(String message) {
        CustomDialog dialog = new CustomDialog(getActivity(), message, new String[] {"Update Now", "Later"}, dialogListener);
        dialog.show();
    }

    /**
     * Starts a full refetch with the current filter; the spinner and the grid update when it
     * finishes.
     */
    private void bindAdapter() {
        AsyncTaskExecutor.executeConcurrently(new GetSubjectReport());
    }

    /**
     * Starts the two-step CE fetch for one subject; the skill step follows the subject step.
     */
    private void bindCEreportData(String subjectname){
        AsyncTaskExecutor.executeConcurrently(new GetCESubjectReport(subjectname));
    }

    /**
     * Does nothing while the fragment is detached, because every step below needs getActivity().
     * Otherwise it reloads the child name and refetches with the current filter.
     */
    public void refreshFragment() {
        if (getActivity() == null) {
            return;
        } else {
            displayChildName();
            bindAdapter();
        }

    }

    /**
     * Maps a spinner position to a subject name and picks the view by that subject's stored type.
     * This check needs exactly "SE", while onPostExecute ignores case.
     */
    private void filterBySubject(int position){
        filterSubjectName = arrSubjectsData[position];

        if(storageManager.getSubjectTypeFromMap(filterSubjectName).equals("SE"))
            displayCEAdapter();
        else
            displayAdapter();
    }

    /**
     * Puts arrayCE in a two-column grid and hides the filter radios and the name row;
     * displayAdapter shows them again.
     */
    private void displayCEAdapter() {
        AdapterCommunicativeSubjectReport adapter = new AdapterCommunicativeSubjectReport(getActivity(), filterSubjectName, arrayCE);
        final GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 2);
        // Rows whose view type is 0 take both columns and the rest take one, so a subject row sits
        // above pairs of skill cells.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // header rows (view type 0) span the full width
                switch (adapter.getItemViewType(position)) {
                    case 0:
                        return 2;
                    default:
                        return 1;
                }
            }
        });
        ceRecyclerView.setLayoutManager(mLayoutManager);
        ceRecyclerView.setVisibility(View.VISIBLE);
        radioFilterLevel.setVisibility(View.GONE);
        nameContainer.setVisibility(View.GONE);
        ceRecyclerView.setAdapter(adapter);
    }

    /**
     * Flattens the chosen subject's topics into one skill list and records where each skill's
     * topic section starts and ends. These indexes are counted from 0 for this subject alone,
     * replacing the running values set while parsing, which count across all subjects.
     */
    private void displayAdapter() {

        radioFilterLevel.setVisibility(View.VISIBLE);
        nameContainer.setVisibility(View.VISIBLE);

        // A new list, kept apart from the field of the same name.
        ArrayList<SubjectReportSkillData> arrSkillData = new ArrayList<>();
        ArrayList<SubjectReportTopicData> arrTopicData = mapTopics.get(filterSubjectName);

        // Example: topics with 3 and 2 skills give the first three skills start 0, end 3 and item
        // indexes 0–2, and the next two start 3, end 5 and item indexes 0–1.
        int section = 0;
        for (int i = 0; i < arrTopicData.size(); i++) {
            ArrayList<SubjectReportSkillData> skillData = arrTopicData.get(i).getArrSkills();

            for (int j = 0; j < skillData.size(); j++) {
                SubjectReportSkillData skillReportData = skillData.get(j);
                skillReportData.setItemIndexInSection(j);
                skillReportData.setStartSectionIndex(section);
                skillReportData.setEndSectionIndex(section + skillData.size());
                arrSkillData.add(skillReportData);
            }

            section += skillData.size();
        }

        // The adapter gets the subject type as well as the flat list.
        AdapterParentSubjectReport adapter = new AdapterParentSubjectReport(getActivity(), arrSkillData,storageManager.getSubjectTypeFromMap(filterSubjectName));
        // Two columns with no span lookup, so every skill takes one cell.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 2);
        ceRecyclerView.setLayoutManager(mLayoutManager);
        ceRecyclerView.setAdapter(adapter);
    }

    /**
     * One CE row: type "subject" for the subject total, built with skill id 0, or "skill" for each
     * skill, built with its server id. The constructor is private, so only this fragment's tasks
     * create rows.
     */
    public static class SubjectReportCommunicativeEnglish implements Serializable {

        private int pronunciation;
        private int fluency;
        private String type;
        private String skillName;
        private String skillFunName;
        private int skillId;

        private SubjectReportCommunicativeEnglish(String skillName, String skillFunName,int pronunciation, int fluency, String type,int skillId){
            this.skillName = skillName;
            this.skillFunName = skillFunName;
            this.pronunciation = pronunciation;
            this.fluency = fluency;
            this.type = type;
            this.skillId = skillId;
        }

        public String getSkillName() {
            return skillName;
        }

        public String getSkillFunName() {
            return skillFunName;
        }

        public int getPronunciation() {
            return pronunciation;
        }

        public int getFluency() {
            return fluency;
        }

        public String getType() {
            return type;
        }

        public int getSkillId(){return skillId;}
    }

    /**
     * Fetches every subject with its topics and skills for the current filter, then fills the
     * spinner and starts the CE fetches or the display.
     */
    private class GetSubjectReport extends AsyncTask<Void, Void, Void> {

        /**
         * Running skill count across every topic of every subject in one run; it is the start
         * index for the topic now being parsed.
         */
        private int currentSectionIndex = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Please wait", false);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Grade stays 0 when no child is stored, and then no request body is built.
            int gradeValue = 0;
            ChildDetail childDetail = CommonData.getChildDetail(getActivity(), storageManager.getCurrentChildId());
            if (childDetail != null) {
                gradeValue = childDetail.getGradeId();
            }

            JSONObject reqJson = childDetail != null ? new RequestJsonCreator(getActivity()).createSubjectReportJson(childDetail.getChildId(), gradeValue,selectedFilter.getString()) : null;
            InputStream isStream = WebServiceHandler.getSubjectReport(getActivity(), reqJson);

            if (isStream != null) {
                String strResponse = StringUtils.convertStreamToString(isStream);
                try {
                    JSONObject root = new JSONObject(strResponse);
                    if (WebServiceUtils.isSuccess(root)) {
                        // Old data is cleared only after a success response, so a failed request
                        // leaves the previous report in place.
                        arrSkillData.clear();
                        mapTopics.clear();
                        JSONObject dataObj = root.getJSONObject("data");
                        JSONArray arrSubjects = dataObj.getJSONArray("subjects");
                        // Replaced on each success, so spinner positions always match the latest
                        // subject list.
                        arrSubjectsData = new String[arrSubjects.length()];

                        for (int i=0;i<arrSubjects.length();i++) {
                            JSONObject subObject = arrSubjects.getJSONObject(i);
                            int subjectId = subObject.getInt("subject_id");
                            String subjectName = subObject.getString("subject_name");
                            arrSubjectsData[i] = subjectName;

                            JSONArray arrTopic = subObject.getJSONArray("Topic");
                            ArrayList<SubjectReportTopicData> arrTopicData = parseTopicJson(arrTopic, subjectId, subjectName);
                            mapTopics.put(subjectName, arrTopicData);
                        }
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Each topic has its own try, so a bad topic is skipped and the rest are still read. The
         * end index passed in counts the skills in the JSON, and the running index then grows by
         * the number parsed. Example: with the index at 4 and a topic of 3 skills, they get start
         * 4 and end 7, and the index becomes 7.
         */
        private ArrayList<SubjectReportTopicData> parseTopicJson(JSONArray arrTopic, int subjectId, String subjectName) {
            ArrayList<SubjectReportTopicData> arrData = new ArrayList<>();
            int count = arrTopic.length();
            for (int i = 0; i < count; i++) {
                try {
                    JSONObject topObj = arrTopic.getJSONObject(i);
                    int topicId = topObj.getInt("topic_id");
                    String topicName = topObj.getString("topic_name");
                    String topicFunName = topObj.getString("topic_funName");

                    JSONArray arrSkill = topObj.getJSONArray("skills");

                    ArrayList<SubjectReportSkillData> arrSkillData = parseSkillsJson(arrSkill, subjectId, subjectName, currentSectionIndex + arrSkill.length());
                    currentSectionIndex += arrSkillData.size();

                    arrData.add(new SubjectReportTopicData(topicId, topicName, topicFunName, arrSkillData, subjectName, subjectId));
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }

            return arrData;
        }

        /**
         * A null performance value becomes 0. Each skill is added to this topic's list and to the
         * fragment-wide list, with i as its position in the topic.
         */
        private ArrayList<SubjectReportSkillData> parseSkillsJson(JSONArray arrSkill, int subjectId, String subjectName, int sectionEndIndex) {
            ArrayList<SubjectReportSkillData> arrData = new ArrayList<>();
            for (int i = 0; i < arrSkill.length(); i++) {
                try {
                    JSONObject topObj = arrSkill.getJSONObject(i);
                    int skillId = topObj.getInt("skill_id");
                    String skillName = topObj.getString("skill_name");
                    String skillFunName = topObj.getString("skill_funame");
                    int totalQuizzes = topObj.getInt("total_quizzes");
                    int childPerformance = (topObj.isNull("child_performance")) ? 0 : topObj.getInt("child_performance");
                    int appPerformance = (topObj.isNull("app_performance")) ? 0 : topObj.getInt("app_performance");
                    int cityPerformance = (topObj.isNull("city_performance")) ? 0 : topObj.getInt("city_performance");
                    int schoolPerformance = (topObj.isNull("school_performance")) ? 0 : topObj.getInt("school_performance");

                    SubjectReportSkillData skillData = new SubjectReportSkillData(skillId, skillName, skillFunName, totalQuizzes, childPerformance, appPerformance, cityPerformance, schoolPerformance,
                            subjectName, subjectId, currentSectionIndex,sectionEndIndex,i);
                    arrData.add(skillData);
                    arrSkillData.add(skillData);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }

            return arrData;
        }

        /**
         * Hides the progress shown before the fetch and stops if the fragment has been detached.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideProgress();

            if (getActivity() == null) {
                return;
            }

            if(arrSubjectsData != null && arrSubjectsData.length > 0) {

                // The items and the listener are set again on every fetch.
                pbSpinner.setItems(arrSubjectsData);
                pbSpinner.setOnItemSelectedListener(new PBSpinner.OnItemSelectedListener<String>() {
                    @Override
                    public void onItemSelected(PBSpinner pbSpinner, int position, long id, String item) {
                        // For any position, tabIndex ends up equal to it.
                        if (position == 0)
                            tabIndex = 0;
                        else if (position == 1)
                            tabIndex = 1;
                        else if (position == 2)
                            tabIndex = 2;
                        else
                            tabIndex = position;

                        filterBySubject(tabIndex);
                    }
                });

                // When any subject is "SE", the display waits for the end of its CE chain;
                // otherwise the saved position is shown at once. Each "SE" subject starts its own
                // chain.
                int ceSubjectcount = 0;
                for(int i =0; i<arrSubjectsData.length;i++){
                    if(storageManager.getSubjectTypeFromMap(arrSubjectsData[i]).equalsIgnoreCase("SE")){
                        bindCEreportData(arrSubjectsData[i]);
                        ceSubjectcount++;
                    }
                }

                if(ceSubjectcount == 0)
                    filterBySubject(tabIndex);
            }
        }
    }

    /**
     * Fetches the overall pronunciation and fluency for one "SE" subject and adds a "subject" row,
     * then starts the skill fetch.
     */
    private class GetCESubjectReport extends AsyncTask<Void,Void,Void>{

        String subjectName;

        GetCESubjectReport(String subjectName){
            this.subjectName = subjectName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the CE rows on the main thread before the request, so the subject row is
            // added to an empty list.
            synchronized (arrayCE) { arrayCE.clear(); }
            showProgress("Please Wait",false);

        }

        @Override
        protected Void doInBackground(Void... params) {

            int gradeValue = 0;
            ChildDetail childDetail = CommonData.getChildDetail(getActivity(), storageManager.getCurrentChildId());
            if (childDetail != null) {
                gradeValue = childDetail.getGradeId();
            }

            JSONObject reqJson = childDetail != null ? new RequestJsonCreator(getActivity()).createCESubjectReportJson(childDetail.getChildId(), gradeValue,selectedFilter.getString()) : null;

            try {
                // The server subject id comes from the stored map keyed by subject name.
                reqJson.put("subjectId",storageManager.getSubjectIds().get(subjectName));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            InputStream isStream  = WebServiceHandler.getCEsubjectReport(getActivity(),reqJson);

            if (isStream != null) {
                String strResponse = StringUtils.convertStreamToString(isStream);
                try {
                    JSONObject root = new JSONObject(strResponse);
                    if(WebServiceUtils.isSuccess(root)){
                        JSONObject object = root.getJSONObject("data");

                        JSONArray jsonArray = object.getJSONArray("values");

                        // A missing TYPE entry leaves its value at 0. The cast drops fractions, so
                        // 72.9 becomes 72, and if a type repeats, the last entry wins.
                        int pronunciation = 0;
                        int fluency = 0;

                        for( int i = 0; i < jsonArray.length(); i++){
                            if(jsonArray.getJSONObject(i).getString("TYPE").equalsIgnoreCase("PRONUNCIATION")){
                                pronunciation = (int)jsonArray.getJSONObject(i).getDouble("value");
                            }else if(jsonArray.getJSONObject(i).getString("TYPE").equalsIgnoreCase("FLUENCY")){
                                fluency = (int)jsonArray.getJSONObject(i).getDouble("value");
                            }
                        }
                        SubjectReportCommunicativeEnglish english  = new SubjectReportCommunicativeEnglish(subjectName,"",pronunciation,fluency,"subject",0);
                        synchronized (arrayCE) { arrayCE.add(english); }
                    }

                }catch (Exception exp) {
                    exp.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The skill fetch starts only after this step finishes, so the subject row comes
            // before its skill rows.
            AsyncTaskExecutor.executeConcurrently(new GetCESkillSubjectReport(subjectName));

        }
    }

    /**
     * Fetches per-skill pronunciation and fluency for one "SE" subject and adds one "skill" row
     * for each entry.
     */
    private class GetCESkillSubjectReport extends AsyncTask<Void,Void,Void>{

        String subjectName;

        GetCESkillSubjectReport(String subjectName){
            this.subjectName = subjectName;
        }

        @Override
        protected Void doInBackground(Void... params) {

            int gradeValue = 0;
            ChildDetail childDetail = CommonData.getChildDetail(getActivity(), storageManager.getCurrentChildId());
            if (childDetail != null) {
                gradeValue = childDetail.getGradeId();
            }

            // Uses the same request body as the subject step; only the endpoint is different.
            JSONObject reqJson = childDetail != null ? new RequestJsonCreator(getActivity()).createCESubjectReportJson(childDetail.getChildId(), gradeValue,selectedFilter.getString()) : null;

            try {
                reqJson.put("subjectId", storageManager.getSubjectIds().get(subjectName));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            InputStream isStream  = WebServiceHandler.getCEskillSubjectReport(getActivity(),reqJson);

            if (isStream != null) {
                String strResponse = StringUtils.convertStreamToString(isStream);

                try {
                    JSONObject root = new JSONObject(strResponse);
                    if(WebServiceUtils.isSuccess(root)){

                        // Here "data" is an array of skills, while the subject response wraps its
                        // values in an object.
                        JSONArray jsonArray = root.getJSONArray("data");

                        for( int i = 0; i < jsonArray.length(); i++){
                            JSONArray temp = jsonArray.getJSONObject(i).getJSONArray("skilldata");
                            // Reset for each skill, so a skill without a score type shows 0
                            // instead of the previous skill's value.
                            int pronunciation = 0;
                            int fluency = 0;
                            for(int j = 0; j<temp.length();j++){
                                if(temp.getJSONObject(j).getString("TYPE").equalsIgnoreCase("PRONUNCIATION")){
                                    pronunciation = (int)temp.getJSONObject(j).getDouble("value");
                                }else if(temp.getJSONObject(j).getString("TYPE").equalsIgnoreCase("FLUENCY")){
                                    fluency = (int)temp.getJSONObject(j).getDouble("value");
                                }
                            }

                            SubjectReportCommunicativeEnglish english  = new SubjectReportCommunicativeEnglish(jsonArray.getJSONObject(i).getString("SkillName"),"",pronunciation,fluency,"skill",jsonArray.getJSONObject(i).getInt("SkillId"));
                            synchronized (arrayCE) { arrayCE.add(english); }
                        }
                    }

                }catch (Exception exp) {
                    exp.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Hides the progress shown by the subject step and shows the saved spinner position
            // with the finished CE rows.
            hideProgress();
            filterBySubject(tabIndex);
        }
    }
}
