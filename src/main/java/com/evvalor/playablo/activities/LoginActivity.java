/*
 * Signs a parent in with an email and passcode, or requests a passcode reminder, after first
 * asking the server which login type the email is registered under. Button clicks validate the
 * fields and start CheckEmailExistAndSocialStatus, whose onPostExecute runs on the main thread and
 * chains into SignInAsync or ForgotPasscodeAsync. SignInAsync stores the session, parent and child
 * details in storageManager, then routes according to the launching intent's "screenName" extra. A
 * screen name carrying a skill id runs GetSkillsBySkillId and then GetSubjectsAsync, which share
 * subjectId, topicId and gradeId through activity fields before opening the skills screen. Storage
 * permission is checked before any routing, and a later grant opens the leaderboard from
 * onRequestPermissionsResult.
 */
package com.evvalor.playablo.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.DeepLinkSkillData;
import com.evvalor.playablo.views.CustomDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.utils.NetworkUtils;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clicks with {@link #CLICK_STATUS_LOGIN} and {@link #CLICK_STATUS_FORGOT_PASSWORD}
 * first check the entered email. For mail accounts the login or the passcode reminder
 * goes ahead; for Facebook or Google+ accounts the user is told the email is registered
 * with that platform and is sent to the social email screen.
 *
 * {@link #CLICK_STATUS_SOCIAL_SIGNIN} leads to the social email screen.
 */
public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";

    /**
     * Set to this activity in onCreate and used by every task below; checkPermission casts it to
     * Activity, so it must stay the activity itself.
     */
    private Context mContext;

    private TextInputLayout tilUsername, tilPassword;

    //InputFields
    private TextInputEditText tiEtUsername, tiEtPasscode;
    /**
     * screenName comes from the launching intent and decides where a successful sign-in leads;
     * SignInAsync resets it to "" once routing is done.
     */
    private String user_flag, screenName;

    /**
     * These click statuses travel as the third string argument into
     * CheckEmailExistAndSocialStatus, whose switch statements match them to pick the follow-up
     * action.
     */
    private static final String CLICK_STATUS_LOGIN = "login";
    private static final String CLICK_STATUS_FORGOT_PASSWORD = "forgot";
    private static final String CLICK_STATUS_SOCIAL_SIGNIN = "social";
    /**
     * Request code passed with each storage permission request; onRequestPermissionsResult reacts
     * only to results carrying this value.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 123;
    /**
     * subjectId, topicId and gradeId are overwritten by GetSkillsBySkillId for every parsed skill,
     * so after it runs they hold the values of the last skill in the response; they keep 0 on a
     * fresh activity if nothing was parsed.
     */
    private int subjectId;
    private int topicId;
    private int gradeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mContext = this;

        // May be null when the extra is absent; SignInAsync treats null and empty alike through
        // TextUtils.isEmpty.
        screenName = getIntent().getStringExtra("screenName");

        tilUsername = (TextInputLayout) findViewById(R.id.tilUsername);
        tilPassword = (TextInputLayout) findViewById(R.id.tilPassword);

        tiEtUsername = (TextInputEditText) findViewById(R.id.tietUsername);
        tiEtPasscode = (TextInputEditText) findViewById(R.id.tietPasscode);

        // Each watcher revalidates only its own field after every edit, so the error text appears
        // and clears while the user types.
        tiEtUsername.addTextChangedListener(new MTextWatcher(tiEtUsername));
        tiEtPasscode.addTextChangedListener(new MTextWatcher(tiEtPasscode));

        // The reminder flow checks only the email; the passcode is still passed along, but
        // ForgotPasscodeAsync reads only the first argument.
        findViewById(R.id.tvForgotPassword).setOnClickListener(view -> {
            String emailId = tiEtUsername.getText().toString();
            String passcode = tiEtPasscode.getText().toString();
            // When validation fails, validateUserID has already put the error on the layout, so no
            // task starts.
            if (validateUserID())
            //execute email check and if the email belongs to a mail account then send the passcode.
            new CheckEmailExistAndSocialStatus().execute(new String[]{emailId, passcode, CLICK_STATUS_FORGOT_PASSWORD});
        });

        // Skips the login form for a stored, not logged out parent. checkPermission may show a
        // dialog or request the permission as a side effect and then return false; a later grant
        // reaches onRequestPermissionsResult, which opens the leaderboard instead.
        if (storageManager.getCurrentParentEmail() != null && !storageManager.isParentLogout() && checkPermission()) {
            List<ChildDetail> childDetailList = CommonData.getChildDetail(mContext);
            if (childDetailList != null) {
                ActivityInvoker.launchLeaderBoard(mContext);

            }
        }

        findViewById(R.id.btnLogin).setOnClickListener(view -> onLoginClick(view));

        // Each of these links disables itself for 1000 ms after a tap, so a quick double tap
        // cannot open the same screen twice.
        findViewById(R.id.tvSignUp).setOnClickListener(v -> {
            v.setEnabled(false);
            new Handler().postDelayed(() -> v.setEnabled(true), 1000);
            ActivityInvoker.launchSignUp(mContext);
        });
        findViewById(R.id.tvExistingSocialUser).setOnClickListener(view -> {
            view.setEnabled(false);
            new Handler().postDelayed(() -> view.setEnabled(true), 1000);
            // Passing null gives the social email screen no address, unlike the calls in
            // CheckEmailExistAndSocialStatus that pass the checked email.
            ActivityInvoker.launchSocialEmail(mContext, null);
        });
        findViewById(R.id.tvWhatIsPlayablo).setOnClickListener(view -> {
            view.setEnabled(false);
            new Handler().postDelayed(() -> view.setEnabled(true), 1000);
            startActivity(new Intent(mContext, ActivityPlayabloVideo.class));
        });
        findViewById(R.id.ivWhatIsPlayabloIcon).setOnClickListener(view -> {
            view.setEnabled(false);
            new Handler().postDelayed(() -> view.setEnabled(true), 1000);
            startActivity(new Intent(mContext, ActivityPlayabloVideo.class));
        });
    }

    /**
     * Returns at once when there is no connection; otherwise disables the button for one second to
     * block repeated submissions, then validates and starts the email check.
     */
    private void onLoginClick(View btnLogin) {
        if (!NetworkUtils.isConnected(mContext, true)) return;
        btnLogin.setEnabled(false);
        new Handler().postDelayed(() -> btnLogin.setEnabled(true), 1000);
        String emailId = tiEtUsername.getText().toString();
        String passcode = tiEtPasscode.getText().toString();

        // With && the passcode is validated only when the email is valid, so a passcode error is
        // not shown while the email is still wrong.
        if (validateUserID() && validatePasscode())
            // execute email check and if login type and login click true then go
            // for login.
            new CheckEmailExistAndSocialStatus().execute(emailId, passcode, CLICK_STATUS_LOGIN);
    }

    private boolean validateUserID() {
        String email = tiEtUsername.getText().toString();
        if (email.isEmpty()) {
            tilUsername.setError("Please enter User ID");
        } else if (!(Patterns.EMAIL_ADDRESS.matcher(email).matches())) {
            tilUsername.setError("Please enter a valid email address");
        } else {
            tilUsername.setError(null);
            return true;
        }
        return false;
    }

    /**
     * The check is length only: any text of five or more characters passes, so "1234" is rejected
     * while "12345" and "abcdef" are accepted.
     */
    private boolean validatePasscode() {
        String passcode = tiEtPasscode.getText().toString();
        if (passcode.isEmpty() || passcode.length() < 5) {
            tilPassword.setError("Please enter 5 digit passcode");
        } else {
            tilPassword.setError(null);
            return true;
        }
        return false;
    }

    /**
     * Routes afterTextChanged to the validator matching the watched view's id; a view with any
     * other id is ignored.
     */
    private class MTextWatcher implements TextWatcher {
        private View view;

        private MTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.tietUsername:
                    validateUserID();
                    break;
                case R.id.tietPasscode:
                    validatePasscode();
                    break;
            }
        }
    }

    /**
     * Sends email, passcode and push token to the sign-in service, saves the returned account
     * data, and on the main thread decides which screen follows; it expects the email and passcode
     * as its two arguments.
     */
    private class SignInAsync extends AsyncTask<String, Void, Boolean> {
        private String errorMessage = null;
        private String emailId, pinEntered;
        private String loginType = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Please wait", false);
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            emailId = strings[0];
            pinEntered = strings[1];

            boolean signInSuccess = false;
            storageManager.getGCMToken();
            RequestJsonCreator requestJsonCreator = new RequestJsonCreator(mContext);
            JSONObject signInJsonObject = requestJsonCreator.createSignInJson(emailId, pinEntered, storageManager.getGCMToken());
            // A null stream skips parsing, so the task returns false with errorMessage still null
            // and the generic failure toast is shown.
            InputStream is = WebServiceHandler.parentSignIn(mContext, signInJsonObject);

            if (is != null) {
                String result = StringUtils.convertStreamToString(is);
                try {

                    JSONObject resultJson = new JSONObject(result);
                    // A response the service marks unsuccessful, or any parse exception caught
                    // below, leaves signInSuccess false.
                    if (WebServiceUtils.isSuccess(resultJson)) {
                        JSONObject data = resultJson.optJSONObject("data");
                        // When "data" is not an object, its string form becomes the message shown
                        // in the failure toast.
                        if (data == null) {
                            errorMessage = resultJson.optString("data");
                            return false;
                        }

                        // optString yields "" when "type" is missing; an empty type means a full
                        // account whose session and details are stored, while any other type only
                        // records the last login email.
                        loginType = data.optString("type");

                        if ("".equals(loginType)) {
                            // getString throws when a key is missing, which jumps to the catch and
                            // fails the sign-in; setters that ran before the missing key have
                            // already written their values.
                            String sessionToken = data.getString("SessionToken");
                            storageManager.setSessionToken(sessionToken);
                            storageManager.setParentMobileNumber(data.getString("mobile_number"));
                            storageManager.setCurrentParentname(data.getString("parent_name"));
                            JSONArray jsonArray = data.getJSONArray("ChildDetails");
                            String relationship_id = data.getString("relationship_id");
                            String parentid = data.optString("parent_id");
                            // Codes "1", "2" and "3" map to Father, Mother and Guardian; any other
                            // code leaves the stored parent unchanged.
                            switch (relationship_id) {
                                case "1":
                                    storageManager.setCurrentParent("Father");
                                    break;
                                case "2":
                                    storageManager.setCurrentParent("Mother");
                                    break;
                                case "3":
                                    storageManager.setCurrentParent("Guardian");
                                    break;
                            }
                            storageManager.setCurrentParentEmail(emailId);
                            storageManager.setLastLoginEmail(emailId);
                            storageManager.setCurrentParentPin(pinEntered);

                            //set child details
                            storageManager.setCurrentChildrenDetails(jsonArray.toString());
                            storageManager.setCurrentParentId(parentid);

                            // Reads back the child details just stored and makes the first child
                            // current.
                            List<ChildDetail> childDetailList = CommonData.getChildDetail(mContext);
                            if (childDetailList != null)
                                storageManager.setCurrentChildId(childDetailList.get(0).getChildId());
                        } else
                            storageManager.setLastLoginEmail(emailId);
                        // Reached for both empty and non-empty login types, so a typed account
                        // also counts as success.
                        signInSuccess = true;
                    }

                } catch (Exception ignored) {
                }
            }
            return signInSuccess;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            hideProgress();

            // On success the logout flag is cleared; a "temp" type opens prepaid setup, an empty
            // type goes through routing, and any other type simply finishes.
            if (success) {
                storageManager.setParentLogout(false);

                if ("temp".equals(loginType)) {
                    ActivityInvoker.launchActivityPrepaidUserSetup(mContext, emailId);
                } else if (TextUtils.isEmpty(loginType)) {

                    ChildDetail childDetail = CommonData.getChildDetail(mContext, storageManager.getCurrentChildId());

                    // Without storage permission the method returns before finishing, so the user
                    // stays here while the dialog or request is shown.
                    if (checkPermission()) {
                        Intent intent = null;
                        if (!TextUtils.isEmpty(screenName)) {
                            // childhome switches to the child login type and counts a login
                            // attempt; paymentgateway, invitefriends and report open their screens
                            // as parent; childSetting and parentSetting only set the parent login
                            // type and open nothing.
                            switch (screenName) {
                                case "childhome":
                                    storageManager.setCurrentLoginType(CommonData.LOGIN_TYPE.CHILD.getLogin());
                                    if (childDetail != null)
                                        storageManager.incrementsChildLoginAttempt(childDetail.getChildId());
                                    if (childDetail != null)
                                        intent = new Intent(LoginActivity.this, HomepageActivity.class);
                                    break;
                                case "paymentgateway":
                                    intent = new Intent(LoginActivity.this, ActivityPaymentScreen.class);
                                    intent.putExtra("isDeepLink", true);
                                    storageManager.setCurrentLoginType(CommonData.LOGIN_TYPE.PARENT.getLogin());
                                    break;
                                case "invitefriends":
                                    intent = new Intent(LoginActivity.this, ShareAppActivity.class);
                                    storageManager.setCurrentLoginType(CommonData.LOGIN_TYPE.PARENT.getLogin());
                                    break;
                                case "childSetting":
                                    storageManager.setCurrentLoginType(CommonData.LOGIN_TYPE.PARENT.getLogin());
                                    break;
                                case "parentSetting":
                                    storageManager.setCurrentLoginType(CommonData.LOGIN_TYPE.PARENT.getLogin());
                                    break;
                                case "report":
                                    intent = new Intent(LoginActivity.this, ReportActivity.class);
                                    storageManager.setCurrentLoginType(CommonData.LOGIN_TYPE.PARENT.getLogin());
                                    break;
                                default:
                                    // Any other screen name is read as a deep link. lastIndexOf
                                    // returns -1 when there is no "?", making the index 0 and
                                    // sending the flow to the home-screen branch; for
                                    // "skill?skillId=42" the index is 6, the tail is "skillId=42",
                                    // and the text after "=" parses to 42.
                                    int deepLinkSkillId = screenName.lastIndexOf("?") + 1;
                                    if (deepLinkSkillId > 0) {
                                        String substring = screenName.substring(deepLinkSkillId);
                                        substring = substring.substring(substring.indexOf("=") + 1);
                                        if (!TextUtils.isEmpty(substring)) {
                                            int skillId = Integer.parseInt(substring);
                                            storageManager.setDeepLinkSkillId(skillId);
                                            // This task is not awaited: the finish() below runs
                                            // first, and the task's callbacks later launch the
                                            // next screen through mContext.
                                            new GetSkillsBySkillId().execute(skillId);
                                        }
                                    } else if (childDetail != null)
                                        intent = new Intent(LoginActivity.this, HomepageActivity.class);
                                    break;
                            }

                        } else if (childDetail != null)
                            intent = new Intent(LoginActivity.this, HomepageActivity.class);
                        // intent stays null for the settings cases, for the deep-link path and
                        // when no current child is found, and then no screen is started here.
                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // NEW_TASK with CLEAR_TASK starts the target as the only activity of a
                            // fresh task, so back does not return to this screen.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    } else {
                        return;
                    }
                }
                screenName = "";
                finish();
            } else {
                // Shows the server's message when one was captured, otherwise the generic text.
                showToast(errorMessage == null ? "Sign in failed!" : errorMessage);
            }
        }
    }

    /**
     * Takes email, passcode and click status, asks the server whether the email exists and with
     * which login type, then acts on the click status; it shows no progress dialog of its own.
     */
    private class CheckEmailExistAndSocialStatus extends AsyncTask<String, Void, Boolean> {

        private String loginSocialType, emailId, passcode, clickStatus;
        private boolean backToLogin = false;
        private CustomDialog customDialog = null;

        @Override
        protected Boolean doInBackground(String... strings) {

            boolean emailExistSuccess = false;

            emailId = strings[0];
            passcode = strings[1];
            clickStatus = strings[2];

            RequestJsonCreator requestJsonCreator = new RequestJsonCreator(mContext);
            JSONObject checkEmailExistJsonObject = requestJsonCreator.createSignUpEmailCheckJson(emailId);
            InputStream is = WebServiceHandler.checkIfEmailExist(mContext, checkEmailExistJsonObject);
            if (is != null) {
                String res = StringUtils.convertStreamToString(is);
                try {
                    JSONObject jsonObject = new JSONObject(res);
                    // If "data" is present but not an object, response is null and getString
                    // throws, caught below, so the result stays false.
                    if (jsonObject.has("data")) {
                        JSONObject response = jsonObject.optJSONObject("data");
                        loginSocialType = response.getString("loginType");
                        // The email counts as existing only when the message equals this exact
                        // text; any other message returns false.
                        emailExistSuccess = response.getString("message").equals("User already exists");
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }

            return emailExistSuccess;
        }

        @Override
        protected void onPostExecute(Boolean emailExistSuccess) {
            super.onPostExecute(emailExistSuccess);

            // A registered email goes on by login type; an unknown one shows the not-registered
            // toast for login and reminder clicks, or opens the social email screen without an
            // address for a social click.
            if (emailExistSuccess) {
                // Login types compare ignoring case, so "mail" and "MAIL" both match; a type
                // matching none of the three branches does nothing.
                if (loginSocialType.equalsIgnoreCase("MAIL")) {
                    switch (clickStatus) {
                        case CLICK_STATUS_LOGIN:
                            new SignInAsync().execute(emailId, passcode);
                            break;
                        case CLICK_STATUS_FORGOT_PASSWORD:
                            new ForgotPasscodeAsync().execute(emailId);
                            break;
                        case CLICK_STATUS_SOCIAL_SIGNIN:
                            ActivityInvoker.launchSocialEmail(mContext, emailId);
                            break;
                    }
                } else if (loginSocialType.equalsIgnoreCase("Fb")) {
                    showToast(R.string.registered_facebook);
                    ActivityInvoker.launchSocialEmail(mContext, emailId);
                } else if (loginSocialType.equalsIgnoreCase("G+")) {
                    showToast(R.string.registered_google_plus);
                    ActivityInvoker.launchSocialEmail(mContext, emailId);
                }
            } else {
                switch (clickStatus) {
                    case CLICK_STATUS_LOGIN:
                        showToast(getString(R.string.not_registered_email_id));
                        break;
                    case CLICK_STATUS_FORGOT_PASSWORD:
                        showToast(getString(R.string.not_registered_email_id));
                        break;
                    case CLICK_STATUS_SOCIAL_SIGNIN:
                        ActivityInvoker.launchSocialEmail(mContext, null);
                        break;
                }
            }
        }
    }

    /**
     * Requests a passcode reminder for the given email and reports the outcome with a toast.
     */
    private class ForgotPasscodeAsync extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("", false);
        }

        @Override
        protected Boolean doInBackground(String... params) {

            String emailId = params[0];

            boolean forgotPasscodeSuccess = false;
            RequestJsonCreator requestJsonCreator = new RequestJsonCreator(mContext);
            JSONObject checkEmailExistJsonObject = requestJsonCreator.createForgotPasscodeJson(emailId);
            InputStream is = WebServiceHandler.forgotPasscode(mContext, checkEmailExistJsonObject);

            if (is != null) {
                String result = StringUtils.convertStreamToString(is);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Success requires "data" to equal this exact string; any other value, a
                    // missing key or a null stream yields the failure toast.
                    forgotPasscodeSuccess = jsonObject.getString("data").equals("sucess");
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
            return forgotPasscodeSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            hideProgress();
            showToast(result ? getString(R.string.forgot_password_message) : "Unable to reset passcode. Please try again.");
        }
    }

    /**
     * Looks up the deep-linked skill, copies its subject, topic and grade ids into the activity
     * fields, and then picks which child the skill belongs to.
     */
    private class GetSkillsBySkillId extends AsyncTask<Integer, Void, ArrayList<DeepLinkSkillData>> {
        String childId;

        @Override
        protected ArrayList<DeepLinkSkillData> doInBackground(Integer... skillIds) {
            ArrayList<DeepLinkSkillData> deepLinkSkillList = new ArrayList<>();
            DeepLinkSkillData deepLinkSkillDataObject;
            RequestJsonCreator requestJsonCreator = new RequestJsonCreator(mContext);
            // Only the first skill id passed in is used.
            JSONObject jsonObject = requestJsonCreator.createGetSkillsBySkillId(skillIds[0]);
            InputStream is = WebServiceHandler.getSkillsBySkillId(mContext, jsonObject);
            if (is != null) {
                String res = StringUtils.convertStreamToString(is);
                try {
                    jsonObject = new JSONObject(res);
                    if (jsonObject.has("data")) {
                        JSONObject result = jsonObject.getJSONObject("data");
                        JSONArray skillsArray = result.getJSONArray("skilldetails");
                        if (skillsArray != null && skillsArray.length() > 0) {
                            for (int i = 0; i < skillsArray.length(); i++) {
                                JSONObject skillDetailsObject = skillsArray.getJSONObject(i);
                                int skillId = skillDetailsObject.getInt("SkillId");
                                String skillName = skillDetailsObject.getString("SkillName");
                                double packagePrice = skillDetailsObject.getDouble("PackagePrice");
                                subjectId = skillDetailsObject.getInt("SubjectId");
                                String subjectName = skillDetailsObject.getString("SubjectName");
                                topicId = skillDetailsObject.getInt("TopicId");
                                String topicName = skillDetailsObject.getString("Topicname");
                                String gradeName = skillDetailsObject.getString("gradename");
                                gradeId = skillDetailsObject.getInt("gradeid");
                                String skillFunName = skillDetailsObject.getString("SkillFunName");
                                deepLinkSkillDataObject = new DeepLinkSkillData(skillId, skillName, packagePrice, subjectId, subjectName, topicId, topicName, gradeName, gradeId, skillFunName);
                                deepLinkSkillList.add(deepLinkSkillDataObject);
                            }
                        }
                    }
                } catch (JSONException e) {
                    //don't know why this exception happen
                    Log.e(TAG, "doInBackground: I have no idea why this exception happens every time ", e);
                    e.printStackTrace();
                }
            }
            return deepLinkSkillList;
        }

        @Override
        protected void onPostExecute(ArrayList<DeepLinkSkillData> deepLinkSkillData) {
            // Scans the stored children for the first one whose grade_id equals gradeId; a parse
            // error leaves isFound false.
            boolean isFound = false;
            String currentChildren = storageManager.getCurrentChildrenDetails();
            try {
                JSONArray jsonArray = new JSONArray(currentChildren);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.getInt("grade_id") == gradeId) {
                        childId = jsonObject.getString("child_id");
                        isFound = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (isFound) {
                // Arguments go in the order topic, subject, grade, which is the order
                // GetSubjectsAsync reads them.
                new GetSubjectsAsync(childId).execute(topicId, subjectId, gradeId);
            } else {
                // With no child matching the grade, the first stored child becomes current and the
                // leaderboard opens.
                List<ChildDetail> childDetailList = CommonData.getChildDetail(mContext);

                storageManager.setCurrentChildId(childDetailList.get(0).getChildId());
                ActivityInvoker.launchLeaderBoard(mContext);
                finish();
            }
        }
    }

    /**
     * Fetches the subjects for the chosen child and grade, finds the entry matching the subject id
     * and then the topic id, and opens the skills screen with that topic's data.
     */
    private class GetSubjectsAsync extends AsyncTask<Integer, Void, String> {

        private int topicPrice, remainingDaysForTopic, unlockLevelForTopic;
        private String subjectName, subjectType, topicName, skillArray;

        // This is child id
        private String childId;

        GetSubjectsAsync(String childId) {
            this.childId = childId;
        }

        @Override
        protected String doInBackground(Integer... select_topic) {
            // Parameters must arrive as topic id, subject id, grade id.
            int topic_id = select_topic[0];
            int subject_id = select_topic[1];
            int grade_id = select_topic[2];

            RequestJsonCreator requestJsonCreator = new RequestJsonCreator(mContext);
            JSONObject jsonObject = requestJsonCreator.createGetSubjectJson(childId, grade_id);

            InputStream is = WebServiceHandler.getSubjects(mContext, jsonObject);

            if (is != null) {
                String res = StringUtils.convertStreamToString(is);
                try {
                    jsonObject = new JSONObject(res);
                    if (WebServiceUtils.isSuccess(jsonObject)) {
                        JSONObject resultObject = jsonObject.getJSONObject("data");
                        JSONArray jsonArray = resultObject.getJSONArray("subjects");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // For getting particular subject
                            JSONObject subjectObj = jsonArray.getJSONObject(i);
                            // If no subject or topic matches, the fields keep null or 0 and those
                            // defaults are passed on to the skills screen.
                            if (subjectObj.getInt("subject_id") == subject_id) {
                                subjectType = subjectObj.getString("SubjectType");
                                subjectName = subjectObj.getString("subject_name");

                                JSONArray topicArray = subjectObj.getJSONArray("Topic");
                                for (int j = 0; j < topicArray.length(); j++) {
                                    // For getting particular topic
                                    JSONObject topicObj = topicArray.getJSONObject(j);
                                    if (topicObj.getInt("topic_id") == topic_id) {
                                        topicName = topicObj.getString("topic_name");
                                        unlockLevelForTopic = topicObj.getInt("unlocked_level");
                                        remainingDaysForTopic = topicObj.getInt("remainingDays");
                                        // The taxed price is rounded to the nearest whole number:
                                        // 99.5 becomes 100 and 99.49 becomes 99.
                                        topicPrice = (int) Math.round(topicObj.getDouble("TopicPriceWithTax"));
                                        skillArray = topicObj.getJSONArray("skills").toString();
                                    }
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "GetSubjectsAsync: Failed");
                    }
                } catch (Exception e) {
                    Log.wtf(TAG, "GetSubjectsAsync: ", e);
                }
            }
            // Returns the JSON text of the matched topic's skills array, or null when nothing
            // matched or the request failed.
            return skillArray;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The child picked by grade becomes current before the skills screen opens.
            storageManager.setCurrentChildId(childId);
            ActivityInvoker.launchSkillsActivity(mContext, subjectName, subjectType, topicName, result, topicId,
                    unlockLevelForTopic, remainingDaysForTopic, topicPrice, true, true);
            finish();
        }
    }

    /**
     * Below Android 6.0 permissions are granted at install, so this returns true. Otherwise, when
     * write storage is not granted, it shows a rationale dialog or requests the permission
     * directly, and returns false at once without waiting for the user's answer.
     */
    private boolean checkPermission() {
        boolean storagePermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readStoragePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    try {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
                        // The dialog cannot be dismissed and has only a positive button, so it
                        // closes only through that button, which issues the permission request.
                        alertBuilder.setCancelable(false);
                        alertBuilder.setTitle("Permission necessary");
                        alertBuilder.setMessage("Read storage permission is necessary to proceed further!!!");
                        alertBuilder.setPositiveButton(android.R.string.yes, (dialog, which) -> ActivityCompat.requestPermissions(((Activity) mContext), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE));
                        AlertDialog alert = alertBuilder.create();
                        alert.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ActivityCompat.requestPermissions(((Activity) mContext), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
                storagePermission = false;
            }
        }
        return storagePermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only a grant on the first result for this request code acts; a denial leaves the user on
        // this screen.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            List<ChildDetail> childDetailList = CommonData.getChildDetail(mContext);
            // Makes the first stored child current before opening the leaderboard.
            if (childDetailList != null)
                storageManager.setCurrentChildId(childDetailList.get(0).getChildId());
            ActivityInvoker.launchLeaderBoard(mContext);
        }
    }
}
