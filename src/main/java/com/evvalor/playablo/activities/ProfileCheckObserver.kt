/*
 * Acts on the outcome of the user-exists check. If the work fails, it falls back to
 * activity.callUserLogin. If it succeeds, it stores the parent's first name and passes the child
 * profiles on to callCitySchool for registration.
 */
package com.evvalor.playablo.activities

import androidx.lifecycle.Observer
import androidx.work.WorkInfo

import org.json.JSONArray

internal class ProfileCheckObserver(
    private val activity: MobileLoginActivity,
    private val firstName: String,
    private val childProfiles: JSONArray
) : Observer<WorkInfo?> {
    override fun onChanged(workInfo: WorkInfo?) {
        if (workInfo != null && workInfo.state == WorkInfo.State.FAILED) {
            activity.callUserLogin()
        } else if (workInfo != null && workInfo.state == WorkInfo.State.SUCCEEDED) {
            val storageManager = activity.storageManager
            storageManager.currentParentname = (firstName)
            activity.callCitySchool(childProfiles)
        }
    }
}
