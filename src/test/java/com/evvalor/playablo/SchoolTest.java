/*
 * Robolectric tests for linking a child to a school from the home page: by a six-character school
 * code and a section, by a city and school request, or by a student UUID. They also check the
 * feed, timetable and calendar those links unlock. home() builds HomepageActivity from the intent
 * login started, so the tests keep its controller, and schoolButton() opens whichever screen the
 * school button leads to. That screen switches from the subscription screen to the feed once a
 * section is linked. After each link, home is paused and resumed so it rereads the child, and the
 * backend fixture's records confirm what was sent.
 */
package com.evvalor.playablo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.playablo.activities.ActivityCitySchoolList;
import com.evvalor.playablo.activities.CalendarActivity;
import com.evvalor.playablo.activities.ChildUUIDActivity;
import com.evvalor.playablo.activities.HomepageActivity;
import com.evvalor.playablo.activities.SchoolFeedActivity;
import com.evvalor.playablo.activities.SchoolSubscription;
import com.evvalor.playablo.activities.TimetableActivity;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SchoolTest extends StandInTest {
    /**
     * One field per code character, in order; typeCode puts one character into each.
     */
    private static final int[] CODE_FIELDS = {R.id.et_one, R.id.et_two, R.id.et_three, R.id.et_four, R.id.et_five, R.id.et_six};

    @Test
    public void schoolCodeAndSectionLinkTheChild() throws Exception {
        ActivityController<HomepageActivity> home = home();
        Activity subscription = schoolButton(home);
        assertEquals(SchoolSubscription.class, subscription.getClass());

        Activity sections = enterCode(subscription, "GV1234");
        assertTrue(StandIn.visibleTexts(sections).contains("Dear parent of Green Valley School\nWelcome to ClassKlap Reading App"));
        Spinner spinner = sections.findViewById(R.id.sectionsName);
        // Item 1 is "3-B", so the selection of item 0 below picks "3-A", which the child's record
        // must then hold.
        assertEquals("3-B", spinner.getAdapter().getItem(1));
        subscribe(home, sections, 0);

        JSONObject kavya = kavya();
        assertEquals("gvs-3a", kavya.getString("SectionId"));
        assertEquals("3-A", kavya.getString("SectionName"));
        assertEquals("GV1234", kavya.getString("SchoolCode"));
        assertEquals("Playing as Kavya of 3-A", ((TextView) home.get().findViewById(R.id.tvChildName)).getText().toString());
        // With a section linked, the same button now opens the feed instead of the subscription
        // screen.
        assertEquals(SchoolFeedActivity.class, schoolButton(home).getClass());
    }

    @Test
    public void cityAndSchoolPickedSendARequest() throws Exception {
        ActivityController<HomepageActivity> home = home();
        Activity subscription = schoolButton(home);
        StandIn.click(subscription, R.id.tvChildCity);
        pick(subscription, "Bengaluru");
        StandIn.click(subscription, R.id.tvChildSchool);
        pick(subscription, "Green Valley School");
        StandIn.click(subscription, R.id.subscribe);
        // The request is sent asynchronously, so the test waits for the screen to finish before
        // reading the toast and the backend.
        StandIn.await(subscription::isFinishing);

        assertEquals("Request sent to the Brightnote team.", StandIn.lastToast());
        JSONObject request = backend.schoolRequests().get(0);
        assertEquals("9876500002 Bengaluru Green Valley School Kavya", request.getString("mobile") + " "
                + request.getString("City") + " " + request.getString("School") + " " + request.getString("ChildName"));
    }

    @Test
    public void feedShowsSectionPostsByDayLikesAndPages() throws Exception {
        ActivityController<HomepageActivity> home = home();
        // A section is linked first, since only then does the school button open the feed.
        subscribe(home, enterCode(schoolButton(home), "GV1234"), 0);
        Activity feed = schoolButton(home);
        RecyclerView list = feed.findViewById(R.id.rv_schoolFeed);
        StandIn.await(() -> list.getAdapter() != null);
        frames();

        List<String> texts = StandIn.visibleTexts(feed);
        assertInOrder(texts, "13 March 2026", "Field trip to the science museum on Monday.", "2 likes",
                "12 March 2026", "Holi celebrations next week.");
        // Day headers are adapter items too, which is why position 1 below is the first post under
        // the newest day's header.
        assertEquals(18, list.getAdapter().getItemCount()); // 10 posts under 8 days

        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivFeedLike).performClick();
        StandIn.await(() -> "You liked it".equals(StandIn.lastToast()));
        frames();
        // The liked post's backend count goes from the 2 shown to 3.
        assertEquals(3, backend.feedPost(12).getInt("likes"));
        assertTrue(StandIn.visibleTexts(feed).contains("3 likes"));
        // A second tap on the same post is refused, and the count stays at 3.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivFeedLike).performClick();
        StandIn.await(() -> "You already liked it".equals(StandIn.lastToast()));
        assertEquals(3, backend.feedPost(12).getInt("likes"));

        // Scrolling far past the end loads the next page, which adds four items to the adapter.
        list.scrollBy(0, 100000);
        StandIn.await(() -> list.getAdapter().getItemCount() == 22);
        frames();
        // A second scroll, after the new items are laid out, brings the oldest post into view.
        list.scrollBy(0, 100000);
        frames();
        assertInOrder(StandIn.visibleTexts(feed), "02 March 2026", "The new term starts today.");
    }

    @Test
    public void studentUuidLinksTheChildToItsTimetableAndCalendar() throws Exception {
        ActivityController<HomepageActivity> home = home();
        Activity subscription = schoolButton(home);
        StandIn.click(subscription, R.id.tvLinkUuid);
        Activity uuid = StandIn.next(subscription);
        assertEquals(ChildUUIDActivity.class, uuid.getClass());
        StandIn.type(uuid, R.id.tiet_uuid, "STU-3002");
        StandIn.click(uuid, R.id.btn_subscription);
        StandIn.await(uuid::isFinishing);
        assertEquals("Subscribed Successfully", StandIn.lastToast());
        assertEquals("STU-3002", kavya().getString("UUID"));
        // Pausing and resuming home makes it reread the child, so the timetable and calendar
        // entries can use the new UUID.
        home.pause().resume();

        StandIn.click(home.get(), R.id.timetableLayout);
        Activity timetable = StandIn.next(home.get());
        assertEquals(TimetableActivity.class, timetable.getClass());
        TabLayout days = timetable.findViewById(R.id.tabs);
        // Five day tabs; tab 1 is the second day, so only that day's periods are expected below.
        StandIn.await(() -> days.getTabCount() == 5);
        days.getTabAt(1).select();
        frames();
        List<String> texts = StandIn.visibleTexts(timetable);
        assertInOrder(texts, "TUESDAY", "08:30 AM", "Science", "Lab", "Latha Rao", "09:30 AM", "Maths", "Practice", "Suresh Iyer");
        // A subject absent from this day must not appear among its periods.
        assertFalse(texts.contains("Reading"));

        StandIn.click(home.get(), R.id.calendarLayout);
        Activity calendar = StandIn.next(home.get());
        assertEquals(CalendarActivity.class, calendar.getClass());
        StandIn.await(() -> ((RecyclerView) calendar.findViewById(R.id.rvCalendar)).getAdapter() != null);
        frames();
        texts = StandIn.visibleTexts(calendar);
        assertInOrder(texts, "March 2026", "04", "Holi", "21", "Parent-teacher meeting", "April 2026", "10", "Sports Day");
        assertFalse(texts.contains("Class picnic")); // another section's
        assertFalse(texts.contains("Science fair")); // another school's
    }

    @Test
    public void unknownSchoolCodeAndUuidAreRefused() throws Exception {
        ActivityController<HomepageActivity> home = home();
        Activity subscription = schoolButton(home);
        typeCode(subscription, "XYZ999");
        StandIn.await(() -> "Enter a valid school code!".equals(StandIn.lastToast()));
        // An unknown code must start no screen.
        assertNull(shadowOf(subscription).peekNextStartedActivity());

        StandIn.click(subscription, R.id.tvLinkUuid);
        Activity uuid = StandIn.next(subscription);
        StandIn.type(uuid, R.id.tiet_uuid, "STU-9999");
        StandIn.click(uuid, R.id.btn_subscription);
        TextView field = uuid.findViewById(R.id.tiet_uuid);
        // The error is set after an asynchronous check, so the test polls for it.
        StandIn.await(() -> field.getError() != null);
        assertEquals("Enter a valid UUID", field.getError().toString());
        assertFalse(uuid.isFinishing());
        // The empty UUID and the absent SectionId show that neither refused attempt changed the
        // child.
        assertEquals("", kavya().getString("UUID"));
        assertFalse(kavya().has("SectionId"));
    }

    /** Logs in as Anil (current child Kavya, linked to no section) and shows the home page. */
    private ActivityController<HomepageActivity> home() throws Exception {
        Activity login = StandIn.loginFromLauncher(backend, "9876500002");
        // Building home from the started intent, instead of through StandIn.next, keeps a
        // controller that later tests pause and resume.
        return Robolectric.buildActivity(HomepageActivity.class, shadowOf(login).getNextStartedActivity()).setup();
    }

    /** Taps the home's school button (once it takes taps again) and shows the screen it opened. */
    private Activity schoolButton(ActivityController<HomepageActivity> home) {
        // Advances the main looper's clock by 1100 ms before each tap, so repeated calls in one
        // test are not ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        StandIn.click(home.get(), R.id.notification);
        return StandIn.next(home.get());
    }

    /** Picks that name in the city or school list the screen opened, and hands the choice back to the screen. */
    private void pick(Activity screen, String name) throws Exception {
        Activity list = StandIn.next(screen);
        ListView items = list.findViewById(R.id.lvList);
        StandIn.await(() -> items.getAdapter() != null && items.getAdapter().getCount() > 0);
        int position = 0;
        // Linear search by name; if the name is missing, getItem runs past the end and throws
        // instead of picking a wrong entry.
        while (!((ActivityCitySchoolList.DataProxy) items.getAdapter().getItem(position)).getName().equals(name)) {
            position++;
        }
        items.performItemClick(null, position, 0);
        // Robolectric does not deliver a finished activity's result by itself, so the list's
        // result code and intent are handed back to the screen here.
        shadowOf(screen).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    private void typeCode(Activity subscription, String code) {
        for (int i = 0; i < CODE_FIELDS.length; i++) {
            // substring(i, i + 1) needs a code of at least six characters; a shorter one throws
            // StringIndexOutOfBoundsException.
            StandIn.type(subscription, CODE_FIELDS[i], code.substring(i, i + 1));
        }
    }

    /** Types the school code and shows the sections screen it leads to. */
    private Activity enterCode(Activity subscription, String code) throws Exception {
        typeCode(subscription, code);
        // Typing the last character triggers the check, and the sections screen starts only after
        // it answers, so the test waits for the start.
        StandIn.await(() -> shadowOf(subscription).peekNextStartedActivity() != null);
        return StandIn.next(subscription);
    }

    /** Picks the section and subscribes; back on the home page once the child is updated. */
    private void subscribe(ActivityController<HomepageActivity> home, Activity sections, int section) throws Exception {
        ((Spinner) sections.findViewById(R.id.sectionsName)).setSelection(section);
        StandIn.click(sections, R.id.subscribe);
        // Subscribing finishes the sections screen only once the backend has answered, and
        // resuming home then shows the updated child.
        StandIn.await(sections::isFinishing);
        home.pause().resume();
    }

    private JSONObject kavya() throws Exception {
        // The parent's first child is the current child in these tests.
        return backend.childrenOfParent("9876500002").getJSONObject(0);
    }

    private static void frames() {
        // Advances the main looper by 500 ms, so posted layout passes and delayed updates run
        // before views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void assertInOrder(List<String> texts, String... expected) {
        int at = -1;
        for (String text : expected) {
            // Each text is searched only after the previous match, so order is enforced but gaps
            // are allowed; for texts [a, x, b] and expected a, b, a is found at 0, then b at
            // offset 1 of [x, b], which moves at to 2.
            int next = texts.subList(at + 1, texts.size()).indexOf(text);
            assertTrue(text + " in order in " + texts, next >= 0);
            // The same expected text listed twice needs two separate occurrences.
            at += next + 1;
        }
    }
}
