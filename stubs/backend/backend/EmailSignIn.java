/*
 * Part of the server stand-in (see Backend): the e-mail sign-in and the older sign-up path, and the SMS OTP service.
 * Parents made here are Accounts' parents (the same ones the mobile login sees). Mails the server would send
 * (sign-up mails, passcode reminders) are recorded in Backend.mails; the SMS OTP service keeps one code per
 * session in Backend.smsSessions (a test reads it with Backend.smsOtpFor(mobile)). Prepaid (voucher) users of
 * the seed's "prepaidUsers" sign in with their user id and PIN and then complete their sign-up.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

class EmailSignIn {
    private final Backend b;
    private final Accounts accounts;
    /** Prepaid users who haven't completed their sign-up, by user id (an e-mail address). */
    private final Map<String, JSONObject> prepaid = new HashMap<>();

    EmailSignIn(Backend backend) {
        b = backend;
        accounts = new Accounts(backend);
    }

    void register() throws JSONException {
        JSONArray families = b.seed.optJSONArray("emailFamilies");
        for (int i = 0; families != null && i < families.length(); i++) {
            JSONObject family = families.getJSONObject(i);
            JSONObject parent = accounts.newParent(family.getString("parent_name"), family.getString("mobile_number"),
                    family.getString("email"), family.getString("pin"), 1);
            JSONArray children = family.getJSONArray("children");
            for (int c = 0; c < children.length(); c++) {
                accounts.addChild(parent, children.getJSONObject(c));
            }
        }
        JSONArray vouchers = b.seed.optJSONArray("prepaidUsers");
        for (int i = 0; vouchers != null && i < vouchers.length(); i++) {
            prepaid.put(vouchers.getJSONObject(i).getString("user_id").toLowerCase(), vouchers.getJSONObject(i));
        }
        b.route("POST /ws/checkIfEmailExist", this::emailExists);
        b.route("POST /ws/checkIfUserIsSocial", this::isSocial);
        b.route("POST /ws/checkEmailIdIsValid", r -> Backend.json(Backend.ok(new JSONObject()
                .put("message", byEmail(r.json().optString("user_email")) != null ? "Valid" : "Not Valid"))));
        b.route("POST /ws/checkMobileNoExists", r -> Backend.json(Backend.ok(new JSONObject()
                .put("message", b.parentByMobile(r.json().optString("mobilenumber")) != null ? "Already exists" : "Not available"))));
        Backend.Handler signIn = b.handler("POST /ws/parentSignIn");
        b.route("POST /ws/parentSignIn", r -> prepaidSignIn(r, signIn));
        b.route("POST /ws/parentSignUp", r -> signUp(r.json(), null));
        b.route("POST /ws/prepaidUserSignUp", this::prepaidSignUp);
        b.route("POST /ws/forgotPasscode", this::forgotPasscode);
        b.route("POST /ws/sendSignUpMail", r -> {
            JSONObject request = r.json();
            mail(request.optString("user_mail"), "sign-up").put("user_flag", request.optString("user_flag"))
                    .put("mobile_number", request.optString("user_mobileNumber"));
            return Backend.json(Backend.ok("sucess"));
        });
        b.route("POST /ws/getUpdatedMobileNo", this::updateMobile);
        b.route("POST /ws/validateReferCode", this::validateReferCode);
        b.route("GET /sms-otp/send/", this::sendSmsOtp);
        b.route("GET /sms-otp/verify/", this::verifySmsOtp);
    }

    /** The parent registered with that e-mail address (exactly, ignoring case), or null. */
    private JSONObject byEmail(String email) {
        for (JSONObject parent : b.parents) {
            if (!email.isEmpty() && parent.optString("email").equalsIgnoreCase(email)) {
                return parent;
            }
        }
        return null;
    }

    /** How the parent signs in: "Mail", "Fb" or "G+". */
    private static String loginType(JSONObject parent) {
        String type = parent.optString("login_type");
        return type.equalsIgnoreCase("Fb") ? "Fb" : type.equalsIgnoreCase("G+") ? "G+" : "Mail";
    }

    private Backend.Reply emailExists(Backend.Request r) throws JSONException {
        String email = r.json().optString("user_email");
        JSONObject parent = byEmail(email);
        if (parent != null) {
            return Backend.json(Backend.fail(506, new JSONObject().put("message", "User already exists").put("loginType", loginType(parent))));
        }
        String type = prepaid.containsKey(email.toLowerCase()) ? "Mail" : "";
        return Backend.json(Backend.ok(new JSONObject().put("message", type.isEmpty() ? "Email available" : "User already exists").put("loginType", type)));
    }

    private Backend.Reply isSocial(Backend.Request r) throws JSONException {
        JSONObject parent = byEmail(r.json().optString("user_email"));
        if (parent == null) {
            return Backend.json(new JSONObject().put("status_code", 404));
        }
        return Backend.json(Backend.ok(new JSONObject().put("loginType", loginType(parent)).put("message", "Valid")));
    }

    /** A prepaid user's user id and PIN answer "temp" (his sign-up is incomplete); the rest is the usual sign-in. */
    private Backend.Reply prepaidSignIn(Backend.Request r, Backend.Handler signIn) throws Exception {
        JSONObject request = r.json();
        JSONObject voucher = prepaid.get(request.optString("EmailId").toLowerCase());
        if (voucher != null && voucher.optString("pin").equals(request.optString("Password"))) {
            return Backend.json(Backend.ok(new JSONObject().put("type", "temp")));
        }
        return signIn == null ? Backend.json(Backend.fail(404, "User not found")) : signIn.handle(r);
    }

    /** Registers the parent and his first child (the app's createSignUpJson / createPrepaidUserSignUpJson). */
    private Backend.Reply signUp(JSONObject request, String mobile) throws JSONException {
        String email = request.optString("EmailId");
        if (mobile == null) {
            mobile = request.optString("mobile_number");
        }
        if (byEmail(email) != null || b.parentByMobile(mobile) != null) {
            return Backend.json(Backend.fail(506, "User already exists"));
        }
        JSONObject child = request.optJSONObject("ChildDetails");
        if (email.isEmpty() || mobile.isEmpty() || child == null || b.gradeById(child.optInt("GradeId")) == null) {
            return Backend.json(Backend.fail(400, "Invalid sign-up details"));
        }
        JSONObject parent = accounts.newParent(request.optString("Firstname"), mobile, email,
                request.optString("Password"), request.optInt("RelationTypeId", 1));
        parent.put("login_type", request.optString("LoginType", "mail")).put("referred_by", request.optString("referralCode"));
        child = new JSONObject(child.toString());
        if (!knownBoard(child.optInt("BoardId"))) {
            child.remove("BoardId");   // the app's own board numbers (1 CBSE, 2 ICSE): the grade's board holds
        }
        accounts.addChild(parent, child);
        return Backend.json(Backend.ok(accounts.signedIn(parent)));
    }

    private boolean knownBoard(int boardId) throws JSONException {
        JSONArray boards = b.seed.getJSONArray("boards");
        for (int i = 0; i < boards.length(); i++) {
            if (boards.getJSONObject(i).getInt("board_id") == boardId) {
                return true;
            }
        }
        return false;
    }

    private Backend.Reply prepaidSignUp(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        JSONObject voucher = prepaid.get(request.optString("temp_userId").toLowerCase());
        if (voucher == null) {
            return Backend.json(Backend.fail(404, "No such prepaid user"));
        }
        Backend.Reply reply = signUp(request, voucher.getString("mobile_number"));
        if (reply.body.contains("\"status_code\":200")) {
            prepaid.remove(request.optString("temp_userId").toLowerCase());
        }
        return reply;
    }

    private Backend.Reply forgotPasscode(Backend.Request r) throws JSONException {
        String email = r.json().optString("user_email");
        JSONObject parent = byEmail(email);
        if (parent == null) {
            return Backend.json(Backend.fail(404, "Email id doesn't exist"));
        }
        mail(parent.getString("email"), "passcode reminder").put("parent_id", parent.getString("parent_id"));
        return Backend.json(Backend.ok("sucess"));
    }

    private JSONObject mail(String to, String kind) throws JSONException {
        JSONObject mail = new JSONObject().put("to", to).put("kind", kind).put("sent", Backend.now());
        synchronized (b.mails) {
            b.mails.add(mail);
        }
        return mail;
    }

    /** A parent's new mobile number, verified by SMS OTP: true when it is saved. */
    private Backend.Reply updateMobile(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        JSONObject parent = b.parentById(request.optString("user_id"));
        String mobile = request.optString("mobile_number");
        JSONObject holder = b.parentByMobile(mobile);
        boolean updated = parent != null && mobile.matches("\\d{10}") && (holder == null || holder == parent);
        if (updated) {
            parent.put("mobile_number", mobile);
        }
        return Backend.json(Backend.ok(updated));
    }

    /** A referral code is another family's (Home makes a family's code on its first ask). */
    private Backend.Reply validateReferCode(Backend.Request r) throws JSONException {
        JSONObject request = r.json();
        String code = request.optString("referralCode").trim();
        for (JSONObject parent : b.parents) {
            if (!code.isEmpty() && parent.optString("referral_code").equalsIgnoreCase(code)
                    && !parent.optString("email").equalsIgnoreCase(request.optString("emailId"))) {
                return Backend.json(Backend.ok("Referral code applied. Welcome from the family of " + parent.optString("parent_name") + "!"));
            }
        }
        return Backend.json(Backend.ok("Invalid referral code. Please try again."));
    }

    private Backend.Reply sendSmsOtp(Backend.Request r) throws JSONException {
        String mobile = Backend.decode(r.tail("/sms-otp/send/"));
        if (!mobile.matches("\\d{10}")) {
            return Backend.json(new JSONObject().put("Status", "Error").put("Details", "Invalid phone number"));
        }
        String session = b.newToken();
        JSONObject code = new JSONObject().put("mobile", mobile).put("otp", b.newOtp());
        synchronized (b.smsSessions) {
            b.smsSessions.put(session, code);
        }
        return Backend.json(new JSONObject().put("Status", "Success").put("Details", session));
    }

    private Backend.Reply verifySmsOtp(Backend.Request r) throws JSONException {
        String[] parts = r.tail("/sms-otp/verify/").split("/");
        synchronized (b.smsSessions) {
            JSONObject session = parts.length == 2 ? b.smsSessions.get(Backend.decode(parts[0])) : null;
            if (session == null) {
                return Backend.json(new JSONObject().put("Status", "Error").put("Details", "Invalid session"));
            }
            if (!session.getString("otp").equals(Backend.decode(parts[1]))) {
                return Backend.json(new JSONObject().put("Status", "Error").put("Details", "OTP Mismatch"));
            }
            b.smsSessions.remove(Backend.decode(parts[0]));
        }
        return Backend.json(new JSONObject().put("Status", "Success").put("Details", "OTP Matched"));
    }
}
