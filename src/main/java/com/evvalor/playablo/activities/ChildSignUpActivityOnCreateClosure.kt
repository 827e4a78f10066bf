/*
 * Handles the sign-up button tap: it locks the button for one second, then checks the trimmed
 * child name and the activity's gradeSelected, which the grade listeners set. If both pass, it
 * builds a JSON child record and runs it through RegisterWorker with WorkManager.
 * SignUpWorkObserver watches the work's state.
 */
package com.evvalor.playablo.activities

import android.os.Handler
import android.text.TextUtils
import android.view.View

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.evvalor.playablo.R
import com.evvalor.playablo.workmanager.RegisterWorker
import com.google.android.material.textfield.TextInputEditText

import org.json.JSONObject

internal class ChildSignUpActivityOnCreateClosure(internal val activity: ChildSignUpActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Disable the button briefly to prevent double submission
        view!!.isEnabled = false
        // The handler re-enables the view after 1000 ms, so repeated taps within that second are
        // ignored.
        Handler().postDelayed(EnableViewRunnable(view), 1000)
        val et = activity.findViewById<TextInputEditText>(R.id.tiEt_childName)
        val etText = et.text.toString()
        val Text = etText.trim()

        // The name is checked before the grade, so an empty name always gets a name-related
        // message, whatever the grade.
        if (activity.gradeSelected == -1 && TextUtils.isEmpty(Text)) {
            activity.showToast("Enter valid data and Start Free Trial!")
        } else if (TextUtils.isEmpty(Text)) {
            activity.showToast("Enter child's name!")
        } else if (activity.gradeSelected == 0) {
            activity.showToast("Select grade!")
        } else {
            activity.showProgress("", false)
            val childDetails = JSONObject()
            childDetails.put("FirstName", Text)
            // The board is fixed at 4, the same board the grade listeners pass to getGradeId.
            childDetails.put("BoardId", 4)
            childDetails.put("GradeId", activity.gradeSelected)


            // Only the first key carries the JSON string; the other two are set empty.
            val data: Data = Data.Builder()
                .putString("childDetails1", childDetails.toString())
                .putString("childDetails2", "")
                .putString("childDetails3", "")
                .build()
            val request = OneTimeWorkRequest.Builder(RegisterWorker::class.java)
                .setInputData(data)
                .build()
            WorkManager.getInstance(activity.mContext).enqueue(request)
            // observeForever is not tied to a lifecycle, so the observer stays registered until it
            // is removed explicitly.
            WorkManager.getInstance(activity.mContext).getWorkInfoByIdLiveData(request.id)
                .observeForever(SignUpWorkObserver(this))

        }
    }



}
