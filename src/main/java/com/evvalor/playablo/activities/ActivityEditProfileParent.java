/*
 * Lets the parent edit the stored name, mobile number and e-mail, and change the PIN. Each button
 * checks the fields on the UI thread, builds a request with RequestJsonCreator, and runs an
 * AsyncTask on the thread pool that sends it through WebServiceHandler. The stored values in
 * storageManager change only in onPostExecute, when the server's status code was 200, so a failed
 * call leaves storage as it was. Both tasks read the response with the shared isSuccess helper.
 */
package com.evvalor.playablo.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

import com.evvalor.playablo.R;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * The parent edits the profile (name, mobile number, e-mail) and changes the PIN
 * (current PIN, then the new one; holding "Show" beside a PIN field shows it).
 */
public class ActivityEditProfileParent extends BaseActivity {
    /**
     * A new PIN must have exactly this many digits: "1234" is rejected, "12345" is accepted.
     */
    private static final int PIN_LENGTH = 5;

    private EditText etParentName, etParentMobile, etParentEmail, etCurrentPin, etNewPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile_parent);

        etParentName = (EditText) findViewById(R.id.etParentName);
        etParentMobile = (EditText) findViewById(R.id.etParentMobile);
        etParentEmail = (EditText) findViewById(R.id.etParentEmail);
        etCurrentPin = (EditText) findViewById(R.id.etCurrentPin);
        etNewPin = (EditText) findViewById(R.id.etNewPin);

        // The fields start from the stored values, and saveProfile writes them back only after the
        // server accepts them.
        etParentName.setText(storageManager.getCurrentParentname());
        etParentMobile.setText(storageManager.getParentMobileNumber());
        etParentEmail.setText(storageManager.getCurrentParentEmail());

        findViewById(R.id.ivShowCurrentPin).setOnTouchListener(new ActivityEditProfileParentShowCurrentPin(this, etCurrentPin));
        findViewById(R.id.ivShowNewPin).setOnTouchListener(new ActivityEditProfileParentShowNewPin(this, etNewPin));
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btnSaveProfile).setOnClickListener(v -> saveProfile());
        findViewById(R.id.btnChangePin).setOnClickListener(v -> changePin());
    }

    /**
     * The rules are checked in order and the first one that fails shows its toast and stops the
     * save: the name must not be empty, the mobile number must be exactly 10 digits, and the
     * e-mail may be empty but must match the e-mail pattern if given.
     */
    private void saveProfile() {
        String name = etParentName.getText().toString().trim();
        String mobile = etParentMobile.getText().toString().trim();
        String email = etParentEmail.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showToast("Enter your name!");
        } else if (mobile.length() != 10 || !TextUtils.isDigitsOnly(mobile)) {
            showToast("Phone number not valid");
        } else if (!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showToast("Enter a valid e-mail id!");
        } else {
            // The stored PIN goes with the profile update, so this request leaves the PIN as it
            // is.
            JSONObject request = new RequestJsonCreator(mContext).createUpdateParentProfile(email, name,
                    storageManager.getCurrentParentPin(), storageManager.getCurrentParentId(), mobile);
            // The task keeps the values it was given, so it stores those values on success even if
            // the fields are edited while it runs.
            AsyncTaskExecutor.executeConcurrently(new UpdateProfileAsync(name, mobile, email), request);
        }
    }

    /**
     * The current PIN is only compared with the stored PIN on the device. The server is not asked,
     * and "" passes only if the stored PIN equals "".
     */
    private void changePin() {
        String currentPin = etCurrentPin.getText().toString().trim();
        String newPin = etNewPin.getText().toString().trim();
        if (!currentPin.equals(storageManager.getCurrentParentPin())) {
            showToast("Current PIN is not correct!");
        } else if (newPin.length() != PIN_LENGTH || !TextUtils.isDigitsOnly(newPin)) {
            showToast("Enter a new PIN of " + PIN_LENGTH + " digits!");
        } else {
            JSONObject request = new RequestJsonCreator(mContext)
                    .createUpdateUserPasscodeJson(storageManager.getCurrentParentId(), newPin);
            AsyncTaskExecutor.executeConcurrently(new UpdatePasscodeAsync(newPin), request);
        }
    }

    /**
     * Gives false for a null stream or any read or parse error. Otherwise it gives true only for
     * status_code 200, and WebServiceUtils also records whether the code was 506.
     */
    private static boolean isSuccess(InputStream stream) {
        if (stream == null)
            return false;
        try {
            return WebServiceUtils.isSuccess(new JSONObject(StringUtils.convertStreamToString(stream)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private class UpdateProfileAsync extends AsyncTask<JSONObject, Void, Boolean> {
        private final String name, mobile, email;

        UpdateProfileAsync(String name, String mobile, String email) {
            this.name = name;
            this.mobile = mobile;
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Please wait", false);
        }

        @Override
        protected Boolean doInBackground(JSONObject... objects) {
            // Runs off the UI thread, and objects[0] is the request built in saveProfile.
            return isSuccess(WebServiceHandler.updateParentProfile(mContext, objects[0]));
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            hideProgress();
            if (success) {
                storageManager.setCurrentParentname(name);
                storageManager.setParentMobileNumber(mobile);
                storageManager.setCurrentParentEmail(email);
                showToast("Profile updated");
            } else {
                showToast("Unable to update the profile!");
            }
        }
    }

    private class UpdatePasscodeAsync extends AsyncTask<JSONObject, Void, Boolean> {
        private final String newPin;

        UpdatePasscodeAsync(String newPin) {
            this.newPin = newPin;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Please wait", false);
        }

        @Override
        protected Boolean doInBackground(JSONObject... objects) {
            return isSuccess(WebServiceHandler.updateUserPasscode(mContext, objects[0]));
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            hideProgress();
            if (success) {
                // The new PIN becomes the value the next changePin compares against, and the
                // fields are cleared so it is not left on screen.
                storageManager.setCurrentParentPin(newPin);
                etCurrentPin.setText("");
                etNewPin.setText("");
                showToast("PIN changed");
            } else {
                showToast("Unable to change the PIN!");
            }
        }
    }
}
