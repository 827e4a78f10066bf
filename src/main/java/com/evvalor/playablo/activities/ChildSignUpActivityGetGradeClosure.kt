/*
 * Reacts to a WorkManager job's state changes on the sign-up screen. On failure it shows a
 * no-connection toast. On success it binds a click listener to each grade TextView, and each
 * listener reaches the activity through this observer's public activity property.
 */
package com.evvalor.playablo.activities

import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.work.WorkInfo

import com.evvalor.playablo.R

internal class ChildSignUpActivityGetGradeClosure(val activity: ChildSignUpActivity) : Observer<WorkInfo?> {
    override fun onChanged(workInfo: WorkInfo?) {
        // A null WorkInfo, or any other state such as RUNNING or CANCELLED, matches neither branch
        // and leaves the screen unchanged.
        if (workInfo != null && workInfo.state == WorkInfo.State.FAILED) {
            activity.showToast("No Internet Connection")
        } else if (workInfo != null && workInfo.state == WorkInfo.State.SUCCEEDED) {
            // Grade taps are wired only once the work succeeds. A repeated SUCCEEDED delivery
            // replaces each view's listener with a fresh one.
            val viewContent = activity.findViewById<TextView>(R.id.tv_grade1)
            viewContent.setOnClickListener(Grade1ClickListener(this))
            activity.findViewById<TextView>(R.id.tv_grade2).setOnClickListener(Grade2ClickListener(this))
            activity.findViewById<TextView>(R.id.tv_grade3).setOnClickListener(Grade3ClickListener(this))
            activity.findViewById<TextView>(R.id.tv_grade4).setOnClickListener(Grade4ClickListener(this))
            activity.findViewById<TextView>(R.id.tv_grade5).setOnClickListener(Grade5ClickListener(this))
            activity.findViewById<TextView>(R.id.tv_grade6).setOnClickListener(Grade6ClickListener(this))
            activity.findViewById<TextView>(R.id.tv_grade7).setOnClickListener(Grade7ClickListener(this))
            activity.findViewById<TextView>(R.id.tv_grade8).setOnClickListener(Grade8ClickListener(this))
            activity.findViewById<TextView>(R.id.tv_grade9).setOnClickListener(Grade9ClickListener(this))
            activity.findViewById<TextView>(R.id.tv_grade10).setOnClickListener(Grade10ClickListener(this))
            activity.findViewById<TextView>(R.id.tv_nur).setOnClickListener(NurClickListener(this))
            activity.findViewById<TextView>(R.id.tv_lkg).setOnClickListener(LkgClickListener(this))
            activity.findViewById<TextView>(R.id.tv_ukg).setOnClickListener(UkgClickListener(this))

        }
    }

}
