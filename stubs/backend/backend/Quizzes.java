/*
 * Part of the server stand-in (see Backend): quiz questions per skill and level, and submitting a quiz.
 *
 * Questions come from seed.json "questions": {"<skillId>": [question]}, a question served at the levels in its
 * "levels" (every level when absent). Seed form: {id, type (mcq, mmcq, order, match, sort), text, why (optional
 * explanation)} and by type: mcq/mmcq "options" and "answer" (the right option texts); order "options" in the
 * right order; match "pairs" [[left, right]]; sort "groups" [[title, [options]], [title, [options]]].
 * An option's metadata_id is question id * 100 + its place (match: left 1.., right 51..).
 *
 * Rules, from what the app's result screen shows and computes (ActivityResult, ActivityQuizPlay): a time trial
 * clears the level with at least 5 points (MIN_UNLOCK_POINT), practice with at least 60% of its questions right in
 * either attempt (MIN_UNLOCK_PERCENT). A cleared level is told the parent (a notification); a cleared time trial
 * unlocks the next level (Backend.unlocked; in practice the app opens every level). A question's points in a time trial: 3 within
 * 10 s, 2 within 20 s, 1 within the quiz time (the app takes them from "score"); in practice the app scores 1 a
 * right answer, so TotalScore counts 1 a question there. Bonus (BonusScreen): a time trial with every answer
 * right earns 5 bonus points; a quiz's "points" are its marks and its bonus. Badges (AchievementData, kept in
 * the child's "achivement", the form CommonParser reads): ZERO ERROR (a time trial with every answer right), NO
 * SECOND CHANCE (a practice quiz right at every first attempt), COMEBACK KID (a level cleared after failing it
 * at the last try), HAT TRICK (every third cleared quiz in a row), and the points badges as the child's points
 * pass 1000, 3000, ...
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

class Quizzes {
    static final int QUIZ_TIME = 30;
    static final int MIN_UNLOCK_POINT = 5;
    static final int MIN_UNLOCK_PERCENT = 60;
    static final int PERFECT_BONUS = 5;
    static final int[] POINT_BADGES = {1000, 3000, 5000, 10000, 20000, 50000, 100000};

    private final Backend b;
    /** Quizzes served and not yet submitted, by QuizId: child_id, skill_id, level, mode, total_mark, questions (seed form). */
    private final Map<Integer, JSONObject> served = new ConcurrentHashMap<>();

    Quizzes(Backend backend) {
        b = backend;
    }

    void register() throws JSONException {
        b.route("POST /ws/getQuiz", r -> Backend.json(getQuiz(r.json())));
        b.route("POST /ws/submitQuizJson", r -> {
            synchronized (b.submissions) {
                return Backend.json(submit(r.json()));
            }
        });
    }

    private JSONObject getQuiz(JSONObject req) throws JSONException {
        int skillId = req.optInt("category_id");
        int level = req.optInt("level_number");
        String childId = req.optString("childId");
        if (b.catalog.skill(skillId) == null || !b.children.containsKey(childId)) {
            return Backend.fail(404, "No such skill or child");
        }
        JSONArray chosen = bank(b, skillId, level);
        JSONArray questions = new JSONArray();
        int total = 0;
        for (int i = 0; i < chosen.length(); i++) {
            questions.put(appForm(chosen.getJSONObject(i)));
            total += req.optInt("mode") == 2 ? 1 : 3;
        }
        int quizId = Integer.parseInt(b.newId());
        served.put(quizId, new JSONObject().put("child_id", childId).put("skill_id", skillId).put("level", level)
                .put("mode", req.optInt("mode") == 2 ? "practice" : "time").put("total_mark", total).put("questions", chosen));
        return Backend.ok(new JSONObject().put("QuizId", quizId).put("QuizTime", QUIZ_TIME).put("TotalScore", total)
                .put("Questions", questions));
    }

    /** The questions of the bank (seed "questions") served at that level of the skill, in the seed's form. */
    static JSONArray bank(Backend b, int skillId, int level) throws JSONException {
        return atLevel(b.seed.optJSONObject("questions") == null ? null
                : b.seed.getJSONObject("questions").optJSONArray(String.valueOf(skillId)), level);
    }

    /** The questions (or spoken sentences) served at that level: those with no "levels", or that name it. */
    static JSONArray atLevel(JSONArray items, int level) throws JSONException {
        JSONArray chosen = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONArray levels = items.getJSONObject(i).optJSONArray("levels");
            if (levels == null || strings(levels).contains(String.valueOf(level))) {
                chosen.put(items.getJSONObject(i));
            }
        }
        return chosen;
    }

    /** A seed question in the form ActivityQuizPlay and the quiz views read. */
    static JSONObject appForm(JSONObject q) throws JSONException {
        int id = q.getInt("id");
        String type = q.getString("type");
        JSONObject out = new JSONObject().put("question_id", id).put("question_type", type)
                .put("question_text", q.getString("text")).put("question_image", "")
                .put("FeedbackForCorrectAnswer", answerText(q))
                .put("FeedbackForIncorrectAnswer", answerText(q) + (q.has("why") ? ": " + q.getString("why") : ""))
                .put("ImageForCorrectAnswer", "").put("ImageForIncorrectAnswer", "")
                .put("score", new JSONArray().put(mark(10, 3)).put(mark(20, 2)).put(mark(QUIZ_TIME, 1)));
        JSONArray right = new JSONArray();
        switch (type) {
            case "match": {
                JSONArray pairs = q.getJSONArray("pairs");
                JSONArray left = new JSONArray(), rightSide = new JSONArray();
                for (int i = 0; i < pairs.length(); i++) {
                    left.put(option(id * 100 + 1 + i, pairs.getJSONArray(i).getString(0)));
                    rightSide.put(option(id * 100 + 51 + i, pairs.getJSONArray(i).getString(1)));
                    right.put(id * 100 + 51 + i);
                }
                out.put("group1", new JSONObject().put("options", left)).put("group2", new JSONObject().put("options", rightSide));
                break;
            }
            case "sort": {
                JSONArray options = new JSONArray();
                int n = 1;
                for (int g = 0; g < 2; g++) {
                    JSONArray group = q.getJSONArray("groups").getJSONArray(g);
                    JSONArray ids = new JSONArray();
                    for (int i = 0; i < group.getJSONArray(1).length(); i++, n++) {
                        options.put(option(id * 100 + n, group.getJSONArray(1).getString(i)));
                        ids.put(id * 100 + n);
                    }
                    out.put("group" + (g + 1), new JSONObject().put("title", group.getString(0)).put("right_metadata_ids", ids));
                }
                out.put("options", options);
                break;
            }
            default: {
                JSONArray options = q.getJSONArray("options");
                JSONArray list = new JSONArray();
                List<String> answers = strings(q.optJSONArray("answer"));
                for (int i = 0; i < options.length(); i++) {
                    list.put(option(id * 100 + 1 + i, options.getString(i)));
                    if (!type.equals("order") && answers.contains(options.getString(i))) {
                        right.put(id * 100 + 1 + i);
                    }
                }
                if (type.equals("order")) {
                    for (int i = 0; i < options.length(); i++) {
                        right.put(id * 100 + 1 + i);
                    }
                }
                out.put("options", list);
            }
        }
        return out.put("right_answer_metadata_ids", right);
    }

    private static JSONObject option(int metadataId, String value) throws JSONException {
        return new JSONObject().put("metadata_id", metadataId).put("value", value).put("source_type", "text");
    }

    private static JSONObject mark(int secondsUpto, int mark) throws JSONException {
        return new JSONObject().put("seconds_upto", secondsUpto).put("mark", mark);
    }

    /** The right answer as a reader sees it (the feedback after an answer, the record's question). */
    private static String answerText(JSONObject q) throws JSONException {
        switch (q.getString("type")) {
            case "match": {
                List<String> parts = new ArrayList<>();
                JSONArray pairs = q.getJSONArray("pairs");
                for (int i = 0; i < pairs.length(); i++) {
                    parts.add(pairs.getJSONArray(i).getString(0) + " = " + pairs.getJSONArray(i).getString(1));
                }
                return String.join(", ", parts);
            }
            case "sort": {
                JSONArray groups = q.getJSONArray("groups");
                return groups.getJSONArray(0).getString(0) + ": " + join(groups.getJSONArray(0).getJSONArray(1)) + "; "
                        + groups.getJSONArray(1).getString(0) + ": " + join(groups.getJSONArray(1).getJSONArray(1));
            }
            case "order":
                return join(q.getJSONArray("options"));
            default:
                return join(q.getJSONArray("answer"));
        }
    }

    private static String join(JSONArray items) throws JSONException {
        return String.join(", ", strings(items));
    }

    private static List<String> strings(JSONArray items) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            list.add(items.getString(i));
        }
        return list;
    }

    /** The right answer in the form the app sends the given one (GivenAnsIds). */
    private static String correctIds(JSONObject q) throws JSONException {
        int id = q.getInt("id");
        JSONObject app = appForm(q);
        JSONArray right = app.getJSONArray("right_answer_metadata_ids");
        switch (q.getString("type")) {
            case "match": {
                List<String> parts = new ArrayList<>();
                for (int i = 0; i < right.length(); i++) {
                    parts.add((id * 100 + 1 + i) + "=" + right.getInt(i));
                }
                return String.join(",", parts);
            }
            case "sort":
                return joinIds(app.getJSONObject("group1").getJSONArray("right_metadata_ids")) + "="
                        + joinIds(app.getJSONObject("group2").getJSONArray("right_metadata_ids"));
            default:
                return joinIds(right);
        }
    }

    private static String joinIds(JSONArray ids) throws JSONException {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            parts.add(String.valueOf(ids.getInt(i)));
        }
        return String.join(",", parts);
    }

    /** Whether a given answer is the right one: order and MCQ as sent, the others whatever order they were given in. */
    private static boolean isRight(JSONObject q, String given) throws JSONException {
        String correct = correctIds(q);
        switch (q.getString("type")) {
            case "mmcq":
            case "match":
                return new TreeSet<>(Arrays.asList(given.split(","))).equals(new TreeSet<>(Arrays.asList(correct.split(","))));
            case "sort": {
                String[] g = (given + " ").split("="), c = correct.split("=");
                return g.length == 2 && new TreeSet<>(Arrays.asList(g[0].split(","))).equals(new TreeSet<>(Arrays.asList(c[0].split(","))))
                        && new TreeSet<>(Arrays.asList(g[1].trim().split(","))).equals(new TreeSet<>(Arrays.asList(c[1].split(","))));
            }
            default:
                return given.equals(correct);
        }
    }

    private JSONObject submit(JSONObject req) throws JSONException {
        JSONObject quiz = served.get(req.optInt("QuizID"));
        String childId = req.optString("childId", req.optString("ChildId"));
        if (quiz == null || !quiz.getString("child_id").equals(childId)) {
            return Backend.fail(404, "No such quiz to submit");
        }
        served.remove(req.optInt("QuizID")); // a quiz is submitted once
        JSONObject child = b.children.get(childId);
        int skillId = quiz.getInt("skill_id");
        int level = quiz.getInt("level");
        String mode = quiz.getString("mode");
        JSONObject[] path = b.catalog.pathOfSkill(skillId);

        // the questions with the child's answers, times and scores as the app sent them
        JSONArray seedQuestions = quiz.getJSONArray("questions");
        JSONArray scores = req.optJSONArray("Scores") == null ? new JSONArray() : req.getJSONArray("Scores");
        JSONArray questions = new JSONArray();
        int marks = 0, answeredRight = 0;
        boolean allFirstAttempt = true;
        for (int i = 0; i < seedQuestions.length(); i++) {
            JSONObject q = seedQuestions.getJSONObject(i);
            JSONObject given = null;
            for (int s = 0; s < scores.length(); s++) {
                if (scores.getJSONObject(s).optInt("QuestionID") == q.getInt("id")) {
                    given = scores.getJSONObject(s);
                }
            }
            String answer = given == null ? "" : given.optString("GivenAnsIds");
            int score = given == null ? 0 : given.optInt("Score");
            boolean right = given != null && isRight(q, answer);
            marks += score;
            answeredRight += right ? 1 : 0;
            allFirstAttempt &= right && given.optInt("Attempt", 1) == 1;
            questions.put(asked(q, answer, right, given == null ? 0 : given.optInt("TimeTaken"), score,
                    given == null ? 0 : given.optInt("Attempt", 1)));
        }
        int count = seedQuestions.length();
        boolean cleared = mode.equals("time") ? marks >= MIN_UNLOCK_POINT
                : count > 0 && answeredRight * 100 >= MIN_UNLOCK_PERCENT * count;
        boolean perfect = count > 0 && answeredRight == count;
        int bonus = mode.equals("time") && perfect ? PERFECT_BONUS : 0;

        // badges, by the rules above, from this quiz and the child's earlier ones
        List<String[]> earned = new ArrayList<>();
        if (mode.equals("time") && perfect) {
            earned.add(new String[]{"ZERO ERROR", "Every answer of a Challenger quiz right"});
        }
        if (mode.equals("practice") && allFirstAttempt && count > 0) {
            earned.add(new String[]{"NO SECOND CHANCE", "Every answer right without a second chance"});
        }
        JSONObject lastTry = null;
        int streak = cleared ? 1 : 0;
        boolean streakGoing = cleared;
        int pointsBefore = 0;
        for (int i = b.submissions.size() - 1; i >= 0; i--) {
            JSONObject s = b.submissions.get(i);
            if (!s.getString("child_id").equals(childId)) {
                continue;
            }
            pointsBefore += s.optInt("points");
            if (!s.getString("subject_type").equals("NE")) {
                continue;
            }
            if (lastTry == null && s.getInt("skill_id") == skillId && s.getInt("level") == level && s.getString("mode").equals(mode)) {
                lastTry = s;
            }
            streakGoing &= s.optBoolean("cleared");
            streak += streakGoing ? 1 : 0;
        }
        if (cleared && lastTry != null && !lastTry.optBoolean("cleared")) {
            earned.add(new String[]{"COMEBACK KID", "Cleared a level after missing it"});
        }
        if (cleared && streak % 3 == 0) {
            earned.add(new String[]{"HAT TRICK", "Three levels cleared in a row"});
        }
        int pointsAfter = pointsBefore + marks + bonus;
        for (int threshold : POINT_BADGES) {
            if (pointsBefore < threshold && pointsAfter >= threshold) {
                earned.add(new String[]{threshold + " POINTS", "Scored " + threshold + " points"});
            }
        }
        JSONArray badges = new JSONArray();
        for (String[] badge : earned) {
            badges.put(new JSONObject().put("badge_title", badge[0]).put("description", badge[1]).put("badge_count", award(child, badge)));
        }

        // the next level, for a cleared level
        String unlockedLevel = "";
        if (cleared) {
            unlockedLevel = String.valueOf(unlockNext(b, childId, skillId, level, mode));
            JSONObject parent = b.parentById(String.valueOf(child.optInt("family_id")));
            b.notify(childId, parent == null ? null : parent.getString("parent_id"), "Push", "Level cleared",
                    child.optString("first_name") + " cleared level " + level + " of " + path[2].getString("skill_name")
                            + " (" + path[0].getString("subject_name") + ")", null);
        }

        b.submissions.add(new JSONObject().put("quiz_id", req.getInt("QuizID")).put("child_id", childId)
                .put("subject_id", path[0].getInt("subject_id")).put("subject_name", path[0].getString("subject_name"))
                .put("subject_type", path[0].getString("SubjectType")).put("topic_id", path[1].getInt("topic_id"))
                .put("topic_name", path[1].getString("topic_name")).put("skill_id", skillId)
                .put("skill_name", path[2].getString("skill_name")).put("level", level).put("mode", mode)
                .put("mark_obtained", marks).put("total_mark", quiz.getInt("total_mark"))
                .put("right", req.optInt("TotalRightAns")).put("wrong", req.optInt("TotalWrongAns"))
                .put("points", marks + bonus).put("bonus_points", bonus).put("cleared", cleared).put("badges", badges)
                .put("created_time", Backend.now()).put("questions", questions));

        JSONObject data = new JSONObject().put("unlocked_level_number", unlockedLevel);
        if (badges.length() > 0) {
            data.put("achivement", new JSONArray().put(new JSONObject().put("badges", badges)));
        }
        if (bonus > 0) {
            data.put("bonus", new JSONArray().put(new JSONObject().put("bonus_points", bonus).put("bonus_title", "Perfect quiz bonus")));
        }
        return Backend.ok(data);
    }

    /** A question of a submitted quiz's record (Backend.submissions) with the child's answer. */
    private static JSONObject asked(JSONObject q, String answer, boolean right, int timeTaken, int score, int attempt) throws JSONException {
        return new JSONObject().put("question_id", q.getInt("id")).put("question_type", q.getString("type"))
                .put("question", q.getString("text")).put("correct_answer", correctIds(q)).put("user_answer", answer)
                .put("is_correct", right).put("time_taken", timeTaken).put("score", score).put("attempt", attempt);
    }

    /** The level after a cleared one, which a cleared time trial unlocks (Backend.unlocked). */
    static int unlockNext(Backend b, String childId, int skillId, int level, String mode) throws JSONException {
        int next = Math.min(level + 1, b.catalog.skill(skillId).optInt("levels", 1));
        if (mode.equals("time")) {
            next = Math.max(next, b.catalog.unlockedLevel(childId, skillId));
            b.unlocked.put(childId + "/" + skillId, next);
        }
        return next;
    }

    /**
     * A quiz the seed says the child played (Backend.seedPlayedQuizzes), made what a submission would have left:
     * its questions are the level's in the bank with the child's answers (right or wrong as the seed's record of
     * the question says, else the quiz's share of right answers first; a wrong one is wrongIds), and a cleared
     * level unlocks the next. A seed record that already has the question's answer (user_answer) stays as it is.
     */
    static void played(Backend b, JSONObject quiz) throws JSONException {
        JSONArray seeded = quiz.getJSONArray("questions");
        JSONArray chosen = bank(b, quiz.getInt("skill_id"), quiz.getInt("level"));
        if (chosen.length() > 0 && (seeded.length() == 0 || !seeded.getJSONObject(0).has("user_answer"))) {
            int rights = Math.round(chosen.length() * quiz.optInt("right") / (float) Math.max(1, quiz.optInt("right") + quiz.optInt("wrong")));
            JSONArray questions = new JSONArray();
            for (int i = 0; i < chosen.length(); i++) {
                JSONObject q = chosen.getJSONObject(i);
                JSONObject record = null;
                for (int s = 0; s < seeded.length(); s++) {
                    record = seeded.getJSONObject(s).getInt("question_id") == q.getInt("id") ? seeded.getJSONObject(s) : record;
                }
                boolean right = record != null ? record.getBoolean("is_correct") : seeded.length() == 0 && i < rights;
                int score = record != null ? record.getInt("score") : !right ? 0 : quiz.getString("mode").equals("time") ? 3 : 1;
                questions.put(asked(q, right ? correctIds(q) : wrongIds(q), right, 10, score, 1));
            }
            quiz.put("questions", questions);
        }
        if (quiz.optBoolean("cleared")) {
            unlockNext(b, quiz.getString("child_id"), quiz.getInt("skill_id"), quiz.getInt("level"), quiz.getString("mode"));
        }
    }

    /** A wrong answer in the form the app sends one: an option not right (MCQs), the order reversed, the pairs shifted, the groups swapped. */
    private static String wrongIds(JSONObject q) throws JSONException {
        String correct = correctIds(q);
        List<String> right = Arrays.asList(correct.split(","));
        switch (q.getString("type")) {
            case "order": {
                List<String> reversed = new ArrayList<>(right);
                Collections.reverse(reversed);
                return String.join(",", reversed);
            }
            case "match": {
                List<String> shifted = new ArrayList<>();
                for (int i = 0; i < right.size(); i++) {
                    shifted.add(right.get(i).split("=")[0] + "=" + right.get((i + 1) % right.size()).split("=")[1]);
                }
                return String.join(",", shifted);
            }
            case "sort":
                return correct.split("=")[1] + "=" + correct.split("=")[0];
            default: {
                int id = q.getInt("id");
                for (int i = 1; ; i++) {
                    if (!right.contains(String.valueOf(id * 100 + i))) {
                        return String.valueOf(id * 100 + i);
                    }
                }
            }
        }
    }

    /** Adds the badge to the child's achievements (the "achivement" the app reads with the child); its new count. */
    static int award(JSONObject child, String[] badge) throws JSONException {
        JSONArray achievements = child.optJSONArray("achivement");
        if (achievements == null) {
            achievements = new JSONArray();
            child.put("achivement", achievements);
        }
        if (achievements.length() == 0) {
            achievements.put(new JSONObject().put("badges", new JSONArray()));
        }
        JSONArray badges = achievements.getJSONObject(0).getJSONArray("badges");
        for (int i = 0; i < badges.length(); i++) {
            JSONObject held = badges.getJSONObject(i);
            if (held.getString("badge_title").equals(badge[0])) {
                held.put("badge_count", held.getInt("badge_count") + 1);
                return held.getInt("badge_count");
            }
        }
        badges.put(new JSONObject().put("badge_title", badge[0]).put("description", badge[1]).put("badge_count", 1));
        return 1;
    }
}
