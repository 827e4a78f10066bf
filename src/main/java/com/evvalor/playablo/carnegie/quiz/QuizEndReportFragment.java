/*
 * Shows the end-of-quiz report from the results it is given: the title and clear condition, two
 * score meters, a points view, numbered tick or cross marks for each question, and the Finish,
 * Play Again and summary buttons. onCreate reads the argument bundle, sets the clear thresholds
 * from the question count, and parses the bonus array and sub-badges. onCreateView then reads all
 * of these, so onCreate has to run first. The host activity must implement
 * OnFragmentInteractionListener, which onAttach checks, and finishing, hiding the loading dialog
 * and opening the summary all go through it. After the delay that the bonus screen returns, an
 * achievement badge is shown full screen with up to three reward icons stacked above the child's
 * image, then hidden ten seconds later.
 */
package com.evvalor.playablo.carnegie.quiz;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.evvalor.playablo.R;
import com.evvalor.playablo.activities.ActivityResult;
import com.evvalor.playablo.carnegie.customviews.FluencyScoreMeter;
import com.evvalor.playablo.carnegie.customviews.PronunciationScoreMeter;
import com.evvalor.playablo.data.AchievementData;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.EnumAchievement;
import com.evvalor.playablo.data.EnumGender;
import com.evvalor.playablo.quiz.views.QuizResultPointsView;
import com.evvalor.playablo.views.BadgeFullView;
import com.evvalor.playablo.views.BonusScreen;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.DisplayUtils;
import com.cyterix.decider.base.utils.SoundFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State comes only from the argument bundle, so the framework can recreate the fragment through
 * the public no-argument constructor; create it with newInstance so that every key onCreate reads
 * is present.
 */
public class QuizEndReportFragment extends Fragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate; each pair must use the same
     * key.
     */
    private static final String ARG_RESULTJSON = "resultJson";
    private static final String ARG_ACHIEVEMENTDATA = "achievementData";
    private static final String ARG_POINTJSON = "pointJson";


    private static final String ARG_PPSCORE = "ppScore";
    private static final String ARG_WPMSCORE = "wpmScore";
    private static final String ARG_ISCLEARED = "cleared";
    private static final String ARG_TOTALCORRECT = "totalCorrect";
    private static final String ARG_TOTALWRONG = "totalWrong";
    private static final String ARG_LASTLEVELUNLOCKED = "lastLevelUnlocked";
    private static final String ARG_QUIZRESULTMAP = "quizResultMap";

    private static final String ARG_TOTALSCORE = "total.score";
    private static final String ARG_MAXSCORE = "max.score";

    int totalScore, maxScore;
    private int mPpScore;
    private int mWpmScore;
    private boolean isCleared;
    private int totalCorrect;
    private int totalWrong;
    /**
     * Both stay 0 unless the result map has 5, 7 or 10 entries, and they are used only in the
     * condition text.
     */
    private int quizClearCount = 0;
    private int questionClearScore = 0;

    private boolean isLastLevelUnlocked;
    /**
     * Keys are question numbers starting at 1. The size of the map chooses the clear thresholds
     * and whether the second row is shown, and the row loop reads key i+1 for each index i below
     * that size.
     */
    private HashMap<Integer, Boolean> quizResultClearedMap = new HashMap<>();

    /**
     * Milliseconds the full-screen badge stays visible before it is hidden.
     */
    private static final int BADGE_LIFETIME = 10000;
    /**
     * Counts the point JSON entries whose "nRef" equals 1; a count of exactly 6 hides the fluency
     * meter.
     */
    private int nRefCount = 0;
    private ImageView ivBadgeIcon;
    private ImageView ivBadgeIcon2;
    private ImageView ivBadgeIcon3;
    private ImageView ivChildImage;
    private CommonData.QuizModeType selectedQuizMode;
    private BadgeFullView badgeFullScreen;
    private AchievementData achievementData;
    private String resultjson;
    private String pointJson;
    private boolean isTablet;

    private OnFragmentInteractionListener mListener;

    private Context mContext;
    private Resources mRes;
    private LinearLayout layout1, layout2;

    /**
     * Screen height is divided by this to size each meter. With a 1600-pixel-tall display, a phone
     * meter is 200 px high and a tablet meter, at 10, is 160 px.
     */
    private int progressMeterDivide = 8;
    private SoundFactory soundFactory;
    private LayoutInflater inflator;
    private StorageManager storageManager;
    private BonusScreen bonusScreen;

    /**
     * Set by parseResultJson from the optional "bonus" array. It stays null if that array is
     * absent and is passed as is to the bonus screen.
     */
    private JSONArray jsonArrBonus = null;
    /**
     * Holds the badges after the first one in the achievement's "badges" array; only the first two
     * of them get extra icons.
     */
    private ArrayList<AchievementData> arrSubBadges = new ArrayList<>();

    QuizResultPointsView resultView;

    public QuizEndReportFragment() {}


    /**
     * Stores both JSON values as strings so they fit in a Bundle; they are parsed again later.
     * resultJson and pointJson must be non-null because toString is called on them.
     * achievementData may be null, and then no badge is shown.
     */
    public static QuizEndReportFragment newInstance(int mPpScore, int mWpmScore, boolean isCleared, int totalCorrect,
                                                    int totalWrong, boolean isLastLevelUnlocked,
                                                    HashMap<Integer, Boolean> quizResultMap,
                                                    @Nullable AchievementData achievementData,
                                                    JSONObject resultJson, JSONArray pointJson,
                                                    int totalScore, int maxScore) {
        QuizEndReportFragment fragment = new QuizEndReportFragment();
        Bundle args = new Bundle();
        args.putString(ARG_RESULTJSON, resultJson.toString());
        args.putSerializable(ARG_ACHIEVEMENTDATA, achievementData);
        args.putInt(ARG_PPSCORE, mPpScore);
        args.putInt(ARG_WPMSCORE, mWpmScore);
        args.putBoolean(ARG_ISCLEARED, isCleared);
        args.putInt(ARG_TOTALCORRECT, totalCorrect);
        args.putInt(ARG_TOTALWRONG, totalWrong);
        args.putBoolean(ARG_LASTLEVELUNLOCKED, isLastLevelUnlocked);
        // HashMap is Serializable, so it can be stored here; onCreate casts it back.
        args.putSerializable(ARG_QUIZRESULTMAP, quizResultMap);
        args.putString(ARG_POINTJSON, pointJson.toString());
        args.putInt(ARG_TOTALSCORE, totalScore);
        args.putInt(ARG_MAXSCORE, maxScore);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity serves as the context for inflation, storage and drawables;
        // onAttach has already checked that it is the listener.
        mContext = getActivity();
        mRes = getResources();
        if (getArguments() != null) {
            resultjson = getArguments().getString(ARG_RESULTJSON);
            mPpScore = getArguments().getInt(ARG_PPSCORE);
            mWpmScore = getArguments().getInt(ARG_WPMSCORE);
            achievementData = (AchievementData) getArguments().getSerializable(ARG_ACHIEVEMENTDATA);
            isCleared = getArguments().getBoolean(ARG_ISCLEARED);
            totalCorrect = getArguments().getInt(ARG_TOTALCORRECT);
            totalWrong = getArguments().getInt(ARG_TOTALWRONG);
            isLastLevelUnlocked = getArguments().getBoolean(ARG_LASTLEVELUNLOCKED);
            // Unchecked cast back to the map type that newInstance stored.
            quizResultClearedMap = (HashMap<Integer, Boolean>) getArguments().getSerializable(ARG_QUIZRESULTMAP);
            pointJson = getArguments().getString(ARG_POINTJSON);
            totalScore = getArguments().getInt(ARG_TOTALSCORE);
            maxScore = getArguments().getInt(ARG_MAXSCORE);
        }

        // The thresholds depend only on the question count: 7 questions need 5 correct and 65
        // points, and 10 need 6 correct and 90 points. Any other count leaves both at 0.
        if (quizResultClearedMap.size() == 5) {
            /*To clear the level, atleast 3 answers need to be correct*/
            quizClearCount = 3;
            /*Points needed to clear the quiz*/
            questionClearScore = 45;
        } else if (quizResultClearedMap.size() == 7) {
            questionClearScore = 65;
            quizClearCount = 5;
        } else if (quizResultClearedMap.size() == 10) {
            questionClearScore = 90;
            quizClearCount = 6;
        }
        // Kept so that onCreateView can inflate one result cell per question.
        inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        storageManager = StorageManager.getInstance(mContext);
        // The mode is stored as a code and turned into the enum here. It decides the wording of
        // the condition text and whether the Finish button is hidden.
        selectedQuizMode = CommonData.QuizModeType.getType(storageManager.getSelectedQuizMode());
        // Both calls must happen here. Parsing fills jsonArrBonus and arrSubBadges before the view
        // reads them, and onCreateView uses soundFactory straight away.
        parseResultJson();
        initSound();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quiz_end_report, container, false);
        // Of the display size, only the height is used below, to size the two meters.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet)
            progressMeterDivide = 10;
        QuizPlayCarnegieActivity.isResult = true;
        TextView tvTitle = view.findViewById(R.id.textView9);
        TextView condition = view.findViewById(R.id.textView29);
        badgeFullScreen = view.findViewById(R.id.badgeFullScreen);
        ivBadgeIcon = view.findViewById(R.id.ivBadgeIcon);
        bonusScreen = view.findViewById(R.id.bonusScreen);
        ivBadgeIcon2 = view.findViewById(R.id.ivBadgeIconTwo);
        ivBadgeIcon3 = view.findViewById(R.id.ivBadgeIconThree);
        resultView = view.findViewById(R.id.resultPointView);

        layout1 = view.findViewById(R.id.linearLayout);
        layout2 = view.findViewById(R.id.linearLayout2);

        String childId = StorageManager.getInstance(getContext()).getCurrentChildId();
        ivChildImage = view.findViewById(R.id.imageView3);
        // The gender stored for the current child chooses the boy or the default child image.
        if (EnumGender.getGender(StorageManager.getInstance(getContext()).getCurrentChildGender()) == EnumGender.MALE)
            ivChildImage.setImageResource(R.drawable.img_child_login_boy);
        else
            ivChildImage.setImageResource(R.drawable.img_child_login);
        // Prepares either the cleared or the not-cleared sound under one key, which onDetach
        // releases.
        soundFactory.preparePlayer("sound.level.cleared",
                isCleared ? R.raw.sound_quiz_level_cleared : R.raw.sound_quiz_level_not_cleared,
                true, childId);

        if (isCleared) {
            tvTitle.setText("You have cleared this Quiz");
            condition.setVisibility(View.GONE);
        } else {
            condition.setVisibility(View.VISIBLE);
            // Practice mode states only the correct-answer count. Other modes add the points
            // threshold and the meter-colour rule; with 7 questions the text asks for more than 65
            // points in at least 5 questions.
            if (selectedQuizMode == CommonData.QuizModeType.PRACTICE)
                condition.setText("You need to get correct answers to atleast " + quizClearCount + " questions to clear the quiz");
            else
                condition.setText("You need to score more than " + questionClearScore + " points in atleast " + quizClearCount + " questions and your overall result for accuracy and fluency should be in green");
            tvTitle.setText("You have not cleared this Quiz, Try again");
        }

        // Holds up to 3 accuracy upper values and 7 fluency higher limits. Positions with no JSON
        // entry keep 0, and so does every position if parsing fails.
        int[] pronunciationLimit = new int[3];
        int[] fluencyLimit = new int[7];
        JSONArray jsonArrPronunciationLimit = null, jsonArrFluencyLimit = null;
        String pronunciationMessage = null, pronunciationColor = null, fluencyMessage = null, fluencyColor = null;
        // On a JSONException, any message or colour not yet read stays null and is passed to the
        // meters and the summary as is.
        try {
            JSONObject dataObj = new JSONObject(resultjson).getJSONObject("data");
            pronunciationColor = dataObj.getString("AccuracyColorCode");
            pronunciationMessage = dataObj.getString("AccuracyKey");
            fluencyColor = dataObj.getString("FluencyColorCode");
            fluencyMessage = dataObj.getString("FluencyKey");
            jsonArrPronunciationLimit = dataObj.getJSONArray("CarnegieAccuracy");
            jsonArrFluencyLimit = dataObj.getJSONArray("CarnegieFluency");
            JSONObject jsonObject;
            for (int i = 0; i < jsonArrPronunciationLimit.length(); i++) {
                jsonObject = jsonArrPronunciationLimit.getJSONObject(i);
                pronunciationLimit[i] = jsonObject.getInt("UpperValue");
            }
            for (int i = 0; i < jsonArrFluencyLimit.length(); i++) {
                jsonObject = jsonArrFluencyLimit.getJSONObject(i);
                fluencyLimit[i] = jsonObject.getInt("HigherLimit");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Final copies so that the summary click listener below can capture them.
        final String finalPronunciationText = pronunciationMessage;
        final String finalPronunciationColor = pronunciationColor;
        final String finalFluencyColor = fluencyColor;
        final String finalFluencyText = fluencyMessage;
        final JSONArray finalJsonArrPronunciationLimit = jsonArrPronunciationLimit;
        final JSONArray finalJsonArrFluencyLimit = jsonArrFluencyLimit;

        PronunciationScoreMeter pronunciationScoreMeter = view.findViewById(R.id.accuracyMeter);
        ViewGroup.LayoutParams layoutParams = pronunciationScoreMeter.getLayoutParams();
        layoutParams.height = height / progressMeterDivide;
        pronunciationScoreMeter.setLayoutParams(layoutParams);
        // Only the first two accuracy upper values become label points on the meter.
        pronunciationScoreMeter.setPointsForLabel(pronunciationLimit[0], pronunciationLimit[1]);
        pronunciationScoreMeter.setMessage(pronunciationMessage);
        pronunciationScoreMeter.setProgress(mPpScore);
        pronunciationScoreMeter.setColor(pronunciationColor);

        // If pointJson does not parse, nRefCount keeps the value it has reached so far.
        try {
            JSONArray pointAr = new JSONArray(pointJson);
            for (int i = 0; i < pointAr.length(); i++) {
                int nRef = pointAr.getJSONObject(i).getInt("nRef");
                if (nRef == 1) {
                    nRefCount++;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FluencyScoreMeter fluencyScoreMeter = view.findViewById(R.id.fluencyMeter);

        // Exactly six entries with nRef 1 hides the fluency meter, though it is still set up
        // below.
        if (nRefCount == 6) {
            fluencyScoreMeter.setVisibility(View.GONE);
        }

        layoutParams = fluencyScoreMeter.getLayoutParams();
        layoutParams.height = height / progressMeterDivide;
        fluencyScoreMeter.setLayoutParams(layoutParams);
        // The first six fluency limits become the meter's label points, in array order.
        fluencyScoreMeter.setPointsForLabel(fluencyLimit[0], fluencyLimit[1], fluencyLimit[2], fluencyLimit[3], fluencyLimit[4], fluencyLimit[5]);
        fluencyScoreMeter.setMessage(fluencyMessage);
        fluencyScoreMeter.setMeterValue(mWpmScore);
        fluencyScoreMeter.setColor(fluencyColor);

        // The points view is always set up with the time-trial mode and the max and total scores
        // from the arguments.
        resultView.initScreen(CommonData.QuizModeType.TIME_TRIAL, maxScore, totalScore);

        TextView btnFinish = view.findViewById(R.id.btnFinish);
        TextView btnPlayAgain = view.findViewById(R.id.playAgain);
        btnPlayAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonPressed();
            }
        });

        // In pre or post mode, or when storage reports a pre or post status of 1, the condition
        // and Finish are hidden and Play Again reads Start Quiz. It still calls onFinish.
        if (storageManager.getPreStatus() == 1 || storageManager.getPostStatus() == 1
                || selectedQuizMode == CommonData.QuizModeType.PRE
                || selectedQuizMode == CommonData.QuizModeType.POST) {
            condition.setVisibility(View.GONE);
            btnFinish.setVisibility(View.GONE);
            btnPlayAgain.setText("Start Quiz");
        }

        // Finish works only after a clear. When the last level is unlocked it reads HOME and sets
        // ActivityResult.cleared_last_level before onFinish is called.
        if (isCleared) {
            if (isLastLevelUnlocked)
                btnFinish.setText("HOME");
            btnFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isCleared || StorageManager.getInstance(getContext()).getSelectedQuizMode() == 2) {
                        if (isLastLevelUnlocked)
                            ActivityResult.cleared_last_level = true;
                        onButtonPressed();
                    }
                }
            });
        } else {
            // setBackground exists only from Jelly Bean onward, so older versions use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                btnFinish.setBackgroundDrawable(getResources().getDrawable(R.drawable.grey_round_stroke));
            else
                btnFinish.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.grey_round_stroke));
            btnFinish.setTextColor(getResources().getColor(R.color.grey));
            // Without a clear, Finish is greyed out and disabled and gets no click listener.
            btnFinish.setEnabled(false);
        }

        // The first row holds questions 1 to 5, so the second row is needed only when there are
        // more than 5.
        if (quizResultClearedMap.size() > 5) {
            layout2.setVisibility(View.VISIBLE);
        } else {
            layout2.setVisibility(View.GONE);
        }

        // With 7 questions, indexes 0 to 4 fill layout1 with numbers 1 to 5, and indexes 5 and 6
        // fill layout2 with 6 and 7. Weight 1 on each cell splits a row's width evenly.
        for (int i = 0; i < quizResultClearedMap.size(); i++) {
            if (i < 5) {
                // Inflating with the row as parent but not attaching it gives the cell
                // LinearLayout.LayoutParams, so the cast and the weight change below work before
                // addView.
                LinearLayout view1 = (LinearLayout) inflator.inflate(R.layout.end_result_question, layout1, false);
                TextView tvQNum = view1.findViewById(R.id.textView);
                ImageView ivTick = view1.findViewById(R.id.imageView);
                tvQNum.setText("" + (i + 1));
                if (quizResultClearedMap.get(i + 1))
                    ivTick.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_correct_result));
                else
                    ivTick.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_wrong_result));
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view1.getLayoutParams();
                params.weight = 1.0f;
                layout1.addView(view1);
            } else {
                LinearLayout view1 = (LinearLayout) inflator.inflate(R.layout.end_result_question, layout2, false);
                TextView tvQNum = view1.findViewById(R.id.textView);
                ImageView ivTick = view1.findViewById(R.id.imageView);
                tvQNum.setText("" + (i + 1));
                if (quizResultClearedMap.get(i + 1))
                    ivTick.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_correct_result));
                else
                    ivTick.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_wrong_result));
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view1.getLayoutParams();
                params.weight = 1.0f;
                layout2.addView(view1);
            }
        }

        // mListener is set in onAttach, so it is non-null while the view is being created.
        mListener.hideLoadingDialog();
        // The badge is posted after the delay in milliseconds that the bonus screen returns for
        // the given array.
        final int delayMillis = bonusScreen.displayBonusScreen(jsonArrBonus);
        final String finalChildID = CommonData.getChildDetail(mContext, storageManager.getCurrentChildId()).getChildId();
        if (achievementData != null) {
            // A Handler with no looper argument uses the current thread's looper, here the main
            // thread, so showBadge runs on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showBadge(finalChildID);
                }
            }, delayMillis);
        }

        ImageView summaryBtn = view.findViewById(R.id.summaryBtn);

        /*List of distinct words available in Pronunciation error section*/
        ArrayList<String> words = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(pointJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                // optString gives an empty string for a missing key, so such entries add no words.
                String String_skipped = jsonObject.optString("MispronouncedWords");
                // For example, "[cat, 42, dog]" becomes "cat,42,dog" and splits into three tokens.
                // "42" has no letter and is dropped, and a word already in the list is not added
                // again.
                String_skipped = String_skipped.replace("[", "")
                        .replace("]", "").replace(" ", "");
                if (!TextUtils.isEmpty(String_skipped)) {
                    ArrayList<String> stringArray = new ArrayList<String>(Arrays.asList(String_skipped.split(",")));
                    for (int k = 0; k < stringArray.size(); k++) {
                        // A token is kept only if at least one character is a letter.
                        int noOfalpha = 0;
                        for (int j = 0; j < stringArray.get(k).length(); j++) {
                            if (Character.isLetter(stringArray.get(k).charAt(j))) {
                                noOfalpha += 1;
                            }
                        }
                        if (noOfalpha != 0) {
                            if (!words.contains(stringArray.get(k)))
                                words.add(stringArray.get(k));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        summaryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is off for 700 ms, so a quick second tap cannot call showSummary
                // again.
                v.setEnabled(false);
                // The int scores widen to the double parameters of showSummary.
                mListener.showSummary(words, mPpScore, mWpmScore, finalPronunciationColor,
                        finalFluencyColor, finalPronunciationText, finalFluencyText, finalJsonArrPronunciationLimit,
                        finalJsonArrFluencyLimit);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 700);
            }
        });

        return view;
    }

    /**
     * Calls onFinish only while a listener is attached; after onDetach, clicks do nothing.
     */
    public void onButtonPressed() {
        if (mListener != null)
            mListener.onFinish();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener)
            mListener = (OnFragmentInteractionListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    private void initSound() {
        soundFactory = SoundFactory.getInstance(getContext());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        soundFactory.release("badges.show");
        soundFactory.release("sound.level.cleared");
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFinish();

        void hideLoadingDialog();

        void showLoadingDialog();

        /**
         * PP and WPM are the accuracy and fluency scores as doubles. The limit arrays are the raw
         * JSON arrays from the result data, or null if parsing failed early.
         */
        void showSummary(ArrayList<String> words, double PP, double WPM, String pronunciationColor,
                         String fluencyColor, String pronunciationMessage, String fluencyMessage,
                         JSONArray pronunciationLimit, JSONArray fluencyLimit);
    }

    /**
     * Centres the icon horizontally on the child image's left edge and lifts it by half its size,
     * 10 dp and the margin. With a 60 px icon, left 100, bottom 400, 10 dp as 30 px and margin 60,
     * this gives left 70 and top 280. It returns the top margin.
     */
    private int setBadgeParam(int margin, ImageView icon, AchievementData data) {

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) icon.getLayoutParams();
        int size = mRes.getDimensionPixelOffset(R.dimen.quiz_result_reward_icon_size);
        // Reads ivChildImage's laid-out position, so it must run after layout; showBadge posts it
        // for that reason.
        params.leftMargin = ivChildImage.getLeft() - size / 2;
        params.topMargin = ivChildImage.getBottom() - size / 2
                - DisplayUtils.convertDpToPixel(mContext, 10.0f) - margin;
        icon.setImageDrawable(getResources().getDrawable(data.getEnumAchievement().getRewardDrawable()));
        icon.setLayoutParams(params);
        return params.topMargin;
    }

    private void parseResultJson() {
        // Without result JSON, the bonus array stays null and the sub-badge list stays empty.
        if (resultjson == null) return;
        try {
            JSONObject jsonObject = new JSONObject(resultjson);
            JSONObject dataObj = jsonObject.getJSONObject("data");

            jsonArrBonus = dataObj.optJSONArray("bonus");

            // Only the "badges" array of the first element under "achivement" is read.
            JSONArray jsonArrAchievement = dataObj.optJSONArray("achivement");
            if (jsonArrAchievement != null && jsonArrAchievement.length() > 0) {
                JSONObject obj = jsonArrAchievement.getJSONObject(0);
                JSONArray array = obj.getJSONArray("badges");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    String badgeTitle = json.getString("badge_title");
                    String badgeDescriptionTextColour = json.getString("description");
                    int badgeBackgroundColour = json.getInt("badge_count");
                    EnumAchievement enumAchievement = EnumAchievement.getEnum(badgeTitle);
                    // The description and badge_count values are passed to AchievementData with
                    // the title and its enum. The icon later comes from that enum's reward
                    // drawable.
                    AchievementData data = new AchievementData(null, badgeDescriptionTextColour, badgeTitle, badgeBackgroundColour, enumAchievement);
                    arrSubBadges.add(data);
                }
                // Dropping the first parsed badge leaves the second and later ones. An empty
                // badges array makes remove(0) throw, and the catch below leaves the list empty.
                arrSubBadges.remove(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showBadge(String childId) {
        // Returns early when the view was never created, which also skips the timed hide.
        if (badgeFullScreen == null) return;
        badgeFullScreen.setVisibility(View.VISIBLE);
        badgeFullScreen.showBadge(achievementData, arrSubBadges, childId);
        // Posting to ivChildImage runs the placement after layout, when getLeft and getBottom are
        // valid.
        ivChildImage.post(new Runnable() {
            @Override
            public void run() {
                // Each extra icon is lifted by one more icon size, stacking the main icon at 0,
                // the second at size and the third at twice size above the base position.
                int size = mRes.getDimensionPixelOffset(R.dimen.quiz_result_reward_icon_size);
                setBadgeParam(0, ivBadgeIcon, achievementData);
                if (arrSubBadges.size() > 0) {
                    setBadgeParam(size, ivBadgeIcon2, arrSubBadges.get(0));
                }
                if (arrSubBadges.size() > 1) {
                    setBadgeParam(size * 2, ivBadgeIcon3, arrSubBadges.get(1));
                }
            }
        });
        // badge lifetime
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                badgeFullScreen.setVisibility(View.GONE);
            }
        }, BADGE_LIFETIME);
    }
}
