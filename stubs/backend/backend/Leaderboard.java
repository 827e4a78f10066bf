/*
 * Part of the server stand-in (see Backend): the leaderboard and achievements.
 *
 * getLeaderBoardData ranks the children by the points of the quizzes they submitted (Backend.submissions, the
 * subject_filter's subject only when it isn't 0): across the app, or only the children of the asking child's
 * city or school (division_filter APP / CITY / SCHOOL); a child's rank is one more than the children with more
 * points. It answers the first TOP of them, the asking child's own rank and the count of children ranked
 * (rank 0 when the child has no points there), and the subjects of the child's grade.
 * getAchievements groups the badges the child's quizzes were awarded (their "badges") by the quiz's subject,
 * the points badges under POINTS_GROUP, each with how often it was awarded.
 * sendEmail records the mail it sends the child's parent (Backend.mails, kind = the request's type).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Leaderboard {
    static final int TOP = 50;
    static final String POINTS_GROUP = "Target Points";

    private final Backend b;

    Leaderboard(Backend backend) {
        b = backend;
    }

    void register() throws JSONException {
        b.route("POST /ws/getLeaderBoardData", this::leaderBoard);
        b.route("POST /ws/getAchievements", this::achievements);
        b.route("POST /ws/sendEmail", this::sendEmail);
    }

    private Backend.Reply leaderBoard(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        String childId = request.optString("childId");
        JSONObject child = b.children.get(childId);
        if (child == null) {
            return Backend.json(Backend.fail(404, "No such child"));
        }
        String division = request.optString("division_filter", "APP");
        int subjectId = request.optInt("subject_filter");
        Map<String, Integer> points = new LinkedHashMap<>();
        for (JSONObject quiz : b.submissions()) {
            JSONObject other = b.children.get(quiz.optString("child_id"));
            if (other != null && (subjectId == 0 || quiz.optInt("subject_id") == subjectId) && sameDivision(division, child, other)) {
                points.merge(quiz.getString("child_id"), quiz.optInt("points"), Integer::sum);
            }
        }
        List<String> ranked = new ArrayList<>(points.keySet());
        ranked.sort((x, y) -> points.get(y) - points.get(x));
        JSONArray board = new JSONArray();
        for (String id : ranked.subList(0, Math.min(TOP, ranked.size()))) {
            board.put(entry(id, points));
        }
        JSONArray subjects = new JSONArray();
        for (JSONObject subject : b.catalog.subjectsOfGrade(child.getInt("grade_id"))) {
            subjects.put(new JSONObject().put("subject_id", subject.getInt("subject_id")).put("subject_name", subject.getString("subject_name")));
        }
        return Backend.json(Backend.ok(new JSONObject().put("Child", child).put("Subjects", subjects).put("leader_board", board)
                .put("ChildRank", entry(childId, points).put("ChildCount", ranked.size()))));
    }

    private static boolean sameDivision(String division, JSONObject child, JSONObject other) {
        String key = division.equals("CITY") ? "CityId" : division.equals("SCHOOL") ? "SchoolId" : null;
        return key == null || child.optInt(key) != 0 && child.optInt(key) == other.optInt(key);
    }

    /** A child's row: its points and rank among these (rank 0 when it has none). */
    private JSONObject entry(String childId, Map<String, Integer> points) throws JSONException {
        JSONObject child = b.children.get(childId);
        int rank = 0;
        if (points.containsKey(childId)) {
            rank = 1 + (int) points.values().stream().filter(p -> p > points.get(childId)).count();
        }
        return new JSONObject().put("ChildId", childId).put("ChildName", child.optString("first_name"))
                .put("Gender", child.optString("gender")).put("ProfileThumb", "").put("Rank", rank)
                .put("Points", points.getOrDefault(childId, 0)).put("city", child.optString("city")).put("school", child.optString("school"));
    }

    private Backend.Reply achievements(Backend.Request r) throws JSONException {
        String childId = r.json().optString("child_id");
        Map<String, Map<String, JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject quiz : b.submissions()) {
            JSONArray badges = quiz.optJSONArray("badges");
            for (int i = 0; quiz.optString("child_id").equals(childId) && badges != null && i < badges.length(); i++) {
                JSONObject badge = badges.getJSONObject(i);
                String title = badge.getString("badge_title");
                String group = title.endsWith(" POINTS") ? POINTS_GROUP : quiz.getString("subject_name");
                Map<String, JSONObject> held = groups.computeIfAbsent(group, g -> new LinkedHashMap<>());
                JSONObject same = held.get(title);
                if (same == null) {
                    held.put(title, new JSONObject().put("badge_title", title).put("description", badge.optString("description")).put("badge_count", 1));
                } else {
                    same.put("badge_count", same.getInt("badge_count") + 1);
                }
            }
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Map<String, JSONObject>> group : groups.entrySet()) {
            list.put(new JSONObject().put("badge_group_title", group.getKey()).put("badges", new JSONArray(group.getValue().values())));
        }
        return Backend.json(Backend.ok(new JSONObject().put("Achivements", list)));
    }

    private Backend.Reply sendEmail(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        JSONObject child = b.children.get(request.optString("child_id"));
        if (child == null) {
            return Backend.json(Backend.fail(404, "No such child"));
        }
        JSONObject parent = b.parentById(String.valueOf(child.optInt("family_id")));
        JSONObject mail = new JSONObject().put("to", parent.optString("email")).put("kind", request.optString("type"))
                .put("child_id", request.optString("child_id")).put("sent", Backend.now());
        synchronized (b.mails) {
            b.mails.add(mail);
        }
        return Backend.json(Backend.ok("sucess"));
    }
}
