/*
 * Part of the server stand-in (see Backend): the subjects, topics and skills of seed.json, looked up by id
 * and by the child's grade.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class Catalog {
    private final Backend b;

    Catalog(Backend backend) {
        b = backend;
    }

    /** The subjects taught in that grade. */
    List<JSONObject> subjectsOfGrade(int gradeId) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray subjects = b.seed.getJSONArray("subjects");
        for (int i = 0; i < subjects.length(); i++) {
            JSONArray grades = subjects.getJSONObject(i).getJSONArray("grades");
            for (int g = 0; g < grades.length(); g++) {
                if (grades.getInt(g) == gradeId) {
                    list.add(subjects.getJSONObject(i));
                }
            }
        }
        return list;
    }

    JSONObject subject(int subjectId) throws JSONException {
        JSONArray subjects = b.seed.getJSONArray("subjects");
        for (int i = 0; i < subjects.length(); i++) {
            if (subjects.getJSONObject(i).getInt("subject_id") == subjectId) {
                return subjects.getJSONObject(i);
            }
        }
        return null;
    }

    /** The topic with that id, or null. */
    JSONObject topic(int topicId) throws JSONException {
        for (JSONObject[] path : paths()) {
            if (path[1].getInt("topic_id") == topicId) {
                return path[1];
            }
        }
        return null;
    }

    /** The skill with that id, or null. */
    JSONObject skill(int skillId) throws JSONException {
        JSONObject[] path = pathOfSkill(skillId);
        return path == null ? null : path[2];
    }

    /** {subject, topic, skill} of the skill with that id, or null. */
    JSONObject[] pathOfSkill(int skillId) throws JSONException {
        for (JSONObject[] path : paths()) {
            if (path[2].getInt("skill_id") == skillId) {
                return path;
            }
        }
        return null;
    }

    /** Every {subject, topic, skill} of the catalogue. */
    List<JSONObject[]> paths() throws JSONException {
        List<JSONObject[]> paths = new ArrayList<>();
        JSONArray subjects = b.seed.getJSONArray("subjects");
        for (int i = 0; i < subjects.length(); i++) {
            JSONArray topics = subjects.getJSONObject(i).getJSONArray("topics");
            for (int t = 0; t < topics.length(); t++) {
                JSONArray skills = topics.getJSONObject(t).getJSONArray("skills");
                for (int s = 0; s < skills.length(); s++) {
                    paths.add(new JSONObject[]{subjects.getJSONObject(i), topics.getJSONObject(t), skills.getJSONObject(s)});
                }
            }
        }
        return paths;
    }

    /** The highest level of the skill the child may play: 1 until it clears levels (Backend.unlocked). */
    int unlockedLevel(String childId, int skillId) {
        return b.unlocked.getOrDefault(childId + "/" + skillId, 1);
    }

    /** Days left of what the child may play in a subject, topic or skill ("subject"/"topic"/"skill"): a bought pack's, else the child's own. */
    int remainingDays(String childId, String kind, int id) throws JSONException {
        Integer bought = b.packs.get(childId + "/" + kind + "/" + id);
        return bought != null ? bought : b.children.get(childId).optInt("remaining_days");
    }

    /** How many videos of the learning vault (seed "vault", by skill id) the skill's video list plays. */
    int videoCount(int skillId) throws JSONException {
        JSONArray items = b.seed.getJSONObject("vault").optJSONArray(String.valueOf(skillId));
        int count = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            if (listedVideo(items.getJSONObject(i))) {
                count++;
            }
        }
        return count;
    }

    /** Whether a vault item is in the skill's video list (getVideoLinks): a YouTube video, all the list plays (the vault plays S3's too). */
    static boolean listedVideo(JSONObject item) {
        return "Video".equals(item.optString("VaultType")) && item.optString("VideoUrl").startsWith("https://www.youtube.com/embed/");
    }

    /** The subjects of the child's grade in the form getSubjects answers (HomepageActivity, ActivitySubjectTopics, ActivityTopicsSkills read it). */
    JSONArray subjectsOf(String childId) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject subject : subjectsOfGrade(b.children.get(childId).getInt("grade_id"))) {
            JSONArray topics = new JSONArray();
            int subjectLevel = 1;
            JSONArray seedTopics = subject.getJSONArray("topics");
            for (int t = 0; t < seedTopics.length(); t++) {
                JSONObject topic = seedTopics.getJSONObject(t);
                JSONArray skills = new JSONArray();
                int topicLevel = 1;
                JSONArray seedSkills = topic.getJSONArray("skills");
                for (int k = 0; k < seedSkills.length(); k++) {
                    JSONObject skill = seedSkills.getJSONObject(k);
                    int skillId = skill.getInt("skill_id");
                    int level = unlockedLevel(childId, skillId);
                    topicLevel = Math.max(topicLevel, level);
                    skills.put(new JSONObject().put("skill_id", skillId).put("skill_name", skill.getString("skill_name"))
                            .put("skill_funame", skill.getString("skill_funame")).put("unlocked_level", level)
                            .put("skillPricewithTax", withTax(skill.getInt("price"))).put("VideoCount", videoCount(skillId))
                            .put("remainingDays", remainingDays(childId, "skill", skillId)).put("Segment", skill.optInt("Segment"))
                            .put("tip", skill.optString("tip")));
                }
                subjectLevel = Math.max(subjectLevel, topicLevel);
                topics.put(new JSONObject().put("topic_id", topic.getInt("topic_id")).put("topic_name", topic.getString("topic_name"))
                        .put("topic_funName", topic.getString("topic_funName")).put("unlocked_level", topicLevel)
                        .put("TopicPriceWithTax", (int) Math.round(withTax(topic.getInt("price"))))
                        .put("remainingDays", remainingDays(childId, "topic", topic.getInt("topic_id"))).put("skills", skills));
            }
            list.put(new JSONObject().put("subject_id", subject.getInt("subject_id")).put("subject_name", subject.getString("subject_name"))
                    .put("SubjectType", subject.getString("SubjectType")).put("SubjectUrl", "")
                    .put("unlocked_level", subjectLevel).put("TotalPriceWithTax", withTax(subject.getInt("price")))
                    .put("remainingDays", remainingDays(childId, "subject", subject.getInt("subject_id"))).put("Topic", topics));
        }
        return list;
    }

    /** A price with the tax of the settings (TAX_VALUE, in percent) added. */
    double withTax(int price) throws JSONException {
        double tax = 0;
        JSONArray settings = b.seed.getJSONArray("settings");
        for (int i = 0; i < settings.length(); i++) {
            if ("TAX_VALUE".equals(settings.getJSONObject(i).optString("setting_name"))) {
                tax = settings.getJSONObject(i).getDouble("setting_value");
            }
        }
        return Math.round(price * (100 + tax)) / 100.0;
    }
}
