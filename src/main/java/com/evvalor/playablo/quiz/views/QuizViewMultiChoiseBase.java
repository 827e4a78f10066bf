/*
 * Shows a multiple-choice quiz question. It inflates the MCQ layout, reads the question text,
 * image and options from a question JSON object, shuffles the options and lays them out two per
 * row as buttons. Each button is keyed by its position after shuffling. Subclasses decide click
 * handling and scoring through the abstract methods: taps are routed to onOptionBtnClick, and both
 * calculateResult and displayReview end in calculateMultiChoiseResult. displayQuestion fills
 * mapAllOptionsButtons, which displayReview searches to mark the user's answers. An info button
 * reads the question aloud with text-to-speech, and reads the options too when they are not URLs.
 */
package com.evvalor.playablo.quiz.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.evvalor.playablo.R;
import com.evvalor.playablo.activities.ActivityQuizPlay;
import com.evvalor.playablo.data.EnumSubmitBtnStatus;
import com.cyterix.decider.base.utils.SoundFactory;
import com.cyterix.decider.base.utils.TypeCastUtils;
import com.cyterix.decider.base.utils.Utils;

import io.github.kexanie.library.MathView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class QuizViewMultiChoiseBase extends QuizPlayViewBase{
    protected LinearLayout optionsContainer;
    protected ImageView ivQuestionImage;
    protected MathView tvQuestionText;
    /**
     * Buttons the user has chosen, keyed by their shuffled index; in review this is filled from
     * the stored answer ids.
     */
    protected HashMap<Integer,MultipleChoiceOptionBtn> mapSelectedOptionsButtons = new HashMap<Integer, MultipleChoiceOptionBtn>();
    /**
     * Every option button keyed by its shuffled index (also stored as the button's plain tag);
     * bindOptions rebuilds it.
     */
    protected HashMap<Integer,MultipleChoiceOptionBtn> mapAllOptionsButtons = new HashMap<Integer, MultipleChoiceOptionBtn>();

    String mySpeechText;
    /**
     * Number of ids in right_answer_metadata_ids, set in bindOptions and passed to every
     * onOptionBtnClick call.
     */
    int rightAnswerCount;
    /**
     * Option labels appended in shuffled order by bindOptions and read aloud by the info button.
     */
    List<String> speakOptions = new ArrayList<String>();

    RelativeLayout infoImage;

    public QuizViewMultiChoiseBase(Context context, AttributeSet attrs,String type) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.quiz_type_mcq, this);

        optionsContainer = findViewById(R.id.optionsContainer);
        ivQuestionImage = findViewById(R.id.ivQuestionImage);
        tvQuestionText = findViewById(R.id.tvQuestionText);
        infoImage = findViewById(R.id.btnInfo);

        // Any type other than "english_icon" hides the button, including the null type passed by
        // the one-argument constructor; calling equals on the constant avoids a null dereference.
        if (!"english_icon".equals(type)) {
            infoImage.setVisibility(INVISIBLE);
        }

         // Speech schedule: the question is spoken at once, "Options are" at 2000 ms, and option i
         // at 4000 + 1000·i ms, so the third option (i = 2) is spoken at 6000 ms. If the first
         // label is a valid URL, only the question is spoken.
         infoImage.setOnClickListener(new OnClickListener() {
             @Override
             public void onClick(View v) {
                 try {
                     Handler speakHandler = new Handler();
                     Utils.speak(tvQuestionText.getText(), mTextToSpeech);

                     // With no options yet, get(0) throws and the outer catch swallows it after
                     // the question has been spoken.
                     if (!URLUtil.isValidUrl(speakOptions.get(0))) {
                         speakHandler.postDelayed(new Runnable() {
                             @Override
                             public void run() {
                                 try {
                                     Utils.speak("Options are", mTextToSpeech);
                                 } catch (Throwable t) {
                                     t.printStackTrace();
                                 }
                             }
                         }, 2000);
                         for (int i = 0; i < speakOptions.size(); i++) {
                             final String option = speakOptions.get(i);
                             speakHandler.postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     try {
                                         Utils.speak(option, mTextToSpeech);
                                     } catch (Throwable t) {
                                         t.printStackTrace();
                                     }
                                 }
                             }, 4000 + 1000L * i);
                         }
                     }
                 } catch (Throwable t) {
                     t.printStackTrace();
                 }

             }
         });
    }

    public QuizViewMultiChoiseBase(Context context) {
        // Passes null attrs and a null type, so the info button stays hidden.
        this(context,null,null);
    }

    public abstract void onOptionBtnClick(MultipleChoiceOptionBtn btn, int pos,int correctAnsCount);
    public abstract boolean calculateMultiChoiseResult(boolean showCorrectAnswers);

    /**
     * Shuffled index of the option that matches the first right-answer id, or -1 if none matches.
     */
    protected int mcqRightAnswerIndex = -1;
    /**
     * In review, this ends up as the index of the last button matched to a given answer id.
     */
    protected int mcqPrevSelectedIndex = -1;

    protected String userEnteredAnswer = "";
    @Override
    public String getUserEnteredAnswer() {
        return userEnteredAnswer;
    }


    @Override
    public boolean displayReview(JSONObject jsonQuestionDetail, boolean showCorrectAnswers) {
        // Review mode makes option taps ignored and shows the options without the play delay.
        isReviewType = true;
        // With showCorrectAnswers true, the question is not re-rendered, so the buttons from an
        // earlier displayQuestion are reused.
        if(!showCorrectAnswers){
            displayQuestion(jsonQuestionDetail,null);
        }

        String given_answer_metadata_ids = "";
        try {
            // If the key is missing, the string stays empty; splitting "" gives one empty token,
            // which the isEmpty check below skips.
            given_answer_metadata_ids = jsonQuestionDetail.getString("given_answer_metadata_ids").trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String arrAnswers[] = given_answer_metadata_ids.split(",");

        if(given_answer_metadata_ids != null && !given_answer_metadata_ids.isEmpty()) {
            int nAnsIds = arrAnswers.length;
        }

        // Every given id is compared against every button's OptionData; each match is added to the
        // selected map under its shuffled index, e.g. answer "15" selects whichever button holds
        // option 15.
        for (String strAnsId : arrAnswers) { // do for MCQ
            Iterator it = mapAllOptionsButtons.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                MultipleChoiceOptionBtn btn = (MultipleChoiceOptionBtn) pair.getValue();
                OptionData optionData = (OptionData) btn.getTag(R.id.mmcq_tag_option_data);
                if(!strAnsId.isEmpty() && optionData.getId() ==  Integer.parseInt(strAnsId)){
                    mcqPrevSelectedIndex = TypeCastUtils.objToInt(btn.getTag());
                    mapSelectedOptionsButtons.put(mcqPrevSelectedIndex, btn);
                }
            }
        }

       // The subclass scores the answer from mapSelectedOptionsButtons.
       return calculateMultiChoiseResult(showCorrectAnswers);
    }

    @Override
    public void displayQuestion(JSONObject jsonQuestionData, QuizPlayViewListener listener) {
        // The listener is null when called from displayReview, so the timer start below is
        // skipped.
        setQuizPlayListener(listener);

        this.jsonQuestionData = jsonQuestionData;
        String qustText = "";
        String qustImg = "";
        // If question_text is missing, getString throws before question_image is read, so both
        // stay empty and the image is hidden.
        try {
            qustText = jsonQuestionData.getString("question_text");
            qustImg = jsonQuestionData.getString("question_image");

        } catch (Exception e) {
            e.printStackTrace();
        }

        tvQuestionText.setText(qustText);

        if (qustImg == null || qustImg.equals("")) {
            ivQuestionImage.setVisibility(INVISIBLE);
        } else {
            ivQuestionImage.setVisibility(VISIBLE);

            Glide.with(mContext).load(qustImg).into(ivQuestionImage);
        }

        // bindOptions reads this.jsonQuestionData, so the assignment above must come first.
        bindOptions(qustImg);

        // In play, the options stay hidden for 2000 ms and the timer starts only when they appear;
        // in review they show at once and no timer starts.
        optionsContainer.setVisibility(View.INVISIBLE);

        if(isReviewType){
            optionsContainer.setVisibility(View.VISIBLE);
        } else {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    optionsContainer.setVisibility(View.VISIBLE);
                    if (quizPlayListener != null) {
                        quizPlayListener.startTimer();
                    }
                }
            },  2000);
        }

        // Runs right away, before the delayed reveal.
        onOptionsDisplayed();
    }

    private OnClickListener onOptionBtnClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored once a result is counted or while reviewing.
            if(resultCalculated || isReviewType) return;

            MultipleChoiceOptionBtn btn = (MultipleChoiceOptionBtn) v;
            // The plain tag holds the shuffled index set in bindOptions.
            int index = TypeCastUtils.objToInt(btn.getTag());
            onOptionBtnClick(btn, index,rightAnswerCount);

            SoundFactory.getInstance(mContext).playAudio("option.select.mcq", ActivityQuizPlay.childId);

        }
    };

    private void bindOptions(String questionImage) {

        // Resets all per-question state, so the view can be reused for the next question.
        this.mapAllOptionsButtons.clear();
        this.mapSelectedOptionsButtons.clear();
        this.resultCalculated = false;
        this.mcqRightAnswerIndex = -1;
        optionsContainer.removeAllViews();

        JSONArray rightAnswerIds;
        ArrayList<OptionData> alOptionData = new ArrayList<OptionData>();

        try {
            rightAnswerIds = this.jsonQuestionData.getJSONArray("right_answer_metadata_ids");
            JSONArray jsonArray = this.jsonQuestionData.getJSONArray("options");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int metadata_id = jsonObject.getInt("metadata_id");
                String txtValue = jsonObject.getString("value");
                OptionBtnBase.EnumOptionType optionType = OptionBtnBase.EnumOptionType.getOptionType(jsonObject.getString("source_type"));

                boolean isRightAnswer = false;
                // Recomputed for each option, but the value is always the array length.
                rightAnswerCount = rightAnswerIds.length();
                for (int index = 0; index < rightAnswerIds.length(); ++index) {
                    int rightAnsid = rightAnswerIds.getInt(index);
                    if (rightAnsid == metadata_id) {
                        // This index refers to the order before shuffling and is replaced after
                        // the shuffle below.
                        mcqRightAnswerIndex = i;
                        isRightAnswer = true;
                        break;
                    }
                }

                alOptionData.add(new OptionData(metadata_id, txtValue, isRightAnswer,optionType));


            }
                // Shuffle option
                Collections.shuffle(alOptionData);


                for (int i = 0; i < alOptionData.size(); i++) {
                    speakOptions.add(alOptionData.get(i).getLabel());
                }

            // Find right answer after shuffling
            for (int i = 0; i < alOptionData.size(); i++) {
                int optionId = alOptionData.get(i).getId();
                int rightAnsid = rightAnswerIds.getInt(0);
                if (rightAnsid == optionId) {
                    mcqRightAnswerIndex = i;
                    break;
                }
            }

        } catch (Exception e) {
            // On a parse error, the options parsed so far are still laid out.
            e.printStackTrace();
        }

        /* ----------- Generating options rows dynamically -----------*/

        int optionCount = alOptionData.size();
        // Two buttons per row, rounded up: 5 options give ceil(2.5) = 3 rows.
        int optionsRows = (int) Math.ceil((float) optionCount / 2);
        boolean withImage = (questionImage != null && !questionImage.equals(""));
        for (int i = 0; i < optionsRows; i++) {
            View row  = LayoutInflater.from(mContext).inflate(R.layout.quiz_multiple_option_row, optionsContainer, false);
            optionsContainer.addView(row);
            MultipleChoiceOptionBtn optionBtn1 = (MultipleChoiceOptionBtn)row.findViewById(R.id.optionBtn1);
            MultipleChoiceOptionBtn optionBtn2 = (MultipleChoiceOptionBtn)row.findViewById(R.id.optionBtn2);

            // Row i holds indexes 2i and 2i+1.
            int optionIndex = i * 2;
            OptionData optionData = alOptionData.get(optionIndex);
            optionBtn1.displayDetails(optionData.getLabel(), optionData.getOptionType(),withImage);
            optionBtn1.setTag(optionIndex);
            optionBtn1.setTag(R.id.mmcq_tag_option_data,optionData);
            optionBtn1.setOnClickListener(onOptionBtnClick);
            mapAllOptionsButtons.put(optionIndex,optionBtn1);
            // When the first button took the last option (odd count), the second is made
            // INVISIBLE, which keeps its space so the layout stays aligned.
            if(optionIndex != optionCount -1) {
                optionIndex++;
                optionData = alOptionData.get(optionIndex);
                optionBtn2.displayDetails(optionData.getLabel(), optionData.getOptionType(),withImage);
                optionBtn2.setTag(optionIndex);
                mapAllOptionsButtons.put(optionIndex,optionBtn2);
                optionBtn2.setOnClickListener(onOptionBtnClick);
                optionBtn2.setTag(R.id.mmcq_tag_option_data,optionData);
            } else {
                optionBtn2.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Set in calculateResult when the answer is correct or allCorrect is passed; bindOptions
     * resets it.
     */
    private boolean resultCalculated = false;
    @Override
    public boolean calculateResult(boolean allCorrect, boolean timeOut) {
        // Clears the entered answer, scores through the subclass, and then switches the submit
        // button to tap-to-continue.
        this.userEnteredAnswer = "";
        boolean isCorrect = calculateMultiChoiseResult(allCorrect);
        if(quizPlayListener != null){
            quizPlayListener.setSubmitButtonStatus(EnumSubmitBtnStatus.TAP_TO_CONTINUE);
        }

        this.resultCalculated = isCorrect || allCorrect;
        return isCorrect;
    }

    public abstract void onOptionsBind();

    public abstract void onOptionsDisplayed();

    /**
     * Holds one parsed option; it is stored on its button under mmcq_tag_option_data so review can
     * match the button by id.
     */
    class OptionData {
        private int id;
        private String label;
        private boolean isRightAnswer;
        private OptionBtnBase.EnumOptionType optionType;

        public OptionData(int id, String label, boolean rightAnswer,OptionBtnBase.EnumOptionType optionType) {
            this.id = id;
            this.label = label;
            this.isRightAnswer = rightAnswer;
            this.optionType = optionType;
        }

        public int getId(){
            return id;
        }
        public String getLabel(){
            return label;
        }
        public boolean isRightAnswer(){
            return isRightAnswer;
        }
        public OptionBtnBase.EnumOptionType getOptionType(){
            return optionType;
        }
    }

    int count =0;
}
