/*
 * Summary page showing quiz-wide accuracy and fluency meters above a grid of mispronounced words,
 * and speaking a word aloud when its cell is tapped. Values arrive through the long constructor,
 * are saved to the Bundle in onSaveInstanceState, and are read back in onCreate when the system
 * recreates the fragment through the no-arg constructor. onCreateView sizes the meters from the
 * screen height, fills their label limits from the interval arrays, and creates a fresh
 * TextToSpeech engine, which onDestroyView shuts down. The host must implement
 * OnFragmentInteractionListener; outside review mode, its result button calls hideSummary.
 */
package com.evvalor.playablo.carnegie.quiz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.evvalor.playablo.R;
import com.evvalor.playablo.adapter.AdapterMispronouncedWords;
import com.evvalor.playablo.carnegie.customviews.FluencyScoreMeter;
import com.evvalor.playablo.carnegie.customviews.PronunciationScoreMeter;
import com.cyterix.decider.base.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class ReviewMispronouncedWordsFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    /**
     * Fluency is kept as a rounded int, while accuracy stays a double until it is shown.
     */
    int fluency;
    String fluencyKey;
    String fluencyColorCode;
    double accuracy;
    String accuracyKey;
    String accColorCode;
    private ArrayList<String> words;
    Context mContext;
    private boolean isTablet;
    /**
     * Screen height is divided by this to size each meter: 8 on phones, 10 on tablets.
     */
    private int progressMeterDivide = 8;
    private boolean isReview;
    TextToSpeech mTextToSpeech;
    JSONArray fluencyIntervals;
    JSONArray accuracyIntervals;

    public ReviewMispronouncedWordsFragment(ArrayList<String> _words, Context context, double avg, double fluencyAvg, String accuracyColorCode, String fluencyColorCode, String accuracyKey, String fluencyKey, JSONArray accuracyHigherLimits, JSONArray fluencyHigherLimits, boolean _isReview) {
        this.accColorCode = accuracyColorCode;
        this.accuracy = avg;
        this.accuracyKey = accuracyKey;
        // Math.round rounds halves up, so 72.5 becomes 73.
        this.fluency = (int) Math.round(fluencyAvg);
        this.fluencyColorCode = fluencyColorCode;
        this.fluencyKey = fluencyKey;
        this.accuracyIntervals = accuracyHigherLimits;
        this.fluencyIntervals = fluencyHigherLimits;
        words = _words;
        this.mContext = context;
        this.isReview = _isReview;
    }

    /**
     * Used when the system recreates the fragment; the fields then come from savedInstanceState in
     * onCreate.
     */
    public ReviewMispronouncedWordsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only on recreation; on first creation, the constructor's values are kept.
        if (savedInstanceState != null) {
            accColorCode = savedInstanceState.getString("accColorCode");
            accuracy = savedInstanceState.getDouble("accuracy");
            accuracyKey = savedInstanceState.getString("accuracyKey");
            fluency = savedInstanceState.getInt("fluency");
            fluencyColorCode = savedInstanceState.getString("fluencyColorCode");
            fluencyKey = savedInstanceState.getString("fluencyKey");
            words = savedInstanceState.getStringArrayList("words");
            // Context is not saved; the new host activity is used instead.
            mContext = getActivity();
            isReview = savedInstanceState.getBoolean("isReview");
            try {
                // Intervals are stored as JSON text, since a Bundle has no JSONArray type; a null
                // array stays null.
                String accInt = savedInstanceState.getString("accuracyIntervals"), fluInt = savedInstanceState.getString("fluencyIntervals");
                accuracyIntervals = accInt == null ? null : new JSONArray(accInt);
                fluencyIntervals = fluInt == null ? null : new JSONArray(fluInt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("accColorCode", accColorCode);
        outState.putDouble("accuracy", accuracy);
        outState.putString("accuracyKey", accuracyKey);
        outState.putInt("fluency", fluency);
        outState.putString("fluencyColorCode", fluencyColorCode);
        outState.putString("fluencyKey", fluencyKey);
        outState.putStringArrayList("words", words);
        outState.putBoolean("isReview", isReview);
        outState.putString("accuracyIntervals", accuracyIntervals == null ? null : accuracyIntervals.toString());
        outState.putString("fluencyIntervals", fluencyIntervals == null ? null : fluencyIntervals.toString());
    }

    /**
     * Grid position last spoken, used to tell a repeat tap from a new one. It is static, so all
     * instances share it, and it is reset each time a view is created.
     */
    static int index = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.mispronounced_words, container, false);
        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int height = size.y;
        int width = size.x;
        index = -1;
        textToSpeechInit();
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet)
            progressMeterDivide = 10;

        AdapterMispronouncedWords adapter = new AdapterMispronouncedWords(words, mContext);

        // The accuracy meter uses the first two UpperValue entries and the fluency meter the first
        // six HigherLimit entries; unfilled slots stay 0.
        int[] _accuracyHigherLimits = new int[3];
        int[] _fluencyHigherLimits = new int[7];
        // One try covers both loops, so a failure in the first (a null array, more than 3 entries
        // or a missing key) also leaves every fluency limit at 0.
        try {
            for (int i = 0; i < accuracyIntervals.length(); i++) {
                _accuracyHigherLimits[i] = accuracyIntervals.getJSONObject(i).getInt("UpperValue");
            }

            for (int i = 0; i < fluencyIntervals.length(); i++) {
                _fluencyHigherLimits[i] = fluencyIntervals.getJSONObject(i).getInt("HigherLimit");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Review mode shows the header and hides the result button; otherwise the button hands
        // control back to the host through hideSummary.
        if (isReview) {
            rootView.findViewById(R.id.resultBtn).setVisibility(View.GONE);
            rootView.findViewById(R.id.headerView).setVisibility(View.VISIBLE);

        } else {
            rootView.findViewById(R.id.resultBtn).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.headerView).setVisibility(View.GONE);
            rootView.findViewById(R.id.resultBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.hideSummary();
                }
            });
        }


        //accuracy meter
        PronunciationScoreMeter accuracyMeter = (PronunciationScoreMeter) rootView.findViewById(R.id.accuracyMeter);
        ViewGroup.LayoutParams accuracyParams = accuracyMeter.getLayoutParams();
        // For example, a screen 1920 pixels high on a phone gives meters 240 pixels high.
        accuracyParams.height = height / progressMeterDivide;
        accuracyMeter.setLayoutParams(accuracyParams);
        accuracyMeter.setPointsForLabel(_accuracyHigherLimits[0], _accuracyHigherLimits[1]);
        // Progress, label and colour are set only when both the colour and the key are non-empty;
        // otherwise the meter keeps just its limits.
        if (!TextUtils.isEmpty(accColorCode) && !TextUtils.isEmpty(accuracyKey)) {
            accuracyMeter.setMessage(accuracyKey);
            accuracyMeter.setProgress((int) Math.round(accuracy));
            accuracyMeter.setColor(accColorCode);
        }

        //        fluency meter
        FluencyScoreMeter fluencyMeter = (FluencyScoreMeter) rootView.findViewById(R.id.fluencyMeter);
        ViewGroup.LayoutParams fluencyParams = fluencyMeter.getLayoutParams();
        fluencyParams.height = height / progressMeterDivide;
        fluencyMeter.setLayoutParams(fluencyParams);

        fluencyMeter.setPointsForLabel(_fluencyHigherLimits[0], _fluencyHigherLimits[1], _fluencyHigherLimits[2], _fluencyHigherLimits[3], _fluencyHigherLimits[4], _fluencyHigherLimits[5]);

        if (!TextUtils.isEmpty(fluencyColorCode) && !TextUtils.isEmpty(fluencyKey)) {
            fluencyMeter.setMessage(fluencyKey);
            fluencyMeter.setMeterValue(fluency);
            fluencyMeter.setColor(fluencyColorCode);
        }

        GridView gridview = (GridView) rootView.findViewById(R.id.gridView);
        gridview.setAdapter(adapter);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A tap on the word being spoken stops it, a tap on another word while speaking
                // interrupts and speaks that word, and any tap while idle speaks. A stop leaves
                // index unchanged, so tapping the same word again speaks it anew.
                if (mTextToSpeech.isSpeaking()) {
                    if (index == position) {
                        mTextToSpeech.stop();
                    } else {
                        // to stop current speech and to start new speech
                        mTextToSpeech.stop();
                        Utils.speak(adapter.getText(position), mTextToSpeech);
                        index = position;
                    }
                } else {
                    Utils.speak(adapter.getText(position), mTextToSpeech);
                    index = position;
                }
            }
        });

        return rootView;
    }

    /**
     * Creates the engine used by grid taps; it can speak only after onInit has run.
     */
    private void textToSpeechInit() {
        mTextToSpeech = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    Intent checkTTSIntent = new Intent();
                    checkTTSIntent
                            .setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);

                    mTextToSpeech.setSpeechRate(0.8F);
                    Locale loc = new Locale("en", "IN");

                    switch (mTextToSpeech.isLanguageAvailable(loc)) {

                        // Unlike the activity, a bare language match uses the device locale; en-IN
                        // is chosen only when the country also matches.
                        case TextToSpeech.LANG_AVAILABLE:
                            mTextToSpeech.setLanguage(Locale.getDefault());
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


    @Override
    public void onDestroyView() {
        // Stopped and released along with the view; onCreateView makes a new one, and null here
        // means there is no engine to release.
        if (mTextToSpeech != null) {
            mTextToSpeech.stop();
            mTextToSpeech.shutdown();
            mTextToSpeech = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host can't receive hideSummary.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Callback to the host activity, used by the result button outside review mode.
     */
    public interface OnFragmentInteractionListener {
        public void hideSummary();
    }

}
