/*
 * Checks the parent reports screen against the submissions the backend holds. That covers the
 * subject report's skill cards and their division filter, the skill pop-up with its bar graph and
 * paging, and the spoken-skill pop-up that speaks a mispronounced word. It also covers the
 * assessment progress colours and the info page. Tests reach the screen through launcher login and
 * the home page's reports button, then read views as ordered lists of texts. Two tests rebuild a
 * screen from saved state to check that pop-ups survive being recreated, and tearDown resets the
 * TextToSpeech shadow and the static selection the skill cards leave for the pop-up.
 */
package com.evvalor.playablo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.evvalor.playablo.activities.ActivityInfoDialog;
import com.evvalor.playablo.activities.ActivityParentReportPopUp;
import com.evvalor.playablo.activities.ReportActivity;
import com.evvalor.playablo.views.ReportGraphContainer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends StandInTest {
    @After
    public void tearDown() {
        // Clears the spoken text and speech instance recorded by the shadow, so the next test's
        // last-spoken check sees only its own speech.
        ShadowTextToSpeech.reset();
        ActivityParentReportPopUp.arrSelectedData = null; // the skill cards set it for the pop-up
    }

    private static Activity opened(Activity from) throws InterruptedException {
        // Waits until the screen has started another activity, then follows it.
        StandIn.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return StandIn.next(from);
    }

    /** The texts a view shows, in layout order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // TextViews with empty text are skipped, so positions in the list do not shift with blank
        // labels. A group's own text comes before its children's, and children come in index
        // order.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Logs in as Kavya's family and taps the home page's reports button. */
    private Activity reports() throws Exception {
        Activity home = StandIn.next(StandIn.loginFromLauncher(backend, "9876500002"));
        RecyclerView cards = home.findViewById(R.id.subjectCards);
        // The reports button is tapped only after home's subject cards have loaded.
        StandIn.until(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() > 0);
        StandIn.click(home, R.id.reports);
        Activity reports = opened(home);
        assertEquals(ReportActivity.class, reports.getClass());
        return reports;
    }

    /** The subject report tab with the subject at that position chosen in its drop-down; its cards once shown. */
    private static RecyclerView subjectReport(Activity reports, int subject) throws InterruptedException {
        ((ViewGroup) reports.findViewById(R.id.tabsParentView)).getChildAt(1).performClick();
        // The report tab's list exists only once the tab is shown, so it is looked up again on
        // each check until it exists and has cards.
        StandIn.until(() -> reports.findViewById(R.id.recycle_view_CE) != null
                && ((RecyclerView) reports.findViewById(R.id.recycle_view_CE)).getChildCount() > 0);
        RecyclerView list = reports.findViewById(R.id.recycle_view_CE);
        // Position 0 is the drop-down's default subject and needs no selection.
        if (subject > 0) {
            reports.findViewById(R.id.spinner_filter).performClick();
            ListPopupWindow dropDown = shadowOf(reports.getApplication()).getLatestListPopupWindow();
            // The old adapter is kept, so the wait below ends only once the new subject's adapter
            // has replaced it, not while the old subject's cards are still shown.
            RecyclerView.Adapter<?> before = list.getAdapter();
            dropDown.performItemClick(subject);
            StandIn.until(() -> list.getAdapter() != before && list.getChildCount() > 0);
        }
        return list;
    }

    @Test
    public void subjectReportComparesEachSkillWithTheChosenDivision() throws Exception {
        Activity reports = reports();
        RecyclerView skills = subjectReport(reports, 0);
        // Maths, Addition: Kavya 14 of 20 marks in 2 quizzes; across the app also Arjun's 10 of 10 -> (70 + 100) / 2
        assertEquals(Arrays.asList("Addition", "Adding Numbers", "70%", "Across App 85%", "Total 2 Quizzes"), texts(skills.getChildAt(0)));
        String kavya = backend.childrenOfParent("9876500002").getJSONObject(0).getString("child_id");
        // Two of Kavya's submissions for skill 10111 back the "Total 2 Quizzes" label.
        assertEquals(2, backend.submissions().stream().filter(q -> q.optInt("skill_id") == 10111 && q.optString("child_id").equals(kavya)).count());

        // my city (Bengaluru): only Kavya played it there
        reports.findViewById(R.id.radioCity).performClick();
        // Switching the division to the city redraws the card's comparison figure.
        StandIn.until(() -> texts(skills.getChildAt(0)).contains("My City 70%"));
        assertEquals("My City", ((TextView) reports.findViewById(R.id.tvFilterType)).getText().toString());
    }

    @Test
    public void skillCardShowsTheFourBarGraphAndPagesThroughTheTopic() throws Exception {
        Activity reports = reports();
        // Tapping the first skill card opens the pop-up for that card.
        subjectReport(reports, 0).getChildAt(0).performClick();
        Activity popUp = opened(reports);
        assertEquals(ActivityParentReportPopUp.class, popUp.getClass());
        StandIn.until(() -> texts(popUp.getWindow().getDecorView()).contains("Completed 2"));
        assertTrue(texts(popUp.getWindow().getDecorView()).containsAll(Arrays.asList("Addition", "(Adding Numbers)", "Total 2 Quizzes")));
        // recall 1001/1004 all right; concept, analysis, synthesis one of two; across the app with Arjun's all right
        ReportGraphContainer graph = popUp.findViewById(R.id.graphContainer);
        // The first array holds the child's four bars and the second holds the comparison bars.
        assertEquals("[100, 50, 50, 50] [100, 75, 75, 75]", bars(graph));

        // Next moves on to Subtraction, where the next button is hidden and Prev leads back.
        popUp.findViewById(R.id.btnNext).performClick();
        StandIn.until(() -> texts(popUp.getWindow().getDecorView()).contains("Subtraction"));
        assertEquals(View.INVISIBLE, popUp.findViewById(R.id.btnNext).getVisibility());
        popUp.findViewById(R.id.btnPrev).performClick();
        StandIn.until(() -> texts(popUp.getWindow().getDecorView()).contains("Addition"));
    }

    /** Turned, the pop-up is made again from its saved state and shows its card again. */
    @Test
    public void skillCardComesBackWhenTheScreenTurns() throws Exception {
        Activity reports = reports();
        subjectReport(reports, 0).getChildAt(0).performClick();
        StandIn.until(() -> shadowOf(reports).peekNextStartedActivity() != null);
        Intent started = shadowOf(reports).getNextStartedActivity();
        // Builds the pop-up directly from the intent the skill card started, so the test controls
        // its lifecycle.
        ActivityController<ActivityParentReportPopUp> shown = Robolectric.buildActivity(ActivityParentReportPopUp.class, started).setup();
        StandIn.until(() -> texts(shown.get().getWindow().getDecorView()).contains("Completed 2"));
        Bundle state = new Bundle();
        // Saving state and then tearing the activity down follows the same order the system uses
        // before recreating a turned screen.
        shown.saveInstanceState(state).pause().stop().destroy();
        // Rebuilt from the same intent together with the saved Bundle.
        ActivityController<ActivityParentReportPopUp> turned = Robolectric.buildActivity(ActivityParentReportPopUp.class, started).setup(state);
        StandIn.until(() -> texts(turned.get().getWindow().getDecorView()).contains("Completed 2"));
    }

    private static String bars(ReportGraphContainer graph) throws Exception {
        // Reads the graph's two private arrays by reflection.
        return Arrays.toString((int[]) field(graph, "childValues")) + " " + Arrays.toString((int[]) field(graph, "otherValues"));
    }

    private static Object field(Object of, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses, and throws
        // NoSuchFieldException if the field is not there. setAccessible lets a private field be
        // read.
        Field field = of.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    @Test
    public void spokenSkillShowsAccuracyFluencyAndSpeaksAMispronouncedWord() throws Exception {
        Activity reports = reports();
        RecyclerView rows = subjectReport(reports, 2); // Communicative English: the subject, then its skills
        // Greetings: the mean accuracy and fluency of Kavya's spoken quizzes the stand-in holds
        String kavya = backend.childrenOfParent("9876500002").getJSONObject(0).getString("child_id");
        // Only submissions that carry an accuracy count as spoken quizzes.
        List<JSONObject> spoken = backend.submissions().stream().filter(q -> q.optInt("skill_id") == 10311
                && q.optString("child_id").equals(kavya) && q.has("accuracy")).collect(Collectors.toList());
        // Dividing as float before rounding gives the whole percent shown: accuracies 60 and 75
        // average 67.5, and Math.round makes that 68.
        int accuracy = Math.round((float) spoken.stream().mapToInt(q -> q.optInt("accuracy")).sum() / spoken.size());
        int fluency = Math.round((float) spoken.stream().mapToInt(q -> q.optInt("fluency")).sum() / spoken.size());
        // Row 0 is the subject itself, so row 1 is its first skill, Greetings.
        assertTrue(texts(rows.getChildAt(1)).containsAll(Arrays.asList("Greetings", accuracy + "%", String.valueOf(fluency))));
        rows.getChildAt(1).findViewById(R.id.parentLayout).performClick();
        // Running the looper lets the click add the pop-up fragment, which is then found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment popUp = (DialogFragment) ((FragmentActivity) reports).getSupportFragmentManager().findFragmentByTag("subject_report_popup");
        GridView words = popUp.getView().findViewById(R.id.mispronouncedWordsView);
        StandIn.until(() -> words.getAdapter() != null && words.getAdapter().getCount() > 0);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < words.getAdapter().getCount(); i++) {
            shown.add(String.valueOf(words.getAdapter().getItem(i)));
        }
        assertTrue(shown.containsAll(Arrays.asList("morning", "evening", "hello")));
        // The view argument is null, so the item is picked by its position alone.
        words.performItemClick(null, shown.indexOf("evening"), 0);
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Tapping a word must speak exactly that word.
        assertEquals("evening", shadowOf(speech).getLastSpokenText());
        // made again from its saved state (turned, or the process restored): the pop-up shows the same skill and its words
        Bundle state = new Bundle();
        // State is saved through the instrumentation, and a new ReportActivity is built from the
        // same intent and Bundle, so its fragment manager restores the pop-up under the same tag.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(reports, state);
        FragmentActivity turned = Robolectric.buildActivity(ReportActivity.class, reports.getIntent()).setup(state).get();
        View again = ((DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("subject_report_popup")).getView();
        assertEquals("Greetings", text(again, R.id.tvHeader));
        GridView wordsAgain = again.findViewById(R.id.mispronouncedWordsView);
        StandIn.until(() -> wordsAgain.getAdapter() != null && wordsAgain.getAdapter().getCount() > 0);
    }

    @Test
    public void assessmentProgressShowsEachSegmentInItsColourCode() throws Exception {
        Activity reports = reports();
        RecyclerView segments = reports.findViewById(R.id.rv_assessmentProgress);
        // Segments are read once the list has drawn its first row.
        StandIn.until(() -> segments.getChildCount() > 0);
        View segment = segments.getChildAt(0);
        // segment 1: pre 45% (accuracy 40-69) and fluency 70 (61-90); post 80% (70-100) and fluency 120 (91-120)
        assertEquals(Arrays.asList("Pre Assessment 1", "45%", "70", "Post Assessment 1", "80%", "120"),
                Arrays.asList(text(segment, R.id.pre_heading), text(segment, R.id.pre_beginner_value), text(segment, R.id.pre_fluency_value),
                        text(segment, R.id.post_heading), text(segment, R.id.post_beginner_value), text(segment, R.id.post_fluency_value)));
        // Each value's text colour must match the colour band its number falls in.
        assertEquals(Color.parseColor("#FB8C00"), ((TextView) segment.findViewById(R.id.pre_beginner_value)).getCurrentTextColor());
        assertEquals(Color.parseColor("#F4511E"), ((TextView) segment.findViewById(R.id.pre_fluency_value)).getCurrentTextColor());
        assertEquals(Color.parseColor("#43A047"), ((TextView) segment.findViewById(R.id.post_beginner_value)).getCurrentTextColor());
        assertEquals(Color.parseColor("#FB8C00"), ((TextView) segment.findViewById(R.id.post_fluency_value)).getCurrentTextColor());
        // The seeded pre-assessment submission holds the 45 the first segment shows.
        JSONObject pre = backend.submissions().stream().filter(q -> q.optString("mode").equals("pre")).findFirst().get();
        assertEquals(45, pre.getInt("accuracy"));
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    @Test
    public void infoOpensItsExplanation() throws Exception {
        Activity reports = reports();
        subjectReport(reports, 0);
        StandIn.click(reports, R.id.btnInfo);
        Activity info = opened(reports);
        assertEquals(ActivityInfoDialog.class, info.getClass());
        WebView page = info.findViewById(R.id.wvInfoContent);
        // The info button loads a page bundled in the app's assets into the WebView.
        assertEquals("file:///android_asset/info_html/info_subject_report", shadowOf(page).getLastLoadedUrl());
        // The asset is also read directly, to check it is the Subject Report page.
        try (java.io.InputStream html = info.getAssets().open("info_html/info_subject_report")) {
            assertTrue(new String(html.readAllBytes(), "UTF-8").contains("<h3>Subject Report</h3>"));
        }
        StandIn.click(info, R.id.btnClose);
        // Close must finish the info screen.
        assertTrue(info.isFinishing());
    }
}
