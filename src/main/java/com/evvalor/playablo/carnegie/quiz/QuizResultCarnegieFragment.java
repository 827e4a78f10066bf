/*
 * Shows the outcome of one spoken quiz answer: the marked-up answer text, a points bar, word-error
 * counts, pronunciation and fluency meters, playback of the recorded audio, and buttons that hand
 * control back to the host activity. Values travel from newInstance into the argument Bundle, are
 * read into fields in onCreate (with JSON text parsed back into objects), and are turned into
 * views in onCreateView. Text-to-speech, the retry counters and the isResult flag are static state
 * on QuizPlayCarnegieActivity that this fragment reads and stops or changes. onAttach must set the
 * listener before onCreateView runs, since the view setup ends by calling it.
 */
package com.evvalor.playablo.carnegie.quiz;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.evvalor.playablo.R;
import com.evvalor.playablo.carnegie.Utils;
import com.evvalor.playablo.carnegie.customviews.FluencyScoreMeter;
import com.evvalor.playablo.carnegie.customviews.PronunciationScoreMeter;
import com.evvalor.playablo.carnegie.customviews.WaveformView;
import com.evvalor.playablo.views.htmltextview.HtmlTextView;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.customviews.MTextView;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizResultCarnegieFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance, which writes each argument, and onCreate, which reads it
     * back; a key that differs between the two reads as null, 0 or false without any error.
     */
    private static final String ARG_MARKEDTEXT = "markedTxt";
    private static final String ARG_PPSCORE = "ppScore";
    private static final String ARG_WPMSCORE = "wpmScore";
    private static final String ARG_QUESTIONNO = "questionno";
    private static final String ARG_CARNEGIETEXT = "carnegietext";
    private static final String ARG_QUESTIONSCORE = "questionScore";
    private static final String ARG_MAXSCORE = "maxScore";
    private static final String ARG_NOOFQUESTIONS = "noofquestions";
    private static final String ARG_PRONUNCIATIONCOLOR = "pronunciationcolor";
    private static final String ARG_FLUENCYCOLOR = "fluencycolor";
    private static final String ARG_PRONUNCIATIONTEXT = "pronunciationtext";
    private static final String ARG_FLUENCYTEXT = "fluencytext";
    private static final String ARG_PRONUNCIATIONLIMIT = "pronunciationlimit";
    private static final String ARG_FLUENCYLIMIT = "fluencylimit";
    private static final String ARG_ALLPARAMS = "allParameters";
    private static final String ARG_ISCLEARED = "iscleared";
    private static final String ARG_QUESCORE = "quescore";

    private static final String ARG_RAWAUDIO = "rawaudio";
    private static final String ARG_RAWAUDIOSIZE = "rawaudioSize";

    private static final String TAG = "QuizResultCarnegieFragm";
    private WaveformView mPlaybackView;
    /**
     * Created in onCreateView only when recorded audio was passed; it stays null otherwise, and
     * both button handlers check for that before using it.
     */
    private PlaybackThread mPlaybackThread;
    private short[] audioShortArray;

    private RelativeLayout waveFormLayout;

    private int audioSize;
    private String mMarkedText;
    private String mPpScore;
    private String mWpmScore;
    private int mQuestionNumber;
    private String mCarnegieText;
    private boolean isTablet;

    /**
     * Divisor of the display height that gives each meter its height: 8 on phones, changed to 10
     * on tablets in onCreateView, so a 1920-pixel-tall screen gives 240-pixel meters on a phone
     * and 192 on a tablet.
     */
    private int progressMeterDivide = 8;

    private int score;
    private int maxScore;
    private int noofque;
    /**
     * This question's points; onCreateView adds them to score for the bar and label, and the
     * finish button passes them to the host.
     */
    private int queScore;
    private String fluencyText;
    private String fluencyColor;
    private String pronunciationText;
    private String pronunciationColor;
    /**
     * Parsed in onCreate from the JSON text stored by newInstance; they stay null if that text
     * fails to parse.
     */
    private JSONArray jsonArrFluencyLimit;
    private JSONArray jsonArrPronunciationLimit;
    private JSONObject allParams;
    private boolean isCleared;
    private int selectedQuizMode;
    private NestedScrollView nestedScrollView;
    
    private OnFragmentInteractionListener mListener;

    /**
     * Praise lines picked at random for a cleared answer; "Wonderful!" appears twice, so it is
     * drawn twice as often as any other line.
     */
    private String[] correctAnswerExpression = {"Super!","You got it!!","Awesome!","Fantastic!",
            "Perfect!","High five!","Wonderful!","That sounded great!","That was impressive!","Incredible!",
            "Wonderful!","Excellent!","Brilliant!","Bravo!"};


    public QuizResultCarnegieFragment() {
        // Required empty public constructor
    }


    /**
     * Packs every argument into the Bundle so the framework can recreate the fragment with the
     * same values. Both limit arrays must be non-null, because they are stored as their JSON text
     * through toString and parsed back in onCreate.
     */
    public static QuizResultCarnegieFragment newInstance(String mMarkedText, String mPpScore, String mWpmScore,
                                                         int mQuestionNumber, String mCarnegieText,
                                                         int score,int maxScore,int noofque,String pronunciationColor,
                                                         String fluencyColor,String pronunciationtext,String fluencytext,
                                                         JSONArray pronunciationLimit,JSONArray fluencyLimit,
                                                         String allParamsStr,boolean isCleared,int queScore,
                                                         short[] mRawAudio,int rawAudioSize) {
        QuizResultCarnegieFragment fragment = new QuizResultCarnegieFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MARKEDTEXT, mMarkedText);
        args.putString(ARG_PPSCORE, mPpScore);
        args.putString(ARG_WPMSCORE, mWpmScore);
        args.putInt(ARG_QUESTIONNO, mQuestionNumber);
        args.putString(ARG_CARNEGIETEXT, mCarnegieText);
        args.putInt(ARG_QUESTIONSCORE, score);
        args.putInt(ARG_MAXSCORE, maxScore);
        args.putString(ARG_ALLPARAMS, allParamsStr);
        args.putInt(ARG_NOOFQUESTIONS,noofque);
        args.putString(ARG_PRONUNCIATIONCOLOR,pronunciationColor);
        args.putString(ARG_FLUENCYCOLOR,fluencyColor);
        args.putString(ARG_PRONUNCIATIONTEXT,pronunciationtext);
        args.putString(ARG_FLUENCYTEXT,fluencytext);
        args.putString(ARG_PRONUNCIATIONLIMIT,pronunciationLimit.toString());
        args.putString(ARG_FLUENCYLIMIT,fluencyLimit.toString());
        args.putBoolean(ARG_ISCLEARED,isCleared);
        args.putInt(ARG_QUESCORE,queScore);
        args.putShortArray(ARG_RAWAUDIO,mRawAudio);
        args.putInt(ARG_RAWAUDIOSIZE,rawAudioSize);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no arguments set, nothing is read and every field keeps its default. The quiz mode
     * comes from StorageManager rather than from the Bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMarkedText = getArguments().getString(ARG_MARKEDTEXT);
            mPpScore = getArguments().getString(ARG_PPSCORE);
            mWpmScore = getArguments().getString(ARG_WPMSCORE);
            mQuestionNumber = getArguments().getInt(ARG_QUESTIONNO);
            mCarnegieText = getArguments().getString(ARG_CARNEGIETEXT);
            score = getArguments().getInt(ARG_QUESTIONSCORE);
            maxScore = getArguments().getInt(ARG_MAXSCORE);
            noofque = getArguments().getInt(ARG_NOOFQUESTIONS);
            pronunciationColor = getArguments().getString(ARG_PRONUNCIATIONCOLOR);
            fluencyColor = getArguments().getString(ARG_FLUENCYCOLOR);
            pronunciationText = getArguments().getString(ARG_PRONUNCIATIONTEXT);
            fluencyText = getArguments().getString(ARG_FLUENCYTEXT);
            isCleared = getArguments().getBoolean(ARG_ISCLEARED);
            queScore = getArguments().getInt(ARG_QUESCORE);
            audioSize = getArguments().getInt(ARG_RAWAUDIOSIZE);
            audioShortArray = new short[audioSize];
            audioShortArray = getArguments().getShortArray(ARG_RAWAUDIO);
            selectedQuizMode = StorageManager.getInstance(getContext()).getSelectedQuizMode();
            // A malformed string is only logged; its field and those parsed after it stay null,
            // while onCreateView later reads allParams and both limit arrays without a null check.
            try {
                allParams = new JSONObject(getArguments().getString(ARG_ALLPARAMS));
                jsonArrFluencyLimit = new JSONArray(getArguments().getString(ARG_FLUENCYLIMIT));
                jsonArrPronunciationLimit = new JSONArray(getArguments().getString(ARG_PRONUNCIATIONLIMIT));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the whole result screen from the fields filled in onCreate; it runs after onAttach
     * and onCreate, so mListener and the parsed JSON are expected to be present.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView =  inflater.inflate(R.layout.fragment_quiz_result_carnegie, container, false);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int deviceWidth = size.x;
        int deviceHeight = size.y;
        // The resource flag chooses the meter-height divisor used further down.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if(isTablet){
            progressMeterDivide = 10;
        }

        //Marked Text Setup
        HtmlTextView fTxt = (HtmlTextView) rootView.findViewById(R.id.tvFormatText);
        fTxt.setHtml(Utils.getCenterString(mMarkedText));

        //Progressbar Score
        LinearLayout ptsViewParent = rootView.findViewById(R.id.ptsViewParent);
        // The points row is shown only in quiz mode 1.
        if(StorageManager.getInstance(getContext()).getSelectedQuizMode() != 1){
            ptsViewParent.setVisibility(View.GONE);
        }

        SeekBar progressBar = (SeekBar) rootView.findViewById(R.id.ptsProgressBar);
        progressBar.setMax(maxScore);
        // The bar shows the earlier score plus this question's points; for example, score 30 and
        // queScore 10 with maxScore 100 fill it to 40%.
        progressBar.setProgress(score + queScore);

        //disable seekbar touch
        progressBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        TextView tvPts = (TextView) rootView.findViewById(R.id.tvPts);
        // The label is set in every mode except 2; for score 30 and queScore 10 it reads "40 pts
        // ".
        if(StorageManager.getInstance(getContext()).getSelectedQuizMode() != 2) {
            tvPts.setText(String.format("%s pts ", String.valueOf(score + queScore)));
        }

        // The activity's static flag is cleared each time a result view is built.
        QuizPlayCarnegieActivity.isResult = false;

        //Alert Text Details
        TextView tvWordSpokenCorrect = (TextView) rootView.findViewById(R.id.tvWordSpokenCorrect);
        TextView tvWordMispronounced = (TextView) rootView.findViewById(R.id.tvWordMispronounced);
        TextView tvExtraWord = (TextView) rootView.findViewById(R.id.tvExtraWordSpoken);
        TextView tvWordMissed = (TextView) rootView.findViewById(R.id.tvWordMissed);
        TextView tvWordSubstituted = (TextView) rootView.findViewById(R.id.tvWordSubstituted);

        // Each count is read by its key. If one key is missing, the exception skips the labels
        // after it, which keep their layout text.
        try {
            tvWordSpokenCorrect.setText(String.valueOf(allParams.getInt("nCorr")));
            tvWordMispronounced.setText(String.valueOf(allParams.getInt("nErr")));
            tvExtraWord.setText(String.valueOf(allParams.getInt("nIns")));
            tvWordMissed.setText(String.valueOf(allParams.getInt("nDel")));
            tvWordSubstituted.setText(String.valueOf(allParams.getInt("nSub")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Pronunciation and Fluency Limits
        int[] pronunciationLimit = new int[3];
        int[] fluencyLimit = new int[7];
        try{
            for(int i=0;i<jsonArrPronunciationLimit.length();i++){
                JSONObject jsonObject = jsonArrPronunciationLimit.getJSONObject(i);
                pronunciationLimit[i] = jsonObject.getInt("UpperValue");
            }
            for(int i=0;i<jsonArrFluencyLimit.length();i++){
                JSONObject jsonObject = jsonArrFluencyLimit.getJSONObject(i);
                fluencyLimit[i] = jsonObject.getInt("HigherLimit");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        //Speech Accuracy Meter
        float ppScore = Float.parseFloat(mPpScore);
        PronunciationScoreMeter ppMeter = (PronunciationScoreMeter) rootView.findViewById(R.id.accuracyMeter);
        ViewGroup.LayoutParams ppParams = ppMeter.getLayoutParams();
        ppParams.height = deviceHeight/progressMeterDivide;
        ppMeter.setLayoutParams(ppParams);
        // The meter is labelled with only the first two pronunciation limits.
        ppMeter.setPointsForLabel(pronunciationLimit[0],pronunciationLimit[1]);
        ppMeter.setMessage(pronunciationText);
        ppMeter.setProgress((int) (ppScore * 100));
        ppMeter.setColor(pronunciationColor);
        ppMeter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMeterClicked();
            }
        });

        // The labels set below also choose the action in the finish click handler, so the strings
        // here and there must match.
        final TextView finishButton = (TextView) rootView.findViewById(R.id.btnFinish);
        TextView buttonTextDesc = (TextView) rootView.findViewById(R.id.feedbackTv);
        final MTextView tryAgainBtn = (MTextView) rootView.findViewById(R.id.btnTryAgain);
        // The feedback line is shown only in quiz mode 1.
        if(selectedQuizMode != 1){
            buttonTextDesc.setVisibility(View.GONE);
        }
        // Cleared answers never get a retry: the label reads SHOW REPORT when this is the last
        // question (mQuestionNumber equals noofque), otherwise NEXT QUESTION.
        if (isCleared){
            //question correctly answered
            tryAgainBtn.setVisibility(View.GONE);
            buttonTextDesc.setBackgroundColor(Color.parseColor("#7755B894"));
            buttonTextDesc.setText(getRandomCorrectAnswerExpression());
            if(mQuestionNumber == noofque){
                finishButton.setText("SHOW REPORT");
                finishButton.setBackground(getResources().getDrawable(R.drawable.button_rounded_corner_green));
            }else {
                finishButton.setText("NEXT QUESTION");
                finishButton.setBackground(getResources().getDrawable(R.drawable.button_rounded_corner_green));
            }
        } else {
            //incorrect
            buttonTextDesc.setBackgroundColor(Color.parseColor("#77EC674E"));
            // Outside mode 1, a wrong answer gets no retry and moves on exactly like a cleared
            // one.
            if(selectedQuizMode != 1) {
                tryAgainBtn.setVisibility(View.GONE);
                if (mQuestionNumber == noofque) {
                    finishButton.setText("SHOW REPORT");
                    finishButton.setBackground(getResources().getDrawable(R.drawable.button_rounded_corner_green));
                } else {
                    finishButton.setText("NEXT QUESTION");
                    finishButton.setBackground(getResources().getDrawable(R.drawable.button_rounded_corner_green));
                }
            }else {
                // The message depends on how many retries the activity has counted; a count above
                // 3 leaves the text unchanged.
                if (QuizPlayCarnegieActivity.secondChanceCount == 0){
                    buttonTextDesc.setText("That did not go perfect. Let us retry.");
                }else if (QuizPlayCarnegieActivity.secondChanceCount == 1){
                    buttonTextDesc.setText("Still not there.  Let us try again.");
                }else if (QuizPlayCarnegieActivity.secondChanceCount == 2){
                    buttonTextDesc.setText("One more try?");
                }else if (QuizPlayCarnegieActivity.secondChanceCount == 3){
                    buttonTextDesc.setText("Needs more practice but let us move on!");
                }
                // While retries remain, the finish button becomes a red TRY AGAIN. Once
                // secondChanceCount reaches totalChances, the code falls through to the usual
                // next-question or report label.
                if(QuizPlayCarnegieActivity.secondChanceCount < QuizPlayCarnegieActivity.totalChances) {
                    tryAgainBtn.setVisibility(View.VISIBLE);
                    finishButton.setText("TRY AGAIN");
                    finishButton.setBackground(getResources().getDrawable(R.drawable.button_rounded_corner_red));
                }else {
                    tryAgainBtn.setVisibility(View.GONE);

                    if (mQuestionNumber == noofque) {
                        finishButton.setText("SHOW REPORT");
                        finishButton.setBackground(getResources().getDrawable(R.drawable.button_rounded_corner_green));
                    } else {
                        finishButton.setText("NEXT QUESTION");
                        finishButton.setBackground(getResources().getDrawable(R.drawable.button_rounded_corner_green));
                    }
                }

            }
        }

        // The action is chosen by the button's current label, so the branches above decide between
        // moving on, showing the report and reloading the question.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Speech and recorded playback are stopped first so that neither keeps running
                // after the host moves on.
                if(QuizPlayCarnegieActivity.mTextToSpeech.isSpeaking()){
                    QuizPlayCarnegieActivity.mTextToSpeech.stop();
                }
                if(mPlaybackThread != null && mPlaybackThread.playing()){
                    mPlaybackThread.stopPlayback();
                }
                // The cast requires the finish button in the layout to be an MTextView. The label
                // comparison ignores case.
                MTextView v_ = (MTextView) view;
                if(v_.getText().toString().equalsIgnoreCase("NEXT QUESTION")){
                    if (mListener != null) {
                        mListener.nextQuestion(mQuestionNumber,isCleared,queScore);
                    }
                }else if (v_.getText().toString().equalsIgnoreCase("SHOW REPORT")) {
                    if (mListener != null) {
                        mListener.showEndResult(mQuestionNumber,isCleared,queScore);
                    }
                }else if (v_.getText().toString().equalsIgnoreCase("TRY AGAIN")) {
                    if (mListener != null) {
                        mListener.reloadQuestion();
                    }
                }
            }
        });

        // Despite its name, this button toggles playback of the recorded answer: when idle it
        // starts the thread and shows the waveform, and when playing it stops it. With no
        // recording it does nothing.
        tryAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(QuizPlayCarnegieActivity.mTextToSpeech.isSpeaking()){
                    QuizPlayCarnegieActivity.mTextToSpeech.stop();
                }
                if(mPlaybackThread == null){
                    return;
                }
                if(!mPlaybackThread.playing()){
                    mPlaybackThread.startPlayback();
                    mPlaybackView.setVisibility(View.VISIBLE);
                    waveFormLayout.setVisibility(View.VISIBLE);
                }else{
                    mPlaybackThread.stopPlayback();
                }
            }
        });

        // An empty or null string gives 0; otherwise the decimals are cut off, so "132.7" becomes
        // 132.
        int wpmScore;
        if(!TextUtils.isEmpty(mWpmScore)){
            wpmScore = (int) Float.parseFloat(mWpmScore);
        }else{
            wpmScore = 0;
        }

        //Fluency Meter
        FluencyScoreMeter fluencyMeter = (FluencyScoreMeter) rootView.findViewById(R.id.fluencyMeter);
        // An nRef of 1 hides the fluency meter, although it is still sized and filled below; a
        // missing key leaves it visible.
        try {
            if (allParams.getInt("nRef") == 1) {
                fluencyMeter.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ViewGroup.LayoutParams fParams = fluencyMeter.getLayoutParams();
        fParams.height = deviceHeight/progressMeterDivide;
        fluencyMeter.setLayoutParams(fParams);
        // The first six fluency limits label the meter's bands.
        fluencyMeter.setPointsForLabel(fluencyLimit[0],fluencyLimit[1],fluencyLimit[2],fluencyLimit[3],fluencyLimit[4],fluencyLimit[5]);
        fluencyMeter.setMessage(fluencyText);
        fluencyMeter.setMeterValue(wpmScore);
        fluencyMeter.setColor(fluencyColor);
        fluencyMeter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMeterClicked();
            }
        });

        //Waveform View & Button
        mPlaybackView = (WaveformView) rootView.findViewById(R.id.playbackWaveformView);
        waveFormLayout = (RelativeLayout) rootView.findViewById(R.id.waveFormLayout);
        mPlaybackView.setMode(0x2);
        // Playback and the waveform are set up only when a recording was passed; the waveform is
        // drawn as one channel at 44100 samples per second.
        if(audioShortArray != null){
            mPlaybackThread = new PlaybackThread(audioShortArray,
                    new PlaybackListener() {
                        @Override
                        public void onProgress(int progress) {
                            mPlaybackView.setMarkerPosition(progress);
                        }

                        // When playback ends, the marker moves to the end of the audio, the
                        // waveform is hidden again and the thread is stopped.
                        @Override
                        public void onCompletion() {
                            mPlaybackView.setMarkerPosition(mPlaybackView.getAudioLength());
                            mPlaybackView.setVisibility(View.INVISIBLE);
                            waveFormLayout.setVisibility(View.INVISIBLE);
                            mPlaybackThread.stopPlayback();
                        }
                    });
            mPlaybackView.setChannels(1);
            mPlaybackView.setSampleRate(44100);
            mPlaybackView.setSamples(audioShortArray);
        }

        ImageView speaker = (ImageView) rootView.findViewById(R.id.speaker);
        // The speaker icon toggles speech of the reference text, stopping it when it is already
        // talking.
        speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(QuizPlayCarnegieActivity.mTextToSpeech.isSpeaking()){
                    QuizPlayCarnegieActivity.mTextToSpeech.stop();
                }else{
                    com.cyterix.decider.base.utils.Utils.speak(mCarnegieText,QuizPlayCarnegieActivity.mTextToSpeech);
                }
            }
        });

        nestedScrollView = (NestedScrollView) rootView.findViewById(R.id.nestedScroll);
        // mListener was set in onAttach, which runs before this method, so the host's loading
        // dialog is dismissed once the view is ready.
        mListener.hideLoadingDialog();
        return rootView;
    }

    /**
     * Tapping either meter scrolls to the view's bottom coordinate while keeping the horizontal
     * offset, which moves the content toward its end.
     */
    private void onMeterClicked() {
        int x = nestedScrollView.getScrollX();
        int y = nestedScrollView.getBottom();
        nestedScrollView.smoothScrollTo(x, y);
    }

    /**
     * The host activity must implement the listener interface; any other host fails at once with a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Clearing the listener stops button handlers from calling a detached host, and speech is
     * stopped so it doesn't outlive the fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        QuizPlayCarnegieActivity.mTextToSpeech.stop();
    }

    /**
     * Callbacks the host activity provides. From this fragment, the finish button calls
     * nextQuestion, showEndResult and reloadQuestion, and view setup calls hideLoadingDialog.
     */
    public interface OnFragmentInteractionListener {
        void nextQuestion(int mQuestionNumber,boolean isCleared,int score);
        void showLoadingDialog();
        void hideLoadingDialog();
        void showEndResult(int currentQuestionNo, boolean isCorrect,int score);
        void addScoreJsonObject(int id,int score,int ext,String msg);
        void reloadQuestion();
    }

    /**
     * Picks an index from 0 up to one less than the array length, so every entry can be returned.
     */
    private String getRandomCorrectAnswerExpression(){
        Random random = new Random();
        int randomNo = random.nextInt(correctAnswerExpression.length);
        return correctAnswerExpression[randomNo];
    }

    /**
     * Stops speech when the fragment leaves the foreground, so it doesn't keep talking behind
     * another screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(QuizPlayCarnegieActivity.mTextToSpeech.isSpeaking()){
            QuizPlayCarnegieActivity.mTextToSpeech.stop();
        }
    }
}
