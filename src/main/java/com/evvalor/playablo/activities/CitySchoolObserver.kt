/*
 * Reacts to status updates of the registration work request for MobileLoginActivity. A failed run
 * shows a "Signup Failed" toast. A successful run clears the parent-logout flag, opens the
 * homepage and finishes the activity. Enqueued, running or null updates do nothing.
 */
package com.evvalor.playablo.activities

import androidx.lifecycle.Observer
import androidx.work.WorkInfo

import com.evvalor.playablo.ActivityInvoker

internal class CitySchoolObserver(private val activity: MobileLoginActivity) : Observer<WorkInfo?> {
    override fun onChanged(workInfo: WorkInfo?) {
        if (workInfo != null && workInfo.state == WorkInfo.State.FAILED) {
            activity.showToast("Signup Failed")
        } else if (workInfo != null && workInfo.state == WorkInfo.State.SUCCEEDED) {
            val storageManager = activity.storageManager
            storageManager.isParentLogout = (false)
            ActivityInvoker.launchHomepage(activity.mContext)
            activity.finish()
        }
    }
}
