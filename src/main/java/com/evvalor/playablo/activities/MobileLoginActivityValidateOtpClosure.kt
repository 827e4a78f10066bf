/*
 * Runs as a suspending block that checks an OTP through the activity and, on success, stores the
 * phone number and reads the returned JSON. A missing first name or no child profiles enqueues a
 * UserExistWorker, which an observer follows; otherwise the profile is fetched with the activity's
 * token.
 */
package com.evvalor.playablo.activities

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.evvalor.playablo.R
import com.evvalor.playablo.workmanager.UserExistWorker
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Validates the entered OTP and then either loads the profile of an existing user
 * or starts the user-exist check.
 */
class MobileLoginActivityValidateOtpClosure(
    internal val activity: MobileLoginActivity,
    internal val phoneNumber: String,
    internal val otp: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.showProgress("", false)
        if (activity.validateOtpApi(phoneNumber, otp)) {
            activity.storageManager.parentMobileNumber = phoneNumber.toString()

            // Reads activity.string only after the OTP call succeeds; getString and getJSONArray
            // throw if a key is absent.
            val jsonObject = JSONObject(activity.string)
            val firstName = jsonObject.getString("firstName")
            val childProfiles = jsonObject.getJSONArray("childProfiles")
            // Only checks that the field is present; the value is not used.
            jsonObject.getJSONArray("sectionProfiles")

            if (firstName == "null" || childProfiles.length() == 0) {
                val request = OneTimeWorkRequest.from(UserExistWorker::class.java)
                WorkManager.getInstance(activity.mContext).enqueue(request)

                // The observer is looked up by the request id of the work just enqueued.
                WorkManager.getInstance(activity.mContext)
                    .getWorkInfoByIdLiveData(request.id)
                    .observeForever(MobileLoginActivityValidateOtpWorkObserver(activity))

            } else {
                activity.callProfile(activity.token)
            }

        } else {
            val textInputLayout = activity.findViewById<TextInputLayout>(R.id.ti_otp)
            textInputLayout.error = "Incorrect OTP"
        }
        // Runs on both branches, right after enqueueing rather than when the worker finishes.
        activity.hideProgress()
    }
}
