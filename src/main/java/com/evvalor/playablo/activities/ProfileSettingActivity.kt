/*
 * Shows the children stored on the device for a parent account, marks which profile fields are
 * missing, and on refresh brings the local child records in line with the server profile. A
 * refresh runs GetProfile, which fetches the profile, collects edit requests for local children
 * the server no longer lists, and starts GetCitySchoolID tasks for each server child to resolve
 * city and school ids. Each of those hands a WorkManager request to addToRequests; once the count
 * matches totalProfile, the whole batch is chained and enqueued, and its progress is watched by
 * tag. When every request in the batch succeeds, DoDummySignIn signs in again to reload child
 * details, then resets the batch state and rebinds the list. totalProfile, arrRequests,
 * deleteRequests and uuidArray are shared by these tasks, whose result callbacks run on the main
 * thread.
 */
package com.evvalor.playablo.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkContinuation
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.evvalor.playablo.ApiCall
import com.evvalor.playablo.R
import com.evvalor.playablo.adapter.ProfileSettingAdapter
import com.evvalor.playablo.data.ChildDetail
import com.evvalor.playablo.data.CommonData
import com.evvalor.playablo.tasks.ParentLogoutAsync
import com.evvalor.playablo.workmanager.AddClassKlapChild
import com.evvalor.playablo.workmanager.UpdateClassKlapChild
import com.cyterix.decider.base.BaseActivity
import com.cyterix.decider.base.Const
import com.cyterix.decider.base.config.StorageManager
import com.cyterix.decider.base.utils.AsyncTaskExecutor
import com.cyterix.decider.base.utils.StringUtils
import com.cyterix.playablo.webservice.RequestJsonCreator
import com.cyterix.playablo.webservice.WebServiceHandler
import com.cyterix.playablo.webservice.WebServiceUtils

import java.io.IOException
import java.util.Locale

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class ProfileSettingActivity : BaseActivity() {

    //region: Bind Data
    var adapter: ProfileSettingAdapter? = null
    /**
     * Number of child profiles the server returned in the current refresh; addToRequests enqueues
     * the batch only when exactly this many requests have arrived. It is zero outside a refresh.
     */
    private var totalProfile = 0
    /**
     * Backs the adapter: bindData clears and refills this same list in place, because the adapter
     * keeps the reference it was built with.
     */
    var childDetail = ArrayList<ChildDetail>()
    var client = OkHttpClient()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_setting)
        // Start the screen with no batch in progress.
        totalProfile = 0
        arrRequests.clear()
        val tvTitle = findViewById<View>(R.id.toolbarName) as TextView
        tvTitle.text = "Account Settings"
        val iv_back = findViewById<View>(R.id.iv_back) as ImageView
        iv_back.setOnClickListener {
            this@ProfileSettingActivity.onBackPressed()
        }
        val rv_childData = findViewById<View>(R.id.rv_childDetails) as RecyclerView
        rv_childData.layoutManager = LinearLayoutManager(mContext)
        val btnRefresh = findViewById<View>(R.id.refresh) as Button
        btnRefresh.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Starts the server sync in the background; the bindData call right after it
                // redraws from the data already stored, and the synced data is redrawn when
                // DoDummySignIn finishes.
                AsyncTaskExecutor.executeConcurrently(GetProfile(), *(arrayOfNulls<Void>(0)))
                bindData()
            }
        })
        val btn_addChild = findViewById<View>(R.id.btn_addChild) as Button
        btn_addChild.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Open Add Child
                val intent = Intent(mContext, AddEditChildActivity::class.java)
                // isEdit false opens the child screen in add mode.
                intent.putExtra("isEdit", false)
                startActivity(intent)
            }
        })
        findViewById<View>(R.id.btn_editParent).setOnClickListener { startActivity(Intent(mContext, ActivityEditProfileParent::class.java)) }
    }

    override fun onResume() {
        super.onResume()
        val ivName = findViewById<View>(R.id.ivName) as ImageView
        // Every status icon is reset to the check mark first, because bindData only ever switches
        // icons to the cancel mark; without this reset a field completed elsewhere would keep
        // showing as missing.
        ivName.setImageDrawable(getDrawable(R.drawable.profile_check_circle))
        val ivGrade = findViewById<View>(R.id.ivGrade) as ImageView
        ivGrade.setImageDrawable(getDrawable(R.drawable.profile_check_circle))
        val ivCity = findViewById<View>(R.id.ivCity) as ImageView
        ivCity.setImageDrawable(getDrawable(R.drawable.profile_check_circle))
        val ivSchool = findViewById<View>(R.id.ivSchool) as ImageView
        ivSchool.setImageDrawable(getDrawable(R.drawable.profile_check_circle))
        val ivSection = findViewById<View>(R.id.ivSection) as ImageView
        ivSection.setImageDrawable(getDrawable(R.drawable.profile_check_circle))
        val ivuuid = findViewById<View>(R.id.ivuuid) as ImageView
        ivuuid.setImageDrawable(getDrawable(R.drawable.profile_check_circle))
        bindData()
    }

    /**
     * Reloads the children from local storage and sets the status icons. There is one icon per
     * field for all children, so a single child with a blank or literal "null" value marks that
     * field as missing for the whole account; for example, two children with grade ids 3 and -1
     * leave ivGrade showing the cancel icon.
     */
    fun bindData() {
        childDetail.clear()
        childDetail.addAll(CommonData.getChildDetail(mContext))
        // Hides the add button once three or more children are stored.
        if (childDetail.size >= 3) {
            // Hide Add Button
            val btn_addChild = findViewById<View>(R.id.btn_addChild) as Button
            btn_addChild.visibility = View.INVISIBLE
        }
        for (i in childDetail.indices) {
            // Stored values may hold the text "null" instead of being empty, so both are treated
            // as missing here and in the checks below.
            if (TextUtils.isEmpty(childDetail[i].firstName) || childDetail[i].firstName == "null") {
                val ivName = findViewById<View>(R.id.ivName) as ImageView
                ivName.setImageDrawable(getDrawable(R.drawable.cancel_icon))
            }
            // A grade id of 0 or -1 counts as no grade chosen.
            if (childDetail[i].gradeId == 0 || childDetail[i].gradeId == -1) {
                val ivGrade = findViewById<View>(R.id.ivGrade) as ImageView
                ivGrade.setImageDrawable(getDrawable(R.drawable.cancel_icon))
            }
            if (TextUtils.isEmpty(childDetail[i].schoolName)) {
                val ivSchool = findViewById<View>(R.id.ivSchool) as ImageView
                ivSchool.setImageDrawable(getDrawable(R.drawable.cancel_icon))
            } else {
                if (childDetail[i].schoolName.equals("null")) {
                    val ivSchool = findViewById<View>(R.id.ivSchool) as ImageView
                    ivSchool.setImageDrawable(getDrawable(R.drawable.cancel_icon))
                }
            }

            if (TextUtils.isEmpty(childDetail[i].cityName)) {
                val ivCity = findViewById<View>(R.id.ivCity) as ImageView
                ivCity.setImageDrawable(getDrawable(R.drawable.cancel_icon))
            } else {
                if (childDetail[i].cityName.equals("null")) {
                    val ivCity = findViewById<View>(R.id.ivCity) as ImageView
                    ivCity.setImageDrawable(getDrawable(R.drawable.cancel_icon))
                }
            }

            if (TextUtils.isEmpty(childDetail[i].uuid)) {
                val ivuuid = findViewById<View>(R.id.ivuuid) as ImageView
                ivuuid.setImageDrawable(getDrawable(R.drawable.cancel_icon))
            } else {
                if (childDetail[i].uuid.equals("null")) {
                    val ivuuid = findViewById<View>(R.id.ivuuid) as ImageView
                    ivuuid.setImageDrawable(getDrawable(R.drawable.cancel_icon))
                }
            }

            if (TextUtils.isEmpty(childDetail[i].sectionName) || childDetail[i].sectionName.equals("null")) {
                val ivSection = findViewById<View>(R.id.ivSection) as ImageView
                ivSection.setImageDrawable(getDrawable(R.drawable.cancel_icon))
            }
        }
        // The adapter is created once around the childDetail list; later passes only notify it,
        // since the list object it holds was refilled in place.
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        } else {
            adapter = ProfileSettingAdapter(mContext!!, childDetail)
            val rv_childData = findViewById<View>(R.id.rv_childDetails) as RecyclerView
            rv_childData.adapter = adapter
        }
    }

    //endregion
    //region: Profile
    inner class GetProfile : android.os.AsyncTask<Void, Void, Boolean>() {
        /**
         * Raw JSON body of a successful profile call, parsed in onPostExecute on the main thread.
         */
        var profileResponse: String? = null
        override fun onPreExecute() {
            super.onPreExecute()
            // The progress shown here is hidden by whichever step ends the refresh: an early
            // return or error below, a failed work request, or DoDummySignIn.
            showProgress("", false)
        }

        /**
         * Calls the profile endpoint with the stored bearer token and returns true only for HTTP
         * 200. A failed call leaves response null, so the dereference below throws into the outer
         * catch and the result stays false.
         */
        override fun doInBackground(vararg voids: Void): Boolean? {
            var ifSuccess = false
            try {
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(WebServiceHandler.getProfile(mContext))
                    .addHeader("Authorization", "Bearer " + storageManager.token)
                    .build()
                var response: Response? = null
                try {
                    response = client.newCall(request).execute()
                } catch (e: Exception) {
                    e.printStackTrace()
                    showToast("Something went wrong. Please try after some time")
                }
                ifSuccess = response!!.code() == 200
                // The body can be read once only, so it is kept as a string for onPostExecute.
                if (ifSuccess) profileResponse = response.body()!!.string()
            } catch (e: Exception) {
                e.printStackTrace()
                showToast("Something went wrong. Please try after some time")
            }
            return ifSuccess
        }

        /**
         * Parses the profile and plans the sync. A blank parent name or an empty childProfiles
         * array ends the refresh with nothing queued.
         */
        override fun onPostExecute(aBoolean: Boolean) {
            super.onPostExecute(aBoolean)
            if (aBoolean) {
                try {
                    val responseResult = JSONObject(profileResponse)
                    val parentName = responseResult.getString("firstName")
                    val arrChild = responseResult.getJSONArray("childProfiles")
                    if (TextUtils.isEmpty(parentName) || arrChild.length() == 0) {
                        hideProgress()
                        return
                    }
                    // Sets how many requests addToRequests waits for: one per server child, fixed
                    // before any GetCitySchoolID task is started.
                    totalProfile = arrChild.length()
                    // Clears what an earlier refresh left before the lists are rebuilt.
                    uuidArray.clear()
                    deleteRequests.clear()
                    arrRequests.clear()
                    val hash = HashMap<Int, String>()
                    val arr = CommonData.getChildDetail(mContext)

                    //region: Local children missing from the server profile
                    for (i in 0 until arrChild.length()) {
                        val jsonObject = arrChild.getJSONObject(i)
                        // Server uuids are stored upper-cased so that local uuids, upper-cased the
                        // same way, match regardless of letter case.
                        uuidArray.add(arrChild.getJSONObject(i).getString("uuid").uppercase(Locale.getDefault()))
                    }
                    for (i in arr.indices) {
                        val childs = arr[i]
                        // Selects local children whose uuid is not among the server's, skipping
                        // those with no uuid or the text "null". For example, server uuids A and B
                        // against local A and C select only C.
                        if (!uuidArray.contains(arr[i].uuid.uppercase(Locale.getDefault()))) {
                            if (!TextUtils.isEmpty(arr[i].uuid) && !arr[i].uuid.equals("null", true)) {
                                if (uuidArray.size == 0) {
                                    if (!arr[i].childId.equals(storageManager.currentChildId, true)) {
                                        val rjs = RequestJsonCreator(mContext)
                                            .createEditChild(
                                                childs.childId,
                                                childs.firstName,
                                                null,
                                                "F",
                                                4,
                                                childs.gradeId,
                                                childs.familyId,
                                                childs.cityId,
                                                childs.schoolId,
                                                childs.uuid,
                                                childs.sectionName,
                                                childs.sectionId,
                                                childs.schoolCode,
                                                true
                                            )
                                        val data =
                                            Data.Builder().putString("jsonRequest", rjs.toString()).build()
                                        val request = OneTimeWorkRequest.Builder(UpdateClassKlapChild::class.java)
                                            .setInputData(data)
                                            .build()
                                        deleteRequests.add(request)
                                    }
                                }
                                // Each selected child gets an edit request built from its stored
                                // fields with the final flag set to true; it goes into
                                // deleteRequests, which addToRequests runs before any per-child
                                // request.
                                if (uuidArray.size > 0) {
                                    val rjs = RequestJsonCreator(mContext)
                                        .createEditChild(
                                            childs.childId,
                                            childs.firstName,
                                            null,
                                            "F",
                                            4,
                                            childs.gradeId,
                                            childs.familyId,
                                            childs.cityId,
                                            childs.schoolId,
                                            childs.uuid,
                                            childs.sectionName,
                                            childs.sectionId,
                                            childs.schoolCode,
                                            true
                                        )
                                    val data =
                                        Data.Builder().putString("jsonRequest", rjs.toString()).build()
                                    val request = OneTimeWorkRequest.Builder(UpdateClassKlapChild::class.java)
                                        .setInputData(data)
                                        .build()
                                    deleteRequests.add(request)
                                }
                            }
                        }
                    }
                    //endregion
                    for (i in 0 until arrChild.length()) {
                        val jsonObject = JSONObject()
                        val temp = JSONObject()
                        val json = arrChild.getJSONObject(i)
                        val sectionClassName = json.getString("sectionClassName")
                        // The grade name is the text before the first hyphen of sectionClassName,
                        // so "5-B" gives "5"; both "NUR" and "Nursery" become "NUR".
                        var grade = sectionClassName.split("-").toTypedArray()[0]
                        if (grade == "NUR" || grade == "Nursery") grade = "NUR"

                        // Get CityId, SchoolId
                        val cityName = json.getString("city")
                        val schoolName = json.getString("schoolName")
                        var count = 0
                        // Each local child whose uuid matches this server child, ignoring case,
                        // gets an update task carrying its local childId, familyId and sectionId;
                        // count records whether any matched.
                        for (m in arr.indices) {
                            if (uuidArray.contains(arr[m].uuid.uppercase(Locale.getDefault()))) {
                                if (arr[m].uuid.equals(arrChild.getJSONObject(i).getString("uuid"), true)) {
                                    AsyncTaskExecutor.executeConcurrently(
                                        GetCitySchoolID(
                                            cityName, schoolName, json, grade, arr[m].childId, arr[m].familyId, arr[m].sectionId, false
                                        )
                                    )
                                    count++
                                }
                            }
                        }
                        // A server child with no local match is treated as new: isAdd is true and
                        // the local ids are left blank.
                        if (count == 0) {
                            AsyncTaskExecutor.executeConcurrently(
                                GetCitySchoolID(
                                    cityName, schoolName, json, grade,"",0,"",true
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    showToast("Something went wrong. Please try after some time")
                    hideProgress()
                }
            } else hideProgress()
        }
    }

    /**
     * Resolves the server's ids for a city and school name pair, then builds the update or add
     * work request for one child and passes it to addToRequests. temp is that child's JSON from
     * the profile response and supplies the name, uuid, section and school code.
     */
    inner class GetCitySchoolID(
        cityName: String,
        schoolName: String,
        temp: JSONObject,
        gradeName: String,
        childId: String,
        familyId: Int,
        sectionId: String,
        isAdd: Boolean
    ) : android.os.AsyncTask<Void, Void, Void>() {
        var cityResponse: String? = null
        var cityName: String
        var schoolName: String
        /**
         * This empty object is replaced by the constructor value in init, which runs after the
         * property initializers declared above it.
         */
        var temp = JSONObject()
        var gradeName: String
        var isAdd: Boolean
        var childId: String
        var familyId: Int
        var sectionId: String
        /**
         * Posts the city and school names and keeps the raw reply; an IOException leaves
         * cityResponse null.
         */
        override fun doInBackground(vararg voids: Void): Void? {
            val client = OkHttpClient()
            val rjs = RequestJsonCreator(mContext)
                .createCitySchool(cityName, schoolName)
            val body = RequestBody.create(Const.TYPE, rjs.toString())
            val stringRequest = Request.Builder()
                .url(ApiCall.getCitySchool(mContext)).post(body).build()
            var response: Response? = null
            try {
                response = client.newCall(stringRequest).execute()
                cityResponse = response.body()!!.string()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            try {
                // Both ids come from the same data object. A null or malformed reply, or a missing
                // key, throws into the catch below, which hides the progress without calling
                // addToRequests for this child.
                val responseResult = JSONObject(cityResponse)
                val json = responseResult.optJSONObject("data")
                val json2 = responseResult.optJSONObject("data")
                val cityId = json.getInt("CityId")
                val SchoolId = json2.getInt("SchoolId")

                // Update path: a known child is re-sent with its local ids and the newly resolved
                // city, school and grade ids.
                if (!isAdd) {
                    var rjs: JSONObject? = null
                    try {
                        rjs = RequestJsonCreator(mContext)
                            .createEditChildJson(childId, temp.getString("firstName"),
                                null, "F", 4,
                                storageManager.getGradeId(gradeName), familyId, cityId,
                                SchoolId, temp.getString("uuid"),
                                temp.optString("sectionClassName"),
                                sectionId,
                                temp.getString("schoolCode"))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        // Rethrowing sends the failure to the outer catch, so no request is built
                        // for this child.
                        throw e
                    }
                    val data = Data.Builder().putString("jsonRequest", rjs.toString()).build()
                    // TAG_WORK lets addToRequests observe this request's state by tag.
                    val request = OneTimeWorkRequest.Builder(UpdateClassKlapChild::class.java)
                        .setInputData(data)
                        .addTag(TAG_WORK)
                        .build()
                    addToRequests(request)
                } else {
                    // Add Child
                    //region: addChild Request
                    val childReq = RequestJsonCreator(mContext)
                        .createAddChildJson(temp.getString("firstName"),
                            null, "F", 4,
                            storageManager.getGradeId(gradeName), childDetail[0].familyId,
                            cityId, SchoolId, temp.getString("uuid"),
                            temp.optString("sectionClassName"),
                            "",
                            temp.optString("schoolCode"))
                    // The new child takes the familyId of the first stored child, so this path
                    // needs at least one local child; with none, the index error lands in the
                    // catch below. The add worker reads its input under the key addReq, not
                    // jsonRequest.
                    val addData = Data.Builder().putString("addReq", childReq.toString()).build()
                    val requestAdd = OneTimeWorkRequest.Builder(AddClassKlapChild::class.java)
                        .setInputData(addData)
                        .addTag(TAG_WORK)
                        .build()
                    addToRequests(requestAdd)
                    //endregion
                }
            } catch (e: Exception) {
                e.printStackTrace()
                hideProgress()
            }
        }

        init {
            this.cityName = cityName
            this.schoolName = schoolName
            this.temp = temp
            this.gradeName = gradeName
            this.isAdd = isAdd
            this.childId = childId
            this.familyId = familyId
            this.sectionId = sectionId
        }
    }

    /**
     * Per-child requests of the current refresh, in the order their GetCitySchoolID tasks
     * finished; addToRequests runs them one after another.
     */
    private val arrRequests = ArrayList<OneTimeWorkRequest>()
    /**
     * Tag shared by every per-child request across refreshes, which is why the observer filters by
     * the current batch's ids.
     */
    private val TAG_WORK: String = "work.requests"
    /**
     * Requests for local children the server no longer lists; they carry no tag and are not in
     * batchIds, so the observer does not wait on them.
     */
    private val deleteRequests = ArrayList<OneTimeWorkRequest>()
    /**
     * Upper-cased server uuids from the latest profile response.
     */
    private val uuidArray = ArrayList<String>()
    /**
     * Collects the per-child requests and, on the one that brings the count to totalProfile,
     * starts the batch. The deleteRequests group runs first as one step, then each per-child
     * request is chained with then, so each starts only after the work before it has succeeded.
     * For example, one delete request and updates U1 and U2 give deletes, then U1, then U2; with
     * no delete requests the chain begins at U1.
     */
    fun addToRequests(request: OneTimeWorkRequest) {
        arrRequests.add(request)
        if (arrRequests.size == totalProfile) {
            var continuation: WorkContinuation? = null
            if (deleteRequests.size != 0) {
                continuation = WorkManager.getInstance(mContext!!).beginWith(deleteRequests)
            }
            for (item in arrRequests) {
                if (continuation == null) {
                    continuation = WorkManager.getInstance(mContext!!)
                        .beginWith(item)
                } else continuation = continuation.then(item)
            }
            if (continuation != null) continuation.enqueue()
            // Ids of this batch only, used to ignore earlier batches' work that still carries the
            // same tag.
            val batchIds = arrRequests.map { it.id }
            val liveData = WorkManager.getInstance(mContext!!).getWorkInfosByTagLiveData(TAG_WORK)
            liveData
                .observe(this, object : Observer<List<WorkInfo>> {
                    // Runs on each state change of tagged work. Any FAILED request in the batch
                    // hides the progress but leaves the observer attached.
                    override fun onChanged(workInfos: List<WorkInfo>) {
                        // Re-sign in once every tagged request has succeeded
                        val batchInfos = workInfos.filter { it.id in batchIds }
                        val listSize = batchInfos.size
                        var totalSuccess = 0
                        for (i in batchInfos.indices) {
                            if (batchInfos[i].state == WorkInfo.State.SUCCEEDED) totalSuccess++ else if (batchInfos[i].state == WorkInfo.State.FAILED) {
                                hideProgress()
                            }
                        }
                        // Only when every request of the batch has succeeded is the observer
                        // removed, so the sign-in starts once per batch.
                        if (listSize > 0 && totalSuccess == listSize) {
                            liveData.removeObserver(this)
                            AsyncTaskExecutor.executeConcurrently(DoDummySignIn(mContext!!))

                        }
                    }
                })
        }
    }

    /**
     * Signs the parent in again with the stored mobile number to fetch fresh child details, saves
     * them and picks the current child. Its mContext parameter shadows the activity's field inside
     * this class.
     */
    inner class DoDummySignIn(var mContext: Context) : android.os.AsyncTask<Void?, Void?, Void?>() {
        override fun doInBackground(vararg voids: Void?): Void? {
            val storageMgr = StorageManager.getInstance(
                mContext
            )
            val loginJsonObject = RequestJsonCreator(mContext)
                .createLoginUser(storageManager.parentMobileNumber)
            val inputStream = WebServiceHandler.parentSignIn(
                mContext, loginJsonObject
            )
            // A null stream from the sign-in call skips every update; onPostExecute still resets
            // the batch and rebinds.
            if (null != inputStream) {
                var response: String = ""
                response = StringUtils.convertStreamToString(inputStream)
                try {
                    val jsonResponse = JSONObject(response)
                    if (WebServiceUtils.isSuccess(jsonResponse)) {
                        val data = jsonResponse
                            .getJSONObject("data")
                        val array = data.getJSONArray("ChildDetails")
                        // Saves the returned ChildDetails array, then reads the child list back
                        // from storage.
                        storageMgr.setCurrentChildrenDetails(array.toString())
                        val childDetails = CommonData.getChildDetail(
                            mContext
                        )
                        // With children present the first one becomes the current child; an empty
                        // list starts the parent logout task.
                        if (null != childDetails) {
                            if (childDetails.size != 0) {
                                storageManager.currentChildId = (childDetails[0].childId)
                            } else {
                                AsyncTaskExecutor.executeConcurrently(ParentLogoutAsync(mContext))
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            // Ends the batch: resetting totalProfile and arrRequests lets the next refresh count
            // from zero, then the list is redrawn from storage.
            totalProfile = 0
            arrRequests.clear()
            hideProgress()
            bindData()
        }

    }
}
