/*
 * Base class for quiz question views: subclasses show a question or its review, check the answer
 * and report back through the listener. Every instance shares one text-to-speech engine and one
 * bitmap cache keyed by path. Constructing any view empties that cache and shuts down the previous
 * engine before making a new one. getScore turns the time taken into a mark using the "score"
 * bands in the question JSON.
 */
package com.evvalor.playablo.quiz.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.speech.tts.TextToSpeech;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.evvalor.playablo.data.EnumSubmitBtnStatus;
import com.cyterix.decider.base.utils.Logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class QuizPlayViewBase extends RelativeLayout {
	
	/**
	 * Static, so only the engine of the most recently constructed view is live.
	 */
	public static TextToSpeech mTextToSpeech;
	protected Context mContext;
	/**
	 * Shared by every instance and emptied each time a view is constructed.
	 */
	private static HashMap<String, Bitmap> mapOptionsBitmap = new HashMap<String, Bitmap>();
	protected JSONObject jsonQuestionData;
	protected boolean isReviewType = false;
	protected QuizPlayViewListener quizPlayListener;
	
	public abstract String getUserEnteredAnswer();
	public abstract void displayQuestion(JSONObject jsonQuestion, QuizPlayViewListener quizPlayListener);
	public abstract boolean displayReview(JSONObject jsonQuestion, boolean isRightAnswer);
	public abstract boolean calculateResult(boolean showAnswer, boolean loadUserEntered);
	
	public interface QuizPlayViewListener {
		public void setSubmitButtonStatus(EnumSubmitBtnStatus status);
		public void startTimer();
		public void onResultCalculated();
	}
	
	/**
	 * One band of the score table: answering within secondsUpto earns mark.
	 */
	private class ScoreData implements Comparable<ScoreData> {
		public int secondsUpto;
		public int mark;
		
		public ScoreData(int secondsUpto, int mark) {
			this.secondsUpto = secondsUpto;
			this.mark = mark;
		}

		@Override
		public int compareTo(ScoreData another) {
			// Orders bands by ascending secondsUpto, so the tightest time limit comes first.
			return this.secondsUpto - another.secondsUpto;
		}
	}
	
	/**
	 * Returns the mark of the first sorted band whose limit is at least secondsInt, or 0 if none
	 * is. For example, bands {60:5, 30:10}: 30 seconds gives 10 because the limit is inclusive, 45
	 * gives 5, and 90 gives 0.
	 */
	public int getScore(int secondsInt) {
		Logging.d("playbase", "Score time taken" + secondsInt);
		
		ArrayList<ScoreData> listScoreData = new ArrayList<ScoreData>();
		
		try {
			JSONArray jsonMarks = this.jsonQuestionData.getJSONArray("score");
			
			for(int count=0; count<jsonMarks.length(); count++) {
				JSONObject jsonAction = jsonMarks.getJSONObject(count);
				int secondsUpto = jsonAction.getInt("seconds_upto");
				int mark = jsonAction.getInt("mark");
				listScoreData.add(new ScoreData(secondsUpto, mark));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		// The search takes the first match, so unsorted JSON would otherwise award a looser band's
		// mark.
		Collections.sort(listScoreData);
		int done = 0;
		
		for(int count=0; count< listScoreData.size(); count++) {
			ScoreData scoreData = listScoreData.get(count);
			
			if(secondsInt<=scoreData.secondsUpto) {
				done = scoreData.mark;
				break;
			}
		}
		
		return done;
	}
	
	public QuizPlayViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		
		synchronized(mapOptionsBitmap) {
			mapOptionsBitmap.clear();
		}
		
		if (mTextToSpeech != null) {
			mTextToSpeech.shutdown();
		}
		
		// Initialisation is asynchronous, so rate and language are set only once onInit runs.
		mTextToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			public void onInit(int status) {
				if (status != TextToSpeech.ERROR) {
					Intent checkIntent = new Intent();
					checkIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					
					mTextToSpeech.setSpeechRate((float) 0.80);
					Locale locale = new Locale("en", "IN");
					int result = mTextToSpeech.isLanguageAvailable(locale);
					
					// A country-level match uses en-IN. The other listed results use the device
					// default, and unlisted results leave the language unchanged.
					switch (result) {
						case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
						case TextToSpeech.LANG_COUNTRY_AVAILABLE:
							// here we set the current used language to the TTS engine
							mTextToSpeech.setLanguage(locale);
							break;
						case TextToSpeech.LANG_AVAILABLE:
							mTextToSpeech.setLanguage(Locale.getDefault());
							break;
						case TextToSpeech.LANG_MISSING_DATA:
							// TODO: something needs to be done here, no local data
							mTextToSpeech.setLanguage(Locale.getDefault());
							break;
						case TextToSpeech.LANG_NOT_SUPPORTED:
							// TODO: language is not supported, do something.
							mTextToSpeech.setLanguage(Locale.getDefault());
							break;
					}
				}
			}
		});
	}
	
	public void setQuizPlayListener(QuizPlayViewListener quizPlayViewListener) {
		this.quizPlayListener = quizPlayViewListener;
	}
	
	public static synchronized Bitmap getOptionBitmap(String path) {
		return mapOptionsBitmap.get(path);
	}
	
	public static synchronized void setOptionBitmap(String path, Bitmap bitmap) {
		mapOptionsBitmap.put(path, bitmap);
	}
}
