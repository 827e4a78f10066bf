/*
 * Loads the parent profile with the given token. If it has a non-empty first name and at least one
 * child, it starts UserExistWorker and passes the name and children to ProfileCheckObserver. If
 * getProfile returns false, or the name or child list is empty, nothing more happens.
 */
package com.evvalor.playablo.activities

import android.text.TextUtils

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.evvalor.playablo.workmanager.UserExistWorker

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class MobileLoginActivityCallProfileClosure(
    private val activity: MobileLoginActivity,
    private val token: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val check = activity.getProfile(token)
        if (check) {
            // Reads the response that getProfile is expected to have stored on the activity before
            // returning true.
            val jsonObject = JSONObject(activity.profileResponse)

            val firstName = jsonObject.getString("firstName")
            val childProfiles = jsonObject.getJSONArray("childProfiles")
            // The result is not used, but getJSONArray throws if "sectionProfiles" is missing, so
            // a response without that key stops here.
            jsonObject.getJSONArray("sectionProfiles")

            if (!TextUtils.isEmpty(firstName) && childProfiles.length() != 0) {
                val profileCheckCall = OneTimeWorkRequest.from(UserExistWorker::class.java)
                WorkManager.getInstance().enqueue(profileCheckCall)
                WorkManager.getInstance().getWorkInfoByIdLiveData(profileCheckCall.id)
                    .observeForever(
                        ProfileCheckObserver(
                            activity,
                            firstName,
                            childProfiles
                        )
                    )
            }

        }
    }
}
