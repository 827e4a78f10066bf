/*
 * Shows a school's sections in a picker and subscribes the current child to the chosen one. The
 * sections arrive as a JSON array string in the launching Intent. onCreate loads the stored child
 * detail, fills the spinner and hooks up the subscribe button. The button calls
 * callSubscribeSchoolCode, which runs the PUT request in subscribeSchoolCode on the IO dispatcher.
 * Only when that returns true and the child detail was loaded does it work out a grade, build an
 * edit-child JSON and enqueue UpdateChildWorker, and the activity finishes once that work
 * succeeds.
 */
package com.evvalor.playablo.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.lifecycle.Observer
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

import org.json.JSONArray

class SchoolCodeSubcription : BaseActivity() {

    /**
     * Maps each section name to its sectionId. A repeated name keeps the id of its last
     * occurrence, because put overwrites.
     */
    var map: MutableMap<String, String> = mutableMapOf()
    var sectionMap: java.util.HashMap<String, String> = HashMap()
    var currentSectionName = ""
    var sectionID = ""
    val client = OkHttpClient()
    /**
     * Set only when a stored detail exists for the current child id; callSubscribeSchoolCode
     * checks isInitialized before reading it.
     */
    lateinit var childDetail: ChildDetail
    var childName = ""
    var gradeName = ""
    var schoolCode = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_school_code_subcription)

        findViewById<TextView>(R.id.toolbarName).text = "SCHOOL SUBSCRIPTION"

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }
        // If no detail is found, childName stays empty and the subscribe request still sends that
        // empty name.
        val detail: ChildDetail? = CommonData.getChildDetail(mContext, StorageManager.getInstance(mContext).currentChildId)
        if (detail != null)
        {
            childDetail = detail
            childName = childDetail.firstName
        }

        val sectionDetails: String? = intent.getStringExtra("sectionDetails")
        // The !! throws if the launching Intent has no schoolCode extra.
        schoolCode = intent.getStringExtra("schoolCode")!!

        // Every element must have sectionName and sectionId strings, or getString throws
        // JSONException.
        val jsonArray = JSONArray(sectionDetails)
        if(jsonArray.length() != 0) {
            findViewById<TextView>(R.id.tv_welcome).text =
                "Dear parent of " + jsonArray.getJSONObject(0)
                    .getString("schoolName") + "\nWelcome to ClassKlap Reading App"
        }

        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)
            val sectionName = jsonObject.getString("sectionName")
            val sectionId = jsonObject.getString("sectionId")
            map.put(sectionName, sectionId)

        }
        // The names are sorted as strings, so "10-A" comes before "2-B".
        val areas = map.keys.toTypedArray()
        areas.sort()
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item, areas
        )
        findViewById<Spinner>(R.id.sectionsName).adapter = adapter
        findViewById<Button>(R.id.subscribe).setOnClickListener {
             currentSectionName = findViewById<Spinner>(R.id.sectionsName).selectedItem.toString()
            // The spinner only holds keys of map, so this lookup finds the id of the shown name.
            sectionID = map.get(currentSectionName).toString()
            callSubscribeSchoolCode(sectionID, childName)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar home item closes the activity.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun callSubscribeSchoolCode(sectionId: String, childName: String) {
        lifecycleScope.launch {
            val ifSubscribed = subscribeSchoolCode(sectionId, childName)
            // After a failed request, or when no child detail was loaded, nothing further happens
            // and the activity stays open.
            if(ifSubscribed && ::childDetail.isInitialized) {
                val sectionData: HashMap<String, String> = HashMap()
                sectionData.put(childDetail.childId, sectionId)
                // The grade is the text before the first "-", or else before the first space;
                // "3-A" gives "3".
                if (currentSectionName.contains("-")) {
                    gradeName = currentSectionName.split("-")[0]
                } else {
                    gradeName = currentSectionName.split(" ")[0]
                }
                // Pre-primary names map to grade "1" and numbers above 5 are capped, so "7 B"
                // gives "5". A non-numeric name such as "Grade" counts as 0 and passes through
                // unchanged.
                if (gradeName == "NUR" || gradeName == "Nursery" || gradeName == "UKG" || gradeName == "LKG") {
                    gradeName = "1"
                } else if ((gradeName.toIntOrNull() ?: 0) > 5) {
                    gradeName = "5"
                }
                val gradeId = storageManager.getGradeId(gradeName, 4)

                val sendServerParams = RequestJsonCreator(mContext).createEditChildJson(
                    childDetail.childId,
                    childDetail.firstName,
                    null,
                    "F",
                    childDetail.boardId,
                    gradeId,
                    childDetail.familyId,
                    childDetail.cityId,
                    childDetail.schoolId,
                    childDetail.uuid,
                    currentSectionName,
                    sectionId,
                    schoolCode
                )
                // The edit request travels to the worker as one JSON string under the key
                // jsonRequest.
                val data: Data = Data.Builder().putString("jsonRequest", sendServerParams.toString()).build()
                val updateChildWorkerRequest: OneTimeWorkRequest = OneTimeWorkRequest.Builder(UpdateChildWorker::class.java).setInputData(
                    data
                ).build()
                WorkManager.getInstance(mContext).enqueue(updateChildWorkerRequest)
                // observeForever is not tied to this activity's lifecycle. On FAILED the activity
                // simply stays open, and on SUCCEEDED it finishes.
                WorkManager.getInstance(mContext).getWorkInfoByIdLiveData(updateChildWorkerRequest.id).observeForever(Observer { workInfo ->
                    if (workInfo != null && workInfo.state == WorkInfo.State.FAILED) {
                        return@Observer
                    } else if (workInfo?.state == WorkInfo.State.SUCCEEDED) {
                        finish()
                    }
                })
            }

        }
    }

    /**
     * Returns true only when the server answers HTTP 200. Any exception is caught, reported with a
     * toast and yields false.
     */
    private suspend fun subscribeSchoolCode(sectionId: String, childName: String): Boolean {

        var isSuccess: Boolean = false
        try {
            // execute() blocks until the response arrives, so it runs on the IO dispatcher rather
            // than the main thread.
            withContext(Dispatchers.IO) {
                val formBody: RequestBody = FormBody.Builder().add("sectionId", sectionId).add("childName", childName)
                    .build()
                val request = Request.Builder()
                    .url(ApiCall.getSubscription(mContext)).put(formBody)
                    .addHeader("Authorization", "Bearer " + storageManager.token).build()
                val response: okhttp3.Response = client.newCall(request).execute()
                isSuccess = response.code() == 200
                if (isSuccess) {
                    response.body()!!.string().toString()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // The catch is outside withContext, so the toast runs back on the main thread used by
            // lifecycleScope.launch.
            showToast("Something went wrong. Please try after some time")

        }
        return isSuccess
    }


}
