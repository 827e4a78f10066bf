/*
 * Part of the server stand-in (see Backend): the spoken English quiz: its sentences, the score call and its review.
 *
 * Sentences come from seed.json "spokenQuestions": {"<skillId>": [{id, text, levels (optional)}]}. An SE skill's
 * getQuiz and submitQuizJson are answered here, and an SE subject's (its pre or post assessment, mode "pre" or "post",
 * which unlocks no level); any other skill's go on to Quizzes.
 *
 * Rules (the colours and keys the meters show): accuracy, in percent of the analyser's pronunciation score, is red
 * below 40, yellow below 70, green from 70; fluency, in words a minute, green from 80 to 160, yellow 50-80 and
 * 160-200, red beyond. A sentence scores 5 for a green and 3 for a yellow accuracy, the same for fluency (10 at
 * most), and is cleared with both green. A quiz clears its level with 60% of its sentences cleared and its average
 * accuracy and fluency green; a cleared quiz unlocks the next level and every sentence cleared earns ORATOR.
 * Its record (Backend.submissions) keeps accuracy (percent) and fluency (words a minute) averaged over the
 * sentences and the mispronounced words; each question adds accuracy, fluency, marked_text, mispronounced and
 * counts (the analyser's nRef, nHyp, nCorr, nErr, nSub, nDel, nIns), which the review (getReviewQuiz) shows.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class SpokenQuizzes {
    static final double STRICTNESS = 0.5;
    static final int QUESTION_SCORE = 10;
    /** Accuracy bands: upper value (percent), colour, key. */
    static final Object[][] ACCURACY = {{40, "#EC674E", "Needs practice"}, {70, "#F4BB00", "Good"}, {100, "#55B894", "Excellent"}};
    /** Fluency bands: higher limit (words a minute), colour, key. */
    static final Object[][] FLUENCY = {{50, "#EC674E", "Too slow"}, {80, "#F4BB00", "A little slow"}, {160, "#55B894", "Just right"},
            {200, "#F4BB00", "A little fast"}, {250, "#EC674E", "Too fast"}, {320, "#EC674E", "Too fast"}};
    static final String GREEN = "#55B894";

    private final Backend b;
    /** Spoken quizzes served and not yet submitted, by QuizId: child_id, skill_id, level, mode, questions (seed form). */
    private final Map<Integer, JSONObject> served = new ConcurrentHashMap<>();

    SpokenQuizzes(Backend backend) {
        b = backend;
    }

    void register() throws JSONException {
        Backend.Handler regularQuiz = b.handler("POST /ws/getQuiz");
        Backend.Handler regularSubmit = b.handler("POST /ws/submitQuizJson");
        b.route("POST /ws/getQuiz", r -> isSpoken(r.json().optInt("category_id")) ? Backend.json(getQuiz(r.json())) : regularQuiz.handle(r));
        b.route("POST /ws/submitQuizJson", r -> {
            if (!served.containsKey(r.json().optInt("QuizID"))) {
                return regularSubmit.handle(r);
            }
            synchronized (b.submissions) {
                return Backend.json(submit(r.json()));
            }
        });
        b.route("POST /ws/getQuizCarnegieScore", r -> Backend.json(Backend.ok(score(r.json()))));
        // the review of a spoken quiz (Logs answers the others' and hands the spoken ones here)
        b.route("POST /ws/getReviewQuiz", r -> {
            JSONObject quiz = submitted(r.json().optString("child_id"), r.json().optInt("quiz_id"));
            boolean spoken = quiz != null && quiz.optString("subject_type").equals("SE");
            return Backend.json(spoken ? review(quiz) : Backend.fail(404, "No such spoken quiz"));
        });
    }

    private boolean isSpoken(int skillId) throws JSONException {
        JSONObject[] path = b.catalog.pathOfSkill(skillId);
        JSONObject subject = path != null ? path[0] : b.catalog.subject(skillId);
        return subject != null && subject.optString("SubjectType").equals("SE");
    }

    private JSONObject getQuiz(JSONObject req) throws JSONException {
        int skillId = req.optInt("category_id");
        int level = req.optInt("level_number");
        String childId = req.optString("childId");
        if (!b.children.containsKey(childId)) {
            return Backend.fail(404, "No such child");
        }
        JSONArray sentences = b.seed.getJSONObject("spokenQuestions").optJSONArray(String.valueOf(skillId));
        String mode = req.optInt("mode") == 2 ? "practice" : "time";
        JSONObject subject = b.catalog.subject(skillId);
        if (subject != null) { // the subject's skills' sentences, kept as its first skill's level 1
            mode = req.optInt("mode") == 5 ? "pre" : "post";
            sentences = new JSONArray();
            for (JSONObject[] path : b.catalog.paths()) {
                JSONArray more = path[0] == subject ? b.seed.getJSONObject("spokenQuestions").optJSONArray(String.valueOf(path[2].getInt("skill_id"))) : null;
                for (int i = 0; more != null && i < more.length(); i++) {
                    sentences.put(more.get(i));
                }
            }
            skillId = subject.getJSONArray("topics").getJSONObject(0).getJSONArray("skills").getJSONObject(0).getInt("skill_id");
            level = 1;
        }
        JSONArray chosen = Quizzes.atLevel(sentences, level);
        JSONArray questions = new JSONArray();
        for (int i = 0; i < chosen.length(); i++) {
            JSONObject q = chosen.getJSONObject(i);
            questions.put(new JSONObject().put("question_id", q.getInt("id")).put("question_type", "speak")
                    .put("QuestionsAnnotation", "Read the following").put("question_anotation", "Read the following")
                    .put("options", new JSONArray().put(new JSONObject().put("metadata_id", q.getInt("id") * 100 + 1)
                            .put("value", q.getString("text")))));
        }
        int quizId = Integer.parseInt(b.newId());
        served.put(quizId, new JSONObject().put("child_id", childId).put("skill_id", skillId).put("level", level)
                .put("mode", mode).put("questions", chosen));
        return Backend.ok(bands(new JSONObject().put("QuizId", quizId).put("QuizTime", Quizzes.QUIZ_TIME)
                .put("StrictParam", STRICTNESS).put("TotalScore", QUESTION_SCORE * chosen.length()).put("Questions", questions)));
    }

    /** The score call: a sentence's score, whether it is cleared, and the meters' colours and keys. */
    private static JSONObject score(JSONObject req) throws JSONException {
        int accuracy = (int) Math.round(req.optDouble("accuraccyVal") * 100);
        int fluency = req.optInt("fluencyVal");
        Object[] a = band(ACCURACY, accuracy), f = band(FLUENCY, fluency);
        return new JSONObject().put("QuizScore", points(a) + points(f)).put("Cleared", a[1].equals(GREEN) && f[1].equals(GREEN))
                .put("AccuracyCode", a[1]).put("AccuracyKey", a[2]).put("FluencyCode", f[1]).put("FluencyKey", f[2]);
    }

    private static Object[] band(Object[][] bands, int value) {
        for (Object[] band : bands) {
            if (value < (int) band[0]) {
                return band;
            }
        }
        return bands[bands.length - 1];
    }

    private static int points(Object[] band) {
        return band[1].equals(GREEN) ? 5 : band[1].equals("#F4BB00") ? 3 : 0;
    }

    /** Adds the meters' bands (CarnegieAccuracy, CarnegieFluency) to an answer's data. */
    private static JSONObject bands(JSONObject data) throws JSONException {
        JSONArray accuracy = new JSONArray(), fluency = new JSONArray();
        int lower = 0;
        for (Object[] band : ACCURACY) {
            accuracy.put(new JSONObject().put("LowerValue", lower).put("UpperValue", band[0]).put("ColorCode", band[1]).put("Key", band[2]));
            lower = (int) band[0];
        }
        lower = 0;
        for (Object[] band : FLUENCY) {
            fluency.put(new JSONObject().put("LowerLimit", lower).put("HigherLimit", band[0]).put("ColorCode", band[1]).put("Key", band[2]));
            lower = (int) band[0];
        }
        return data.put("CarnegieAccuracy", accuracy).put("CarnegieFluency", fluency);
    }

    private JSONObject submit(JSONObject req) throws JSONException {
        int quizId = req.optInt("QuizID");
        JSONObject quiz = served.get(quizId);
        String childId = req.optString("ChildId", req.optString("childId"));
        if (!quiz.getString("child_id").equals(childId)) {
            return Backend.fail(404, "No such quiz to submit");
        }
        served.remove(quizId);
        JSONObject child = b.children.get(childId);
        int skillId = quiz.getInt("skill_id");
        int level = quiz.getInt("level");
        JSONObject[] path = b.catalog.pathOfSkill(skillId);

        // each sentence as the app scored it (Scores) and analysed it (Points)
        JSONArray sentences = quiz.getJSONArray("questions");
        JSONArray questions = new JSONArray();
        List<String> mispronounced = new ArrayList<>();
        int marks = 0, cleared = 0;
        double accuracySum = 0, fluencySum = 0;
        for (int i = 0; i < sentences.length(); i++) {
            JSONObject q = sentences.getJSONObject(i);
            JSONObject given = byQuestion(req.optJSONArray("Scores"), q.getInt("id"));
            JSONObject point = byQuestion(req.optJSONArray("Points"), q.getInt("id"));
            int accuracy = (int) Math.round(point.optDouble("ppScore", 0) * 100);
            int fluency = point.optInt("wpm");
            JSONObject judged = score(new JSONObject().put("accuraccyVal", accuracy / 100.0).put("fluencyVal", fluency));
            int mark = given.optInt("Score");
            List<String> words = new ArrayList<>();
            for (String word : point.optString("MispronouncedWords").split(",\\s*")) {
                if (!word.isEmpty()) {
                    words.add(word);
                    if (!mispronounced.contains(word)) {
                        mispronounced.add(word);
                    }
                }
            }
            JSONObject counts = new JSONObject();
            for (String key : new String[]{"nRef", "nHyp", "nCorr", "nErr", "nSub", "nDel", "nIns"}) {
                counts.put(key, point.optInt(key));
            }
            marks += mark;
            cleared += judged.getBoolean("Cleared") ? 1 : 0;
            accuracySum += accuracy;
            fluencySum += fluency;
            questions.put(new JSONObject().put("question_id", q.getInt("id")).put("question_type", "speak")
                    .put("question", q.getString("text")).put("correct_answer", q.getString("text"))
                    .put("user_answer", point.optString("markedText")).put("is_correct", judged.getBoolean("Cleared"))
                    .put("time_taken", given.optInt("TimeTaken")).put("score", mark).put("attempt", given.optInt("Attempt", 1))
                    .put("accuracy", accuracy).put("fluency", fluency).put("marked_text", point.optString("markedText"))
                    .put("mispronounced", new JSONArray(words)).put("counts", counts));
        }
        int count = sentences.length();
        int accuracy = count == 0 ? 0 : (int) Math.round(accuracySum / count);
        int fluency = count == 0 ? 0 : (int) Math.round(fluencySum / count);
        JSONObject overall = score(new JSONObject().put("accuraccyVal", accuracy / 100.0).put("fluencyVal", fluency));
        boolean levelCleared = count > 0 && cleared * 100 >= Quizzes.MIN_UNLOCK_PERCENT * count
                && overall.getString("AccuracyCode").equals(GREEN) && overall.getString("FluencyCode").equals(GREEN);

        JSONArray badges = new JSONArray();
        if (count > 0 && cleared == count) {
            String[] orator = {"ORATOR", "Every sentence of a spoken quiz read well"};
            badges.put(new JSONObject().put("badge_title", orator[0]).put("description", orator[1]).put("badge_count", Quizzes.award(child, orator)));
        }
        String unlockedLevel = "";
        if (levelCleared && !quiz.getString("mode").matches("pre|post")) {
            unlockedLevel = String.valueOf(unlockNext(b, childId, skillId, level));
        }
        b.submissions.add(new JSONObject().put("quiz_id", quizId).put("child_id", childId)
                .put("subject_id", path[0].getInt("subject_id")).put("subject_name", path[0].getString("subject_name"))
                .put("subject_type", "SE").put("topic_id", path[1].getInt("topic_id"))
                .put("topic_name", path[1].getString("topic_name")).put("skill_id", skillId)
                .put("skill_name", path[2].getString("skill_name")).put("level", level).put("mode", quiz.getString("mode"))
                .put("mark_obtained", marks).put("total_mark", QUESTION_SCORE * count)
                .put("right", req.optInt("TotalRightAns")).put("wrong", req.optInt("TotalWrongAns"))
                .put("points", marks).put("bonus_points", 0).put("cleared", levelCleared).put("badges", badges)
                .put("accuracy", accuracy).put("fluency", fluency).put("mispronounced", new JSONArray(mispronounced))
                .put("created_time", Backend.now()).put("questions", questions));

        JSONObject data = new JSONObject().put("unlocked_level_number", unlockedLevel)
                .put("quiz_clearedStatus", levelCleared ? "CLEARED" : "NOT CLEARED")
                .put("AccuracyColorCode", overall.get("AccuracyCode")).put("AccuracyKey", overall.get("AccuracyKey"))
                .put("FluencyColorCode", overall.get("FluencyCode")).put("FluencyKey", overall.get("FluencyKey"));
        if (badges.length() > 0) {
            data.put("achivement", new JSONArray().put(new JSONObject().put("badges", badges)));
        }
        return Backend.ok(bands(data));
    }

    /**
     * A spoken quiz the seed says the child played (Backend.seedPlayedQuizzes) with no sentences of its own gets the
     * level's sentences, each read at the quiz's accuracy and fluency, its mispronounced words those of the quiz;
     * a cleared one unlocks the next level as a submission does.
     */
    static void played(Backend b, JSONObject quiz) throws JSONException {
        JSONArray sentences = quiz.getJSONArray("questions").length() > 0 ? new JSONArray()
                : Quizzes.atLevel(b.seed.getJSONObject("spokenQuestions").optJSONArray(quiz.getString("skill_id")), quiz.getInt("level"));
        List<String> mispronounced = strings(quiz.getJSONArray("mispronounced"));
        JSONObject judged = score(new JSONObject().put("accuraccyVal", quiz.getInt("accuracy") / 100.0).put("fluencyVal", quiz.getInt("fluency")));
        for (int i = 0; i < sentences.length(); i++) {
            JSONObject q = sentences.getJSONObject(i);
            List<String> words = new ArrayList<>();
            String[] spoken = q.getString("text").split("\\s+");
            for (String word : spoken) {
                String bare = word.replaceAll("\\W", "");
                if (mispronounced.contains(bare.toLowerCase())) {
                    words.add(bare);
                }
            }
            quiz.getJSONArray("questions").put(new JSONObject().put("question_id", q.getInt("id")).put("question_type", "speak")
                    .put("question", q.getString("text")).put("correct_answer", q.getString("text")).put("user_answer", q.getString("text"))
                    .put("is_correct", judged.getBoolean("Cleared")).put("time_taken", 5).put("score", judged.getInt("QuizScore"))
                    .put("attempt", 1).put("accuracy", quiz.getInt("accuracy")).put("fluency", quiz.getInt("fluency"))
                    .put("marked_text", q.getString("text")).put("mispronounced", new JSONArray(words))
                    .put("counts", new JSONObject().put("nRef", spoken.length).put("nHyp", spoken.length)
                            .put("nCorr", spoken.length - words.size()).put("nErr", words.size())));
        }
        if (quiz.optBoolean("cleared") && !quiz.getString("mode").matches("pre|post")) {
            unlockNext(b, quiz.getString("child_id"), quiz.getInt("skill_id"), quiz.getInt("level"));
        }
    }

    /** The level after a cleared one, which it unlocks (Backend.unlocked). */
    private static int unlockNext(Backend b, String childId, int skillId, int level) throws JSONException {
        int next = Math.max(Math.min(level + 1, b.catalog.skill(skillId).optInt("levels", 1)), b.catalog.unlockedLevel(childId, skillId));
        b.unlocked.put(childId + "/" + skillId, next);
        return next;
    }

    private static JSONObject byQuestion(JSONArray items, int questionId) throws JSONException {
        for (int i = 0; items != null && i < items.length(); i++) {
            if (items.getJSONObject(i).optInt("QuestionID") == questionId) {
                return items.getJSONObject(i);
            }
        }
        return new JSONObject();
    }

    private JSONObject submitted(String childId, int quizId) {
        synchronized (b.submissions) {
            for (JSONObject quiz : b.submissions) {
                if (quiz.optInt("quiz_id") == quizId && quiz.optString("child_id").equals(childId)) {
                    return quiz;
                }
            }
        }
        return null;
    }

    /** A submitted spoken quiz as ReviewCarnegieActivity pages it: each sentence with what the analyser found. */
    private JSONObject review(JSONObject quiz) throws JSONException {
        JSONArray questions = new JSONArray();
        JSONArray kept = quiz.getJSONArray("questions");
        for (int i = 0; i < kept.length(); i++) {
            JSONObject q = kept.getJSONObject(i);
            JSONObject counts = q.optJSONObject("counts") == null ? new JSONObject() : q.getJSONObject("counts");
            JSONObject judged = score(new JSONObject().put("accuraccyVal", q.optInt("accuracy") / 100.0).put("fluencyVal", q.optInt("fluency")));
            JSONArray words = q.optJSONArray("mispronounced");
            JSONObject point = new JSONObject().put("MarkedText", q.optString("marked_text"))
                    .put("AccuracyValue", q.optInt("accuracy") / 100.0).put("FluencyValue", q.optInt("fluency"))
                    .put("WordsToBeSpoken", counts.optInt("nRef")).put("WordsActuallySpoken", counts.optInt("nHyp"))
                    .put("SpokenCorrectly", counts.optInt("nCorr")).put("Mispronounced", counts.optInt("nErr"))
                    .put("ExtraWordsSpoken", counts.optInt("nIns")).put("WordsMissed", counts.optInt("nDel"))
                    .put("WordsSubstituted", counts.optInt("nSub"))
                    .put("AccuracyColorCode", judged.get("AccuracyCode")).put("AccuracyKey", judged.get("AccuracyKey"))
                    .put("FluencyColorCode", judged.get("FluencyCode")).put("FluencyKey", judged.get("FluencyKey"))
                    .put("WordsMispronounced", words == null ? "" : String.join(", ", strings(words)));
            questions.put(new JSONObject().put("question_id", q.optInt("question_id")).put("mark_obtained", q.optInt("score"))
                    .put("options", new JSONArray().put(new JSONObject().put("value", q.optString("question"))))
                    .put("points", new JSONArray().put(point))
                    .put("score", new JSONArray().put(new JSONObject().put("Score", q.optInt("score")))));
        }
        JSONObject overall = score(new JSONObject().put("accuraccyVal", quiz.optInt("accuracy") / 100.0).put("fluencyVal", quiz.optInt("fluency")));
        return Backend.ok(bands(new JSONObject().put("questions", questions).put("TotalScore", quiz.optInt("total_mark"))
                .put("QuizAccuracy", quiz.optInt("accuracy")).put("QuizFluency", quiz.optInt("fluency"))
                .put("QuizAccuracyColor", overall.get("AccuracyCode")).put("QuizAccuracyKey", overall.get("AccuracyKey"))
                .put("QuizFluencyColor", overall.get("FluencyCode")).put("QuizFluencyKey", overall.get("FluencyKey"))));
    }

    private static List<String> strings(JSONArray items) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            list.add(items.getString(i));
        }
        return list;
    }
}
