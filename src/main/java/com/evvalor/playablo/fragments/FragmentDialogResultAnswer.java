/*
 * Shows a dialog telling the player whether an answer was right, wrong or timed out. newInstance
 * packs its inputs into the fragment arguments, and the getExtra accessors read them back.
 * onCreateView picks the correct or wrong layout, shows the correct answer as LaTeX in a MathView
 * and the explanation as HTML in a WebView, adds a randomly chosen exclamation and loads an
 * optional image with Glide. A speaker button reads the same feedback aloud through a TextToSpeech
 * engine kept in a static field, so every instance shares one engine. That engine is created in
 * onCreateView, rebuilt in onResume if missing, stopped in onPause, and shut down and cleared in
 * onDestroyView.
 */
package com.evvalor.playablo.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.evvalor.playablo.R;
import com.cyterix.decider.base.utils.Utils;

import io.github.kexanie.library.MathView;

import java.util.Locale;
import java.util.Random;

public class FragmentDialogResultAnswer  extends DialogFragment {

    private static final String TAG = "FragmentDialogResultAns";

    /**
     * Argument keys for the Bundle built in newInstance; each getExtra accessor reads back one of
     * them, so changing a key affects both the writer and the reader.
     */
    public static final String EXTRA_ANSWER_STATUS = "extra.feedback.status";
    public static final String EXTRA_TIMEOUT_STATUS = "extra.feedback.timeout";
    public static final String EXTRA_CORRECT_ANSWER = "extra.feedback.correctAnswer";
    public static final String EXTRA_IMAGE_CORRECT_ANSWER = "extra.feedback.imageCorrectAnswer";
    public static final String EXTRA_INCORRECT_ANSWER = "extra.feedback.incorrectAnswer";
    public static final String EXTRA_IMAGE_INCORRECT_ANSWER = "extra.feedback.imageIncorrectAnswer";

    /**
     * Static, so all instances of this dialog share it; onDestroyView shuts it down and sets it to
     * null, after which onResume or the next onCreateView builds a new engine.
     */
    public static TextToSpeech mTextToSpeech;
    Context context;


    /**
     * Pools for the exclamation shown in tvExpression and spoken first; one entry is drawn from
     * each per onCreateView, so the shown and spoken word match for the life of the view.
     */
    private String[] correctAnswerExpression = {"Amazing!", "Well done!", "Great!", "Yippee!", "Splendid!", "Awesome!", "Yay!", "Superb!", "Fantastic!", "Fabulous!", "Wonderful!", "Excellent!", "Brilliant!", "Bravo!", "Hurrah!", "Hooray!"};
    private String[] incorrectAnswerExpression = {"Oh!","Uh - oh!","Yikes!","Oops!","Shucks!","Darn!","Oh - no!","Gosh!","Shoot!","Drat!"};


    /**
     * Stores every input in the fragment arguments rather than in fields, so the values come back
     * through getArguments when the system recreates the fragment. Passing a null Boolean fails on
     * unboxing in putBoolean; null strings are stored as they are, and the display steps guard
     * them with TextUtils.isEmpty.
     */
    public static FragmentDialogResultAnswer newInstance(Boolean isCorrectAnswer, Boolean isTimeout, String correctAnswer, String imageCorrectAnswer, String incorrectAnswer, String imageIncorrectAnswer) {
        FragmentDialogResultAnswer fragmentDialogResultAnswer = new FragmentDialogResultAnswer();
        Bundle args = new Bundle();

        args.putBoolean(EXTRA_ANSWER_STATUS, isCorrectAnswer);
        args.putBoolean(EXTRA_TIMEOUT_STATUS, isTimeout);
        args.putString(EXTRA_CORRECT_ANSWER, correctAnswer);
        args.putString(EXTRA_IMAGE_CORRECT_ANSWER, imageCorrectAnswer);
        args.putString(EXTRA_INCORRECT_ANSWER, incorrectAnswer);
        args.putString(EXTRA_IMAGE_INCORRECT_ANSWER, imageIncorrectAnswer);

        fragmentDialogResultAnswer.setArguments(args);
        return fragmentDialogResultAnswer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Captured before textToSpeechInit, which hands this context to the TextToSpeech
        // constructor; Glide uses it later.
        context = getActivity();

        View view;


        // Starts building the engine; setup finishes later in onInit, so the rate and language are
        // applied some time after this call returns.
        textToSpeechInit();

        // Both phrases are drawn up front because the speaker listener captures them as finals and
        // must speak the same word the layout shows.
        final String correctAnswerAudioExpression = getRandomCorrectAnswerExpression();
        final String incorrectAnswerAudioExpression = getRandomIncorrectAnswerExpression();

        String answerReason;
        String correctAnswer = getExtraCorrectAnswer();
        // Explanation text shared by both layouts and by the speaker button: the incorrect-answer
        // extra passed together with the correct answer through Utils.removeAnswerFromFeedback.
        answerReason = Utils.removeAnswerFromFeedback(getExtraIncorrectAnswer(), correctAnswer);

        // The two branches differ only in layout, view ids and which exclamation goes into
        // tvExpression.
        if (getExtraAnswerStatus()){

            view = inflater.inflate(R.layout.result_correct_answer, container, false);

            final MathView mathView = (MathView) view.findViewById(R.id.tvCorrectAnswer);
            if (!TextUtils.isEmpty(correctAnswer)) {
                String correctAnswerCentered = Utils.getLatexCenterStringWithWhiteText(correctAnswer);
                mathView.setText(correctAnswerCentered);
            }

            final WebView webview = (WebView) view.findViewById(R.id.tvCorrectAnswerReason);
            // The guard tests the raw incorrect-answer extra rather than answerReason, so the
            // explanation loads whenever that extra is non-empty.
            if (!TextUtils.isEmpty(getExtraIncorrectAnswer())) {
                String answerCentered = Utils.getCenterStringWithWhiteText(answerReason);
                // A null base URL loads the HTML string directly; the transparent background lets
                // the dialog's own background show through the page.
                webview.loadDataWithBaseURL(null, answerCentered, "text/html", "UTF-8", null);
                webview.setBackgroundColor(Color.TRANSPARENT);
                webview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }

            TextView textView=(TextView)view.findViewById(R.id.tvExpression);
            textView.setText(correctAnswerAudioExpression);

        }else{

            view = inflater.inflate(R.layout.result_wrong_answer, container, false);

            final MathView mathView = (MathView) view.findViewById(R.id.tvIncorrectAnswer);
            if (!TextUtils.isEmpty(getExtraCorrectAnswer())) {
                String correctAnswerCentered = Utils.getLatexCenterStringWithWhiteText(correctAnswer);
                mathView.setText(correctAnswerCentered);
            }

            final WebView webview = (WebView) view.findViewById(R.id.tvIncorrectAnswerReason);
            if (!TextUtils.isEmpty(getExtraIncorrectAnswer())) {
                String answerCentered = Utils.getCenterStringWithWhiteText(answerReason);
                webview.loadDataWithBaseURL(null, answerCentered, "text/html", "UTF-8", null);
                webview.setBackgroundColor(Color.TRANSPARENT);
                webview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }
            TextView textView=(TextView)view.findViewById(R.id.tvExpression);
            textView.setText(incorrectAnswerAudioExpression);
        }
        // Both outcomes show the same image extra; a null or empty URL leaves the ImageView as the
        // layout defines it.
        ImageView imageView = (ImageView) view.findViewById(R.id.imgAnswer);
        String imgUrlAnswer = getExtraImageCorrectAnswer();
        if (!TextUtils.isEmpty(imgUrlAnswer)) {
            Glide.with(context).load(imgUrlAnswer).into(imageView);
        }

        ImageView imgClose = (ImageView) view.findViewById(R.id.imgClose);
        imgClose.setVisibility(View.VISIBLE);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Speech is stopped before dismissing so audio does not keep playing after the
                // dialog closes.
                mTextToSpeech.stop();
                dismiss();
            }
        });

        ImageView imgViewQuestions = (ImageView) view.findViewById(R.id.imgViewQuestions);
        imgViewQuestions.setVisibility(View.GONE);

        ImageView imgSpeaker = (ImageView) view.findViewById(R.id.imgSpeaker);
        imgSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works as a toggle: a tap while speaking only stops the speech, and otherwise
                // speaks the sequence for the outcome. For a wrong answer that did not time out,
                // the order is the exclamation, the wrong-answer line, the correct-answer lead-in,
                // the correct answer, then the explanation. A timeout replaces the middle three
                // with the out-of-time line.
                if (mTextToSpeech.isSpeaking()){
                    mTextToSpeech.stop();
                }else if(getExtraAnswerStatus()){
                    Utils.speak(correctAnswerAudioExpression, mTextToSpeech);
                    Utils.speak("That's correct.", mTextToSpeech);
                    Utils.speak(answerReason, mTextToSpeech);
                }else {
                    Utils.speak(incorrectAnswerAudioExpression, mTextToSpeech);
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
        });


        TextView textView=(TextView)view.findViewById(R.id.textView);
        // Only the timeout case overwrites textView; otherwise it keeps the text from the layout.
        if (getExtraTimeoutStatus()){
            textView.setText("You ran out of time.");
        }
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature must be requested before the dialog's content is set, so it is
        // requested right after super creates the dialog.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops speech when the fragment leaves the foreground; the engine itself stays alive
        // until onDestroyView.
        if (mTextToSpeech.isSpeaking()){
            mTextToSpeech.stop();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Rebuilds the engine only if onDestroyView cleared it; otherwise the engine from
        // onCreateView is reused.
        if (mTextToSpeech == null){
            textToSpeechInit();
        }
    }

    @Override
    public void onDestroyView(){
        // shutdown releases the engine, and nulling the static field lets onResume detect that a
        // new engine is needed.
        if (mTextToSpeech != null){
            mTextToSpeech.shutdown();
            mTextToSpeech = null;
        }
        super.onDestroyView();
    }

    public void textToSpeechInit(){
        // The listener refers to the static field, so it configures whichever engine that field
        // holds when onInit runs.
        mTextToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR

                if (status != TextToSpeech.ERROR) {
                    Intent installIntent = new Intent();
                    installIntent.setAction(
                            TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);

                    // 0.8 is slower than the normal speech rate of 1.0.
                    mTextToSpeech.setSpeechRate((float) .8);

                    // en/IN is used only when the engine reports country-level support
                    // (LANG_COUNTRY_AVAILABLE or LANG_COUNTRY_VAR_AVAILABLE). For LANG_AVAILABLE,
                    // missing data or no support, the engine falls back to the device default. For
                    // example, an engine with English but no en/IN variant returns LANG_AVAILABLE
                    // and speaks in Locale.getDefault().
                    Locale localeToUse = new Locale("en", "IN");
                    int localeChck = mTextToSpeech.isLanguageAvailable(localeToUse);
                    switch (localeChck) {
                        case TextToSpeech.LANG_AVAILABLE:
                            mTextToSpeech.setLanguage(Locale.getDefault());
                            break;
                        case TextToSpeech.LANG_MISSING_DATA:
                            mTextToSpeech.setLanguage(Locale.getDefault());
                            break;

                        case TextToSpeech.LANG_NOT_SUPPORTED:
                            mTextToSpeech.setLanguage(Locale.getDefault());
                            break;

                        case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                            mTextToSpeech.setLanguage(localeToUse);
                            break;

                        case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                            mTextToSpeech.setLanguage(localeToUse);
                            break;
                    }
                }
            }
        });
    }


    //region Extra

    private Boolean getExtraTimeoutStatus() {
        // getBoolean returns false when the key is absent, so a fragment created without
        // newInstance reads as neither correct nor timed out.
        return getArguments().getBoolean(EXTRA_TIMEOUT_STATUS);
    }

    public Boolean getExtraAnswerStatus() {
        return getArguments().getBoolean(EXTRA_ANSWER_STATUS);
    }

    public String getExtraCorrectAnswer() {
        // String extras may be null; the display code guards them with TextUtils.isEmpty.
        return getArguments().getString(EXTRA_CORRECT_ANSWER);
    }

    public String getExtraImageCorrectAnswer() {
        return getArguments().getString(EXTRA_IMAGE_CORRECT_ANSWER);
    }

    public String getExtraIncorrectAnswer() {
        return getArguments().getString(EXTRA_INCORRECT_ANSWER);
    }

    public String getExtraImageIncorrectAnswer() {
        return getArguments().getString(EXTRA_IMAGE_INCORRECT_ANSWER);
    }

    //endregion


    //region Random expressions for correct and incorrect answers

    private String getRandomCorrectAnswerExpression(){
        // nextInt(length) returns 0 to length-1, so every index is valid; with 16 entries, a draw
        // of 3 gives "Yippee!".
        Random randomGenerator = new Random();
        int index = randomGenerator.nextInt(correctAnswerExpression.length);
        return correctAnswerExpression[index];
    }

    private String getRandomIncorrectAnswerExpression(){
        Random randomGenerator = new Random();
        // With 10 entries, nextInt(10) gives 0 to 9; for example, 3 selects "Oops!".
        int index = randomGenerator.nextInt(incorrectAnswerExpression.length);
        return incorrectAnswerExpression[index];
    }

    //endregion
}
