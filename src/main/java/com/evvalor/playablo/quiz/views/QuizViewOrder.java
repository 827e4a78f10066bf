/*
 * Shows an ordering question: options parsed from JSON are shuffled and shown as draggable buttons
 * in a two-column grid, and the player drags them into numbered slots whose order forms the
 * answer. Option buttons carry their metadata id as tag and slot containers carry their zero-based
 * position, and the findViewWithTag lookups rely on that tagging. displayQuestion must run first
 * to build options and slots. Drag events then move buttons and refresh styling through
 * isAllOptionsPlaced, which switches the submit button once no slot is empty. calculateResult
 * grades slot by slot against right_answer_metadata_ids, records the placed ids and can reveal the
 * right order, and displayReview replays a saved answer through the same path.
 */
package com.evvalor.playablo.quiz.views;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.EnumSubmitBtnStatus;
import com.cyterix.decider.base.utils.Utils;

import io.github.kexanie.library.MathView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View for order type question
 */

public class QuizViewOrder extends QuizPlayViewBase {
    /**
     * Also used by bindSortContainer to inflate slot rows and slot buttons, not only the root
     * layout.
     */
    private LayoutInflater inflator;
    /**
     * sortContainer receives one or two rows of numbered drop slots; optionsContainer receives the
     * grid of draggable option buttons.
     */
    private LinearLayout sortContainer, optionsContainer;
    /**
     * Option labels in shuffled display order, read aloud by the info button; while empty, only
     * the question is spoken.
     */
    List<String> speakOptions = new ArrayList<>();
    protected MathView tvQuestionText;
    RelativeLayout infoImage;
    /**
     * Parsed options, shuffled once; their count fixes the number of slots and grid cells, and
     * isAllOptionsPlaced assumes one slot per entry.
     */
    private ArrayList<OptionData> arrOptionsData = new ArrayList<>();
    /**
     * Metadata ids in correct order; entry i is the id that belongs in slot i.
     */
    JSONArray rightAnsArr = new JSONArray();
    /**
     * Ids gathered by calculateResult from the slots in slot order, later joined into
     * userEnteredAnswers.
     */
    ArrayList<String> givenAnswers = new ArrayList<>();
    /**
     * Question text as received, before '@' characters are stripped for display, so speech uses
     * the unstripped text.
     */
    String speakingQues;
    String userEnteredAnswers="";

    public QuizViewOrder(Context context, AttributeSet attrs, String ans) {
        super(context, attrs);

        inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflator.inflate(R.layout.quiz_type_order, this);
        sortContainer = (LinearLayout) findViewById(R.id.sortContainer);
        optionsContainer = (LinearLayout) findViewById(R.id.optionsContainer);
        tvQuestionText = (MathView)findViewById(R.id.tvQuestionText);
        infoImage = (RelativeLayout)findViewById(R.id.btnInfo);
        // The speech button is shown only when ans is exactly "english_icon"; a null ans also
        // hides it.
        if (!"english_icon".equals(ans)){
            infoImage.setVisibility(GONE);
        }
        // mTextToSpeech is inherited, so an engine that already exists is reused rather than
        // replaced.
        if (mTextToSpeech == null) {
            mTextToSpeech = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // Any status other than ERROR counts as ready; setup then prefers English
                    // (India) and falls back to the device default locale when that voice is
                    // missing or unsupported.
                    if (status != android.speech.tts.TextToSpeech.ERROR) {
                        Intent installIntent = new Intent();
                        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                        mTextToSpeech.setSpeechRate(0.8f);
                        Locale loc = new Locale("en", "IN");
                        int result = mTextToSpeech.isLanguageAvailable(loc);
                        // The three available results all select en-IN; a result not listed leaves
                        // the engine's language unchanged because the switch has no default.
                        switch (result) {
                            case TextToSpeech.LANG_AVAILABLE:
                                mTextToSpeech.setLanguage(loc);
                                break;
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
        infoImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Speech runs on a new thread because the sleeps between phrases would otherwise
                // block the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        if (mTextToSpeech.isSpeaking()) {
                            mTextToSpeech.stop();
                        }
                        if (!speakOptions.isEmpty()) {
                            try {
                                Utils.speak(speakingQues, mTextToSpeech);
                                // Fixed pauses space the phrases: 2 s after the question, 2 s
                                // after "Options are", then 1 s per option, so four options give
                                // about 8 s of pauses.
                                Utils.sleep(2000);
                                Utils.speak("Options are", mTextToSpeech);
                                Utils.sleep(2000);
                                for (int i = 0; i < speakOptions.size(); i++) {
                                    Utils.speak(speakOptions.get(i), mTextToSpeech);
                                    Utils.sleep(1000);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }else {
                            Utils.speak(speakingQues, mTextToSpeech);
                        }
                    }
                }.start();
            }
        });
    }

    public QuizViewOrder(Context context, String ans) {
        this(context, null, ans);
    }

    @Override
    public void displayQuestion(JSONObject jsonQuestionData, QuizPlayViewListener quizPlayListener) {
        // Starts empty so a missing "question_text" shows a blank question instead of failing.
        String question_text = "";
        setQuizPlayListener(quizPlayListener);
        this.jsonQuestionData = jsonQuestionData;
        try {
            question_text = this.jsonQuestionData.getString("question_text");
            speakingQues = question_text;
            // The regex "\\@" matches a literal '@', so "Solve @x@" displays as "Solve x".
            question_text = question_text.replaceAll("\\@","");
            this.jsonQuestionData.optString("question_image");
            // Inside the same try: if an earlier key is missing this is skipped and rightAnsArr
            // keeps its previous value.
            rightAnsArr = this.jsonQuestionData.getJSONArray("right_answer_metadata_ids");
        } catch (Exception e) {
            e.printStackTrace();
        }
        tvQuestionText.setText(question_text);
        // Runs even when the keys above failed to parse.
        bindOptions();
        if (quizPlayListener != null) {
            // ARRANGE is set right away; the drag listener switches to SUBMIT once every slot is
            // filled.
            quizPlayListener.setSubmitButtonStatus(EnumSubmitBtnStatus.ARRANGE);
        }
    }

    private void bindOptions() {
        try {
            // A missing key throws JSONException, which stops at that option; options already
            // added stay, but no slots, grid or timer are created.
            JSONArray options_metadata = jsonQuestionData.getJSONArray("options");
            OptionData optionData;
            for (int i = 0; i < options_metadata.length(); i++) {
                JSONObject optionJson = options_metadata.getJSONObject(i);
                int metadata_id = optionJson.getInt("metadata_id");
                String value = optionJson.getString("value");
                OptionBtnBase.EnumOptionType optionType = OptionBtnBase.EnumOptionType.getOptionType(optionJson.getString("source_type"));

                optionData = new OptionData(metadata_id, value, optionType);
                arrOptionsData.add(optionData);
            }

            // Shuffling before filling the speech list and layouts gives the spoken order, slot
            // count and grid one shared random order.
            Collections.shuffle(arrOptionsData);
            for (int i = 0; i < arrOptionsData.size(); i++) {
                speakOptions.add(arrOptionsData.get(i).getLabel());
            }
            // More than five options split into two slot rows at size / 2: seven options give rows
            // of 3 (slots 1-3) and 4 (slots 4-7); five or fewer stay in one row.
            if (arrOptionsData.size() > 5) {
                int midPoint = arrOptionsData.size() / 2;
                bindSortContainer(0, midPoint);
                bindSortContainer(midPoint, arrOptionsData.size());
            } else
                bindSortContainer(0, arrOptionsData.size());

            bindQuestionOptions();
            // The timer starts only after options and slots exist.
            if (this.quizPlayListener != null)
                this.quizPlayListener.startTimer();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Lays the shuffled options out two per row, each button tagged with its option's metadata id
     * so slots and grading can find it.
     */
    private void bindQuestionOptions() {
        int size = arrOptionsData.size();
        // Rows are ceil(size / 2): five options give three rows, the last holding a single button.
        int noOfRows = (int) Math.ceil((float) size / 2);
        OptionData optionData;
        for (int i = 0; i < noOfRows; i++) {
            View row_view = LayoutInflater.from(mContext).inflate(R.layout.quiz_multiple_option_row, optionsContainer, false);
            optionsContainer.addView(row_view);
            MultipleChoiceOptionBtn optionBtn = (MultipleChoiceOptionBtn) row_view.findViewById(R.id.optionBtn1);
            MultipleChoiceOptionBtn optionBtn2 = (MultipleChoiceOptionBtn) row_view.findViewById(R.id.optionBtn2);
            int index = i * 2;

            optionData = arrOptionsData.get(index);
            optionBtn.displayDetails(optionData.getLabel(), optionData.getOptionType(), false);
            optionBtn.setTag(optionData.getMetadataId());
            // In review mode no touch listener is attached, so options cannot be dragged.
            if (!isReviewType)
                optionBtn.setOnTouchListener(onOptionTouch);

            // An index of size - 1 is an odd count's final option; the empty second cell is
            // INVISIBLE rather than GONE, so it still takes its space in the row.
            if (index == (size - 1)) {
                optionBtn2.setVisibility(View.INVISIBLE);
            } else {
                optionData = arrOptionsData.get(index + 1);
                optionBtn2.displayDetails(optionData.getLabel(), optionData.getOptionType(), false);
                if (!isReviewType)
                    optionBtn2.setOnTouchListener(onOptionTouch);
                optionBtn2.setTag(optionData.getMetadataId());
            }
        }
    }

    /**
     * Adds one row of drop slots for positions startIndex (inclusive) to endIndex (exclusive);
     * only the sublist's size is used, not its contents.
     */
    private void bindSortContainer(int startIndex, int endIndex) {
        List<OptionData> opt = arrOptionsData.subList(startIndex, endIndex);
        LinearLayout sortablePlaceHolder = (LinearLayout) inflator.inflate(R.layout.quiz_order_placement_row, sortContainer, false);
        sortContainer.addView(sortablePlaceHolder);
        // Weight sum equals the slot count and each slot gets weight 1, so slots share the row
        // width equally.
        sortablePlaceHolder.setWeightSum(opt.size());
        for (int i = 0; i < opt.size(); i++) {
            OptionData data = opt.get(i);
            View dropView = inflator.inflate(R.layout.quiz_order_placement_option_btn, sortablePlaceHolder, false);
            sortablePlaceHolder.addView(dropView);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dropView.getLayoutParams();
            layoutParams.weight = 1;
            TextView tvLabel = (TextView) dropView.findViewById(R.id.tvBtnLabel);
            int currentIndex = startIndex + i;
            // Slots are numbered from 1 for display but tagged from 0.
            tvLabel.setText(String.valueOf(currentIndex + 1));

            ConstraintLayout dropContainer = dropView.findViewById(R.id.dropLayout);
            ConstraintLayout dragView = dropView.findViewById(R.id.dragView);
            // The container's Integer position tag is how grading finds slot i; the drag target
            // holds the container so a drop lands in it.
            dropContainer.setTag(currentIndex);
            dragView.setTag(dropContainer);
            dragView.setOnDragListener(onDragListener);
        }
    }

    /**
     * Starting the drag on ACTION_DOWN with the touched button as local state lets the drop
     * handler move that exact view; the clip data is empty because nothing reads it.
     */
    private View.OnTouchListener onOptionTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ClipData.Item item = new ClipData.Item((CharSequence) "");
                ClipData dragData = new ClipData((CharSequence) "", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
                View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);
                v.startDrag(dragData, myShadow, v, 0);
            }
            // Returning true consumes every touch, so the button's own touch handling, including
            // clicks, never runs.
            return true;
        }
    };

    private View.OnDragListener onDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            // Only ACTION_DROP moves views; v is a slot's drag target, whose tag is the slot
            // container.
            if (event.getAction() == DragEvent.ACTION_DROP) {
                // handle the dragged view being dropped over a drop view
                ViewGroup dragsourcetwo = (ViewGroup) v.getTag();
                View view = (View) event.getLocalState();
                ViewGroup owner = null;
                // The dragged button first leaves its current parent, a grid row or another slot.
                if (view.getParent() != null) {
                    owner = (ViewGroup) view.getParent();
                    owner.removeView(view);
                }
                // an option already in the slot goes back to where the dragged one came from
                if (dragsourcetwo.getChildCount() > 0) {
                    View oldView = dragsourcetwo.getChildAt(0);
                    dragsourcetwo.removeView(oldView);
                    // Dragging from one filled slot onto another therefore swaps the two options.
                    owner.addView(oldView);
                }
                dragsourcetwo.addView(view);
            }
            // Runs for every drag event this listener receives, not only drops, so labels and
            // highlights are refreshed throughout a drag.
            if (isAllOptionsPlaced()) {
                quizPlayListener.setSubmitButtonStatus(EnumSubmitBtnStatus.SUBMIT);
            }
            return true;
        }
    };

    /**
     * Restyles all options and slots, then reports whether every slot holds an option;
     * countSelected actually counts empty slots, so true means none is empty.
     */
    boolean isAllOptionsPlaced() {
        boolean isAll = false;
        int countSelected = 0;

        for (int i = 0; i < arrOptionsData.size(); i++) {
            View targetArea = findViewWithTag(arrOptionsData.get(i).getMetadataId());
            // Resets every option, placed or not, to the normal background so only currently
            // placed ones get the selected look below.
            targetArea.setBackground(getResources().getDrawable(R.drawable.btn_multiple_bg_normal));
        }

        for (int j = 0; j < arrOptionsData.size(); j++) {
            ViewGroup dragsourcetwo = (ViewGroup) findViewWithTag(j);
            // The slot's parent holds its number label, shown while the slot is empty and hidden
            // when filled.
            View bgView = (View) dragsourcetwo.getParent();
            TextView tvBtnLabel = (TextView) bgView.findViewById(R.id.tvBtnLabel);
            if (dragsourcetwo.getChildCount() == 0) {
                tvBtnLabel.setVisibility(View.VISIBLE);
                countSelected++;
            } else {
                tvBtnLabel.setVisibility(View.INVISIBLE);
                View tagView = dragsourcetwo.getChildAt(0);
                tagView.setBackground(getResources().getDrawable(getHighlightDrawable(OptionBtnBase.EnumQuestionOptionStatus.SELECTED)));
            }
        }

        if (countSelected == 0) {
            isAll = true;
        }
        return isAll;
    }

    @Override
    public boolean displayReview(JSONObject jsonQuestionData, boolean isResult) {
        boolean isAllCorrect = true;
        try {
            // Set before displayQuestion so bindQuestionOptions attaches no drag listeners.
            isReviewType = true;
            displayQuestion(jsonQuestionData, quizPlayListener);
            // The saved answer is placed before grading; any exception, such as a non-numeric id,
            // makes the review report not all correct.
            bindUserEnteredResult();
            isAllCorrect = calculateResult(isResult, false);
        } catch (Exception e) {
            e.printStackTrace();
            isAllCorrect = false;
        }
        return isAllCorrect;
    }

    void bindUserEnteredResult() throws JSONException {
        // A comma-separated id string, e.g. "12,7,30": option 12 goes to slot 0, 7 to slot 1, 30
        // to slot 2.
        String user_answer_str = jsonQuestionData.getString("given_answer_metadata_ids");
        String[] user_answer = user_answer_str.split(",");
        // If the count differs from the number of right answers, nothing is placed, the slots stay
        // empty and grading reports not all correct.
        if (user_answer.length == rightAnsArr.length()) {
            for (int i = 0; i < user_answer.length; i++) {
                ViewGroup holder = findViewWithTag(i);
                int label_id = Integer.parseInt(user_answer[i]);
                View option_view = findViewWithTag(label_id);

                ViewGroup owner = null;
                if (option_view.getParent() != null) {
                    owner = (ViewGroup) option_view.getParent();
                    owner.removeView(option_view);
                }
                holder.addView(option_view);
            }
        }
    }

    /**
     * Grades slot i against rightAnsArr[i], optionally records the answer and reveals the right
     * order, then always moves the submit button to TAP_TO_CONTINUE.
     */
    @Override
    public boolean calculateResult(boolean isResult, boolean isHistory) {
        boolean isAllCorrect = true;
        // Called first because it also resets option backgrounds and applies the selected look
        // before grading recolors them.
        boolean isAllPlaced = isAllOptionsPlaced();
        try {
            for (int i = 0; i < rightAnsArr.length(); i++) {
                ViewGroup holder = findViewWithTag(i);
                View option_view = holder.getChildAt(0);
                // Slots are colored only when every slot is filled and this is not history; an
                // empty slot or history mode makes the result false without coloring.
                if (option_view != null && isAllPlaced && !isHistory) {
                    OptionBtnBase.EnumQuestionOptionStatus status;
                    int answer_id = (int) option_view.getTag();
                    // Example: right ids [4,9,2] with slots holding 4,2,9 marks slot 0 RIGHT and
                    // slots 1 and 2 WRONG, and returns false.
                    if (rightAnsArr.getInt(i) == answer_id) {
                        status = OptionBtnBase.EnumQuestionOptionStatus.RIGHT;
                    } else {
                        status = OptionBtnBase.EnumQuestionOptionStatus.WRONG;
                        isAllCorrect = false;
                    }

                    option_view.setBackground(getResources().getDrawable(getHighlightDrawable(status)));
                } else
                    isAllCorrect = false;
            }
            // Answers are recorded and options disabled only when a result is requested or
            // everything is correct.
            if (isResult || isAllCorrect) {
                for (int i = 0; i < rightAnsArr.length(); i++) {
                    ViewGroup holder = findViewWithTag(i);
                    View option_view = holder.getChildAt(0);
                    if (option_view != null) {
                        int answer_id = (int) option_view.getTag();
                        // Appended in slot order, so the example above records "4,2,9".
                        givenAnswers.add(String.valueOf(answer_id));
                    }
                }
                for (int i = 0; i < arrOptionsData.size(); i++) {
                    View opView = findViewWithTag(arrOptionsData.get(i).getMetadataId());
                    if (opView != null)
                        opView.setEnabled(false);
                }
            }

            // move the right options into their slots
            if (!isReviewType && isResult) {
                // In play mode each slot's correct option is inserted at index 0, ahead of any
                // option still there, which stays behind it until the loop reaches that option's
                // own slot, if its id is among the right answers.
                for (int i = 0; i < rightAnsArr.length(); i++) {
                    ViewGroup holder = findViewWithTag(i);
                    int rightAnsId = rightAnsArr.getInt(i);
                    View option_view = findViewWithTag(rightAnsId);

                    ViewGroup owner = null;
                    if (option_view.getParent() != null) {
                        owner = (ViewGroup) option_view.getParent();
                        owner.removeView(option_view);
                    }
                    // Marked WRONG when slots were left empty or in history mode; otherwise a
                    // moved option keeps the color grading gave it in its previous slot.
                    if (!isAllPlaced || isHistory) {
                        option_view.setBackground(getResources().getDrawable(getHighlightDrawable(OptionBtnBase.EnumQuestionOptionStatus.WRONG)));
                    }
                    holder.addView(option_view, 0);
                }
            } else if (isResult) {
                for (int i = 0; i < rightAnsArr.length(); i++) {
                    ViewGroup holder = findViewWithTag(i);
                    int rightAnsId = rightAnsArr.getInt(i);
                    View option_view = findViewWithTag(rightAnsId);

                    ViewGroup owner = null;
                    if (option_view.getParent() != null) {
                        owner = (ViewGroup) option_view.getParent();
                        owner.removeView(option_view);
                    }

                    option_view.setBackground(getResources().getDrawable(getHighlightDrawable(OptionBtnBase.EnumQuestionOptionStatus.RIGHT)));
                    holder.addView(option_view, 0);
                }
            }


        } catch (Exception e) {
            // Errors are printed, and the answer string and continue status below are still set.
            e.printStackTrace();
        }

        // Empty when nothing was recorded.
        userEnteredAnswers = TextUtils.join(",", givenAnswers);

        if (quizPlayListener != null) {
            quizPlayListener.setSubmitButtonStatus(EnumSubmitBtnStatus.TAP_TO_CONTINUE);
        }
        return isAllCorrect;
    }

    /**
     * Maps SELECTED, RIGHT and WRONG to order-button drawables; any other status yields -1.
     */
    public int getHighlightDrawable(OptionBtnBase.EnumQuestionOptionStatus optionStatus) {
        int res_id = -1;
        switch (optionStatus) {
            case SELECTED:
                res_id = R.drawable.btn_order_bg_selected;
                break;
            case RIGHT:
                res_id = R.drawable.btn_order_bg_right;
                break;
            case WRONG:
                res_id = R.drawable.btn_order_bg_wrong;
                break;
        }
        return res_id;
    }

    /**
     * Returns the comma-separated ids set by the last calculateResult, or "" before grading.
     */
    @Override
    public String getUserEnteredAnswer() {
        return userEnteredAnswers;
    }

    /**
     * Holds one parsed option: metadata id used as its view tag, label shown and spoken, and
     * source type passed to the button display.
     */
    private class OptionData {
        private int metadataId;
        private String label;
        private OptionBtnBase.EnumOptionType optionType;

        public OptionData(int metadataId, String label, OptionBtnBase.EnumOptionType optionType) {
            this.metadataId = metadataId;
            this.label = label;
            this.optionType = optionType;
        }

        public int getMetadataId() {
            return metadataId;
        }

        public String getLabel() {
            return label;
        }

        public OptionBtnBase.EnumOptionType getOptionType() {
            return optionType;
        }
    }
}
