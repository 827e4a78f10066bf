/*
 * Robolectric tests that walk the learning screens: login, a subject card, a topic, a skill, and
 * then the skill's vault of tips, videos, audio and documents. They also cover the level mountain,
 * the video list and deep links. The helpers chain: subject() taps a home card, skills() picks a
 * topic, and tapSkill() opens a skill. opened() and mountain() wait for the started activity
 * before StandIn.next takes it. Most taps start asynchronous loads, so each check first waits with
 * StandIn.until or by idling the main looper. Expected texts, URLs and ids come from the backend's
 * seed data.
 */
package com.evvalor.playablo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cyterix.decider.base.config.StorageManager;
import com.evvalor.playablo.activities.ActivityDeeplinking;
import com.evvalor.playablo.activities.ActivityQuizPlay;
import com.evvalor.playablo.activities.ActivitySubjectTopics;
import com.evvalor.playablo.activities.ActivityTopicsSkills;
import com.evvalor.playablo.activities.ActivityVideoList;
import com.evvalor.playablo.activities.ChooseModeActivity;
import com.evvalor.playablo.activities.HomepageActivity;
import com.evvalor.playablo.activities.MobileLoginActivity;
import com.evvalor.playablo.activities.ReportActivity;
import com.evvalor.playablo.activities.SkillLevelScrollActivity;
import com.evvalor.playablo.activities.StreamAudioActivity;
import com.evvalor.playablo.activities.StreamVideoActivity;
import com.evvalor.playablo.activities.YoutubeWebActivity;
import com.evvalor.playablo.carnegie.quiz.QuizPlayCarnegieActivity;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.workmanager.PrePostStatusWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LearnTest extends StandInTest {
    /** Taps item i of a list once it is laid out, as a user taps a card. */
    private static void tapItem(ViewGroup list, int i) throws InterruptedException {
        // Waits for at least i + 1 children. For a RecyclerView, child i must also be bound to
        // adapter position i, since a shifted child at that index would open a different item.
        StandIn.until(() -> list.getChildCount() > i && (!(list instanceof RecyclerView)
                || ((RecyclerView) list).getChildAdapterPosition(list.getChildAt(i)) == i));
        // performClick runs the listener at once. Idling then runs what it posted, such as an
        // activity start.
        list.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the activity opened, once it did. */
    private static Activity opened(Activity from) throws InterruptedException {
        // Some taps start their screen only after a load finishes, so next() alone could find
        // nothing.
        StandIn.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return StandIn.next(from);
    }

    /** Logs in as Kavya's family and taps a subject card (0 Maths, 2 Communicative English). */
    private Activity subject(int card) throws Exception {
        Activity home = StandIn.next(StandIn.loginFromLauncher(backend, "9876500002"));
        RecyclerView cards = home.findViewById(R.id.subjectCards);
        // Cards bind only after the subject list loads, so tapping earlier would find no child.
        StandIn.until(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() > 0);
        tapItem(cards, card);
        return StandIn.next(home);
    }

    /** Home → Maths → the topic at that position: its skills. */
    private Activity skills(int topic) throws Exception {
        Activity topics = subject(0);
        // Card 0 must lead to the topic list, whose grid the next tap uses.
        assertEquals(ActivitySubjectTopics.class, topics.getClass());
        tapItem(topics.findViewById(R.id.gvTopics), topic);
        return StandIn.next(topics);
    }

    private static Activity tapSkill(Activity skills, int skill) throws InterruptedException {
        tapItem(skills.findViewById(R.id.gvTopics), skill);
        return opened(skills);
    }

    /** Taps a vault tab (again while the vault loads) until its list shows items. */
    private static RecyclerView tab(Activity vault, int tab, int list) throws InterruptedException {
        // Allows up to 20 taps, each followed by up to ten 100 ms idle steps, about 20 seconds of
        // looper time in all. A tap made while the vault is still loading may show nothing, so the
        // tab is tapped again.
        for (int tap = 0; tap < 20; tap++) {
            StandIn.click(vault, tab);
            for (int frame = 0; frame < 10; frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // The list is looked up on each step because it may be inflated or replaced after
                // the tap.
                RecyclerView items = vault.findViewById(list);
                if (items != null && items.getChildCount() > 0) {
                    return items;
                }
            }
        }
        // Reached only when every tap and frame has passed without items.
        throw new AssertionError("the tab shows nothing");
    }

    /** A level's mountain (id: number of levels, then the level). */
    private static View level(Activity mountain, int level) {
        // The id is the digit 5 followed by the level, so level 3 gives id 53. This form works for
        // single-digit levels only.
        return mountain.findViewById(Integer.parseInt("5" + level));
    }

    private static Activity mountain(Activity from) throws InterruptedException {
        Activity mountain = opened(from);
        assertEquals(SkillLevelScrollActivity.class, mountain.getClass());
        // Level 5's view existing means the whole mountain has been built.
        StandIn.until(() -> level(mountain, 5) != null);
        return mountain;
    }

    /** Opens a link in the activity its intent filter resolves to; returns what that started. */
    private static Intent link(String url) throws InterruptedException {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Resolving through the package manager checks that the manifest's intent filter routes
        // the link, not only that the activity handles it.
        ResolveInfo target = StandIn.context().getPackageManager().resolveActivity(view, 0);
        assertEquals(ActivityDeeplinking.class.getName(), target.activityInfo.name);
        // Resolving starts nothing, so the deep-link activity is built with the same intent.
        Activity deepLink = Robolectric.buildActivity(ActivityDeeplinking.class, view).setup().get();
        StandIn.until(() -> shadowOf(deepLink).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, unlike the peek inside the wait.
        return shadowOf(deepLink).getNextStartedActivity();
    }

    @Test
    public void vaultShowsTipVideosAudiosAndDocuments() throws Exception {
        Activity vault = tapSkill(skills(0), 0); // Numbers → Addition
        assertEquals(ChooseModeActivity.class, vault.getClass());
        // The tips view gets its HTML through loadDataWithBaseURL, and the shadow records the data
        // string passed.
        assertEquals("Line the digits up by place value before adding.", shadowOf((WebView) vault.findViewById(R.id.tips)).getLastLoadDataWithBaseURL().data);

        RecyclerView videos = tab(vault, R.id.linearLayoutVideo, R.id.video_recycler_view);
        // Items route by their source. The first video opens an embed page in a WebView, and the
        // second opens the streaming player.
        tapItem(videos, 0);
        Activity web = opened(vault);
        assertEquals(YoutubeWebActivity.class, web.getClass());
        assertEquals("https://www.youtube.com/embed/aDd1nG0001?rel=0", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        tapItem(videos, 1);
        Activity stream = opened(vault);
        assertEquals(StreamVideoActivity.class, stream.getClass());
        assertTrue(StandIn.visibleTexts(stream).contains("Carrying over"));

        // The audio tab reuses the video tab's RecyclerView id.
        tapItem(tab(vault, R.id.linearLayoutAudio, R.id.video_recycler_view), 0);
        Activity audio = opened(vault);
        assertEquals(StreamAudioActivity.class, audio.getClass());
        assertTrue(StandIn.visibleTexts(audio).contains("Addition song"));
        StandIn.until(() -> audio.findViewById(R.id.btnPlayPause).isEnabled()); // prepared and playing

        tapItem(tab(vault, R.id.linearLayoutDocument, R.id.document_recycler_view), 0);
        // A document opens no app screen. It starts an ACTION_VIEW intent whose URL wraps the
        // file's address in a web viewer.
        Intent browser = shadowOf(vault).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://docs.google.com/gview?embedded=true&url=https://s3-ap-southeast-1.amazonaws.com/playablo-vault/addition-sheet.pdf",
                browser.getDataString());
    }

    @Test
    public void topicSkillsShowOnceItsPrePostStatusIsIn() throws Exception {
        Activity skills = skills(0); // Numbers: the app asks the pre/post status of the topic's id
        RecyclerView list = skills.findViewById(R.id.gvTopics);
        StandIn.until(() -> list.getChildCount() == 2);
        assertTrue(StandIn.visibleTexts(skills).containsAll(Arrays.asList("Addition", "Subtraction")));
        // WorkManager adds the worker's class name as a tag to each request, so this finds every
        // status request. An empty list would mean none was enqueued, and every one found must
        // have succeeded.
        List<WorkInfo> status = WorkManager.getInstance(skills).getWorkInfosByTag(PrePostStatusWorker.class.getName()).get();
        assertFalse(status.isEmpty());
        assertTrue(status.stream().allMatch(work -> work.getState() == WorkInfo.State.SUCCEEDED));
    }

    @Test
    public void mountainOpensTheUnlockedLevels() throws Exception {
        Activity skills = skills(0);
        Activity vault = tapSkill(skills, 0);
        StandIn.click(vault, R.id.btnTimeTrial);
        Activity mountain = mountain(vault);
        // Kavya cleared level 2's time trial (seed): levels 1 to 3 open; the others stay locked and a tap on them starts nothing
        assertTrue(level(mountain, 3).isEnabled());
        for (int level = 4; level <= 5; level++) {
            assertFalse(level(mountain, level).isEnabled());
            // The clicks on locked levels are checked together below: none may have started
            // anything.
            level(mountain, level).performClick();
        }
        // getNextStartedActivity returns null when nothing was started since the last consumed
        // intent.
        assertNull(shadowOf(mountain).getNextStartedActivity());
        level(mountain, 1).performClick();
        Intent quiz = shadowOf(mountain).getNextStartedActivity();
        assertEquals(ActivityQuizPlay.class.getName(), quiz.getComponent().getClassName());
        // The quiz intent carries the skill's category id and the tapped level number.
        assertEquals(10111, quiz.getIntExtra(ActivityQuizPlay.EXTRA_CATEGORY_ID, 0));
        assertEquals(1, quiz.getIntExtra(ActivityQuizPlay.EXTRA_LEVEL_NO, 0));

        // practice plays any level of the skill
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second of looper time, the same skill list is tapped again to reopen the
        // vault, this time in practice mode.
        vault = tapSkill(skills, 0);
        StandIn.click(vault, R.id.btnPractice);
        Activity practice = mountain(vault);
        // Level 4 is locked in the time trial above but enabled in practice.
        assertTrue(level(practice, 4).isEnabled());
        level(practice, 4).performClick();
        assertEquals(4, shadowOf(practice).getNextStartedActivity().getIntExtra(ActivityQuizPlay.EXTRA_LEVEL_NO, 0));
    }

    @Test
    public void spokenSkillOpensItsMountain() throws Exception {
        Activity skills = subject(2); // Communicative English
        RecyclerView list = skills.findViewById(R.id.gvTopics);
        StandIn.until(() -> list.getChildCount() == 2);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.lock).getVisibility()); // Kavya took segment 1's post and segment 2's pre assessment (seed)
        // The list mixes skills with an assessment entry.
        assertTrue(StandIn.visibleTexts(skills).containsAll(Arrays.asList("Greetings", "Describing Things", "Post Assessment 2")));

        tapItem(list, 0);
        Activity mountain = mountain(skills);
        assertTrue(StandIn.visibleTexts(mountain).containsAll(Arrays.asList("Level 1", "Level 5")));
        // Only level 1 is open on the spoken skill's mountain.
        assertFalse(level(mountain, 2).isEnabled());
        level(mountain, 1).performClick();
        Intent quiz = shadowOf(mountain).getNextStartedActivity();
        // Spoken skills open their own quiz screen and pass the level by its name rather than a
        // number.
        assertEquals(QuizPlayCarnegieActivity.class.getName(), quiz.getComponent().getClassName());
        assertEquals(10311, quiz.getIntExtra(QuizPlayCarnegieActivity.EXTRA_CATEGORY_ID, 0));
        assertEquals("Level 1", quiz.getStringExtra(QuizPlayCarnegieActivity.EXTRA_LEVEL_NAME));
    }

    @Test
    public void deepLinksOpenReportAndSkill() throws Exception {
        // With a login first, the report link goes straight to the report. deepLinkRouting covers
        // the logged-out case.
        shadowOf(StandIn.loginFromLauncher(backend, "9876500002")).getNextStartedActivity(); // the home page, not needed here
        assertEquals(ReportActivity.class.getName(), link("https://www.playablo.com/dl-report.php").getComponent().getClassName());

        Intent skillLink = link("https://www.playablo.com/dl-skill.php?skillid=10111");
        assertEquals(ActivityTopicsSkills.class.getName(), skillLink.getComponent().getClassName());
        // The skill link's intent is used to build that screen, checking that it loads the topic
        // and skills of that skill id.
        AppCompatActivity skills = Robolectric.buildActivity(ActivityTopicsSkills.class, skillLink).setup().get();
        RecyclerView list = skills.findViewById(R.id.gvTopics);
        StandIn.until(() -> list.getChildCount() == 2);
        assertEquals("Numbers", skills.getSupportActionBar().getTitle());
        assertTrue(StandIn.visibleTexts(skills).containsAll(Arrays.asList("Adding Numbers", "Addition", "Subtraction")));
    }

    @Test
    public void videoListAndASkillWithAnEmptyVault() throws Exception {
        Activity skills = skills(1); // Shapes
        RecyclerView list = skills.findViewById(R.id.gvTopics);
        StandIn.until(() -> list.getChildCount() == 2);
        // Each skill row has its own video button, separate from the tap on the row.
        list.getChildAt(0).findViewById(R.id.videoButton).performClick(); // Triangles
        Activity videos = opened(skills);
        assertEquals(ActivityVideoList.class, videos.getClass());
        ListView rows = videos.findViewById(R.id.recycleView);
        // The skill's list shows a single row, even though the skill has two videos.
        StandIn.until(() -> rows.getChildCount() == 1);
        assertTrue(StandIn.visibleTexts(videos).containsAll(Arrays.asList("Triangles", "1 Video", "Kinds of triangles")));
        assertFalse(StandIn.visibleTexts(videos).contains("Triangles around us")); // its S3 video plays in the vault only
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Activity web = opened(videos);
        // From the video list the embed URL asks for autoplay, while the vault's URL for the same
        // kind of video carries rel=0.
        assertEquals("https://www.youtube.com/embed/tR1aNgL003?autoplay=1", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

        list.getChildAt(1).findViewById(R.id.videoButton).performClick(); // Circles: nothing in its vault
        // A skill with an empty vault gives a toast and starts no screen.
        assertEquals("No videos found for this skill", ShadowToast.getTextOfLatestToast());
        Activity vault = tapSkill(skills, 1);
        assertEquals("The diameter is twice the radius.", shadowOf((WebView) vault.findViewById(R.id.tips)).getLastLoadDataWithBaseURL().data);
        // Once the empty vault has loaded, each media tab shows its lock and the video tab is
        // disabled.
        StandIn.until(() -> vault.findViewById(R.id.lockVideo).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, vault.findViewById(R.id.lockAudio).getVisibility());
        assertEquals(View.VISIBLE, vault.findViewById(R.id.lockDocument).getVisibility());
        assertFalse(vault.findViewById(R.id.linearLayoutVideo).isEnabled());
    }

    @Test
    public void deepLinkRouting() throws Exception {
        // With no one logged in, the report link starts the login screen and carries the target
        // screen's name as an extra.
        Intent login = link("https://www.playablo.com/dl-report.php");
        assertEquals(MobileLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("report", login.getStringExtra(ActivityDeeplinking.EXTRA_SCREEN_NAME));

        shadowOf(StandIn.loginFromLauncher(backend, "9876500002")).getNextStartedActivity();
        Intent fractions = link("https://www.playablo.com/dl-skill.php?skillid=10411"); // Maths of Arjun's grade
        assertEquals(ActivityTopicsSkills.class.getName(), fractions.getComponent().getClassName());
        assertEquals("Fractions", fractions.getStringExtra(ActivityTopicsSkills.EXTRA_TOPIC_NAME));
        // Opening a skill from another child's grade makes that child the current child in
        // storage.
        assertEquals("Arjun", CommonData.getChildDetail(StandIn.context(), StorageManager.getInstance(StandIn.context()).getCurrentChildId()).getFirstName());

        Intent unknown = link("https://www.playablo.com/dl-skill.php?skillid=99999");
        // An unknown skill id falls back to the home page.
        assertEquals(HomepageActivity.class.getName(), unknown.getComponent().getClassName());
    }
}

