/*
 * Robolectric tests for the quiz log and its question review. logs() opens the log from the home
 * page, the period tabs change which rows show, and rows() and texts() read the screen as a flat
 * list of visible strings. Expected rows are built from dates relative to today and checked
 * against the backend's submissions for the family's first child. review() taps a row's Review
 * button. page(), option() and highlight() then find a question page, one answer option, and the
 * drawable that marks it right or wrong.
 */
package com.evvalor.playablo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evvalor.playablo.activities.ActivityQuizReview;
import com.evvalor.playablo.carnegie.quiz.ReviewCarnegieActivity;
import com.evvalor.playablo.quiz.views.MultipleChoiceOptionBtn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import io.github.kexanie.library.MathView;

@RunWith(RobolectricTestRunner.class)
public class LogsTest extends StandInTest {
    /**
     * Row subtitles as the log shows them: subject, topic, skill and level joined by " | ".
     */
    private static final String SUBTRACTION = "Maths | Number Fun | Subtraction | Level - 1";
    private static final String GREETINGS = "Communicative English | Greetings | Level - 1";
    private static final String TRIANGLES = "Maths | Shape World | Triangles | Level - 1";

    @Test
    public void logListsTheChildsQuizzesByPeriodAndSearchKeepsAMode() throws Exception {
        Activity logs = logs();
        // The headings use the device's local date, while the backend check below compares UTC
        // times.
        LocalDate today = LocalDate.now();
        List<String> todays = new ArrayList<>(day(today));
        // Today's rows are the day heading, then mode, subtitle, percent score and Review.
        todays.addAll(List.of("Learner", SUBTRACTION, "50%", "Review")); // practice: marks in percent
        List<String> sinceYesterday = new ArrayList<>(todays);
        sinceYesterday.addAll(day(today.minusDays(1)));
        // Yesterday adds its own heading and a Challenger entry whose score shows as points ("18",
        // "Pts") instead of a percent.
        sinceYesterday.addAll(List.of("Challenger", GREETINGS, "18", "Pts", "Review"));
        StandIn.click(logs, R.id.tvToday);
        // Comparing whole lists checks the order and that no other rows appear.
        StandIn.until(() -> rows(logs).equals(todays));
        StandIn.click(logs, R.id.tvYesterday);
        StandIn.until(() -> rows(logs).equals(sinceYesterday));
        // the stand-in holds those two of Kavya's quizzes since yesterday, and the one 9 days ago
        String yesterday = LocalDate.now(ZoneOffset.UTC).minusDays(1).toString(); // the stand-in's times are UTC
        // ISO date strings compare in date order, so each created_time on or after yesterday's
        // date passes. Exactly these two quizzes must pass, in backend order.
        assertEquals(List.of("Greetings", "Subtraction"), kavyas(q -> q.optString("created_time").compareTo(yesterday) >= 0)
                .stream().map(q -> q.optString("skill_name")).collect(Collectors.toList()));
        assertEquals(1, kavyas(q -> q.optString("skill_name").equals("Triangles")).size());

        StandIn.click(logs, R.id.tvEarlier);
        RecyclerView list = logs.findViewById(R.id.lvLog);
        StandIn.until(() -> list.getAdapter().getItemCount() > 4); // more days than since yesterday's two
        // Scrolling to the end makes the RecyclerView bind the oldest rows; visible text is read
        // only from laid-out rows.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        StandIn.until(() -> texts(logs).contains(TRIANGLES));
        TextView search = logs.findViewById(R.id.etSearch);
        search.setText("practice"); // the log's filter keeps the quizzes of that mode
        // Fires the search action the way the keyboard's search key does, so the field's editor
        // listener runs.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The filter must keep the practice quiz and drop the older quiz and every Challenger
        // entry.
        StandIn.until(() -> texts(logs).contains(SUBTRACTION) && !texts(logs).contains(TRIANGLES) && !texts(logs).contains("Challenger"));
    }

    @Test
    public void reviewShowsEachQuestionWithTheChildsAnswerAndTheRightOneSpokenQuizOpensTheSpokenReview() throws Exception {
        Activity logs = logs();
        review(logs, SUBTRACTION); // today's, the first
        Activity review = StandIn.next(logs);
        assertEquals(ActivityQuizReview.class, review.getClass());
        JSONObject quiz = newest("Subtraction");
        // The review screen must receive the quiz id of the newest matching submission.
        assertEquals(quiz.getInt("quiz_id"), review.getIntent().getIntExtra(ActivityQuizReview.EXTRA_SELECTED_QUIZ_ID, -1));
        assertEquals("101202", quiz.getJSONArray("questions").getJSONObject(1).getString("user_answer")); // "1"
        ViewPager pages = review.findViewById(R.id.viewPagerContent);
        // Two child pages mean both questions are bound. A ViewPager keeps adjacent pages
        // attached, so a two-question quiz has both present.
        StandIn.until(() -> pages.getAdapter() != null && pages.getChildCount() == 2);

        View first = page(pages, "Question 1/2");
        assertEquals("What is 9 - 4?", ((MathView) first.findViewById(R.id.tvQuestionText)).getText());
        // The option holding the right answer uses the right-answer drawable.
        assertEquals(R.drawable.btn_order_bg_right, highlight(option(first, "5")));
        View second = page(pages, "Question 2/2");
        assertEquals("What is 7 - 7?", ((MathView) second.findViewById(R.id.tvQuestionText)).getText());
        assertEquals(R.drawable.btn_order_bg_wrong, highlight(option(second, "1"))); // Kavya's answer
        second.findViewById(R.id.btnFeedback).performClick();
        FragmentManager fragments = ((AppCompatActivity) review).getSupportFragmentManager();
        StandIn.until(() -> fragments.findFragmentByTag("fragment_quiz") != null);
        // requireView throws if the fragment has no view, but the wait above ensures the fragment
        // has been added.
        View feedback = fragments.findFragmentByTag("fragment_quiz").requireView();
        assertEquals(review.getString(R.string.quiz_answer_wrong), ((TextView) feedback.findViewById(R.id.textView)).getText().toString());
        // MathView text is HTML, so the right answer is matched at the end of its closing div.
        assertTrue(((MathView) feedback.findViewById(R.id.tvIncorrectAnswer)).getText().endsWith(">0</div>")); // the right answer

        review(logs, GREETINGS); // yesterday's spoken quiz
        // The spoken quiz's Review starts a different review screen, read from the log's started
        // intents.
        Intent spoken = shadowOf(logs).getNextStartedActivity();
        assertEquals(ReviewCarnegieActivity.class.getName(), spoken.getComponent().getClassName());
        assertEquals(newest("Greetings").getInt("quiz_id"), spoken.getIntExtra(ReviewCarnegieActivity.EXTRA_SELECTED_QUIZ_ID, -1));

        StandIn.click(logs, R.id.tvEarlier); // a quiz the seed holds: its questions from the bank, with Kavya's answers
        RecyclerView rows = logs.findViewById(R.id.lvLog);
        StandIn.until(() -> rows.getAdapter().getItemCount() > 4);
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        StandIn.until(() -> texts(logs).contains(TRIANGLES));
        review(logs, TRIANGLES);
        // next(logs) takes the review screen that the tap on the older row started.
        ViewPager seeded = StandIn.next(logs).findViewById(R.id.viewPagerContent);
        StandIn.until(() -> seeded.getAdapter() != null && seeded.getChildCount() == 2);
        assertEquals(R.drawable.btn_order_bg_right, highlight(option(page(seeded, "Question 1/2"), "3")));
        assertEquals(R.drawable.btn_order_bg_wrong, highlight(option(page(seeded, "Question 2/2"), "scalene")));
    }

    /** Logs in as Kavya's family and taps the home page's Logs button; the log, once its rows show. */
    private Activity logs() throws Exception {
        Activity home = StandIn.next(StandIn.loginFromLauncher(backend, "9876500002"));
        StandIn.click(home, R.id.logs);
        Activity logs = StandIn.next(home);
        // The subtraction row shows once today's data has loaded, so callers start from a filled
        // log.
        StandIn.until(() -> texts(logs).contains(SUBTRACTION));
        return logs;
    }

    /** Taps Review on the log's row of that subtitle. */
    private static void review(Activity logs, String subtitle) {
        RecyclerView rows = logs.findViewById(R.id.lvLog);
        // Only rows currently laid out are searched, which is why callers scroll before reviewing
        // older rows.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView title = row.findViewById(R.id.tvSubTitle);
            if (title != null && title.getText().toString().equals(subtitle)) {
                row.findViewById(R.id.tvReview).performClick();
                // Idling lets the started activity be recorded before the caller reads it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + subtitle);
    }

    /** A day's heading in the log: its date and weekday. */
    private static List<String> day(LocalDate date) {
        // The heading shows the date as dd/MM/yyyy, then the full weekday name in US English.
        return List.of(date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US));
    }

    private static List<String> texts(Activity activity) {
        return StandIn.visibleTexts(activity);
    }

    /** The rows of the log as the user sees them (what follows the period tabs). */
    private static List<String> rows(Activity logs) {
        List<String> texts = texts(logs);
        // Keeps what follows the Earlier tab's label. If the label is absent, indexOf gives -1 and
        // the whole list is returned.
        return texts.subList(texts.indexOf(logs.getString(R.string.logs_earlier)) + 1, texts.size());
    }

    /** Kavya's quizzes on the stand-in that match, oldest first. */
    private List<JSONObject> kavyas(Predicate<JSONObject> which) throws Exception {
        String kavya = backend.childrenOfParent("9876500002").getJSONObject(0).getString("child_id");
        List<JSONObject> quizzes = new ArrayList<>();
        for (JSONObject quiz : backend.submissions()) {
            if (quiz.getString("child_id").equals(kavya) && which.test(quiz)) {
                quizzes.add(quiz);
            }
        }
        // Keeps the backend's order, which callers treat as oldest first.
        return quizzes;
    }

    private JSONObject newest(String skill) throws Exception {
        List<JSONObject> quizzes = kavyas(q -> q.optString("skill_name").equals(skill));
        // The last match is the newest. The call throws IndexOutOfBoundsException when no quiz
        // matches.
        return quizzes.get(quizzes.size() - 1);
    }

    /** The review page whose header reads that. */
    private static View page(ViewPager pages, String header) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (((TextView) pages.getChildAt(i).findViewById(R.id.tvQuestionNo)).getText().toString().equals(header)) {
                return pages.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + header);
    }

    /** The MCQ option of the page (or of a view within it) showing that text, or null. */
    private static MultipleChoiceOptionBtn option(View view, String text) {
        // Option text renders as HTML in a div, so the match is on ">text</div>". The search goes
        // depth-first and returns the first option found.
        if (view instanceof MultipleChoiceOptionBtn && ((MathView) view.findViewById(R.id.tvName)).getText().endsWith(">" + text + "</div>")) {
            return (MultipleChoiceOptionBtn) view;
        }
        // The instanceof check in the condition skips the loop for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MultipleChoiceOptionBtn found = option(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The drawable resource the option's highlight was made from (green right, red wrong). */
    private static int highlight(MultipleChoiceOptionBtn option) {
        // getCreatedFromResId gives the resource the background drawable was inflated from, which
        // callers compare to the right and wrong drawables.
        return shadowOf(option.getBackgroundView().getBackground()).getCreatedFromResId();
    }
}
