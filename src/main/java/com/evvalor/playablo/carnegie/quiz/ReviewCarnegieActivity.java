/*
 * Shows a scored review of one finished quiz as swipeable pages: one page per answered question,
 * then a closing summary page of quiz-wide averages and mispronounced words. onCreate reads the
 * quiz mode, starts BindQuizReview to fetch the review from the web service in the background, and
 * wires the previous/next arrows. When the response arrives, onPostExecute builds running score
 * totals, installs ReviewSlidePagerAdapter on the ViewPager and keeps CurrentPage and the arrows
 * in step with swipes. A single TextToSpeech engine held in a static field is stopped on page
 * scroll and back press and shut down in onDestroy.
 */
package com.evvalor.playablo.carnegie.quiz;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.views.CustomDialog;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewCarnegieActivity extends AppCompatActivity implements ReviewMispronouncedWordsFragment.OnFragmentInteractionListener {

    private static final String TAG = "ReviewCarnegieActivity";

    /**
     * Intent extra keys: the quiz id is read as an int (default -1) in doInBackground, and the
     * mode as a string in onCreate.
     */
    public static final String EXTRA_SELECTED_QUIZ_ID = "extra.parent.quiz.id";
    public static final String EXTRA_STR_QUIZ_MODE = "extra.parent.quiz.mode";

    private Context context;
    ViewPager viewPager;
    /**
     * Index of the shown page, from 0 to the question count; the highest value is the summary
     * page.
     */
    private int CurrentPage = 0;
    private ImageView prevBtn, nextBtn;
    /**
     * Written on the background thread and read on the UI thread once onPostExecute runs; it stays
     * null when the request fails.
     */
    private JSONArray jsonArrQuestions;
    private PagerAdapter mPagerAdapter;
    private CommonData.QuizModeType quizMode;
    private int maxQuestionScore;
    /**
     * Quiz-wide averages, colours and labels from the response, handed only to the summary page.
     */
    private String fluencyColorCode;
    private String accuracyColorCode;
    private double fluencyAvg;
    private double accuAvg;
    private String fluencyKey;
    private String accuracyKey;


    public static TextToSpeech mTextToSpeech;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_carnegie);
        context = this;
        // The mode string is mapped to a QuizModeType that every question page receives.
        quizMode = CommonData.QuizModeType.getType(getIntent().getStringExtra(EXTRA_STR_QUIZ_MODE));
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Quiz Review");

        // Started before the views are looked up; its results are applied in onPostExecute on the
        // UI thread, which runs after onCreate has assigned viewPager.
        AsyncTaskExecutor.executeConcurrently(new BindQuizReview());
        prevBtn = (ImageView) findViewById(R.id.prevBtn);
        nextBtn = (ImageView) findViewById(R.id.nextBtn);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Each arrow moves one page and refreshes arrow visibility; once the pager listener is
        // set, swipes update CurrentPage as well.
        prevBtn.setOnClickListener(view -> {
            CurrentPage--;
            viewPager.setCurrentItem(CurrentPage, true);
            showButtons();
        });

        nextBtn.setOnClickListener(view -> {
            CurrentPage++;
            viewPager.setCurrentItem(CurrentPage, true);
            showButtons();
        });

        // Engine setup is asynchronous, so the rate and language are chosen in onInit.
        mTextToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    Intent checkTTSIntent = new Intent();
                    checkTTSIntent
                            .setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);

                    // Speech runs at 0.8 of the normal rate. en-IN is used when the engine has
                    // that language or language-plus-country, and the device default locale
                    // otherwise.
                    mTextToSpeech.setSpeechRate(0.8F);
                    Locale loc = new Locale("en", "IN");

                    switch (mTextToSpeech.isLanguageAvailable(loc)) {

                        case TextToSpeech.LANG_AVAILABLE:
                        case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                            mTextToSpeech.setLanguage(loc);
                            break;
                        case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                            mTextToSpeech.setLanguage(loc);
                            break;
                        case TextToSpeech.LANG_MISSING_DATA:
                            mTextToSpeech.setLanguage(Locale.getDefault());
                            break;
                        case TextToSpeech.LANG_NOT_SUPPORTED:
                            mTextToSpeech.setLanguage(Locale.getDefault());
                            break;
                    }

                }

            }
        });

    }

    /**
     * Hides the back arrow on the first page and the forward arrow on the summary page at index
     * questions length. With 3 questions, pages run 0..3, and page 3 shows only the back arrow.
     */
    void showButtons() {
        if (CurrentPage <= 0) {
            prevBtn.setVisibility(View.GONE);
            nextBtn.setVisibility(View.VISIBLE);
        } else if (CurrentPage >= jsonArrQuestions.length()) {
            prevBtn.setVisibility(View.VISIBLE);
            nextBtn.setVisibility(View.GONE);
        } else {
            prevBtn.setVisibility(View.VISIBLE);
            nextBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Speech is cut off at once instead of waiting for the shutdown in onDestroy.
        if (mTextToSpeech.isSpeaking()) {
            mTextToSpeech.stop();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Releases the engine; it cannot speak after this.
        mTextToSpeech.shutdown();
        super.onDestroy();
    }

    /**
     * The summary page here is built with isReview true, which hides the button that calls this,
     * so the activity has nothing to do.
     */
    @Override
    public void hideSummary() {

    }

    /**
     * Fetches the review for the current child and quiz id off the UI thread and stores quiz-wide
     * values in the activity's fields. Back on the UI thread, it builds the pager or shows a
     * not-found dialog.
     */
    private class BindQuizReview extends AsyncTask<Void, Void, Void> {
        JSONArray fluencyIntervals;
        JSONArray accuracyIntervals;
        /**
         * score[i] is the running total of marks for questions 0..i.
         */
        int[] score;
        int totalScore = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String childId = StorageManager.getInstance(context).getCurrentChildId();
            int quizId = getIntent().getIntExtra(EXTRA_SELECTED_QUIZ_ID, -1);
            JSONObject reviewQuizJSONReq = new RequestJsonCreator(context).createReviewQuizReq(childId, quizId);
            InputStream streamLeaderBoard = WebServiceHandler.getReviewQuiz(context, reviewQuizJSONReq);
            // response stays null when no stream came back.
            String response = null;
            if (streamLeaderBoard != null)
                response = StringUtils.convertStreamToString(streamLeaderBoard);
            // Any exception, including a missing required key, is printed and swallowed. Fields
            // assigned before it keep their values, and the rest keep their defaults.
            try {
                JSONObject responseJson = new JSONObject(response);
                // Fields are filled only for a success response; otherwise jsonArrQuestions stays
                // null, and onPostExecute shows the not-found dialog.
                if (WebServiceUtils.isSuccess(responseJson)) {
                    JSONObject jsonData = responseJson.getJSONObject("data");
                    jsonArrQuestions = jsonData.getJSONArray("questions");

                    //get total score
                    totalScore = jsonData.getInt("TotalScore");

                    // These use opt, so either may be null; they are passed on to the pages as is.
                    accuracyIntervals = jsonData.optJSONArray("CarnegieAccuracy");
                    fluencyIntervals = jsonData.optJSONArray("CarnegieFluency");

                    //score for quiz
                    maxQuestionScore = jsonData.optInt("TotalScore");

                    accuAvg = jsonData.getDouble("QuizAccuracy");
                    fluencyAvg = jsonData.getDouble("QuizFluency");
                    fluencyColorCode = jsonData.getString("QuizFluencyColor");
                    accuracyColorCode = jsonData.getString("QuizAccuracyColor");
                    fluencyKey = jsonData.getString("QuizFluencyKey");
                    accuracyKey = jsonData.getString("QuizAccuracyKey");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The activity may have closed while the request ran; building views and fragments is
            // then skipped.
            if (isFinishing() || isDestroyed())
                return;
            if (jsonArrQuestions != null && jsonArrQuestions.length() > 0) {
                score = new int[jsonArrQuestions.length()];
                // Builds cumulative totals: marks 2, 0, 3 give scores 2, 2, 5. A question whose
                // mark_obtained can't be read adds 0.
                for (int question = 0; question < jsonArrQuestions.length(); question++) {
                    score[question] = 0;
                    for (int subQuestion = 0; subQuestion <= question; subQuestion++) {
                        // used to get score of questions
                        int[] questionWiseScore = new int[jsonArrQuestions.length()];
                        try {
                            questionWiseScore[subQuestion] = jsonArrQuestions.getJSONObject(subQuestion).getInt("mark_obtained");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        score[question] += questionWiseScore[subQuestion];
                    }
                }
                mPagerAdapter = new ReviewCarnegieActivity.ReviewSlidePagerAdapter(getSupportFragmentManager(), jsonArrQuestions, totalScore, score, accuracyIntervals, fluencyIntervals, context);
                viewPager.setAdapter(mPagerAdapter);
                // CurrentPage is still 0 unless an arrow was tapped during loading.
                viewPager.setCurrentItem(CurrentPage, true);
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // Any swipe movement stops speech, so it doesn't play over the next page.
                        if (mTextToSpeech.isSpeaking()) {
                            mTextToSpeech.stop();
                        }
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Keeps CurrentPage matched to swipes, so the arrows step from the page
                        // actually shown.
                        CurrentPage = position;
                        showButtons();
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
                showButtons();

            } else {
                // Shown after a failed request, a parse error or an empty question list; its OK
                // button closes the activity through listener.
                dialog = new CustomDialog(context, "Quiz Review not found. Please go online to see review of this quiz.", new String[]{"OK"}, listener);
                dialog.show();

            }
        }
    }

    /**
     * Kept in a field so listener can dismiss it.
     */
    CustomDialog dialog;

    CustomDialog.CustomDialogListener listener = new CustomDialog.CustomDialogListener() {

        @Override
        public boolean onButtonClick(int whichButton) {
            // Only button 0 (OK) exists; it dismisses the dialog and finishes the activity.
            switch (whichButton) {
                case 0:
                    dialog.dismiss();
                    finish();
                    break;
            }
            return false;
        }

        @Override
        public void onCancelled() {

        }
    };

    /**
     * Supplies question pages for positions below the question count and the summary page at the
     * last position.
     */
    private class ReviewSlidePagerAdapter extends FragmentStatePagerAdapter {
        private JSONArray jsonArrayQuestions;
        private int totalScore;
        private int[] currentScore;
        private JSONArray accuracyIntervals;
        private JSONArray fluencyIntervals;

        public ReviewSlidePagerAdapter(FragmentManager supportFragmentManager, JSONArray jsonArrQuestions, int totalScore, int[] score, JSONArray accuracyIntervals, JSONArray fluencyIntervals, Context context) {
            super(supportFragmentManager);
            this.jsonArrayQuestions = jsonArrQuestions;
            this.totalScore = totalScore;
            this.accuracyIntervals = accuracyIntervals;
            this.fluencyIntervals = fluencyIntervals;
            this.currentScore = score;
        }

        @Override
        public Fragment getItem(int position) {
            // Gives a question page the first entry of points, the running score for this position
            // and the first option's value as the answer. The answer stays empty when options
            // can't be read.
            if (position < jsonArrayQuestions.length()) {
                JSONObject jsonObjectQuestion = null;
                JSONObject jsonObjectPoint = null;
                try {
                    jsonObjectQuestion = jsonArrayQuestions.getJSONObject(position);
                    jsonObjectPoint = jsonObjectQuestion.getJSONArray("points").getJSONObject(0);
                    jsonObjectQuestion.getJSONArray("score").getJSONObject(0);
                } catch (JSONException e) {
                    Log.e(TAG, "getItem: JSON Exception", e);
                }

                String answer = "";
                try {
                    answer = jsonObjectQuestion.getJSONArray("options").getJSONObject(0).getString("value");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return new ReviewSlidePageFragment(position, jsonObjectPoint, currentScore[position], totalScore, quizMode, accuracyIntervals, fluencyIntervals, jsonArrayQuestions.length(), answer);
            } else {

                // Collects mispronounced words across all questions, each kept once in first-seen
                // order.
                ArrayList<String> words = new ArrayList<>();
                for (int i = 0; i < jsonArrayQuestions.length(); i++) {
                    // A question whose points can't be read throws here and is skipped; the others
                    // still contribute.
                    try {
                        String str = jsonArrayQuestions.optJSONObject(i).optJSONArray("points").optJSONObject(0).optString("WordsMispronounced");
                        // WordsMispronounced is a bracketed comma list with brackets and all
                        // spaces stripped, so "[cat, dog ,12]" becomes "cat,dog,12".
                        str = str.replace("[", "").replace("]", "").replace(" ", "");

                        if (!TextUtils.isEmpty(str)) {
                            ArrayList<String> temp = new ArrayList<String>(Arrays.asList(str.split(",")));
                            for (int j = 0; j < temp.size(); j++) {
                                int letters = 0;
                                for (int k = 0; k < temp.get(j).length(); k++) {
                                    if (Character.isLetter(temp.get(j).charAt(k))) {
                                        letters++;
                                    }
                                }
                                // Tokens with no letter, such as "12" above, are dropped, and
                                // words already collected from earlier questions are skipped.
                                if (letters != 0)
                                    if (!words.contains(temp.get(j))) {
                                        words.add(temp.get(j));
                                    }
                            }
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // isReview true makes the page show its header and hide the result button.
                return new ReviewMispronouncedWordsFragment(words, context, accuAvg, fluencyAvg, accuracyColorCode, fluencyColorCode, accuracyKey, fluencyKey, accuracyIntervals, fluencyIntervals, true);
            }

        }

        @Override
        public int getCount() {
            // One extra page for the summary.
            return jsonArrayQuestions.length() + 1;
        }
    }
}
