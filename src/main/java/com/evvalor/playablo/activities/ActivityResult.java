/*
 * Shows the outcome of a finished quiz level: answer counts, points progress, a completion
 * message, a bonus screen and any earned badges. All of it is driven by intent extras, a JSON
 * response and stored settings. onCreate runs initSound, init, parseResultJson and initScreen in
 * that order, because initScreen uses the sound factory and views set up earlier and hands the
 * bonus array and sub-badge list filled by parseResultJson to the bonus and badge views. Whether
 * the level is unlocked is read from an extra, not computed here; the thresholds only feed the
 * failure messages.
 */
package com.evvalor.playablo.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.AchievementData;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.EnumAchievement;
import com.evvalor.playablo.data.EnumGender;
import com.evvalor.playablo.quiz.views.QuizResultPointsView;
import com.evvalor.playablo.views.BadgeFullView;
import com.evvalor.playablo.views.BonusScreen;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.DisplayUtils;
import com.cyterix.decider.base.utils.ImageUtils;
import com.cyterix.decider.base.utils.SoundFactory;
import com.cyterix.decider.base.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Minimum unlock points : 5
 * 
 */
public class ActivityResult extends BaseActivity {

	public static final String EXTRA_CORRECT_ANSWERS = "extra.correct.answer";
	public static final String EXTRA_WRONG_ANSWERS = "extra.wrong.answer";
	public static final String EXTRA_TOTAL_MARK = "extra.total.mark";
	public static final String EXTRA_SCORED_MARK = "extra.scored.mark";
	public static final String EXTRA_LEVEL_NUMBER = "extra.level.number";
	public static final String EXTRA_IS_LEVEL_UNLOCKED = "extra.level.unlocked.status";
	public static final String EXTRA_RESULT_JSON_RESPONSE = "extra.result.json";
	public static final String EXTRA_SECOND_ATTEMPT = "extra.second.attempt";
	public static final String EXTRA_QUIZ_PLAY_DATA = "extra.quiz.play.data";
	public static final String EXTRA_ACHIEVEMENT_DATA = "extra.achievement.data";

	private TextView tvSecondAttempts;
	private TextView tvCorrectAnswer;
	private TextView tvWrongAnswer;
	private Button btnNextLEvel;
	private SeekBar ptsProgressBar;
	private SeekBar ptsProgressBarThumb;
	private ImageView ivChildProfile;
	private BonusScreen bonusScreen;
	private boolean isLevelUnlocked = false;
	private int levelNumber;
	private int totalMark;
	private int scoredMark;
	private CommonData.QuizModeType quizMode;
	private QuizResultPointsView resultPointView;
	private BadgeFullView badgeFullScreen;
	private AchievementData achievementData;
	public static final String SOUND_BADGES_SHOW = "badges.show";
	public static final String SOUND_LEVEL_CLEARED_STATUS = "sound.level.cleared";
	private JSONArray jsonArrBonus  = null;
	private ImageView ivBadgeIcon;
	private QuizPlayExtraData quizPlayExtra;
	private ArrayList<AchievementData> arrSubBadges;
	/**
	 * Public static flag, reset on each onCreate and set when the next-level button is pressed
	 * after clearing level 20, so its value outlives this activity.
	 */
	public static boolean cleared_last_level;
	private boolean isLastMountainLevelUnlocked = false;
	/**
	 * Milliseconds the full-screen badge stays visible before it is hidden.
	 */
	private static final int BADGE_LIFETIME = 10000;
	/**
	 * Percentage quoted in the practice-mode failure message.
	 */
	private static final int MIN_UNLOCK_PERCENT = 60;
	/**
	 * Point count quoted in the failure message for modes other than practice.
	 */
	private static final int MIN_UNLOCK_POINT = 5;
	private SoundFactory soundFactory;

	public ActivityResult() {
		// The list is created here so parseResultJson can append to it during onCreate.
		arrSubBadges = new ArrayList<AchievementData>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quiz_result);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		cleared_last_level = false;
		// Defaults to 0 when the extra is missing, so the level-20 checks in initScreen then fail.
		levelNumber = getIntent().getIntExtra(EXTRA_LEVEL_NUMBER, 0);
		initSound();
		init();
		parseResultJson();
		initScreen();
		// Tells local receivers that badge data may have changed.
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("broadcast.child.slide.badge.updage"));
		// Runs on a separate thread rather than the main thread.
		new Thread(()->{
			ActivityLoginParent.DoDummySignIn(mContext);
		}).start();
	}
	
	private void initSound() {
		soundFactory = SoundFactory.getInstance(mContext);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases both sound keys this screen may have prepared.
		soundFactory.release(SOUND_BADGES_SHOW);
		soundFactory.release(SOUND_LEVEL_CLEARED_STATUS);
	}

	private void init() {
		tvCorrectAnswer = findViewById(R.id.tvCorrectAnswer);
		tvWrongAnswer = findViewById(R.id.tvWrongAnswer);
		tvSecondAttempts = findViewById(R.id.tvSecondAttempts);
		btnNextLEvel = findViewById(R.id.btnHome);
		ptsProgressBar = findViewById(R.id.ptsProgressBar);
		ptsProgressBarThumb = findViewById(R.id.ptsProgressBarThumb);
		ivChildProfile = findViewById(R.id.ivChildProfile);
		resultPointView = findViewById(R.id.resultPointView);
		badgeFullScreen = findViewById(R.id.badgeFullScreen);
		ivBadgeIcon = findViewById(R.id.ivBadgeIcon);
		bonusScreen = findViewById(R.id.bonusScreen);
		

		// Both seek bars only display progress, so user dragging is disabled.
		ptsProgressBar.setEnabled(false);
		ptsProgressBarThumb.setEnabled(false);
		findViewById(R.id.btnPlayAgain).setOnClickListener(onPlayAgainClick);
		btnNextLEvel.setOnClickListener(onNextLevelClick);
		// The mode label comes from the stored quiz mode, mapped to its string resource.
		String sMode = getString(CommonData.QuizModeType.getType(storageManager.getSelectedQuizMode()).getStringId());
		((TextView) findViewById(R.id.tvPractice)).setText(sMode);

		/** Place the points circle at the lower right of the profile image */
		ivChildProfile.post(()->{
			// This block runs via post, after layout, so the profile's edges are measured. The
			// circle's top-left corner is pulled back by half its size plus 15dp from the
			// profile's bottom-right corner. For example, a size of 80px and 15dp = 30px give a
			// radius of 70, so a profile right edge of 300 puts the left margin at 230.
			int size = getResources().getDimensionPixelSize(R.dimen.quiz_result_points_circle_size);
			int padding = DisplayUtils.convertDpToPixel(mContext, 15);
			int circleRadius = (size / 2) + padding;
			int left = ivChildProfile.getRight() - circleRadius;
			int top = ivChildProfile.getBottom() - circleRadius;
			View parent = findViewById(R.id.circlePointsContainer);
			RelativeLayout.LayoutParams parentLP = (RelativeLayout.LayoutParams) parent.getLayoutParams();
			parentLP.leftMargin = left;
			parentLP.topMargin = top;
			parent.setLayoutParams(parentLP);
		});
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

	/**
	 * When the level is locked outside practice mode, a click here does nothing and the user stays
	 * on this screen.
	 */
	private View.OnClickListener onNextLevelClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if(isLevelUnlocked || quizMode == CommonData.QuizModeType.PRACTICE) {
				// Check whether the last level was cleared
				if(isLastMountainLevelUnlocked) {
					cleared_last_level = true;
				}
				finish();
			}
		}
	};

	private View.OnClickListener onPlayAgainClick =  (v)->{
		finish();
	};

	/**
	 * Shows the full-screen badge view with the main achievement and sub-badges. Once the profile
	 * is laid out it places up to three badge icons beside it, then hides the view again after
	 * BADGE_LIFETIME.
	 */
	private void showBadge(String childId) {
		if(badgeFullScreen==null) {
			return;
		}
		badgeFullScreen.setVisibility(View.VISIBLE);
		badgeFullScreen.showBadge(achievementData, arrSubBadges, childId);
		ivChildProfile.post(()->{
			// dp5 holds the reward icon size dimension; the second and third icons both get it as
			// their upward offset.
			int dp5 = mRes.getDimensionPixelOffset(R.dimen.quiz_result_reward_icon_size);
			setBadgeParam(0, ivBadgeIcon, achievementData);
			// Only the first two sub-badges get icons here; any further entries get none.
			if(arrSubBadges.size() > 0) {
				AchievementData achievementData = arrSubBadges.get(0);
				int spaceInDp = dp5;
				ImageView iv = findViewById(R.id.ivBadgeIconTwo);
				setBadgeParam(spaceInDp, iv, achievementData);
			}
			if(arrSubBadges.size() > 1) {
				AchievementData achievementData = arrSubBadges.get(1);
				int spaceInDp = dp5;
				ImageView iv = findViewById(R.id.ivBadgeIconThree);
				setBadgeParam(spaceInDp, iv, achievementData);
			}
		});
		
		// After 10000 ms the badge view is hidden, whether or not the user already dismissed it.
		Handler handler = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				badgeFullScreen.setVisibility(View.GONE);
			}
		};
		handler.postDelayed(r, BADGE_LIFETIME);
	}

	/**
	 * Places a badge icon with its horizontal centre on the profile image's left edge and its top
	 * half an icon above the profile bottom, raised a further 10dp plus spaceInDp. For example,
	 * bottom 400px, icon 60px, 10dp = 30px and spaceInDp 60 give a top of 400-30-30-60 = 280. It
	 * returns that top margin.
	 */
	private int setBadgeParam(int spaceInDp, ImageView iv, AchievementData achievementData) {
		RelativeLayout.LayoutParams ivBadgeIconParams = (RelativeLayout.LayoutParams) iv.getLayoutParams();
		int badgeWidth = mRes.getDimensionPixelOffset(R.dimen.quiz_result_reward_icon_size);
		ivBadgeIconParams.leftMargin = ivChildProfile.getLeft() - (badgeWidth / 2);
		ivBadgeIconParams.topMargin = ivChildProfile.getBottom() - (badgeWidth / 2) - DisplayUtils.convertDpToPixel(mContext, 10) - spaceInDp;
		iv.setImageDrawable(getDrawableImg(achievementData.getEnumAchievement().getRewardDrawable()));
		iv.setLayoutParams(ivBadgeIconParams);		
		return ivBadgeIconParams.topMargin;
	}

	@Override
	public void onBackPressed() {
		// Back first closes a visible badge overlay; only a second press leaves the screen.
		if(badgeFullScreen.isShown()) {
			badgeFullScreen.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Parse Result Response
	 */
	private void parseResultJson() {
		String resultJson = getIntent().getStringExtra(EXTRA_RESULT_JSON_RESPONSE);
		// An absent response leaves jsonArrBonus null and the sub-badge list empty.
		if(resultJson == null) return;
		try {
			/** Achievement Data */
			JSONObject jsonObject = new JSONObject(resultJson);
			// getJSONObject throws if "data" is missing, and the catch below only logs it.
			JSONObject json = jsonObject.getJSONObject("data");
			jsonArrBonus = json.optJSONArray("bonus");
			JSONArray jsonArrAchievements = json.optJSONArray("achivement");
			JSONArray model = null;

			if(jsonArrAchievements!=null && jsonArrAchievements.length() > 0) {
				// Only the first achievement entry's badges are read.
				model = jsonArrAchievements.getJSONObject(0).getJSONArray("badges");
				for(int i = 0; i < model.length(); i++) {
					JSONObject jsonObj = model.getJSONObject(i);
					String unlockedStatus = jsonObj.getString("badge_title");
					String description = jsonObj.getString("description");
					int unlockedLevel = jsonObj.getInt("badge_count");
					EnumAchievement enumAchievement = EnumAchievement.getEnum(unlockedStatus);
					// Each badge becomes AchievementData with a null first argument, and its title
					// is also mapped to an EnumAchievement.
					arrSubBadges.add(new AchievementData(null, description, unlockedStatus, unlockedLevel, enumAchievement));
				}
				// Drops the first parsed badge, so only the later ones stay as sub-badges. An
				// empty badges array makes this throw, which the catch logs.
				arrSubBadges.remove(0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} 

	}

	private void initScreen() {
		Intent intent = getIntent();
		// Both counts default to -1 when missing and would then be displayed as -1.
		int correctAnswers = intent.getIntExtra(EXTRA_CORRECT_ANSWERS, -1);
		int wrongAnswers = intent.getIntExtra(EXTRA_WRONG_ANSWERS, -1);
		quizPlayExtra = (QuizPlayExtraData) intent.getSerializableExtra(EXTRA_QUIZ_PLAY_DATA);
		// Number of answers correct on a second attempt; a value above zero adds a second line.
		int sChecksLength = intent.getIntExtra(EXTRA_SECOND_ATTEMPT, 0);
		isLevelUnlocked = intent.getBooleanExtra(EXTRA_IS_LEVEL_UNLOCKED, false);
		totalMark = intent.getIntExtra(EXTRA_TOTAL_MARK, 0);
		scoredMark = intent.getIntExtra(EXTRA_SCORED_MARK, 0);
		quizMode = CommonData.QuizModeType.getType(storageManager.getSelectedQuizMode());
		// The first colour marks the button as inactive for a locked level outside practice mode;
		// otherwise the second colour is used.
		final String overlayColor = quizMode != CommonData.QuizModeType.PRACTICE && !isLevelUnlocked ? "#66cccccc" : "#aafd664d";
		ImageUtils.drawOverlay(btnNextLEvel, getDrawableImg(R.drawable.sign_up_btn_bg), Color.parseColor(overlayColor));

		if(quizMode == CommonData.QuizModeType.TIME_TRIAL) {
			// unlockedLevel is a string; only "20" matching the current level number marks the
			// last level as cleared. For example, unlockedLevel "20" with levelNumber 20 relabels
			// the button Home.
			final String unlockedLevel = quizPlayExtra.unlockedLevel;
			if(unlockedLevel != null && !unlockedLevel.isEmpty() && unlockedLevel.equals("20") && Integer.valueOf(unlockedLevel) == levelNumber) {
				btnNextLEvel.setText("Home");
				isLastMountainLevelUnlocked = true;
			}
		} else if(quizMode == CommonData.QuizModeType.PRACTICE) {
			// In practice mode the unlocked flag plus level 20 is used instead.
			if(isLevelUnlocked && levelNumber == 20) {
				btnNextLEvel.setText("Home");
				isLastMountainLevelUnlocked = true;
			}
		}

		// Wrong answers
		String sCorrect;
		String sError = "Wrong answers : " + "<b><font color=#ff5756>" + wrongAnswers + "</font></b>";

		if (sChecksLength > 0) {
			sCorrect = "Correct answers : " + "<b><font color=#55bb96>" + correctAnswers + "</font> | First Attempt" + "</b>";
			String sCorrectChecksLength = "Correct answers : " + "<b><font color=#55bb96>" + sChecksLength + "</font> | Second Attempt" + "</b>";
			tvSecondAttempts.setText(Html.fromHtml(sCorrectChecksLength));
			tvSecondAttempts.setVisibility(View.VISIBLE);
		} else {
			tvSecondAttempts.setVisibility(View.GONE);
			sCorrect = "Correct answers : " + "<b><font color=#55bb96>" + correctAnswers + "</font>" + "</b>";
		}

		
		achievementData = (AchievementData) intent.getSerializableExtra(EXTRA_ACHIEVEMENT_DATA);
		// displayBonusScreen returns a delay, and the badge is shown after that delay, following
		// the bonus screen.
		final int bonusScreenTime = bonusScreen.displayBonusScreen(jsonArrBonus);
		// Id of the current child, passed on to the badge view and the sound factory.
		String selectedChildId = CommonData.getChildDetail(mContext, StorageManager.getInstance(mContext).getCurrentChildId()).getChildId();
		if(achievementData != null) {
			new Handler().postDelayed(()->{				
				showBadge(selectedChildId);
			}, bonusScreenTime);			
		}
		
		tvCorrectAnswer.setText(Html.fromHtml(sCorrect));
		tvWrongAnswer.setText(Html.fromHtml(sError));
		// Both bars share the same max and progress; for example, 7 of 10 marks fills 70% of each.
		ptsProgressBar.setMax(totalMark);
		ptsProgressBar.setProgress(scoredMark);
		ptsProgressBarThumb.setMax(totalMark);
		ptsProgressBarThumb.setProgress(scoredMark);

		EnumGender gender = EnumGender.getGender(storageManager.getCurrentChildGender());
		ivChildProfile.setImageDrawable(getResources().getDrawable(gender.getDrawable()));

		TextView lblQuizComplete = findViewById(R.id.tvQuizCompletedLabel);
		String completedText = "";
		// A practice failure quotes MIN_UNLOCK_PERCENT as "60%", while other modes quote
		// MIN_UNLOCK_POINT, formatted into the string resource.
		if(CommonData.QuizModeType.PRACTICE == quizMode) {
			if(!isLevelUnlocked) {
				String percentageValue = MIN_UNLOCK_PERCENT + "%";
				completedText = StringUtils.getFormattedString(getString(R.string.quiz_level_failed_practice), new String[]{percentageValue});
			} else {
				completedText = getString(R.string.quiz_completed);
			}
		} else {
			if(!isLevelUnlocked) {
				completedText = StringUtils.getFormattedString(getString(R.string.quiz_level_failed), new String[]{String.valueOf(MIN_UNLOCK_POINT)});
			} else {
				completedText = getString(R.string.quiz_completed);
			}
		}
		
		// The level sound is prepared only when there is no badge to show.
		if(achievementData == null) {
			soundFactory.preparePlayer(SOUND_LEVEL_CLEARED_STATUS, isLevelUnlocked ? R.raw.sound_quiz_level_cleared : R.raw.sound_quiz_level_not_cleared, true, selectedChildId);
		}
		
		lblQuizComplete.setText(completedText);

		// The points view receives the mode and marks to render the score.
		resultPointView.initScreen(quizMode, totalMark, scoredMark);
	}

	/**
	 * Serializable carrier for quiz context, passed in via EXTRA_QUIZ_PLAY_DATA; the constructor's
	 * curriculumCode is stored as categoryCode.
	 */
	public static class QuizPlayExtraData implements Serializable {

		private static final long serialVersionUID = 1L;

		public QuizPlayExtraData(String curriculumCode, int categoryId, int levelId,
				String subjectName, String topicName, String skillName, String unlockedLevel) {
			this.categoryCode = curriculumCode;
			this.categoryId = categoryId;
			this.levelId = levelId;
			this.subjectName = subjectName;
			this.topicName = topicName;
			this.skillName = skillName;
			this.unlockedLevel = unlockedLevel;
		}

		public String categoryCode;
		public int categoryId;
		public int levelId;
		public String subjectName;
		public String topicName;
		public String skillName;
		/**
		 * Level number kept as a string and compared with "20" in time-trial mode.
		 */
		public String unlockedLevel;
	}

}
