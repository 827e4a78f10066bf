/*
 * Builds explicit intents for the app's screens, puts each screen's extras in under that screen's
 * keys, and starts the screen. The class keeps no state and its private constructor leaves only
 * static calls. Most launchers go through start(), which adds FLAG_ACTIVITY_NEW_TASK when the
 * caller is not an Activity. startClearingTask can also make the screen the root of a fresh task.
 * The city and school pickers instead use startActivityForResult, so their answer returns to the
 * calling activity. launchSpokenQuiz reads the subject's type from StorageManager to choose
 * between the regular quiz screen and the spoken quiz screen.
 */
package com.evvalor.playablo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cyterix.decider.base.config.StorageManager;
import com.evvalor.playablo.activities.ActivityCitySchoolList;
import com.evvalor.playablo.activities.ActivityEditProfileParent;
import com.evvalor.playablo.activities.ActivityInfoDialog;
import com.evvalor.playablo.activities.ActivityLoginParent;
import com.evvalor.playablo.activities.ActivityLoginScreen;
import com.evvalor.playablo.activities.ActivityMessageDialog;
import com.evvalor.playablo.activities.ActivityPaymentScreen;
import com.evvalor.playablo.activities.ActivityPrepaidUserSetup;
import com.evvalor.playablo.activities.ActivityProfileSettings;
import com.evvalor.playablo.activities.ActivityProfileSetup2;
import com.evvalor.playablo.activities.ActivityQuizPlay;
import com.evvalor.playablo.activities.ActivityQuizReview;
import com.evvalor.playablo.activities.ActivityResult;
import com.evvalor.playablo.activities.ActivitySubjectTopics;
import com.evvalor.playablo.activities.ActivityTopicsSkills;
import com.evvalor.playablo.activities.ActivityUserId;
import com.evvalor.playablo.activities.ActivityVideoList;
import com.evvalor.playablo.activities.CalendarActivity;
import com.evvalor.playablo.activities.ChildSignUpActivity;
import com.evvalor.playablo.activities.ChooseModeActivity;
import com.evvalor.playablo.activities.HomepageActivity;
import com.evvalor.playablo.activities.LeaderboardActivity;
import com.evvalor.playablo.activities.LoginActivity;
import com.evvalor.playablo.activities.LogsActivity;
import com.evvalor.playablo.activities.NotificationActivity;
import com.evvalor.playablo.activities.ProfileSettingActivity;
import com.evvalor.playablo.activities.ReportActivity;
import com.evvalor.playablo.activities.SchoolFeedActivity;
import com.evvalor.playablo.activities.SchoolSubscription;
import com.evvalor.playablo.activities.ShareAppActivity;
import com.evvalor.playablo.activities.SignUpActivity;
import com.evvalor.playablo.activities.SkillLevelScrollActivity;
import com.evvalor.playablo.activities.TimetableActivity;
import com.evvalor.playablo.activities.YoutubeWebActivity;
import com.evvalor.playablo.carnegie.quiz.QuizPlayCarnegieActivity;
import com.evvalor.playablo.carnegie.quiz.ReviewCarnegieActivity;
import com.evvalor.playablo.data.AchievementData;

import org.json.JSONObject;

/** Opens the app's screens, each with the extras its activity reads. */
public class ActivityInvoker {

    /**
     * Private, so the class is used only through its static launchers.
     */
    private ActivityInvoker() {
    }

    /**
     * Every launcher that does not need a result ends here, so flag handling for all of them is
     * decided in one place.
     */
    private static void start(Context context, Intent intent) {
        // An application or service context has no task of its own, and Android refuses
        // startActivity from such a context unless FLAG_ACTIVITY_NEW_TASK is set. A caller that is
        // an Activity keeps the new screen in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Shortcut for screens that need no extras.
     */
    private static void start(Context context, Class<?> activity) {
        start(context, new Intent(context, activity));
    }

    /** Starts the activity as the only one of a new task (nothing of the app stays below it). */
    private static void startClearingTask(Context context, Intent intent, boolean clearTask) {
        // When false, the intent is passed on unchanged and this behaves like start(). When true,
        // CLEAR_TASK is paired with NEW_TASK because Android applies CLEAR_TASK only together with
        // NEW_TASK.
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        start(context, intent);
    }

    // region: sign-in and sign-up

    public static void launchLogin(Context context, boolean clearTask) {
        // With clearTask true, back on the login screen leaves the task instead of returning to
        // the screens opened before it.
        startClearingTask(context, new Intent(context, LoginActivity.class), clearTask);
    }

    public static void launchParentLogin(Context context, boolean fromSignUp) {
        Intent intent = new Intent(context, ActivityLoginParent.class);
        // The key is a literal string rather than a constant of the target screen.
        intent.putExtra("FROM_SIGN_UP", fromSignUp);
        start(context, intent);
    }

    public static void launchSignUp(Context context) {
        start(context, SignUpActivity.class);
    }

    public static void launchChildSignUp(Context context) {
        start(context, ChildSignUpActivity.class);
    }

    /** Without an e-mail id asks for it first; with one goes straight to its PIN. */
    public static void launchSocialEmail(Context context, String emailId) {
        // Only null takes the e-mail prompt. An empty string still goes to the PIN screen, with ""
        // as its EMAIL extra.
        if (emailId == null) {
            start(context, ActivityUserId.class);
        } else {
            Intent intent = new Intent(context, ActivityLoginScreen.class);
            intent.putExtra(ActivityLoginScreen.EMAIL, emailId);
            start(context, intent);
        }
    }

    /** A parent signed in through Facebook/Google has no PIN of the app yet: he sets it on his profile. */
    public static void launchSocialPasscodeReset(Context context, String emailId, String parentId) {
        start(context, ActivityEditProfileParent.class);
    }

    /**
     * Short form that puts only the e-mail. The other overload also fills name, phone, PIN and the
     * calling screen's name.
     */
    public static void launchActivityProfileSetup2(Context context, String emailId) {
        Intent intent = new Intent(context, ActivityProfileSetup2.class);
        intent.putExtra(ActivityProfileSetup2.EMAIL, emailId);
        start(context, intent);
    }

    public static void launchActivityProfileSetup2(Context context, String name, String emailId, String mobileNo,
                                                   String pin, String screenName) {
        Intent intent = new Intent(context, ActivityProfileSetup2.class);
        intent.putExtra(ActivityProfileSetup2.NAME, name);
        intent.putExtra(ActivityProfileSetup2.EMAIL, emailId);
        intent.putExtra(ActivityProfileSetup2.PHONE, mobileNo);
        intent.putExtra(ActivityProfileSetup2.PIN, pin);
        // Same literal "screenName" key as launchChildProfileSettings uses for
        // ActivityProfileSettings.
        intent.putExtra("screenName", screenName);
        start(context, intent);
    }

    /** A prepaid (voucher) user signs in with the temporary user id he was given. */
    public static void launchActivityPrepaidUserSetup(Context context, String tempUserId) {
        Intent intent = new Intent(context, ActivityPrepaidUserSetup.class);
        // Literal key "tempUserId".
        intent.putExtra("tempUserId", tempUserId);
        start(context, intent);
    }

    // endregion
    // region: profiles

    /** The parent's account settings: his children, and through them their grade, city and school. */
    public static void launchEditProfileParent(Context context) {
        start(context, ProfileSettingActivity.class);
    }

    /**
     * Both child-settings launchers put the child under EXTRA_EDIT_CHILD_ID. This one adds the
     * caller's screen name; the next adds the child's number instead.
     */
    public static void launchChildProfileSettings(Context context, String childId, String screenName) {
        Intent intent = new Intent(context, ActivityProfileSettings.class);
        intent.putExtra(ActivityProfileSettings.EXTRA_EDIT_CHILD_ID, childId);
        intent.putExtra("screenName", screenName);
        start(context, intent);
    }

    public static void launchChildProfileSettingsWithChildNumber(Context context, String childId, int childNumber) {
        Intent intent = new Intent(context, ActivityProfileSettings.class);
        intent.putExtra(ActivityProfileSettings.EXTRA_EDIT_CHILD_ID, childId);
        intent.putExtra(ActivityProfileSettings.EXTRA_EDIT_CHILD_NUMBER, childNumber);
        start(context, intent);
    }

    /** Picks a city (cityId -1) or a school of the city; the result ("id", "name") comes to onActivityResult. */
    public static void launchCitySchoolList(Activity activity, int cityId, int requestCode, int boardId) {
        // Takes an Activity rather than a Context because startActivityForResult needs one. The
        // picker's answer reaches that activity's onActivityResult under requestCode.
        activity.startActivityForResult(citySchoolIntent(activity, cityId, boardId), requestCode);
    }

    /**
     * Same picker as the other overload, plus the child's number so the answer can be tied to one
     * child.
     */
    public static void launchCitySchoolList(Activity activity, int cityId, int requestCode, int boardId, int childNumber) {
        Intent intent = citySchoolIntent(activity, cityId, boardId);
        intent.putExtra(ActivityCitySchoolList.EXTRA_CHILD_NUMBER, childNumber);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Shared by both picker overloads, so city and board always go under the same two keys.
     */
    private static Intent citySchoolIntent(Activity activity, int cityId, int boardId) {
        Intent intent = new Intent(activity, ActivityCitySchoolList.class);
        intent.putExtra(ActivityCitySchoolList.EXTRA_CITY_ID, cityId);
        intent.putExtra(ActivityCitySchoolList.EXTRA_BOARD_ID, boardId);
        return intent;
    }

    // endregion
    // region: home and its screens

    public static void launchHomepage(Context context) {
        // Same screen as launchLeaderBoard, but never clears the task.
        start(context, HomepageActivity.class);
    }

    /** The child's home page, where a signed-in child starts. */
    public static void launchLeaderBoard(Context context) {
        // Plain start: the home page is added on top of the current stack.
        launchLeaderBoard(context, false);
    }

    public static void launchLeaderBoard(Context context, boolean clearTask) {
        // With clearTask true, the home page becomes the only screen of a new task. The payment
        // screen uses this when it was opened from a link.
        startClearingTask(context, new Intent(context, HomepageActivity.class), clearTask);
    }

    /** The leaderboard and achievements. */
    public static void launchLeaderBoardAchievement(Context context) {
        start(context, LeaderboardActivity.class);
    }

    public static void launchLogs(Context context) {
        start(context, LogsActivity.class);
    }

    public static void launchReports(Context context) {
        start(context, ReportActivity.class);
    }

    public static void launchSchoolFeed(Context context) {
        start(context, SchoolFeedActivity.class);
    }

    public static void launchSchoolSubscription(Context context) {
        start(context, SchoolSubscription.class);
    }

    public static void launchShareApp(Context context) {
        start(context, ShareAppActivity.class);
    }

    public static void launchCalendar(Context context) {
        start(context, CalendarActivity.class);
    }

    public static void launchTimetable(Context context) {
        start(context, TimetableActivity.class);
    }

    public static void launchMembershipDetails(Context context) {
        start(context, ActivityPaymentScreen.class);
    }

    /** The child's notifications (NotificationActivity) or offers (ActivityOfferScreen), from the icon at that left position. */
    public static void launchNotifications(Context context, Class<? extends Activity> screen, String childId, int iconLeft) {
        // The caller chooses the class. Whichever class it is, the child id and the icon position
        // go under NotificationActivity's keys.
        Intent intent = new Intent(context, screen);
        intent.putExtra(NotificationActivity.EXTRA_CHILD_ID, childId);
        intent.putExtra(NotificationActivity.EXTRA_NOTIFICATION_ICON_LEFT, iconLeft);
        start(context, intent);
    }

    public static void launchMessageDialog(Context context, String message) {
        // Dialogs are activities here. From a non-Activity context they open in a new task through
        // start().
        Intent intent = new Intent(context, ActivityMessageDialog.class);
        intent.putExtra(ActivityMessageDialog.EXTRA_MSG_TO_SHOW, message);
        start(context, intent);
    }

    public static void showInfoDialog(Context context, String title, String content, String url) {
        Intent intent = new Intent(context, ActivityInfoDialog.class);
        intent.putExtra(ActivityInfoDialog.EXTRA_TITLE, title);
        intent.putExtra(ActivityInfoDialog.EXTRA_CONTENT, content);
        intent.putExtra(ActivityInfoDialog.EXTRA_URL, url);
        start(context, intent);
    }

    // endregion
    // region: subjects, topics, skills and levels

    public static void launchSubjectTopicsActivity(Context context, String subjectName, String subjectType,
                                                   String topicJson, int subjectId, int unlockLevel, int price,
                                                   int remainingDays) {
        // Subject id and unlock level go under the literal keys "extra.category.id" and
        // "level.unlock.level". The same "extra.category.id" key carries the category id in the
        // skill, mode and level intents below.
        Intent intent = new Intent(context, ActivitySubjectTopics.class);
        intent.putExtra(ActivitySubjectTopics.EXTRA_SUBJECT_NAME, subjectName);
        intent.putExtra(ActivitySubjectTopics.EXTRA_SUBJECT_TYPE, subjectType);
        intent.putExtra(ActivitySubjectTopics.EXTRA_TOPIC_JSON, topicJson);
        intent.putExtra("extra.category.id", subjectId);
        intent.putExtra("level.unlock.level", unlockLevel);
        intent.putExtra(ActivitySubjectTopics.EXTRA_SUBJECT_PRICE, price);
        intent.putExtra(ActivitySubjectTopics.EXTRA_REMAINING_DAYS, remainingDays);
        start(context, intent);
    }

    /**
     * The skills of a topic (or of a subject without topics). isDeepLink: opened from a link or right
     * after signing in, so back leads home; nothing reads the last flag.
     */
    public static void launchSkillsActivity(Context context, String subjectName, String subjectType, String topicName,
                                            String skillsJson, int categoryId, int unlockLevel, int remainingDays,
                                            int price, boolean isDeepLink, boolean fromSignIn) {
        // The subject type goes under the literal "topics.subject.type", the same key
        // launchTimerActivity uses.
        Intent intent = new Intent(context, ActivityTopicsSkills.class);
        intent.putExtra(ActivityTopicsSkills.EXTRA_SUBJECT_NAME, subjectName);
        intent.putExtra("topics.subject.type", subjectType);
        intent.putExtra(ActivityTopicsSkills.EXTRA_TOPIC_NAME, topicName);
        intent.putExtra(ActivityTopicsSkills.EXTRA_SKILL_JSON, skillsJson);
        intent.putExtra("extra.category.id", categoryId);
        intent.putExtra(ActivityTopicsSkills.EXTRA_TOPIC_REMAINING_DAYS, remainingDays);
        intent.putExtra(ActivityTopicsSkills.EXTRA_TOPIC_PRICE, price);
        intent.putExtra("isDeepLink", isDeepLink);
        start(context, intent);
    }

    /** The Learning Vault of a skill and the choice of practice or time trial. */
    public static void launchTimerActivity(Context context, String subjectName, String subjectType, String categoryCode,
                                           int categoryId, int unlockLevel, String topicName, String skillName,
                                           boolean startQuizPlay, String tip) {
        // ChooseModeActivity gets its extras under keys defined on SkillLevelScrollActivity and
        // ActivityTopicsSkills, plus literal keys for the type, the code and the id. startQuizPlay
        // and the tip travel along as well.
        Intent intent = new Intent(context, ChooseModeActivity.class);
        intent.putExtra(SkillLevelScrollActivity.EXTRA_SUBJECT_NAME, subjectName);
        intent.putExtra("topics.subject.type", subjectType);
        intent.putExtra("extra.category.code", categoryCode);
        intent.putExtra("extra.category.id", categoryId);
        intent.putExtra(SkillLevelScrollActivity.EXTRA_UNLOCK_LEVEL, unlockLevel);
        intent.putExtra(ActivityTopicsSkills.EXTRA_TOPIC_NAME, topicName);
        intent.putExtra(ActivityTopicsSkills.EXTRA_SKILL_NAME, skillName);
        intent.putExtra(SkillLevelScrollActivity.EXTRA_START_QUIZ_PLAY, startQuizPlay);
        intent.putExtra(ActivityTopicsSkills.EXTRA_TIP, tip);
        start(context, intent);
    }

    /** The level mountain of a skill (regular subjects); the category id is the skill's id. */
    public static void launchLevelActivity(Context context, String subjectName, String categoryCode, int categoryId,
                                           int unlockLevel, String topicName, String skillName, boolean startQuizPlay,
                                           int skillLevel) {
        // Passes categoryId a second time as the skill id. For example, categoryId 12 puts 12
        // under both extra.category.id and EXTRA_SKILL_ID.
        start(context, levelIntent(context, subjectName, categoryCode, categoryId, unlockLevel, topicName,
                skillName, startQuizPlay, categoryId));
    }

    /** The level mountain of a spoken-English skill. */
    public static void launchCommunicativeMountain(Context context, String subjectName, String categoryCode,
                                                   int categoryId, int unlockLevel, String topicName, String skillName,
                                                   boolean startQuizPlay, int skillId) {
        // Passes the skill id separately. For example, categoryId 12 and skillId 7 give
        // extra.category.id 12 and EXTRA_SKILL_ID 7.
        start(context, levelIntent(context, subjectName, categoryCode, categoryId, unlockLevel, topicName,
                skillName, startQuizPlay, skillId));
    }

    /**
     * Shared by both mountain launchers, so they differ only in the value written under
     * EXTRA_SKILL_ID.
     */
    private static Intent levelIntent(Context context, String subjectName, String categoryCode, int categoryId,
                                      int unlockLevel, String topicName, String skillName, boolean startQuizPlay,
                                      int skillId) {
        Intent intent = new Intent(context, SkillLevelScrollActivity.class);
        intent.putExtra(SkillLevelScrollActivity.EXTRA_SUBJECT_NAME, subjectName);
        intent.putExtra("extra.category.code", categoryCode);
        intent.putExtra("extra.category.id", categoryId);
        intent.putExtra(SkillLevelScrollActivity.EXTRA_UNLOCK_LEVEL, unlockLevel);
        intent.putExtra(ActivityTopicsSkills.EXTRA_TOPIC_NAME, topicName);
        intent.putExtra(ActivityTopicsSkills.EXTRA_SKILL_NAME, skillName);
        intent.putExtra(SkillLevelScrollActivity.EXTRA_START_QUIZ_PLAY, startQuizPlay);
        intent.putExtra(SkillLevelScrollActivity.EXTRA_SKILL_ID, skillId);
        return intent;
    }

    /**
     * Plays a level's quiz: the spoken quiz (Carnegie) for spoken-English ("SE") subjects, the regular
     * quiz for the others ("NE").
     */
    public static void launchSpokenQuiz(Context context, String categoryCode, int categoryId, int levelNo,
                                        String subjectName, String topicName, String skillName, int levels,
                                        int levelClick, int subjectId, String levelName) {
        // The subject's type is looked up by subject name in StorageManager, not passed in by the
        // caller.
        String subjectType = StorageManager.getInstance(context).getSubjectTypeFromMap(subjectName);
        Intent intent;
        // Only "NE", in any letter case, picks the regular quiz. "SE", any other value, or a null
        // type (the comparison is called on the literal, so null is allowed) all pick the spoken
        // quiz. For example, "ne" opens ActivityQuizPlay and null opens QuizPlayCarnegieActivity.
        if ("NE".equalsIgnoreCase(subjectType)) {
            intent = new Intent(context, ActivityQuizPlay.class);
            intent.putExtra(ActivityQuizPlay.EXTRA_CATEGORY_CODE, categoryCode);
            intent.putExtra(ActivityQuizPlay.EXTRA_CATEGORY_ID, categoryId);
            intent.putExtra(ActivityQuizPlay.EXTRA_LEVEL_NO, levelNo);
        } else {
            // The spoken quiz also receives the level's name, the number of levels and the level
            // that was clicked. The regular quiz gets none of these.
            intent = new Intent(context, QuizPlayCarnegieActivity.class);
            intent.putExtra(QuizPlayCarnegieActivity.EXTRA_CATEGORY_CODE, categoryCode);
            intent.putExtra(QuizPlayCarnegieActivity.EXTRA_CATEGORY_ID, categoryId);
            intent.putExtra(QuizPlayCarnegieActivity.EXTRA_LEVEL_NO, levelNo);
            intent.putExtra(QuizPlayCarnegieActivity.EXTRA_LEVEL_NAME, levelName);
            intent.putExtra(ActivityTopicsSkills.NUMBER_OF_LEVELS, levels);
            intent.putExtra(ActivityTopicsSkills.LEVEL_CLICK, levelClick);
        }
        // Both quiz screens read subject, topic and skill under the same keys.
        intent.putExtra(SkillLevelScrollActivity.EXTRA_SUBJECT_NAME, subjectName);
        intent.putExtra(ActivityTopicsSkills.EXTRA_TOPIC_NAME, topicName);
        intent.putExtra(ActivityTopicsSkills.EXTRA_SKILL_NAME, skillName);
        start(context, intent);
    }

    public static void launchResult(Context context, int correctAnswers, int wrongAnswers, int scoredMark, int totalMark,
                                    int secondAttempts, boolean isLevelUnlocked,
                                    ActivityResult.QuizPlayExtraData quizPlayData, AchievementData achievementData,
                                    JSONObject resultJson, int levelNumber) {
        Intent intent = new Intent(context, ActivityResult.class);
        intent.putExtra(ActivityResult.EXTRA_CORRECT_ANSWERS, correctAnswers);
        intent.putExtra(ActivityResult.EXTRA_WRONG_ANSWERS, wrongAnswers);
        intent.putExtra(ActivityResult.EXTRA_SCORED_MARK, scoredMark);
        intent.putExtra(ActivityResult.EXTRA_TOTAL_MARK, totalMark);
        intent.putExtra(ActivityResult.EXTRA_SECOND_ATTEMPT, secondAttempts);
        intent.putExtra(ActivityResult.EXTRA_IS_LEVEL_UNLOCKED, isLevelUnlocked);
        intent.putExtra(ActivityResult.EXTRA_QUIZ_PLAY_DATA, quizPlayData);
        intent.putExtra(ActivityResult.EXTRA_ACHIEVEMENT_DATA, achievementData);
        // JSONObject cannot travel as an extra, so it is sent as its string form. A null result
        // stays null.
        intent.putExtra(ActivityResult.EXTRA_RESULT_JSON_RESPONSE, resultJson != null ? resultJson.toString() : null);
        intent.putExtra(ActivityResult.EXTRA_LEVEL_NUMBER, levelNumber);
        start(context, intent);
    }

    public static void launchQuizReview(Context context, String childId, int quizId, String quizMode, String subjectName) {
        Intent intent = new Intent(context, ActivityQuizReview.class);
        intent.putExtra(ActivityQuizReview.EXTRA_SELECTED_QUIZ_ID, quizId);
        intent.putExtra(ActivityQuizReview.EXTRA_STR_QUIZ_MODE, quizMode);
        intent.putExtra(ActivityQuizReview.EXTRA_SUBJECT_NAME, subjectName);
        start(context, intent);
    }

    /**
     * Review screen for spoken quizzes. The regular review above also carries the subject name.
     */
    public static void launchCarnegieQuizReview(Context context, int quizId, String quizMode) {
        Intent intent = new Intent(context, ReviewCarnegieActivity.class);
        intent.putExtra(ReviewCarnegieActivity.EXTRA_SELECTED_QUIZ_ID, quizId);
        intent.putExtra(ReviewCarnegieActivity.EXTRA_STR_QUIZ_MODE, quizMode);
        start(context, intent);
    }

    // endregion
    // region: videos

    public static void launchVideoList(Context context, int skillId, String skillName) {
        Intent intent = new Intent(context, ActivityVideoList.class);
        intent.putExtra(ActivityVideoList.EXTRA_SKILL_ID, skillId);
        intent.putExtra(ActivityVideoList.EXTRA_SKILL_NAME, skillName);
        start(context, intent);
    }

    /** Plays a YouTube video by its id in the web player (the app's other video links use the same embed form). */
    public static void launchVideoActivity(Context context, String videoId) {
        Intent intent = new Intent(context, YoutubeWebActivity.class);
        intent.putExtra(YoutubeWebActivity.EXTRA_YOUTUBE_URL, "https://www.youtube.com/embed/" + videoId + "?autoplay=1");
        start(context, intent);
    }

    // endregion
}
