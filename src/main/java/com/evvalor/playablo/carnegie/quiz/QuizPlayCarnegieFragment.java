/*
 * Records a spoken reading of a given passage, lets the user replay it, and scores it for
 * pronunciation and reading speed before sending the scores to a web service. Arguments from
 * newInstance are read in onCreate, which also sizes the audio buffer and loads the native
 * analysis model. The record button starts an AudioRecord and a worker thread that appends
 * fixed-size frames to a list; stopping joins that thread, which merges the frames into one sample
 * array shared by playback and submission. Submit runs the native analysis on a background thread,
 * parses its result on the main thread into marked text, a pronunciation score and words per
 * minute, and GetQuizCarnegieResult then posts them and hands the server's verdict to the host
 * activity through OnFragmentInteractionListener.
 */
package com.evvalor.playablo.carnegie.quiz;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evvalor.playablo.R;
import com.evvalor.playablo.carnegie.AudioAnalyzerJni;
import com.evvalor.playablo.carnegie.customviews.WaveformView;
import com.evvalor.playablo.data.ReadingSummary;
import com.evvalor.playablo.fragments.BaseFragment;
import com.google.android.material.snackbar.Snackbar;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.decider.base.utils.Utils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link BaseFragment} subclass.
 * Use the {@link QuizPlayCarnegieFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class QuizPlayCarnegieFragment extends BaseFragment {

    private static final String ARG_COMETENCYID = "competencyid";
    private static final String TAG = "QuizPlayCarnegieFragmen";
    private static final String ARG_CARNEGIETEXT = "carnegietext";
    private static final String ARG_QUESTIONNO = "questionno";
    private static final String ARG_LEVELNO = "levelNo";
    private static final String ARG_SUBJECTID = "subjectid";
    private static final String ARG_QUESTIONANNOTATION = "questionAnnotation";
    private static final String ARG_STRICTNESS = "strictparam";
    /**
     * Request code attached to the microphone permission request so its result can be told apart
     * from other requests.
     */
    private static final int REQUEST_RECORD_AUDIO = 13;

    private int competencyId;
    private String mCarnegieText;
    private int mQuestionNo;
    private int levelNo;

    /**
     * Same array as audioShortArray once a recording is stopped; null until the first recording
     * finishes, in which case showPlayback makes no playback thread.
     */
    private short[] samples = null;

    private AudioRecord recorder = null;
    private Thread recordingThread = null;
    /**
     * Loop flag for the recording thread; stopRecording clears it before stopping the recorder so
     * the read loop ends.
     */
    private boolean isRecording = false;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;

    private static final int SAMPLERATE= 44100;
    /**
     * Minimum AudioRecord buffer in bytes for mono 16-bit audio at 44100 Hz, computed in onCreate
     * and also used as the recorder's buffer size.
     */
    private int bufferSize = 0;

    private Context mContext;

    private PlaybackThread mPlaybackThread;

    private WaveformView mRealtimeWaveformView;
    private WaveformView mPlaybackView;

    private TextView btnRecord;
    private ImageView btnPlayback;
    private TextView tvTryAgain;
    private TextView tvSubmit;

    private short[] audioShortArray;

    private int recBufferByteSize;

    /**
     * Samples per frame read by the recording thread: half the byte buffer size, since each 16-bit
     * sample takes two bytes. For example a 3584-byte minimum buffer gives 1792-sample frames,
     * about 41 ms of audio.
     */
    private int frameShortSize;

    private OnFragmentInteractionListener mListener;


    private int subjectId = 0;
    /**
     * Frames collected during one recording; convertLinkedListToShortAudio empties it, so each new
     * recording starts from an empty list.
     */
    private LinkedList<short []> audiobuffers = new LinkedList<short []>();

    /**
     * Raw result text from the native analyser, written on the analysis thread and read in the
     * main-thread callback posted after it.
     */
    private String AAResult;

    /**
     * Counts noisy results for this fragment instance and is never reset here, so it decides when
     * the noise dialog appears and when noisy audio is scored anyway.
     */
    private int backgroundNoiseCount = 0;

    private double strictParam;
    /**
     * Last state polled from the analyser; 3 means results are ready, and anything below 0 or
     * above 10 ends the poll as a failure.
     */
    private int state  = 0;
    private int AA_procstate_RESULTAVAILABLE = 3;

    private String questAnnotation;
    private static final int CS_MODEL_CHILD = 1;




    /**
     * Passage marked up by the analyser, with its highlight colours rewritten; passed both to
     * addPointsJsonObject and to showResult.
     */
    private String markedText;

    /**
     * Pronunciation score kept as a string; after getPronunciationScore it is a fraction with two
     * decimals such as 0.72.
     */
    private String ppScore;

    /**
     * Words per minute as a whole-number string, capped at 320 before it is sent.
     */
    private String wpmScore;


    public QuizPlayCarnegieFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment QuizPlayCarnegieFragment.
     */

    public static QuizPlayCarnegieFragment newInstance(String carnegietext, int questionno, int levelno, String questantation, int competencyId, int subId, double strictness) {
        // All values go into the argument bundle so they survive the fragment being recreated;
        // onCreate reads them back under the same keys.
        QuizPlayCarnegieFragment fragment = new QuizPlayCarnegieFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SUBJECTID, subId);
        args.putInt(ARG_COMETENCYID, competencyId);
        args.putString(ARG_CARNEGIETEXT, carnegietext);
        args.putInt(ARG_QUESTIONNO, questionno);
        args.putInt(ARG_LEVELNO, levelno);
        args.putString(ARG_QUESTIONANNOTATION, questantation);
        args.putDouble(ARG_STRICTNESS, strictness);
        fragment.setArguments(args);
        return fragment;
    }

    private static int randInt() {

        // This will generate a random number between 10000 and 99999
        int rand = new Random().nextInt(90000) + 10000;
        return rand;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: zero ids and level, null text and
        // annotation, and strictness 0.0.
        if (getArguments() != null) {
            competencyId = getArguments().getInt(ARG_COMETENCYID);
            mCarnegieText = getArguments().getString(ARG_CARNEGIETEXT);
            mQuestionNo = getArguments().getInt(ARG_QUESTIONNO);
            levelNo = getArguments().getInt(ARG_LEVELNO);
            subjectId = getArguments().getInt(ARG_SUBJECTID);
            questAnnotation = getArguments().getString(ARG_QUESTIONANNOTATION);
            strictParam = getArguments().getDouble(ARG_STRICTNESS);

        }

        mContext = getActivity();
        final String tempdirpath = mContext.getFilesDir().getAbsolutePath();
        // getMinBufferSize returns the smallest buffer in bytes that AudioRecord accepts for this
        // rate, channel layout and encoding.
        bufferSize = AudioRecord.getMinBufferSize(SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
        recBufferByteSize = bufferSize*2;
        frameShortSize = bufferSize/2;

        // Loads the native analysis model from the AA folder under internal storage before any
        // analysis request; the same folder is passed for both path arguments.
        AudioAnalyzerJni.InitAAModel( tempdirpath + "/AA/", CS_MODEL_CHILD, tempdirpath + "/AA/");

    }

    @Override
    public View getCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_quiz_play_carnegie, container, false);

        TextView tvCarnegieParagraphText = (TextView) view.findViewById(R.id.tvSentence);
        tvCarnegieParagraphText.setText(mCarnegieText);

        tvTryAgain = (TextView) view.findViewById(R.id.btnTryAgain);
        tvSubmit = (TextView) view.findViewById(R.id.btnSubmit);
        btnPlayback = (ImageView) view.findViewById(R.id.btnPlayback);
        mRealtimeWaveformView = (WaveformView) view.findViewById(R.id.waveformView);

        // Resets the activity-wide result flag each time the view is built.
        QuizPlayCarnegieActivity.isResult = false;

        TextView tvInstruction = (TextView) view.findViewById(R.id.textView8);
        tvInstruction.setText(questAnnotation);


        mPlaybackView = (WaveformView) view.findViewById(R.id.playbackWaveformView);
        ImageView speaker = (ImageView) view.findViewById(R.id.speaker);

        btnRecord = (TextView) view.findViewById(R.id.btnStartover);
        btnRecord.setOnClickListener(view1 -> {

            // Any passage being read aloud is stopped first so the microphone does not pick it up.
            QuizPlayCarnegieActivity.mTextToSpeech.stop();

            // The button's label doubles as its state: RECORD means idle, DONE means a recording
            // is running.
            if (btnRecord.getText().toString().equals("RECORD")) {

                speaker.setEnabled(false);
                startAudioRecordingSafe();
                // The permission request is asynchronous, so when access is still missing this tap
                // only asks for it and re-enables the speaker; the user has to tap again after
                // granting it.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    speaker.setEnabled(true);
                    return;
                }
                startRecording();
                mRealtimeWaveformView.setVisibility(View.VISIBLE);
                btnRecord.setText("DONE");
            } else {

                speaker.setEnabled(true);
                btnRecord.setText("RECORD");
                mRealtimeWaveformView.setVisibility(View.INVISIBLE);
                // stopRecording must come before showPlayback, because joining the recording
                // thread is what fills samples for the playback view.
                stopRecording();
                showPlayback();

            }
        });

        tvSubmit.setOnClickListener(view12 -> {
            // The loading dialog is shown at once and the analysis starts one second later through
            // a Handler on the main looper.
            mListener.showLoadingDialog();
            new Handler().postDelayed(() -> {
                try {
                    submitAudio();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }, 1000);
        });

        speaker.setOnClickListener(view13 -> {
            // The speaker toggles text-to-speech of the passage: a tap while it is speaking stops
            // it.
            if (QuizPlayCarnegieActivity.mTextToSpeech.isSpeaking()) {
                QuizPlayCarnegieActivity.mTextToSpeech.stop();
            } else {
                Utils.speak(mCarnegieText, QuizPlayCarnegieActivity.mTextToSpeech);
            }
        });

        return view;

    }



    // Allows re-recording until the attempt limit is reached
    private void calculateSecondChance(){

        // SecondChance lives on the activity and rises by one per retry, so outside quiz mode 2
        // the user gets the first take plus two retries (counts 0 and 1), after which Try Again
        // only shows a message and turns grey; mode 2 allows unlimited retries.
        if(QuizPlayCarnegieActivity.SecondChance>=2){
            if(StorageManager.getInstance(getContext()).getSelectedQuizMode()!=2){
                tvTryAgain.setOnClickListener(v -> showToast("You can record a maximum of 3 times."));

                tvTryAgain.setBackground(getResources().getDrawable(R.drawable.button_rounded_corner_grey));
            }else{

                tvTryAgain.setOnClickListener(v -> {
                    QuizPlayCarnegieActivity.SecondChance++;
                    hidePlayback();
                });

            }


        }else{

            tvTryAgain.setOnClickListener(v -> {
                QuizPlayCarnegieActivity.SecondChance++;
                hidePlayback();
            });

        }

    }

    private void startAudioRecordingSafe() {
        // Only asks for access when it is missing; it never starts recording itself.
        int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestMicrophonePermission();
        }
    }

    /**
     * Shows a rationale snackbar with an OK action when the system reports one is due, otherwise
     * requests the permission straight away; both paths use REQUEST_RECORD_AUDIO.
     */
    private void requestMicrophonePermission() {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.RECORD_AUDIO)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a SnackBar with a button to request the missing permission.
            Snackbar.make(mRealtimeWaveformView, "Microphone access is required in order to record audio",
                    Snackbar.LENGTH_INDEFINITE).setAction("OK", view -> {
                // Request the permission
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_RECORD_AUDIO);
            }).show();

        } else {
            // Request the permission. The result will be received in onRequestPermissionResult().
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_RECORD_AUDIO);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops spoken playback of the passage when the fragment leaves the foreground.
        if (QuizPlayCarnegieActivity.mTextToSpeech.isSpeaking()) {
            QuizPlayCarnegieActivity.mTextToSpeech.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mListener != null){
            // Hides any loading dialog when the fragment returns to the foreground; mListener is
            // null while detached, hence the check.
            mListener.hideLoadingDialog();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host fails immediately with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        // Stops and releases the recorder if one is running; stopRecording does nothing when
        // recorder is null.
        stopRecording();
        super.onDestroy();
    }

    /*
     * Starts recording from the MIC.
     */
    @SuppressLint("MissingPermission")
    private void startRecording() {
        // Uses the voice-recognition source with the minimum buffer size from onCreate. The caller
        // checks RECORD_AUDIO just before calling this, which is why the lint warning is
        // suppressed.
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, bufferSize);

        recorder.startRecording();
        isRecording = true;
        // Reading runs on its own thread because AudioRecord.read blocks until a frame is
        // available.
        recordingThread = new Thread(() -> getAudioData(),"AudioRecorder Thread");
        recordingThread.start();
    }

    /*
     * Stops recording audio from MIC.
     */
    private void stopRecording() {
        if (null != recorder) {
            // Order matters: clearing the flag ends the read loop, stopping the recorder releases
            // a pending read, and joining waits until the thread has merged the frames into
            // audioShortArray. Only then is the recorder released, so the thread never reads from
            // a released recorder.
            isRecording = false;
            recorder.stop();
            try {
                recordingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
            recordingThread = null;
        }
    }

    /*
     * Reads recorded frames into the in-memory buffer list until recording stops
     */
    private void getAudioData() {

        while (isRecording) {
            // A new array per frame, because each one is kept in audiobuffers; reusing one array
            // would make every entry hold the same data.
            short s[] = new short[frameShortSize];
            recorder.read(s, 0, frameShortSize);
            audiobuffers.add(s);
            // Each frame also goes to the live waveform view while recording.
            mRealtimeWaveformView.setSamples(s);

        }

        // Runs on the recording thread after the loop ends, so the merged array is ready by the
        // time stopRecording's join returns.
        convertLinkedListToShortAudio();

    }

    private void convertLinkedListToShortAudio(){

        // Every frame holds frameShortSize samples, so the total is frame count times frame size;
        // for example 50 frames of 1792 samples give 89600 samples, about two seconds at 44100 Hz.
        // With no frames the result is an empty array.
        int allSize = frameShortSize*audiobuffers.size();
        audioShortArray = new short[allSize];

        int allCounter =0 ;
        while(audiobuffers.size()>0){

            // Removing while copying empties the list for the next recording.
            short [] currAr = audiobuffers.removeFirst();
            System.arraycopy(currAr, 0, audioShortArray, allCounter, currAr.length);
            allCounter+= currAr.length;

        }
        samples = audioShortArray;

    }


    /*
    * converts the short data to byte
    * */
    private byte[] short2byte(short[] sData) {
        int shortArrsize = sData.length;
        byte[] bytes = new byte[shortArrsize * 2];

        for (int i = 0; i < shortArrsize; i++) {
            bytes[i * 2] = (byte) (sData[i] & 0x00FF);
            bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
            sData[i] = 0;
        }
        return bytes;

    }

    /*
     * Analyses the recorded audio and submits the resulting scores to the server
     * */

    private void submitAudio() throws IOException {

        // Distinct words the analyser highlighted in yellow, collected while parsing markedText.
        ArrayList<String> mispronuncedWords = new ArrayList<String>();

        // The passage is wrapped in the XML request, and the strictness from the arguments is set
        // before the request so it applies to this analysis.
        String aaRequestString = getCarnegieRequestString(mCarnegieText);
        AudioAnalyzerJni.setwordstrictness(strictParam);
        Handler mainHandler = new Handler();
        new Thread(() -> {

            // Passes the whole recording as 16-bit samples at 44100 Hz, then polls the analyser's
            // state in a loop until results are ready or the state leaves the range 0 to 10.
            AudioAnalyzerJni.requestprocessints(audioShortArray,SAMPLERATE, aaRequestString);
            while (true) {

                state = AudioAnalyzerJni.resultState();
                if (state == AA_procstate_RESULTAVAILABLE) {
                    AAResult = AudioAnalyzerJni.getRequestResults();
                    break;
                } else if (state <0 || state>10) {
                    mainHandler.post(() -> { if (mListener != null) mListener.hideLoadingDialog(); });
                    return;
                }
            }
            mainHandler.post(() -> {
            // The fragment may have been detached during analysis; in that case nothing is shown
            // or sent.
            if (!isAdded()) return;
            ReadingSummary readingSummary = null;
            try {
                String noise = com.evvalor.playablo.carnegie.Utils.getAudioNoise(AAResult);
                // A noise level above 59 counts as too noisy. Traced: the first and second noisy
                // results show a toast and return, the third shows the dialog, and Continue anyway
                // re-runs the analysis; if that run is noisy too the count reaches 4, the toast
                // branch is skipped and scoring goes on.
                if (!TextUtils.isEmpty(noise) && Float.parseFloat(noise) > 59) {

                    backgroundNoiseCount++;
                    // Playback controls are hidden so the record button is available for a new
                    // take.
                    hidePlayback();
                    mListener.hideLoadingDialog();
                    if (backgroundNoiseCount == 3) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage("Too much background noise.")
                                .setCancelable(false)
                                .setNegativeButton("Continue anyway...", (dialog, id) -> {
                                    try {

                                        // Re-runs the same recording through the analyser; the
                                        // loading dialog is not shown again for this run.
                                        submitAudio();

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                        return;

                    }

                    // After the user chose to continue anyway, noisy audio is still scored
                    if (backgroundNoiseCount <= 3) {
                        showToast("Too much background noise. Please try again");
                        return;
                    }
                }

                markedText = com.evvalor.playablo.carnegie.Utils.printMarkedText(AAResult);
                if (markedText != null) {

                    if (markedText.contains("background-color:yellow")) {

                        // The opening yellow tag becomes FirstKeySecondKey and the text is split
                        // on FirstKey, so a piece starting with SecondKey began inside a yellow
                        // span. For example I <font style="background-color:yellow" >red
                        // car</font> went gives the pieces 'I ' and 'SecondKeyred car</font>
                        // went', and the words red and car are collected.
                        String arr[] = markedText.replace("<font style=\"background-color:yellow\" >", "FirstKeySecondKey").split("FirstKey");

                        for (int i = 0; i < arr.length; i++) {

                            if (arr[i].startsWith("SecondKey")) {

                                arr[i] = arr[i].replace("SecondKey","");
                                // Only the text before the closing font tag belongs to the
                                // highlighted span.
                                String arr2[] = arr[i].split("</font>");
                                String mt = arr2[0];
                                String mtArr[] = mt.split(" ");

                                String temp = null;
                                for (int k = 0; k < mtArr.length; k++) {
                                    temp = mtArr[k];
                                    temp = temp.trim();
                                    if (TextUtils.isEmpty(temp)) {
                                        continue;
                                    }
                                    // Tokens with no letter at all, such as lone punctuation or
                                    // digits, are not collected.
                                    int countOfAlphabets = 0;
                                    for (int m = 0; m < temp.length(); m++) {
                                        char ch = temp.charAt(m);
                                        if (Character.isLetter(ch)) {
                                            countOfAlphabets++;
                                        }
                                    }
                                    if (!mispronuncedWords.contains(temp) && countOfAlphabets != 0) {
                                        mispronuncedWords.add(com.evvalor.playablo.carnegie.Utils.removePunctuations(temp));
                                    }
                                }
                            }
                        }
                    }
                    // Red and yellow background highlights are turned into text colours for
                    // display.
                    markedText = markedText.replace("background-color:red","color:#EC674E" );


                    markedText = markedText.replace("background-color:yellow","color:#F4BB00" );
                }
                ppScore =  com.evvalor.playablo.carnegie.Utils.printPPScore(AAResult);
                // An empty score falls back to 0 so the numeric parsing below does not fail.
                if(TextUtils.isEmpty(ppScore)){
                    ppScore = "0";
                }
                readingSummary = com.evvalor.playablo.carnegie.Utils.getReadingSummary(AAResult);

                // Derived from the recognised word count and speaking time; see getWordsPerMinute.
                wpmScore = getWordsPerMinute(readingSummary);
                if(TextUtils.isEmpty(wpmScore)){
                    wpmScore = "0";
                }
                // With more than one word in the passage, fewer than four recognised words and
                // none correct, the reading is given a speed of zero.
                if((readingSummary.getnRef()>1) && (readingSummary.getnHyp()<4) && (readingSummary.getnCorr()==0)){
                    wpmScore = "0";
                }

            } catch (IOException e) {
                e.printStackTrace();
                mListener.hideLoadingDialog();
                return;
            }

            // Scales the raw score by the share of correct words; getPronunciationScore has a
            // worked value.
            ppScore = getPronunciationScore(Double.parseDouble(ppScore),readingSummary.getnCorr(),readingSummary.getnErr());
            // A one-word passage always gets a fixed 165 words per minute.
            if(readingSummary.getnRef()==1){
                wpmScore = "165";
            }

            if(Double.valueOf(wpmScore)>320)
            {
                wpmScore = "320";
            }
            // Rounded to a whole number, for example 147.6 becomes 148.
            wpmScore = String.valueOf((int)Math.round(Double.valueOf(wpmScore)));

            // The pronunciation score is multiplied by 100 and truncated to an int for the
            // request, so 0.72 is sent as about 72.
            JSONObject object = new RequestJsonCreator(getContext()).createQuizGetQuizCarnegieScore(subjectId, levelNo, (int) (Double.parseDouble(ppScore) * 100), Double.valueOf(wpmScore).intValue());
            // The listener receives the scores and mispronounced words before the server call,
            // which runs in GetQuizCarnegieResult with the analyser's full parameter string.
            mListener.addPointsJsonObject(readingSummary.getAllParams(), markedText, Double.valueOf(wpmScore), Double.valueOf(ppScore), mispronuncedWords);
            new GetQuizCarnegieResult().execute(object.toString(), readingSummary.getAllParams());
            });
        }).start();

    }


    private String getCarnegieRequestString(String carnegieText){
        // Wraps the passage in one ReadingFluency analysis request with fixed request and analysis
        // ids and pinpoint turned on.
        String xml = "<AARequest AAReqID=\"customid\">"+
                "<analysis analysisID=\"Q01\" analysisType=\"ReadingFluency\" pinpoint=\"TRUE\">"+
                "<text>"+ carnegieText+ "</text>"+
                "</analysis>"+
                "</AARequest>";
        return xml;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Callbacks into the host activity: loading-dialog control, recording points and scores,
         * and showing the final result screen.
         */
        void onFinish();
        void showLoadingDialog();
        void hideLoadingDialog();
        void addPointsJsonObject(String allParamsString, String scoresAnnotion, double scoreMiniInPercent, double scoreMiniInPercent1, ArrayList<String> scoreSame);
        void addScoreJsonObject(int score, int i, int i2, String ans);
        void showResult(String markedText, String ppScore, String wpmScore, int mQuestionNo, int score, boolean isCleared, String pronunciationColorCode, String fluencyColorCode,
                        String pronunciationSummary, String fluencySummary, String allParamsString, short[] audioShortArray, int length);
    }

    /*
     * Requests the score calculation from the server and passes the result to the listener
     * */
    private class GetQuizCarnegieResult extends AsyncTask<String, Void, Boolean> {

        /**
         * Filled from the server's data object in doInBackground and read in onPostExecute.
         */
        private int score;
        private JSONObject resultJson;
        /**
         * Stays null unless the response was a success with a parseable data object;
         * doInBackground uses this to decide failure.
         */
        private Boolean isCleared;
        private String param;
        private String pronunciationColorCode;
        private String fluencyColorCode;
        private String pronunciationText;
        private String fluencyText;

        @Override
        protected Boolean doInBackground(String... params) {
            param = params[1];
            // During a pre or post test the score is requested for level 1, and this assignment
            // changes the fragment's levelNo as well.
            if(storageManager.getPreStatus() == 1 || storageManager.getPostStatus() == 1)
            {
                levelNo = 1;
            }

            // Sends the already rounded pronunciation score and words per minute together with
            // subject, level and competency.
            JSONObject jsonObject = new RequestJsonCreator(getContext()).createCarnegieScoreCalculationJson(subjectId, levelNo, competencyId, Double.parseDouble(ppScore), Double.valueOf(wpmScore).intValue());
            InputStream inputStream = WebServiceHandler.getQuizCarnegieScore(mContext, jsonObject);

            if (inputStream != null) {
                String response = StringUtils.convertStreamToString(inputStream);
                try {
                    resultJson = new JSONObject(response);
                    if (WebServiceUtils.isSuccess(resultJson)) {
                        JSONObject data = resultJson.getJSONObject("data");
                        score = data.getInt("QuizScore");
                        isCleared = data.getBoolean("Cleared");
                        pronunciationColorCode = data.getString("AccuracyCode");
                        fluencyColorCode = data.getString("FluencyCode");
                        pronunciationText = data.getString("AccuracyKey");
                        fluencyText = data.getString("FluencyKey");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A failed response or a JSON error leaves isCleared null, so false is returned
                // and onPostExecute only hides the loading dialog.
                if (isCleared == null) {
                    return false;
                }

                // The server's quiz score is handed to the listener before the result screen is
                // shown.
                mListener.addScoreJsonObject(score, 0, 1, "");
                return true;

            } else {
                return false;
            }


        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            if (success) {
                if (mListener != null) {
                    // Passes the whole recording and its length so the result screen can use the
                    // audio.
                    QuizPlayCarnegieFragment.this.mListener.showResult(markedText,ppScore,wpmScore, mQuestionNo, score, isCleared, pronunciationColorCode,fluencyColorCode,pronunciationText,fluencyText,param, audioShortArray, audioShortArray.length);
                }
            } else if (mListener != null) {
                mListener.hideLoadingDialog();
            }
        }
    }


    /*
     * Shows the playback controls for the recorded audio
     * */
    private void showPlayback() {

        // Both waveform views go to mode 2 here and back to mode 1 in hidePlayback.
        mPlaybackView.setMode(2);
        mRealtimeWaveformView.setMode(2);
        btnRecord.setVisibility(View.INVISIBLE);
        tvTryAgain.setVisibility(View.VISIBLE);
        tvSubmit.setVisibility(View.VISIBLE);
        btnPlayback.setVisibility(View.VISIBLE);
        // Without a finished recording only the buttons change and no new playback thread is made.
        if (samples != null) {
            mPlaybackThread = new PlaybackThread(samples, new PlaybackListener() {
                @Override
                public void onProgress(int progress) {

                    mPlaybackView.setMarkerPosition(progress);
                }

                @Override
                public void onCompletion() {

                    // On completion the marker jumps to the end before the view is hidden.
                    mPlaybackView.setMarkerPosition(mPlaybackView.getAudioLength());
                    mPlaybackView.setVisibility(View.INVISIBLE);
                    mPlaybackThread.stopPlayback();

                }
            });
            mPlaybackView.setChannels(1);
            mPlaybackView.setSampleRate(SAMPLERATE);
            mPlaybackView.setSamples(samples);
            btnPlayback.setOnClickListener(view -> {

                // The play button toggles: it starts playback and shows the waveform, or stops a
                // running playback.
                if (!mPlaybackThread.playing()) {

                    mPlaybackThread.startPlayback();
                    mPlaybackView.setVisibility(View.VISIBLE);
                } else {

                    mPlaybackThread.stopPlayback();

                }
            });
        }
        // Try Again's behaviour is decided each time the controls appear, from the current retry
        // count.
        calculateSecondChance();
    }

    /**
     * Reverses showPlayback so recording is the only action offered; samples are kept until the
     * next recording replaces them.
     */
    private void hidePlayback() {

        mPlaybackView.setMode(1);
        mRealtimeWaveformView.setMode(1);
        btnRecord.setVisibility(View.VISIBLE);
        tvTryAgain.setVisibility(View.INVISIBLE);
        tvSubmit.setVisibility(View.INVISIBLE);
        btnPlayback.setVisibility(View.INVISIBLE);
    }

    private String getPronunciationScore(double value, int numbCor, int err){

        // Worked example: raw 0.9 with 8 correct and 2 wrong words gives 0.9*8/10 = 0.72;
        // multiplying by 100, rounding and dividing by 100 keeps two decimals, so 0.72. With no
        // correct and no wrong words the division gives NaN, which Math.round turns into 0, so the
        // result is 0.0.
        value = (value*numbCor)/(numbCor+err);
        value = value * 100;
        value = Math.round(value);
        value = value /100;

        return String.valueOf(value);

    }


    private void log(String string) {
        if (!string.isEmpty()) // Logs in chunks of 1000 characters
            for (int i = 0; i <= string.length() / 1000; i++) {
                int start = i * 1000;
                int end = (i + 1) * 1000;
                end = end > string.length() ? string.length() : end;
                Log.v(TAG, string.substring(start, end));
            }
    }

    private String getWordsPerMinute(ReadingSummary readingSummary){
        float speakingtime = readingSummary.getSpeakingTime();
        // Speaking time is scaled by 60000, so it is taken as milliseconds: 20 words in 8000 gives
        // 20/8000*60000 = 150. A zero time with words recognised makes the float infinite and
        // Math.round returns Integer.MAX_VALUE, which submitAudio caps at 320; zero words in zero
        // time gives NaN and rounds to 0.
        return String.valueOf(Math.round(readingSummary.getnHyp()/speakingtime*60000));

    }



}
