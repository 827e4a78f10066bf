/*
 * Turns a JSON array of child records into up to three registration payloads and hands them to a
 * background RegisterWorker. For each child it copies the name, UUID, section and school code. It
 * maps the grade prefix to an id through the activity's storage manager and fetches city and
 * school ids with activity.getCitySchool. Each payload string goes into the AtomicReference slot
 * that matches the child's position. The three slots become the worker's input data, and
 * CitySchoolObserver acts on the result.
 */
package com.evvalor.playablo.activities

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.evvalor.playablo.workmanager.RegisterWorker

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

import org.json.JSONArray
import org.json.JSONObject

internal class MobileLoginActivityCallCitySchoolClosure(
    private val activity: MobileLoginActivity,
    private val childDetails: JSONArray,
    private val temp: AtomicReference<JSONObject?>,
    private val childDetails1: AtomicReference<String?>,
    private val childDetails2: AtomicReference<String?>,
    private val childDetails3: AtomicReference<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (i in 0 until childDetails.length()) {

            val json = JSONObject()
            temp.set(this.childDetails.getJSONObject(i))
            json.put("FirstName", temp.get()!!.getString("firstName"))
            json.put("BoardId", 4)
            var gradeSection = temp.get()!!.getString("sectionClassName")
            // The grade is the text before the first hyphen, so "NUR-A" gives "NUR" and
            // "Nursery-B" gives "Nursery", which the next check turns into "NUR".
            var str1 = gradeSection.split("-")[0]
            if (str1 == "NUR" || str1 == "Nursery") {
                str1 = "NUR"
            }

            val cityName = temp.get()!!.getString("city")
            val schoolName = temp.get()!!.getString("schoolName")
            json.put("GradeId", activity.storageManager.getGradeId(str1))
            json.put("UUID", temp.get()!!.getString("uuid"))
            json.put("SectionName", gradeSection)
            json.put("SchoolCode", temp.get()!!.getString("schoolCode"))

            // Only the first three children are registered, one per input slot
            when (i) {
                0 -> {
                    val jo = activity.getCitySchool(cityName, schoolName)
                    // The lookup result is parsed as JSON. optJSONObject gives null when "data" is
                    // missing or not an object, and getInt throws when "CityId" or "SchoolId" is
                    // absent.
                    val jsonObject = JSONObject(jo).optJSONObject("data")
                    val cityId = jsonObject.getInt("CityId")
                    val schoolId = jsonObject.getInt("SchoolId")
                    json.put("city_id", cityId)
                    json.put("school_id", schoolId)
                    childDetails1.set(json.toString())
                }
                1 -> {
                    val jo = activity.getCitySchool(cityName, schoolName)
                    val jsonObject = JSONObject(jo).optJSONObject("data")
                    val cityId = jsonObject.getInt("CityId")
                    val schoolId = jsonObject.getInt("SchoolId")
                    json.put("city_id", cityId)
                    json.put("school_id", schoolId)
                    childDetails2.set(json.toString())
                }
                2 -> {
                    val jo = activity.getCitySchool(cityName, schoolName)
                    val jsonObject = JSONObject(jo).optJSONObject("data")
                    val cityId = jsonObject.getInt("CityId")
                    val schoolId = jsonObject.getInt("SchoolId")
                    json.put("city_id", cityId)
                    json.put("school_id", schoolId)
                    childDetails3.set(json.toString())
                }
            }

        }

        // With fewer than three children, the unused slots keep whatever the references held when
        // the closure was built.
        val jsonReq = Data.Builder()
            .putString("childDetails1", childDetails1.get())
            .putString("childDetails2",childDetails2.get())
            .putString("childDetails3",childDetails3.get())
            .build()
        val oneTimeWorkRequest =
            OneTimeWorkRequest.Builder(RegisterWorker::class.java)
                .setInputData(jsonReq)
                .build()
        WorkManager.getInstance().enqueue(oneTimeWorkRequest)
        // observeForever is not tied to a lifecycle, so CitySchoolObserver receives every state
        // change of this request for as long as it stays registered.
        WorkManager.getInstance().getWorkInfoByIdLiveData(oneTimeWorkRequest.id)
            .observeForever(CitySchoolObserver(activity))
    }
}
