/*
 * Reacts to WorkManager state updates for the login activity: a failed job falls back to
 * callUserLogin, and a succeeded job opens child sign-up.
 */
package com.evvalor.playablo.activities

import androidx.lifecycle.Observer
import androidx.work.WorkInfo

import com.evvalor.playablo.ActivityInvoker

internal class MobileLoginActivityValidateOtpWorkObserver(private val activity: MobileLoginActivity) :
    Observer<WorkInfo?> {
    override fun onChanged(workInfo: WorkInfo?) {
        // Null, CANCELLED and not-yet-finished states fall through with no action.
        if (workInfo != null && workInfo.state == WorkInfo.State.FAILED) {
            activity.callUserLogin()
        } else if (workInfo != null && workInfo.state == WorkInfo.State.SUCCEEDED) {
            ActivityInvoker.launchChildSignUp(activity.mContext)
        }
    }
}
