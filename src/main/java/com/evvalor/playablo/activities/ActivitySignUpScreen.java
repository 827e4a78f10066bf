/*
 * A sign-up form that checks the name, email, 10-digit mobile number and 5-digit passcode, then
 * runs a chain of background checks. The mobile number check runs first, and its result starts the
 * email check. A new email is stored with the session data, a sign-up mail is sent, school and
 * grade/board data are fetched, and the OTP screen opens once network and storage permission are
 * in place. When the stored OTP-success flag is set, onResume hands the form values to profile
 * setup step 2 and finishes. An email that is already registered leads to a dialog that returns to
 * parent login. A permission grant restarts the chain from the mobile check.
 */
package com.evvalor.playablo.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.tasks.GetGradeAndBoardAysnc;
import com.evvalor.playablo.tasks.GetSchoolDetailsTask;
import com.evvalor.playablo.views.CustomDialog;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.DisplayUtils;
import com.cyterix.decider.base.utils.NetworkUtils;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;

import java.io.InputStream;

import org.json.JSONObject;

public class ActivitySignUpScreen extends BaseActivity {
    EditText userName, emailId, mobileNo, pin, repin;
    ImageView done;
    private String screenName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_profile_setup1);
        super.onCreate(savedInstanceState);
        // Passed on unchanged to profile setup step 2.
        screenName = getIntent().getStringExtra("screenName");
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume. When true, the form values are forwarded, the activity finishes
        // and the flag is reset to false, so a later resume does not launch step 2 again.
        if (storageManager.isOTPSuccess()) {
            ActivityInvoker.launchActivityProfileSetup2(mContext, userName.getText().toString(),
                    emailId.getText().toString(), mobileNo.getText().toString(), pin.getText().toString(), screenName);
            finish();
            storageManager.setOTPSuccess(false);
        }
    }

    public void init() {
        userName = (EditText) findViewById(R.id.userName);
        emailId = (EditText) findViewById(R.id.parentEmail);
        mobileNo = (EditText) findViewById(R.id.mobileNo);
        pin = (EditText) findViewById(R.id.pinPasscode);
        repin = (EditText) findViewById(R.id.repinPasscode);
        // Each of these three fields gets a numeric keyboard.
        setNumberField(mobileNo);
        setNumberField(pin);
        setNumberField(repin);

        pin.setTransformationMethod(PasswordTransformationMethod.getInstance());
        repin.setTransformationMethod(PasswordTransformationMethod.getInstance());

        done = (ImageView) findViewById(R.id.updateButtonSignUp);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure, moving focus to that field.
                // The empty checks use untrimmed text, while the email format check trims.
                if (userName.getText().toString().isEmpty()) {
                    DisplayUtils.showToast(mContext, "Please enter your name!");
                    userName.requestFocus();
                    return;
                } else if (emailId.getText().toString().isEmpty()) {
                    DisplayUtils.showToast(mContext, "Please enter your emailId!");
                    emailId.requestFocus();
                    return;
                } else if (!StringUtils.isValidEmailAddress(emailId.getText().toString().trim())) {
                    DisplayUtils.showToast(mContext, "Invalid emailId!");
                    emailId.requestFocus();
                    emailId.setText("");
                    return;
                } else if (mobileNo.getText().toString().isEmpty()) {
                    DisplayUtils.showToast(mContext, "Please enter your mobile number!");
                    mobileNo.requestFocus();
                    return;
                } else if (mobileNo.getText().toString().length() != 10) {
                    DisplayUtils.showToast(mContext, "Please enter valid mobile number!");
                    mobileNo.requestFocus();
                    return;
                } else if (pin.getText().toString().isEmpty()) {
                    DisplayUtils.showToast(mContext, "Please enter your passcode!");
                    pin.requestFocus();
                    return;
                } else if (repin.getText().toString().isEmpty()) {
                    DisplayUtils.showToast(mContext, "Please confirm your passcode!");
                    repin.requestFocus();
                    return;
                } else if (pin.getText().toString().length() != 5) {
                    DisplayUtils.showToast(mContext, "Passcode must be of 5 digits!");
                    pin.requestFocus();
                    return;
                } else if (!pin.getText().toString().equals(repin.getText().toString())) {
                    DisplayUtils.showToast(mContext, "Passcode doesn't match!");
                    pin.requestFocus();
                    return;
                } else {

                    // Starts the chain: checkMobileNumberExists, then signUpCheck, then
                    // SignUpCheckAsync.
                    AsyncTaskExecutor.executeConcurrently(new checkMobileNumberExists(), new Void[]{});
                }
            }
        });
    }

    /**
     * Used for any numeric field despite the parameter name: it sets a 12-key raw input type, then
     * the number input class.
     */
    private void setNumberField(TextView mobileNo) {
        mobileNo.setRawInputType(Configuration.KEYBOARD_12KEY);
        mobileNo.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * Stores the email, trimmed name and trimmed mobile before the check, because SendSignUpMail
     * later reads the mobile number from storageManager. The progress shown here is hidden in
     * onPostExecute.
     */
    private void signUpCheck(String emailId) {
        storageManager.setSignUpEmail(emailId);

        storageManager.setCurrentParentname(userName.getText().toString().trim());
        storageManager.setParentMobileNumber(mobileNo.getText().toString().trim());
        AsyncTaskExecutor.executeConcurrently(new SignUpCheckAsync(emailId), new Void[]{});
        showProgress("Please wait", false);
    }

    private class SignUpCheckAsync extends AsyncTask<Void, Void, Boolean> {

        private String emailId;
        private boolean backToLogin = false;
        private CustomDialog customDialog = null;

        SignUpCheckAsync(String email) {
            emailId = email;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Three outcomes: true means registered, false means new, and null means no response
            // stream or a parse failure.
            Boolean isParentSignUp = null;
            RequestJsonCreator jsonCreator = new RequestJsonCreator(mContext);
            InputStream is;
            JSONObject jsonObj = jsonCreator.createSignUpEmailCheckJson(emailId);

            is = WebServiceHandler.checkIfEmailExist(mContext, jsonObj);

            if (is != null) {
                JSONObject jsonData;
                String result = StringUtils.convertStreamToString(is);
                try {
                    jsonData = new JSONObject(result);
                    // Check if data is present
                    if (jsonData.has("data")) {
                        jsonData = jsonData.optJSONObject("data");
                        String message = jsonData.getString("message");

                        if (message.equals("User already exists")) {
                            isParentSignUp = true;
                        } else {
                            isParentSignUp = false;
                        }
                    } else {
                        isParentSignUp = true;
                    }

                } catch (Exception e) {
                    isParentSignUp = null;
                }
            }

            return isParentSignUp;
        }

        @Override
        protected void onPostExecute(Boolean isParentSignUp) {
            super.onPostExecute(isParentSignUp);
            hideProgress();
            // On null the flow stops with a toast, and nothing is stored.
            if (isParentSignUp == null) {
                showToast("Unable to verify email. Please try again.");
                return;
            }
            // New email: the logout flag is reset, the sign-up mode and mail login type are
            // stored, and the mail is sent.
            if (!isParentSignUp) {
                storageManager.setParentLogout(false);
                storageManager.setSignUpEmail(emailId);
                storageManager.setLoginMode("signUpMode");
                String signupEmailId = storageManager.getSignUpEmail();
                AsyncTaskExecutor.executeConcurrently(new SendSignUpMail(signupEmailId, "mail"), new Void[]{});
                storageManager.setLoginType("mail");

                // These fetches run concurrently and are not awaited here.
                AsyncTaskExecutor.executeConcurrently(new GetSchoolDetailsTask(mContext, null, 1), new Void[]{});
                AsyncTaskExecutor.executeConcurrently(new GetGradeAndBoardAysnc(mContext), new Void[]{});
                // The OTP screen opens only if the device is connected and the permission is
                // already granted. Otherwise checkPermission may ask for it, and a grant restarts
                // the whole chain.
                if (NetworkUtils.isConnected(mContext, true) && checkPermission()) {
                    Intent navToOTP = new Intent(ActivitySignUpScreen.this, ActivityOTP.class);
                    navToOTP.putExtra("PhoneNo", mobileNo.getText().toString().trim());
                    startActivity(navToOTP);
                }
            } else {
                // Registered email: the sign-up session data is cleared, and backToLogin is set so
                // the dialog listener acts.
                storageManager.clearParentSignUpSessionData();
                storageManager.setParentLogout(false);
                backToLogin = true;
                customDialog = new CustomDialog(mContext, "This email is already registered. Kindly login.",
                        new String[]{"OK"}, dialogListener);
                customDialog.show();
                storageManager.setLoginMode("loginMode");
            }
        }

        /**
         * Cancel and button click behave the same: dismiss the dialog, set login mode, open parent
         * login and finish. Both are guarded by backToLogin and a non-null dialog.
         */
        private CustomDialog.CustomDialogListener dialogListener = new CustomDialog.CustomDialogListener() {

            @Override
            public void onCancelled() {
                if (backToLogin && customDialog != null) {
                    customDialog.dismiss();
                    storageManager.setLoginMode("loginMode");
                    ActivityInvoker.launchParentLogin(mContext, true);
                    finish();
                }
            }

            @Override
            public boolean onButtonClick(int buttonIndex) {
                if (backToLogin && customDialog != null) {
                    customDialog.dismiss();
                    storageManager.setLoginMode("loginMode");
                    ActivityInvoker.launchParentLogin(mContext, true);
                    finish();
                }
                // Returns true for every button index.
                return true;
            }
        };
    }

    /**
     * Only sends the request; the response is not read.
     */
    public class SendSignUpMail extends AsyncTask<Void, Void, Void> {
        String emailId;
        String user_flag;

        SendSignUpMail(String email, String flag) {
            emailId = email;
            user_flag = flag;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RequestJsonCreator jsonCreator = new RequestJsonCreator(mContext);

            JSONObject jsonObj = jsonCreator.createSendSignUpMailJson(emailId, user_flag, storageManager.getParentMobileNumber());

            WebServiceHandler.sendSignUpMail(mContext, jsonObj);
            return null;
        }
    }

    public class checkMobileNumberExists extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Defaults to false, so a null stream or any exception ends in the "already exists"
            // toast.
            Boolean isAvailable = false;
            RequestJsonCreator jsonCreator = new RequestJsonCreator(mContext);
            InputStream is;
            JSONObject jsonObj = jsonCreator.checkMobileNumberExists(mobileNo.getText().toString());

            is = WebServiceHandler.checkMobileNoExists(mContext, jsonObj);

            if (is != null) {
                JSONObject jsonData;
                String result = StringUtils.convertStreamToString(is);
                try {
                    jsonData = new JSONObject(result);
                    jsonData = jsonData.getJSONObject("data");
                    // The message "Not available", compared ignoring case, yields true;
                    // onPostExecute treats true as permission to continue.
                    isAvailable = jsonData.getString("message").equalsIgnoreCase("Not available")? true : false;
                } catch (Exception e) {
                    isAvailable = false;
                    e.printStackTrace();
                }
            }

            return isAvailable;
        }

        @Override
        protected void onPostExecute(Boolean isAvailable) {
            // On true the email check starts with the untrimmed email text.
            if (isAvailable)
                signUpCheck(emailId.getText().toString());
            else  showToast("This Mobile Number Already Exists");

            super.onPostExecute(isAvailable);
        }
    }

    /**
     * Returns true below API 23 or when write-storage access is already granted. Otherwise it
     * returns false and requests access, either from a rationale dialog's positive button or
     * directly, using request code 123.
     */
    public boolean checkPermission() {
        boolean status = true;
        int currentApiVersion = Build.VERSION.SDK_INT;

        if (currentApiVersion >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                status = false;

                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    try {
                        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
                        // The dialog cannot be cancelled, so it closes only through the positive
                        // button.
                        alertBuilder.setCancelable(false);
                        alertBuilder.setTitle("Permission necessary");
                        alertBuilder.setMessage("Read storage permission is necessary to proceed further!!!");

                        alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions((Activity) mContext,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
                            }
                        });

                        AlertDialog alert = alertBuilder.create();
                        alert.show();


                    } catch (Exception e) {

                    }
                } else {
                    ActivityCompat.requestPermissions((Activity) mContext,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
                }
            }
        }

        return status;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches the request code used in checkPermission.
            case 123:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Only a grant reruns the chain from the mobile check, which can then open the
                    // OTP screen; a denial does nothing.
                    AsyncTaskExecutor.executeConcurrently(new checkMobileNumberExists(), new Void[]{});
                }

                break;
        }
    }

}
