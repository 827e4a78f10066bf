/*
 * Shows a dialog with a child's Communicative English report for one subject or skill: a
 * pronunciation meter, a fluency meter and a grid of mispronounced words that can be spoken aloud.
 * Picking one of three tabs sets a division filter and starts a background task. That task builds
 * a request from the current child, the filter and the subject id, parses the JSON reply into its
 * own fields, and then on the main thread pushes those fields into the meters and the grid. The
 * report type, subject or skill, decides which of the two tasks runs. The report and subject name
 * are restored from the saved-state bundle when the dialog is re-created, and the text-to-speech
 * engine made with the view is shut down in onDestroy.
 */
package com.evvalor.playablo.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.adapter.AdapterMispronouncedWords;
import com.evvalor.playablo.carnegie.customviews.FluencyScoreMeter;
import com.evvalor.playablo.carnegie.customviews.PronunciationScoreMeter;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.fragments.FragmentParentSubjectReport;
import com.evvalor.playablo.views.CustomDialog;
import com.evvalor.playablo.views.TabViews;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.decider.base.utils.Utils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunicativeEnglishSubjectReportPopUp extends DialogFragment {

    PronunciationScoreMeter pronunciationScoreMeter;
    TextView tvSelectedFilter;
    TabViews tabView;
    boolean isVisible = true;
    GridView mispronouncedWordsView;
    FluencyScoreMeter fluencyScoreMeter;
    Dialog dialog;
    StorageManager storageManager;
    Context mContext;
    RelativeLayout progressLayout;
    /**
     * Report being shown: its type string picks the request task and the header colour, its skill
     * name fills the header, and it is saved in onSaveInstanceState so a re-created dialog can
     * rebuild the report.
     */
    FragmentParentSubjectReport.SubjectReportCommunicativeEnglish data;
    /**
     * Key looked up in the stored subject-id map to fill the request's subjectId field.
     */
    String filterSubjectName;
    /**
     * Starts as null, so the first tab click never matches the current filter and always loads
     * data; both tasks read it when building the request.
     */
    CommonData.DIVISION_FILTER selectedFilter;
    /**
     * Created in onCreateView and shut down in onDestroy; taps on the word grid speak through it.
     */
    TextToSpeech mTextToSpeech;
    /**
     * Tab index whose filter was last applied; it is handed back to the tab view when a city or
     * school tab is refused.
     */
    int selectedIndex = 0;
    // Position of the word last spoken in the subject report grid
    static int index = -1;
    /**
     * Current child's profile, read when the dialog is built or restored; its city and school
     * names decide whether the second and third tabs may load.
     */
    ChildDetail childDetail;

    /**
     * Fragment re-creation uses this no-argument constructor, which leaves every field null;
     * onCreate then restores the fields from the saved bundle.
     */
    public CommunicativeEnglishSubjectReportPopUp() {
    }

    /**
     * Direct creation path: takes the report, the subject key and a context, and looks up the
     * current child right away.
     */
    public CommunicativeEnglishSubjectReportPopUp(FragmentParentSubjectReport.SubjectReportCommunicativeEnglish data, String filterSubjectName,Context mContext) {
        this.mContext = mContext;
        storageManager = StorageManager.getInstance(mContext);
        this.data = data;
        this.filterSubjectName = filterSubjectName;
        childDetail = CommonData.getChildDetail(mContext, storageManager.getCurrentChildId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Clears the shared spoken-word position: it is static, so without this reset it would
        // carry a position over from an earlier dialog.
        index = -1;
        // Only on re-creation: the context comes from the host activity and the child is looked up
        // again, because the constructor arguments are no longer available.
        if (savedInstanceState != null) {
            mContext = getActivity();
            storageManager = StorageManager.getInstance(mContext);
            data = (FragmentParentSubjectReport.SubjectReportCommunicativeEnglish) savedInstanceState.getSerializable("data");
            filterSubjectName = savedInstanceState.getString("filterSubjectName");
            childDetail = CommonData.getChildDetail(mContext, storageManager.getCurrentChildId());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The report is stored as a Serializable, which is why onCreate reads it back with a cast.
        outState.putSerializable("data", data);
        outState.putString("filterSubjectName", filterSubjectName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.ce_subject_report_popup, container, false);
        tabView = view.findViewById(R.id.tabs);
        progressLayout = view.findViewById(R.id.progressLayout);
        pronunciationScoreMeter = view.findViewById(R.id.pronunciationMeter);
        mispronouncedWordsView = (GridView) view.findViewById(R.id.mispronouncedWordsView);
        fluencyScoreMeter = view.findViewById(R.id.fluencyMeter);
        tvSelectedFilter = view.findViewById(R.id.tvSelectedFilter);
        // Tab labels are in index order; onTabClick maps index 0, 1 and 2 to the app-wide, city
        // and school filters.
        tabView.bindButtons(new String[]{"Across App", "My City", "My School"});
        TextView tvHeader = view.findViewById(R.id.tvHeader);
        tvHeader.setText(data.getSkillName());
        view.findViewById(R.id.btnClose).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
        view.findViewById(R.id.btnInfo).setOnClickListener(onInfoClicked);
        // The header colour marks the report type; any other type keeps the colour from the
        // layout.
        if (data.getType().equalsIgnoreCase("subject"))
            tvHeader.setBackgroundColor(Color.parseColor("#6fb898"));
        else if (data.getType().equalsIgnoreCase("skill"))
            tvHeader.setBackgroundColor(Color.parseColor("#017aff"));


        // Language and speech rate are set only after the engine reports its init status through
        // onInit.
        mTextToSpeech = new TextToSpeech(mContext,
                new TextToSpeech.OnInitListener() {

                    @Override
                    public void onInit(int i) {
                        // Any status other than ERROR counts as ready.
                        if (i != TextToSpeech.ERROR) {

                            Intent checkIntent = new Intent();
                            checkIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);


                            // A rate of 0.8 is below the normal rate of 1.0, so words are spoken
                            // more slowly.
                            mTextToSpeech.setSpeechRate(0.8f);
                            Locale loc = new Locale("en", "IN");
                            int result = mTextToSpeech.isLanguageAvailable(loc);
                            // English for India is used when the engine has it at language,
                            // country or variant level. Missing data or no support falls back to
                            // the device locale, and any other result leaves the engine's language
                            // unchanged.
                            switch (result) {
                                case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                                    mTextToSpeech.setLanguage(loc);
                                    break;
                                case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                                    mTextToSpeech.setLanguage(loc);
                                    break;
                                case TextToSpeech.LANG_AVAILABLE:
                                    mTextToSpeech.setLanguage(loc);
                                    break;
                                case TextToSpeech.LANG_MISSING_DATA:
                                    mTextToSpeech.setLanguage(Locale.getDefault());
                                    break;
                                case TextToSpeech.LANG_NOT_SUPPORTED:
                                    mTextToSpeech.setLanguage(Locale.getDefault());
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });


        // A tab reloads only when its filter differs from the current one, so tapping the active
        // tab sends no request.
        tabView.setListener(new TabViews.TabListener() {
            @Override
            public void onTabClick(int index) {
                if (index == 0) {
                    if (selectedFilter != CommonData.DIVISION_FILTER.ACROSS_APP) {
                        selectedFilter = CommonData.DIVISION_FILTER.ACROSS_APP;
                        binddata();
                        selectedIndex = 0;
                        tvSelectedFilter.setText("Across App");
                    }
                } else if (index == 1) {
                    // The city tab needs a real city name: null, empty or the text "null" counts
                    // as missing and shows the profile prompt instead of sending a request.
                    if (childDetail.getCityName() != null && !childDetail.getCityName().isEmpty() && !childDetail.getCityName().equals("null")) {
                        if (selectedFilter != CommonData.DIVISION_FILTER.CITY) {
                            selectedFilter = CommonData.DIVISION_FILTER.CITY;
                            binddata();
                            selectedIndex = 1;
                            tvSelectedFilter.setText("My City");
                        }
                    } else {
                        // The filter is not changed here, so the tab view is given selectedIndex,
                        // the last tab that did load.
                        tabView.setButtonStatus(true, selectedIndex);
                        showProfileUpdateDialog(getString(R.string.progress_report_update_city_parent));
                    }

                } else if (index == 2) {
                    // The school tab needs a school name that is non-null, non-empty and not the
                    // text "null", and also a city name that is not the text "null".
                    if (childDetail.getSchoolName() != null && !childDetail.getSchoolName().isEmpty() && !childDetail.getCityName().equals("null") && !childDetail.getSchoolName().equals("null")) {
                        if (selectedFilter != CommonData.DIVISION_FILTER.SCHOOL) {
                            selectedFilter = CommonData.DIVISION_FILTER.SCHOOL;
                            binddata();
                            selectedIndex = 2;
                            tvSelectedFilter.setText("My School");
                        }
                    } else {
                        tabView.setButtonStatus(true, selectedIndex);
                        showProfileUpdateDialog(getString(R.string.progress_report_update_school_parent));
                    }

                }
            }
        });

        // The first tab is selected after the listener is set, so any click this reports reaches
        // the handler above.
        tabView.select(0);

        return view;
    }

    /**
     * Picks the task by report type; any other type starts no task, so the meters stay as
     * inflated. Each call starts a new task, and if two overlap, each onPostExecute rewrites the
     * views, so the last one to finish is what the dialog shows.
     */
    private void binddata() {
        if (data.getType().equalsIgnoreCase("subject"))
            AsyncTaskExecutor.executeConcurrently(new GetCESubjectReport(), new Void[]{});
        else if (data.getType().equalsIgnoreCase("skill"))
            AsyncTaskExecutor.executeConcurrently(new GetCESkillSubjectReport(), new Void[]{});
    }


    /**
     * The buttons are in this order because dialogListener treats position 0 as Update Now.
     */
    private void showProfileUpdateDialog(String msg) {
        new CustomDialog(getActivity(), msg, new String[]{"Update Now", "Later"}, dialogListener).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isVisible = false;
        // Releases the speech engine created in onCreateView.
        if (mTextToSpeech != null) mTextToSpeech.shutdown();
    }


    /**
     * Shows the overlay while a request runs; each task's onPostExecute hides it again.
     */
    public void showProgress(String object, boolean b) {
        progressLayout.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Opens the skill info page from the app's bundled HTML assets.
     */
    private View.OnClickListener onInfoClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityInvoker.showInfoDialog(getActivity(), null, null, "file:///android_asset/info_html/" + "info_ce_skill_popup");
        }
    };

    /**
     * Loads the skill-level report: doInBackground fills the fields below from the reply, and
     * onPostExecute copies them into the views. The fields start at 0 or empty, so any step that
     * fails shows those defaults.
     */
    private class GetCESkillSubjectReport extends AsyncTask<Void, Void, Void> {
        int pronunciation = 0, fluency = 0, divisionPronunciation = 0, divisionFluency = 0;
        /**
         * Only the first two upper values reach the pronunciation meter; slots with no reply row
         * stay 0.
         */
        int[] pronunciationInterval = new int[3];
        /**
         * Only the first six higher limits reach the fluency meter.
         */
        int fluencyinterval[] = new int[7];
        String pronunciationColor = "", fluencyColor = "";
        String pronunciationKey = "", fluencyKey = "";
        ArrayList<String> arrayMispronouncedWords = new ArrayList<>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Please Wait", false);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The child is looked up again on the worker thread. With no child, no request is
            // built and the task returns with all defaults, which onPostExecute still shows.
            ChildDetail childDetail = CommonData.getChildDetail(getActivity(), storageManager.getCurrentChildId());
            int skillId = data.getSkillId();


            JSONObject inputJson = null;
            if (childDetail != null) {
                RequestJsonCreator requestJsonCreator = new RequestJsonCreator(getActivity());
                inputJson = requestJsonCreator.createCESkillSubjectReportJson(childDetail.getChildId(), skillId, selectedFilter.getString());
            }
            if (inputJson == null)
                return null;
            try {
                // If the map has no entry for filterSubjectName, get returns null and org.json's
                // put removes the key, so the request goes out without subjectId; a JSONException
                // is only printed and the request is still sent.
                inputJson.put("subjectId",storageManager.getSubjectIds().get(filterSubjectName));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A null stream means no reply, so parsing is skipped and the defaults are shown.
            InputStream responseStream = WebServiceHandler.getCESkillReport(getActivity(), inputJson);

            if (responseStream != null) {
                String response = StringUtils.convertStreamToString(responseStream);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (WebServiceUtils.isSuccess(jsonObject)) {

                        // Each of these five lookups throws if its key is absent. The catch below
                        // then leaves every field at its default, because the loops run only after
                        // all five arrays are found.
                        JSONArray data = jsonObject.getJSONObject("data").getJSONArray("Skillvalues");
                        JSONArray divisionArray = jsonObject.getJSONObject("data").getJSONArray("SkillDivision");
                        JSONArray mispronouncedWords = jsonObject.getJSONObject("data").getJSONArray("skillmispronouncedword");
                        JSONArray pronunciationArray = jsonObject.getJSONObject("data").getJSONArray("Accuracy");
                        JSONArray fluencyArray = jsonObject.getJSONObject("data").getJSONArray("Fluency");

                        // Rows are matched by TYPE, ignoring case, and if a type appears twice the
                        // later row wins. The score is truncated to an int, so 72.9 becomes 72;
                        // this task reads the key "Value" with a capital V.
                        for (int i = 0; i < data.length(); i++) {
                            if (data.getJSONObject(i).getString("TYPE").equalsIgnoreCase("PRONUNCIATION")) {
                                pronunciation = (int) data.getJSONObject(i).getDouble("Value");
                                pronunciationColor = data.getJSONObject(i).getString("CarnegieColorCode");
                                pronunciationKey = data.getJSONObject(i).getString("Key");
                            } else if (data.getJSONObject(i).getString("TYPE").equalsIgnoreCase("FLUENCY")) {
                                fluency = (int) data.getJSONObject(i).getDouble("Value");
                                fluencyColor = data.getJSONObject(i).getString("CarnegieColorCode");
                                fluencyKey = data.getJSONObject(i).getString("Key");
                            }
                        }
                        // Division values for the selected filter are matched by TYPE the same way
                        // and later passed to setDivisionFilterPoint.
                        for (int i = 0; i < divisionArray.length(); i++) {
                            if (divisionArray.getJSONObject(i).getString("TYPE").equalsIgnoreCase("PRONUNCIATION")) {
                                divisionPronunciation = (int) divisionArray.getJSONObject(i).getDouble("Value");
                            } else if (divisionArray.getJSONObject(i).getString("TYPE").equalsIgnoreCase("FLUENCY")) {
                                divisionFluency = (int) divisionArray.getJSONObject(i).getDouble("Value");
                            }
                        }
                        // Rows are written by position. A fourth Accuracy row would run past the
                        // three slots, and the catch then ends parsing, leaving the fluency limits
                        // and the words unset while scores already read are kept.
                        for (int i = 0; i < pronunciationArray.length(); i++) {
                            pronunciationInterval[i] = pronunciationArray.getJSONObject(i).getInt("UpperValue");
                        }
                        for (int i = 0; i < fluencyArray.length(); i++) {
                            fluencyinterval[i] = fluencyArray.getJSONObject(i).getInt("HigherLimit");
                        }
                        // The order of words in the reply is kept; it becomes the grid order and
                        // the click position.
                        for (int i = 0; i < mispronouncedWords.length(); i++) {
                            arrayMispronouncedWords.add(mispronouncedWords.getJSONObject(i).getString("mispronouncedword"));
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideProgress();
            // Runs on the main thread whether or not the request succeeded, so every path above
            // ends here with whatever fields were filled.
            pronunciationScoreMeter.setPointsForLabel(pronunciationInterval[0], pronunciationInterval[1]);
            pronunciationScoreMeter.setMessage(pronunciationKey);
            pronunciationScoreMeter.setColor(pronunciationColor);
            pronunciationScoreMeter.setDivisionFilterPoint(divisionPronunciation);
            pronunciationScoreMeter.setProgress(pronunciation);

            fluencyScoreMeter.setPointsForLabel(fluencyinterval[0], fluencyinterval[1], fluencyinterval[2], fluencyinterval[3], fluencyinterval[4], fluencyinterval[5]);
            fluencyScoreMeter.setMessage(fluencyKey);
            fluencyScoreMeter.setColor(fluencyColor);
            fluencyScoreMeter.setDivisionFilterPoint(divisionFluency);
            fluencyScoreMeter.setMeterValue(fluency);


            // A new adapter and click listener replace those from any earlier load.
            final AdapterMispronouncedWords wordsAdapter = new AdapterMispronouncedWords(arrayMispronouncedWords, mContext);
            mispronouncedWordsView.setAdapter(wordsAdapter);
            mispronouncedWordsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // In this task any tap stops current speech and then speaks the tapped word,
                    // even if it is the same word; the shared index is not used.
                    if (mTextToSpeech.isSpeaking()) {
                        mTextToSpeech.stop();
                    }
                    Utils.speak(wordsAdapter.getText(position), mTextToSpeech);


                }
            });
        }

    }

    /**
     * Loads the subject-level report for the child's grade. It follows the same steps as the skill
     * task but sends gradeId instead of skillId and reads different array and key names.
     */
    private class GetCESubjectReport extends AsyncTask<Void, Void, Void> {
        int pronunciation = 0, fluency = 0, divisionPronunciation = 0, divisionFluency = 0;
        int[] pronunciationInterval = new int[3];
        int fluencyinterval[] = new int[7];
        String pronunciationColor = "", fluencyColor = "";
        String pronunciationKey = "", fluencyKey = "";
        ArrayList<String> arrayMispronouncedWords = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Please Wait", false);
        }

        @Override
        protected Void doInBackground(Void... params) {

            ChildDetail childDetail = CommonData.getChildDetail(getActivity(), storageManager.getCurrentChildId());
            // Stays 0 if no child is found, although the task then returns before using it.
            int gradeId = 0;
            if (childDetail != null)
                gradeId = childDetail.getGradeId();


            JSONObject inputJson = null;
            if (childDetail != null) {
                RequestJsonCreator requestJsonCreator = new RequestJsonCreator(getActivity());
                inputJson = requestJsonCreator.createCESubjectReportJson(childDetail.getChildId(), gradeId, selectedFilter.getString());
            }
            if (inputJson == null)
                return null;
            try {
                inputJson.put("subjectId",storageManager.getSubjectIds().get(filterSubjectName));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Subject endpoint; a null stream leaves all fields at their defaults.
            InputStream responseStream = WebServiceHandler.getCEsubjectReport(getActivity(), inputJson);

            if (responseStream != null) {
                String response = StringUtils.convertStreamToString(responseStream);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (WebServiceUtils.isSuccess(jsonObject)) {

                        // Subject replies use "values", "DivisionFilter" and "mispronouncedwords",
                        // and each row's score is under lowercase "value". A reply shaped like the
                        // skill one throws here, and only the defaults are shown.
                        JSONArray data = jsonObject.getJSONObject("data").getJSONArray("values");
                        JSONArray divisionArray = jsonObject.getJSONObject("data").getJSONArray("DivisionFilter");
                        JSONArray mispronouncedWords = jsonObject.getJSONObject("data").getJSONArray("mispronouncedwords");
                        JSONArray pronunciationArray = jsonObject.getJSONObject("data").getJSONArray("Accuracy");
                        JSONArray fluencyArray = jsonObject.getJSONObject("data").getJSONArray("Fluency");

                        for (int i = 0; i < data.length(); i++) {
                            if (data.getJSONObject(i).getString("TYPE").equalsIgnoreCase("PRONUNCIATION")) {
                                pronunciation = (int) data.getJSONObject(i).getDouble("value");
                                pronunciationColor = data.getJSONObject(i).getString("CarnegieColorCode");
                                pronunciationKey = data.getJSONObject(i).getString("Key");
                            } else if (data.getJSONObject(i).getString("TYPE").equalsIgnoreCase("FLUENCY")) {
                                fluency = (int) data.getJSONObject(i).getDouble("value");
                                fluencyColor = data.getJSONObject(i).getString("CarnegieColorCode");
                                fluencyKey = data.getJSONObject(i).getString("Key");
                            }
                        }
                        for (int i = 0; i < divisionArray.length(); i++) {
                            if (divisionArray.getJSONObject(i).getString("TYPE").equalsIgnoreCase("PRONUNCIATION")) {
                                divisionPronunciation = (int) divisionArray.getJSONObject(i).getDouble("value");
                            } else if (divisionArray.getJSONObject(i).getString("TYPE").equalsIgnoreCase("FLUENCY")) {
                                divisionFluency = (int) divisionArray.getJSONObject(i).getDouble("value");
                            }
                        }
                        for (int i = 0; i < pronunciationArray.length(); i++) {
                            pronunciationInterval[i] = pronunciationArray.getJSONObject(i).getInt("UpperValue");
                        }
                        for (int i = 0; i < fluencyArray.length(); i++) {
                            fluencyinterval[i] = fluencyArray.getJSONObject(i).getInt("HigherLimit");
                        }
                        for (int i = 0; i < mispronouncedWords.length(); i++) {
                            arrayMispronouncedWords.add(mispronouncedWords.getJSONObject(i).getString("mispronouncedword"));
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideProgress();
            // Same view update as the skill task, so both report types are shown the same way once
            // parsed.
            pronunciationScoreMeter.setPointsForLabel(pronunciationInterval[0], pronunciationInterval[1]);
            pronunciationScoreMeter.setMessage(pronunciationKey);
            pronunciationScoreMeter.setColor(pronunciationColor);
            pronunciationScoreMeter.setDivisionFilterPoint(divisionPronunciation);
            pronunciationScoreMeter.setProgress(pronunciation);

            fluencyScoreMeter.setPointsForLabel(fluencyinterval[0], fluencyinterval[1], fluencyinterval[2], fluencyinterval[3], fluencyinterval[4], fluencyinterval[5]);
            fluencyScoreMeter.setMessage(fluencyKey);
            fluencyScoreMeter.setColor(fluencyColor);
            fluencyScoreMeter.setDivisionFilterPoint(divisionFluency);
            fluencyScoreMeter.setMeterValue(fluency);


            final AdapterMispronouncedWords wordsAdapter = new AdapterMispronouncedWords(arrayMispronouncedWords, mContext);
            mispronouncedWordsView.setAdapter(wordsAdapter);
            mispronouncedWordsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Tapping the word being spoken stops it; tapping another word switches to it
                    if (mTextToSpeech.isSpeaking()) {
                        // index is static and shared. For example, while word 3 plays, tapping 3
                        // stops it and index stays 3; tapping 5 stops it, speaks 5 and sets index
                        // to 5.
                        if (index == position) {
                            mTextToSpeech.stop();
                        } else {
                            mTextToSpeech.stop();
                            Utils.speak(wordsAdapter.getText(position), mTextToSpeech);
                            index = position;
                        }
                    } else {
                        // When nothing is speaking, including after a word has finished, the
                        // tapped word plays even if it matches index.
                        Utils.speak(wordsAdapter.getText(position), mTextToSpeech);
                        index = position;
                    }


                }
            });
        }

    }

    private CustomDialog.CustomDialogListener dialogListener = new CustomDialog.CustomDialogListener() {
        @Override
        public boolean onButtonClick(int position) {
            // Position 0 is Update Now, which opens the parent's profile editor; Later does
            // nothing here.
            if (position == 0) {
                ActivityInvoker.launchEditProfileParent(getActivity());
            }
            return false;
        }

        @Override
        public void onCancelled() {


        }
    };
}
