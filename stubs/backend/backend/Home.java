/*
 * Part of the server stand-in (see Backend): the child's home page: subjects of the child's grade, last played, player details, settings, referral code, logout and the parent sign-in that refreshes the family.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class Home {
    private final Backend b;
    private final Payments payments;

    Home(Backend backend) {
        b = backend;
        payments = new Payments(backend);
    }

    void register() throws JSONException {
        b.route("POST /ws/getSubjects", r -> {
            String childId = r.json().optString("ChildId");
            return Backend.json(b.children.containsKey(childId)
                    ? Backend.ok(new JSONObject().put("subjects", b.catalog.subjectsOf(childId)))
                    : Backend.fail(404, "No such child"));
        });
        b.route("POST /ws/getLastPlayed", this::lastPlayed);
        b.route("POST /ws/getPlayerDetails", r -> {
            JSONObject child = b.children.get(r.json().optString("child_id"));
            return Backend.json(child == null ? Backend.fail(404, "No such child")
                    : Backend.ok(new JSONObject().put("todays_goal", child.optInt("todays_goal")).put("bonus", new JSONArray())));
        });
        b.route("POST /ws/getNotificationCount", this::notificationCount);
        b.route("POST /ws/getUpdradeMembershipStatus", r -> {
            JSONObject child = b.children.get(r.json().optString("child_id"));
            return Backend.json(child == null ? Backend.fail(404, "No such child")
                    : Backend.ok(child.optBoolean("in_trial_mode") ? 1 : 0));
        });
        b.route("POST /ws/getMaxCoupon", r -> coupon(null, r.json().optString("user_id"), "membership"));
        b.route("POST /ws/getMicroMaxCoupon", r -> coupon(r.json().optString("child_id"), null, "bitesize"));
        b.route("POST /ws/getUnlockLevelNo", this::unlockLevel);
        b.route("GET /ws/getSetttings", r -> Backend.json(Backend.ok(b.seed.getJSONArray("settings"))));
        b.route("POST /ws/getIsUserVerified", r -> {
            JSONObject parent = parentByEmail(r.json().optString("user_email"));
            return Backend.json(Backend.ok(parent != null && parent.optString("mobile_number").matches("\\d{10}")));
        });
        b.route("POST /ws/checkAppSupportStatus", this::appSupportStatus);
        b.route("POST /ws/getReferralCode", this::referralCode);
        b.route("POST /ws/logout", r -> {
            JSONObject parent = parentByEmail(r.json().optString("EmailId"));
            if (parent == null || !parent.has("session_token")) {
                return Backend.json(Backend.fail(404, "No such session"));
            }
            parent.remove("session_token");
            return Backend.json(Backend.ok("Logged out"));
        });
        b.route("POST /ws/parentSignIn", this::parentSignIn);
    }

    /**
     * The child's quizzes, newest first (optionally of one subject, of the last log_duration days counting today
     * (the parent's log: 1 today, 2 since yesterday, 7 this week), from offset, count of them when count > 0).
     */
    private Backend.Reply lastPlayed(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        String childId = request.optString("child_id");
        if (!b.children.containsKey(childId)) {
            return Backend.json(Backend.fail(404, "No such child"));
        }
        int subjectId = request.optInt("SubjectId");
        int days = request.optInt("log_duration");
        String since = Backend.daysAgo(Math.max(days - 1, 0)).substring(0, 10);
        List<JSONObject> quizzes = new ArrayList<>();
        for (int i = b.submissions.size() - 1; i >= 0; i--) {
            JSONObject quiz = b.submissions.get(i);
            if (quiz.optString("child_id").equals(childId) && (subjectId <= 0 || quiz.optInt("subject_id") == subjectId)
                    && (days <= 0 || quiz.optString("created_time").compareTo(since) >= 0)) {
                quizzes.add(quiz);
            }
        }
        int offset = Math.min(request.optInt("offset"), quizzes.size());
        int count = request.optInt("count");
        int end = count > 0 ? Math.min(quizzes.size(), offset + count) : quizzes.size();
        JSONArray details = new JSONArray();
        for (JSONObject quiz : quizzes.subList(offset, end)) {
            String mode = quiz.optString("mode"); // the title: its name (the parent log's row title)
            JSONObject detail = new JSONObject().put("quiz_id", quiz.optInt("quiz_id")).put("levelNumber", quiz.optInt("level"))
                    .put("title", mode.equals("practice") ? "Learner" : mode.equals("time") ? "Challenger" : mode)
                    .put("mode", quiz.optString("mode")).put("mark_obtained", quiz.optInt("mark_obtained"))
                    .put("total_mark", quiz.optInt("total_mark")).put("created_time", quiz.optString("created_time"))
                    .put("max_unlock_level", b.catalog.unlockedLevel(childId, quiz.optInt("skill_id")))
                    .put("subject", new JSONObject().put("subject_id", quiz.optInt("subject_id")).put("subject_name", quiz.optString("subject_name")));
            JSONObject topic = b.catalog.topic(quiz.optInt("topic_id"));
            if (topic != null) {
                detail.put("topic", new JSONObject().put("topic_id", topic.getInt("topic_id"))
                        .put("topic_name", topic.getString("topic_name")).put("topic_funName", topic.getString("topic_funName")));
            }
            if (quiz.optInt("skill_id") > 0) {
                detail.put("skill", new JSONObject().put("skill_id", quiz.optInt("skill_id")).put("skill_name", quiz.optString("skill_name")));
            }
            details.put(detail);
        }
        return Backend.json(Backend.ok(new JSONObject().put("quiz_details", details)));
    }

    /** Unread notifications of the child (or of the parent, for request_name "Parent"): offers carry a coupon code. */
    private Backend.Reply notificationCount(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        boolean parent = "Parent".equalsIgnoreCase(request.optString("request_name"));
        String id = request.optString("child_id");
        int offers = 0;
        int pushes = 0;
        for (JSONObject n : b.notifications) {
            if (!n.optBoolean("read") && id.equals(parent ? n.optString("ParentId") : n.optString("ChildId"))) {
                if (n.optString("CouponCode").isEmpty()) {
                    pushes++;
                } else {
                    offers++;
                }
            }
        }
        return Backend.json(Backend.ok(new JSONObject().put("offerCount", offers).put("pushCount", pushes)));
    }

    /**
     * The child's (or, childId null, the parent's) best coupon: of its offers not yet used (moved to the log), the
     * one a pack of that kind takes now that takes the most off (Payments.discount); the newest of equals.
     */
    private Backend.Reply coupon(String childId, String parentId, String kind) throws JSONException {
        JSONObject best = null;
        int most = -1;
        for (int i = b.notifications.size() - 1; i >= 0; i--) {
            JSONObject n = b.notifications.get(i);
            boolean mine = childId != null ? childId.equals(n.optString("ChildId")) : parentId.equals(n.optString("ParentId"));
            int off = mine && !n.optBoolean("logged") && !n.optString("CouponCode").isEmpty() ? payments.discount(n.getString("CouponCode"), kind) : -1;
            if (off > most) {
                best = n;
                most = off;
            }
        }
        return Backend.json(best == null ? Backend.fail(404, "No coupon")
                : Backend.ok(new JSONObject().put("CouponCode", best.getString("CouponCode")).put("Id", best.getInt("NId"))));
    }

    /** The highest level the child may play in a subject (type 1), topic (2) or skill (3). */
    private Backend.Reply unlockLevel(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        String childId = request.optString("childId");
        int id = request.optInt("categoryId");
        int type = request.optInt("categoryTypeId");
        int level = 1;
        for (JSONObject[] path : b.catalog.paths()) {
            JSONObject owner = path[type == 1 ? 0 : type == 2 ? 1 : 2];
            if (owner.optInt(type == 1 ? "subject_id" : type == 2 ? "topic_id" : "skill_id") == id) {
                level = Math.max(level, b.catalog.unlockedLevel(childId, path[2].getInt("skill_id")));
            }
        }
        return Backend.json(Backend.ok(level));
    }

    /** Compares the app's version with the settings APP_MIN_VERSION and APP_LATEST_VERSION. */
    private Backend.Reply appSupportStatus(Backend.Request r) throws JSONException {
        int version = r.json().optInt("app_version");
        JSONObject min = b.setting("APP_MIN_VERSION");
        JSONObject latest = b.setting("APP_LATEST_VERSION");
        JSONObject data;
        if (min != null && version < min.getInt("setting_value")) {
            data = new JSONObject().put("message", "OBSOLETE_APP").put("text", min.getString("display_text"));
        } else if (latest != null && version < latest.getInt("setting_value")) {
            data = new JSONObject().put("message", "UPDATE_AVAILABLE").put("text", latest.getString("display_text"));
        } else {
            data = new JSONObject().put("message", "UP_TO_DATE").put("text", "");
        }
        return Backend.json(Backend.ok(data));
    }

    /** The family's referral code, made on the first ask and kept. */
    private Backend.Reply referralCode(Backend.Request r) throws JSONException {
        JSONObject parent = b.parentById(r.json().optString("familyid"));
        if (parent == null) {
            return Backend.json(Backend.fail(404, "No such family"));
        }
        if (!parent.has("referral_code")) {
            String letters = parent.optString("parent_name").replaceAll("[^A-Za-z]", "").toUpperCase();
            letters = (letters + "PLAY").substring(0, 4);
            parent.put("referral_code", letters + b.newOtp().substring(0, 4));
        }
        return Backend.json(Backend.ok(parent.getString("referral_code")));
    }

    /** Signs a parent in again: by mobile number (createLoginUser) or by e-mail and PIN (createSignInJson). */
    private Backend.Reply parentSignIn(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        String mobile = request.optString("MobileNumber");
        JSONObject parent;
        if (!mobile.isEmpty()) {
            parent = b.parentByMobile(mobile);
        } else {
            parent = parentByEmail(request.optString("EmailId"));
            if (parent != null && !parent.optString("pin").equals(request.optString("Password"))) {
                return Backend.json(Backend.fail(401, "Incorrect PIN"));
            }
        }
        if (parent == null) {
            return Backend.json(Backend.fail(404, "User not found"));
        }
        return Backend.json(Backend.ok(new Accounts(b).signedIn(parent)));
    }

    /**
     * The parent of that e-mail. A parent who logged in by mobile number is known to the app by a made-up
     * e-mail, "<first child's name>@...": that matches the parent of a child of that name, one signed in first.
     */
    JSONObject parentByEmail(String email) throws JSONException {
        JSONObject byChild = null;
        String name = email.contains("@") ? email.substring(0, email.indexOf('@')) : "";
        for (JSONObject parent : b.parents) {
            if (parent.optString("email").equalsIgnoreCase(email)) {
                return parent;
            }
            JSONArray children = b.childrenOf(parent);
            for (int i = 0; i < children.length(); i++) {
                if (children.getJSONObject(i).optString("first_name").equalsIgnoreCase(name)
                        && (byChild == null || !byChild.has("session_token"))) {
                    byChild = parent;
                }
            }
        }
        return byChild;
    }
}
