/*
 * Shows a read-only review of a finished quiz as swipeable pages. onCreate reads the quiz id,
 * subject and mode from the launching intent and starts a text-to-speech engine. It then runs a
 * background task that sends a review request for the current child and quiz. On success the task
 * stores the questions, per-question time and total score in fields, and onPostExecute hands them
 * to the pager adapter on the UI thread. The speech engine is kept in a static field, stopped on
 * pause, and shut down and cleared on destroy.
 */
package com.evvalor.playablo.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.evvalor.playablo.R;
import com.evvalor.playablo.adapter.AdapterQuizReview;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.quiz.views.QuizPlayViewBase;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.DisplayUtils;
import com.cyterix.decider.base.utils.NetworkUtils;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityQuizReview extends BaseActivity {

	public static final String EXTRA_SELECTED_QUIZ_ID = "extra.parent.quiz.id";
	public static final String EXTRA_SUBJECT_NAME = "extra.subject";
	public static final String EXTRA_STR_QUIZ_MODE = "extra.parent.quiz.mode";

	/**
	 * Assigned only by the background task from a success response; while it stays null,
	 * onPostExecute skips binding the pager.
	 */
	private JSONArray jsonArrQuestions;
	private ViewPager viewPagerContent;
	private AdapterQuizReview adapterQuizReview;
	private String selectedChildId;
	private int quizMaxTime;
	private int selectedQuizId;
	private int maxQuestionScore;
	private String subjectName;
	private CommonData.QuizModeType quizMode;
	
	/**
	 * Static so the lifecycle callbacks share one engine; onDestroy nulls it after shutdown.
	 */
	public static TextToSpeech mTextToSpeech;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quiz_review);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		init();
		initTTS();

		// The return value is not used, so the fetch below starts whether or not a connection is
		// reported.
		NetworkUtils.isConnected(mContext, true);
		AsyncTaskExecutor.executeConcurrently(new BindQuizReview(), new Void[0]);
	}

	private void init() {
		viewPagerContent = findViewById(R.id.viewPagerContent);
		selectedChildId = storageManager.getCurrentChildId();
		// Falls back to -1 when the extra is absent, and that value is still sent in the review
		// request.
		selectedQuizId = getIntent().getIntExtra(EXTRA_SELECTED_QUIZ_ID, -1);
		subjectName = getIntent().getStringExtra(EXTRA_SUBJECT_NAME);
		quizMode = CommonData.QuizModeType.getType(getIntent().getStringExtra(EXTRA_STR_QUIZ_MODE));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private class BindQuizReview extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress("Please wait", false);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			RequestJsonCreator jsonCreator = new RequestJsonCreator(mContext);
			JSONObject requestJson = jsonCreator.createReviewQuizReq(selectedChildId,
					selectedQuizId);
			InputStream is = WebServiceHandler.getReviewQuiz(mContext, requestJson);
			if (is != null) {
				String strJsonResult = StringUtils.convertStreamToString(is);
				try {
					JSONObject jsonResult = new JSONObject(strJsonResult);
					if (WebServiceUtils.isSuccess(jsonResult)) {
						JSONObject jsonData = jsonResult.getJSONObject("data");
						jsonArrQuestions = jsonData.getJSONArray("questions");
						// getInt throws if the key is missing, and the catch swallows it. The
						// questions array is already assigned by then, so the pager still binds,
						// with quizMaxTime left at 0 on a first load.
						quizMaxTime = jsonData.getInt("quiz_question_time");
						// optInt yields 0 when TotalScore is absent instead of throwing.
						maxQuestionScore = jsonData.optInt("TotalScore");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A failed request or an empty list only hides the progress dialog, so the pager gets
			// no adapter.
			if (jsonArrQuestions != null && jsonArrQuestions.length() > 0) {
				bindAdapter();
			} else {
				hideProgress();
			}
		}
	}

	private void bindAdapter() {
		int actualWidth = displayConfig.getActualDisplayWidth();
		// Narrows the page by twice the pixel size of 20dp. If that size were 40 px, a 1080 px
		// display would give a 1000 px page.
		actualWidth = actualWidth - (DisplayUtils.convertDpToPixel(mContext, 20) * 2);
		// The cast requires the pager's parent to be a FrameLayout; any other parent throws
		// ClassCastException.
		FrameLayout.LayoutParams contentLayoutParams = (FrameLayout.LayoutParams) viewPagerContent
				.getLayoutParams();
		contentLayoutParams.width = actualWidth;
		viewPagerContent.setLayoutParams(contentLayoutParams);

		adapterQuizReview = new AdapterQuizReview(mContext, jsonArrQuestions, quizMaxTime, quizMode,
				getSupportFragmentManager(), maxQuestionScore, subjectName);
		viewPagerContent.setAdapter(adapterQuizReview);
		// Unclipped children let neighbouring pages draw outside the narrowed pager bounds.
		viewPagerContent.setClipChildren(false);
		// Setting the limit to the page count keeps every page's fragment alive, so none is
		// rebuilt while swiping.
		viewPagerContent.setOffscreenPageLimit(adapterQuizReview.getCount());
		viewPagerContent.addOnPageChangeListener(onPageChangeListener);
		hideProgress();
	}
	
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// Any scroll movement stops the engine held by QuizPlayViewBase, so speech does not
			// carry over to another page.
			QuizPlayViewBase.mTextToSpeech.stop();
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};
	
	private void initTTS() {
		mTextToSpeech = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {

			@Override
			public void onInit(int status) {
					
				// The en-IN locale is used only when the engine reports country-level support.
				// Every other availability result falls back to the device default locale.
				if(status != TextToSpeech.ERROR) {
					Intent installIntent = new Intent();
					installIntent.setAction(	TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					mTextToSpeech.setSpeechRate(0.8f);
					Locale locale = new Locale("en", "IN");
					int data = mTextToSpeech.isLanguageAvailable(locale);
					switch (data) {
						case TextToSpeech.LANG_AVAILABLE:
						    mTextToSpeech.setLanguage(Locale.getDefault());
							break;
						case TextToSpeech.LANG_NOT_SUPPORTED: 
							mTextToSpeech.setLanguage(Locale.getDefault());
							break;
						case TextToSpeech.LANG_MISSING_DATA:
							mTextToSpeech.setLanguage(Locale.getDefault());
							break;
						case TextToSpeech.LANG_COUNTRY_AVAILABLE:
						    mTextToSpeech.setLanguage(locale);
							break;
						case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
						    mTextToSpeech.setLanguage(locale);
							break;
					}
				}
			}
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops speech in progress when the screen leaves the foreground; the engine itself is
		// kept until destroy.
		mTextToSpeech.stop();
	}

	@Override
	public void onDestroy() {
		// The null check stops a second shutdown once the field has been cleared.
		if (mTextToSpeech != null) {
			mTextToSpeech.shutdown();
			mTextToSpeech = null;
		}
		super.onDestroy();
	}
}
