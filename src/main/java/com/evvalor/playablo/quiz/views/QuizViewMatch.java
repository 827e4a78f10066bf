/*
 * Shows a match-the-following question, lets the user drag lines from left options to right
 * options, and grades or replays the links. displayQuestion parses the JSON into two option lists
 * and builds one OptionBtnMatch per option. Each option is also entered into mapIndicatorData,
 * keyed by its metadata id and shared with MatchLineDrawView. A touch on a left handle starts a
 * line, and the draw view's callback moves the submit button between MATCH_THE_FOLLOWING and
 * SUBMIT. calculateResult grades the live links, while displayReview rebuilds the question and
 * replays a stored "questionId=answerId,..." string, so displayQuestion must run before either.
 */
package com.evvalor.playablo.quiz.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.EnumSubmitBtnStatus;
import com.cyterix.decider.base.utils.Logging;

import io.github.kexanie.library.MathView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizViewMatch extends QuizPlayViewBase {

    private static final String TAG = QuizViewMatch.class.getSimpleName();

    private LayoutInflater inflator;

    String mySpeechText;
    RelativeLayout speakerImage;

    protected MathView tvQuestionText;
    private MatchLineDrawView drawLineView;
    /**
     * Read from a dimension resource in pixels. The radius is half of it by integer division, so a
     * diameter of 25 gives a radius of 12.
     */
    private int indicatorCircleDiameter;
    private int indicatorCircleRadius;

    private ArrayList<MatchOptionData> arrOptionsLeft = new ArrayList<>();
    private ArrayList<MatchOptionData> arrOptionsRight = new ArrayList<>();
    /**
     * Holds the options of both sides, keyed by metadata id, so a left id and a right id that are
     * equal would share one entry and the later side would win.
     */
    private HashMap<Integer, IndicatorData> mapIndicatorData = new HashMap<>();

    /**
     * Once true, onOptionHandleTouch ignores touches, so no new lines can be started after
     * grading.
     */
    private boolean isResultCalculated = false;
    /**
     * Set as a side effect of each getOptionHandlePosition call to this view's on-screen top, and
     * reused there as the origin for Y values.
     */
    public static int thisTopPosition;
    public static LinearLayout optionsLeftContainer;
    public static LinearLayout optionsRightContainer;

    /**
     * Called by MatchLineDrawView after a line is finished. It enables SUBMIT only when the draw
     * view reports every line drawn.
     */
    private MatchLineDrawView.DrawViewListener drawViewListener = new MatchLineDrawView.DrawViewListener() {
        @Override
        public void onLineDrawn() {
            if(drawLineView.isAllLinesDrawn())
                quizPlayListener.setSubmitButtonStatus(EnumSubmitBtnStatus.SUBMIT);
            else
                quizPlayListener.setSubmitButtonStatus(EnumSubmitBtnStatus.MATCH_THE_FOLLOWING);
        }
    };

    /**
     * Ties an option's button and data together for MatchLineDrawView. rectLocation is always
     * passed as null where this class creates entries.
     */
    public class IndicatorData {
        public Rect rectLocation;
        public OptionBtnMatch optionBtn;
        public MatchOptionData optionData;

        public IndicatorData(Rect rectLocation, OptionBtnMatch optionBtn, MatchOptionData optionData){
            this.rectLocation = rectLocation;
            this.optionBtn = optionBtn;
            this.optionData = optionData;
        }
    }

    public QuizViewMatch(Context context) {
        this(context, null);
    }

    public QuizViewMatch(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflator.inflate(R.layout.quiz_type_match, this);

        optionsLeftContainer = (LinearLayout) findViewById(R.id.optionContainerLeft);
        optionsRightContainer = (LinearLayout) findViewById(R.id.optionContainerRight);
        tvQuestionText = (MathView) findViewById(R.id.tvQuestionText);

        drawLineView = (MatchLineDrawView) findViewById(R.id.drawLineView);
        drawLineView.setListener(drawViewListener);

        indicatorCircleDiameter = getResources().getDimensionPixelSize(R.dimen.quiz_match_option_circle_diameter);
        indicatorCircleRadius = indicatorCircleDiameter / 2;
        // Fills the shared location buffer once, but getOptionHandlePosition refreshes it before
        // every use.
        getLocationOnScreen(location);
    }

    @Override
    public boolean displayReview(JSONObject jsonQuizData, boolean showCorrectFlag) {
        isReviewType = true;
        if(showCorrectFlag){
            drawCorrectLines();    //just show the correct lines
        }
        else{
            displayQuestion(jsonQuizData, null);
            final boolean isAnswerCorrect = calculateUserEnteredAnswer();

            // The handle positions come from getLocationOnScreen and getHeight, which only mean
            // something once the new option views are laid out. Drawing is therefore posted 2000
            // ms later on the current thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawUserEnteredAnswerLines();
                }
            }, 2000);

            return isAnswerCorrect;
        }
        return true;
    }

    /**
     * Grades the stored answer string without touching the UI. For "4=9,5=7", option 4 is correct
     * only if its correct answer id is 9, and one wrong pair makes the whole result false. Any
     * exception, such as a non-numeric id, is printed and the value built so far is returned.
     */
    private boolean calculateUserEnteredAnswer(){
        boolean isAnswerCorrect = true;
        try {

            String[] linkArray = jsonQuestionData.getString("given_answer_metadata_ids").split(",");
            if (linkArray.length == 0) {
                return false;
            }

            for(String sLink : linkArray){
                // The shortest usable pair, such as "1=2", has three characters, so a shorter
                // entry counts as a wrong answer. Entries with an empty key or no "=" are skipped
                // and do not affect the result.
                if(sLink.length() > 2){
                    String[] arrKeyValue = sLink.split("=");
                    String strKey = arrKeyValue[0];
                    if(strKey.isEmpty() || arrKeyValue.length <= 1)
                        continue;

                    String strValue = arrKeyValue[1];
                    int dragQId = Integer.parseInt(strKey);
                    IndicatorData indicatorSource = mapIndicatorData.get(dragQId);
                    int linkedAnswerId = Integer.parseInt(strValue);

                    boolean isCorrect = (linkedAnswerId == indicatorSource.optionData.getCorrectAnswerId());
                    if(!isCorrect){
                        isAnswerCorrect = false;
                    }
                }
                else{
                    isAnswerCorrect = false;
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return isAnswerCorrect;
    }

    /**
     * Repeats the parsing of calculateUserEnteredAnswer, but draws a line for each pair from the
     * source handle to the linked option's handle. Both ends are coloured right or wrong, and the
     * line is keyed by the source id. Entries of two characters or fewer are silently ignored
     * here.
     */
    private void drawUserEnteredAnswerLines(){
        try {
            String[] linkArray = jsonQuestionData.getString("given_answer_metadata_ids").split(",");

            if (linkArray.length == 0) {
                return;
            }

            for (String sLink : linkArray) {
                if (sLink.length() > 2) {
                    String[] arrKeyValue = sLink.split("=");
                    String strKey = arrKeyValue[0];
                    if(strKey.isEmpty() || arrKeyValue.length <= 1)
                        continue;

                    String strValue = arrKeyValue[1];
                    int dragQId = Integer.parseInt(strKey);
                    IndicatorData indicatorSource = mapIndicatorData.get(dragQId);
                    float[] fromLineFlags = getOptionHandlePosition(indicatorSource.optionBtn.indicatorImage);

                    int linkedAnswerId = Integer.parseInt(strValue);
                    IndicatorData indicatorDest = mapIndicatorData.get(linkedAnswerId);
                    float[] toLineFlags = getOptionHandlePosition(indicatorDest.optionBtn.indicatorImage);

                    boolean isCorrect = (linkedAnswerId == indicatorSource.optionData.getCorrectAnswerId());
                    drawLineView.drawLine(dragQId, fromLineFlags[0], fromLineFlags[1], toLineFlags[0], toLineFlags[1], isCorrect);

                    setButtonStatus(dragQId, isCorrect);
                    // Both ends of a link get the same status, so a right-side option shows the
                    // result of the pair it was linked in.
                    setButtonStatus(linkedAnswerId, isCorrect);
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void setButtonStatus(int questionId, boolean isCorrect) {
        IndicatorData indiData = mapIndicatorData.get(questionId);
        MatchOptionData optionData = indiData.optionData;
        indiData.optionBtn.setHightlight(isCorrect ? OptionBtnBase.EnumQuestionOptionStatus.RIGHT : OptionBtnBase.EnumQuestionOptionStatus.WRONG);
        drawLineView.setIndicatorStatus(indiData, isCorrect ? OptionBtnBase.EnumQuestionOptionStatus.RIGHT: OptionBtnBase.EnumQuestionOptionStatus.WRONG);
    }

    /**
     * Draws one line per left option to its correct answer, all marked correct. Any option id
     * missing from mapIndicatorData throws here, because nothing catches it.
     */
    private void drawCorrectLines(){
        for(MatchOptionData qObj : arrOptionsLeft){
            IndicatorData indicatorSource = mapIndicatorData.get(qObj.getId());
            float[] fromLineFlags = getOptionHandlePosition(indicatorSource.optionBtn.indicatorImage);

            int linkedAnswerId = qObj.getCorrectAnswerId();
            IndicatorData indicatorDest = mapIndicatorData.get(linkedAnswerId);
            float[] toLineFlags = getOptionHandlePosition(indicatorDest.optionBtn.indicatorImage);
            drawLineView.drawLine(qObj.getId(), fromLineFlags[0], fromLineFlags[1], toLineFlags[0], toLineFlags[1], true);
        }
    }

    /////////////////////////////////Options Data and View Binding //////////////////////////////////
    @Override
    public void displayQuestion(JSONObject jsonQuestionData1, QuizPlayViewListener listener) {
        isResultCalculated = false;
        arrOptionsLeft.clear();
        arrOptionsRight.clear();
        mapIndicatorData.clear();

        setQuizPlayListener(listener);
        jsonQuestionData = jsonQuestionData1;

        String questionText = "";
        try {
            questionText = jsonQuestionData.getString("question_text");
            jsonQuestionData.getString("question_image");
        }catch(Exception ex){
            ex.printStackTrace();
        }

        tvQuestionText.setText(questionText);

        // The listener is used here without the null check applied below, so the non-review path
        // expects a listener.
        if(!isReviewType) {
            listener.setSubmitButtonStatus(EnumSubmitBtnStatus.MATCH_THE_FOLLOWING);
        }

        bindOptionsData();
        bindOptionsViews();

        if(listener != null)
            listener.startTimer();
    }

    /**
     * The left group's correct ids come from right_answer_metadata_ids by index. Each right
     * option's "correct answer" is set to the left option id at the same index, so with left ids
     * [4, 5] the first right option pairs back with 4. The left list is shuffled only after those
     * ids are copied, so the shuffle changes display order but not the pairing.
     */
    private void bindOptionsData(){
        try {
            JSONObject group1 = jsonQuestionData.getJSONObject("group1");
            JSONObject group2 = jsonQuestionData.getJSONObject("group2");

            final JSONArray arrRightAnswerIds = jsonQuestionData.getJSONArray("right_answer_metadata_ids");

            populateOptionData(group1, arrOptionsLeft, true, arrRightAnswerIds);
            JSONArray dummyLinkArray = new JSONArray();
            for(int i=0; i<arrOptionsLeft.size(); i++){
                dummyLinkArray.put(i, arrOptionsLeft.get(i).getId());
            }

            populateOptionData(group2, arrOptionsRight, false, dummyLinkArray);
            Collections.shuffle(arrOptionsLeft);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Builds one MatchOptionData per entry of the group's "options" array, taking its linked id
     * from arrIds at the same index. If arrIds is shorter, getInt throws and the options already
     * added remain while the rest are dropped.
     */
    private void populateOptionData(JSONObject jsonGroup, ArrayList<MatchOptionData> optionList, boolean isOptionGroup1, JSONArray arrIds){
        try {
            JSONArray jsonArrayOptions = jsonGroup.getJSONArray("options");
            for (int i=0; i<jsonArrayOptions.length(); i++) {
                JSONObject jsonOptionObj = jsonArrayOptions.getJSONObject(i);
                int optionMetaDataId = jsonOptionObj.getInt("metadata_id");
                OptionBtnBase.EnumOptionType optionType = OptionBtnBase.EnumOptionType.getOptionType(jsonOptionObj.getString("source_type"));
                String optionLabel = jsonOptionObj.getString("value");

                int questionId = arrIds.getInt(i);
                MatchOptionData optionData = new MatchOptionData(optionMetaDataId, optionLabel, optionType, questionId, isOptionGroup1);
                optionList.add(optionData);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Both sides must be registered in mapIndicatorData before the draw view receives the map.
     */
    private void bindOptionsViews(){
        configOptionsUI(optionsLeftContainer, arrOptionsLeft, true);
        configOptionsUI(optionsRightContainer, arrOptionsRight, false);
        drawLineView.setIndicatorList(mapIndicatorData);
    }

    private void configOptionsUI(final LinearLayout containerLayout, ArrayList<MatchOptionData> arrOptions, final boolean isLeftSide){
        for(int i=0; i<arrOptions.size(); i++) {
            MatchOptionData optionObj = arrOptions.get(i);
            // The button's tag holds its data, and its indicator image's tag holds the button.
            // getOptionHandlePosition and the touch listener follow that chain back to the option
            // id.
            OptionBtnMatch optionView = new OptionBtnMatch(mContext, null, isLeftSide);
            optionView.setTag(optionObj);
            containerLayout.addView(optionView);

            optionView.displayDetails(optionObj.getLabel(), optionObj.getOptionType(), false);

            // The layout params are read after addView, so they are the LinearLayout params the
            // container assigned. The 20 is applied as a raw pixel margin.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) optionView.getLayoutParams();
            layoutParams.topMargin = 20;

            // Only left handles accept drags, and none do in review, so lines always start on the
            // left.
            if(isLeftSide && !isReviewType) {
                optionView.indicatorImage.setOnTouchListener(onOptionHandleTouch);
            }

            optionView.indicatorImage.setTag(optionView);

            IndicatorData indicatorData = new IndicatorData(null, optionView, optionObj);
            mapIndicatorData.put(optionObj.getId(), indicatorData);
        }
    }

    /////////////////////////////////Drawing lines //////////////////////////////////
    private int[] location = new int[2];

    /**
     * On ACTION_DOWN it starts a line at the touched handle, keyed by the left option's id. It
     * returns false, so this listener never consumes the event.
     */
    private View.OnTouchListener onOptionHandleTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(isResultCalculated)
                return false;

            int action = event.getAction();
            switch (action){
                case MotionEvent.ACTION_DOWN:
                    float[] lineFlags = getOptionHandlePosition(v);
                    OptionBtnMatch optionView = (OptionBtnMatch)v.getTag();
                    MatchOptionData qObj = (MatchOptionData) optionView.getTag();

                    drawLineView.onLineStart(qObj.getId(), lineFlags[0], lineFlags[1]);
                    break;
                case MotionEvent.ACTION_UP:
                    v.performClick();
                    break;
            }
            return false;
        }
    };

    /**
     * Returns the line end point in this view's coordinates. X is the inner edge of the option's
     * container moved one radius inward: right edge minus r on the left, left edge plus r on the
     * right. For Y, an option whose screen top is 500, in a view whose top is 200, with height 100
     * and diameter 40, gives 300 + 50 - 40 = 310.
     */
    private float[] getOptionHandlePosition(View touchView){
        float[] lineFlags = new float[]{0, 0};
        getLocationOnScreen(location);
        thisTopPosition = location[1];
        OptionBtnMatch optionView = (OptionBtnMatch) touchView.getTag();
        MatchOptionData qObj = (MatchOptionData) optionView.getTag();
        Logging.d(TAG, "in option handle down :id=" + qObj.getId());

        touchView.getLocationOnScreen(location);
        float optionHandleX = qObj.isLeftSide() ? optionsLeftContainer.getRight() : optionsRightContainer.getLeft();
        optionView.getLocationOnScreen(location);
        float optionHandleY = location[1] - thisTopPosition + (optionView.getHeight() / 2) - indicatorCircleDiameter;
        lineFlags[0] = optionHandleX - (qObj.isLeftSide() ? indicatorCircleRadius : -indicatorCircleRadius);
        lineFlags[1] = optionHandleY;
        return lineFlags;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean calculateResult(boolean showCorrectFlag, boolean isForReview) {
        boolean allCorrect = true;
        Iterator<Map.Entry<Integer, IndicatorData>> iterator = mapIndicatorData.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pairs = iterator.next();
            IndicatorData indiData = (IndicatorData) pairs.getValue();
            MatchOptionData optionData = indiData.optionData;
            OptionBtnMatch optionView = indiData.optionBtn;

            if(optionData.getCurrentLinkedAnswerId() == optionData.getCorrectAnswerId()){
                drawLineView.setIndicatorStatus(indiData, OptionBtnBase.EnumQuestionOptionStatus.RIGHT);
                optionView.setHightlight(OptionBtnBase.EnumQuestionOptionStatus.RIGHT);
            }
            else{
                drawLineView.setIndicatorStatus(indiData, OptionBtnBase.EnumQuestionOptionStatus.WRONG);
                optionView.setHightlight(OptionBtnBase.EnumQuestionOptionStatus.WRONG);
                allCorrect = false;
            }

            // In review with showCorrectFlag, every option is shown as right whatever the user
            // linked, although allCorrect still reflects the real links.
            if(isReviewType && showCorrectFlag){
                optionView.setHightlight(OptionBtnBase.EnumQuestionOptionStatus.RIGHT);
                drawLineView.setIndicatorStatus(indiData, OptionBtnBase.EnumQuestionOptionStatus.RIGHT);
            }
        }

        // Locks further dragging and offers TAP_TO_CONTINUE only when everything is correct or the
        // correct answer is being shown. A wrong submission otherwise stays editable.
        if((allCorrect || showCorrectFlag) && quizPlayListener != null){
            isResultCalculated = true;
            quizPlayListener.setSubmitButtonStatus(EnumSubmitBtnStatus.TAP_TO_CONTINUE);
        }

        // Correct lines are drawn only when the user's links were not already all correct.
        if(showCorrectFlag && !allCorrect){
            drawCorrectLines();
        }

        if(quizPlayListener != null){
            if(allCorrect || showCorrectFlag)
                quizPlayListener.setSubmitButtonStatus(EnumSubmitBtnStatus.TAP_TO_CONTINUE);
        }

        return allCorrect;
    }

    @Override
    public String getUserEnteredAnswer(){
        String userAnswer = "";
        for(int i=0; i< arrOptionsLeft.size(); i++){
            MatchOptionData matchOptionData = arrOptionsLeft.get(i);
            int questionId = matchOptionData.getId();
            int ansId = matchOptionData.getCurrentLinkedAnswerId();
            userAnswer += questionId + "=" + ansId + ",";
        }

        userAnswer = userAnswer.substring(0, userAnswer.length() - 1);
        Logging.d(TAG, "in match user enteredAnswer =" + userAnswer);
        return userAnswer;
    }
}
