/*
 * Robolectric tests of the home page after a family logs in: the subject cards, switching children
 * in the drawer, sharing the referral code, logging out with and without the server, and the
 * drawer's other items. Each test calls home(), which logs in and waits until three subject cards
 * are laid out, and openDrawer opens the drawer through the toolbar. Because the app works through
 * AsyncTask and main-looper messages, waits go through settle, which returns true only once no
 * AsyncTask thread is busy, the main looper has run and the condition holds. Results are checked
 * on screen, in StorageManager and in the backend's parent records.
 */
package com.evvalor.playablo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cyterix.decider.base.config.StorageManager;
import com.evvalor.playablo.activities.ActivityPaymentScreen;
import com.evvalor.playablo.activities.ActivitySubjectTopics;
import com.evvalor.playablo.activities.ActivityTopicsSkills;
import com.evvalor.playablo.activities.HomepageActivity;
import com.evvalor.playablo.activities.LoginActivity;
import com.evvalor.playablo.activities.ProfileSettingActivity;
import com.evvalor.playablo.activities.ShareAppActivity;
import com.evvalor.playablo.data.CommonData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends StandInTest {
    /** Lets frames pass until the app's background tasks have all answered and the condition holds. */
    private static void settle(BooleanSupplier condition) throws InterruptedException {
        StandIn.await(() -> {
            // The busy count is read before the looper runs, so work a finished task posts to the
            // main thread is delivered in this same poll before the condition is read.
            boolean quiet = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
            // Each poll advances the main looper by 100 ms, running posted messages and delayed
            // work due in that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return quiet && condition.getAsBoolean();
        });
    }

    /** The list's rows are laid out for its adapter's current items (count of them). */
    private static boolean shown(RecyclerView list, int count) {
        // Rows count as shown only when the adapter has exactly count items, as many child views
        // exist, no layout is pending and the first child is position 0, so rows left from before
        // a data change do not pass.
        return list.getAdapter() != null && list.getAdapter().getItemCount() == count && list.getChildCount() == count
                && !list.isLayoutRequested() && list.getChildViewHolder(list.getChildAt(0)).getAdapterPosition() == 0;
    }

    /** Logs in from the launcher as the family of two (Kavya, grade 3; Arjun, grade 6) and shows its home page. */
    private HomepageActivity home() throws Exception {
        // StandIn.next gives the home page started by the login; the first child's grade has three
        // subject cards.
        HomepageActivity home = (HomepageActivity) StandIn.next(StandIn.loginFromLauncher(backend, "9876500002"));
        settle(() -> shown(cards(home), 3));
        return home;
    }

    private static RecyclerView cards(Activity home) {
        return home.findViewById(R.id.subjectCards);
    }

    private static void openDrawer(Activity home) throws InterruptedException {
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_navigation_drawer_toogle, 0);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // the drawer slides in as frames are drawn (Robolectric draws none): its scroller runs on each frame
        settle(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(home.findViewById(R.id.navigation_drawer));
        });
    }

    @Test
    public void homeShowsTheChildAndItsGradesSubjects() throws Exception {
        HomepageActivity home = home();
        assertTrue(StandIn.visibleTexts(home).contains("Playing as Kavya"));

        // The first card opens the topics screen with the subject name, while the third opens the
        // skills screen with the skills as JSON.
        cards(home).getChildAt(0).performClick();
        Activity topics = StandIn.next(home);
        assertEquals(ActivitySubjectTopics.class, topics.getClass());
        assertEquals("Maths", topics.getIntent().getStringExtra(ActivitySubjectTopics.EXTRA_SUBJECT_NAME));

        cards(home).getChildAt(2).performClick();
        Activity skills = StandIn.next(home);
        assertEquals(ActivityTopicsSkills.class, skills.getClass());
        assertEquals("Communicative English", skills.getIntent().getStringExtra(ActivityTopicsSkills.EXTRA_SUBJECT_NAME));
        assertTrue(skills.getIntent().getStringExtra(ActivityTopicsSkills.EXTRA_SKILL_JSON).contains("Saying Hello"));
    }

    @Test
    public void drawerSwitchesToTheOtherChild() throws Exception {
        HomepageActivity home = home();
        openDrawer(home);
        RecyclerView children = home.findViewById(R.id.childList);
        // With two children, the drawer lists only the other one.
        settle(() -> shown(children, 1));
        assertEquals("Arjun", ((TextView) children.getChildAt(0).findViewById(R.id.tvChildName)).getText().toString());

        children.getChildAt(0).performClick();
        StorageManager storage = StorageManager.getInstance(home);
        // Waits until the switch has stored the other child's subjects and the three cards are
        // laid out again.
        settle(() -> storage.getSubjectIds().containsKey("Science") && shown(cards(home), 3));
        assertTrue(StandIn.visibleTexts(home).contains("Playing as Arjun"));
        String arjun = backend.childrenOfParent("9876500002").getJSONObject(1).getString("child_id");
        assertEquals(arjun, storage.getCurrentChildId());
        // Subject ids are replaced on a switch: a subject of the first child's grade is no longer
        // in the map.
        assertFalse(storage.getSubjectIds().containsKey("English"));

        cards(home).getChildAt(2).performClick();
        assertEquals("Science", StandIn.next(home).getIntent().getStringExtra(ActivitySubjectTopics.EXTRA_SUBJECT_NAME));
        // After switching, the drawer lists the first child instead.
        settle(() -> shown(children, 1));
        assertEquals("Kavya", ((TextView) children.getChildAt(0).findViewById(R.id.tvChildName)).getText().toString());
    }

    @Test
    public void shareShowsTheFamilysReferralCodeAndSharesTheSettingsText() throws Exception {
        HomepageActivity home = home();
        openDrawer(home);
        StandIn.click(home, R.id.shareLayout);
        Activity share = StandIn.next(home);
        assertEquals(ShareAppActivity.class, share.getClass());
        TextView code = share.findViewById(R.id.referralCode);
        // Waits until the referral code is filled in and the loading dialog is gone.
        settle(() -> code.length() > 0 && !ShadowDialog.getLatestDialog().isShowing());

        String referral = backend.parent("9876500002").getString("referral_code");
        assertEquals(referral, code.getText().toString());
        StandIn.click(share, R.id.share);
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does; its text
        // embeds the family's referral code.
        Intent sent = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Learn with ClassKlap! Use my code " + referral + " to get 15 days free: "
                + "https://play.google.com/store/apps/details?id=in.gosharp.playablo&hl=en", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void logoutEndsTheSessionAndOpensLogin() throws Exception {
        HomepageActivity home = home();
        assertTrue(backend.parent("9876500002").has("session_token"));
        openDrawer(home);
        StandIn.click(home, R.id.logoutLayout);
        // The test waits for some started activity before checking the server and local state.
        StandIn.await(() -> shadowOf(home).peekNextStartedActivity() != null);

        // The server drops the session token, and local storage marks the parent logged out with
        // an empty mobile number.
        assertFalse(backend.parent("9876500002").has("session_token"));
        StorageManager storage = StorageManager.getInstance(home);
        assertTrue(storage.isParentLogout());
        assertEquals("", storage.getParentMobileNumber());
        assertTrue(home.isFinishing());
        assertEquals(LoginActivity.class, StandIn.next(home).getClass());
    }

    @Test
    public void logoutWithoutTheServerKeepsTheParentSignedIn() throws Exception {
        HomepageActivity home = home();
        openDrawer(home);
        // With the backend stopped the logout request fails; settle(() -> true) only waits for
        // background work to end.
        backend.stop();
        StandIn.click(home, R.id.logoutLayout);
        settle(() -> true);

        assertFalse(StorageManager.getInstance(home).isParentLogout());
        assertEquals("9876500002", StorageManager.getInstance(home).getParentMobileNumber());
        assertFalse(home.isFinishing());
    }

    @Test
    public void otherDrawerItemsOpenTheirScreens() throws Exception {
        HomepageActivity home = home();
        openDrawer(home);
        StandIn.click(home, R.id.accountsettingsLayout);
        assertEquals(ProfileSettingActivity.class, StandIn.next(home).getClass());
        // A second of main-looper time passes before the next drawer tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StandIn.click(home, R.id.membershipLayout);
        // (PaymentsTest covers the payment screen: only where the item leads is checked here)
        assertEquals(ActivityPaymentScreen.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // calendar and timetable are for a child linked to a school (a UUID or a section): Kavya is not
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StandIn.click(home, R.id.calendarLayout);
        StandIn.click(home, R.id.timetableLayout);
        // Neither tap started an activity, so the queue is empty.
        assertNull(shadowOf(home).getNextStartedActivity());

        StandIn.click(home, R.id.rateusLayout);
        Dialog rate = ShadowDialog.getLatestDialog();
        // The dialog's star button opens the store page for the app's own package and closes the
        // dialog.
        rate.findViewById(R.id.ratestarbtn).performClick();
        assertEquals("market://details?id=" + home.getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());
        assertFalse(rate.isShowing());

        // refreshing a family the school platform doesn't know changes nothing
        StandIn.click(home, R.id.refresh);
        settle(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The family still has two children after the refresh.
        assertEquals(2, CommonData.getChildDetail(home).size());
        assertTrue(StandIn.visibleTexts(home).contains("Playing as Kavya"));
    }

    /** Refreshing the drawer with a session the server no longer knows takes the loader away again. */
    @Test
    public void refreshWithAnExpiredSessionHidesTheLoader() throws Exception {
        HomepageActivity home = home();
        openDrawer(home);
        // Replacing the stored token means the server does not know the session on refresh.
        StorageManager.getInstance(home).setToken("expired");
        StandIn.click(home, R.id.refresh);
        // The loading dialog must still be dismissed, and the children are kept.
        settle(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, CommonData.getChildDetail(home).size());
    }
}
