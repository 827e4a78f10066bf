/*
 * Builds each endpoint's URL from WebServiceUtils.getServerUrl() and sends it through request.
 * request opens an HttpURLConnection, writes any body as UTF-8 JSON, reads the whole HTTP 200 body
 * into memory, disconnects, and returns the bytes as a ByteArrayInputStream. The /ws/ calls go
 * through post, while getBoardAndGrade, getSetttings and the two OTP methods are GETs with no
 * body. getProfile only returns a URL for the caller to fetch. Every network method blocks, so it
 * has to run off the main thread, where Android forbids network access.
 */
package com.cyterix.playablo.webservice;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The app's calls to its server. Each call POSTs the JSON that RequestJsonCreator built to
 * {server}/ws/{call name} and hands back the answer's body, or null when the server can't be reached or
 * answers with an HTTP error. The server's address is WebServiceUtils.getServerUrl().
 */
public class WebServiceHandler {
    /**
     * Used as both the connect timeout and the per-read timeout; when one runs out, the exception
     * it throws makes request return null.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * Joins the server URL and the call name with "/ws/"; for example, with server URL S, the call
     * getQuiz maps to S/ws/getQuiz.
     */
    private static String url(String call) {
        return WebServiceUtils.getServerUrl() + "/ws/" + call;
    }

    private static InputStream request(String url, String method, String body) {
        HttpURLConnection connection = null;
        try {
            // openConnection does not connect yet; the request goes out when the output stream is
            // opened or the response code is first asked for.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            // GET calls pass a null body and skip this block, so only the /ws/ POSTs send a
            // Content-Type and a body.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = connection.getOutputStream();
                // The body is encoded explicitly as UTF-8 to match the charset named in the
                // Content-Type header.
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            // Any status other than 200, including other 2xx codes such as 201 or 204, gives null,
            // the same result as a network failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = connection.getInputStream();
            // The whole body is copied into memory, so the connection can be disconnected in
            // finally while the caller still gets a readable stream that holds no network
            // resources.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads up to 8 KB at a time until read returns -1 at the end of the body.
            for (int n; (n = is.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            is.close();
            return new ByteArrayInputStream(bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // disconnect runs on every path, including the early null return for a non-200 status
            // and the exception path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static InputStream post(String call, JSONObject json) {
        // A null JSON object is sent as "{}" rather than as no body, so every /ws/ call goes out
        // as a POST with a JSON body.
        return request(url(call), "POST", json == null ? "{}" : json.toString());
    }

    private static String encode(String value) {
        try {
            // URLEncoder applies form encoding, so a space becomes "+" and "/" becomes "%2F",
            // which keeps each value a single path segment; a null value becomes an empty segment.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static InputStream getBoardAndGrade(Context context) {
        // A GET with no body; like every call here, it gives the buffered body or null.
        return request(url("getBoardAndGrade"), "GET", null);
    }

    public static InputStream getSetttings(Context context) {
        // The call name is put into the URL exactly as written, so this spelling has to match the
        // server's call name.
        return request(url("getSetttings"), "GET", null);
    }

    /** The profile URL of the token-based API (GET with a Bearer token). */
    public static String getProfile(Context context) {
        // No network work happens here; it only builds a URL outside the /ws/ prefix.
        return WebServiceUtils.getServerUrl() + "/app/profile";
    }

    /** The SMS OTP service: answers {"Status":"Success","Details":sessionId}. */
    public static InputStream send2FactorOTP(Context context, String mobileNumber) {
        // The number is encoded as one path segment after /sms-otp/send/; a null number gives an
        // empty segment.
        return request(WebServiceUtils.getServerUrl() + "/sms-otp/send/" + encode(mobileNumber), "GET", null);
    }

    /** The SMS OTP service: answers {"Status":"Success"} when the code matches the session's. */
    public static InputStream verifyOTP(Context context, String sessionId, String otp) {
        // The session id and the code are encoded separately, giving
        // S/sms-otp/verify/{session}/{code} for server URL S.
        return request(WebServiceUtils.getServerUrl() + "/sms-otp/verify/" + encode(sessionId) + "/" + encode(otp), "GET", null);
    }

    public static InputStream addChild(Context context, JSONObject json) {
        // From here on each method is a thin wrapper: post sends json, or "{}" when it is null, to
        // /ws/ plus the call name, and returns the buffered body or null.
        return post("addChild", json);
    }

    public static InputStream addSchool(Context context, JSONObject json) {
        return post("addSchool", json);
    }

    public static InputStream checkAppSupportStatus(Context context, JSONObject json) {
        return post("checkAppSupportStatus", json);
    }

    public static InputStream checkEmailIdIsValid(Context context, JSONObject json) {
        return post("checkEmailIdIsValid", json);
    }

    public static InputStream checkIfEmailExist(Context context, JSONObject json) {
        return post("checkIfEmailExist", json);
    }

    public static InputStream checkIfUserIsSocial(Context context, JSONObject json) {
        return post("checkIfUserIsSocial", json);
    }

    public static InputStream checkMobileNoExists(Context context, JSONObject json) {
        return post("checkMobileNoExists", json);
    }

    public static InputStream forgotPasscode(Context context, JSONObject json) {
        return post("forgotPasscode", json);
    }

    public static InputStream getAchievements(Context context, JSONObject json) {
        return post("getAchievements", json);
    }

    public static InputStream getBiteSizeMembershipDetails(Context context, JSONObject json) {
        return post("getBiteSizeMembershipDetails", json);
    }

    public static InputStream getBiteSizeUpdateOrderStatus(Context context, JSONObject json) {
        return post("getBiteSizeUpdateOrderStatus", json);
    }

    public static InputStream getBiteSizeValidateCouponCode(Context context, JSONObject json) {
        return post("getBiteSizeValidateCouponCode", json);
    }

    public static InputStream getBuyBiteSizeMembershipPack(Context context, JSONObject json) {
        return post("getBuyBiteSizeMembershipPack", json);
    }

    public static InputStream getBuyMembershipPack(Context context, JSONObject json) {
        return post("getBuyMembershipPack", json);
    }

    public static InputStream getCESkillReport(Context context, JSONObject json) {
        return post("getCESkillReport", json);
    }

    public static InputStream getCEskillSubjectReport(Context context, JSONObject json) {
        return post("getCEskillSubjectReport", json);
    }

    public static InputStream getCEsubjectReport(Context context, JSONObject json) {
        return post("getCEsubjectReport", json);
    }

    public static InputStream getCityList(Context context, JSONObject json) {
        return post("getCityList", json);
    }

    public static InputStream getIsUserVerified(Context context, JSONObject json) {
        return post("getIsUserVerified", json);
    }

    public static InputStream getLastPlayed(Context context, JSONObject json) {
        return post("getLastPlayed", json);
    }

    public static InputStream getLeaderBoardData(Context context, JSONObject json) {
        return post("getLeaderBoardData", json);
    }

    public static InputStream getLearningVaultLinks(Context context, JSONObject json) {
        return post("getLearningVaultLinks", json);
    }

    public static InputStream getMaxCoupon(Context context, JSONObject json) {
        return post("getMaxCoupon", json);
    }

    public static InputStream getMaxUnlockValue(Context context, JSONObject json) {
        return post("getMaxUnlockValue", json);
    }

    public static InputStream getMaxUnlockValueForSkill(Context context, JSONObject json) {
        return post("getMaxUnlockValueForSkill", json);
    }

    public static InputStream getMembershipDetails(Context context, JSONObject json) {
        return post("getMembershipDetails", json);
    }

    public static InputStream getMicroMaxCoupon(Context context, JSONObject json) {
        return post("getMicroMaxCoupon", json);
    }

    public static InputStream getMountainLevel(Context context, JSONObject json) {
        return post("getMountainLevel", json);
    }

    public static InputStream getMoveOfferToLog(Context context, JSONObject json) {
        return post("getMoveOfferToLog", json);
    }

    public static InputStream getNotification(Context context, JSONObject json) {
        return post("getNotification", json);
    }

    public static InputStream getNotificationCount(Context context, JSONObject json) {
        return post("getNotificationCount", json);
    }

    public static InputStream getNotificationStatus(Context context, JSONObject json) {
        return post("getNotificationStatus", json);
    }

    public static InputStream getPlayerDetails(Context context, JSONObject json) {
        return post("getPlayerDetails", json);
    }

    public static InputStream getPrePostStatus(Context context, JSONObject json) {
        return post("getPrePostStatus", json);
    }

    public static InputStream getProgressReport(Context context, JSONObject json) {
        return post("getProgressReport", json);
    }

    public static InputStream getQuiz(Context context, JSONObject json) {
        return post("getQuiz", json);
    }

    public static InputStream getQuizCarnegieScore(Context context, JSONObject json) {
        return post("getQuizCarnegieScore", json);
    }

    public static InputStream getReferralCode(Context context, JSONObject json) {
        return post("getReferralCode", json);
    }

    public static InputStream getReviewQuiz(Context context, JSONObject json) {
        return post("getReviewQuiz", json);
    }

    public static InputStream getSchoolDetails(Context context, JSONObject json) {
        return post("getSchoolDetails", json);
    }

    public static InputStream getSkillPerformanceReport(Context context, JSONObject json) {
        return post("getSkillPerformanceReport", json);
    }

    public static InputStream getSkillsBySkillId(Context context, JSONObject json) {
        return post("getSkillsBySkillId", json);
    }

    public static InputStream getSubjectReport(Context context, JSONObject json) {
        return post("getSubjectReport", json);
    }

    public static InputStream getSubjects(Context context, JSONObject json) {
        return post("getSubjects", json);
    }

    public static InputStream getUnlockLevelNo(Context context, JSONObject json) {
        return post("getUnlockLevelNo", json);
    }

    public static InputStream getUpdateOrderStatus(Context context, JSONObject json) {
        return post("getUpdateOrderStatus", json);
    }

    public static InputStream getUpdatedMobileNo(Context context, JSONObject json) {
        return post("getUpdatedMobileNo", json);
    }

    public static InputStream getUpdradeMembershipStatus(Context context, JSONObject json) {
        return post("getUpdradeMembershipStatus", json);
    }

    public static InputStream getUserExistByPayment(Context context, JSONObject json) {
        return post("getUserExistByPayment", json);
    }

    public static InputStream getValidateCouponCode(Context context, JSONObject json) {
        return post("getValidateCouponCode", json);
    }

    public static InputStream getVideoLinks(Context context, JSONObject json) {
        return post("getVideoLinks", json);
    }

    public static InputStream logout(Context context, JSONObject json) {
        return post("logout", json);
    }

    public static InputStream parentSignIn(Context context, JSONObject json) {
        return post("parentSignIn", json);
    }

    public static InputStream parentSignUp(Context context, JSONObject json) {
        return post("parentSignUp", json);
    }

    public static InputStream prepaidUserSignUp(Context context, JSONObject json) {
        return post("prepaidUserSignUp", json);
    }

    public static InputStream sendEmail(Context context, JSONObject json) {
        return post("sendEmail", json);
    }

    public static InputStream sendSignUpMail(Context context, JSONObject json) {
        return post("sendSignUpMail", json);
    }

    public static InputStream submitQuizJson(Context context, JSONObject json) {
        return post("submitQuizJson", json);
    }

    public static InputStream updateChildDetail(Context context, JSONObject json) {
        return post("updateChildDetail", json);
    }

    public static InputStream updateChildPasscode(Context context, JSONObject json) {
        return post("updateChildPasscode", json);
    }

    public static InputStream updateNotificationStatus(Context context, JSONObject json) {
        return post("updateNotificationStatus", json);
    }

    public static InputStream updateParentProfile(Context context, JSONObject json) {
        return post("updateParentProfile", json);
    }

    public static InputStream updatePermission(Context context, JSONObject json) {
        return post("updatePermission", json);
    }

    public static InputStream updateUserPasscode(Context context, JSONObject json) {
        return post("updateUserPasscode", json);
    }

    public static InputStream validateReferCode(Context context, JSONObject json) {
        // Last of the POST wrappers; a new call needs one more method of this shape, whose name
        // string must match the server's call name exactly.
        return post("validateReferCode", json);
    }
}
