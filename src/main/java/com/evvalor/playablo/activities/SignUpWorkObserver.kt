/*
 * Watches the sign-up work's state, and either final outcome first hides the progress indicator.
 * Failure shows a "Signup Failed" toast. Success opens HomepageActivity and closes the sign-up
 * screen.
 */
package com.evvalor.playablo.activities

import android.content.Intent

import androidx.lifecycle.Observer
import androidx.work.WorkInfo

import com.cyterix.decider.base.utils.DisplayUtils

internal class SignUpWorkObserver(val listener: ChildSignUpActivityOnCreateClosure) : Observer<WorkInfo?> {

    override fun onChanged(workInfo: WorkInfo?) {
        if (workInfo != null && workInfo.state == WorkInfo.State.FAILED) {
            listener.activity.hideProgress()

            DisplayUtils.showToast(
                listener.activity.mContext,
                "Signup Failed"
            )
        } else if (workInfo != null && workInfo.state == WorkInfo.State.SUCCEEDED) {
            listener.activity.hideProgress()
            val intent = Intent(listener.activity, HomepageActivity::class.java)
            listener.activity.startActivity(intent)
            // Finishing after startActivity takes the sign-up screen off the back stack, so
            // pressing Back on the homepage does not return to it.
            listener.activity.finish()

        }


    }


}
