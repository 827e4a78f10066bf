/*
 * Collects a six-digit code for the phone number passed in the "PhoneNo" extra and checks it with
 * the server. A SendOTPTask runs once on create and again on each resend, and its callback stores
 * the returned session id. VerifyOTPTask then sends that session id with the typed code. On
 * success, storage records the OTP as verified along with the mobile number, and the screen
 * finishes.
 */
package com.evvalor.playablo.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.evvalor.playablo.R;
import com.evvalor.playablo.tasks.SendOTPTask;
import com.evvalor.playablo.tasks.VerifyOTPTask;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;

public class ActivityOTP extends BaseActivity implements SendOTPTask.OTPGeneratedListener, VerifyOTPTask.OTPVerifiedListener{

    EditText otp;
    Button resend,verify;
    /**
     * This counts resends only, not the first send, and a failed send lowers it again.
     */
    int countOTP=0;
    String sessionId,mobileNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        otp = findViewById(R.id.otp);
        resend = findViewById(R.id.resend);
        verify = findViewById(R.id.verify);

        mobileNumber = getIntent().getStringExtra("PhoneNo");

        AsyncTaskExecutor.executeConcurrently(new SendOTPTask(mContext,this,mobileNumber), new Void[0]);

        resend.setOnClickListener(v->{
            // Three successful resends bring the count to 3, and after that each tap only shows
            // the toast.
            if(countOTP==3){
                showToast("You can only resend OTP 2 times");
            } else{
                // Resend stays disabled until onOTPGenerated re-enables it, so only one send is in
                // flight at a time.
                resend.setEnabled(false);
                countOTP++;
                AsyncTaskExecutor.executeConcurrently(new SendOTPTask(mContext,ActivityOTP.this,mobileNumber), new Void[0]);
            }
        });

        verify.setOnClickListener(v->{

            // Verify is disabled so a second tap cannot send a duplicate request; it comes back on
            // after a failed check or a failed verification.
            verify.setEnabled(false);

            String otpText = otp.getText().toString().trim();
            if (TextUtils.isEmpty(otpText) || otpText.length()!=6) {
                showToast("Please Enter Valid OTP");
                verify.setEnabled(true);
            } else {
                AsyncTaskExecutor.executeConcurrently(new VerifyOTPTask(mContext,ActivityOTP.this, sessionId, otpText),new Void[0]);
            }
        });
    }

    @Override
    public void onOTPGenerated(String response) {
        // The session id is overwritten even when the reply is empty, so a failed send clears the
        // earlier id.
        sessionId = response;

        if(response==null||response.trim().isEmpty()){
            verify.setEnabled(true);
            resend.setEnabled(true);
            // Lowering the count means a failed send does not use up one of the allowed resends.
            countOTP--;
            showToast("Oops, Some went wrong with OTP generation!");
        }
        else{
            otp.requestFocus();
            resend.setEnabled(true);

        }
    }

    @Override
    public void onOTPVerified(Boolean response) {
        if (response){
            StorageManager.getInstance(mContext).setOTPSuccess(true);
            StorageManager.getInstance(mContext).setParentMobileNumber(mobileNumber);
            finish();

        } else{
            showToast("OTP Verification Failed");
            verify.setEnabled(true);
        }
    }

    private class OTPTextWatcher implements TextWatcher{

        EditText editText;
        OTPTextWatcher(EditText editText){
            this.editText = editText;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Focus moves to the target field whenever the edited text is not empty.
            if (editText != null && !s.toString().isEmpty()) {
                editText.requestFocus();
            }
        }
    }
}
