/*
 * Part of the server stand-in (see Backend): adding and editing children, the parent's profile and PIN, cities and schools.
 * Children are Accounts' children (the form CommonParser reads); the parent's PIN is the parent record's "pin", the one
 * the e-mail sign-in checks. Cities and schools are the seed's "cities" and "schools" lists (Accounts' city-school
 * call adds to them too). The subscription and school-code calls of the token API are Schools'.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Family {
    private final Backend b;
    private final Accounts accounts;

    Family(Backend backend) {
        b = backend;
        accounts = new Accounts(backend);
    }

    void register() throws JSONException {
        b.route("POST /ws/addChild", this::addChild);
        b.route("POST /ws/updateChildDetail", this::updateChild);
        b.route("POST /app/child/update", this::updateChild);
        b.route("POST /ws/updateChildPasscode", this::updateChildPasscode);
        b.route("POST /ws/updatePermission", this::updatePermission);
        b.route("POST /ws/getCityList", r -> Backend.json(Backend.ok(citiesWithSchools())));
        b.route("POST /ws/getSchoolDetails", r -> Backend.json(Backend.ok(citiesWithSchools())));
        b.route("POST /ws/addSchool", this::addSchool);
        b.route("POST /app/student/uuid-exists", this::uuidExists);
        b.route("POST /ws/updateParentProfile", this::updateParentProfile);
        b.route("POST /ws/updateUserPasscode", this::updatePasscode);
    }

    // ---- children ----

    /** createAddChildJson: a child of the family familyId, with a name and a known grade. */
    private Backend.Reply addChild(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        JSONObject parent = b.parentById(request.optString("familyId"));
        if (parent == null) {
            return Backend.json(Backend.fail(404, "Family not found"));
        }
        if (request.optString("FirstName").trim().isEmpty() || b.gradeById(request.optInt("GradeId")) == null) {
            return Backend.json(Backend.fail(400, "Name and grade are needed"));
        }
        JSONObject details = new JSONObject(request.toString());
        details.remove("BoardId");   // the app's own board numbers: the grade's board holds
        JSONObject child = accounts.addChild(parent, details).put("SectionId", request.optString("SectionId"));
        return Backend.json(Backend.ok(child));
    }

    /**
     * createEditChildJson (createEditChild with Deleted: true takes the child out of the family): data true. An empty
     * UUID, section or school code leaves the child's own (the form sends empty ones after a subscription set them).
     */
    private Backend.Reply updateChild(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        JSONObject child = b.children.get(request.optString("child_id"));
        if (child == null) {
            return Backend.json(Backend.fail(404, "Child not found"));
        }
        if (request.optBoolean("Deleted")) {
            JSONObject parent = b.parentById(child.optString("family_id"));
            JSONArray ids = parent.getJSONArray("children");
            for (int i = 0; i < ids.length(); i++) {
                if (ids.getString(i).equals(child.getString("child_id"))) {
                    ids.remove(i);
                }
            }
            b.children.remove(child.getString("child_id"));
            return Backend.json(Backend.ok(true));
        }
        JSONObject grade = b.gradeById(request.optInt("GradeId"));
        if (request.optString("FirstName").trim().isEmpty() || grade == null) {
            return Backend.json(Backend.fail(400, "Name and grade are needed"));
        }
        int cityId = request.optInt("city_id", -1);
        int schoolId = request.optInt("school_id", -1);
        child.put("first_name", request.getString("FirstName").trim()).put("gender", request.optString("Gender", child.optString("gender")))
                .put("grade_id", grade.getInt("grade_id")).put("board_id", grade.getInt("board_id"))
                .put("board_name", name("boards", "board_id", grade.getInt("board_id"), "board_name"))
                .put("CityId", cityId).put("city", name("cities", "CityId", cityId, "CityName"))
                .put("SchoolId", schoolId).put("school", name("schools", "SchoolId", schoolId, "SchoolName"));
        for (String key : new String[]{"UUID", "SectionName", "SectionId", "SchoolCode"}) {
            if (!request.optString(key).trim().isEmpty()) {
                child.put(key, request.getString(key).trim());   // the school link the subscription made stays otherwise
            }
        }
        return Backend.json(Backend.ok(true));
    }

    private Backend.Reply updateChildPasscode(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        JSONObject child = b.children.get(request.optString("child_id"));
        if (child == null) {
            return Backend.json(Backend.fail(404, "Child not found"));
        }
        child.put("passCode", request.optString("passcode"));
        return Backend.json(Backend.ok(true));
    }

    /** createUpdateSettingsJson: setting 3 is the child's sound; the others are kept by their id. */
    private Backend.Reply updatePermission(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        JSONObject child = b.children.get(request.optString("setting_user_id"));
        JSONObject parent = b.parentById(request.optString("user_id"));
        if (child == null || parent == null || !child.optString("family_id").equals(parent.getString("parent_id"))) {
            return Backend.json(Backend.fail(404, "Child not found"));
        }
        boolean enabled = request.optBoolean("enabled");
        if (request.optInt("setting_id") == 3) {
            child.put("sound_enabled", enabled);
        } else {
            if (!child.has("permissions")) {
                child.put("permissions", new JSONObject());
            }
            child.getJSONObject("permissions").put(String.valueOf(request.optInt("setting_id")), enabled);
        }
        return Backend.json(Backend.ok(true));
    }

    /** A student UUID is taken when a child of another family holds it (createcheckUUIDexist: UUID, FamilyId). */
    private Backend.Reply uuidExists(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        String uuid = request.optString("UUID").trim();
        for (JSONObject child : b.children.values()) {
            if (!uuid.isEmpty() && child.optString("UUID").equalsIgnoreCase(uuid)
                    && child.optInt("family_id") != request.optInt("FamilyId")) {
                return Backend.json(Backend.ok("UUID already Exist"));
            }
        }
        return Backend.json(Backend.ok("UUID not Exist"));
    }

    // ---- cities and schools ----

    /** Every city with its schools, in the form ActivityCitySchoolList reads. */
    private JSONArray citiesWithSchools() throws JSONException {
        JSONArray cities = b.seed.getJSONArray("cities");
        JSONArray schools = b.seed.getJSONArray("schools");
        JSONArray list = new JSONArray();
        for (int c = 0; c < cities.length(); c++) {
            JSONObject city = cities.getJSONObject(c);
            JSONArray ofCity = new JSONArray();
            for (int s = 0; s < schools.length(); s++) {
                JSONObject school = schools.getJSONObject(s);
                if (school.optInt("CityId") == city.getInt("CityId")) {
                    ofCity.put(new JSONObject().put("school_id", school.getInt("SchoolId")).put("school_name", school.getString("SchoolName"))
                            .put("address", school.optString("address")).put("place", city.getString("CityName"))
                            .put("PIN", school.optString("pincode")));
                }
            }
            list.put(new JSONObject().put("city_id", city.getInt("CityId")).put("city_name", city.getString("CityName"))
                    .put("state_id", city.optInt("state_id")).put("schools", ofCity));
        }
        return list;
    }

    /** createAddSchoolJson: a school of a known city; a name the city already has gives that school. */
    private Backend.Reply addSchool(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        String schoolName = request.optString("school_name").trim();
        int cityId = request.optInt("city_id", -1);
        if (schoolName.isEmpty() || name("cities", "CityId", cityId, "CityName").isEmpty()) {
            return Backend.json(Backend.fail(400, "A school name and a known city are needed"));
        }
        JSONArray schools = b.seed.getJSONArray("schools");
        for (int i = 0; i < schools.length(); i++) {
            JSONObject school = schools.getJSONObject(i);
            if (school.optInt("CityId") == cityId && school.getString("SchoolName").equalsIgnoreCase(schoolName)) {
                return Backend.json(Backend.ok(new JSONObject().put("school_id", school.getInt("SchoolId"))));
            }
        }
        int id = Integer.parseInt(b.newId());
        schools.put(new JSONObject().put("SchoolId", id).put("SchoolName", schoolName).put("CityId", cityId)
                .put("board_id", request.optInt("board_id")));
        return Backend.json(Backend.ok(new JSONObject().put("school_id", id)));
    }

    // ---- the parent ----

    /** createUpdateParentProfile: name, e-mail, mobile number (not another parent's) and PIN. */
    private Backend.Reply updateParentProfile(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        JSONObject parent = b.parentById(request.optString("user_id"));
        if (parent == null) {
            return Backend.json(Backend.fail(404, "User not found"));
        }
        String name = request.optString("Firstname").trim();
        String mobile = request.optString("mobile_number");
        JSONObject holder = b.parentByMobile(mobile);
        if (name.isEmpty() || !mobile.matches("\\d{10}") || (holder != null && holder != parent)) {
            return Backend.json(Backend.fail(400, "Invalid profile details"));
        }
        parent.put("parent_name", name).put("mobile_number", mobile).put("email", request.optString("EmailId"));
        if (request.optString("Password").matches("\\d{4,5}")) {
            parent.put("pin", request.getString("Password"));
        }
        return Backend.json(Backend.ok(true));
    }

    /** createUpdateUserPasscodeJson: the parent's new PIN, which the e-mail sign-in then takes. */
    private Backend.Reply updatePasscode(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        JSONObject parent = b.parentById(request.optString("user_id"));
        if (parent == null) {
            return Backend.json(Backend.fail(404, "User not found"));
        }
        if (!request.optString("Password").matches("\\d{4,5}")) {
            return Backend.json(Backend.fail(400, "Invalid PIN"));
        }
        parent.put("pin", request.getString("Password"));
        return Backend.json(Backend.ok(true));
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
}
