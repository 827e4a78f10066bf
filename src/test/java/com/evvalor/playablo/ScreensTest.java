/*
 * Checks that each ActivityInvoker launch call starts the activity class it is paired with, and
 * that the started screen shows something. The test logs in once and keeps the home page as the
 * starting activity for every call. It runs each call in list order and peeks at the intent the
 * call started to check its class. It then creates that activity with StandIn.next, which consumes
 * the intent so the next call's intent comes up next. Last it checks that the screen's content
 * view has children or that a new dialog was shown.
 */
package com.evvalor.playablo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.evvalor.playablo.activities.ActivityCitySchoolList;
import com.evvalor.playablo.activities.ActivityEditProfileParent;
import com.evvalor.playablo.activities.ActivityInfoDialog;
import com.evvalor.playablo.activities.ActivityLoginParent;
import com.evvalor.playablo.activities.ActivityLoginScreen;
import com.evvalor.playablo.activities.ActivityMessageDialog;
import com.evvalor.playablo.activities.ActivityOfferScreen;
import com.evvalor.playablo.activities.ActivityPaymentScreen;
import com.evvalor.playablo.activities.ActivityPrepaidUserSetup;
import com.evvalor.playablo.activities.ActivityProfileSettings;
import com.evvalor.playablo.activities.ActivityProfileSetup2;
import com.evvalor.playablo.activities.ActivityQuizReview;
import com.evvalor.playablo.activities.ActivityUserId;
import com.evvalor.playablo.activities.ActivityVideoList;
import com.evvalor.playablo.activities.CalendarActivity;
import com.evvalor.playablo.activities.ChildSignUpActivity;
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
import com.evvalor.playablo.activities.TimetableActivity;
import com.evvalor.playablo.activities.YoutubeWebActivity;
import com.evvalor.playablo.carnegie.quiz.ReviewCarnegieActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Map;

/**
 * Every screen that ActivityInvoker opens comes up on its layout, opened from the logged-in home page (the
 * subject, topic, skill, level and quiz screens open in LearnTest and QuizTest, from the home page's own taps).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends StandInTest {
    /**
     * Pairs are tried in list order. A failed class check names both class names, and a failed
     * layout check names the screen's simple name.
     */
    @Test
    public void everyScreenOpensOnItsLayout() throws Exception {
        // loginFromLauncher returns the launcher activity, and next builds the screen it opened,
        // which is the logged-in home page used to launch every screen below.
        Activity home = StandIn.next(StandIn.loginFromLauncher(backend, "9876500002"));
        // Takes the parent's first child. getJSONObject(0) throws if the backend holds no child
        // for this number.
        String childId = backend.childrenOfParent("9876500002").getJSONObject(0).getString("child_id");
        // Uses the first recorded submission to supply quiz_id, mode and subject_name for the two
        // review screens. If a key is missing, optInt gives 0 and optString gives an empty string.
        JSONObject played = backend.submissions().get(0);
        // A list of entries rather than a map, because some classes appear more than once:
        // ActivityProfileSetup2, ActivityProfileSettings and ActivityCitySchoolList twice each,
        // and HomepageActivity three times, each reached through a different launch method.
        List<Map.Entry<Class<?>, Runnable>> screens = List.of(
                screen(LoginActivity.class, () -> ActivityInvoker.launchLogin(home, false)),
                screen(ActivityLoginParent.class, () -> ActivityInvoker.launchParentLogin(home, false)),
                screen(SignUpActivity.class, () -> ActivityInvoker.launchSignUp(home)),
                screen(ChildSignUpActivity.class, () -> ActivityInvoker.launchChildSignUp(home)),
                screen(ActivityUserId.class, () -> ActivityInvoker.launchSocialEmail(home, null)),
                screen(ActivityLoginScreen.class, () -> ActivityInvoker.launchSocialEmail(home, "anil@mail.example")),
                screen(ActivityEditProfileParent.class, () -> ActivityInvoker.launchSocialPasscodeReset(home, "anil@mail.example", "")),
                screen(ActivityProfileSetup2.class, () -> ActivityInvoker.launchActivityProfileSetup2(home, "new@mail.example")),
                screen(ActivityProfileSetup2.class, () -> ActivityInvoker.launchActivityProfileSetup2(home, "New", "new@mail.example", "9876500099", "1357", "SignUp")),
                screen(ActivityPrepaidUserSetup.class, () -> ActivityInvoker.launchActivityPrepaidUserSetup(home, "voucher1@mail.example")),
                screen(ProfileSettingActivity.class, () -> ActivityInvoker.launchEditProfileParent(home)),
                screen(ActivityProfileSettings.class, () -> ActivityInvoker.launchChildProfileSettings(home, childId, "Home")),
                screen(ActivityProfileSettings.class, () -> ActivityInvoker.launchChildProfileSettingsWithChildNumber(home, childId, 1)),
                screen(ActivityCitySchoolList.class, () -> ActivityInvoker.launchCitySchoolList(home, -1, 1, 4)),
                screen(ActivityCitySchoolList.class, () -> ActivityInvoker.launchCitySchoolList(home, 1, 2, 4, 1)),
                screen(HomepageActivity.class, () -> ActivityInvoker.launchHomepage(home)),
                screen(HomepageActivity.class, () -> ActivityInvoker.launchLeaderBoard(home)),
                screen(HomepageActivity.class, () -> ActivityInvoker.launchLeaderBoard(home, true)),
                screen(LeaderboardActivity.class, () -> ActivityInvoker.launchLeaderBoardAchievement(home)),
                screen(LogsActivity.class, () -> ActivityInvoker.launchLogs(home)),
                screen(ReportActivity.class, () -> ActivityInvoker.launchReports(home)),
                screen(SchoolFeedActivity.class, () -> ActivityInvoker.launchSchoolFeed(home)),
                screen(SchoolSubscription.class, () -> ActivityInvoker.launchSchoolSubscription(home)),
                screen(ShareAppActivity.class, () -> ActivityInvoker.launchShareApp(home)),
                screen(CalendarActivity.class, () -> ActivityInvoker.launchCalendar(home)),
                screen(TimetableActivity.class, () -> ActivityInvoker.launchTimetable(home)),
                screen(ActivityPaymentScreen.class, () -> ActivityInvoker.launchMembershipDetails(home)),
                screen(NotificationActivity.class, () -> ActivityInvoker.launchNotifications(home, NotificationActivity.class, childId, 0)),
                screen(ActivityOfferScreen.class, () -> ActivityInvoker.launchNotifications(home, ActivityOfferScreen.class, childId, 0)),
                screen(ActivityMessageDialog.class, () -> ActivityInvoker.launchMessageDialog(home, "Hello")),
                screen(ActivityInfoDialog.class, () -> ActivityInvoker.showInfoDialog(home, "Info", "", "file:///android_asset/info_html/info_subject_report")),
                screen(ActivityQuizReview.class, () -> ActivityInvoker.launchQuizReview(home, childId, played.optInt("quiz_id"), played.optString("mode"), played.optString("subject_name"))),
                screen(ReviewCarnegieActivity.class, () -> ActivityInvoker.launchCarnegieQuizReview(home, played.optInt("quiz_id"), played.optString("mode"))),
                screen(ActivityVideoList.class, () -> ActivityInvoker.launchVideoList(home, 10111, "Addition")),
                screen(YoutubeWebActivity.class, () -> ActivityInvoker.launchVideoActivity(home, "aDd1nG0001")));
        // Every launch comes from the same home activity, so each started intent must be taken off
        // its queue before the next call runs.
        for (Map.Entry<Class<?>, Runnable> screen : screens) {
            screen.getValue().run();
            // Peeks at the intent without removing it, so that next() below can still build the
            // activity from it.
            Intent started = shadowOf(home).peekNextStartedActivity();
            // A launcher that starts nothing leaves started null, and the test then fails here
            // with a NullPointerException.
            assertEquals(screen.getKey().getName(), started.getComponent().getClassName());
            // ShadowDialog's list of shown dialogs keeps growing over the loop. Counting it before
            // the screen is created means only a dialog that this screen shows can raise the
            // count.
            int dialogs = ShadowDialog.getShownDialogs().size();
            // next() takes the intent off the queue and builds the activity with setup(), which
            // runs it up to resumed.
            Activity opened = StandIn.next(home);
            // With a condition that is already true, await still idles the main looper once, so
            // work the new screen posted runs before the check.
            StandIn.await(() -> true);
            // its layout, or the dialog that the screen is (ActivityMessageDialog)
            assertTrue(screen.getKey().getSimpleName(), ((ViewGroup) opened.findViewById(android.R.id.content)).getChildCount() > 0
                    || ShadowDialog.getShownDialogs().size() > dialogs);
        }
    }

    /**
     * Wraps the expected class and its launch call as one list element, so the list can hold the
     * same class more than once.
     */
    private static Map.Entry<Class<?>, Runnable> screen(Class<?> activity, Runnable call) {
        return new SimpleEntry<>(activity, call);
    }
}
