/*
 * Runs a read-aloud speech quiz. On start it makes sure an asset directory is copied into internal
 * storage, starts text-to-speech and checks microphone permission. It then loads the native audio
 * analyzer and fetches the quiz questions on a background task. Each question is shown in a play
 * fragment inside R.id.frameLayout, and the fragments report back through the listener methods.
 * addScoreJsonObject and addPointsJsonObject build the current question's records, showResult
 * stores its scores, nextQuestion or reloadQuestion moves to another question, and showEndResult
 * submits everything and shows the end report with averaged scores. State shared across these
 * calls includes the 1-based questionNo, the last-built score and points objects, and the static
 * second-chance counters.
 */
package com.evvalor.playablo.carnegie.quiz;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.carnegie.AudioAnalyzerJni;
import com.evvalor.playablo.data.AchievementData;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.EnumAchievement;
import com.evvalor.playablo.views.CustomDialog;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements all four fragment listener interfaces, so every fragment in the quiz flow calls back
 * into this activity. The activity then swaps the next fragment into the same container.
 */
public class QuizPlayCarnegieActivity extends BaseActivity implements QuizPlayCarnegieFragment.OnFragmentInteractionListener, QuizResultCarnegieFragment.OnFragmentInteractionListener, QuizEndReportFragment.OnFragmentInteractionListener, ReviewMispronouncedWordsFragment.OnFragmentInteractionListener {

    /**
     * SCHOOL_ID and EXTRA_SCHOOL_CODE share one key string, as do CITY_ID and EXTRA_CITY_CODE, so
     * either name reads the same intent extra.
     */
    public static final String SCHOOL_ID = "extra.school.code";
    public static final String CITY_ID = "extra.city.code";
    public static final String EXTRA_CITY_CODE = "extra.city.code";
    public static final String EXTRA_LEVEL_NO = "extra.level.no";
    public static final String EXTRA_LEVEL_NAME = "extra.level.name";
    public static final String EXTRA_SCHOOL_CODE = "extra.school.code";
    public static final String EXTRA_CATEGORY_CODE = "extra.category.code";
    public static final String EXTRA_CATEGORY_ID = "extra.category.id";
    /**
     * Request code that onRequestPermissionsResult matches to resume loading once the microphone
     * is granted.
     */
    private static final int MY_PERMISSIONS_REQUEST_RECORD_MIC = 120;
    /**
     * Relative destination used by copyFileOrDir and copyFile. The dictionary copy in
     * checkCarnegieDictionary writes under getFilesDir instead.
     */
    private static final String TARGET_BASE_PATH = "sdcard/.ClassKlap/";
    /**
     * Static counters, so they outlive a single activity instance within the process. onCreate and
     * every question change reset SecondChance to 0, and reloadQuestion increments
     * secondChanceCount.
     */
    public static int SecondChance;
    public static int secondChanceCount;
    FragmentManager fragmentManager;
    /**
     * Same array as jsonArrQuestions, set by the loading task. It stays null when the load fails,
     * and onPostExecute uses that to finish the activity.
     */
    public JSONArray questionJson;
    private CustomDialog dialog;
    /**
     * Hold only the most recent per-question records from addScoreJsonObject and
     * addPointsJsonObject. nextQuestion and showEndResult append whatever these hold at that
     * moment.
     */
    JSONObject jsonScoreObj, jsonPointsObj;
    /**
     * 1-based position of the current question. The question array is indexed with questionNo - 1.
     */
    private int questionNo=1;
    /**
     * Static flag read by onBackPressed. When true, back closes the activity without the
     * confirmation dialog.
     */
    public static boolean isResult;
    int gradeId;
    /**
     * Number of chances assigned to secondChanceCount for every mode except time trial.
     */
    public static int totalChances=3;

    /**
     * The initial size of 5 is replaced by arrays sized to the loaded question count. showResult
     * fills one slot per question and the end report averages them.
     */
    private int[] ppScoreArray = new int[5];
    private int[] wpmScoreArray = new int[5];
    private String childId, carnegieText;
    /**
     * totalScore sums the score passed to nextQuestion and showEndResult. maxQuestionScore comes
     * from the response's "TotalScore" field.
     */
    private int quizId, competencyId, maxQuestionScore, totalScore = 0;
    private double strictParam;
    /**
     * Static so onResume can tell whether an engine already exists before creating another.
     */
    public static TextToSpeech mTextToSpeech;
    private String questionAnnotation;
    private int quizTimeInSec;
    private int categoryId, levelNumber;
    private String userId = "", subjectName, skillName, topicName;
    private int totalQuestionsCount = 0;
    private CommonData.QuizModeType selectedQuizMode;
    private String categoryCode;
    private Context mContext;
    private String gaEventLabel = "";

    /**
     * Defaults of 8 and 3 are overwritten from the "levels" and "level click" extras.
     * SubmitResultAsynch compares them to decide the recommend flag.
     */
    private int noOfLevels = 8;
    private int levelClick = 3;
    private int totalCorrectAnswers = 0, totalWrongAnswers = 0;
    private int subjectId = 0;
    private JSONArray jsonArrQuestions;

    private JSONArray jsonArrResultScore = new JSONArray();
    private JSONArray jsonArrResultPoints = new JSONArray();
    /**
     * Question id to cleared flag. A repeated id overwrites the earlier entry.
     */
    private HashMap<Integer, Boolean> quizResultClearedMap = new HashMap<>();
    /**
     * True when the activity is being recreated from saved state. The restored fragment manager
     * already holds a question fragment, so no second one is added.
     */
    private boolean mResume = false;

    /**
     * Pronunciation and fluency arrays from the quiz response, passed unchanged to every result
     * fragment.
     */
    private JSONArray jsonArrayPronunciation = new JSONArray(), jsonArrayFluency = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_play_carnegie);
        // Grade is read up front because the background quiz request sends it.
        gradeId = CommonData.getChildDetail(this, storageManager.getCurrentChildId()).getGradeId();
        if (savedInstanceState != null) {
            mResume = savedInstanceState.getBoolean("resume");
        }
        selectedQuizMode = CommonData.QuizModeType.getType(storageManager.getSelectedQuizMode());
        // Chance count by mode: pre or post status, or PRE/POST mode, gets totalChances (3);
        // TIME_TRIAL gets 0; anything else gets 3. Pre/post is checked first, so a time trial with
        // pre status set still gets 3.
        if (storageManager.getPreStatus() == 1 || storageManager.getPostStatus() == 1 || selectedQuizMode == CommonData.QuizModeType.PRE || selectedQuizMode == CommonData.QuizModeType.POST)
            secondChanceCount = totalChances;
        else if (selectedQuizMode == CommonData.QuizModeType.TIME_TRIAL)
            secondChanceCount = 0;
        else
            secondChanceCount = totalChances;
        SecondChance = 0;
        mContext = this;
        childId = storageManager.getCurrentChildId();
        userId = storageManager.getCurrentParentEmail();
        selectedQuizMode = CommonData.QuizModeType.getType(storageManager.getSelectedQuizMode());
        Intent intent = getIntent();
        subjectName = intent.getStringExtra("level.subject.name");
        skillName = intent.getStringExtra("topics.skill.name");
        topicName = intent.getStringExtra("topics.topic.name");
        subjectId = intent.getIntExtra(EXTRA_CATEGORY_ID, 0);
        noOfLevels = intent.getIntExtra("levels", 8);
        levelClick = intent.getIntExtra("level click", 3);
        // Analytics label built as "<mode category>/<subject>/<skill>", for example
        // "<category>/Math/Addition".
        gaEventLabel = CommonData.getGAQuizModeCategory(CommonData.QuizModeType.getType(storageManager.getSelectedQuizMode())) + "/" + subjectName + "/" + skillName;
        // Progress stays visible while questions load. The failure path in onPostExecute hides it,
        // as does any call to hideLoadingDialog.
        showProgress("", false);
        // The asset copy runs synchronously on this thread, so the dictionary directory exists
        // before the analyzer is initialised below.
        checkCarnegieDictionary();
        textToSpeechInit();
        // Without the permission, a request is sent and loading waits for
        // onRequestPermissionsResult, which repeats this same init-or-dialog branch.
        if (checkMicPermission()) {
            // If the native library fails to initialise, the dialog's listener opens the
            // leaderboard and closes the quiz instead of loading questions.
            if (!AudioAnalyzerJni.initLib()) {
                dialog = new CustomDialog(mContext, "Oops! Speech analyzer is not compatible with your device. Spoken english_icon may not function.", new String[]{"OK"}, listener);
                dialog.show();
            } else
                com.cyterix.decider.base.utils.AsyncTaskExecutor.executeConcurrently(new BindQuestionAsynch(), new Void[0]);
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Assigned after the task is launched. This still works because the task's onPostExecute
        // runs on the main thread only after onCreate has returned.
        fragmentManager = getSupportFragmentManager();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always true, so any recreation from saved state sets mResume.
        outState.putBoolean("resume", true);
    }

    /**
     * The "carnegieFolder" preference is rewritten from the directory check at every start, so it
     * only mirrors whether filesDir/AA currently exists.
     */
    private void checkCarnegieDictionary() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        File mFile = new File(mContext.getFilesDir() + "/AA");
        if (mFile.exists() && mFile.isDirectory()) {
            Log.i("tag", "checkCarnegieDictionary: AA exist");
            editor.putBoolean("carnegieFolder", true);
            editor.commit();
        } else {
            Log.i("tag", "checkCarnegieDictionary: AA does not exist");
            editor.putBoolean("carnegieFolder", false);
            editor.commit();
        }
        // Because the flag was just written from the existence check, this copy runs exactly when
        // the directory is missing.
        if (!prefs.getBoolean("carnegieFolder", false)) {
            try {
                copyDirorfileFromAssetManager("AA", "AA");
            } catch (IOException e) {
                e.printStackTrace();
                // Removes a partially copied tree, so the next start finds the directory missing
                // and copies again.
                deleteRecursive(mFile);
            }
            // Set true whatever the copy outcome. The existence check at the next start overwrites
            // it, so it does not block a retry.
            editor.putBoolean("carnegieFolder", true);
            editor.commit();
        }


    }

    /**
     * Depth-first delete. listFiles returns null for plain files, so those are deleted directly.
     * Results of delete are not checked.
     */
    private void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar Up arrow goes through onBackPressed, so it gets the same exit confirmation
        // as the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void textToSpeechInit() {

        // Engine setup is asynchronous: onInit runs later, and only then are rate and language
        // applied.
        mTextToSpeech = new TextToSpeech(mContext,
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int i) {
                        if (i != TextToSpeech.ERROR) {
                            Intent installIntent = new Intent();
                            installIntent
                                    .setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                            // A speech rate of 0.8 is slower than the engine's normal rate of 1.0.
                            mTextToSpeech.setSpeechRate((float) 0.80);
                            Locale loc = new Locale("en", "IN");


                            int result = mTextToSpeech.isLanguageAvailable(loc);
                            // Indian English is used only when the country or a variant is
                            // available. For language-only, missing or unsupported results the
                            // device default locale is set. For example, LANG_AVAILABLE still
                            // falls back to Locale.getDefault().
                            switch (result) {
                                case TextToSpeech.LANG_MISSING_DATA:
                                    mTextToSpeech
                                            .setLanguage(Locale.getDefault());
                                    break;
                                case TextToSpeech.LANG_NOT_SUPPORTED:
                                    mTextToSpeech
                                            .setLanguage(Locale.getDefault());
                                    break;
                                case TextToSpeech.LANG_AVAILABLE:
                                    mTextToSpeech
                                            .setLanguage(Locale.getDefault());
                                    break;
                                case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                                    mTextToSpeech.setLanguage(loc);
                                    break;
                                case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                                    mTextToSpeech.setLanguage(loc);
                                    break;
                            }

                        }
                    }
                });

    }

    /**
     * Fetches the quiz off the main thread and writes the activity fields that onPostExecute then
     * reads on the main thread.
     */
    private class BindQuestionAsynch extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            Intent intent = getIntent();
            categoryCode = intent.getStringExtra(EXTRA_CATEGORY_CODE);
            categoryId = intent.getIntExtra(EXTRA_CATEGORY_ID, -1);
            levelNumber = intent.getIntExtra(EXTRA_LEVEL_NO, -1);
            int quizMode;
            // The stored quiz mode is overwritten: 5 when pre status is 1, 6 when post status is
            // 1, otherwise 1. selectedQuizMode was read in onCreate before this write, while
            // SubmitResultAsynch re-reads storageManager and sees the new value.
            if (storageManager.getPreStatus() == 1) {//Pre Test
                storageManager.setSelectedQuizMode(5);
                quizMode = 5;
            } else if (storageManager.getPostStatus() == 1) {//Post Test
                storageManager.setSelectedQuizMode(6);
                quizMode = 6;
            } else
            {
                storageManager.setSelectedQuizMode(1);
                quizMode = 1;
            }
            RequestJsonCreator requestJsonCreator = new RequestJsonCreator(mContext);
            JSONObject json = requestJsonCreator.createQuizJson(categoryCode, categoryId,
                    levelNumber, gradeId, quizMode, 1, childId, storageManager.getSegmentStatus());

            InputStream responseStream = WebServiceHandler.getQuiz(mContext, json);
            String jsonStr = null;
            // A null response leaves jsonStr null. Any failure from here on is caught below and
            // leaves questionJson null.
            if (responseStream != null)
                jsonStr = StringUtils.convertStreamToString(responseStream);
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                // On a non-success response every field keeps its default, and onPostExecute
                // treats the load as failed.
                if (WebServiceUtils.isSuccess(jsonObj)) {
                    JSONObject jsonData = jsonObj.getJSONObject("data");
                    jsonArrQuestions = jsonData.getJSONArray("Questions");
                    // questionJson is set before the remaining getters. If a later key is missing,
                    // totalQuestionsCount stays 0 and the load still counts as failed.
                    questionJson = jsonArrQuestions;
                    quizTimeInSec = jsonData.getInt("QuizTime");
                    quizId = jsonData.getInt("QuizId");
                    strictParam = jsonData.getDouble("StrictParam");
                    maxQuestionScore = jsonData.getInt("TotalScore");
                    jsonArrayPronunciation = jsonData.getJSONArray("CarnegieAccuracy");
                    jsonArrayFluency = jsonData.getJSONArray("CarnegieFluency");
                    totalQuestionsCount = jsonArrQuestions.length();
                    // Score arrays are resized to one slot per question; for example, 10 questions
                    // give length 10.
                    ppScoreArray = new int[totalQuestionsCount];
                    wpmScoreArray = new int[totalQuestionsCount];
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Failed or empty loads end here: progress hidden, message shown, activity closed.
            if (questionJson == null || totalQuestionsCount == 0) {
                hideProgress();
                showToast("Unable to load quiz. Please try again.");
                finish();
                return;
            }
            try {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                if (questionJson != null) {
                    // The passage to read aloud is the "value" of the first option of the current
                    // question.
                    carnegieText = questionJson.getJSONObject(questionNo - 1).getJSONArray("options").getJSONObject(0).getString("value");
                    // The first question reads "QuestionsAnnotation" with optString, which returns
                    // empty when absent. Later questions read "question_anotation" with getString.
                    questionAnnotation = questionJson.getJSONObject(questionNo-1).optString("QuestionsAnnotation");
                }
                if (TextUtils.isEmpty(questionAnnotation))
                    questionAnnotation = "Read the following";

                    // The fragment is skipped when state is already saved or the activity was
                    // recreated, because the restored fragment is still in the container.
                    if (!fragmentManager.isStateSaved() && !mResume) {
                        fragmentTransaction.add(R.id.frameLayout, QuizPlayCarnegieFragment.newInstance(carnegieText, questionNo, levelNumber, questionAnnotation, competencyId, subjectId, strictParam));
                        fragmentTransaction.commitAllowingStateLoss();
                    }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Title shows progress, for example "Question 1/10".
            getSupportActionBar().setTitle("Question " + questionNo + "/" + totalQuestionsCount);
        }
    }

    /**
     * Returns true only when the microphone is already granted. Otherwise it starts the
     * asynchronous request and the caller must wait for the result callback.
     */
    private boolean checkMicPermission() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_MIC);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RECORD_MIC: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!AudioAnalyzerJni.initLib()) {
                        dialog = new CustomDialog(mContext, "Oops! Speech analyzer is not compatible with your device. Spoken english_icon may not function.", new String[]{"OK"}, listener);
                        dialog.show();
                    } else
                        com.cyterix.decider.base.utils.AsyncTaskExecutor.executeConcurrently(new BindQuestionAsynch(), new Void[0]);
                } else {

                    // permission denied: the quiz cannot run without recording
                    showToast("Need Audio record permission");
                    finish();
                }
                return;
            }
        }
    }

    @Override
    public void nextQuestion(int currentQuestionId, boolean isCorrect, int score) {
        quizResultClearedMap.put(currentQuestionId, isCorrect);
        if (isCorrect)
            totalCorrectAnswers++;
        else
            totalWrongAnswers++;

        totalScore += score;
        // Per-question reset: time trial gets 0 chances, every other mode gets totalChances again.
        if (selectedQuizMode == CommonData.QuizModeType.TIME_TRIAL)
            secondChanceCount = 0;
        else
        secondChanceCount = totalChances;
        SecondChance = 0;

        // Appends the objects last built by addScoreJsonObject and addPointsJsonObject, so those
        // must run for this question before this call.
        jsonArrResultPoints.put(jsonPointsObj);
        jsonArrResultScore.put(jsonScoreObj);
        questionNo++;
        // With 5 questions, answering the 5th makes questionNo 6 and nothing is shown.
        // showEndResult handles the last question.
        if (questionNo <= totalQuestionsCount) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            try {
                carnegieText = questionJson.getJSONObject(questionNo - 1).getJSONArray("options").getJSONObject(0).getString("value");
                // getString throws when the key is absent. The catch leaves questionAnnotation
                // holding the previous question's prompt or the default.
                questionAnnotation = questionJson.getJSONObject(questionNo - 1).getString("question_anotation");
                if (TextUtils.isEmpty(questionAnnotation))
                    questionAnnotation = "Read the following";
            } catch (JSONException e) {
                e.printStackTrace();
            }
            fragmentTransaction.replace(R.id.frameLayout,QuizPlayCarnegieFragment.newInstance(carnegieText, questionNo, levelNumber, questionAnnotation, competencyId, subjectId, strictParam));
            // Plain commit throws IllegalStateException if the activity state has already been
            // saved, unlike the commitAllowingStateLoss calls elsewhere.
            fragmentTransaction.commit();
            getSupportActionBar().setTitle("Question " + questionNo + "/" + totalQuestionsCount);
        }
    }

    @Override
    public void reloadQuestion()
    {
        secondChanceCount++;
        if (questionNo <= totalQuestionsCount) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            try {
                carnegieText = questionJson.getJSONObject(questionNo - 1).getJSONArray("options").getJSONObject(0).getString("value");
                questionAnnotation = questionJson.getJSONObject(questionNo - 1).getString("question_anotation");
                if (TextUtils.isEmpty(questionAnnotation))
                    questionAnnotation = "Read the following";
            } catch (JSONException e) {
                e.printStackTrace();
            }
            fragmentTransaction.replace(R.id.frameLayout, QuizPlayCarnegieFragment.newInstance(carnegieText, questionNo,levelNumber, questionAnnotation,competencyId,subjectId,strictParam));
            fragmentTransaction.commit();
            getSupportActionBar().setTitle("Question " + questionNo + "/" + totalQuestionsCount);
        }
    }

    @Override
    public void onBackPressed() {
        // Once isResult is set, back closes immediately; otherwise the user must confirm.
        if (isResult) {
            finish();
        } else {
            final CustomDialog dialog = new CustomDialog(mContext,
                    getString(R.string.quiz_back_confirm), new String[]{
                    getString(R.string.cancel), getString(R.string.ok)},
                    dialogListener);
            dialog.show();
        }

    }

    private CustomDialog.CustomDialogListener dialogListener = new CustomDialog.CustomDialogListener() {
        @Override
        public boolean onButtonClick(int resultID) {
            // Button index 0 is cancel and only dismisses the dialog; index 1 is ok and closes the
            // quiz.
            switch (resultID) {
                case 0:
                    break;
                case 1:
                    finish();
                    break;
            }
            return false;
        }

        @Override
        public void onCancelled() {

        }
    };

    @Override
    public void showEndResult(int currentQuestionId, boolean isCorrect, int score) {
        quizResultClearedMap.put(currentQuestionId, isCorrect);
        if (isCorrect)
            totalCorrectAnswers++;
        else
            totalWrongAnswers++;
        totalScore += score;

        jsonArrResultPoints.put(jsonPointsObj);
        jsonArrResultScore.put(jsonScoreObj);
        secondChanceCount = 0;
        SecondChance = 0;
        showLoadingDialog();
        getSupportActionBar().setTitle("Result");
        AsyncTaskExecutor.executeConcurrently(new SubmitResultAsynch(), new Void[0]);
    }

    @Override
    public void showResult(String question, String ppScore, String wpm, int questionNo, int currentAttempt, boolean isCorrect, String feedback, String correctAnswer, String givenAnswer, String phonetic, String soundEvent, short[] audioData, int latency) {
        showProgress("", false);
        // Score cases: both strings empty gives 0 and 0; a literal "null" pp score gives pp 0 with
        // wpm parsed; otherwise the pp fraction is scaled to a percentage and truncated. For
        // example, "0.876" becomes 87 and a wpm of "42.7" becomes 42.
        if (TextUtils.isEmpty(ppScore) && TextUtils.isEmpty(wpm)) {
            ppScoreArray[questionNo - 1] = 0;
            wpmScoreArray[questionNo - 1] = 0;
        } else if (ppScore.equals("null")){
            ppScoreArray[questionNo - 1] = 0;
            wpmScoreArray[questionNo - 1] = (int)Float.parseFloat(wpm);
        } else {
            ppScoreArray[questionNo - 1] = (int) (Float.parseFloat(ppScore) * 100);
            wpmScoreArray[questionNo - 1] = (int)Float.parseFloat(wpm);
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Passes the field carnegieText (the current passage) and the running totalScore as
        // accumulated so far.
        fragmentTransaction.replace(R.id.frameLayout, QuizResultCarnegieFragment.newInstance(question, ppScore, wpm, questionNo, carnegieText, totalScore, maxQuestionScore, totalQuestionsCount, feedback, correctAnswer, givenAnswer, phonetic, jsonArrayPronunciation, jsonArrayFluency, soundEvent, isCorrect, currentAttempt, audioData, latency));
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void showLoadingDialog() {
        showProgress("", false);

    }

    @Override
    public void hideLoadingDialog() {
        hideProgress();

    }

    @Override
    public void showSummary(ArrayList<String> errorWord, double persentageScore, double ppfull, String wrongPhoneme, String wrongPhonemeText, String wrongPhonemeGiven, String WPM, JSONArray recordedCarnegieWiseAccuracy, JSONArray recordedCarnegieWiseFluency) {
        // Added on top of the current fragment, not replacing it, under the tag "summary_fragment"
        // so hideSummary can find it.
        ReviewMispronouncedWordsFragment reviewMispronouncedWordsFragment = new ReviewMispronouncedWordsFragment(errorWord, mContext, persentageScore,ppfull,wrongPhoneme,wrongPhonemeText,wrongPhonemeGiven,WPM,recordedCarnegieWiseAccuracy,recordedCarnegieWiseFluency,false);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.frameLayout, reviewMispronouncedWordsFragment, "summary_fragment");
        fragmentTransaction.commitAllowingStateLoss();
        // Setting the enter transition after commit still takes effect, because the commit is only
        // scheduled and runs later.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            Slide slide = new Slide(Gravity.RIGHT);
            slide.setDuration(600);
            reviewMispronouncedWordsFragment.setEnterTransition(slide);
        }
    }

    @Override
    public void hideSummary() {
        // Removal happens only on API 21 and above. On older versions the summary fragment stays
        // in place.
        if (Build.VERSION.SDK_INT >= 21) {
            Slide slide = new Slide(Gravity.RIGHT);
            slide.setDuration(600);
            Fragment fr = fragmentManager.findFragmentByTag("summary_fragment");
            fr.setExitTransition(slide);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragmentManager.findFragmentByTag("summary_fragment"));
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Adds the values as floats, then divides as integers. For example, [87, 90, 75] gives 252 / 3
     * = 84, and [1, 2] gives 3 / 2 = 1.
     */
    private int averageOfArrayValue(int[] array) {
        float sum = 0;
        for (int i = 0; i < array.length; i++) {
            sum += (float) array[i];
        }
        // sum is truncated to int before dividing, so the average is an integer division
        float avg = (int)sum / array.length;
        return (int)avg;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The engine is static, so a new one is created only when none exists.
        if (mTextToSpeech == null) {
            textToSpeechInit();
        }
    }

    /**
     * Submits the collected results and carries the response details from the background step to
     * onPostExecute in its fields.
     */
    private class SubmitResultAsynch extends AsyncTask<Void, Void, Boolean> {

        private JSONObject resultJson;
        private JSONArray jsonArrBonus;
        private AchievementData achievementData;
        boolean isCleared = false;
        private String unlockedLevel = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // This local childId shadows the activity field but reads the same storage value.
            String childId = storageManager.getCurrentChildId();

            RequestJsonCreator requestJsonCreator = new RequestJsonCreator(mContext);
            JSONObject requestJson = requestJsonCreator.createSubmitQuizJson(quizId, levelNumber,
                    totalCorrectAnswers, totalWrongAnswers, jsonArrResultScore, childId, jsonArrResultPoints);

            InputStream responseStream = WebServiceHandler.submitQuizJson(mContext, requestJson);
            String jsonStr = StringUtils.convertStreamToString(responseStream);
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                // The whole response is kept even when it is not a success, and it is handed to
                // the end report.
                resultJson = jsonObj;
                if (WebServiceUtils.isSuccess(jsonObj)) {
                    JSONObject jsonData = jsonObj.getJSONObject("data");
                    String unlockedLevelNumber = jsonData.optString("unlocked_level_number");
                    // Any status other than the exact text "NOT CLEARED" counts as cleared.
                    isCleared = !jsonData.getString("quiz_clearedStatus").equals("NOT CLEARED");
                    // An unlock is recorded only for a cleared quiz with a non-empty level number.
                    // In time trial it is also cached in the static map under subject + topic +
                    // skill + child id.
                    if (!unlockedLevelNumber.isEmpty() && isCleared) {
                        String levelId = subjectName + topicName + skillName + storageManager.getCurrentChildId();
                        unlockedLevel = unlockedLevelNumber;
                        if (selectedQuizMode == CommonData.QuizModeType.TIME_TRIAL)
                            CommonData.mapTemporaryUnlockedLevels.put(levelId, unlockedLevelNumber);
                    }

                    // Only the first badge of the first achievement entry is used. The key
                    // "achivement" is spelled as the response sends it.
                    JSONArray achievementArr = jsonData.optJSONArray("achivement");
                    if (achievementArr != null && achievementArr.length() > 0) {
                        JSONObject achievementObj = achievementArr.getJSONObject(0);
                        JSONArray badgeArr = achievementObj.getJSONArray("badges");
                        JSONObject badgeObj = badgeArr.getJSONObject(0);
                        String achievementName = badgeObj.getString("badge_title");
                        String achievementDescription = badgeObj.getString("description");
                        int achievementBonus = badgeObj.getInt("badge_count");

                        EnumAchievement type = EnumAchievement.getEnum(achievementName);
                        achievementData = new AchievementData(null, achievementDescription, achievementName, achievementBonus, type);
                    }

                    jsonArrBonus = jsonData.optJSONArray("bonus");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // False whenever the request or parsing fails, because isCleared starts false.
            return isCleared;
        }

        @Override
        protected void onPostExecute(Boolean cleared) {
            super.onPostExecute(cleared);
            // The topic is passed as an empty string. This model is only read below for
            // unlockedLevel, noOfLevels and levelClick.
            QuizPlayExtraData model = new QuizPlayExtraData(categoryCode, categoryId, levelNumber, subjectName, "", skillName, unlockedLevel, noOfLevels, levelClick);
            try {
                // Modes 1 and 2 may set the recommend flag; every other mode passes false.
                if ((storageManager.getSelectedQuizMode() == 1) || (storageManager.getSelectedQuizMode() == 2)) {
                    boolean isRecommendClick = false;
                    if (storageManager.getSelectedQuizMode() == 1)
                    {
                        String unlockedLevel = model.unlockedLevel;
                        int totalLevels = model.noOfLevels;
                        int levelClick = model.levelClick;
                        // The recommend flag is true only when a level was unlocked and the
                        // clicked level is the last one, for example levelClick 8 with 8 levels.
                        if (unlockedLevel != null && !unlockedLevel.isEmpty() && ((levelClick == totalLevels) || storageManager.getSelectedQuizMode() == 4 || storageManager.getSelectedQuizMode() == 5)){
                            isRecommendClick = (levelClick == totalLevels);
                        }
                    }
                    // Averages over every question slot. A question without a showResult call
                    // keeps 0 and lowers the average.
                    int avgppscore = averageOfArrayValue(ppScoreArray);
                    int avgwpmcore = averageOfArrayValue(wpmScoreArray);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frameLayout, QuizEndReportFragment.newInstance(avgppscore, avgwpmcore, cleared, totalCorrectAnswers, totalWrongAnswers, isRecommendClick, quizResultClearedMap, achievementData, resultJson, jsonArrResultPoints, totalScore, maxQuestionScore));
                    fragmentTransaction.commitAllowingStateLoss();
                } else {
                    int avgppscore = averageOfArrayValue(ppScoreArray);
                    int avgwpmcore = averageOfArrayValue(wpmScoreArray);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frameLayout, QuizEndReportFragment.newInstance(avgppscore, avgwpmcore, cleared, totalCorrectAnswers, totalWrongAnswers, false, quizResultClearedMap, achievementData, resultJson, jsonArrResultPoints, totalScore, maxQuestionScore));
                    fragmentTransaction.commitAllowingStateLoss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


    }

    @Override
    public void onFinish() {
        finish();
    }

    @Override
    public void addScoreJsonObject(int ppScore, int wpmScore, int attempt, String valueAnswers) {
        jsonScoreObj = new JSONObject();
        try {
            int quesId = questionJson.getJSONObject(questionNo - 1).getInt("question_id");
            jsonScoreObj.put("QuestionID", quesId);
            jsonScoreObj.put("Score", ppScore);
            jsonScoreObj.put("TimeTaken", wpmScore);
            jsonScoreObj.put("Attempt", attempt);
            jsonScoreObj.put("GivenAnsIds", valueAnswers);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void addPointsJsonObject(String jsonPointObj, String markedSentence, double fluencyScore, double PPScore, ArrayList<String> mispronouncedWords) {
        try {
            jsonPointsObj = new JSONObject(jsonPointObj);
            int quesId = questionJson.getJSONObject(questionNo - 1).getInt("question_id");
            jsonPointsObj.put("QuestionID", quesId);
            jsonPointsObj.put("ppScore", PPScore);
            jsonPointsObj.put("wpm", fluencyScore);
            jsonPointsObj.put("markedText", markedSentence);
            // The list's text form loses its brackets, so [cat, dog] becomes "cat, dog".
            String mMispronouncedWords = mispronouncedWords.toString().replace("[", "").replace("]", "");
            jsonPointsObj.put("MispronouncedWords", mMispronouncedWords);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies an asset path under TARGET_BASE_PATH recursively. An entry whose listing is empty is
     * copied as a file.
     */
    private void copyFileOrDir(String path) {
        AssetManager assetManager = this.getAssets();
        String assets[] = null;
        try {
            Log.i("tag", "copyFileOrDir() " + path);
            assets = assetManager.list(path);
            if (assets.length == 0) {
                copyFile(path);
            } else {
                String fullPath = TARGET_BASE_PATH + path;
                Log.i("tag", "path=" + fullPath);
                File dir = new File(fullPath);
                // The nested checks reduce to one rule: create the directory only when it is
                // missing and the path does not start with one of the three listed prefixes.
                if (!dir.exists())
                    if (!dir.exists())
                        if (!dir.exists() && !path.startsWith("Dict") && !path.startsWith("USEnglishKids.CUData_YouthDB.4Ksen") && !path.startsWith("LM"))
                            if (!dir.mkdirs())
                                Log.i("tag", "could not create dir " + fullPath);
                for (int i = 0; i < assets.length; ++i) {
                    String p;
                    // At the asset root ("") child names are used without a prefix.
                    if (path.equals(""))
                        p = "";
                    else
                        p = path + "/";

                    // Paths under the three listed prefixes are not descended into, so their
                    // contents are never copied.
                    if (!path.startsWith("Dict") && !path.startsWith("USEnglishKids.CUData_YouthDB.4Ksen") && !path.startsWith("LM"))
                        copyFileOrDir(p + assets[i]);
                }
            }
        } catch (IOException ex) {
            Log.e("tag", "I/O Exception", ex);
        }
    }

    private void copyFile(String filename) {
        AssetManager assetManager = this.getAssets();

        InputStream in = null;
        OutputStream out = null;
        String newFileName = null;
        try {
            Log.i("tag", "copyFile() " + filename);
            in = assetManager.open(filename);
            // A ".jpg" suffix is dropped from the target name, so "img/a.jpg" is written as
            // "img/a" under the base path.
            if (filename.endsWith(".jpg"))
                newFileName = TARGET_BASE_PATH + filename.substring(0, filename.length() - 4);
            else
                newFileName = TARGET_BASE_PATH + filename;
            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } catch (Exception e) {
            Log.e("tag", "Exception in copyFile() of " + newFileName);
            Log.e("tag", "Exception in copyFile() " + e.toString());
        }

    }

    /**
     * Mirrors an asset directory into getFilesDir recursively and returns the absolute destination
     * path. IOException propagates to checkCarnegieDictionary, which deletes the partial tree.
     */
    private String copyDirorfileFromAssetManager(String arg_assetDir, String arg_destinationDir) throws IOException {
        String sPath = null;

        File destinationDir = new File(getFilesDir() + addLeadingSlash(arg_destinationDir));
        createDir(destinationDir); //create  base dir

        AssetManager asset_manager = mContext.getAssets();
        String[] files = asset_manager.list(arg_assetDir);

        sPath = destinationDir.getAbsolutePath();

        for (int i = 0; i < files.length; i++) {
            String p = addTrailingSlash(arg_assetDir) + files[i];
            String[] innerfiles = asset_manager.list(p);
            // An entry with an empty listing is treated as a file; anything else is a
            // subdirectory.
            if (innerfiles.length == 0) {
                //its a file
                copyAssetFile(p, addTrailingSlash(sPath) + files[i]);   //copy file to destination
            } else {
                copyDirorfileFromAssetManager(p, addTrailingSlash(arg_destinationDir) + files[i]); //recurse
            }
        }
        return sPath;
    }

    private void copyAssetFile(String assetFilePath, String destinationFilePath) throws IOException {
        InputStream in = mContext.getAssets().open(assetFilePath);
        OutputStream out = new FileOutputStream(destinationFilePath);

        byte[] buf = new byte[1024];
        int len;
        // Copies in 1 KB chunks until read returns no more bytes.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * "AA" becomes "AA/"; a path already ending in '/' is returned unchanged. An empty string
     * makes charAt throw.
     */
    private String addTrailingSlash(String path) {
        if (path.charAt(path.length() - 1) != '/') {
            path += "/";
        }
        return path;
    }

    /**
     * "AA" becomes "/AA", so it can be appended directly to getFilesDir. An empty string makes
     * charAt throw.
     */
    private String addLeadingSlash(String path) {
        if (path.charAt(0) != '/') {
            path = "/" + path;
        }
        return path;
    }

    /**
     * An existing directory is accepted. A plain file at the path, or a failed mkdirs, throws
     * IOException.
     */
    private void createDir(File dir) throws IOException {
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                throw new IOException("Can't create directory, a file is in the way");
            }
        } else {
            dir.mkdirs();
            if (!dir.isDirectory()) {
                throw new IOException("Unable to create directory");
            }
        }

    }


/**
 * Serializable holder of the level context. The fixed serialVersionUID keeps serialized forms
 * compatible across builds.
 */
public static class QuizPlayExtraData implements Serializable
{
    private static final long serialVersionUID = 1L;
    public String categoryCode;
    public int categoryId;
    public int levelId;
    public String subjectName;
    public String topicName;
    public String skillName;
    public String unlockedLevel;
    public int noOfLevels;
    public int levelClick;

    public QuizPlayExtraData(String categoryCode, int categoryId, int levelId, String subjectName, String topicName, String skillName, String unlockedLevel, int noOfLevels, int levelClick) {
        this.categoryCode = categoryCode;
        this.categoryId = categoryId;
        this.levelId = levelId;
        this.subjectName = subjectName;
        this.topicName = topicName;
        this.skillName = skillName;
        this.unlockedLevel = unlockedLevel;
        this.noOfLevels = noOfLevels;
        this.levelClick = levelClick;
    }
}

   /**
    * Listener for the incompatible-analyzer dialog. Both the single "OK" button (index 0) and
    * cancelling dismiss it, open the leaderboard and close the quiz.
    */
   private CustomDialog.CustomDialogListener listener = new CustomDialog.CustomDialogListener() {
            @Override
            public boolean onButtonClick(int resultID) {
                if (resultID == 0) {
                    dialog.dismiss();
                    com.evvalor.playablo.ActivityInvoker.launchLeaderBoard(mContext);
                    finish();
                }
                return false;
            }
            @Override
            public void onCancelled() {
                dialog.dismiss();
                com.evvalor.playablo.ActivityInvoker.launchLeaderBoard(mContext);
                finish();
            }
        };
 }
