/*
 * These Robolectric tests drive the spoken quiz through its screens as a user would: log in, open
 * a subject and a skill, start level 1, then record and submit synthetic PCM that a
 * ShadowAudioRecord source feeds to the app's recorder. quiz() reaches the quiz through tapItem,
 * record() feeds samples and waits for the recorder thread to end, and submit() waits for the
 * result fragment. last() reads the newest submission held by the inherited backend. setUp grants
 * the microphone before each test, and tearDown drops the audio source so no test reads another's
 * samples.
 */
package com.evvalor.playablo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioRecord;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cyterix.decider.base.config.StorageManager;
import com.evvalor.playablo.carnegie.customviews.WaveformView;
import com.evvalor.playablo.carnegie.quiz.QuizEndReportFragment;
import com.evvalor.playablo.carnegie.quiz.QuizPlayCarnegieActivity;
import com.evvalor.playablo.carnegie.quiz.QuizResultCarnegieFragment;
import com.evvalor.playablo.carnegie.quiz.ReviewCarnegieActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SpokenQuizTest extends StandInTest {
    /**
     * Sample rate for every buffer built here; RATE / 100 = 441 samples is one 10 ms frame, and
     * sample counts convert to milliseconds as 1000 * n / RATE.
     */
    private static final int RATE = 44100;

    @Before
    public void setUp() throws Exception {
        // Granted before every test because each one records through the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // Removes the provider record() installed, whose closure still holds that test's samples
        // and read index.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void spokenQuizShowsMarkedResultMetersAndEndReport() throws Exception {
        AppCompatActivity quiz = quiz();
        StorageManager.getInstance(quiz).setCurrentChildgender("f"); // Kavya, as the child switcher stores her
        assertTrue(StandIn.visibleTexts(quiz).containsAll(List.of("Read the following", "Good morning, teacher.")));
        // A fully clear 1.5 s voice, so the first question should mark no word.
        record(quiz, speech(1500, 1.0));
        submit(quiz);
        StandIn.click(quiz, R.id.btnFinish); // NEXT QUESTION

        title(quiz, "Question 2/2");
        record(quiz, speech(3000, 0.75)); // the last word mumbled
        Fragment result = submit(quiz);
        Spanned marked = (Spanned) ((TextView) result.getView().findViewById(R.id.tvFormatText)).getText();
        assertEquals("Nice to meet you, my friend.", marked.toString().trim());
        // Takes the first colour span; it must cover exactly the final word, the one left mostly
        // unvoiced by speech(3000, 0.75).
        ForegroundColorSpan mispronounced = marked.getSpans(0, marked.length(), ForegroundColorSpan.class)[0];
        assertEquals("friend.", marked.subSequence(marked.getSpanStart(mispronounced), marked.getSpanEnd(mispronounced)).toString());
        assertEquals(0xFFF4BB00, mispronounced.getForegroundColor());
        // The meters keep their label and value in private fields, which are read by reflection.
        View accuracyMeter = result.getView().findViewById(R.id.accuracyMeter), fluencyMeter = result.getView().findViewById(R.id.fluencyMeter);
        assertEquals("Excellent", ReflectionHelpers.getField(accuracyMeter, "message")); // the stand-in's bands
        assertEquals("Just right", ReflectionHelpers.getField(fluencyMeter, "message"));
        assertTrue(accuracyMeter.isShown() && fluencyMeter.isShown());
        assertEquals("SHOW REPORT", ((TextView) result.getView().findViewById(R.id.btnFinish)).getText().toString());
        StandIn.click(quiz, R.id.btnFinish);

        // The report fragment is replaced asynchronously, so the wait also needs its view before
        // anything is looked up.
        StandIn.until(() -> fragment(quiz) instanceof QuizEndReportFragment && fragment(quiz).getView() != null);
        ImageView child = quiz.findViewById(R.id.imageView3);
        assertEquals(R.drawable.img_child_login, shadowOf(child.getDrawable()).getCreatedFromResId());
        JSONObject played = last();
        assertEquals("SE", played.getString("subject_type"));
        assertEquals("[\"friend\"]", played.getJSONArray("mispronounced").toString());
        assertTrue(played.getJSONArray("questions").getJSONObject(1).getString("marked_text").contains(">friend.</font>"));
        List<String> report = StandIn.visibleTexts(quiz);
        // The points line is built from the submitted mark, e.g. mark_obtained 18 gives
        // "18Pts\nQuiz score".
        assertTrue(report.toString(), report.containsAll(List.of("You have cleared this Quiz", played.getInt("mark_obtained") + "Pts\nQuiz score")));
        // Advances the paused main looper by 3 s so delayed posts, such as the badge overlay, run.
        idle(3000);
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.badgeFullScreen).getVisibility());
        assertEquals("ORATOR", played.getJSONArray("badges").getJSONObject(0).getString("badge_title"));
        Object accuracy = ReflectionHelpers.getField(quiz.findViewById(R.id.accuracyMeter), "progress");
        // Compared within 1 because the meter's progress and the submitted accuracy may round
        // differently.
        assertEquals(played.getInt("accuracy"), (int) accuracy, 1);
    }

    @Test
    public void replayAfterRecordAgainPlaysTheNewTakeWithTheMarkerMoving() throws Exception {
        AppCompatActivity quiz = quiz();
        record(quiz, speech(1500, 1.0));
        // Clears the first take so the replay and the submission must use only the second.
        StandIn.click(quiz, R.id.btnTryAgain); // RECORD AGAIN
        short[] take = speech(4000, 1.0); // a longer take, too slow for the sentence
        record(quiz, take);
        StandIn.click(quiz, R.id.btnPlayback);
        WaveformView replay = quiz.findViewById(R.id.playbackWaveformView);
        // speech(4000, 1.0) holds (30 + 400 + 20) * 441 = 198450 samples, or 4500 ms; the 300 ms
        // tolerance covers the repeated last frame the recorder reads between the end of the
        // samples and DONE.
        assertEquals(1000 * take.length / RATE, replay.getAudioLength(), 300); // the new take, to the recorder's last frame
        StandIn.until(() -> replay.getVisibility() == View.INVISIBLE); // played to its end

        Fragment result = submit(quiz);
        View playRecording = result.getView().findViewById(R.id.btnTryAgain);
        assertTrue(playRecording.isShown());
        assertEquals("TRY AGAIN", ((TextView) result.getView().findViewById(R.id.btnFinish)).getText().toString());
        WaveformView waveform = result.getView().findViewById(R.id.playbackWaveformView);
        // A one-slot array so the listener lambda can add to the count.
        int[] played = {0};
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, pcm, format) -> {
            // The track receives 16-bit PCM as bytes, so two bytes make one sample.
            played[0] += pcm.length / 2;
            try { // a device's track takes the samples as it plays them: here 33 ms of sound in 10 ms
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        // Registered only around this playback and removed in finally so a failed wait leaves no
        // listener behind.
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            playRecording.performClick();
            assertEquals(View.VISIBLE, waveform.getVisibility());
            // A marker strictly between start and end proves that it moves during playback, not
            // only when it finishes.
            StandIn.until(() -> waveform.getMarkerPosition() > 0 && waveform.getMarkerPosition() < waveform.getAudioLength());
            StandIn.until(() -> waveform.getVisibility() == View.INVISIBLE); // played to its end
        } finally {
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
        assertEquals(waveform.getAudioLength(), waveform.getMarkerPosition());
        // At least every recorded sample reached the track; the count may be higher because the
        // recording ends with the repeated frame.
        assertTrue(played[0] >= take.length); // the whole recording
    }

    @Test
    public void tooMuchNoiseAsksAgainAndRecordingsAreLimited() throws Exception {
        AppCompatActivity quiz = quiz();
        // Baseline count, so the final check holds whatever earlier logins submitted.
        int submitted = backend.submissions().size();
        // Two seconds of uniform noise in [-4000, 3999] with a fixed seed, so every run hears the
        // same signal.
        short[] noise = new short[RATE * 2];
        Random random = new Random(1);
        for (int i = 0; i < noise.length; i++) {
            noise[i] = (short) (random.nextInt(8000) - 4000);
        }
        record(quiz, noise);
        StandIn.click(quiz, R.id.btnSubmit);
        StandIn.until(() -> StandIn.lastToast() != null); // the analysis runs a second after SUBMIT, behind the loading dialog
        assertEquals("Too much background noise. Please try again", StandIn.lastToast());
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.btnStartover).getVisibility()); // record again

        // Each pass records a clear take and presses RECORD AGAIN; the third press must be refused
        // with the limit toast while SUBMIT stays shown.
        for (int take = 1; take <= 3; take++) {
            record(quiz, speech(1500, 1.0));
            StandIn.click(quiz, R.id.btnTryAgain);
        }
        assertEquals("You can record a maximum of 3 times.", StandIn.lastToast());
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.btnSubmit).getVisibility());
        assertEquals(submitted, backend.submissions().size()); // nothing submitted
    }

    @Test
    public void reviewPagesThroughTheSubmittedSpokenQuiz() throws Exception {
        AppCompatActivity quiz = quiz();
        for (int question = 1; question <= 2; question++) {
            title(quiz, "Question " + question + "/2");
            // Question 1 gets a clear 1.5 s voice and question 2 a 3 s voice with its last quarter
            // mumbled, as in the first test.
            record(quiz, speech(question == 1 ? 1500 : 3000, question == 1 ? 1.0 : 0.75));
            submit(quiz);
            StandIn.click(quiz, R.id.btnFinish);
        }
        StandIn.until(() -> fragment(quiz) instanceof QuizEndReportFragment);
        JSONObject played = last();

        ActivityController<ReviewCarnegieActivity> screen = review(quiz, played);
        Activity review = screen.get();
        ViewPager pages = review.findViewById(R.id.viewPager);
        // More than one child means the pager has laid out the current page and a neighbour.
        StandIn.until(() -> pages.getAdapter() != null && pages.getChildCount() > 1);
        int first = played.getJSONArray("questions").getJSONObject(0).getInt("score");
        int second = played.getJSONArray("questions").getJSONObject(1).getInt("score");
        List<String> texts = StandIn.visibleTexts(review).stream().map(String::trim).collect(Collectors.toList());
        // The second page shows the running total, e.g. scores 10 and 8 give "18pts".
        assertTrue(texts.toString(), texts.containsAll(List.of("Question 1/2", first + "pts", "Good morning, teacher.",
                "Question 2/2", (first + second) + "pts", "Nice to meet you, my friend.")));
        StandIn.click(review, R.id.nextBtn);
        StandIn.until(() -> pages.getCurrentItem() == 1);

        // Kept to check that the screen recreated by the next steps shuts the old engine down.
        TextToSpeech engine = ReviewCarnegieActivity.mTextToSpeech;
        ShadowChoreographer.setPaused(false); // recreate() looks for the new window's view root at once
        idle(100);
        Activity rotated = screen.recreate().get(); // a rotation on Question 2/2: the pages come back from the saved state
        ShadowChoreographer.setPaused(true);
        assertTrue(shadowOf(engine).isShutdown());
        // The static field must now hold a fresh engine made by the recreated screen.
        assertFalse(shadowOf(ReviewCarnegieActivity.mTextToSpeech).isShutdown());
        ViewPager again = rotated.findViewById(R.id.viewPager);
        StandIn.until(() -> again.getAdapter() != null && again.getChildCount() > 1); // loaded again
        texts = StandIn.visibleTexts(rotated).stream().map(String::trim).collect(Collectors.toList());
        assertTrue(texts.toString(), texts.containsAll(List.of("Question 1/2", "Question 2/2", "Nice to meet you, my friend.")));
        StandIn.click(rotated, R.id.nextBtn);
        StandIn.click(rotated, R.id.nextBtn);
        // Page index 2 is the third page, the one listing the mispronounced word.
        StandIn.until(() -> again.getCurrentItem() == 2 && StandIn.visibleTexts(rotated).contains("friend"));
        // NEXT is hidden on the last page.
        assertEquals(View.GONE, rotated.findViewById(R.id.nextBtn).getVisibility());

        List<Runnable> load = new ArrayList<>(); // a review left before its load ends
        // Async loads are captured instead of run, so the screen can be destroyed first; passing
        // null afterwards restores the default executor.
        ShadowPausedAsyncTask.overrideExecutor(load::add);
        ActivityController<ReviewCarnegieActivity> left = review(quiz, played);
        ShadowPausedAsyncTask.overrideExecutor(null);
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // The captured loads finish only after destroy.
        load.forEach(Runnable::run);
        idle(100); // its end: nothing is put on the dead screen
        // No adapter means the finished load set nothing on the destroyed screen.
        assertNull(((ViewPager) left.get().findViewById(R.id.viewPager)).getAdapter());
    }

    @Test
    public void postAssessmentLightsOnceTheSegmentsSkillsArePlayedAndPlaysAsAPostTest() throws Exception {
        Activity home = StandIn.next(StandIn.loginFromLauncher(backend, "9876500002"));
        Activity skills = tapItem(home, R.id.subjectCards, 2);
        View post = skills.findViewById(R.id.btnPost);
        StandIn.until(() -> ((RecyclerView) skills.findViewById(R.id.gvTopics)).getChildCount() == 2);
        assertEquals(ContextCompat.getColor(skills, R.color.colorUnmarked), color(post)); // Describing Things not played since the last one
        StandIn.click(skills, R.id.btnPost);
        // While the button shows the unmarked colour, clicking it starts nothing.
        assertNull(shadowOf(skills).peekNextStartedActivity());

        // Position 1 in the skills list.
        AppCompatActivity quiz = quiz(skills, 1); // Describing Things, level 1
        for (int question = 1; question <= 2; question++) {
            title(quiz, "Question " + question + "/2");
            // Clear 3 s takes, so both questions finish normally and mark the skill as played.
            record(quiz, speech(3000, 1.0));
            submit(quiz);
            StandIn.click(quiz, R.id.btnFinish);
        }
        StandIn.until(() -> fragment(quiz) instanceof QuizEndReportFragment);

        Activity again = tapItem(home, R.id.subjectCards, 2);
        StandIn.until(() -> ((RecyclerView) again.findViewById(R.id.gvTopics)).getChildCount() == 2);
        // After the skill is played, the post button takes the secondary colour and becomes
        // active.
        assertEquals(ContextCompat.getColor(again, R.color.secondaryColor), color(again.findViewById(R.id.btnPost)));
        StandIn.click(again, R.id.btnPost);
        AppCompatActivity test = (AppCompatActivity) StandIn.next(again);
        title(test, "Question 1/4"); // the segment's sentences
        assertEquals(6, StorageManager.getInstance(test).getSelectedQuizMode()); // post test
        // The same slow take that in a normal quiz still offers PLAY RECORDING.
        record(test, speech(4000, 1.0)); // too slow
        Fragment result = submit(test);
        assertEquals(View.GONE, result.getView().findViewById(R.id.btnTryAgain).getVisibility()); // no PLAY RECORDING
        assertEquals("NEXT QUESTION", ((TextView) result.getView().findViewById(R.id.btnFinish)).getText().toString());
    }

    // ---- playing, as a user does ----

    /** Logs in as Kavya's family: Home → Communicative English → Greetings → level 1; the spoken quiz. */
    private AppCompatActivity quiz() throws Exception {
        // Subject card 2, then skill 0, the first skill on the skills screen.
        Activity home = StandIn.next(StandIn.loginFromLauncher(backend, "9876500002"));
        return quiz(tapItem(home, R.id.subjectCards, 2), 0);
    }

    /** The skills screen's skill at that position → level 1; the spoken quiz. */
    private AppCompatActivity quiz(Activity skills, int skill) throws Exception {
        Activity mountain = tapItem(skills, R.id.gvTopics, skill);
        // The view with id 51 is added only after the screen has loaded, so it is awaited before
        // the click.
        StandIn.until(() -> mountain.findViewById(51) != null);
        StandIn.click(mountain, 51);
        AppCompatActivity quiz = (AppCompatActivity) StandIn.next(mountain);
        assertEquals(QuizPlayCarnegieActivity.class, quiz.getClass());
        // Every quiz reached here starts at question 1 of 2; the wait also ensures the question
        // fragment is in place.
        title(quiz, "Question 1/2");
        return quiz;
    }

    /** The review of that played quiz, opened from the end report's screen. */
    private static ActivityController<ReviewCarnegieActivity> review(AppCompatActivity quiz, JSONObject played) throws Exception {
        // Launches through the same entry the end report uses, then builds a real controller from
        // the captured intent; setup() takes it to resumed and visible.
        ActivityInvoker.launchCarnegieQuizReview(quiz, played.getInt("quiz_id"), "time");
        Intent started = shadowOf(quiz).getNextStartedActivity();
        assertEquals(ReviewCarnegieActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ReviewCarnegieActivity.class, started).setup();
    }

    private Activity tapItem(Activity activity, int listId, int position) throws Exception {
        RecyclerView list = activity.findViewById(listId);
        // findViewHolderForAdapterPosition is null until the item is bound and laid out, so both
        // adapter and holder are awaited.
        StandIn.until(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        StandIn.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return StandIn.next(activity);
    }

    private static void title(AppCompatActivity quiz, String title) throws InterruptedException {
        // The title alone can change before the question fragment exists, so its record button is
        // awaited too.
        StandIn.until(() -> title.equals(quiz.getSupportActionBar().getTitle()) && quiz.findViewById(R.id.btnStartover) != null);
    }

    private static Fragment fragment(AppCompatActivity quiz) {
        // The quiz screen shows its question, result and report fragments in this container.
        return quiz.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    /** RECORD, the microphone hears these samples (then their last 10 ms over and over), DONE. */
    private static void record(AppCompatActivity quiz, short[] samples) throws InterruptedException {
        // Read index shared by the recorder thread and the test thread.
        int[] at = {0};
        ShadowAudioRecord.setSourceProvider(recorder -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // With all samples read, the read blocks until DONE changes the recording state.
                while (at[0] >= samples.length && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    Thread.yield(); // nothing more to hear until DONE
                }
                if (at[0] >= samples.length) { // DONE: as a device, the read under way ends a moment later
                    // Parks 100 ms so the last read after DONE returns late, as on a device.
                    LockSupport.parkNanos(100_000_000);
                }
                for (int i = 0; i < size; i++) {
                    // Past the end, the last 10 ms repeats: index samples.length - 441 + i % 441,
                    // so i = 0 and i = 441 both read samples.length - 441; the array must hold at
                    // least one frame.
                    buffer[offset + i] = at[0] < samples.length ? samples[at[0]++] : samples[samples.length - RATE / 100 + i % (RATE / 100)];
                }
                // Every read reports a full buffer.
                return size;
            }
        });
        // The first press starts recording; the second, as DONE, comes only after every sample has
        // been read.
        StandIn.click(quiz, R.id.btnStartover);
        StandIn.until(() -> at[0] >= samples.length);
        StandIn.click(quiz, R.id.btnStartover);
        // Waits for the recorder thread to exit so the take is complete before anything plays or
        // submits it.
        StandIn.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("AudioRecorder Thread")));
    }

    /** SUBMIT; the result once the analyser and the stand-in's score call answered. */
    private static Fragment submit(AppCompatActivity quiz) throws InterruptedException {
        StandIn.click(quiz, R.id.btnSubmit);
        // The result fragment arrives asynchronously, so its view is awaited too.
        StandIn.until(() -> fragment(quiz) instanceof QuizResultCarnegieFragment && fragment(quiz).getView() != null);
        return fragment(quiz);
    }

    /**
     * Speech: 0.3 s of quiet, a voice of that length (clear up to that share of it, then only every fourth 10 ms
     * frame voiced, as a mumbled word), 0.2 s of quiet.
     */
    private static short[] speech(int millis, double clear) {
        // frame is 441 samples; lead is 30 frames (0.3 s) of quiet, and 20 more frames (0.2 s)
        // follow the voice.
        int frame = RATE / 100, lead = 30, frames = millis / 10;
        // E.g. millis 1500 gives 150 voice frames and (30 + 150 + 20) * 441 = 88200 samples, two
        // seconds.
        short[] samples = new short[(lead + frames + 20) * frame];
        // A fixed seed keeps the quiet noise the same in every run.
        Random random = new Random(2);
        for (int f = 0; f < lead + frames + 20; f++) {
            int v = f - lead;
            // E.g. millis 3000, clear 0.75: v below 225 is voiced, then from 225 to 299 only
            // frames with v % 4 == 0 and the final frame 299 are voiced.
            boolean voiced = v >= 0 && v < frames && (v < clear * frames || v % 4 == 0 || v == frames - 1);
            for (int i = 0; i < frame; i++) {
                int n = f * frame + i;
                // Voiced samples are a 220 Hz sine with amplitude 8000; quiet ones are noise in
                // [-30, 29].
                samples[n] = (short) (voiced ? 8000 * Math.sin(2 * Math.PI * 220 * n / RATE) : random.nextInt(60) - 30);
            }
        }
        return samples;
    }

    private static int color(View button) {
        // The background must be a GradientDrawable; its colour state list's default is the shown
        // colour.
        return ((GradientDrawable) button.getBackground()).getColor().getDefaultColor();
    }

    private JSONObject last() {
        List<JSONObject> all = backend.submissions();
        // The newest submission; an empty list makes get(-1) throw.
        return all.get(all.size() - 1);
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock forward, running every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
