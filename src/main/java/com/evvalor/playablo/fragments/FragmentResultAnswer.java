/*
 * Shows the feedback screen after a quiz answer, built from the arguments set in newInstance.
 * Whether the answer was correct picks the layout and a random exclamation. The correct answer is
 * drawn as LaTeX in a MathView, the reason as HTML in a WebView, and the correct-answer image is
 * loaded with Glide. A single static TextToSpeech, created by textToSpeechInit, reads the feedback
 * aloud when the speaker is tapped and is stopped on pause or when the question button is pressed.
 * The host activity must implement OnFeedbackButtonListener; onAttach enforces this and the
 * question button calls it.
 */
package com.evvalor.playablo.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evvalor.playablo.R;
import com.cyterix.decider.base.utils.Utils;

import io.github.kexanie.library.MathView;

import java.util.Locale;
import java.util.Random;

/**
 * A simple {@link BaseFragment} subclass. Use the {@link FragmentResultAnswer#newInstance} factory
 * method to create an instance of this fragment.
 */
public class FragmentResultAnswer extends BaseFragment {

    private static final String TAG = "FragmentResultAnswer";
    private Context context;
    /**
     * Argument keys shared by newInstance and the getExtra accessors below.
     */
    public static final String EXTRA_ANSWER_STATUS = "extra.feedback.status";
    public static final String EXTRA_TIMEOUT_STATUS = "extra.feedback.timeout";
    public static final String EXTRA_CORRECT_ANSWER = "extra.feedback.correctAnswer";
    public static final String EXTRA_IMAGE_CORRECT_ANSWER = "extra.feedback.imageCorrectAnswer";
    public static final String EXTRA_INCORRECT_ANSWER = "extra.feedback.incorrectAnswer";
    public static final String EXTRA_IMAGE_INCORRECT_ANSWER = "extra.feedback.imageIncorrectAnswer";
    private View view;
    //TTS
    public static TextToSpeech mTextToSpeech;
    //array of correct expression
    private String[] correctAnswerExpression = {"Amazing!", "Well done!", "Great!", "Yippee!", "Splendid!",
            "Awesome!", "Yay!", "Superb!", "Fantastic!", "Fabulous!", "Wonderful!",
            "Excellent!", "Brilliant!", "Bravo!", "Hurrah!", "Hooray!"};
    //array of incorrect expression
    private String[] incorrectAnswerExpression = {"Oh!", "Uh - oh!", "Yikes!", "Oops!", "Shucks!", "Darn!",
            "Oh - no!", "Gosh!", "Shoot!", "Drat!"};

    OnFeedbackButtonListener mListener;
    /**
     * status and timeout must not be null, because putBoolean unboxes them.
     */
    public static FragmentResultAnswer newInstance(Boolean status, Boolean timeout, String correctAnswer, String imageCorrectAnswer, String incorrectAnswer, String imageIncorrectAnswer) {

        FragmentResultAnswer fragment = new FragmentResultAnswer();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_ANSWER_STATUS, status);
        args.putBoolean(EXTRA_TIMEOUT_STATUS, timeout);
        args.putString(EXTRA_CORRECT_ANSWER, correctAnswer);
        args.putString(EXTRA_IMAGE_CORRECT_ANSWER, imageCorrectAnswer);
        args.putString(EXTRA_INCORRECT_ANSWER, incorrectAnswer);
        args.putString(EXTRA_IMAGE_INCORRECT_ANSWER, imageIncorrectAnswer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View getCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();

        /* init tts*/
        textToSpeechInit();

        //get random expression
        final String correctExpression = getRandomCorrectAnswerExpression();
        final String incorrectExpression = getRandomIncorrectAnswerExpression();

        //get data from extras
        final String correctAnswer = getExtraCorrectAnswer();
        // The reason text is taken from the incorrect-answer argument, with the correct answer
        // passed to Utils.removeAnswerFromFeedback to strip it out.
        final String answerReason = Utils.removeAnswerFromFeedback(getExtraIncorrectAnswer(), correctAnswer);
        Log.d(TAG, "answerReason: "+answerReason);

        // A missing status argument reads as false, so the wrong-answer layout is used.
        if (getExtraAnswerStatus()) {

            view = inflater.inflate(R.layout.result_correct_answer, container, false);

            MathView tvCorrectAnswer = view.findViewById(R.id.tvCorrectAnswer);

            if (!TextUtils.isEmpty(correctAnswer)) {
                tvCorrectAnswer.setText(Utils.getLatexCenterStringWithWhiteText(correctAnswer));
            }

            WebView tvCorrectAnswerReason = view.findViewById(R.id.tvCorrectAnswerReason);
            if (!TextUtils.isEmpty(answerReason)) {
                // A null base URL loads the HTML with no origin. A transparent background and
                // software layer rendering let the layout's own background show through the
                // WebView.
                tvCorrectAnswerReason.loadDataWithBaseURL(null, Utils.getCenterStringWithWhiteText(answerReason), "text/html", "UTF-8", null);
                tvCorrectAnswerReason.setBackgroundColor(0x00000000);
                tvCorrectAnswerReason.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            TextView tvExpression = view.findViewById(R.id.tvExpression);
            tvExpression.setText(correctExpression);

        } else {
            view = inflater.inflate(R.layout.result_wrong_answer, container, false);

            MathView tvIncorrectAnswer = view.findViewById(R.id.tvIncorrectAnswer);
            if (!TextUtils.isEmpty(getExtraCorrectAnswer())) {
                tvIncorrectAnswer.setText(Utils.getLatexCenterStringWithWhiteText(correctAnswer));
            }

            WebView tvIncorrectAnswerReason = view.findViewById(R.id.tvIncorrectAnswerReason);
            if (!TextUtils.isEmpty(answerReason)) {
                tvIncorrectAnswerReason.loadDataWithBaseURL(null, Utils.getCenterStringWithWhiteText(answerReason), "text/html", "UTF-8", null);
                tvIncorrectAnswerReason.setBackgroundColor(0x00000000);
                tvIncorrectAnswerReason.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            TextView tvExpression = view.findViewById(R.id.tvExpression);
            tvExpression.setText(incorrectExpression);
        }

        // Both layouts must contain the ids looked up from here on. Only the correct-answer image
        // is shown, whatever the status.
        ImageView imgAnswer = view.findViewById(R.id.imgAnswer);
        String imageCorrectAnswer = getExtraImageCorrectAnswer();
        if (!TextUtils.isEmpty(imageCorrectAnswer)) {
            Glide.with(context)
                    .load(imageCorrectAnswer)
                    .into(imgAnswer);
        }

        ImageView viewQuestionButton = view.findViewById(R.id.imgViewQuestions);
        viewQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Speech is stopped before the host hides the feedback, so it does not keep
                // talking afterwards.
                mTextToSpeech.stop();
                mListener.hideFeedback();
            }
        });

        TextView tvTimeout = view.findViewById(R.id.textView);
        // Only a timeout replaces the layout's existing text in this TextView.
        if(getExtraTimeoutStatus()) tvTimeout.setText("You ran out of time.");

        ImageView imgSpeaker = view.findViewById(R.id.imgSpeaker);
        imgSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The speaker acts as a toggle: a tap while speaking stops it, and a tap while
                // silent passes the phrases to Utils.speak in order.
                if(mTextToSpeech.isSpeaking()){
                    mTextToSpeech.stop();
                }else {
                    if (getExtraAnswerStatus()) {
                        Utils.speak(correctExpression, mTextToSpeech);
                        Utils.speak("That's correct.", mTextToSpeech);
                        Utils.speak(answerReason, mTextToSpeech);
                    } else {
                        Utils.speak(incorrectExpression, mTextToSpeech);
                        // After a timeout the wrong-answer and correct-answer phrases are replaced
                        // by the timeout phrase; the reason is still spoken in both cases.
                        if(getExtraTimeoutStatus()){
                            Utils.speak("You ran out of time.", mTextToSpeech);
                        }else {
                            Utils.speak("That was the wrong answer.", mTextToSpeech);
                            Utils.speak("The correct answer is ", mTextToSpeech);
                            Utils.speak(correctAnswer, mTextToSpeech);
                        }
                        Utils.speak(answerReason, mTextToSpeech);
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time if the activity cannot receive hideFeedback, rather than later
        // on a button press.
        try {
            mListener = (OnFeedbackButtonListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("ActivityQuizPlay must implement OnFeedbackButtonListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mTextToSpeech.isSpeaking()){
            mTextToSpeech.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recreates the engine only if none exists; an engine already present is kept.
        if(mTextToSpeech == null) textToSpeechInit();
    }

    public interface OnFeedbackButtonListener {
        void hideFeedback();
    }

    /* init tts*/
    private void textToSpeechInit() {
        // Releasing the old engine before creating another one keeps only one static engine alive
        // across instances.
        if (mTextToSpeech != null) {
            mTextToSpeech.shutdown();
        }
        // Built on the application context, so the static engine does not hold a reference to an
        // activity.
        mTextToSpeech = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {

                // Language and rate are applied only when initialisation did not report an error.
                if (status != TextToSpeech.ERROR) {
                    Intent installIntent = new Intent();
                    installIntent.setAction(
                            TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);

                    // 0.8 is slower than the normal rate of 1.0.
                    mTextToSpeech.setSpeechRate(0.8f);
                    Locale customLocale = new Locale("en", "IN");
                    int resultCustom = mTextToSpeech.isLanguageAvailable(customLocale);

                    // The en-IN locale is used only when the engine supports it at country or
                    // variant level. Language-only support, missing data and no support all fall
                    // back to the device default locale.
                    switch (resultCustom) {
                        case TextToSpeech.LANG_NOT_SUPPORTED:
                            mTextToSpeech.setLanguage(Locale.getDefault());
                            break;
                        case TextToSpeech.LANG_MISSING_DATA:
                            mTextToSpeech.setLanguage(Locale.getDefault());
                            break;
                        case TextToSpeech.LANG_AVAILABLE:
                            mTextToSpeech.setLanguage(Locale.getDefault());
                            break;
                        case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                        case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                            mTextToSpeech.setLanguage(customLocale);
                            break;
                    }
                }
            }
        });
    }

    /**
     * getBoolean returns false when the key is absent.
     */
    private Boolean getExtraAnswerStatus() {
        return getArguments().getBoolean(EXTRA_ANSWER_STATUS);
    }

    private Boolean getExtraTimeoutStatus() {
        return getArguments().getBoolean(EXTRA_TIMEOUT_STATUS);
    }


    private String getExtraCorrectAnswer() {
        return getArguments().getString(EXTRA_CORRECT_ANSWER);
    }

    private String getExtraImageCorrectAnswer() {
        return getArguments().getString(EXTRA_IMAGE_CORRECT_ANSWER);
    }


    private String getExtraIncorrectAnswer() {
        return getArguments().getString(EXTRA_INCORRECT_ANSWER);
    }

    private String getExtraImageIncorrectAnswer() {
        return getArguments().getString(EXTRA_IMAGE_INCORRECT_ANSWER);
    }

    /**
     * Picks uniformly from the 16 correct-answer exclamations with a new Random on each call.
     */
    private String getRandomCorrectAnswerExpression() {
        Random random = new Random();
        int index = random.nextInt(correctAnswerExpression.length);
        return correctAnswerExpression[index];
    }

    /**
     * Same as above, over the 10 incorrect-answer exclamations.
     */
    private String getRandomIncorrectAnswerExpression() {
        Random random = new Random();
        int index = random.nextInt(incorrectAnswerExpression.length);
        return incorrectAnswerExpression[index];
    }
}
