/*
 * Runs a phone-number login flow: sending a one-time code, checking it, then fetching the parent's
 * account and children and saving them through storageManager. onCreate starts a support-status
 * task and a grade worker, then wires the generate and login buttons, which share the
 * validPhoneNumber check. The suspend API methods run blocking OkHttp calls on Dispatchers.IO and
 * leave their results in fields (token, string, profileResponse) and in storage for later steps.
 * SMS user consent runs alongside: a receiver registered in onStart opens the consent screen, and
 * onActivityResult copies a 6-digit code from the message into the OTP field.
 */
package com.evvalor.playablo.activities

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.evvalor.playablo.ActivityInvoker
import com.evvalor.playablo.ApiCall
import com.evvalor.playablo.R
import com.evvalor.playablo.SmsBroadcastReceiver
import com.evvalor.playablo.data.ChildDetail
import com.evvalor.playablo.data.CommonData
import com.evvalor.playablo.tasks.AppSupportStatusAsyncTask
import com.evvalor.playablo.workmanager.GetGradeWorker
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.phone.SmsRetrieverClient
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.cyterix.decider.base.BaseActivity
import com.cyterix.decider.base.Const
import com.cyterix.playablo.webservice.RequestJsonCreator
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

class MobileLoginActivity : BaseActivity() {
    /**
     * Shared by generateOTP, validateOtpApi, userLoginApi and getProfile; getCitySchool builds its
     * own client instead.
     */
    val client = OkHttpClient()
    /**
     * Written only by validateOtpApi from the "token" response header, and stored through
     * storageManager at the same time.
     */
    var token = ""
    lateinit var smsBroadcastReceiver: SmsBroadcastReceiver
    /**
     * Holds the response body of a successful OTP validation; nothing else in this class writes
     * it.
     */
    var string = ""
    /**
     * Filled by getProfile only when the profile request returns 200; otherwise it keeps its
     * previous value.
     */
    var profileResponse = ""

    companion object {
        const val TAG = "SMS_USER_CONSENT"
        /**
         * Request code used to launch the consent intent from the receiver listener, and the only
         * code onActivityResult handles.
         */
        const val REQ_USER_CONSENT = 100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_login)
        AppSupportStatusAsyncTask(mContext).execute()
        // The worker's state is observed by the request id; only the FAILED state produces a
        // toast, and every other state is ignored.
        val request: OneTimeWorkRequest = OneTimeWorkRequest.from(GetGradeWorker::class.java)
        WorkManager.getInstance(mContext).enqueue(request)
        WorkManager.getInstance(mContext).getWorkInfoByIdLiveData(request.id)
            .observeForever { workInfo: WorkInfo? ->
                if (workInfo?.state == WorkInfo.State.FAILED) {
                    showToast("No Internet Connection")
                }
            }

        // Passing otpClick = true makes validation ignore the OTP field, so only the phone number
        // is checked before the code is requested.
        findViewById<Button>(R.id.generateOTP).setOnClickListener {
            val phoneNumber = findViewById<TextInputEditText>(R.id.tiEt_mobileNumber).text.toString()
            if (validPhoneNumber(true, phoneNumber, "")) {
                findViewById<TextInputEditText>(R.id.tiEt_otp).requestFocus()
                callGenerateOTP(phoneNumber.toLong())
            }
        }

        // Called once per onCreate, before onStart registers the broadcast receiver that reacts to
        // the consent result.
        startSmsUserConsent()

        findViewById<Button>(R.id.btn_login).setOnClickListener {
            val phoneNumber = findViewById<TextInputEditText>(R.id.tiEt_mobileNumber).text.toString()
            val otp = findViewById<TextInputEditText>(R.id.tiEt_otp).text.toString()
            // Here otpClick is false, so validation also requires a 6-character OTP.
            if (validPhoneNumber(false, phoneNumber, otp)) {
                validateOtp(phoneNumber, otp)
            }
        }
    }

    /**
     * Returns true only for a 10-character number that matches Patterns.PHONE, plus either a
     * 6-character OTP or otpClick. For example, "9876543210" with an empty OTP passes when
     * otpClick is true, but when it is false the ti_otp layout shows "Incorrect OTP" and the
     * method returns false. A 9-character number puts the error on the mobile layout.
     */
    private fun validPhoneNumber(otpClick: Boolean, phoneNumber: String, otp: String): Boolean {
        var isValid = false
        // Length is counted in characters, so the pattern check is what judges the content of any
        // 10-character input.
        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.length == 10) {
            if (!Patterns.PHONE.matcher(phoneNumber).matches()) {
                findViewById<TextInputLayout>(R.id.ti_mobileNumber).error =
                    "Phone number not valid"
            } else if ((!TextUtils.isEmpty(otp) && otp.length == 6) || otpClick) {
                // Only the mobile-number layout has its error cleared here; the OTP layout's error
                // is left as it is.
                findViewById<TextInputLayout>(R.id.ti_mobileNumber).isErrorEnabled = false
                isValid = true
            } else {
                findViewById<TextInputLayout>(R.id.ti_otp).error = "Incorrect OTP"
            }
        } else {
            findViewById<TextInputLayout>(R.id.ti_mobileNumber).error =
                "Phone number not valid"
        }
        return isValid
    }

    private fun callGenerateOTP(phoneNumber: Long) {
        lifecycleScope.launch {
            // The progress indicator stays up for as long as the suspending request runs and is
            // hidden when it returns.
            showProgress("", false)
            generateOTP(phoneNumber)
            hideProgress()
        }
    }

    /**
     * Posts the phone number as the form field "phoneNumber" to the trigger URL and returns false
     * for any status other than 200.
     */
    suspend fun generateOTP(phoneNumber: Long): Boolean {
        var isGenerated = true
        try {
            withContext(Dispatchers.IO) {
                val formBody: RequestBody = FormBody.Builder().add("phoneNumber", "" + phoneNumber).build()
                val request = Request.Builder().url(ApiCall.getTrigger(mContext)).post(formBody).build()
                val call = client.newCall(request)
                val response = call.execute();
                if (response.code() == 200) {
                    isGenerated = true
                } else {
                    isGenerated = false
                }
            }
        } catch (e: Exception) {
            e.stackTrace
        }
        return isGenerated
    }

    private fun validateOtp(phoneNumber: String, otp: String) {
        // The closure receives the activity and both inputs as the coroutine body, so it runs in
        // lifecycleScope and is cancelled along with the activity.
        lifecycleScope.launch(block = MobileLoginActivityValidateOtpClosure(this, phoneNumber, otp))
    }

    /**
     * Posts the phone number and OTP as form fields. Only a 200 response counts as logged in, and
     * only then are the body and token captured. An exception shows a toast instead.
     */
    suspend fun validateOtpApi(phoneNumber: String, otp: String):Boolean {
        var isLoggedIn = false
        try {
            withContext(Dispatchers.IO) {
                val formBody: RequestBody = FormBody.Builder()
                    .add("phoneNumber", phoneNumber)
                    .add("otp", otp)
                    .build()
                val request = Request.Builder().url(ApiCall.validateOTP()).post(formBody).build()
                val call = client.newCall(request)
                val response = call.execute();
                isLoggedIn = response.code() == 200
                if (isLoggedIn) {
                    string = response.body()!!.string()
                    // When the header is absent, the "" default is used, so an empty token is what
                    // gets stored.
                    token = response.header("token", "").toString()
                    storageManager.setToken(token)
                }
            }
        } catch (e: Exception) {
            showToast("Something went wrong. Please try after some time.")
        }
        return isLoggedIn
    }

    /**
     * On success it clears the parent-logout flag, opens the homepage and finishes this activity
     * so Back does not return to the login screen.
     */
    internal fun callUserLogin() {
        lifecycleScope.launch {
            val isLoggedIn = userLoginApi()
            if (isLoggedIn) {
                storageManager.setParentLogout(false);
                ActivityInvoker.launchHomepage(mContext)
                finish();
            } else {
                showToast("Sign In Failed")
            }
        }
    }

    /**
     * Builds the login JSON from the mobile number already in storageManager, so that number must
     * be saved before this runs. The result is true whenever the response holds a "data" object.
     */
    suspend fun userLoginApi(): Boolean {
        var isCityFound = false
        try {
            withContext(Dispatchers.IO) {
                val requestJsonCreator = RequestJsonCreator(mContext)
                val getJsonObject = requestJsonCreator
                    .createLoginUser(storageManager.parentMobileNumber)
                val body: RequestBody = RequestBody.create(Const.TYPE, getJsonObject.toString())
                val request: Request = Request.Builder()
                    .url(ApiCall.userLogin(mContext))
                    .post(body)
                    .build()
                // use closes the response once the body has been read and parsed.
                client.newCall(request).execute().use { response ->
                    val res = response.body()!!.string()
                    val jsonObject = JSONObject(res)
                    // optJSONObject gives null when "data" is missing or is not an object, which
                    // makes the method return false.
                    val data = jsonObject.optJSONObject("data")
                    if (data == null) {
                        isCityFound = false
                    } else {
                        isCityFound = true
                        // getString and getJSONArray throw JSONException when a key is missing,
                        // and the outer catch turns that into the error toast.
                        val sessionToken = data.getString("SessionToken");
                        storageManager.setSessionToken(sessionToken)
                        val parentMobileNumber = data.getString("mobile_number");
                        storageManager.setParentMobileNumber(parentMobileNumber)
                        val parentName = data.getString("parent_name");
                        storageManager.setCurrentParentname(parentName)
                        val childrenDetails = data.getJSONArray("ChildDetails")
                        // optString returns "" when "parent_id" is absent, so an empty id is
                        // stored rather than an exception being raised.
                        val parentId = data.optString("parent_id")
                        val parentPin = "11111"
                        storageManager.setCurrentParentPin(parentPin)
                        // The children array is saved as its JSON text.
                        storageManager.setCurrentChildrenDetails(childrenDetails.toString())
                        storageManager.setCurrentParentId(parentId)
                        // With a non-empty list, the first child (index 0) becomes the current
                        // child. An empty list opens AddEditChildActivity while the method still
                        // returns true, so callUserLogin opens the homepage as well. A null list
                        // changes nothing.
                        val childDetail: List<ChildDetail>? = CommonData.getChildDetail(mContext)
                        if (childDetail != null) {
                            if (childDetail.size != 0) {
                                storageManager.setCurrentChildId(childDetail[0].getChildId())
                                storageManager.setCurrentParentEmail(childDetail[0].getFirstName() + "@mail.example")
                                storageManager.setLastLoginEmail(childDetail[0].getFirstName() + "@mail.example")
                            } else {
                                val intent = Intent(mContext, AddEditChildActivity::class.java)
                                startActivity(intent)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            showToast("Something went wrong. Please try after some time")
        }
        return isCityFound
    }

    internal fun callProfile(token: String) {
        // Passes the token to the closure, which runs as a coroutine in lifecycleScope.
        lifecycleScope.launch(block = MobileLoginActivityCallProfileClosure(this, token))
    }

    /**
     * Sends a GET request (the builder's default method) with an "Authorization: Bearer <token>"
     * header and reports whether the status was 200.
     */
    suspend fun getProfile(token: String):Boolean {
        var isSuccess = false
        try {
            withContext(Dispatchers.IO) {
                val request = Request.Builder().url(ApiCall.getProfile(mContext)).addHeader("Authorization", "Bearer " + token).build()
                val call = client.newCall(request)
                val response = call.execute();
                isSuccess = response.code() == 200
                if (isSuccess) {
                    profileResponse = response.body()!!.string()
                }
            }
        } catch (e: Exception) {
            showToast("Something went wrong. Please try after some time")
        }
        return isSuccess
    }

    override fun onStart() {
        super.onStart()
        // Each onStart creates and registers a new receiver, so the field always holds the
        // instance that the matching onStop unregisters.
        registerToSmsBroadcastReceiver()
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(smsBroadcastReceiver)
    }

    /**
     * Acts only on REQ_USER_CONSENT with RESULT_OK and non-null data. A null message gives a null
     * code, and a message with no 6-digit run gives "".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_USER_CONSENT) {
            if ((resultCode == Activity.RESULT_OK) && (data != null)) {
                //That gives all message to us.
                // We need to get the code from inside with regex
                val message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
                val code: String? =
                    message?.let { it1 -> fetchVerificationCode(it1) }
                findViewById<TextInputEditText>(R.id.tiEt_otp).setText(code)
            }
        }
    }

    private fun startSmsUserConsent() {
        val client: SmsRetrieverClient = SmsRetriever.getClient(this as Activity)
        //We can add sender phone number or leave it blank
        // I'm adding null here
        client.startSmsUserConsent(null)
            .addOnSuccessListener(MobileLoginActivityStartSmsUserConsentOnSuccess)
            .addOnFailureListener(MobileLoginActivityStartSmsUserConsentOnFailure)
    }

    /**
     * When the listener succeeds, it launches the consent intent it receives for a result;
     * failures do nothing.
     */
    private fun registerToSmsBroadcastReceiver() {
        smsBroadcastReceiver = SmsBroadcastReceiver()
        smsBroadcastReceiver.setSmsBroadcastReceiverListener(object :
            SmsBroadcastReceiver.SmsBroadcastReceiverListener {
            override fun onSuccess(intent: Intent?) {
                intent?.let { startActivityForResult(it, REQ_USER_CONSENT) }
            }

            override fun onFailure() {}
        })
        val intentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        registerReceiver(smsBroadcastReceiver, intentFilter)
    }

    /**
     * Returns the first run of six digits, or "" if there is none. "Code 482913 is valid" gives
     * "482913", and "12345678" gives "123456", because find matches the first six digits of a
     * longer run.
     */
    private fun fetchVerificationCode(message: String) = Regex("(\\d{6})").find(message)?.value ?: ""

    /**
     * Each call creates new holders, starting as empty strings and an empty JSONObject, and passes
     * them with childs to the closure, so code inside the coroutine can read and replace shared
     * values.
     */
    fun callCitySchool(childs: JSONArray) {
        val cityId = AtomicReference<String?>("")
        val cityName = AtomicReference<String?>("")
        val schoolName = AtomicReference<String?>("")
        val cityObj = AtomicReference<JSONObject?>(JSONObject())
        lifecycleScope.launch(
            block = MobileLoginActivityCallCitySchoolClosure(this, childs, cityObj, cityId, cityName, schoolName)
        )
    }

    /**
     * Posts JSON built from the city and school names to the city-school URL and returns the raw
     * response text. It returns "" if the call or the body read fails.
     */
    suspend fun getCitySchool(cityName: String , schoolName: String): String {
        var isGradeFound = false
        var cityResponse = ""
        try {
            withContext(Dispatchers.IO) {
                // A separate client is created for every call instead of reusing the class field.
                val client = OkHttpClient()
                val requestJsonCreator = RequestJsonCreator(mContext)
                val getJsonObject = requestJsonCreator.createCitySchool(cityName , schoolName)
                val body: RequestBody =
                    RequestBody.create(Const.TYPE, getJsonObject.toString())
                val request: Request = Request.Builder()
                    .url(ApiCall.getCitySchool(mContext))
                    .post(body)
                    .build()
                // IOExceptions from the request are caught here and printed. Any other exception
                // reaches the outer catch, which shows a toast.
                try {
                    val response = client.newCall(request).execute()
                    cityResponse = response.body()!!.string()
                    if (TextUtils.isEmpty(cityResponse)) {
                        isGradeFound = true
                    }
                } catch (ignored: IOException) {
                    ignored.printStackTrace()
                }
            }
        } catch (e: Exception) {
            showToast("Something went wrong. Please try after some time")
        }
        return cityResponse
    }

}
