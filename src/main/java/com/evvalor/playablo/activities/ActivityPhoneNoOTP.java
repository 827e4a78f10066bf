/*
 * Verifies the parent's mobile number by one-time password. Tapping request checks for a
 * 10-character number and asks the server whether it is free; only then does it start SendOTPTask.
 * onOTPGenerated keeps the returned session id, which VerifyOTPTask needs together with a
 * 6-character code. onOTPVerified then either updates an existing parent's number through
 * OTPForExistingUserAsyncTask when HomepageActivity.fromHomePage is set, or stores the number and
 * opens profile setup. sessionId stays null until a generation succeeds, so verification depends
 * on that earlier step.
 */
package com.evvalor.playablo.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.tasks.SendOTPTask;
import com.evvalor.playablo.tasks.VerifyOTPTask;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;

import java.io.InputStream;

import org.json.JSONObject;

public class ActivityPhoneNoOTP extends BaseActivity implements SendOTPTask.OTPGeneratedListener,VerifyOTPTask.OTPVerifiedListener {
    LinearLayout otpLayout;
    EditText phoneNo, otp;
    Button requestOTP, verifyOTP, resendOTP;

    int countOTP = 0;// Number of times Resend Button Clicked
    String mobileNumber, sessionId;
    /**
     * Static: set true on successful verification and false on back press, so other screens can
     * read the outcome.
     */
    public static boolean isUserOTPVerified;
    boolean isUserVerified;
    /**
     * Written by OTPForExistingUserAsyncTask in the background and read in its onPostExecute.
     */
    boolean isMobileNoUpdated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phoneno_otp);
        otp = (EditText) findViewById(R.id.otp);
        otpLayout = (LinearLayout) findViewById(R.id.otpLayout);
        phoneNo = (EditText) findViewById(R.id.phoneNo);
        requestOTP = (Button) findViewById(R.id.requestOTP);
        verifyOTP = (Button) findViewById(R.id.verifyOTP);
        resendOTP = (Button) findViewById(R.id.resendOTP);
        isUserVerified = getIntent().getBooleanExtra("is.user.verified", false);

        requestOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileNumber = phoneNo.getText().toString();
                // Length is counted in characters, not digits.
                if (mobileNumber.isEmpty()) {
                    showToast("Please enter valid mobile number");
                } else if (mobileNumber.length() != 10) {
                    showToast("Please enter 10 digit mobile number");
                } else {
                    // The OTP is sent only from this task's onPostExecute, and only when the
                    // number is reported free.
                    AsyncTaskExecutor.executeConcurrently(new checkMobileNumberExists(mobileNumber));
                }
                // The OTP section is shown after any tap, including ones that failed validation.
                otpLayout.setVisibility(View.VISIBLE);
            }
        });

        resendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // countOTP counts taps: taps one and two send a new OTP, and tap three only shows
                // the limit toast.
                resendOTP.setEnabled(false);
                countOTP++;
                if (countOTP == 3)
                    showToast("You can only resend OTP 2 times");
                else {
                    AsyncTaskExecutor.executeConcurrently(new SendOTPTask(mContext, ActivityPhoneNoOTP.this, mobileNumber));
                }
            }
        });

        verifyOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled while verifying; re-enabled below on bad input or in onOTPVerified on
                // failure.
                verifyOTP.setEnabled(false);
                String otpCode = otp.getText().toString().trim();
                // The trimmed code must be exactly 6 characters, so "12345" or "1234567" is
                // rejected.
                if (TextUtils.isEmpty(otpCode) || otpCode.length() != 6) {
                    showToast("Please Enter Valid OTP");
                    verifyOTP.setEnabled(true);
                } else {
                    // sessionId comes from onOTPGenerated and is null if no OTP has been generated
                    // yet.
                    AsyncTaskExecutor.executeConcurrently(new VerifyOTPTask(mContext, ActivityPhoneNoOTP.this, sessionId, otpCode));
                }
            }
        });
    }

    /**
     * Moves focus to the given field after any text change.
     */
    private class OTPTextWatcher implements TextWatcher {
        EditText editText;

        OTPTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (editText != null)
                editText.requestFocus();
        }
    }

    //region OTP Sending Part
    @Override
    public void onOTPGenerated(String sessionId) {
        // Stored even when empty, so after a failed generation a later verify sends that null or
        // blank id.
        this.sessionId = sessionId;
        if (sessionId == null || sessionId.trim().isEmpty()) {
            verifyOTP.setEnabled(true);
            requestOTP.setEnabled(true);
            // Gives back the resend attempt counted for a generation that failed.
            --countOTP;
            showToast("Oops, Some went wrong with OTP generation!");
        } else {
            // On a good generation a sign-up mail goes out with the stored email and login type,
            // and focus moves to the OTP box.
            AsyncTaskExecutor.executeConcurrently(new SendSignUpMail(storageManager.getSignUpEmail(), storageManager.getLoginType(), mobileNumber));
            otp.requestFocus();
        }
    }
    //endregion

    //region OTP Activity Part
    @Override
    public void onOTPVerified(Boolean isVerified) {
        if (isVerified) {
            isUserOTPVerified = true;
            // The static fromHomePage flag picks the existing-user update path over new-user
            // setup.
            if (HomepageActivity.fromHomePage)
                AsyncTaskExecutor.executeConcurrently(new OTPForExistingUserAsyncTask(mobileNumber));
            else {
                // New-user path: record success and the number locally, send the mail, open
                // profile setup, then close this screen.
                StorageManager.getInstance(mContext).setOTPSuccess(true);
                StorageManager.getInstance(mContext).setParentMobileNumber(mobileNumber);
                AsyncTaskExecutor.executeConcurrently(new SendSignUpMail(storageManager.getSignUpEmail(), storageManager.getLoginType(), mobileNumber));
                ActivityInvoker.launchActivityProfileSetup2(mContext, storageManager.getLoginTextAfterSignUp());
                finish();
            }
        } else {
            showToast("OTP Verification Failed");
            verifyOTP.setEnabled(true);
            requestOTP.setEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving with back clears the static verified flag.
        isUserOTPVerified = false;
    }

    public class checkMobileNumberExists extends AsyncTask<Void, Void, Boolean> {

        String mobileNo;

        public checkMobileNumberExists(String mobileNo) {
            this.mobileNo = mobileNo;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // True means the server answered "Not available", which this screen takes as free to
            // register; false covers a taken number, a null stream and a parse error alike, all
            // showing the same toast.
            if (result)
                AsyncTaskExecutor.executeConcurrently(new SendOTPTask(mContext, ActivityPhoneNoOTP.this, mobileNumber));
            else {
                showToast("This Mobile Number Already Exists.");
            }
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean status = false;
            JSONObject requestJson = new RequestJsonCreator(mContext).checkMobileNumberExists(mobileNo);
            InputStream inputStream = WebServiceHandler.checkMobileNoExists(mContext, requestJson);

            if (inputStream != null) {
                String response = StringUtils.convertStreamToString(inputStream);
                try {
                    JSONObject responseObject = new JSONObject(response);
                    // The server message is compared case-insensitively.
                    status = responseObject.getJSONObject("data").getString("message").equalsIgnoreCase("Not available");
                } catch (Exception e) {
                    status = false;
                    e.printStackTrace();
                }
            }
            return status;
        }
    }

    public class SendSignUpMail extends AsyncTask<Void, Void, Void> {
        String emailId;
        String user_flag;
        String mobileNo;

        SendSignUpMail(String emailId, String user_flag, String mobileNo) {
            this.emailId = emailId;
            this.user_flag = user_flag;
            this.mobileNo = mobileNo;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The sign-up mail request is sent without reading any reply.
            JSONObject requestJson = new RequestJsonCreator(mContext).createSendSignUpMailJson(emailId, user_flag, mobileNumber);
            WebServiceHandler.sendSignUpMail(mContext, requestJson);
            return null;
        }
    }

    //endregion
    public class OTPForExistingUserAsyncTask extends AsyncTask<Void, Void, Void> {
        String mobileNo;

        public OTPForExistingUserAsyncTask(String mobileNo) {
            this.mobileNo = mobileNo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Please wait", false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Sends the current parent id with the new number; the boolean "data" becomes
            // isMobileNoUpdated, while a missing key or an error leaves its previous value.
            JSONObject requestJson = new RequestJsonCreator(mContext).createMobileNoUpdatedStatus(storageManager.getCurrentParentId(), mobileNo);
            InputStream inputStream = WebServiceHandler.getUpdatedMobileNo(mContext, requestJson);
            if (inputStream != null) {
                String response = StringUtils.convertStreamToString(inputStream);
                try {
                    JSONObject responseObject = new JSONObject(response);
                    if (responseObject.has("data")) {
                        isMobileNoUpdated = responseObject.getBoolean("data");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideProgress();
            if (isMobileNoUpdated) {
                StorageManager.getInstance(mContext).setOTPSuccess(true);
                StorageManager.getInstance(mContext).setParentMobileNumber(mobileNumber);
                // fromHomePage is checked again: when still set, it is reset and the leaderboard
                // opens, and this activity is not finished.
                if (!HomepageActivity.fromHomePage)
                    finish();
                else {
                    HomepageActivity.fromHomePage = false;
                    ActivityInvoker.launchLeaderBoard(mContext);
                }
            } else {
                // Shown whenever the server did not confirm the update.
                showToast("Invalid");
            }
        }
    }
}
