/*
 * Lets the user enter a UUID for the currently selected child and subscribe it. Tapping the button
 * rejects empty input, then sends a PUT request on the IO dispatcher with the UUID as a form
 * field, and only an HTTP 200 response counts as success. On success, an edit-child JSON that
 * carries the new UUID is built and passed to a one-time UpdateChildWorker through WorkManager.
 * The screen closes once that work reports SUCCEEDED. childDetail is loaded in onCreate from the
 * stored current child id and must be assigned before any tap.
 */
package com.evvalor.playablo.activities

import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.evvalor.playablo.ApiCall
import com.evvalor.playablo.R
import com.evvalor.playablo.data.ChildDetail
import com.evvalor.playablo.data.CommonData
import com.evvalor.playablo.workmanager.UpdateChildWorker
import com.google.android.material.textfield.TextInputEditText
import com.cyterix.decider.base.BaseActivity
import com.cyterix.decider.base.config.StorageManager
import com.cyterix.playablo.webservice.RequestJsonCreator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class ChildUUIDActivity : BaseActivity() {
    /**
     * One client instance is reused by every subscribeUUID call.
     */
    val client = OkHttpClient()
    var map: HashMap<String, String> = HashMap()
    /**
     * Assigned in onCreate and read by callSubscribeUUID to fill the edit request around the
     * entered UUID.
     */
    lateinit var childDetail: ChildDetail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_child_uuid)
        mContext = this

        findViewById<TextView>(R.id.toolbarName).text = "Child Progress"
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }

        // Looks up the child whose id StorageManager holds as current.
        this.childDetail = CommonData.getChildDetail(
            this.mContext, StorageManager.getInstance(this.mContext).currentChildId
        )

        if (childDetail != null) {
            findViewById<TextView>(R.id.childName).text = childDetail.firstName
        }

        findViewById<Button>(R.id.btn_subscription).setOnClickListener {
            var uuid = findViewById<TextInputEditText>(R.id.tiet_uuid).text.toString()
            // Only an empty string is rejected here, so whitespace such as " " is still sent to
            // the server.
            if (TextUtils.isEmpty(uuid)) {
                findViewById<TextInputEditText>(R.id.tiet_uuid).error = "Enter a valid UUID"
                return@setOnClickListener
            } else {
                callSubscribeUUID(uuid)
            }
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.getItemId()) {
            android.R.id.home -> {
                // back button pressed
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun callSubscribeUUID(uuid: String) {
        // The coroutine starts on the main thread, suspends for the network call and resumes
        // there, so it can update views and enqueue work.
        lifecycleScope.launch {
            val success = subscribeUUID(uuid)
            if (success) {
                // The payload reuses the stored child fields and substitutes the entered uuid,
                // while null, "F" and 4 are passed as literal values.
                val childJson = RequestJsonCreator(mContext).createEditChildJson(
                    childDetail.childId,
                    childDetail.firstName,
                    null,
                    "F",
                    4,
                    childDetail.gradeId,
                    childDetail.familyId,
                    childDetail.cityId,
                    childDetail.schoolId,
                    uuid,
                    childDetail.sectionName,
                    childDetail.sectionId,
                    childDetail.schoolCode
                )
                // The worker receives the whole JSON as one string under the key "jsonRequest".
                val inputData = Data.Builder().putString("jsonRequest", childJson.toString()).build()
                val updateChildWorkerRequest =
                    OneTimeWorkRequest.Builder(UpdateChildWorker::class.java).setInputData(inputData)
                        .build()
                WorkManager.getInstance(mContext).enqueue(updateChildWorkerRequest)
                // Observes this request's state by its id, and intermediate states such as
                // ENQUEUED or RUNNING pass through with no effect.
                WorkManager.getInstance(mContext)
                    .getWorkInfoByIdLiveData(updateChildWorkerRequest.id)
                    .observeForever {
                        // A failed update is ignored; only success closes the screen
                        if (it?.state != WorkInfo.State.FAILED) {
                            if (it?.state == WorkInfo.State.SUCCEEDED) {
                                showToast("Subscribed Successfully")
                                finish()
                            }
                        }
                    }
            } else {
                // Server rejection and network errors both end here with the same field error.
                findViewById<TextInputEditText>(R.id.tiet_uuid).error = "Enter a valid UUID"
            }
        }
    }

    suspend fun subscribeUUID(uuid: String): Boolean {
        // Stays false unless the response code is exactly 200, so 201 or 204 also count as
        // failure.
        var success = false
        try {
            withContext(Dispatchers.IO) {
                // Sends a form-encoded body with the single field studentUuid.
                val formBody: RequestBody = FormBody.Builder().add("studentUuid", uuid).build()

                val request: Request = Request.Builder()
                    .url(ApiCall.getSubscription(mContext)).put(formBody)
                    .addHeader("Authorization", "Bearer " + storageManager.token).build()
                try {
                    val response: okhttp3.Response = client.newCall(request).execute()
                    success = response.code() == 200
                    if (success) {
                        // The body is read only on success, and its content is discarded.
                        response.body()!!.string()
                    }
                } catch (e: Exception) {
                    showToast("Something went wrong. Please try after some time")
                }

            }
        } catch (ex: Exception) {
            // Covers exceptions thrown while the request is being built, such as while resolving
            // the subscription URL.
            showToast("Something went wrong. Please try after some time")
        }
        // Returns false after any caught exception.
        return success
    }
}
