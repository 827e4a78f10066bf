/*
 * Part of the server stand-in (see Backend): the parent's reports, every figure computed from the quizzes the
 * children submitted (Backend.submissions).
 *
 * A child's performance in a set of quizzes is its marks over their total marks, in percent; by question
 * category (recall / concept / analysis / synthesis, the seed question's "category") the share of those
 * questions answered right. Spoken (SE) quizzes give accuracy and fluency as their average. The app, city and
 * school figures are the average of that figure over the children who played those quizzes: all of them, or
 * those of the asking child's city (CityId) or school (SchoolId). A figure with no quizzes is null.
 * The colour codes (COLOR_CODES) band accuracy (percent) and fluency (words a minute) with a colour and a word.
 * The assessment progress groups the child's pre (Mode 5) and post (Mode 6) assessments of a spoken subject by
 * the skill's Segment and the quiz's level as CompetencyId. The progress report gives per day of a week (mode
 * "weekly") or per week of four (else), period of them back, the child's minutes (its questions' time), points
 * and rank by points among the children of its grade, per subject of the grade.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

class Reports {
    static final String[] CATEGORIES = {"recall", "concept", "analysis", "synthesis"};
    /** Type, lower value, upper value, colour, word. */
    static final Object[][] COLOR_CODES = {
            {"Accuracy", 0, 39, "#E53935", "Keep practising"}, {"Accuracy", 40, 69, "#FB8C00", "Good"},
            {"Accuracy", 70, 100, "#43A047", "Excellent"},
            {"Fluency", 0, 60, "#E53935", "Very slow"}, {"Fluency", 61, 90, "#F4511E", "Slow"},
            {"Fluency", 91, 120, "#FB8C00", "Steady"}, {"Fluency", 121, 150, "#C0CA33", "Good"},
            {"Fluency", 151, 180, "#7CB342", "Fluent"}, {"Fluency", 181, 210, "#43A047", "Very fluent"},
            {"Fluency", 211, 330, "#1E88E5", "Fast"}};

    private interface Metric {
        Integer of(List<JSONObject> quizzes) throws JSONException;
    }

    private final Backend b;

    Reports(Backend backend) {
        b = backend;
    }

    void register() throws JSONException {
        b.route("POST /ws/getSubjectReport", this::subjectReport);
        b.route("POST /ws/getSkillPerformanceReport", this::skillReport);
        b.route("POST /ws/getCEsubjectReport", r -> spoken(r.json(), false, "values", "DivisionFilter", "mispronouncedwords", "value"));
        b.route("POST /ws/getCESkillReport", r -> spoken(r.json(), true, "Skillvalues", "SkillDivision", "skillmispronouncedword", "Value"));
        b.route("POST /ws/getCEskillSubjectReport", this::spokenSkills);
        b.route("POST /ws/getProgressReport", this::progressReport);
        b.route("POST /app/assessment-progress", this::assessmentProgress);
        b.route("POST /app/assessment-progress/colors", r -> {
            JSONArray codes = new JSONArray();
            for (int i = 0; i < COLOR_CODES.length; i++) {
                Object[] c = COLOR_CODES[i];
                codes.put(new JSONObject().put("ID", i + 1).put("Type", c[0]).put("LowerValue", c[1]).put("UpperValue", c[2]).put("Color", c[3]));
            }
            return Backend.json(Backend.ok(codes));
        });
    }

    private Backend.Reply subjectReport(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        JSONObject child = b.children.get(request.optString("ChildId"));
        if (child == null) {
            return Backend.json(Backend.fail(404, "No such child"));
        }
        JSONArray subjects = new JSONArray();
        for (JSONObject subject : b.catalog.subjectsOfGrade(child.getInt("grade_id"))) {
            JSONArray topics = new JSONArray();
            JSONArray seedTopics = subject.getJSONArray("topics");
            for (int t = 0; t < seedTopics.length(); t++) {
                JSONObject topic = seedTopics.getJSONObject(t);
                JSONArray skills = new JSONArray();
                for (int k = 0; k < topic.getJSONArray("skills").length(); k++) {
                    JSONObject skill = topic.getJSONArray("skills").getJSONObject(k);
                    JSONObject row = new JSONObject().put("skill_id", skill.getInt("skill_id")).put("skill_name", skill.getString("skill_name"))
                            .put("skill_funame", skill.getString("skill_funame"))
                            .put("total_quizzes", played(child, skill.getInt("skill_id")).size());
                    skills.put(figures(row, "performance", child, ofSkill(skill.getInt("skill_id")), this::performance));
                }
                topics.put(new JSONObject().put("topic_id", topic.getInt("topic_id")).put("topic_name", topic.getString("topic_name"))
                        .put("topic_funName", topic.getString("topic_funName")).put("skills", skills));
            }
            subjects.put(new JSONObject().put("subject_id", subject.getInt("subject_id")).put("subject_name", subject.getString("subject_name"))
                    .put("Topic", topics));
        }
        return Backend.json(Backend.ok(new JSONObject().put("subjects", subjects)));
    }

    private Backend.Reply skillReport(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        JSONObject child = b.children.get(request.optString("ChildId"));
        int skillId = request.optInt("SkillId");
        if (child == null || b.catalog.skill(skillId) == null) {
            return Backend.json(Backend.fail(404, "No such child or skill"));
        }
        List<JSONObject> mine = played(child, skillId);
        int cleared = 0;
        for (JSONObject quiz : mine) {
            cleared += quiz.optBoolean("cleared") ? 1 : 0;
        }
        JSONObject skill = figures(new JSONObject(), "completed", child, ofSkill(skillId), List::size)
                .put("total_quizzes", mine.size()).put("child_completed", cleared);
        figures(skill, "performance", child, ofSkill(skillId), this::performance);
        for (String category : CATEGORIES) {
            skill.put(category, figures(new JSONObject(), "performance", child, ofSkill(skillId), quizzes -> rightShare(quizzes, category)));
        }
        return Backend.json(Backend.ok(new JSONObject().put("skill", skill)));
    }

    /** The spoken report of a subject (subjectId) or of a skill (SkillId): values, the division's, the mispronounced words and the bands. */
    private Backend.Reply spoken(JSONObject request, boolean ofSkill, String valuesKey, String divisionKey, String wordsKey, String valueKey) throws JSONException {
        JSONObject child = b.children.get(request.optString("childId"));
        if (child == null) {
            return Backend.json(Backend.fail(404, "No such child"));
        }
        int id = ofSkill ? request.optInt("SkillId") : request.optInt("subjectId");
        Predicate<JSONObject> which = ofSkill ? ofSkill(id) : quiz -> quiz.optInt("subject_id") == id;
        String division = request.optString("DivisionFilter", "APP");
        JSONArray values = new JSONArray();
        JSONArray divisionValues = new JSONArray();
        for (String type : new String[]{"PRONUNCIATION", "FLUENCY"}) {
            String field = type.equals("PRONUNCIATION") ? "accuracy" : "fluency";
            String band = type.equals("PRONUNCIATION") ? "Accuracy" : "Fluency";
            Integer value = mean(childQuizzes(child, which), field);
            Object[] code = colorCode(band, value == null ? 0 : value);
            values.put(new JSONObject().put("TYPE", type).put(valueKey, value == null ? 0 : value)
                    .put("CarnegieColorCode", code[3]).put("Key", code[4]));
            Integer other = average(child, division, which, quizzes -> mean(quizzes, field));
            divisionValues.put(new JSONObject().put("TYPE", type).put(valueKey, other == null ? 0 : other));
        }
        LinkedHashSet<String> words = new LinkedHashSet<>();
        for (JSONObject quiz : childQuizzes(child, which)) {
            JSONArray list = quiz.optJSONArray("mispronounced");
            for (int i = 0; list != null && i < list.length(); i++) {
                words.add(list.getString(i));
            }
        }
        JSONArray wordList = new JSONArray();
        for (String word : words) {
            wordList.put(new JSONObject().put("mispronouncedword", word));
        }
        JSONArray accuracy = new JSONArray();
        JSONArray fluency = new JSONArray();
        for (Object[] c : COLOR_CODES) {
            if (c[0].equals("Accuracy")) {
                accuracy.put(new JSONObject().put("LowerValue", c[1]).put("UpperValue", c[2]).put("Key", c[4]));
            } else {
                fluency.put(new JSONObject().put("LowerLimit", c[1]).put("HigherLimit", c[2]).put("Key", c[4]));
            }
        }
        return Backend.json(Backend.ok(new JSONObject().put(valuesKey, values).put(divisionKey, divisionValues)
                .put(wordsKey, wordList).put("Accuracy", accuracy).put("Fluency", fluency)));
    }

    /** Each skill of a spoken subject with the child's accuracy (PRONUNCIATION) and fluency. */
    private Backend.Reply spokenSkills(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        JSONObject child = b.children.get(request.optString("childId"));
        JSONObject subject = b.catalog.subject(request.optInt("subjectId"));
        if (child == null || subject == null) {
            return Backend.json(Backend.fail(404, "No such child or subject"));
        }
        JSONArray list = new JSONArray();
        for (JSONObject[] path : b.catalog.paths()) {
            if (path[0].getInt("subject_id") == subject.getInt("subject_id")) {
                int skillId = path[2].getInt("skill_id");
                List<JSONObject> quizzes = childQuizzes(child, ofSkill(skillId));
                Integer accuracy = mean(quizzes, "accuracy");
                Integer fluency = mean(quizzes, "fluency");
                list.put(new JSONObject().put("SkillId", skillId).put("SkillName", path[2].getString("skill_name"))
                        .put("skilldata", new JSONArray().put(new JSONObject().put("TYPE", "PRONUNCIATION").put("value", accuracy == null ? 0 : accuracy))
                                .put(new JSONObject().put("TYPE", "FLUENCY").put("value", fluency == null ? 0 : fluency))));
            }
        }
        return Backend.json(Backend.ok(list));
    }

    private Backend.Reply assessmentProgress(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        JSONObject child = b.children.get(request.optString("child_id"));
        int subjectId = request.optInt("SubjectId");
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject quiz : child == null ? new ArrayList<JSONObject>() : childQuizzes(child, q -> q.optInt("subject_id") == subjectId)) {
            String mode = quiz.optString("mode");
            if (mode.equals("pre") || mode.equals("post")) {
                int segment = b.catalog.skill(quiz.getInt("skill_id")).optInt("Segment");
                groups.computeIfAbsent(segment + "/" + (mode.equals("pre") ? 5 : 6) + "/" + quiz.optInt("level", 1), k -> new ArrayList<>()).add(quiz);
            }
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> group : groups.entrySet()) {
            String[] key = group.getKey().split("/");
            data.put(new JSONObject().put("SegmentId", Integer.parseInt(key[0])).put("Mode", Integer.parseInt(key[1]))
                    .put("CompetencyId", Integer.parseInt(key[2])).put("Percentage", mean(group.getValue(), "accuracy"))
                    .put("ModeFluency", new JSONObject().put("Fluency", mean(group.getValue(), "fluency"))));
        }
        return Backend.json(Backend.ok(data));
    }

    private Backend.Reply progressReport(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        JSONObject child = b.children.get(request.optString("child_id"));
        if (child == null) {
            return Backend.json(Backend.fail(404, "No such child"));
        }
        int stepDays = "weekly".equals(request.optString("mode")) ? 1 : 7;
        int newest = request.optInt("period") * 7 * stepDays;
        JSONArray subjects = new JSONArray();
        for (JSONObject subject : b.catalog.subjectsOfGrade(child.getInt("grade_id"))) {
            subjects.put(new JSONObject().put("subject_name", subject.getString("subject_name")));
        }
        JSONObject[] graphs = {new JSONObject(), new JSONObject(), new JSONObject()};
        for (JSONObject graph : graphs) {
            graph.put("data", new JSONArray());
        }
        for (int step = 6; step >= 0 && (stepDays == 1 || step < 4); step--) {
            String from = Backend.daysAgo(newest + (step + 1) * stepDays).substring(0, 10);
            String to = Backend.daysAgo(newest + step * stepDays).substring(0, 10);
            JSONObject[] values = {new JSONObject(), new JSONObject(), new JSONObject()};
            for (JSONObject subject : b.catalog.subjectsOfGrade(child.getInt("grade_id"))) {
                String name = subject.getString("subject_name");
                Map<String, Integer> points = new LinkedHashMap<>();
                int seconds = 0;
                for (JSONObject quiz : b.submissions()) {
                    String day = quiz.optString("created_time").substring(0, 10);
                    JSONObject other = b.children.get(quiz.optString("child_id"));
                    if (quiz.optInt("subject_id") == subject.getInt("subject_id") && day.compareTo(from) > 0 && day.compareTo(to) <= 0
                            && other != null && other.optInt("grade_id") == child.getInt("grade_id")) {
                        points.merge(quiz.getString("child_id"), quiz.optInt("points"), Integer::sum);
                        seconds += quiz.getString("child_id").equals(child.getString("child_id")) ? seconds(quiz) : 0;
                    }
                }
                Integer mine = points.get(child.getString("child_id"));
                int rank = 1;
                for (int p : points.values()) {
                    rank += mine != null && p > mine ? 1 : 0;
                }
                values[0].put(name, (seconds + 59) / 60);
                values[1].put(name, mine == null ? 0 : mine);
                values[2].put(name, mine == null ? 0 : rank);
            }
            String date = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss a", java.util.Locale.US)
                    .format(java.sql.Date.valueOf(to));
            for (int g = 0; g < 3; g++) {
                graphs[g].getJSONArray("data").put(new JSONObject().put("date", date).put("values", values[g]));
            }
        }
        return Backend.json(Backend.ok(new JSONObject().put("subject", subjects).put("usage_report", graphs[0])
                .put("performance", graphs[1]).put("ranking", graphs[2])));
    }

    // ---- figures ----

    /** Puts child_<name>, app_<name>, city_<name> and school_<name> of the metric over the quizzes into the row. */
    private JSONObject figures(JSONObject row, String name, JSONObject child, Predicate<JSONObject> which, Metric metric) throws JSONException {
        row.put("child_" + name, orNull(metric.of(childQuizzes(child, which))));
        for (String division : new String[]{"APP", "CITY", "SCHOOL"}) {
            row.put(division.equals("APP") ? "app_" + name : division.toLowerCase() + "_" + name, orNull(average(child, division, which, metric)));
        }
        return row;
    }

    /** The metric averaged over the children of the asking child's division who played such quizzes, or null. */
    private Integer average(JSONObject child, String division, Predicate<JSONObject> which, Metric metric) throws JSONException {
        Map<String, List<JSONObject>> byChild = new LinkedHashMap<>();
        for (JSONObject quiz : b.submissions()) {
            JSONObject other = b.children.get(quiz.optString("child_id"));
            if (other != null && which.test(quiz) && sameDivision(division, child, other)) {
                byChild.computeIfAbsent(quiz.getString("child_id"), k -> new ArrayList<>()).add(quiz);
            }
        }
        int sum = 0;
        int count = 0;
        for (List<JSONObject> quizzes : byChild.values()) {
            Integer value = metric.of(quizzes);
            if (value != null) {
                sum += value;
                count++;
            }
        }
        return count == 0 ? null : Math.round((float) sum / count);
    }

    private static boolean sameDivision(String division, JSONObject child, JSONObject other) {
        String key = division.equals("CITY") ? "CityId" : division.equals("SCHOOL") ? "SchoolId" : null;
        return key == null || child.optInt(key) != 0 && child.optInt(key) == other.optInt(key);
    }

    private Integer performance(List<JSONObject> quizzes) {
        int marks = 0;
        int total = 0;
        for (JSONObject quiz : quizzes) {
            marks += quiz.optInt("mark_obtained");
            total += quiz.optInt("total_mark");
        }
        return total == 0 ? null : Math.round(100f * marks / total);
    }

    /** The share of the quizzes' questions of that category answered right, in percent, or null. */
    private Integer rightShare(List<JSONObject> quizzes, String category) throws JSONException {
        int right = 0;
        int count = 0;
        for (JSONObject quiz : quizzes) {
            JSONArray questions = quiz.optJSONArray("questions");
            for (int i = 0; questions != null && i < questions.length(); i++) {
                JSONObject question = questions.getJSONObject(i);
                if (category.equals(categoryOf(quiz.getInt("skill_id"), question.optInt("question_id")))) {
                    count++;
                    right += question.optBoolean("is_correct") ? 1 : 0;
                }
            }
        }
        return count == 0 ? null : Math.round(100f * right / count);
    }

    private String categoryOf(int skillId, int questionId) throws JSONException {
        JSONArray questions = b.seed.getJSONObject("questions").optJSONArray(String.valueOf(skillId));
        for (int i = 0; questions != null && i < questions.length(); i++) {
            if (questions.getJSONObject(i).optInt("id") == questionId) {
                return questions.getJSONObject(i).optString("category");
            }
        }
        return "";
    }

    private static Integer mean(List<JSONObject> quizzes, String field) {
        int sum = 0;
        int count = 0;
        for (JSONObject quiz : quizzes) {
            if (quiz.has(field)) {
                sum += quiz.optInt(field);
                count++;
            }
        }
        return count == 0 ? null : Math.round((float) sum / count);
    }

    private static int seconds(JSONObject quiz) throws JSONException {
        int seconds = 0;
        JSONArray questions = quiz.optJSONArray("questions");
        for (int i = 0; questions != null && i < questions.length(); i++) {
            seconds += questions.getJSONObject(i).optInt("time_taken");
        }
        return seconds;
    }

    static Object[] colorCode(String type, int value) {
        for (Object[] c : COLOR_CODES) {
            if (c[0].equals(type) && value >= (Integer) c[1] && value <= (Integer) c[2]) {
                return c;
            }
        }
        return COLOR_CODES[type.equals("Accuracy") ? 2 : COLOR_CODES.length - 1];
    }

    private static Predicate<JSONObject> ofSkill(int skillId) {
        return quiz -> quiz.optInt("skill_id") == skillId;
    }

    private List<JSONObject> played(JSONObject child, int skillId) {
        return childQuizzes(child, ofSkill(skillId));
    }

    private List<JSONObject> childQuizzes(JSONObject child, Predicate<JSONObject> which) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject quiz : b.submissions()) {
            if (quiz.optString("child_id").equals(child.optString("child_id")) && which.test(quiz)) {
                list.add(quiz);
            }
        }
        return list;
    }

    private static Object orNull(Integer value) {
        return value == null ? JSONObject.NULL : value;
    }
}
