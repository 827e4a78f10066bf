/*
 * Collects a parent's name, email, mobile number and passcode, checks them as the user types and
 * again on submit, and then runs a chain of server checks before the OTP step. The submit handler
 * validates every field and starts CheckMobileNumberExists; if the number is free, signUpCheck
 * stores the entries and starts CheckEmailExistAndSocialStatus. That task either shows an "already
 * registered" dialog that closes the screen, or sends a sign-up mail, starts school and
 * grade/board fetches, and opens ActivityOTP. When the screen resumes after a successful OTP,
 * onResume passes the entered values on to the profile setup step and finishes. The text watchers
 * and the submit handler share the same validate methods, which both set the field error and
 * return pass or fail.
 */
package com.evvalor.playablo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.tasks.GetGradeAndBoardAysnc;
import com.evvalor.playablo.tasks.GetSchoolDetailsTask;
import com.evvalor.playablo.views.CustomDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.NetworkUtils;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * storageManager, showProgress, hideProgress and showToast are not declared here, so they are
 * inherited from BaseActivity.
 */
public class SignUpActivity extends BaseActivity {

    private Context mContext;
    private TextInputLayout tilName, tilEmailId, tilMobileNumber, tilEnterPasscode, tilConfirmPasscode;
    private TextInputEditText tiEtName, tiEtEmailId, tiEtMobileNumber, tiEtEnterPasscode, tiEtConfirmPasscode;
    /**
     * Read only from the launching intent and passed unchanged to the profile setup step; null
     * when the extra is absent.
     */
    private String screenName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        mContext = this;
        screenName=getIntent().getStringExtra("screenName");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tilName = findViewById(R.id.tilName);
        tiEtName = findViewById(R.id.tiEtName);

        tilEmailId = findViewById(R.id.tilEmailId);
        tiEtEmailId = findViewById(R.id.tiEtEmailId);

        tilMobileNumber = findViewById(R.id.tilMobileNumber);
        tiEtMobileNumber = findViewById(R.id.tiEtMobileNumber);

        // The passcode fields use layout ids named Password, and the watcher dispatch below
        // matches on those ids.
        tilEnterPasscode = findViewById(R.id.tilEnterPassword);
        tiEtEnterPasscode = findViewById(R.id.tiEtEnterPassword);
        tilConfirmPasscode = findViewById(R.id.tilConfirmPassword);
        tiEtConfirmPasscode = findViewById(R.id.tiEtConfirmPassword);

        // Each watcher keeps the view it was built with, so afterTextChanged can tell which field
        // changed by its id.
        tiEtName.addTextChangedListener(new MTextWatcher(tiEtName));
        tiEtEmailId.addTextChangedListener(new MTextWatcher(tiEtEmailId));
        tiEtMobileNumber.addTextChangedListener(new MTextWatcher(tiEtMobileNumber));
        tiEtEnterPasscode.addTextChangedListener(new MTextWatcher(tiEtEnterPasscode));
        tiEtConfirmPasscode.addTextChangedListener(new MTextWatcher(tiEtConfirmPasscode));

        // The validators run in field order and stop at the first failure, so on a tap only that
        // field's error is refreshed; later fields keep whatever state their watchers last set.
        findViewById(R.id.btnSignUp).setOnClickListener(v -> {
            if (!validateName())
                return;
            if (!validateUserID())
                return;
            if (!validateMobileNumber())
                return;
            if (!validateEnteredPasscode())
                return;
            if (!validateConfirmPasscode())
                return;

            // Offline taps return before the button is disabled, so no request is made and the
            // button stays usable.
            if(!NetworkUtils.isConnected(mContext,true))
                return;
            // Block repeated taps for a second
            v.setEnabled(false);
            // The button comes back after 1000 ms whether or not the request has finished, so a
            // tap after that second can start another check.
            new Handler().postDelayed(()->v.setEnabled(true), 1000);
            // Only the mobile number is sent here; the email is read from its field later, when
            // this task completes.
            new CheckMobileNumberExists().execute(tiEtMobileNumber.getText().toString());
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }
        // True is returned for every item, so all menu selections are consumed, not only the home
        // arrow.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is reset after launching, so a later resume of this activity does not launch
        // the next step again; finish() does not end this method, so the reset still runs.
        if (storageManager.isOTPSuccess()) {
            ActivityInvoker.launchActivityProfileSetup2(mContext, tiEtName.getText().toString(),
                    tiEtEmailId.getText().toString(), tiEtMobileNumber.getText().toString(),
                    tiEtEnterPasscode.getText().toString(),screenName);
            finish();
            storageManager.setOTPSuccess(false);
        }
    }

    private class MTextWatcher implements TextWatcher {
        private View view;

        private MTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            int viewId = view.getId();
            if (viewId == R.id.tiEtName) {
                validateName();
            } else if (viewId == R.id.tiEtEmailId) {
                validateUserID();
            } else if (viewId == R.id.tiEtMobileNumber) {
                validateMobileNumber();
            } else if (viewId == R.id.tiEtEnterPassword) {
                // Editing either passcode field re-runs both checks, so the mismatch error on the
                // confirm field appears or clears as soon as the first field changes.
                validateEnteredPasscode();
                validateConfirmPasscode();
            } else if (viewId == R.id.tiEtConfirmPassword) {
                validateConfirmPasscode();
                validateEnteredPasscode();
            }
        }
    }

    private boolean validateName() {
        String name = tiEtName.getText().toString();

        // Both branches give the same message; the trim check rejects input made only of spaces,
        // such as "   ".
        if (name.isEmpty()) {
            tilName.setError("Please enter your name");
        } else if (name.trim().isEmpty()) {
            tilName.setError("Please enter your name");
        } else {
            tilName.setError(null);
            return true;
        }

        return false;
    }

    private boolean validateUserID() {
        String userId = tiEtEmailId.getText().toString();

        if (userId.isEmpty()) {
            tilEmailId.setError("Please enter your email address");
        } else if (!Patterns.EMAIL_ADDRESS.matcher(userId).matches()) {
            tilEmailId.setError("Please enter a valid email address");
        } else {
            tilEmailId.setError(null);
            return true;
        }

        return false;
    }

    private boolean validateMobileNumber() {
        String number = tiEtMobileNumber.getText().toString();

        if (number.isEmpty()) {
            tilMobileNumber.setError("Please enter your mobile number");
        } else if ((number.length() != 10)) {
            tilMobileNumber.setError("Please enter a valid mobile number");
        } else if (!Patterns.PHONE.matcher(number).matches()) {
            tilMobileNumber.setError("Please enter a valid mobile number");
        } else {
            tilMobileNumber.setError(null);
            return true;
        }

        return false;
    }

    private boolean validateEnteredPasscode() {
        String enteredPasscode = tiEtEnterPasscode.getText().toString();

        // The length test alone already rejects empty input; more than five characters is
        // accepted, and whether they are digits is not checked here.
        if (enteredPasscode.isEmpty() || enteredPasscode.length() < 5) {
            tilEnterPasscode.setError("Please enter 5 digit passcode");
            return false;
        }

        tilEnterPasscode.setError(null);
        return true;
    }

    private boolean validateConfirmPasscode() {
        String passcode = tiEtEnterPasscode.getText().toString();
        String confirmPasscode = tiEtConfirmPasscode.getText().toString();

        // Length is checked before equality, so "1234" gets the length message while "12345"
        // against "12346" gets the mismatch message.
        if (confirmPasscode.isEmpty() || confirmPasscode.length() < 5) {
            tilConfirmPasscode.setError("Please enter 5 digit passcode");
        } else if (!passcode.equals(confirmPasscode)) {
            tilConfirmPasscode.setError("Please enter same passcode");
        } else {
            tilConfirmPasscode.setError(null);
            return true;
        }

        return false;
    }


    /**
     * The email, trimmed name and trimmed mobile number are stored before the email check runs, so
     * they are written even when the email later turns out to be registered.
     */
    private void signUpCheck(String userId) {
        storageManager.setSignUpEmail(userId);
        storageManager.setCurrentParentname(tiEtName.getText().toString().trim());
        storageManager.setParentMobileNumber(tiEtMobileNumber.getText().toString().trim());
        new CheckEmailExistAndSocialStatus().execute(userId);
    }

    private class CheckEmailExistAndSocialStatus extends AsyncTask<String, Void, Boolean> {

        private CustomDialog customDialog = null;
        private String emailId;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("", false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Kept in a field because onPostExecute needs the email again for the sign-up path.
            emailId = params[0];
            RequestJsonCreator jsonCreator = new RequestJsonCreator(mContext);
            JSONObject jsonObject = jsonCreator.createSignUpEmailCheckJson(emailId);
            InputStream inputStream = WebServiceHandler.checkIfEmailExist(mContext, jsonObject);
            // Stays false on a null stream, a response without "data", any other message or a
            // parse error, so every such case is treated as a new email and leads to the sign-up
            // path.
            boolean flag = false;
            if (inputStream != null) {
                String responseString = StringUtils.convertStreamToString(inputStream);
                try {
                    JSONObject jsonObject1 = new JSONObject(responseString);
                    if (jsonObject1.has("data")) {
                        JSONObject jsonObject2 = jsonObject1.optJSONObject("data");
                        // If "data" is not an object, optJSONObject gives null and this call
                        // throws; the catch below absorbs it and the result stays false.
                        String message = jsonObject2.getString("message");
                        // The match is exact and case-sensitive; any other wording counts as a new
                        // user.
                        if (message.equals("User already exists")) {
                            flag = true;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return flag;
        }

        @Override
        protected void onPostExecute(Boolean exists) {
            super.onPostExecute(exists);
            hideProgress();
            // In the registered case the dialog's only outcomes, the OK button or cancelling, both
            // dismiss it and finish the activity.
            if (exists) {
                storageManager.clearParentSignUpSessionData();
                storageManager.setParentLogout(false);
                customDialog = new CustomDialog(mContext, "This email is already registered. Kindly login.", new String[]{"OK"}, dialogListener);
                customDialog.show();
            } else {
                storageManager.setParentLogout(false);
                storageManager.setSignUpEmail(emailId);
                // The arguments are the email, the fixed user flag "mail" and the mobile number
                // read from the field at this moment.
                new SendSignUpMail().execute(emailId, "mail", tiEtMobileNumber.getText().toString());
                // These two fetches go through AsyncTaskExecutor.executeConcurrently, unlike the
                // plain execute calls used for this file's own tasks.
                AsyncTaskExecutor.executeConcurrently(new GetSchoolDetailsTask(SignUpActivity.this.mContext, null, 1));
                AsyncTaskExecutor.executeConcurrently(new GetGradeAndBoardAysnc(SignUpActivity.this.mContext));

                // Connectivity is checked again here; if offline, the mail and the fetches have
                // already started but the OTP screen does not open.
                if (NetworkUtils.isConnected(mContext, true)) {
                    Intent i = new Intent(SignUpActivity.this, ActivityOTP.class);
                    i.putExtra("PhoneNo", tiEtMobileNumber.getText().toString());
                    startActivity(i);
                }
            }
        }

        /**
         * Built when the task is constructed, but customDialog is only set in onPostExecute, hence
         * the null checks before dismissing.
         */
        private CustomDialog.CustomDialogListener dialogListener = new CustomDialog.CustomDialogListener() {
            @Override
            public void onCancelled() {
                if (customDialog != null) {
                    customDialog.dismiss();
                    finish();
                }
            }

            @Override
            public boolean onButtonClick(int which) {
                if (customDialog != null) {
                    customDialog.dismiss();
                    finish();
                }
                return true;
            }
        };

    }

    /**
     * Runs without a progress indicator, and the web service result is discarded, so a failed send
     * is not reported to the user.
     */
    private class SendSignUpMail extends AsyncTask<String, Void, Void> {

        private String emailId;
        private String user_flag;

        @Override
        protected Void doInBackground(String... params) {
            emailId = params[0];
            user_flag = params[1];
            RequestJsonCreator jsonCreator = new RequestJsonCreator(mContext);
            JSONObject jsonObject = jsonCreator.createSendSignUpMailJson(emailId, user_flag, params[2]);
            WebServiceHandler.sendSignUpMail(mContext, jsonObject);
            return null;
        }
    }

    /**
     * Returns true only when the server says the mobile number may be used; false blocks the
     * sign-up with a toast.
     */
    private class CheckMobileNumberExists extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("",false);
        }

        @Override
        protected Boolean doInBackground(String... strings) {

           boolean flag=false;
            RequestJsonCreator jsonCreator=new RequestJsonCreator(mContext);
            JSONObject jsonObject = jsonCreator.checkMobileNumberExists( strings[0]);
            InputStream inputStream=WebServiceHandler.checkMobileNoExists(mContext,jsonObject);
            if(inputStream!=null)
            {
                String json=StringUtils.convertStreamToString(inputStream);
                JSONObject jsonObject1=null;
                try {
                    jsonObject1 = new JSONObject(json);
                    JSONObject jsonObject2=jsonObject1.getJSONObject("data");
                    // A "data.message" of "Not available", in any letter case, is taken as the
                    // number being free; a missing field, a parse error or a null stream leaves
                    // flag false.
                    flag=jsonObject2.getString("message").equalsIgnoreCase("Not available");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return flag;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            hideProgress();
            // The email is read from the field when the check finishes, so any edit made during
            // the request is what gets checked; every false result, network failures included,
            // shows the same "already exists" toast.
            if(aBoolean)
                signUpCheck(tiEtEmailId.getText().toString());
            else
                showToast("This Mobile Number Already Exists");

        }
    }
}
