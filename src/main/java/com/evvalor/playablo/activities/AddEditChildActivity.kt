/*
 * Screen that either adds a new child to a family or updates an existing one, depending on the
 * "isEdit" intent extra. onCreate copies intent extras and the stored child record into fields and
 * starts loading grades and school details. It then shows either grade chips or a section spinner
 * loaded from the server, depending on whether the child has a school code. Saving may first
 * subscribe and check a UUID in lifecycleScope coroutines, with OkHttp calls on the IO dispatcher.
 * It then builds request JSON and queues a WorkManager worker. A successful update runs a sign-in
 * step before finishing, while a successful add finishes straight away.
 */
package com.evvalor.playablo.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.evvalor.playablo.ActivityInvoker
import com.evvalor.playablo.ApiCall
import com.evvalor.playablo.R
import com.evvalor.playablo.data.ChildDetail
import com.evvalor.playablo.data.CommonData
import com.evvalor.playablo.tasks.GetSchoolDetailsTask
import com.evvalor.playablo.workmanager.AddChildWorker
import com.evvalor.playablo.workmanager.GetGradeWorker
import com.evvalor.playablo.workmanager.UpdateClassKlapChild
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.cyterix.decider.base.BaseActivity
import com.cyterix.decider.base.Const
import com.cyterix.decider.base.utils.AsyncTaskExecutor
import com.cyterix.playablo.webservice.RequestJsonCreator
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Its fields are shared mutable state. onCreate seeds them, the click handlers and
 * onActivityResult overwrite them, and the IO blocks of the request methods write response fields.
 * The main-thread coroutines read those fields after withContext has returned.
 */
class AddEditChildActivity : BaseActivity() {
    /**
     * Stored record of the child being edited, looked up by childId in edit mode. It stays null in
     * add mode, and the edit path dereferences it with !!, so a missing record throws there.
     */
    var childDetail: ChildDetail? = null
    /**
     * Copied from the "isEdit" extra. It picks the toolbar title and which fields are prefilled.
     * On save it also decides whether the update worker or the add worker is queued.
     */
    var isEdit = false
    /**
     * Grade id in the form the storage manager returns. Validation treats both -1 and 0 as no
     * grade chosen. setView highlights a chip only when this equals one of the thirteen ids it
     * looks up.
     */
    var gradeSelected = -1
    /**
     * Prefilled from the intent in edit mode and read again from the name field on every save
     * attempt, so the field text is what gets sent.
     */
    var childName = ""
    var childSchoolName = ""
    /**
     * Starts as the intent's UUID but is overwritten with the UUID field text on every button
     * press. A non-empty value sends the save through subscription and the existence check first.
     */
    var childUUID = ""
    /**
     * Part after the separator of the stored section name, e.g. "C" from "5-C" or "A" from "LKG
     * A". Only the edit branch of onCreate fills it, yet the add request is the one that sends it
     * as its section.
     */
    var sectionName =""

    private var childCity = ""
    private var childSchool = ""
    /**
     * Identifier of the child being edited. It is used to fetch childDetail and is passed as the
     * first argument of the edit request.
     */
    var childId = ""
    /**
     * Full stored section name of the child, e.g. "3-A". getSectionDetails preselects the spinner
     * entry whose text equals it exactly.
     */
    var grade = ""
    /**
     * School code from the intent. It is the key for the section-list request and is also sent
     * with the edit request.
     */
    var schoolCode = ""
    /**
     * Selected city id, -1 when none. While it is -1 the school picker refuses to open.
     */
    internal var cityId = -1
    /**
     * Selected school id, reset to -1 whenever a city different from the previous pick is chosen.
     */
    private var schoolId = -1
    /**
     * City id from the previous city pick, compared with each new pick to decide whether the
     * chosen school still applies. It starts at -1 even in edit mode.
     */
    private var currentcityId = -1
    /**
     * Family of the child. In edit mode it comes from the "familyId" extra, and in add mode from
     * the record at index 0. It is sent with both save requests and with the UUID existence check.
     */
    var familyId = -1

    /**
     * Grade label cut from the selected section name before its separator. It is normalised so
     * "Nursery" becomes "NUR" and then turned into a grade id.
     */
    var gradeNameSelectd = ""
    var cityName = ""
    /**
     * One OkHttp client shared by the subscription, section and UUID-check requests, so they reuse
     * its connection pool and settings.
     */
    val client = OkHttpClient()
    /**
     * Body of the last subscription response that came back with HTTP 200.
     */
    var subscribeResponse =""
    /**
     * Section id sent with the edit request. It starts from the intent and is replaced by the map
     * entry for the spinner selection when one exists.
     */
    var sectionId =""
    /**
     * Raw JSON array text from the last successful section request, parsed by getSectionDetails.
     */
    var sectionResponse = ""
    /**
     * Section name to section id, kept in a LinkedHashMap so the spinner lists sections in server
     * order. A repeated name keeps its first position but takes the later id.
     */
    var map: MutableMap<String, String> = LinkedHashMap()
    /**
     * Spinner index of the child's current section. It stays -1 until a section name equal to
     * grade is found.
     */
    var currentPos = -1
    /**
     * Text of the selected spinner item at save time. While it is empty, the grade comes from
     * gradeSelected rather than from a section.
     */
    var currentSectionName = ""

    /**
     * Order matters here. The layout must be set before any findViewById, and isEdit must be read
     * before the branch that prefills. In edit mode, grade must be taken from the record before
     * setView and getSectionDetails run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_edit_child)

        // The back arrow behaves exactly like the system back button.
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                onBackPressed()
            }
        })

        // The grade worker is queued before anything else, so its result can arrive while the rest
        // of the screen is being set up.
        getGrade_2()

        AsyncTaskExecutor.executeConcurrently(
            GetSchoolDetailsTask(
                mContext,
                null,
                1,
                false
            )
        )

        // Defaults to add mode when the extra is absent.
        isEdit = intent.getBooleanExtra("isEdit", false)
        // A city can always be picked, but the school listener opens its list only once a city id
        // is known.
        findViewById<TextView>(R.id.tvChildCity).setOnClickListener(onCityClick)

        findViewById<TextView>(R.id.tvChildSchool).setOnClickListener(onSchoolClick)

        // Edit mode prefills from the intent. Every key below must match what the launching screen
        // put in the intent, and absent int extras fall back to -1, the value used elsewhere for
        // nothing chosen.
        if (isEdit) {
            findViewById<TextView>(R.id.toolbarName).setText("Update Child")
            childName = intent.getStringExtra("childName")
            gradeSelected = intent.getIntExtra("childGrade", -1)
            cityName = intent.getStringExtra("cityName")
            childSchoolName = intent.getStringExtra("childSchool")
            childUUID = intent.getStringExtra("childUUID")
            childId = intent.getStringExtra("childId")
            schoolId = intent.getIntExtra("SchoolId", -1)
            familyId = intent.getIntExtra("familyId", -1)
            cityId = intent.getIntExtra("cityId", -1)
            schoolCode = intent.getStringExtra("schoolCode")
            sectionId = (intent.getStringExtra("sectionId"))


            // Fetched after childId has been copied, since it is the lookup key. The record's
            // section name and school code drive the grade and section UI below.
            childDetail = CommonData.getChildDetail(mContext, childId)

            // Without a record, grade keeps its empty initial value and no section name is derived
            // from it.
            if(childDetail!=null)
            grade = childDetail!!.sectionName

            // Section name split: a dash takes precedence, otherwise a space is used. For example,
            // "5-C" gives "C" and "LKG A" gives "A", while a name with neither, such as "UKG",
            // leaves sectionName empty.
            if(grade.contains("-"))
            {
                if(grade.split("-").size>1)
                {
                    sectionName = grade.split("-")[1]
                }
            }
            else
            {
                if(grade.split(" ").size>1)
                {
                    sectionName = grade.split(" ")[1]
                }
            }

            // Highlights the chip matching the gradeSelected value from the intent. It runs before
            // the chips' visibility is decided, so the highlight is ready if the chips are shown.
            setView()

            // A school code that is non-empty and not the literal text "null" means the child is
            // linked to a school. The grade chips are hidden, and the grade comes from the
            // server's section list instead. childDetail must be non-null here or !! throws.
            if (!TextUtils.isEmpty(childDetail!!.schoolCode) && !childDetail!!.schoolCode.equals("null")) {
                findViewById<TextView>(R.id.tv_grade).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tv_grade1).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tv_grade2).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tv_grade3).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tv_grade4).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tv_grade5).setVisibility(View.GONE)


                findViewById<TextView>(R.id.tv_nur).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tv_lkg).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tv_ukg).setVisibility(View.GONE)

                findViewById<TextView>(R.id.tv_grade6).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tv_grade7).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tv_grade8).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tv_grade9).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tv_grade10).setVisibility(View.GONE)
                // Fills and preselects the section spinner asynchronously. If the request fails,
                // the spinner is made invisible instead.
                getSectionDetails() //if school is there

            } else {
                // Without a school code, the spinner is INVISIBLE, which keeps its space, and all
                // thirteen chips are shown. addEditDetails checks this INVISIBLE state to decide
                // that a chip grade is required.
                findViewById<Spinner>(R.id.sp_sectionsName).setVisibility(View.INVISIBLE)
                findViewById<TextView>(R.id.tv_grade).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.tv_grade1).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.tv_grade2).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.tv_grade3).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.tv_grade4).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.tv_grade5).setVisibility(View.VISIBLE)

                findViewById<TextView>(R.id.tv_nur).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.tv_lkg).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.tv_ukg).setVisibility(View.VISIBLE)

                findViewById<TextView>(R.id.tv_grade6).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.tv_grade7).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.tv_grade8).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.tv_grade9).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.tv_grade10).setVisibility(View.VISIBLE)

            }

            // Empty extras leave the fields as they were inflated from the layout.
            if (!TextUtils.isEmpty(childName)) {
                findViewById<TextInputEditText>(R.id.tiEt_childName).setText(childName)
            }

            // The literal text "null" is treated like an empty value, so it is never shown as a
            // school name.
            if (!TextUtils.isEmpty(childSchoolName) && !(childSchoolName.equals("null"))) {
                findViewById<TextView>(R.id.tvChildSchool).setText(childSchoolName)
            }
            // A child that already has a UUID is locked. Name, city, school and section can no
            // longer be changed, only shown.
            if (!TextUtils.isEmpty(childUUID) && !(childUUID.equals("null"))) {
                findViewById<TextInputEditText>(R.id.tiet_uuid).setText(childUUID)
                findViewById<TextInputEditText>(R.id.tiEt_childName).setEnabled(false)
                findViewById<TextView>(R.id.tvChildCity).setEnabled(false)
                findViewById<TextView>(R.id.tvChildSchool).setEnabled(false)
                findViewById<Spinner>(R.id.sp_sectionsName).setEnabled(false)
            }

            // City text is shown under the same rule: not empty and not the literal "null".
            if (!TextUtils.isEmpty(cityName) && !(cityName.equals("null"))) {
                findViewById<TextView>(R.id.tvChildCity).setText(cityName)
            }

        } else {
            // Add mode always uses the grade chips. The section spinner stays hidden, so
            // sectionName and currentSectionName remain empty for the whole add flow.
            findViewById<TextView>(R.id.toolbarName).setText("Add Child")

            findViewById<TextView>(R.id.tv_grade).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.tv_grade1).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.tv_grade2).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.tv_grade3).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.tv_grade4).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.tv_grade5).setVisibility(View.VISIBLE)

            findViewById<TextView>(R.id.tv_nur).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.tv_lkg).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.tv_ukg).setVisibility(View.VISIBLE)

            findViewById<TextView>(R.id.tv_grade6).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.tv_grade7).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.tv_grade8).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.tv_grade9).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.tv_grade10).setVisibility(View.VISIBLE)

            findViewById<Spinner>(R.id.sp_sectionsName).setVisibility(View.INVISIBLE)

            // Uses the record at index 0 only to borrow its family id. This relies on CommonData
            // holding a record at that index.
            val childDetail1 = CommonData.getChildDetail(mContext, 0)
            familyId = childDetail1.familyId
        }

        // Save button handler. It throttles taps, then either verifies the typed UUID before
        // saving or saves directly.
        findViewById<Button>(R.id.btn_addEdit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                // The button is disabled at once so a second tap cannot start a parallel save. p0
                // is the clicked view and is dereferenced with !!.
                p0!!.isEnabled = false

                // A task holding the button is posted to run 1000 ms later. Handler() binds to the
                // looper of the thread running onClick, which is the main thread.
                Handler().postDelayed(AddEditChildActivityOnCreateEnableView(p0), 1000)

                // The UUID is read again and trimmed on each press, replacing the value taken from
                // the intent.
                childUUID = findViewById<TextInputEditText>(R.id.tiet_uuid).text.toString().trim()
                    .toString()

                // Any non-empty UUID text, including "null", goes through subscription, then the
                // existence check, then saving. Only an empty field saves directly. For example, "
                // 12 " is trimmed to "12" and checked, while "   " trims to empty and saves at
                // once.
                if (childUUID.equals("null", ignoreCase = true) || !TextUtils.isEmpty(childUUID)) {

                    callSubscribeUUID(
                        childUUID
                    )
                } else {
                    addEditDetails(isEdit)
                }

            }
        })


    }

    /**
     * Runs the subscription in lifecycleScope, so the coroutine is cancelled with the activity. On
     * success it checks childUUID, which the click handler set to the same text passed in as uuid.
     */
    fun callSubscribeUUID(uuid: String) {

        lifecycleScope.launch {
            if (subscribeUUID(uuid)) {
                callCheckUUID(childUUID)
            } else {
                // A non-200 answer or an exception marks the UUID field as invalid, and nothing is
                // saved.
                findViewById<TextInputLayout>(R.id.ti_uuid).error = "Enter Valid UUID"


            }

        }

    }

    /**
     * Second step of the UUID path. It asks the server whether the UUID is already taken and saves
     * only when the answer says otherwise.
     */
    fun callCheckUUID(uuid: String) {
        lifecycleScope.launch {
            var delChild = checkUUIDexists(uuid)
            // An empty body, which checkUUIDexists also returns after an exception, ends the save
            // with no further message beyond the toast already shown.
            if (TextUtils.isEmpty(delChild)) return@launch

            // The body must be a JSON object with a "data" field, otherwise the JSONObject
            // constructor or getString throws inside the coroutine.
            var obj = JSONObject(delChild)
            var student = obj.getString("data")

            // The match ignores case, so "uuid already exist" also blocks the save, and any other
            // "data" text lets it through.
            if (student.equals("UUID already Exist", true)) {
                showToast("UUID already exist")
            } else {
                addEditDetails(isEdit)
            }


        }
    }

    /**
     * Validates the form, builds request JSON and queues a one-time worker. isEdit picks between
     * the update worker, which takes its input under "jsonRequest", and the add worker, which
     * takes it under "addReq".
     */
    private fun addEditDetails(isEdit: Boolean) {
        if (isEdit) {
            childName =
                findViewById<TextInputEditText>(R.id.tiEt_childName).getText().toString()
            // Messages are checked in order: both missing gives the generic message, then a
            // missing name. For example, gradeSelected -1 with an empty name shows "Enter valid
            // data!", while gradeSelected 4 with an empty name shows "Enter child's name!".
            if (gradeSelected == -1 && TextUtils.isEmpty(childName)) {
                showToast("Enter valid data!")
            } else if (TextUtils.isEmpty(childName)) {
                showToast("Enter child's name!")
            } else {
                // Without a chip grade, the save goes on only when the section spinner is showing,
                // because the grade will then be derived from the chosen section.
                if (gradeSelected == -1 || gradeSelected == 0) {

                    if(findViewById<Spinner>(R.id.sp_sectionsName).visibility == View.INVISIBLE)
                    {
                        showToast("Select grade!")
                        return
                    }
                }
                // A selected item sets currentSectionName and looks up its id in map. A name
                // missing from map gives null, and toString turns that into the text "null".
                if (findViewById<Spinner>(R.id.sp_sectionsName).getSelectedItem() != null) {
                    currentSectionName =
                        findViewById<Spinner>(R.id.sp_sectionsName).getSelectedItem().toString()
                    sectionId = map.get(currentSectionName).toString()
                }
                // Both fields are read again right before the request is built, so it carries
                // exactly what is on screen at this moment.
                childUUID =
                    findViewById<TextInputEditText>(R.id.tiet_uuid).text.toString().toString()
                childName =
                    findViewById<TextInputEditText>(R.id.tiEt_childName).getText().toString()

                // The grade label is the part before the separator, trying a dash first and then a
                // space. For example, "3-A" gives "3" and "Nursery B" gives "Nursery", which is
                // normalised to "NUR" below. A name with no separator leaves gradeNameSelectd as
                // it was.
                if (!TextUtils.isEmpty(currentSectionName)) {


                    if(currentSectionName.contains("-"))
                    {
                        if(currentSectionName.split("-").size>1)
                        {
                            gradeNameSelectd = currentSectionName.split("-")[0]
                        }
                    }
                    else
                    {
                        if(currentSectionName.split(" ").size>1)
                        {
                            gradeNameSelectd = currentSectionName.split(" ")[0]
                        }
                    }


                    // a "Nursery" section maps to the "NUR" grade id
                    if (gradeNameSelectd.equals("Nursery") || gradeNameSelectd.equals("NUR")) {
                        gradeNameSelectd = "NUR"
                    }
                }

                // When a section is chosen, the id derived from its label replaces any chip grade.
                // For example, section "Nursery-B" leads to getGradeId("NUR"). This lookup uses
                // the one-argument form, unlike setView.
                if(!TextUtils.isEmpty(currentSectionName)) {
                    gradeSelected = storageManager!!.getGradeId(
                        gradeNameSelectd
                    )
                }

                // Builds the update body. The null, "F" and 4 arguments are the same for every
                // child, followed by the ids, UUID, section name, section id and school code
                // gathered above.
                var jsonObject = RequestJsonCreator(mContext)
                    .createEditChildJson(
                        childId,
                        childName,
                        null,
                        "F",
                        4,
                        gradeSelected,
                        familyId,
                        cityId,
                        schoolId,
                        childUUID, currentSectionName, sectionId, schoolCode
                    )

                // The JSON goes to the worker as a string under "jsonRequest", so the worker must
                // read that same key.
                val editChild = Data.Builder()
                    .putString("jsonRequest", jsonObject.toString()).build()

                // One-time request with no constraints set here, so WorkManager may start it as
                // soon as it is scheduled.
                val editChildWorker = OneTimeWorkRequest.Builder(
                    UpdateClassKlapChild::class.java
                ).setInputData(editChild).build()

                // WorkManager keeps and runs the request even if this activity goes away before it
                // finishes.
                WorkManager.getInstance(mContext).enqueue(editChildWorker)

                // observeForever keeps receiving updates without a lifecycle owner. FAILED is
                // ignored and leaves the screen open, while SUCCEEDED starts the sign-in step.
                WorkManager.getInstance(mContext).getWorkInfoByIdLiveData(editChildWorker.id)
                    .observeForever(object : Observer<WorkInfo?> {
                        override fun onChanged(workInfo: WorkInfo?) {

                            if (workInfo != null && workInfo.state == WorkInfo.State.FAILED) {

                            } else if (workInfo != null && workInfo.state == WorkInfo.State.SUCCEEDED) {

                                // Reached only after the update worker reports success. The screen
                                // closes when that sign-in returns true.
                                callDummySignIn()

                            }


                        }


                    })
            }

        } else {

            // Add mode reads name and UUID untrimmed. The UUID sent here is the raw field text,
            // while the click handler used a trimmed copy to choose the path.
            childName =
                findViewById<TextInputEditText>(R.id.tiEt_childName).text.toString()
            childUUID =
                findViewById<TextInputEditText>(R.id.tiet_uuid).getText().toString()

            // Unlike edit mode, there is no section fallback. A chip grade other than -1 or 0 is
            // required.
            if (gradeSelected == -1 && TextUtils.isEmpty(childName)) {
                showToast("Enter valid data!")
            } else if (TextUtils.isEmpty(childName)) {
                showToast("Enter child's name!")
            }
            else if (gradeSelected == -1 || gradeSelected == 0) {
                showToast("Select grade!")

            } else {

                // api call on background
                var jsonObject = RequestJsonCreator(mContext)
                    .createAddChildJson(
                        childName,
                        null,
                        "F",
                        4,
                        gradeSelected,
                        familyId,
                        cityId,
                        schoolId,
                        childUUID, sectionName, "",""
                    )

                // The add body carries sectionName, which only edit mode fills, so it is empty
                // here, plus two empty strings in place of section id and school code. The JSON
                // reaches the worker under "addReq".
                val addChild = Data.Builder()
                    .putString("addReq", jsonObject.toString()).build()

                val addChildWorker = OneTimeWorkRequest.Builder(
                    AddChildWorker::class.java
                ).setInputData(addChild).build()

                // Queued like the update, but success here closes the screen directly, with no
                // sign-in step.
                WorkManager.getInstance(mContext).enqueue(addChildWorker)

                // Same observeForever pattern: a failed add leaves the form open for another
                // attempt.
                WorkManager.getInstance(mContext).getWorkInfoByIdLiveData(addChildWorker.id)
                    .observeForever(object : Observer<WorkInfo?> {
                        override fun onChanged(workInfo: WorkInfo?) {

                            if (workInfo != null && workInfo.state == WorkInfo.State.FAILED) {

                            } else if (workInfo != null && workInfo.state == WorkInfo.State.SUCCEEDED) {

                                finish()

                            }


                        }
                    })

            }
        }

    }

    /**
     * Requests the section list for schoolCode and stores each section's name and id in map. It
     * then fills the spinner with the names in response order and preselects the child's current
     * section.
     */
    private fun getSectionDetails() {
        lifecycleScope.launch {
            // getSections returns only after its IO block, so sectionResponse is filled before it
            // is parsed here on the main thread.
            if (getSections()) {

                // Expects an array of objects, each with "sectionName" and "sectionId". A missing
                // key or a non-array body throws inside the coroutine.
                var array = JSONArray(sectionResponse)
                for (i in 0 until array.length()) {
                    var key = array.getJSONObject(i)
                    val sectionNAme = key.getString("sectionName")
                    val sectionId =  key.getString("sectionId")


                    // map is not cleared first, so entries accumulate across calls. A name that
                    // appears twice still has only one spinner entry.
                    map.put(sectionNAme,sectionId)
                }
                    // Keys come out in insertion order because map is a LinkedHashMap, so spinner
                    // positions line up with the server's order.
                    val section = map.keys.toTypedArray()

                // Finds the index whose text equals grade, the child's stored section name. For
                // example, keys ["3-A", "3-B"] with grade "3-B" give currentPos 1. Keys are
                // unique, so at most one index matches.
                for(i in 0..section.size-1)
                {
                    if(!TextUtils.isEmpty(grade) && !grade.equals("null") && section[i].equals(grade))
                        currentPos = i
                }


                // Uses the platform's simple spinner row. The adapter holds the key array made
                // above, so later changes to map do not reach it.
                var adapter: ArrayAdapter<String> = ArrayAdapter(
                    mContext, android.R.layout.simple_spinner_item, section

                );

                findViewById<Spinner>(R.id.sp_sectionsName).setAdapter(adapter)

                // currentPos is still -1 when no section name equals grade.
                findViewById<Spinner>(R.id.sp_sectionsName).setSelection(currentPos)

            } else {
            // With the spinner INVISIBLE, addEditDetails treats the form as chip-based and
            // requires a gradeSelected other than -1 or 0.
            findViewById<Spinner>(R.id.sp_sectionsName).setVisibility(View.INVISIBLE)
            }
        }

    }

    /**
     * Queues the grade worker once per onCreate and hands each status change to a closure object
     * that holds this activity.
     */
    fun getGrade_2() {

        val getGradeWorker = OneTimeWorkRequest.from(
            GetGradeWorker::class.java
        )

        WorkManager.getInstance(mContext).enqueue(getGradeWorker)

        // Observed with observeForever, so updates keep reaching the closure whatever the
        // activity's lifecycle state.
        WorkManager.getInstance(mContext).getWorkInfoByIdLiveData(getGradeWorker.id)
            .observeForever(AddEditChildActivityGetGradeClosure(this))

    }


    /**
     * Opens the city list with id -1 and request code 600. The picked city comes back through
     * onActivityResult.
     */
    private val onCityClick: View.OnClickListener = View.OnClickListener {
        ActivityInvoker.launchCitySchoolList(
            this@AddEditChildActivity, -1,
            600, 1
        )
    }

    /**
     * Tapping school does nothing until a city id is known. The list then opens for cityId with
     * request code 601.
     */
    private val onSchoolClick: View.OnClickListener = View.OnClickListener {
        if (cityId != -1) {
            ActivityInvoker.launchCitySchoolList(
                this@AddEditChildActivity, cityId,
                601, 1
            )
        }
    }

    /**
     * Highlights the chip whose grade id equals gradeSelected. Each branch asks the storage
     * manager for one label's id, passing 4 as the second argument. The first equal id gets the
     * selected background and white text, and the other twelve chips get the plain background and
     * grey text. Labels are tried in order "1" to "10", then "NUR", "LKG" and "UKG". If none
     * match, no chip is touched.
     */
    internal fun setView() {
        // Grade "1" is the first label compared, so a match here needs only one id lookup.
        if (gradeSelected == storageManager!!.getGradeId("1", 4)) {


            // The selected drawable goes on tv_grade1 and every other chip is reset. A chip
            // highlighted by an earlier call therefore loses its highlight.
            findViewById<TextView>(R.id.tv_grade1).setBackgroundResource(R.drawable.selected_grade_bkg)

            findViewById<TextView>(R.id.tv_grade2).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade3).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade4).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade5).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_nur).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_lkg).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_ukg).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_grade6).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade7).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade8).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade9).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade10).setBackgroundResource(R.drawable.grade_bkg)


            // Text colours follow the backgrounds: white on the selected chip and grey on the
            // rest. mContext.let only passes the context into getColor.
            findViewById<TextView>(R.id.tv_grade1).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.white
                )
            })
            findViewById<TextView>(R.id.tv_grade2).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade3).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade4).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade5).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_grade6).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade7).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade8).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade9).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade10).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_nur).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_lkg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_ukg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

        }

        else if (gradeSelected == storageManager!!.getGradeId("2", 4)) {

            // Grade "2" is reached after the id for "1" did not match. tv_grade2 is the selected
            // chip, and all twelve others are reset.
            findViewById<TextView>(R.id.tv_grade1).setBackgroundResource(
                R.drawable.grade_bkg
            )
            findViewById<TextView>(R.id.tv_grade2).setBackgroundResource(R.drawable.selected_grade_bkg)
            findViewById<TextView>(R.id.tv_grade3).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade4).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade5).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_nur).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_lkg).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_ukg).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_grade6).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade7).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade8).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade9).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade10).setBackgroundResource(R.drawable.grade_bkg)

            // In this branch each of the thirteen chips gets exactly one colour, white for
            // tv_grade2 and grey for the rest, whatever order the lines appear in.
            findViewById<TextView>(R.id.tv_grade2).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.white
                )
            })
            findViewById<TextView>(R.id.tv_grade1).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade3).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade4).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade5).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_grade6).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade7).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade8).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade9).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade10).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_nur).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_lkg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_ukg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })


        } else if (gradeSelected == storageManager!!.getGradeId("3", 4)) {

            // Grade "3" is reached after two lookups failed. tv_grade3 takes the selected
            // background.
            findViewById<TextView>(R.id.tv_grade1).setBackgroundResource(
                R.drawable.grade_bkg
            )
            findViewById<TextView>(R.id.tv_grade2).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade3).setBackgroundResource(R.drawable.selected_grade_bkg)
            findViewById<TextView>(R.id.tv_grade4).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade5).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_nur).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_lkg).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_ukg).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_grade6).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade7).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade8).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade9).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade10).setBackgroundResource(R.drawable.grade_bkg)

            // White text for tv_grade3. The twelve grey settings that follow cover every other
            // chip exactly once.
            findViewById<TextView>(R.id.tv_grade3).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.white
                )
            })
            findViewById<TextView>(R.id.tv_grade2).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade1).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade4).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade5).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_grade6).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade7).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade8).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade9).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade10).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_nur).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_lkg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_ukg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

        } else if (gradeSelected == storageManager!!.getGradeId("4", 4)) {

            // Grade "4" is the fourth getGradeId call, made only when the first three ids differ
            // from gradeSelected.
            findViewById<TextView>(R.id.tv_grade1).setBackgroundResource(
                R.drawable.grade_bkg
            )
            findViewById<TextView>(R.id.tv_grade2).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade3).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade4).setBackgroundResource(R.drawable.selected_grade_bkg)
            findViewById<TextView>(R.id.tv_grade5).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_nur).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_lkg).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_ukg).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_grade6).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade7).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade8).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade9).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade10).setBackgroundResource(R.drawable.grade_bkg)

            // White for tv_grade4. tv_grade1 to tv_grade3 and the rest turn grey, so the highlight
            // stays consistent with the backgrounds set just above.
            findViewById<TextView>(R.id.tv_grade4).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.white
                )
            })
            findViewById<TextView>(R.id.tv_grade2).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade3).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade1).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade5).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_grade6).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade7).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade8).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade9).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade10).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_nur).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_lkg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_ukg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

        } else if (gradeSelected == storageManager!!.getGradeId("5", 4)) {

            // Grade "5": tv_grade5 gets the selected background, and the earlier grade chips are
            // reset with the others.
            findViewById<TextView>(R.id.tv_grade1).setBackgroundResource(
                R.drawable.grade_bkg
            )
            findViewById<TextView>(R.id.tv_grade2).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade3).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade4).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade5).setBackgroundResource(R.drawable.selected_grade_bkg)

            findViewById<TextView>(R.id.tv_nur).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_lkg).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_ukg).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_grade6).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade7).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade8).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade9).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade10).setBackgroundResource(R.drawable.grade_bkg)

            // White text for tv_grade5 and grey for the other twelve chips, each set once.
            findViewById<TextView>(R.id.tv_grade5).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.white
                )
            })
            findViewById<TextView>(R.id.tv_grade2).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade3).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade4).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade1).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_grade6).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade7).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade8).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade9).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade10).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_nur).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_lkg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_ukg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
        } else if (gradeSelected == storageManager!!.getGradeId("6", 4)) {

            // Grade "6": tv_grade6 sits in the second row of number chips and gets the selected
            // drawable here.
            findViewById<TextView>(R.id.tv_grade1).setBackgroundResource(
                R.drawable.grade_bkg
            )
            findViewById<TextView>(R.id.tv_grade2).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade3).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade4).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade5).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_nur).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_lkg).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_ukg).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_grade6).setBackgroundResource(R.drawable.selected_grade_bkg)
            findViewById<TextView>(R.id.tv_grade7).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade8).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade9).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade10).setBackgroundResource(R.drawable.grade_bkg)

            // White for tv_grade6. Unlike the earlier branches, tv_grade5 appears among the grey
            // lines further down, but every chip is still set exactly once.
            findViewById<TextView>(R.id.tv_grade6).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.white
                )
            })
            findViewById<TextView>(R.id.tv_grade2).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade3).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade4).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade1).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_grade5).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade7).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade8).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade9).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade10).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_nur).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_lkg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_ukg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

        } else if (gradeSelected == storageManager!!.getGradeId("7", 4)) {

            // Grade "7" is reached after six lookups failed. tv_grade7 is selected and the other
            // twelve chips are reset.
            findViewById<TextView>(R.id.tv_grade1).setBackgroundResource(
                R.drawable.grade_bkg
            )
            findViewById<TextView>(R.id.tv_grade2).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade3).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade4).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade5).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_nur).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_lkg).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_ukg).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_grade6).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade7).setBackgroundResource(R.drawable.selected_grade_bkg)
            findViewById<TextView>(R.id.tv_grade8).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade9).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade10).setBackgroundResource(R.drawable.grade_bkg)

            // White for tv_grade7. tv_grade6 is turned grey in this branch so that a previous
            // grade-6 highlight is cleared.
            findViewById<TextView>(R.id.tv_grade7).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.white
                )
            })
            findViewById<TextView>(R.id.tv_grade2).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade3).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade4).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade1).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_grade5).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade6).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade8).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade9).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade10).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_nur).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_lkg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_ukg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

        } else if (gradeSelected == storageManager!!.getGradeId("8", 4)) {

            // Grade "8": getGradeId is called for labels "1" to "8" before reaching this block,
            // each returning an id that is compared with gradeSelected.
            findViewById<TextView>(R.id.tv_grade1).setBackgroundResource(
                R.drawable.grade_bkg
            )
            findViewById<TextView>(R.id.tv_grade2).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade3).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade4).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade5).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_nur).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_lkg).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_ukg).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_grade6).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade7).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade8).setBackgroundResource(R.drawable.selected_grade_bkg)
            findViewById<TextView>(R.id.tv_grade9).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade10).setBackgroundResource(R.drawable.grade_bkg)

            // White for tv_grade8. tv_grade7 and tv_grade6 are both among the grey lines.
            findViewById<TextView>(R.id.tv_grade8).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.white
                )
            })
            findViewById<TextView>(R.id.tv_grade2).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade3).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade4).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade1).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_grade5).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade7).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade6).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade9).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade10).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_nur).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_lkg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_ukg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

        } else if (gradeSelected == storageManager!!.getGradeId("9", 4)) {


            // Grade "9": tv_grade9 takes the selected background and the other twelve chips the
            // plain one.
            findViewById<TextView>(R.id.tv_grade1).setBackgroundResource(
                R.drawable.grade_bkg
            )
            findViewById<TextView>(R.id.tv_grade2).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade3).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade4).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade5).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_nur).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_lkg).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_ukg).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_grade6).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade7).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade8).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade9).setBackgroundResource(R.drawable.selected_grade_bkg)
            findViewById<TextView>(R.id.tv_grade10).setBackgroundResource(R.drawable.grade_bkg)

            // White for tv_grade9. The grey lines include tv_grade6 near the end of the number
            // chips, so all twelve others are covered.
            findViewById<TextView>(R.id.tv_grade9).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.white
                )
            })
            findViewById<TextView>(R.id.tv_grade2).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade3).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade4).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade1).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_grade5).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade7).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade8).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade6).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade10).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_nur).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_lkg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_ukg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

        } else if (gradeSelected == storageManager!!.getGradeId("10", 4)) {

            // Grade "10" is the last numeric label. A match here needs ten getGradeId calls, since
            // every branch calls it again.
            findViewById<TextView>(R.id.tv_grade1).setBackgroundResource(
                R.drawable.grade_bkg
            )
            findViewById<TextView>(R.id.tv_grade2).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade3).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade4).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade5).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_nur).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_lkg).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_ukg).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_grade6).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade7).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade8).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade9).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade10).setBackgroundResource(R.drawable.selected_grade_bkg)

            // White for tv_grade10 and grey for the twelve others, each chip set once.
            findViewById<TextView>(R.id.tv_grade10).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.white
                )
            })
            findViewById<TextView>(R.id.tv_grade2).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade3).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade4).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade1).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_grade5).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade7).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade8).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade9).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade6).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_nur).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_lkg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_ukg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

        } else if (gradeSelected == storageManager!!.getGradeId("NUR", 4)) {

            // Label "NUR" comes after all numbers. It is the same label addEditDetails produces
            // from a "Nursery" section, and tv_nur becomes the selected chip.
            findViewById<TextView>(R.id.tv_grade1).setBackgroundResource(
                R.drawable.grade_bkg
            )
            findViewById<TextView>(R.id.tv_grade2).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade3).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade4).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade5).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_nur).setBackgroundResource(R.drawable.selected_grade_bkg)
            findViewById<TextView>(R.id.tv_lkg).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_ukg).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_grade6).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade7).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade8).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade9).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade10).setBackgroundResource(R.drawable.grade_bkg)

            // White for tv_nur. tv_lkg and tv_ukg turn grey together with all the number chips.
            findViewById<TextView>(R.id.tv_nur).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.white
                )
            })
            findViewById<TextView>(R.id.tv_grade2).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade3).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade4).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade1).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_grade5).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade7).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade8).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade9).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade10).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_grade6).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_lkg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_ukg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
        } else if (gradeSelected == storageManager!!.getGradeId("LKG", 4)) {

            // Label "LKG" is reached after eleven failed lookups. tv_lkg gets the selected
            // background.
            findViewById<TextView>(R.id.tv_grade1).setBackgroundResource(
                R.drawable.grade_bkg
            )
            findViewById<TextView>(R.id.tv_grade2).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade3).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade4).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade5).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_nur).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_lkg).setBackgroundResource(R.drawable.selected_grade_bkg)
            findViewById<TextView>(R.id.tv_ukg).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_grade6).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade7).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade8).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade9).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade10).setBackgroundResource(R.drawable.grade_bkg)

            // White for tv_lkg. tv_nur is among the grey lines here, since it is no longer the
            // selected chip.
            findViewById<TextView>(R.id.tv_lkg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.white
                )
            })
            findViewById<TextView>(R.id.tv_grade2).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade3).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade4).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade1).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_grade5).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade7).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade8).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade9).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade10).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_grade6).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_nur).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_ukg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
        } else if (gradeSelected == storageManager!!.getGradeId("UKG", 4)) {

            // Label "UKG" is the last chance to match. If its id also differs, setView returns
            // without changing any chip.
            findViewById<TextView>(R.id.tv_grade1).setBackgroundResource(
                R.drawable.grade_bkg
            )
            findViewById<TextView>(R.id.tv_grade2).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade3).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade4).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade5).setBackgroundResource(R.drawable.grade_bkg)

            findViewById<TextView>(R.id.tv_nur).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_lkg).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_ukg).setBackgroundResource(R.drawable.selected_grade_bkg)

            findViewById<TextView>(R.id.tv_grade6).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade7).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade8).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade9).setBackgroundResource(R.drawable.grade_bkg)
            findViewById<TextView>(R.id.tv_grade10).setBackgroundResource(R.drawable.grade_bkg)

            // White for tv_ukg and grey for the other twelve chips, which clears any earlier
            // highlight.
            findViewById<TextView>(R.id.tv_ukg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.white
                )
            })
            findViewById<TextView>(R.id.tv_grade2).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade3).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade4).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade1).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_grade5).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade7).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade8).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade9).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_grade10).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })

            findViewById<TextView>(R.id.tv_grade6).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_nur).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
            findViewById<TextView>(R.id.tv_lkg).setTextColor(mContext.let {
                ContextCompat.getColor(
                    it,
                    R.color.grey
                )
            })
        }
    }


    /**
     * Only RESULT_OK answers are used, and they must carry an Intent or !! throws. Code 600 is the
     * city list and 601 the school list, and both return "id" and "name" extras.
     */
    override fun onActivityResult(reqCode: Int, resCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resCode, data)
        if (resCode == Activity.RESULT_OK) {
            if (reqCode == 600) {
                // A missing "id" extra gives -1, which leaves the school picker closed.
                cityId = data!!.getIntExtra("id", -1)
                findViewById<TextView>(R.id.tvChildCity).setText(data!!.getStringExtra("name"))

                childCity == data!!.getStringExtra("name")
                // A city different from the previous pick clears the school. For example, with
                // currentcityId 7, picking 9 clears it while picking 7 again keeps it. Because
                // currentcityId starts at -1, the first pick in edit mode clears the prefilled
                // school even for the same city.
                if (cityId != currentcityId) {
                    findViewById<TextView>(R.id.tvChildSchool).setText("")
                    schoolId = -1
                }

                // Remembered so that the next city pick can be compared against it.
                currentcityId = cityId

            } else if (reqCode == 601) {
                // A missing "id" extra gives -1, the same value as no school chosen.
                schoolId = data!!.getIntExtra("id", -1)
                findViewById<TextView>(R.id.tvChildSchool).setText(data!!.getStringExtra("name"))

                childSchool == data!!.getStringExtra("name")

            }
        }
    }

    /**
     * Sends the UUID as form field "studentUuid" in a PUT to the subscription URL, with the stored
     * token as a Bearer header. It returns true only for HTTP 200.
     */
    suspend fun subscribeUUID(uuid:String): Boolean {
        var response = false


        try {
            // The network call runs on the IO dispatcher. When the block ends, execution returns
            // to the caller's dispatcher, which is the main thread for lifecycleScope.
            withContext(Dispatchers.IO) {

                val body = FormBody.Builder()
                    .add("studentUuid",uuid)
                    .build()

                val request = Request.Builder()
                    .url(ApiCall.getSubscription(mContext))
                    .put(body)
                    .addHeader("Authorization", "Bearer " + storageManager.getToken())
                    .build()

                // execute blocks this IO thread until the response arrives or an exception is
                // thrown.
                val code = client!!.newCall(request).execute()
                response = code.code() == 200
                if (response) {
                    // The body is read only on 200. string() reads the whole body into memory.
                    subscribeResponse = code.body()!!.string()
                }
            }
        } catch (e: Exception) {
            // Any exception, including a network failure or cancellation, is caught after
            // withContext has switched back. The toast is therefore shown from the caller's
            // context, and the method returns false.
            showToast("Something went wrong. Please try after some time")
        }
        return response
    }

    /**
     * GET to the school-code URL for schoolCode with the Bearer token. On 200 the body is kept in
     * sectionResponse for getSectionDetails to parse, and the Boolean says whether that happened.
     */
    internal suspend fun getSections(): Boolean {
        var response = false
        try {
            withContext(Dispatchers.IO) {

                val request = Request.Builder()
                    .url(
                        ApiCall.getSchoolCode(
                            mContext, schoolCode
                        )
                    )
                    .addHeader("Authorization", "Bearer " + storageManager.getToken())
                    .build()

                val code = client!!.newCall(request).execute()
                // Any status other than 200 leaves sectionResponse unchanged and returns false.
                response = code.code() == 200
                if (response) {
                    sectionResponse = code.body()!!.string()
                }
            }

        } catch (e: Exception) {
            // Same handling as the subscription: toast on the caller's dispatcher, then false.
            showToast("Something went wrong. Please try after some time")
        }
        return response
    }

    /**
     * Runs after a successful update. The screen closes only if the sign-in reports true;
     * otherwise it stays open.
     */
    fun callDummySignIn() {

        lifecycleScope.launch {
            if (DoDummySignIn(mContext)) {
                finish()
            } else {
                Log.d("","")
            }
        }

    }


    /**
     * Runs the sign-in closure on the IO dispatcher, passing it the context and an AtomicReference
     * it may write. The result is true only when the reference ends up holding true.
     */
    suspend fun DoDummySignIn(mContext: Context): Boolean {
        // Starts at false, so a closure that never sets it, or sets null, yields false. The
        // AtomicReference is a holder the closure can write from the IO thread.
        val loginStatus = AtomicReference<Boolean?>(false)
        try {
            // The closure object is the block withContext runs. Its return value is discarded, and
            // only what it stores in loginStatus counts.
            withContext(Dispatchers.IO, AddEditChildActivityDoDummySignInClosure(mContext, loginStatus))
        } catch (e: Exception) {
            e.printStackTrace()
            showToast("Something went wrong. Please try after some time")
            // Any exception forces the result to false, even if the closure had already stored
            // true.
            loginStatus.set(false)
        }
        return loginStatus.get() == true
    }

    /**
     * POSTs JSON built from the UUID and familyId to the UUID-check URL and returns the raw body
     * whatever the HTTP status. No Authorization header is added, unlike the other two requests.
     */
    suspend fun checkUUIDexists(uuid:String): String {
        var response = ""

        try {
            withContext(Dispatchers.IO) {

                // The request JSON carries both the UUID and this activity's familyId, so familyId
                // must be set before a save reaches this call.
                var requestJson = RequestJsonCreator(mContext)
                    .createcheckUUIDexist(uuid,familyId)

                // The JSON text is sent with the media type held in Const.TYPE.
                val requestBody = RequestBody.create(Const.TYPE, requestJson.toString())

                val request = Request.Builder()
                    .url(
                        ApiCall.checkUUIDExists(
                            mContext
                        )
                    )
                    .post(requestBody)
                    .build()

                // The body string is returned even for error statuses, so callCheckUUID must cope
                // with whatever text the server sends back.
                response = client.newCall(request)
                    .execute().body()!!.string()
            }
        } catch (e: Exception) {
            // On failure the stack trace is printed and a toast is shown. The empty string
            // returned makes callCheckUUID stop without saving.
            e.printStackTrace()

            showToast("Something went wrong. Please try after some time")
        }
        return response
    }
}
