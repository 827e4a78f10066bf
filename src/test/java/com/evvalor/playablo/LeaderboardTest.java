/*
 * Drives the leaderboard screen under Robolectric: each test logs in through the launcher with a
 * seeded parent's mobile number, taps the home page's leaderboard button and reads what the screen
 * draws. Expected rankings are recomputed from the backend's own children and submissions, so rows
 * are checked against data rather than against fixed scores. Rows are read by asking the list's
 * adapter for each view directly, so the check does not depend on the ListView having laid them
 * out. Other tests cover the achievements tab, including an answer that arrives after its tab was
 * left, and the dialog shown when the city filter is chosen for a child with no city.
 */
package com.evvalor.playablo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.evvalor.playablo.activities.LeaderboardActivity;
import com.evvalor.playablo.activities.ProfileSettingActivity;
import com.evvalor.playablo.views.AchievementDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest extends StandInTest {
    /** Logs in from the launcher and taps the home page's leaderboard button. */
    private Activity leaderboard(String mobile) throws Exception {
        Activity home = StandIn.next(StandIn.loginFromLauncher(backend, mobile));
        StandIn.click(home, R.id.leaderboard);
        Activity board = StandIn.next(home);
        // Fails at once if the leaderboard button opened any other screen.
        assertEquals(LeaderboardActivity.class, board.getClass());
        return board;
    }

    /**
     * The text reads "You are ranked N out of M children" once the board has loaded, which is why
     * the tests wait on how it ends.
     */
    private static String rank(Activity board) {
        return ((TextView) board.findViewById(R.id.tvRankDescription)).getText().toString();
    }

    /** The leaderboard's rows as the list's adapter draws them: rank, name, points and the city or school column. */
    private static List<String> rows(Activity board) {
        ListView list = board.findViewById(R.id.lvLeaderBoard);
        List<String> rows = new ArrayList<>();
        // Each row is built with a null convertView, so every row is a fresh view and none is
        // reused. A row with no city column ends in a space that trim removes, e.g. "5 Tara 38 "
        // becomes "5 Tara 38".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(String.join(" ", text(row, R.id.tvRank), text(row, R.id.tvName), text(row, R.id.tvPoints), text(row, R.id.tvCity)).trim());
        }
        return rows;
    }

    /** The child's row without its rank. */
    private static String row(Activity board, String child) {
        // Drops everything up to the first space, which is the rank, then matches the name
        // followed by a space, so "Dev" does not match a longer name that starts with it. Returns
        // null when the child has no row, which makes the list equality asserts fail with a
        // readable value.
        return rows(board).stream().map(r -> r.substring(r.indexOf(' ') + 1)).filter(r -> r.startsWith(child + " ")).findFirst().orElse(null);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The points each child of the seed's families scored, by first name, summed from the stand-in's submissions. */
    private Map<String, Integer> points() throws Exception {
        Map<String, Integer> points = new HashMap<>();
        // Only children of these four parents get an entry, so assertRanked can check points only
        // for children of these families.
        for (String mobile : List.of("9876500002", "9876500005", "9876500014", "9876500021")) {
            JSONArray children = backend.childrenOfParent(mobile);
            for (int i = 0; i < children.length(); i++) {
                String id = children.getJSONObject(i).getString("child_id");
                // Keyed by first name, so two children sharing a first name would overwrite each
                // other. Each child's total sums the points of every submission with its child_id,
                // and optInt counts a missing points value as 0.
                points.put(children.getJSONObject(i).getString("first_name"), backend.submissions().stream()
                        .filter(q -> q.optString("child_id").equals(id)).mapToInt(q -> q.optInt("points")).sum());
            }
        }
        return points;
    }

    /**
     * The rows hold exactly these children, each with the points the stand-in holds for it, ranked by them; the
     * rank text gives Kavya's rank and their count.
     */
    private void assertRanked(Activity board, List<String> children) throws Exception {
        // The child count in the rank text is what shows that the current filter's reload has
        // finished, so the rows are read only after it matches.
        StandIn.until(() -> rank(board).endsWith(" out of " + children.size() + " children"));
        Map<String, Integer> points = points();
        List<String> rows = rows(board);
        assertEquals(children.size(), rows.size());
        int last = Integer.MAX_VALUE;
        for (int i = 0; i < rows.size(); i++) {
            String[] row = rows.get(i).split(" ");
            int scored = Integer.parseInt(row[2]);
            // Each row must name an expected child, show exactly that child's summed points and
            // not score more than the row above it.
            assertTrue(children.contains(row[1]) && scored == points.get(row[1]) && scored <= last);
            // A tie repeats the rank of the row above, otherwise the rank is the 1-based position.
            // So points 50, 45, 45, 30 must show ranks 1, 2, 2, 4. last starts at
            // Integer.MAX_VALUE, so the first row takes rank 1 and never reads a row before it.
            assertEquals(scored == last ? Integer.parseInt(rows.get(i - 1).split(" ")[0]) : i + 1, Integer.parseInt(row[0]));
            last = scored;
            // The rank text must agree with the row of Kavya, the logged-in family's current
            // child.
            if (row[1].equals("Kavya")) {
                assertEquals("You are ranked " + row[0] + " out of " + children.size() + " children", rank(board));
            }
        }
    }

    @Test
    public void theLeaderboardRanksTheChildrenByPointsAcrossTheAppTheCityAndTheSchool() throws Exception {
        Activity board = leaderboard("9876500002");
        assertRanked(board, List.of("Kavya", "Arjun", "Rohan", "Isha", "Meena", "Tara", "Dev"));
        // On the default tab the last column is the city: Rohan's shows Bengaluru and Tara's is
        // empty.
        assertEquals(List.of("Rohan 45 Bengaluru", "Tara 38"), List.of(row(board, "Rohan"), row(board, "Tara")));

        // The city filter keeps only the children in Kavya's city, and the last column switches to
        // the school, which is empty for Dev.
        StandIn.click(board, R.id.tvMyCity);
        assertRanked(board, List.of("Kavya", "Rohan", "Meena", "Dev"));
        assertEquals(List.of("Meena 25 Green Valley School", "Dev 30"), List.of(row(board, "Meena"), row(board, "Dev")));

        // The school filter narrows the board to three children, and the last column is then
        // empty.
        StandIn.click(board, R.id.tvMySchool);
        assertRanked(board, List.of("Kavya", "Rohan", "Meena"));
        assertEquals("Meena 25", row(board, "Meena"));
    }

    @Test
    public void achievementsShowTheBadgesAwardedAndABadgeOpensItsDetail() throws Exception {
        Activity board = leaderboard("9876500002");
        ViewGroup tabs = board.findViewById(R.id.tabsParentView);
        // Waits for the board's own load first, so that load is not caught by the executor swap
        // below.
        StandIn.until(() -> rank(board).endsWith(" children"));
        // to the achievements, and back to the board while their answer is on its way
        FragmentManager fragments = ((FragmentActivity) board).getSupportFragmentManager();
        List<Runnable> load = new ArrayList<>();
        // While this override holds, every AsyncTask that is executed is queued in load instead of
        // running, so the achievements' request runs only when the test says.
        ShadowPausedAsyncTask.overrideExecutor(load::add);
        tabs.getChildAt(1).performClick();
        fragments.executePendingTransactions(); // the achievements' view is made and their load starts
        // Restores the normal executor before anything else starts a task.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The captured task runs on its own thread and is joined, so its work is done and its
        // result is waiting on the main looper before the tab is switched back. load.get(0) throws
        // if the tab started no task.
        Thread answer = new Thread(load.get(0));
        answer.start();
        answer.join();
        tabs.getChildAt(0).performClick();
        fragments.executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle(); // the answer comes to a fragment no longer shown
        // Reopening the tab builds a new achievements view that loads again, and its grid must
        // fill in spite of the earlier answer.
        tabs.getChildAt(1).performClick();
        StandIn.until(() -> board.findViewById(R.id.gvBadges) != null && ((GridView) board.findViewById(R.id.gvBadges)).getChildCount() > 0);
        assertTrue(StandIn.visibleTexts(board).containsAll(List.of("Maths", "2 ZERO ERROR")));
        String kavya = backend.childrenOfParent("9876500002").getJSONObject(0).getString("child_id");
        long awarded = backend.submissions().stream().filter(q -> q.optString("child_id").equals(kavya))
                .filter(q -> q.optJSONArray("badges").toString().contains("ZERO ERROR")).count();
        // Two of Kavya's submissions carry the ZERO ERROR badge, which matches the "2 ZERO ERROR"
        // tile.
        assertEquals(2, awarded);

        GridView badges = board.findViewById(R.id.gvBadges);
        // The first tile is the ZERO ERROR badge. Its detail dialog appears only after the main
        // looper runs the click's work.
        badges.performItemClick(badges.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals(AchievementDialog.class, detail.getClass());
        assertEquals("ZERO ERROR", text(detail.getWindow().getDecorView(), R.id.tvvTitle));
        assertEquals("Every answer of a Challenger quiz right", text(detail.getWindow().getDecorView(), R.id.tvSubTitle));
    }

    @Test
    public void aChildWithoutACityIsAskedToUpdateTheProfileForTheCityLeaderboard() throws Exception {
        Activity board = leaderboard("9876500021");
        // The \d matches a single-digit rank, which is enough for seven children.
        StandIn.until(() -> rank(board).matches("You are ranked \\d out of 7 children"));
        JSONObject tara = backend.childrenOfParent("9876500021").getJSONObject(0);
        // A CityId of 0 is how this child is stored without a city, which is the condition this
        // test depends on.
        assertEquals(0, tara.getInt("CityId"));

        StandIn.click(board, R.id.tvMyCity);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(board.getString(R.string.leader_board_update_city_child), text(ask.getWindow().getDecorView(), R.id.tvDescription));
        // The dialog's button has view id 0, so it is looked up by that id.
        assertEquals("Update Now", text(ask.getWindow().getDecorView(), 0));
        ask.findViewById(0).performClick();
        // Tapping it must open profile settings and also dismiss the dialog.
        assertEquals(ProfileSettingActivity.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ask.isShowing());
    }
}
