/*
 * Runs one quiz session. Questions are fetched from a web service in the background and shown one
 * at a time in a view chosen by question type; each submission is scored, and the per-question
 * results are posted before the result screen opens. onCreate calls init to read intent and
 * storage values and wire the views, then starts BindQuestionAsynch, which hands the first
 * question to showQuestion and displayQuestion. The submit button alternates between SUBMIT, which
 * scores the answer through onSubmitClick, and TAP_TO_CONTINUE, which advances to the next
 * question or, after the last one, starts SubmitResultAsynch. Time-trial mode times each question,
 * and a timeout records a wrong answer; practice mode gives one second chance and scores 1 per
 * correct answer. The counters and jsonArrResultScore are shared across all these steps and read
 * at submission.
 */
package com.evvalor.playablo.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.data.AchievementData;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.CommonData.QuizModeType;
import com.evvalor.playablo.data.EnumAchievement;
import com.evvalor.playablo.data.EnumQuestionType;
import com.evvalor.playablo.data.EnumSubmitBtnStatus;
import com.evvalor.playablo.fragments.FragmentResultAnswer;
import com.evvalor.playablo.quiz.views.CustomTimerView;
import com.evvalor.playablo.quiz.views.QuizPlayViewBase;
import com.evvalor.playablo.quiz.views.QuizSubmitButton;
import com.evvalor.playablo.quiz.views.QuizViewMCQ;
import com.evvalor.playablo.quiz.views.QuizViewMMCQ;
import com.evvalor.playablo.quiz.views.QuizViewMatch;
import com.evvalor.playablo.quiz.views.QuizViewOrder;
import com.evvalor.playablo.quiz.views.QuizViewSort;
import com.evvalor.playablo.views.CustomDialog;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.Logging;
import com.cyterix.decider.base.utils.NetworkUtils;
import com.cyterix.decider.base.utils.SoundFactory;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityQuizPlay extends BaseActivity implements
        FragmentResultAnswer.OnFeedbackButtonListener {

    /**
     * Intent extra keys read by BindQuestionAsynch to build the quiz request; the category id and
     * level number fall back to -1 when absent.
     */
    public static final String EXTRA_CATEGORY_CODE = "extra.category.code";
    public static final String EXTRA_CATEGORY_ID = "extra.category.id";
    public static final String EXTRA_LEVEL_NO = "extra.level.no";
    /**
     * Set in onCreate from storage before init and initSound run, and passed along with every
     * sound call and the quiz request.
     */
    public static String childId;
    public static final String SOUND_QUIZ_OPTION_SELECT_MCQ = "option.select.mcq";
    public static final String SOUND_QUIZ_ANSWER_CORRECT = "option.correct";
    public static final String SOUND_QUIZ_ANSWER_WRONG = "option.wrong";
    /**
     * Reset to false by displayQuestion for each question, and set to true by onSubmitClick once a
     * question is settled, either correct or wrong with no retry left.
     */
    public static boolean isQuesFinished = false;
    public static final String SOUND_QUIZ_TAB_TOCONTINUE = "quiz.tap.continue";

    private FrameLayout gamePlaceHolder;
    private QuizSubmitButton btnSubmit;
    private CustomTimerView timerView;
    private SeekBar ptsProgressBar;
    private TextView tvPts;
    /**
     * Stays null until BindQuestionAsynch gets a successful response; onPostExecute checks for
     * null before showing anything.
     */
    private JSONArray jsonArrQuestions;
    /**
     * Set by showQuestion and read by addScoreJsonObject for the question_id of each recorded
     * result.
     */
    private JSONObject jsonCurrentQuestion;

    private SoundFactory soundFactory;

    public String subjectName;
    private QuizPlayViewBase quizPlayView;
    private EnumQuestionType prevQuestionType;
    private CommonData.QuizModeType selectedQuizMode;
    /**
     * Passed to the feedback fragment together with ranOutOfTime; it stays null until the first
     * question is settled.
     */
    private Boolean answerStatus;
    private Boolean ranOutOfTime = false;
    private ImageView imgViewFeedback;
    private FragmentResultAnswer fragmentResultAnswer;
    private boolean isFeedbackVisible = false;
    private String feedbackForCorrectAnswer;
    private String feedbackForIncorrectAnswer;
    private String imageForCorrectAnswer;
    private String imageForIncorrectAnswer;

    /**
     * Mirrors the feedback button's visibility so onPause and onDestroy can reapply it.
     */
    private boolean isFeedbackButtonShown = false;

    private String categoryCode;
    private int categoryId;
    private int levelNumber;
    /**
     * Read from the quiz response: quizTimeInSec is the per-question timer length,
     * maxQuestionScore is the progress bar maximum, and quizId is sent back with the results.
     */
    private int quizTimeInSec;
    private int maxQuestionScore;
    private int quizId;
    private String topicName;
    private String skillName;


    /**
     * Zero-based index of the question on screen; the action bar title shows it plus one.
     */
    private int currentQuestionIndex = 0;
    private int totalScored = 0;
    private int totalCorrectAnswers = 0;
    private int totalWrongAnswers = 0;
    /**
     * Practice answers that are correct only on the second try are counted here instead of in
     * totalCorrectAnswers.
     */
    private int totalSecondChanceAnswer = 0;
    /**
     * Set to the size of the fetched question array and used as the denominator of the practice
     * percentage.
     */
    private int totalQuestionsCount = 0;
    /**
     * Either 0 or 1 for the current question; showQuestion resets it, and a first wrong answer in
     * practice raises it to 1.
     */
    private int secondChanceCount = 0;

    /**
     * Holds one entry per settled question, whether correct, wrong after the final attempt, or
     * timed out, in answer order; it is sent whole by SubmitResultAsynch.
     */
    private JSONArray jsonArrResultScore = new JSONArray();
    /**
     * Shared by the back button and the action bar home arrow; the button labels are given as
     * cancel then ok, so index 1 is the OK choice and the only one that closes the activity.
     */
    private CustomDialog.CustomDialogListener dialogListener = new CustomDialog.CustomDialogListener() {
        @Override
        public void onCancelled() {
        }

        @Override
        public boolean onButtonClick(int buttonId) {
            if (buttonId == 1) {
                ActivityQuizPlay.this.finish();
            }
            return false;
        }
    };
    /**
     * Built in init as mode category, subject, topic and skill joined by slashes.
     */
    private String gaEventLabel = "";
    private View secondChanceView;
    /**
     * Tapping the second-chance banner only hides it; the retry state stays as onSubmitClick left
     * it.
     */
    private View.OnClickListener onSecondChanceViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            secondChanceView.setVisibility(View.GONE);
        }
    };

    /**
     * Passed to each quiz view in displayQuestion; through it the view drives the submit button
     * state and asks for the timer to start.
     */
    private QuizPlayViewBase.QuizPlayViewListener quizPlayListener = new QuizPlayViewBase.QuizPlayViewListener() {
        @Override
        public void onResultCalculated() {
        }

        @Override
        public void setSubmitButtonStatus(EnumSubmitBtnStatus submitBtnStatus) {
            btnSubmit.setBtnStatus(submitBtnStatus);
        }

        @Override
        public void startTimer() {
            // The timer runs only in time trial, for quizTimeInSec per question; in practice the
            // request is ignored.
            if (selectedQuizMode == CommonData.QuizModeType.TIME_TRIAL) {
                timerView.start(quizTimeInSec, timerEndListener);
            }
        }
    };
    /**
     * Handles the expiry of a time-trial question by recording it as wrong, with no answer given.
     */
    private CustomTimerView.OnTimerEndListener timerEndListener = new CustomTimerView.OnTimerEndListener() {
        @Override
        public void onEnd(CustomTimerView timerView) {
            if (ActivityQuizPlay.this.selectedQuizMode == CommonData.QuizModeType.TIME_TRIAL) {
                // A button already at TAP_TO_CONTINUE means the question was settled before time
                // ran out, so the expiry is ignored and nothing is counted twice.
                if (btnSubmit.getBtnStatus() != EnumSubmitBtnStatus.TAP_TO_CONTINUE) {
                    soundFactory.playAudio(SOUND_QUIZ_ANSWER_WRONG, childId);

                    showToast("Time Over");
                    // Asks the view to settle the question; the second flag is true only on this
                    // timeout path.
                    quizPlayView.calculateResult(true, true);

                    totalWrongAnswers++;
                    // The entry has score 0 and TimeTaken -1, which sets timeouts apart from
                    // submitted answers, whose time is at least 1. The attempt is 1 or 2, and the
                    // answer is empty.
                    addScoreJsonObject(0, -1, secondChanceCount + 1, "");

                    answerStatus = false;
                    ranOutOfTime = true;
                    // The feedback button depends only on the correct-answer text and image. If
                    // both are empty, no button is shown, even though feedback for a wrong answer
                    // may exist.
                    if (TextUtils.isEmpty(feedbackForCorrectAnswer) && TextUtils.isEmpty(imageForCorrectAnswer)) {
                        setVisibilityOfFeedbackButton(false);
                    }else{
                        setVisibilityOfFeedbackButton(true);
                    }



                }
            }
        }
    };

    /**
     * Dispatches on the button's current state, so one button serves both for answering and for
     * moving on.
     */
    private View.OnClickListener onSubmitBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EnumSubmitBtnStatus btnStatus = btnSubmit.getBtnStatus();
            try {
                switch (btnStatus) {
                    case SUBMIT:
                        onSubmitClick();
                        break;

                    case TAP_TO_CONTINUE:
                        soundFactory.playAudio(SOUND_QUIZ_TAB_TOCONTINUE, childId);

                        //Stops Text To Speech
                        QuizPlayViewBase.mTextToSpeech.stop();

                        // On the last question, the button is disabled before the submit task
                        // starts, so a further tap cannot start a second submission of the same
                        // results.
                        if (currentQuestionIndex == jsonArrQuestions.length() - 1) {
                            v.setEnabled(false);
                            showToast("Completed");
                            AsyncTaskExecutor.executeConcurrently(new SubmitResultAsynch());
                        } else {
                            // The index is incremented first because displayQuestion builds the
                            // title from the field, not from its parameter.
                            showQuestion(++currentQuestionIndex);
                        }
                        // Clears the previous question's feedback button and panel before the next
                        // one is answered.
                        setVisibilityOfFeedbackButton(false);
                        hideFeedback();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_play);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must come before initSound and the fetch, since both pass childId on.
        childId = storageManager.getCurrentChildId();
        init();
        // The returned connectivity result is not used; the fetch below runs either way.
        NetworkUtils.isConnected(mContext, true);
        initSound();
        // Started after init so that selectedQuizMode is already set when doInBackground reads it.
        AsyncTaskExecutor.executeConcurrently(new BindQuestionAsynch());
    }

    /**
     * Registers the four quiz sounds under their keys; releaseSound frees the same four keys in
     * onDestroy.
     */
    private void initSound() {
        soundFactory = SoundFactory.getInstance(mContext);
        soundFactory.preparePlayer(SOUND_QUIZ_OPTION_SELECT_MCQ, R.raw.sound_quiz_btn_select, childId);
        soundFactory
                .preparePlayer(SOUND_QUIZ_ANSWER_CORRECT, R.raw.sound_quiz_answer_correct, childId);
        soundFactory.preparePlayer(SOUND_QUIZ_ANSWER_WRONG, R.raw.sound_quiz_answer_wrong, childId);
        soundFactory.preparePlayer(SOUND_QUIZ_TAB_TOCONTINUE, R.raw.sound_quiz_tap_to_continue, childId);

    }

    private void releaseSound() {
        soundFactory.release(SOUND_QUIZ_OPTION_SELECT_MCQ);
        soundFactory.release(SOUND_QUIZ_ANSWER_CORRECT);
        soundFactory.release(SOUND_QUIZ_ANSWER_WRONG);
        soundFactory.release(SOUND_QUIZ_TAB_TOCONTINUE);

    }

    private void init() {
        Intent intent = ActivityQuizPlay.this.getIntent();
        subjectName = intent.getStringExtra("level.subject.name");
        topicName = intent.getStringExtra("topics.topic.name");
        skillName = intent.getStringExtra("topics.skill.name");
        gaEventLabel = CommonData.getGAQuizModeCategory(QuizModeType
                .getType(storageManager.getSelectedQuizMode()))
                + "/"
                + subjectName
                + "/"
                + topicName
                + "/"
                + skillName;
        this.gamePlaceHolder = (FrameLayout) findViewById(R.id.gamePlaceHolder);
        this.btnSubmit = (QuizSubmitButton) findViewById(R.id.btnSubmit);
        timerView = (CustomTimerView) findViewById(R.id.timerView);
        ptsProgressBar = (SeekBar) findViewById(R.id.ptsProgressBar);
        tvPts = (TextView) findViewById(R.id.tvPts);
        secondChanceView = findViewById(R.id.secondChanceView);

        // The seek bar is disabled so it only displays the running score; BindQuestionAsynch sets
        // its maximum once the quiz total is known.
        ptsProgressBar.setProgress(0);
        ptsProgressBar.setEnabled(false);
        selectedQuizMode = QuizModeType.getType(storageManager.getSelectedQuizMode());

        // INVISIBLE keeps the timer's layout space, so the other views do not shift in practice
        // mode.
        if (selectedQuizMode == QuizModeType.PRACTICE) {
            timerView.setVisibility(View.INVISIBLE);

        }

        this.btnSubmit.setOnClickListener(onSubmitBtnClick);
        secondChanceView.setOnClickListener(onSecondChanceViewClick);

        imgViewFeedback = (ImageView) findViewById(R.id.btnFeedback);
        // Opens feedback on the first touch; returning true consumes every event on the view, so
        // no click handling happens on it.
        imgViewFeedback.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showFeedback();
                }
                return true;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow asks for the same confirmation as the back button instead of leaving at
        // once.
        if (item.getItemId() == android.R.id.home) {
            CustomDialog dialog = new CustomDialog(mContext, getString(R.string.quiz_back_confirm),
                    new String[]{getString(R.string.cancel), getString(R.string.ok)},
                    dialogListener);
            dialog.show();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Loads the question at the index, resets the second-chance state, and reads the four feedback
     * fields with optString, which yields an empty string when a key is missing. A parse failure
     * or an unknown type returns early and leaves the previous view in place.
     */
    private void showQuestion(int questionIndex) {
        EnumQuestionType questionType = null;
        try {
            secondChanceCount = 0;
            secondChanceView.setVisibility(View.GONE);
            jsonCurrentQuestion = jsonArrQuestions.getJSONObject(questionIndex);
            String strQuesType = jsonCurrentQuestion.getString("question_type");
            feedbackForCorrectAnswer = jsonCurrentQuestion.optString("FeedbackForCorrectAnswer");
            imageForCorrectAnswer  = jsonCurrentQuestion.optString("ImageForCorrectAnswer");
            feedbackForIncorrectAnswer = jsonCurrentQuestion.optString("FeedbackForIncorrectAnswer");
            imageForIncorrectAnswer = jsonCurrentQuestion.optString("ImageForIncorrectAnswer");

            questionType = EnumQuestionType.getQuestionType(strQuesType);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (questionType == null) {
            return;
        }

        // When the type matches prevQuestionType, the existing view is reused and only its content
        // is replaced.
        if (prevQuestionType != null && prevQuestionType == questionType) {
            displayQuestion(questionIndex, quizPlayView);
            return;
        }

        // Each type gets a new view instance; the MATCH view is the only one built without the
        // subject name.
        switch (questionType) {
            case MCQ:
                quizPlayView = new QuizViewMCQ(mContext, subjectName);
                break;
            case MMCQ:
                quizPlayView = new QuizViewMMCQ(mContext, subjectName);
                break;
            case ORDER:
                quizPlayView = new QuizViewOrder(mContext, subjectName);
                break;
            case MATCH:
                quizPlayView = new QuizViewMatch(mContext);
                break;
            case SORT:
                quizPlayView = new QuizViewSort(mContext, subjectName);
                break;
        }

        // Removes the previous view so the placeholder holds exactly one question view.
        gamePlaceHolder.removeAllViews();
        gamePlaceHolder.addView(quizPlayView);
        displayQuestion(questionIndex, quizPlayView);
    }

    /**
     * Stops the previous question's timer before the view loads its question and may ask through
     * the listener for a fresh start. For example, index 2 in a 10-question quiz is titled
     * Question 3/10.
     */
    private void displayQuestion(int questionIndex, QuizPlayViewBase quizPlayView) {
        try {
            timerView.stop();
            isQuesFinished = false;
            quizPlayView.displayQuestion(jsonArrQuestions.getJSONObject(questionIndex), quizPlayListener);
            this.quizPlayView = quizPlayView;
            getSupportActionBar().setTitle(
                    "Question " + (currentQuestionIndex + 1) + "/" + jsonArrQuestions.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * INVISIBLE instead of GONE keeps the layout stable; the flag is updated together with the
     * visibility.
     */
    private void setVisibilityOfFeedbackButton(boolean isShown){
        if (isShown){
            imgViewFeedback.setVisibility(View.VISIBLE);
            isFeedbackButtonShown = true;
        }else {
            imgViewFeedback.setVisibility(View.INVISIBLE);
            isFeedbackButtonShown = false;
        }
    }

    /**
     * Stops any speech and then shows a new feedback fragment built from the current result and
     * feedback fields, replacing whatever the resultAnswer container held.
     */
    private void showFeedback(){
        if(QuizPlayViewBase.mTextToSpeech != null) {
            QuizPlayViewBase.mTextToSpeech.stop();
        }

        fragmentResultAnswer = FragmentResultAnswer.newInstance(answerStatus, ranOutOfTime, feedbackForCorrectAnswer, imageForCorrectAnswer, feedbackForIncorrectAnswer, imageForIncorrectAnswer);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.resultAnswer, fragmentResultAnswer);
        fragmentTransaction.commit();

        // commit only schedules the transaction, so the slide transitions set here still apply
        // when the fragment enters; they are set only on API 21 and up, where Slide exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slideTransition = new Slide(Gravity.RIGHT);
            slideTransition.setDuration(600);
            fragmentResultAnswer.setEnterTransition(slideTransition);
            fragmentResultAnswer.setExitTransition(slideTransition);
        }
    }

    /**
     * Scores the current answer. The first argument to calculateResult is false only on a first
     * attempt in practice, where a wrong answer can still be retried.
     */
    private void onSubmitClick() {
        boolean result = quizPlayView.calculateResult((selectedQuizMode != QuizModeType.PRACTICE || secondChanceCount >= 1) , false);
        // Time is read before pausing the timer. A reading of 0 is stored as 1, so a submitted
        // answer always has a positive time.
        int timeTaken = timerView.getTimerValue();
        timerView.pause();
        if (timeTaken == 0) {
            timeTaken = 1;
        }
        if (result) {
            isQuesFinished = true;
            answerStatus = true;
            ranOutOfTime = false;

            soundFactory.playAudio(SOUND_QUIZ_ANSWER_CORRECT, childId);

            int score ;
            // In practice every correct answer scores 1; otherwise the view computes the score
            // from the elapsed time.
            if(selectedQuizMode == QuizModeType.PRACTICE )
                score = 1;
            else
                score = quizPlayView.getScore(timeTaken);

            Logging.d("quizplace", "Score for currrent question=" + score);

            totalScored += score;
            ptsProgressBar.setProgress(totalScored);

            // A correct answer after the retry counts as a second-chance answer; every other
            // correct answer counts as correct.
            if (selectedQuizMode == QuizModeType.PRACTICE && secondChanceCount == 1) {
                totalSecondChanceAnswer++;
            } else {
                totalCorrectAnswers++;
            }
            if(selectedQuizMode == QuizModeType.PRACTICE ) {
                // Float division avoids truncating to 0. For example, 3 correct plus 1
                // second-chance answer out of 8 questions gives 4 / 8 * 100 = 50, shown as "50 %
                // ".
                int percentResult = (int) ((((float)(totalCorrectAnswers+totalSecondChanceAnswer)) / totalQuestionsCount) * 100);
                tvPts.setText(percentResult + " % ");
            } else {
                tvPts.setText(totalScored + " pts ");
            }
            // Records the earned score, the time, the attempt number (1 or 2) and the view's
            // answer string for this question.
            addScoreJsonObject(score, timeTaken, secondChanceCount + 1, quizPlayView.getUserEnteredAnswer());

            if (TextUtils.isEmpty(feedbackForCorrectAnswer) && TextUtils.isEmpty(imageForCorrectAnswer)) {
                setVisibilityOfFeedbackButton(false);
            }else{
                setVisibilityOfFeedbackButton(true);
            }

        } else {
            soundFactory.playAudio(SOUND_QUIZ_ANSWER_WRONG, childId);


            // A first wrong answer in practice records nothing: it shows the second-chance banner,
            // marks the retry, and puts the button back to SUBMIT so the same question can be
            // answered again.
            if (selectedQuizMode == QuizModeType.PRACTICE && secondChanceCount < 1) {
                secondChanceView.setVisibility(View.VISIBLE);
                ++secondChanceCount;

                btnSubmit.setBtnStatus(EnumSubmitBtnStatus.SUBMIT);
            } else {
                // A final wrong answer is recorded with score 0 and the time actually taken.
                isQuesFinished = true;
                answerStatus = false;
                ranOutOfTime = false;

                totalWrongAnswers++;
                addScoreJsonObject(0, timeTaken, secondChanceCount + 1, quizPlayView.getUserEnteredAnswer());

                if (TextUtils.isEmpty(feedbackForCorrectAnswer) && TextUtils.isEmpty(imageForCorrectAnswer)) {
                    setVisibilityOfFeedbackButton(false);
                }else{
                    setVisibilityOfFeedbackButton(true);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //Stops Text To Speech

        try {
            // Any exception, including one from speech not yet being set up, is ignored so that
            // pausing never fails here.
            if (QuizPlayViewBase.mTextToSpeech.isSpeaking()) {
                QuizPlayViewBase.mTextToSpeech.stop();
            }
        } catch (Exception e) {
        }

        // Reapplies the button visibility from the flag kept in sync by
        // setVisibilityOfFeedbackButton.
        if (isFeedbackButtonShown) {
            setVisibilityOfFeedbackButton(true);
        }else {
            setVisibilityOfFeedbackButton(false);
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the timer and then the sound players prepared in initSound.
        timerView.destroy();
        if (isFeedbackButtonShown) {
            setVisibilityOfFeedbackButton(true);
        }else {
            setVisibilityOfFeedbackButton(false);
        }

        releaseSound();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation; only the OK choice in dialogListener closes the quiz.
        CustomDialog dialog = new CustomDialog(mContext, getString(R.string.quiz_back_confirm),
                new String[]{getString(R.string.cancel), getString(R.string.ok)}, dialogListener);

            dialog.show();

    }

    /**
     * Appends one result entry for the current question. If reading its question_id or putting a
     * field fails, the exception is printed and no entry is added.
     */
    private void addScoreJsonObject(int score, int timeTaken, int attempt,
                                    String userAnswers) {
        JSONObject jsonScore = new JSONObject();
        try {
            jsonScore.put("QuestionID", jsonCurrentQuestion.getInt("question_id"));
            jsonScore.put("Score", score);
            jsonScore.put("TimeTaken", timeTaken);
            jsonScore.put("Attempt", attempt);
            jsonScore.put("GivenAnsIds", userAnswers);
            jsonArrResultScore.put(jsonScore);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public void hideFeedback() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if(fragmentResultAnswer != null){
            fragmentTransaction.remove(fragmentResultAnswer);
            fragmentTransaction.commit();
        }
    }

    /**
     * Fetches the quiz off the main thread and stores the questions, time limit, quiz id and total
     * score in the activity's fields for onPostExecute to use.
     */
    private class BindQuestionAsynch extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Please wait", false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Intent intent = ActivityQuizPlay.this.getIntent();

            // Category and level values are kept in fields because the result screen later
            // receives them through QuizPlayExtraData.
            categoryCode = intent.getStringExtra(EXTRA_CATEGORY_CODE);
            categoryId = intent.getIntExtra(EXTRA_CATEGORY_ID, -1);
            levelNumber = intent.getIntExtra(EXTRA_LEVEL_NO, -1);
            RequestJsonCreator jsonCreator = new RequestJsonCreator(mContext);
            JSONObject jsonObject = jsonCreator.createQuizJson(categoryCode,
                    categoryId, levelNumber, 0, selectedQuizMode
                            .getId(), 1, childId, storageManager.getSegmentStatus());
            InputStream is = WebServiceHandler.getQuiz(mContext,
                    jsonObject);
            // A null stream, a failed response or a parse error leaves jsonArrQuestions null,
            // which onPostExecute reports as having no questions.
            if (is != null) {
                String response = StringUtils.convertStreamToString(is);
                JSONObject jsonRes;
                try {
                    jsonRes = new JSONObject(response);
                    if (WebServiceUtils.isSuccess(jsonRes)) {
                        JSONObject jsonData = jsonRes.getJSONObject("data");
                        jsonArrQuestions = jsonData.getJSONArray("Questions");
                        quizTimeInSec = jsonData.getInt("QuizTime");
                        quizId = jsonData.getInt("QuizId");
                        maxQuestionScore = jsonData.getInt("TotalScore");
                        // Taken from the array actually received, so the practice percentage
                        // divides by the number of questions shown.
                        totalQuestionsCount = jsonArrQuestions.length();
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
            // Back on the main thread, the first question is shown and the bar's maximum is set
            // only when at least one question arrived.
            if (jsonArrQuestions != null && jsonArrQuestions.length() > 0) {
                showQuestion(currentQuestionIndex);
                ptsProgressBar.setMax(maxQuestionScore);
            } else {
                showToast("No Questions");
            }
        }
    }

    /**
     * Posts the totals and per-question entries, then opens the result screen and finishes the
     * quiz activity.
     */
    private class SubmitResultAsynch extends AsyncTask<Void, Void, Boolean> {
        private JSONObject resultJson;
        private JSONArray jsonArrBonus;
        private AchievementData achievementData;
        private String unlockedLevel = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("", false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // This local value is read from storage again and shadows the static childId field.
            String childId = storageManager.getCurrentChildId();
            RequestJsonCreator jsonCreator = new RequestJsonCreator(mContext);
            JSONObject jsonObject = jsonCreator.createSubmitQuizJson(quizId,
                    levelNumber, totalCorrectAnswers, totalWrongAnswers,
                    jsonArrResultScore, childId);
            InputStream is = WebServiceHandler.submitQuizJson(mContext,
                    jsonObject);
            boolean isUnlockedNewLevel = false;
            if (is != null) {
                String response = StringUtils.convertStreamToString(is);

                JSONObject jsonRes;
                try {
                    jsonRes = new JSONObject(response);
                    // Kept even when the response reports failure, so the result screen receives
                    // whatever came back; it stays null if nothing could be read.
                    resultJson = jsonRes;
                    if (WebServiceUtils.isSuccess(jsonRes)) {
                        JSONObject json = jsonRes.getJSONObject("data");
                        // An empty level number means nothing was unlocked. In time trial, an
                        // unlocked level is also stored in a shared map keyed by subject, topic,
                        // skill and child id joined together.
                        unlockedLevel = json.getString("unlocked_level_number");
                        if (!unlockedLevel.isEmpty()) {
                            isUnlockedNewLevel = true;
                            String key = subjectName + topicName + skillName + storageManager.getCurrentChildId();
                            if (selectedQuizMode == CommonData.QuizModeType.TIME_TRIAL) {
                                CommonData.mapTemporaryUnlockedLevels.put(key, unlockedLevel);
                            }
                        } else {
                            isUnlockedNewLevel = false;
                        }
                        // The key is spelled as the response uses it; only the first badge of the
                        // first achievement becomes AchievementData.
                        JSONArray jsonArrAchievements = json.optJSONArray("achivement");
                        if (jsonArrAchievements != null && jsonArrAchievements.length() > 0) {
                            JSONObject jsonAchievement = jsonArrAchievements.getJSONObject(0);
                            JSONArray jsonArrBadges = jsonAchievement.getJSONArray("badges");
                            JSONObject jsonMyBadge = jsonArrBadges.getJSONObject(0);
                            String badgesTitle = jsonMyBadge.getString("badge_title");
                            String badgesDesc = jsonMyBadge.getString("description");
                            int earnedBadgCount = jsonMyBadge.getInt("badge_count");
                            EnumAchievement enumAchievement = EnumAchievement.getEnum(badgesTitle);
                            achievementData = new AchievementData(null, badgesDesc, badgesTitle, earnedBadgCount, enumAchievement);
                        }
                        jsonArrBonus = json.optJSONArray("bonus");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // False whenever the request fails, the response is not a success, or no level was
            // unlocked.
            return isUnlockedNewLevel;
        }

        @Override
        protected void onPostExecute(Boolean isUnlockedNewLevel) {
            super.onPostExecute(isUnlockedNewLevel);
            hideProgress();
            try {
                // Runs even when the submission failed, so the result screen opens with the local
                // totals; any failure to launch is printed, and the activity finishes in every
                // case.
                ActivityResult.QuizPlayExtraData playExtraData = new ActivityResult.QuizPlayExtraData(
                        categoryCode, categoryId, levelNumber, subjectName,
                        topicName, skillName, unlockedLevel);

                ActivityInvoker.launchResult(mContext,
                        totalCorrectAnswers, totalWrongAnswers, totalScored,
                        maxQuestionScore, totalSecondChanceAnswer, isUnlockedNewLevel,
                        playExtraData, achievementData, resultJson, levelNumber);

            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }
    }
}
