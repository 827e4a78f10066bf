/*
 * Part of the server stand-in (see Backend): linking a child to a school, the school feed, timetable and calendar.
 * Seed keys: "sections" (the sections of the seeded schools, by school code, with their students' UUIDs),
 * "schoolFeed" (posts to a section, or to one student of it), "timetables" (periods by section and weekday) and
 * "schoolCalendar" (events of a school, or of one section). All of the token-based API: the caller is the parent
 * whose mobile login made the Bearer token.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class Schools {
    private static final String[] DAYS = {"MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"};

    private final Backend b;

    Schools(Backend backend) {
        b = backend;
    }

    void register() throws JSONException {
        JSONArray posts = b.seed.getJSONArray("schoolFeed");
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = new JSONObject(posts.getJSONObject(i).toString()).put("likedBy", new JSONArray());
            b.feedPosts.put(post.getInt("id"), post);
        }
        b.route("GET /app/school-code/", this::schoolCode);
        b.route("PUT /app/subscription", this::subscribe);
        b.route("POST /app/school-request", this::schoolRequest);
        b.route("GET /app/learning/feeds/section/", r -> feed(r, r.tail("/app/learning/feeds/section/"), null));
        b.route("GET /app/learning/feeds/student/", r -> {
            JSONObject student = student(r.tail("/app/learning/feeds/student/"));
            return student == null ? notFound("Student not found") : feed(r, student.getString("sectionId"), student.getString("uuid"));
        });
        b.route("POST /app/learning/feeds/", this::like);
        b.route("GET /app/timetable/section/", r -> timetable(r, section(r.tail("/app/timetable/section/"))));
        b.route("GET /app/timetable/student/", r -> {
            JSONObject student = student(r.tail("/app/timetable/student/"));
            return timetable(r, student == null ? null : section(student.getString("sectionId")));
        });
        b.route("GET /app/learning/calendar/student/", this::calendar);
    }

    // ---- lookups ----

    private String mobileOf(Backend.Request r) {
        return b.tokens.get(r.bearer());
    }

    private static Backend.Reply unauthorized() throws JSONException {
        return new Backend.Reply(401, Backend.fail(401, "Invalid token"));
    }

    private static Backend.Reply notFound(String message) throws JSONException {
        return new Backend.Reply(404, Backend.fail(404, message));
    }

    private JSONObject section(String sectionId) throws JSONException {
        JSONArray sections = b.seed.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            if (sections.getJSONObject(i).getString("sectionId").equals(sectionId)) {
                return sections.getJSONObject(i);
            }
        }
        return null;
    }

    /** The student with that UUID (any case): uuid, firstName and its sectionId. */
    private JSONObject student(String uuid) throws JSONException {
        JSONArray sections = b.seed.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONArray students = sections.getJSONObject(i).getJSONArray("students");
            for (int s = 0; s < students.length(); s++) {
                if (students.getJSONObject(s).getString("uuid").equalsIgnoreCase(uuid)) {
                    return new JSONObject(students.getJSONObject(s).toString())
                            .put("sectionId", sections.getJSONObject(i).getString("sectionId"));
                }
            }
        }
        return null;
    }

    private JSONObject school(String code) throws JSONException {
        JSONArray schools = b.seed.getJSONArray("schools");
        for (int i = 0; i < schools.length(); i++) {
            if (schools.getJSONObject(i).optString("SchoolCode").equalsIgnoreCase(code)) {
                return schools.getJSONObject(i);
            }
        }
        return null;
    }

    // ---- linking a child ----

    /** The sections of the school with that code (an unknown code has none). */
    private Backend.Reply schoolCode(Backend.Request r) throws JSONException {
        if (mobileOf(r) == null) {
            return unauthorized();
        }
        String code = r.tail("/app/school-code/");
        JSONObject school = school(code);
        JSONArray list = new JSONArray();
        JSONArray sections = b.seed.getJSONArray("sections");
        for (int i = 0; school != null && i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            if (section.getString("schoolCode").equalsIgnoreCase(code)) {
                list.put(new JSONObject().put("sectionId", section.getString("sectionId"))
                        .put("sectionName", section.getString("sectionName")).put("schoolName", school.getString("SchoolName")));
            }
        }
        return new Backend.Reply(200, list);
    }

    /**
     * Subscribes the parent to a section for his child of that name (form sectionId, childName), or to a student
     * by its UUID (form studentUuid), linked to his child of the student's name. The child gets the section.
     */
    private Backend.Reply subscribe(Backend.Request r) throws JSONException {
        String mobile = mobileOf(r);
        if (mobile == null) {
            return unauthorized();
        }
        Map<String, String> form = r.form();
        JSONObject parent = b.parentByMobile(mobile);
        String uuid = "";
        String childName;
        JSONObject section;
        if (form.containsKey("studentUuid")) {
            JSONObject student = student(form.get("studentUuid"));
            if (student == null) {
                return notFound("Student not found");
            }
            uuid = student.getString("uuid");
            childName = student.getString("firstName");
            section = section(student.getString("sectionId"));
        } else {
            section = section(form.getOrDefault("sectionId", ""));
            if (section == null) {
                return notFound("Section not found");
            }
            childName = form.getOrDefault("childName", "");
        }
        JSONObject child = null;
        JSONArray children = parent == null ? new JSONArray() : b.childrenOf(parent);
        for (int i = 0; i < children.length(); i++) {
            if (children.getJSONObject(i).optString("first_name").equalsIgnoreCase(childName)) {
                child = children.getJSONObject(i);
            }
        }
        if (child == null) {
            return notFound("No child of that name");
        }
        if (!uuid.isEmpty()) {
            child.put("UUID", uuid);
        }
        child.put("SectionId", section.getString("sectionId")).put("SectionName", section.getString("sectionName"))
                .put("SchoolCode", section.getString("schoolCode"));
        return Backend.json(Backend.ok(new JSONObject().put("childName", child.getString("first_name"))
                .put("sectionId", section.getString("sectionId")).put("sectionName", section.getString("sectionName"))));
    }

    /** A parent asks for a school that isn't on the platform yet (City, School, ChildName; childTokenId: his token). */
    private Backend.Reply schoolRequest(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        String mobile = b.tokens.get(request.optString("childTokenId"));
        if (mobile == null) {
            return Backend.json(Backend.fail(401, "Invalid token"));
        }
        if (request.optString("City").isEmpty() || request.optString("School").isEmpty()) {
            return Backend.json(Backend.fail(400, "City and school are needed"));
        }
        b.schoolRequests.add(new JSONObject().put("mobile", mobile).put("City", request.getString("City"))
                .put("School", request.getString("School")).put("ChildName", request.optString("ChildName")).put("at", Backend.now()));
        return Backend.json(Backend.ok("Success"));
    }

    // ---- feed ----

    /** One page (size, offset) of a section's posts, with a student's own posts when uuid is given; newest first. */
    private Backend.Reply feed(Backend.Request r, String sectionId, String uuid) throws JSONException {
        String mobile = mobileOf(r);
        if (mobile == null) {
            return unauthorized();
        }
        if (section(sectionId) == null) {
            return notFound("Section not found");
        }
        List<JSONObject> posts = new ArrayList<>();
        for (JSONObject post : b.feedPosts.values()) {
            String to = post.optString("uuid");
            if (post.getString("section").equals(sectionId) && (to.isEmpty() || to.equalsIgnoreCase(uuid))) {
                posts.add(post);
            }
        }
        posts.sort((p, q) -> q.optString("postedAt").compareTo(p.optString("postedAt")));
        Map<String, String> query = r.query();
        int size = Integer.parseInt(query.getOrDefault("size", "10"));
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(posts.size(), offset + size); i++) {
            JSONObject post = posts.get(i);
            JSONArray likedBy = post.getJSONArray("likedBy");
            page.put(new JSONObject().put("id", post.getInt("id")).put("heading", post.optString("heading"))
                    .put("description", post.getString("description")).put("personRoleType", post.optString("personRoleType"))
                    .put("fullName", post.getString("fullName")).put("subjectDisplayName", post.optString("subjectDisplayName"))
                    .put("feedImageUrls", post.optJSONArray("images") == null ? new JSONArray() : post.getJSONArray("images"))
                    .put("likes", post.getInt("likes")).put("likedBySelf", contains(likedBy, mobile))
                    .put("feedPostTime", millis(post.getString("postedAt"))));
        }
        return new Backend.Reply(200, page);
    }

    /** POST /app/learning/feeds/{id}/like: one like per parent; a second one is refused. */
    private Backend.Reply like(Backend.Request r) throws JSONException {
        String mobile = mobileOf(r);
        if (mobile == null) {
            return unauthorized();
        }
        String[] parts = r.tail("/app/learning/feeds/").split("/");
        JSONObject post = parts.length == 2 && parts[1].equals("like") && parts[0].matches("\\d+")
                ? b.feedPosts.get(Integer.parseInt(parts[0])) : null;
        if (post == null) {
            return notFound("No such post");
        }
        JSONArray likedBy = post.getJSONArray("likedBy");
        if (contains(likedBy, mobile)) {
            return new Backend.Reply(409, Backend.fail(409, "Already liked"));
        }
        likedBy.put(mobile);
        post.put("likes", post.getInt("likes") + 1);
        return Backend.json(Backend.ok(new JSONObject().put("id", post.getInt("id")).put("likes", post.getInt("likes"))));
    }

    private static boolean contains(JSONArray list, String value) {
        for (int i = 0; i < list.length(); i++) {
            if (list.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** "yyyy-MM-dd HH:mm" (UTC) to epoch milliseconds. */
    private static long millis(String time) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(time).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- timetable and calendar ----

    /** The section's periods by weekday, Monday first; today's weekday is the current day. */
    private Backend.Reply timetable(Backend.Request r, JSONObject section) throws JSONException {
        if (mobileOf(r) == null) {
            return unauthorized();
        }
        JSONObject table = section == null ? null : b.seed.getJSONObject("timetables").optJSONObject(section.getString("sectionId"));
        if (table == null) {
            return notFound("No timetable");
        }
        int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        String today = weekday == Calendar.SUNDAY ? "" : DAYS[weekday - Calendar.MONDAY];
        JSONArray days = new JSONArray();
        for (int d = 0; d < DAYS.length; d++) {
            JSONArray periods = table.optJSONArray(DAYS[d]);
            if (periods == null) {
                continue;
            }
            JSONArray items = new JSONArray();
            for (int p = 0; p < periods.length(); p++) {
                JSONArray period = periods.getJSONArray(p);
                items.put(new JSONObject().put("formattedStartTime", period.getString(0)).put("subject", period.getString(1))
                        .put("activityType", period.getString(2)).put("teacherFirstName", period.getString(3))
                        .put("teacherLastName", period.getString(4)).put("dayOfWeek", DAYS[d])
                        .put("dayOfWeekValue", String.valueOf(d + 1)));
            }
            days.put(new JSONObject().put("dayOfWeek", DAYS[d]).put("currentDay", DAYS[d].equals(today))
                    .put("timeTableItems", items));
        }
        return new Backend.Reply(200, new JSONObject().put("sectionId", section.getString("sectionId")).put("timeTableResponses", days));
    }

    /**
     * The events a student sees (by UUID; the app passes a section id when the child has only a section): his
     * school's events for everyone and his section's own, in date order.
     */
    private Backend.Reply calendar(Backend.Request r) throws JSONException {
        if (mobileOf(r) == null) {
            return unauthorized();
        }
        String id = r.tail("/app/learning/calendar/student/");
        JSONObject student = student(id);
        JSONObject section = section(student != null ? student.getString("sectionId") : id);
        if (section == null) {
            return notFound("Student not found");
        }
        List<JSONObject> events = new ArrayList<>();
        JSONArray all = b.seed.getJSONArray("schoolCalendar");
        for (int i = 0; i < all.length(); i++) {
            JSONObject event = all.getJSONObject(i);
            String only = event.optString("section");
            if (event.getString("school").equals(section.getString("schoolCode"))
                    && (only.isEmpty() || only.equals(section.getString("sectionId")))) {
                events.add(event);
            }
        }
        events.sort((e, f) -> e.optString("start").compareTo(f.optString("start")));
        JSONArray list = new JSONArray();
        for (JSONObject event : events) {
            list.put(new JSONObject().put("id", event.getInt("id")).put("title", event.getString("title"))
                    .put("description", event.optString("description")).put("type", event.getString("type"))
                    .put("whoCanSee", event.optString("section").isEmpty() ? "SCHOOL" : "SECTION")
                    .put("date", event.getString("start").substring(0, 10)).put("start", event.getString("start"))
                    .put("end", event.getString("end")).put("holiday", event.optBoolean("holiday"))
                    .put("time", new JSONObject().put("type", event.getString("time"))));
        }
        return new Backend.Reply(200, list);
    }
}
