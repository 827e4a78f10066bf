/*
 * Part of the server stand-in (see Backend): boards and grades, the mobile OTP login of the token-based
 * API, and the parent and child accounts of the app's own API.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

class Accounts {
    private final Backend b;

    Accounts(Backend backend) {
        b = backend;
    }

    void register() throws JSONException {
        JSONArray families = b.seed.getJSONArray("families");
        for (int i = 0; i < families.length(); i++) {
            JSONObject family = families.getJSONObject(i);
            JSONObject parent = newParent(family.getString("parent_name"), family.getString("mobile_number"),
                    family.getString("email"), family.getString("pin"), 1);
            JSONArray children = family.getJSONArray("children");
            for (int c = 0; c < children.length(); c++) {
                addChild(parent, children.getJSONObject(c));
            }
        }
        b.route("GET /ws/getBoardAndGrade", r -> Backend.json(Backend.ok(new JSONObject()
                .put("Board", b.seed.getJSONArray("boards")).put("Grade", b.seed.getJSONArray("grades")))));
        b.route("POST /app/otp/trigger", this::trigger);
        b.route("POST /app/otp/validate", this::validate);
        b.route("GET /app/profile", r -> b.tokens.containsKey(r.bearer())
                ? new Backend.Reply(200, profile(b.tokens.get(r.bearer())))
                : new Backend.Reply(401, Backend.fail(401, "Invalid token")));
        b.route("POST /app/user/exist", this::userExist);
        b.route("POST /app/user/login", this::userLogin);
        b.route("POST /app/user/register", this::registerUser);
        b.route("POST /app/city-school", this::citySchool);
    }

    private Backend.Reply trigger(Backend.Request r) throws JSONException {
        String mobile = r.form().get("phoneNumber");
        if (mobile == null || !mobile.matches("\\d{10}")) {
            return new Backend.Reply(400, Backend.fail(400, "Invalid phone number"));
        }
        b.otps.put(mobile, b.newOtp());
        return Backend.json(Backend.ok("OTP sent"));
    }

    private Backend.Reply validate(Backend.Request r) throws JSONException {
        Map<String, String> form = r.form();
        String mobile = form.get("phoneNumber");
        String otp = b.otps.get(mobile);
        if (otp == null || !otp.equals(form.get("otp"))) {
            return new Backend.Reply(401, Backend.fail(401, "Incorrect OTP"));
        }
        b.otps.remove(mobile);
        String token = b.newToken();
        b.tokens.put(token, mobile);
        return new Backend.Reply(200, profile(mobile)).header("token", token);
    }

    /** The school platform's profile of a mobile number: the students the seed links to it, if any. */
    private JSONObject profile(String mobile) throws JSONException {
        JSONObject profile = b.seed.getJSONObject("schoolProfiles").optJSONObject(mobile);
        if (profile == null) {
            profile = new JSONObject().put("firstName", "null").put("childProfiles", new JSONArray());
        }
        return new JSONObject(profile.toString()).put("sectionProfiles", new JSONArray());
    }

    private Backend.Reply userExist(Backend.Request r) throws JSONException {
        if (b.parentByMobile(r.json().optString("mobilenumber")) != null) {
            return Backend.json(Backend.fail(506, new JSONObject().put("message", "User already exists")));
        }
        return Backend.json(Backend.ok(new JSONObject().put("message", "success")));
    }

    private Backend.Reply userLogin(Backend.Request r) throws JSONException {
        JSONObject parent = b.parentByMobile(r.json().optString("MobileNumber"));
        if (parent == null) {
            return Backend.json(Backend.fail(404, "User not found"));
        }
        return Backend.json(Backend.ok(signedIn(parent)));
    }

    private Backend.Reply registerUser(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        String mobile = request.optString("mobile_number");
        if (b.parentByMobile(mobile) != null) {
            return Backend.json(Backend.fail(506, "User already exists"));
        }
        JSONObject parent = newParent(request.optString("Firstname"), mobile, request.optString("EmailId"),
                request.optString("Password"), request.optInt("RelationTypeId", 1));
        for (String key : new String[]{"ChildDetails", "ChildDetails1", "ChildDetails2"}) {
            JSONObject child = request.optJSONObject(key);
            if (child != null) {
                addChild(parent, child);
            }
        }
        return Backend.json(Backend.ok(signedIn(parent)));
    }

    private Backend.Reply citySchool(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        JSONObject city = findOrAdd("cities", "CityName", request.optString("CityName"), new JSONObject());
        JSONObject school = findOrAdd("schools", "SchoolName", request.optString("SchoolName"),
                new JSONObject().put("CityId", city.getInt("CityId")));
        return Backend.json(Backend.ok(new JSONObject().put("CityId", city.getInt("CityId")).put("SchoolId", school.getInt("SchoolId"))));
    }

    /** The city or school of that name, added to the seed's list with a new id when it isn't there. */
    JSONObject findOrAdd(String list, String nameKey, String name, JSONObject extra) throws JSONException {
        JSONArray items = b.seed.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optString(nameKey).equalsIgnoreCase(name)) {
                return items.getJSONObject(i);
            }
        }
        String idKey = list.equals("cities") ? "CityId" : "SchoolId";
        JSONObject item = extra.put(idKey, Integer.parseInt(b.newId())).put(nameKey, name);
        items.put(item);
        return item;
    }

    JSONObject newParent(String name, String mobile, String email, String pin, int relation) throws JSONException {
        String id = b.newId();
        JSONObject parent = new JSONObject().put("parent_id", id).put("parent_name", name)
                .put("mobile_number", mobile).put("email", email).put("pin", pin)
                .put("relationship_id", relation).put("children", new JSONArray());
        b.parents.add(parent);
        return parent;
    }

    /** Adds a child from the app's ChildDetails request form, stored in the form CommonParser reads. */
    JSONObject addChild(JSONObject parent, JSONObject details) throws JSONException {
        String id = b.newId();
        JSONObject grade = b.gradeById(details.optInt("GradeId"));
        int boardId = details.optInt("BoardId", grade == null ? 4 : grade.getInt("board_id"));
        JSONObject child = new JSONObject().put("child_id", id)
                .put("first_name", details.optString("FirstName"))
                .put("gender", details.optString("Gender", "M"))
                .put("grade_id", details.optInt("GradeId"))
                .put("board_id", boardId).put("board_name", boardName(boardId))
                .put("family_id", Integer.parseInt(parent.getString("parent_id")))
                .put("CityId", details.optInt("city_id")).put("city", name("cities", "CityId", details.optInt("city_id"), "CityName"))
                .put("SchoolId", details.optInt("school_id")).put("school", name("schools", "SchoolId", details.optInt("school_id"), "SchoolName"))
                .put("UUID", details.optString("UUID")).put("SectionName", details.optString("SectionName"))
                .put("SchoolCode", details.optString("SchoolCode"))
                .put("sound_enabled", true).put("remaining_days", 30).put("in_trial_mode", true)
                .put("achivement", new JSONArray());
        b.children.put(id, child);
        parent.getJSONArray("children").put(id);
        b.notify(id, parent.getString("parent_id"), "Push", "Welcome, " + details.optString("FirstName") + "!", "Pick a subject and start playing.", null);
        return child;
    }

    private String boardName(int boardId) throws JSONException {
        return name("boards", "board_id", boardId, "board_name");
    }

    private String name(String list, String idKey, int id, String nameKey) throws JSONException {
        JSONArray items = b.seed.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optInt(idKey) == id) {
                return items.getJSONObject(i).optString(nameKey);
            }
        }
        return "";
    }

    /** What a sign-in or sign-up answers: the session and the family's children. */
    JSONObject signedIn(JSONObject parent) throws JSONException {
        String session = b.newToken();
        parent.put("session_token", session);
        return new JSONObject().put("SessionToken", session)
                .put("mobile_number", parent.getString("mobile_number"))
                .put("parent_name", parent.optString("parent_name"))
                .put("parent_id", parent.getString("parent_id"))
                .put("relationship_id", String.valueOf(parent.optInt("relationship_id")))
                .put("ChildDetails", b.childrenOf(parent));
    }
}
