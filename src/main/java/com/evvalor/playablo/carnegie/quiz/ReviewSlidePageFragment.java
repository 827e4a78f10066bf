/*
 * Builds one review slide for a single quiz answer: a score object from the constructor, or from
 * saved state after recreation, supplies the marked-up answer text, word counts, accuracy and
 * fluency values with their colour codes and labels. onCreate rebuilds that state from a Bundle,
 * and onSaveInstanceState writes the same keys, so the two must stay in step. onCreateView parses
 * the score object into fields, then fills a points bar (hidden in practice mode), the question
 * counter, the answer text, two score meters sized from the screen height, and the word-count
 * labels. A speaker button and a details link add playback and a switch between the two panels.
 */
package com.evvalor.playablo.carnegie.quiz;

import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.evvalor.playablo.R;
import com.evvalor.playablo.carnegie.Utils;
import com.evvalor.playablo.carnegie.customviews.FluencyScoreMeter;
import com.evvalor.playablo.carnegie.customviews.PronunciationScoreMeter;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.views.htmltextview.HtmlTextView;
import com.cyterix.decider.base.customviews.MTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The nine-argument constructor is the normal entry point; the empty one exists for framework
 * recreation, after which onCreate restores the fields.
 */
public class ReviewSlidePageFragment extends Fragment {

    /**
     * Per-question result object; every displayed metric except the running score and total is
     * read from it in onCreateView.
     */
    private JSONObject jsonPoints;
    private int jsonScore;
    /**
     * Screen height is divided by this to size each meter: 1920 px gives 240 px on a phone, or 192
     * px once tablets switch it to 10.
     */
    private int progressMeterDivide = 8;
    private int position;
    private int totalQuestions;
    private boolean isTablet;
    private String markedText;
    private int wordstoBeSpoken;
    private int wordsActuallySpoken;
    private int spokenCorrectly;
    private int mispronouced;
    private int extraWordsSpoken;
    private int wordsMissed;
    private int wordsSubstituted;
    private double accuracy;
    private int fluency;
    private int totalScore;
    private CommonData.QuizModeType quizMode;
    /**
     * Band limits read into fixed arrays in onCreateView; only the first two accuracy and first
     * six fluency limits reach the meters.
     */
    private JSONArray accuracyIntervals, fluencyIntervals;
    private String speakerText;

    public ReviewSlidePageFragment(int position, JSONObject jsonPoints, int jsonScore, int total, CommonData.QuizModeType quizMode, JSONArray accInt, JSONArray fluInt, int totalQues, String speakerText) {
        this.position = position;
        this.jsonPoints = jsonPoints;
        this.jsonScore = jsonScore;
        totalQuestions = totalQues;
        accuracyIntervals = accInt;
        fluencyIntervals = fluInt;
        totalScore = total;
        this.quizMode = quizMode;
        this.speakerText = speakerText;
    }

    /**
     * Leaves every field at its default, so a fragment built this way without a saved Bundle has a
     * null score object.
     */
    public ReviewSlidePageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Bundle is present only on recreation, and it then overrides whatever the empty
        // constructor left behind.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position");
            jsonScore = savedInstanceState.getInt("jsonScore");
            totalScore = savedInstanceState.getInt("totalScore");
            totalQuestions = savedInstanceState.getInt("totalQuestions");
            quizMode = (CommonData.QuizModeType) savedInstanceState.getSerializable("quizMode");
            speakerText = savedInstanceState.getString("speakerText");
            try {
                // JSON values travel as strings because the Bundle cannot hold JSONObject or
                // JSONArray; a null string means the value was null when saved.
                String points = savedInstanceState.getString("jsonPoints"), accInt = savedInstanceState.getString("accuracyIntervals"), fluInt = savedInstanceState.getString("fluencyIntervals");
                jsonPoints = points == null ? null : new JSONObject(points);
                accuracyIntervals = accInt == null ? null : new JSONArray(accInt);
                fluencyIntervals = fluInt == null ? null : new JSONArray(fluInt);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
        outState.putInt("jsonScore", jsonScore);
        outState.putInt("totalScore", totalScore);
        outState.putInt("totalQuestions", totalQuestions);
        outState.putSerializable("quizMode", quizMode);
        outState.putString("speakerText", speakerText);
        // Derived fields such as markedText and the word counts are not saved, because
        // onCreateView parses them again from this string.
        outState.putString("jsonPoints", jsonPoints == null ? null : jsonPoints.toString());
        outState.putString("accuracyIntervals", accuracyIntervals == null ? null : accuracyIntervals.toString());
        outState.putString("fluencyIntervals", fluencyIntervals == null ? null : fluencyIntervals.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflator.inflate(
                R.layout.carnegie_review_content, container, false);
        Display d = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);
        int width = size.x;
        int height = size.y;
        // Read from a resource on each view creation, so the divisor follows the current
        // configuration instead of saved state.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            progressMeterDivide = 10;
        }

        final ConstraintLayout layoutquestion = (ConstraintLayout) rootView.findViewById(R.id.questions);
        final ConstraintLayout layoutValue = (ConstraintLayout) rootView.findViewById(R.id.values);
        LinearLayout pointsViewParent = (LinearLayout) rootView.findViewById(R.id.ptsViewParent);
        SeekBar pointsProgressBar = (SeekBar) rootView.findViewById(R.id.ptsProgressBar);
        MTextView pointsText = (MTextView) rootView.findViewById(R.id.tvPts);
        // Keys are read in order, so a missing key stops the block and leaves the later fields at
        // their previous values, zero on first use.
        try {
            markedText = jsonPoints.getString("MarkedText");
            // AccuracyValue is treated as a fraction and scaled to a percentage, so 0.5 becomes 50
            // and is later passed to the meter as an int.
            accuracy = (float) jsonPoints.getDouble("AccuracyValue") * 100.0F;
            fluency = jsonPoints.getInt("FluencyValue");
            wordstoBeSpoken = jsonPoints.getInt("WordsToBeSpoken");
            wordsActuallySpoken = jsonPoints.getInt("WordsActuallySpoken");
            spokenCorrectly = jsonPoints.getInt("SpokenCorrectly");
            mispronouced = jsonPoints.getInt("Mispronounced");
            extraWordsSpoken = jsonPoints.getInt("ExtraWordsSpoken");
            wordsMissed = jsonPoints.getInt("WordsMissed");
            wordsSubstituted = jsonPoints.getInt("WordsSubstituted");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Practice answers are not scored, so the whole points row is hidden rather than shown at
        // zero.
        if (quizMode == CommonData.QuizModeType.PRACTICE) {
            pointsViewParent.setVisibility(View.GONE);
            pointsProgressBar.setVisibility(View.GONE);
            pointsText.setVisibility(View.GONE);
        } else {
            // The bar's maximum is the quiz total and its progress is this question's score, so 30
            // of 120 fills a quarter.
            pointsProgressBar.setMax(totalScore);
            pointsProgressBar.setProgress(jsonScore);
            pointsText.setText(jsonScore + "pts");
        }
        TextView tvQuestion = (TextView) rootView
                .findViewById(R.id.tvQuestionNo);
        // position is zero-based, so the first slide of ten reads "Question 1/10".
        tvQuestion.setText(String.format("Question %d/%d", (position + 1), totalQuestions));
        HtmlTextView tvFormatText = (HtmlTextView) rootView
                .findViewById(R.id.tvFormatText);
        tvFormatText.setTextColor(ContextCompat.getColor(getContext(), R.color.btn_green));
        tvFormatText.setHtml(Utils.getCenterString(markedText));
        ImageView speakerBtn = (ImageView) rootView.findViewById(R.id.speakerBtn);
        speakerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single button both starts and stops speech, through the text-to-speech engine
                // held statically by the review activity.
                if (ReviewCarnegieActivity.mTextToSpeech.isSpeaking()) {
                    ReviewCarnegieActivity.mTextToSpeech.stop();
                } else {
                    com.cyterix.decider.base.utils.Utils.speak(speakerText, ReviewCarnegieActivity.mTextToSpeech);
                }
            }
        });
        // These stay null if their keys are missing, and the meters then receive null labels and
        // colours.
        String colorCodeAccuracy = null, colorCodeFluency = null, accuracyKey = null;
        String fluencyKey = null;
        // Array slots not filled by the loops below stay 0, so a short interval list gives the
        // meters zero limits.
        int accuracyIntervalValues[] = new int[3];
        int fluencyIntervalValues[] = new int[7];
        try {
            colorCodeAccuracy = jsonPoints.getString("AccuracyColorCode");
            accuracyKey = jsonPoints.getString("AccuracyKey");
            colorCodeFluency = jsonPoints.getString("FluencyColorCode");
            fluencyKey = jsonPoints.getString("FluencyKey");
            for (int i = 0; i < accuracyIntervals.length(); i++) {
                accuracyIntervalValues[i] = accuracyIntervals.getJSONObject(i).getInt("UpperValue");
            }
            for (int i = 0; i < fluencyIntervals.length(); i++) {
                fluencyIntervalValues[i] = fluencyIntervals.getJSONObject(i).getInt("HigherLimit");
            }

            // An empty colour code falls back to white, so the meter always gets a parseable
            // colour string once the key exists.
            if (TextUtils.isEmpty(colorCodeAccuracy)) {
                colorCodeAccuracy = "#FFFFFF";
            }
            if (TextUtils.isEmpty(colorCodeFluency)) {
                colorCodeFluency = "#FFFFFF";
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        PronunciationScoreMeter pronMeter = (PronunciationScoreMeter) rootView.findViewById(R.id.accuracyMeter);
        ViewGroup.LayoutParams layoutParams = pronMeter.getLayoutParams();
        layoutParams.height = height / progressMeterDivide;
        pronMeter.setLayoutParams(layoutParams);
        pronMeter.setPointsForLabel(accuracyIntervalValues[0], accuracyIntervalValues[1]);
        pronMeter.setMessage(accuracyKey);
        pronMeter.setProgress((int) accuracy);
        pronMeter.setColor(colorCodeAccuracy);
        FluencyScoreMeter fluMeter = (FluencyScoreMeter) rootView.findViewById(R.id.fluencyMeter);
        // A one-word answer has no meaningful fluency, so the meter is hidden, but it is still
        // configured below.
        if (wordstoBeSpoken == 1) {
            fluMeter.setVisibility(View.GONE);
        }
        layoutParams = fluMeter.getLayoutParams();
        layoutParams.height = height / progressMeterDivide;
        fluMeter.setLayoutParams(layoutParams);
        // The sixth limit is the last one passed; a seventh value read from the intervals is
        // stored but never shown.
        fluMeter.setPointsForLabel(fluencyIntervalValues[0], fluencyIntervalValues[1], fluencyIntervalValues[2], fluencyIntervalValues[3], fluencyIntervalValues[4], fluencyIntervalValues[5]);
        fluMeter.setMessage(fluencyKey);
        fluMeter.setMeterValue(fluency);
        fluMeter.setColor(colorCodeFluency);

        TextView wrdsCorrectSpeak = (TextView) rootView.findViewById(R.id.tvWordSpokenCorrect);
        wrdsCorrectSpeak.setText(String.valueOf(spokenCorrectly));
        TextView wrdsMispron = (TextView) rootView.findViewById(R.id.tvWordMispronounced);
        wrdsMispron.setText(String.valueOf(mispronouced));
        TextView wrdsExtraSpk = (TextView) rootView.findViewById(R.id.tvExtraWordSpoken);
        wrdsExtraSpk.setText(String.valueOf(extraWordsSpoken));
        TextView wrdsMissed = (TextView) rootView.findViewById(R.id.tvWordMissed);
        wrdsMissed.setText(String.valueOf(wordsMissed));
        TextView wrdsSubstituted = (TextView) rootView.findViewById(R.id.tvWordSubstituted);
        wrdsSubstituted.setText(String.valueOf(wordsSubstituted));
        final TextView tvViewDetail = (TextView) rootView.findViewById(R.id.tvViewDetails);
        // Toggles between the summary panel and the word-count panel, relabelling the link to name
        // the panel the next tap will show.
        tvViewDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutquestion.getVisibility() == View.VISIBLE) {
                    tvViewDetail.setText("VIEW RESULT");
                    // INVISIBLE rather than GONE keeps the hidden panel's space, so swapping
                    // panels does not shift the layout.
                    layoutquestion.setVisibility(View.INVISIBLE);
                    layoutValue.setVisibility(View.VISIBLE);
                } else {
                    tvViewDetail.setText("VIEW DETAILS");
                    layoutquestion.setVisibility(View.VISIBLE);
                    layoutValue.setVisibility(View.INVISIBLE);
                }
            }
        });
        return rootView;
    }
}
