/*
 * Plays quizzes through the real screens: login, subject, topic, skill, a mode button, then a
 * level on the level mountain. Answers are given with taps, drags and drawn match lines that are
 * dispatched as touch and drag events. The helpers share the mountain controller, which play()
 * builds itself so that tests can restart it and watch levels unlock. submit() reads each
 * judgement from the feedback panel before moving on. Tests then check the result screen's texts
 * against what the backend recorded: the submitted questions, and the child's notifications and
 * badges. Simulated time is moved explicitly with idle(), which lets timed behaviour such as
 * question timeouts and the delayed badge come due.
 */
package com.evvalor.playablo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipDescription;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.playablo.activities.ActivityResult;
import com.evvalor.playablo.activities.SkillLevelScrollActivity;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.quiz.views.OptionBtnBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import io.github.kexanie.library.MathView;

/**
 * The fixed 400 by 800 dp screen gives views stable sizes, which the coordinate-based touches and
 * drags below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class QuizTest extends StandInTest {
    private static final String RIGHT = "That's correct.";
    private static final String WRONG = "That was the wrong answer. The correct answer is";
    /**
     * Controller of the level screen from the latest play(), kept so a test can restart it and
     * read its levels again.
     */
    private ActivityController<SkillLevelScrollActivity> mountain;

    @Before
    public void setUp() throws Exception {
        CommonData.mapTemporaryUnlockedLevels.clear(); // a fresh app remembers no level unlocked in this run
    }

    @Test
    public void timeTrialJudgesEachTypeAndShowsTheResult() throws Exception {
        // Skill 0 in time trial at level 1 gives five questions, one of each answer type in turn.
        Activity quiz = play(skills(), 0, R.id.btnTimeTrial, 1);
        question(quiz, "Question 1/5");
        tap(option(quiz, "5"));
        assertEquals(RIGHT, submit(quiz));

        question(quiz, "Question 2/5");
        // Two options are picked for this question, and the pair is judged wrong.
        tap(option(quiz, "4 + 6"));
        tap(option(quiz, "5 + 4"));
        assertEquals(WRONG, submit(quiz));

        question(quiz, "Question 3/5");
        // The options are sorted by dropping each one on the drag area beside the holder tagged
        // with its slot index.
        String[] order = {"1 + 1", "2 + 2", "3 + 3", "4 + 4"};
        for (int slot = 0; slot < order.length; slot++) {
            // slot is boxed, so this finds a holder whose tag is that Integer.
            View holder = quiz.findViewById(R.id.sortContainer).findViewWithTag(slot);
            drag(option(quiz, order[slot]), ((View) holder.getParent()).findViewById(R.id.dragView));
        }
        assertEquals(RIGHT, submit(quiz));

        question(quiz, "Question 4/5");
        // 1 + 2 to 3 is right, but 2 + 2 and 2 + 3 are crossed over, so the whole match is wrong.
        line(quiz, "1 + 2", "3");
        line(quiz, "2 + 2", "5");
        line(quiz, "2 + 3", "4");
        assertEquals(WRONG, submit(quiz));

        question(quiz, "Question 5/5");
        for (String sum : new String[]{"5 + 5", "6 + 4", "6 + 6", "7 + 5"}) {
            // The two sums of 12 go to the right box and the two sums of 10 to the left.
            int box = sum.equals("6 + 6") || sum.equals("7 + 5") ? R.id.rightSortContainer : R.id.leftSortContainer;
            drag(option(quiz, sum), quiz.findViewById(box).findViewById(R.id.dragView));
        }
        assertEquals(RIGHT, submit(quiz));

        List<String> result = StandIn.visibleTexts(result(quiz));
        // Questions 1, 3 and 5 were right, at 3 points each: 9 points, 3 correct, 2 wrong.
        assertTrue(result.containsAll(List.of("9Pts\nQuiz score", "Correct answers : 3", "Wrong answers : 2")));
        JSONArray questions = last(backend.submissions()).getJSONArray("questions");
        // The expected user_answer for each question, in question order, as the backend must
        // record them.
        String[] given = {"100102", "100201,100202", "100301,100302,100303,100304", "100401=100451,100402=100453,100403=100452",
                "100501,100502=100503,100504"};
        for (int i = 0; i < 5; i++) {
            JSONObject q = questions.getJSONObject(i);
            // Even indexes are the questions answered right, scoring 3 each; odd indexes score 0.
            assertEquals(i % 2 == 0, q.getBoolean("is_correct"));
            assertEquals(i % 2 == 0 ? 3 : 0, q.getInt("score"));
            assertEquals(Set.of(given[i].split(",")), Set.of(q.getString("user_answer").split(","))); // in any order
        }
    }

    @Test
    public void clearingALevelUnlocksTheNextFailingDoesNot() throws Exception {
        Activity quiz = play(skills(), 1, R.id.btnTimeTrial, 1);
        // Level 2 must start locked; setUp has cleared any unlock that an earlier test made.
        assertFalse(level(2).isEnabled());
        // Both questions answered right clear level 1 with a perfect score.
        answer(quiz, "5", "0");
        Activity result = result(quiz);
        assertTrue(StandIn.visibleTexts(result).containsAll(List.of("Well done! You cleared this level.", "Perfect quiz bonus")));
        idle(6000); // the bonus shows 5 s, then the badge
        assertEquals(View.VISIBLE, result.findViewById(R.id.badgeFullScreen).getVisibility());
        tap(result.findViewById(R.id.btnHome));
        // Home finishes the result screen after a cleared level; after the failed try below, it
        // must not.
        assertTrue(result.isFinishing());

        // The mountain was stopped when the quiz opened, and restarting and resuming it lets it
        // show the new unlock.
        mountain.restart().resume();
        StandIn.until(() -> level(2).isEnabled());
        assertFalse(level(3).isEnabled());
        tap(level(2));
        mountain.pause().stop();
        quiz = StandIn.next(mountain.get());
        // Level 2 with one wrong answer falls short of the points needed to unlock the next level.
        answer(quiz, "5", "1");
        result = result(quiz);
        assertTrue(StandIn.visibleTexts(result).contains("You need at least 5 points to unlock the next level. Try again!"));
        tap(result.findViewById(R.id.btnHome));
        assertFalse(result.isFinishing());

        mountain.restart().resume();
        idle(2000);
        // Failing changes no unlock: level 2 stays open and level 3 stays locked.
        assertTrue(level(2).isEnabled());
        assertFalse(level(3).isEnabled());
        JSONObject kavya = backend.childrenOfParent("9876500002").getJSONObject(0);
        // Clearing a level posts exactly one notification for the child and the failed try adds
        // none. The child's first badge must be the one earned.
        assertEquals(1, backend.notificationsOf(kavya.getString("child_id")).stream()
                .filter(n -> n.optString("Message").equals("Kavya cleared level 1 of Subtraction (Maths)")).count());
        assertEquals("ZERO ERROR", kavya.getJSONArray("achivement").getJSONObject(0).getJSONArray("badges").getJSONObject(0).getString("badge_title"));
    }

    @Test
    public void practiceGivesASecondChanceAndTimeTrialTimesOut() throws Exception {
        Activity skills = skills();
        Activity quiz = play(skills, 1, R.id.btnPractice, 1);
        question(quiz, "Question 1/2");
        // Practice mode hides the timer.
        assertEquals(View.INVISIBLE, quiz.findViewById(R.id.timerView).getVisibility());
        // Each practice question allows a second answer after a wrong one, and the judgement
        // returned is for the second answer.
        assertEquals(RIGHT, secondChance(quiz, "3", "5"));
        question(quiz, "Question 2/2");
        assertEquals(WRONG, secondChance(quiz, "1", "7"));
        List<String> result = StandIn.visibleTexts(result(quiz));
        // No first attempt was right and one second attempt was: 1 of 2 is 50%, below the 60%
        // needed.
        assertTrue(result.containsAll(List.of("50%\nQuiz score", "Correct answers : 0 | First Attempt",
                "Correct answers : 1 | Second Attempt", "Wrong answers : 1",
                "You need at least 60% correct answers to unlock the next level. Try again!")));

        quiz = play(skills, 1, R.id.btnTimeTrial, 1);
        question(quiz, "Question 1/2");
        for (int second = 0; second < 35; second++) { // the stand-in gives 30 s a question
            idle(1000);
        }
        // Past the time limit the quiz raises this toast, and the submit click below moves on
        // without an answer.
        assertEquals("Time Over", StandIn.lastToast());
        tap(quiz.findViewById(R.id.btnSubmit));
        question(quiz, "Question 2/2");
        tap(option(quiz, "0"));
        assertEquals(RIGHT, submit(quiz));
        result = StandIn.visibleTexts(result(quiz));
        assertTrue(result.containsAll(List.of("Correct answers : 1", "Wrong answers : 1")));
        JSONObject timedOut = last(backend.submissions()).getJSONArray("questions").getJSONObject(0);
        // A timed-out question is recorded with time_taken -1 and counted wrong.
        assertEquals(-1, timedOut.getInt("time_taken"));
        assertFalse(timedOut.getBoolean("is_correct"));
    }

    @Test
    public void quizRefusesIncompleteAnswersAndEmptyLevels() throws Exception {
        Activity skills = skills();
        Activity quiz = play(skills, 0, R.id.btnTimeTrial, 1);
        question(quiz, "Question 1/5");
        // Submitting with nothing selected asks for a selection and shows no feedback button.
        tap(quiz.findViewById(R.id.btnSubmit));
        assertTrue(StandIn.visibleTexts(quiz).contains("SELECT AN OPTION"));
        assertEquals(View.INVISIBLE, quiz.findViewById(R.id.btnFeedback).getVisibility()); // no judgement

        // Level 3 in practice mode has no questions: a toast is shown and the game area stays
        // empty.
        Activity empty = play(skills, 0, R.id.btnPractice, 3);
        StandIn.until(() -> "No Questions".equals(StandIn.lastToast()));
        assertEquals(0, ((ViewGroup) empty.findViewById(R.id.gamePlaceHolder)).getChildCount());
    }

    // ---- playing, as a user does ----

    /** Logs in as Kavya's family: Home → Maths → Numbers; the skills screen. */
    private Activity skills() throws Exception {
        Activity home = StandIn.next(StandIn.loginFromLauncher(backend, "9876500002"));
        // The first subject card, then the first topic in it; each tap waits for the screen it
        // starts.
        return tapItem(tapItem(home, R.id.subjectCards, 0), R.id.gvTopics, 0);
    }

    /** From the skills screen: the skill → the mode → the level on the mountain; the quiz it opens. */
    private Activity play(Activity skills, int skill, int modeButton, int level) throws Exception {
        Activity mode = tapItem(skills, R.id.gvTopics, skill);
        StandIn.click(mode, modeButton);
        // The mode button's intent is taken and the level screen is built here, so the test holds
        // its controller.
        mountain = Robolectric.buildActivity(SkillLevelScrollActivity.class, shadowOf(mode).getNextStartedActivity()).setup();
        // Waits until the level view exists, then expects it unlocked before tapping it.
        StandIn.until(() -> level(level) != null);
        assertTrue(level(level).isEnabled());
        tap(level(level));
        // Pausing and stopping the mountain matches the quiz covering it; restart() later brings
        // it back.
        mountain.pause().stop();
        return StandIn.next(mountain.get());
    }

    /** The level's mountain (ids 51 to 55: the seed's skills have 5 levels). */
    private View level(int level) {
        // Null until the mountain has added its level views.
        return mountain.get().findViewById(50 + level);
    }

    private Activity tapItem(Activity activity, int listId, int position) throws Exception {
        RecyclerView list = activity.findViewById(listId);
        // findViewHolderForAdapterPosition stays null until the row is laid out, so the tap waits
        // for it.
        StandIn.until(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(position) != null);
        tap(list.findViewHolderForAdapterPosition(position).itemView);
        StandIn.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return StandIn.next(activity);
    }

    /** Answers each MCQ of the quiz with the option of that text. */
    private static void answer(Activity quiz, String... options) throws InterruptedException {
        for (int i = 0; i < options.length; i++) {
            // The number of options given is used as the quiz length in each title, so it must
            // match the number of questions.
            question(quiz, "Question " + (i + 1) + "/" + options.length);
            tap(option(quiz, options[i]));
            submit(quiz);
        }
    }

    /** The result screen the quiz opens once its answers are submitted. */
    private static Activity result(Activity quiz) throws InterruptedException {
        // The result screen is started once the last answer is submitted, so the test waits for
        // it.
        StandIn.until(() -> shadowOf(quiz).peekNextStartedActivity() != null);
        Activity result = StandIn.next(quiz);
        assertEquals(ActivityResult.class, result.getClass());
        return result;
    }

    /** Waits for the question with that title and its options to show. */
    private static void question(Activity quiz, String title) throws InterruptedException {
        // The title comes from the support action bar, so the quiz must be an AppCompatActivity.
        StandIn.until(() -> title.equals(((AppCompatActivity) quiz).getSupportActionBar().getTitle()));
        idle(2100);
    }

    /** The option showing that text. */
    private static View option(View view, String text) {
        // Matches an OptionBtnBase whose MathView content ends with >text</div>, so the text must
        // be the whole last element: "5" matches >5</div> but not >15</div>.
        if (view instanceof OptionBtnBase && ((MathView) view.findViewById(R.id.tvName)).getText().endsWith(">" + text + "</div>")) {
            return view;
        }
        // Otherwise the children are searched depth-first in order, and the first match is
        // returned, or null when the tree has none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = option(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View option(Activity quiz, String text) {
        // Only the game area is searched.
        return option(quiz.findViewById(R.id.gamePlaceHolder), text);
    }

    /** A wrong answer, the second chance the practice gives, and the second answer; its judgement. */
    private static String secondChance(Activity quiz, String wrong, String second) {
        tap(option(quiz, wrong));
        tap(quiz.findViewById(R.id.btnSubmit));
        // The wrong first answer must bring up the second-chance prompt, which is tapped so the
        // test can answer again.
        assertTrue(StandIn.visibleTexts(quiz).contains("Oops! That is not right. Try once more."));
        tap(quiz.findViewById(R.id.secondChanceView));
        tap(option(quiz, second));
        return submit(quiz);
    }

    private static JSONObject last(List<JSONObject> submissions) {
        // Takes the final element, so the list must not be empty.
        return submissions.get(submissions.size() - 1);
    }

    private static void idle(long millis) {
        // Moves the main looper's simulated clock, running whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tap(View view) {
        view.performClick();
        // Runs what the click posted before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Submits the answer, reads the judgement on the feedback panel, goes back to the question and on. */
    private static String submit(Activity quiz) {
        tap(quiz.findViewById(R.id.btnSubmit));
        // Only an ACTION_DOWN is sent to the feedback button, and 700 ms lets the panel show
        // before it is read.
        touch(quiz.findViewById(R.id.btnFeedback), MotionEvent.ACTION_DOWN, 0, 0);
        idle(700);
        String judgement = ((TextView) quiz.findViewById(R.id.resultAnswer).findViewById(R.id.textView)).getText().toString();
        // Tapping the question image goes back from the panel, and the second submit click then
        // moves to the next question or to the result.
        tap(quiz.findViewById(R.id.imgViewQuestions));
        idle(700);
        tap(quiz.findViewById(R.id.btnSubmit));
        return judgement;
    }

    /** Drags an option onto a drop area: a touch, then the drag events the system sends the window. */
    private static void drag(View option, View target) {
        idle(500);
        // The press on the option comes first. The drag events then all land on the target's
        // centre, carrying the option as local state and a plain-text clip description.
        touch(option, MotionEvent.ACTION_DOWN, 0, 0);
        int[] to = center(target);
        View root = option.getRootView();
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(to[0]).setY(to[1]).setLocalState(option)
                    .setClipDescription(new ClipDescription("", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN})).build());
        }
        // the window forgets the drag's target when the drag ends (ViewRootImpl.handleDragEvent)
        ReflectionHelpers.setField(root.getViewRootImpl(), "mCurrentDragView", null);
        // Runs what the drop posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws a match line from the handle of a left option to a right option. */
    private static void line(Activity quiz, String left, String right) {
        View from = option(quiz, left).findViewById(R.id.indicatorImage);
        // a and b are window centres. The moves are relative to the handle's centre: for a = (100,
        // 300) and b = (300, 340), the move lands at (200, 320) and the release at (300, 340).
        int[] a = center(from), b = center(option(quiz, right));
        touch(from, MotionEvent.ACTION_DOWN, 0, 0);
        touch(from, MotionEvent.ACTION_MOVE, (b[0] - a[0]) / 2, (b[1] - a[1]) / 2);
        touch(from, MotionEvent.ACTION_UP, b[0] - a[0], b[1] - a[1]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int[] center(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window position plus half the size, rounded down by integer division: a 101 px wide view
        // at x 10 gives 60.
        return new int[]{at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    /** A touch at the centre of the view (moved by dx, dy), through the window as the screen sends it. */
    private static void touch(View view, int action, int dx, int dy) {
        int[] at = center(view);
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0. The event is dispatched at the
        // root so the window's hit-testing picks the view, and it is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + dx, at[1] + dy, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }
}
