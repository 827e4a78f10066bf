/*
 * Part of the server stand-in (see Backend): topics and skills, the learning vault, videos, the level mountain, pre/post status and deep links.
 * The subjects with their topics and skills are getSubjects' (Home, from Catalog.subjectsOf).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

class Learning {
    private final Backend b;

    Learning(Backend backend) {
        b = backend;
    }

    void register() throws JSONException {
        // the skill's learning vault: tips come with the skill, videos, audios and documents from seed "vault"
        b.route("POST /ws/getLearningVaultLinks", r -> Backend.json(Backend.ok(vault(r.json().optInt("SkillId"), false))));
        b.route("POST /ws/getVideoLinks", r -> Backend.json(Backend.ok(vault(r.json().optInt("SkillId"), true))));
        b.route("POST /ws/getMountainLevel", r -> {
            JSONObject skill = b.catalog.skill(r.json().optInt("skillId"));
            return Backend.json(skill == null ? Backend.fail(404, "No such skill")
                    : Backend.ok(new JSONObject().put("level", skill.getInt("levels"))));
        });
        b.route("POST /ws/getMaxUnlockValueForSkill", r -> levels(r.json().optInt("SkillId")));
        b.route("POST /ws/getMaxUnlockValue", r -> {
            JSONObject request = r.json();
            String childId = request.optString("childId");
            int skillId = request.optInt("categoryId");
            return Backend.json(!b.children.containsKey(childId) || b.catalog.skill(skillId) == null ? Backend.fail(404, "No such child or skill")
                    : Backend.ok(b.catalog.unlockedLevel(childId, skillId)));
        });
        b.route("POST /ws/getPrePostStatus", this::prePostStatus);
        b.route("POST /ws/getSkillsBySkillId", r -> skillsBySkillId(r.json().optInt("skillid")));
    }

    /** The vault items of the skill (all, or the video list's: Catalog.listedVideo), as {VaultType, VideoName, VideoUrl}. */
    private JSONArray vault(int skillId, boolean videoList) throws JSONException {
        JSONArray items = b.seed.getJSONObject("vault").optJSONArray(String.valueOf(skillId));
        JSONArray list = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!videoList || Catalog.listedVideo(item)) {
                list.put(new JSONObject().put("VaultType", item.getString("VaultType"))
                        .put("VideoName", item.getString("VideoName")).put("VideoUrl", item.getString("VideoUrl")));
            }
        }
        return list;
    }

    /** The skill's levels: how many (seed "levels") and their names. */
    private Backend.Reply levels(int skillId) throws JSONException {
        JSONObject skill = b.catalog.skill(skillId);
        if (skill == null) {
            return Backend.json(Backend.fail(404, "No such skill"));
        }
        JSONArray names = new JSONArray();
        for (int level = 1; level <= skill.getInt("levels"); level++) {
            names.put(new JSONObject().put("LevelDescriptions", "Level " + level));
        }
        return Backend.json(Backend.ok(new JSONObject().put("LevelDescriptions", names)
                .put("MCount", new JSONArray().put(new JSONObject().put("count", skill.getInt("levels"))))));
    }

    /**
     * The pre/post assessments of a subject for the child (an NE topic's skills screen sends its topic's id: the
     * topic's subject), counted from its submitted "pre" and "post" quizzes of that subject: the child is in segment
     * 1 + (post assessments taken). A later segment's pre assessment is open (PreStatus 1) until taken, and its skills
     * wait for it; segment 1 has none (a new child starts learning at once). The segment's post assessment is due
     * (PostStatus 1) once the child has played every skill open in it (Segment up to the child's) since the last one.
     */
    private Backend.Reply prePostStatus(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        String childId = request.optString("ChildId");
        int subjectId = request.optInt("SubjectId");
        for (JSONObject[] path : b.catalog.paths()) {
            if (path[1].getInt("topic_id") == subjectId) {
                subjectId = path[0].getInt("subject_id");
            }
        }
        if (!b.children.containsKey(childId) || b.catalog.subject(subjectId) == null) {
            return Backend.json(Backend.fail(404, "No such child or subject"));
        }
        int pre = 0;
        int post = 0;
        Set<Integer> played = new HashSet<>();
        for (JSONObject quiz : b.submissions) {
            if (quiz.optString("child_id").equals(childId) && quiz.optInt("subject_id") == subjectId) {
                pre += "pre".equals(quiz.optString("mode")) ? 1 : 0;
                post += "post".equals(quiz.optString("mode")) ? 1 : 0;
                if ("post".equals(quiz.optString("mode"))) {
                    played.clear();
                } else if (!"pre".equals(quiz.optString("mode"))) {
                    played.add(quiz.optInt("skill_id"));
                }
            }
        }
        int segment = post + 1;
        boolean preOpen = segment > 1 && pre < segment - 1;
        boolean postDue = !preOpen;
        for (JSONObject[] path : b.catalog.paths()) {
            if (path[0].getInt("subject_id") == subjectId && path[2].optInt("Segment") <= segment && !played.contains(path[2].getInt("skill_id"))) {
                postDue = false;
            }
        }
        return Backend.json(Backend.ok(new JSONObject().put("PreStatus", preOpen ? 1 : 0).put("PostStatus", postDue ? 1 : 0)
                .put("Segment", segment)));
    }

    /** The skill with its topic and subject, once per grade the subject is taught in (a link names only the skill). */
    private Backend.Reply skillsBySkillId(int skillId) throws JSONException {
        JSONArray details = new JSONArray();
        JSONObject[] path = b.catalog.pathOfSkill(skillId);
        if (path != null) {
            JSONArray grades = path[0].getJSONArray("grades");
            for (int g = 0; g < grades.length(); g++) {
                JSONObject grade = b.gradeById(grades.getInt(g));
                details.put(new JSONObject().put("SkillId", skillId).put("SkillName", path[2].getString("skill_name"))
                        .put("SkillFunName", path[2].getString("skill_funame")).put("PackagePrice", b.catalog.withTax(path[2].getInt("price")))
                        .put("SubjectId", path[0].getInt("subject_id")).put("SubjectName", path[0].getString("subject_name"))
                        .put("TopicId", path[1].getInt("topic_id")).put("Topicname", path[1].getString("topic_name"))
                        .put("gradeid", grade.getInt("grade_id")).put("gradename", grade.getString("grade_name")));
            }
        }
        return Backend.json(Backend.ok(new JSONObject().put("skilldetails", details)));
    }
}
