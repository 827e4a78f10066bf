/*
 * Lets the user link the current child to a school in one of two ways: pick a city and then a
 * school and submit, or type a six-box school code that is looked up on the server. City and
 * school picks come back through onActivityResult under request codes 600 and 601. They are held
 * in cityId and schoolId, which gate both the school picker and the subscribe button. Filling the
 * sixth box runs getSchoolCode and then getSections on an IO coroutine. A non-empty JSON array
 * reply opens SchoolCodeSubcription, while Subscribe posts through subscribeUser and closes the
 * screen on a "Success" reply.
 */
package com.evvalor.playablo.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.evvalor.playablo.ActivityInvoker
import com.evvalor.playablo.ApiCall
import com.evvalor.playablo.R
import com.evvalor.playablo.data.CommonData
import com.evvalor.playablo.tasks.GetSchoolDetailsTask
import com.cyterix.decider.base.BaseActivity
import com.cyterix.decider.base.Const
import com.cyterix.decider.base.config.StorageManager
import com.cyterix.decider.base.utils.AsyncTaskExecutor
import com.cyterix.playablo.webservice.RequestJsonCreator
import kotlinx.android.synthetic.main.activity_school_subscription.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

class SchoolSubscription : BaseActivity() {
    private lateinit var context:Context
    /**
     * -1 means no city has been picked yet; both the school picker and the subscribe button check
     * for it.
     */
    private var cityId: Int = -1
    private var schoolId: Int = -1
    /**
     * The last city accepted from the picker, compared against each new pick so that a school
     * chosen under an older city can be cleared.
     */
    private var currentcityId = -1
    private var childCity=""
    private var childSchool=""
    private var schoolCode=""
    private val client = OkHttpClient()
    /**
     * The body of the last successful section lookup. getSections writes it on the IO thread, and
     * getSectionDetails reads it after the coroutine resumes.
     */
    var res=""
    var childName = ""
    var city = ""
    var school = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_school_subscription)
        context=this
        val toolbarName = findViewById<TextView>(R.id.toolbarName)
        toolbarName.text = "SCHOOL SUBSCRIPTION"
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }
        tvChildCity.setOnClickListener(onCityClick)
        tvChildSchool.setOnClickListener(onSchoolClick)
        tvLinkUuid.setOnClickListener { startActivity(Intent(context, ChildUUIDActivity::class.java)); finish() }

        // Started concurrently with an empty argument array; onCreate does not wait for it to
        // finish.
        AsyncTaskExecutor.executeConcurrently(GetSchoolDetailsTask(context, null, 1,false),
           *arrayOfNulls<Void>(0)
        )

        val manager = StorageManager.getInstance(context)
        val childId = manager.currentChildId
        // If no detail exists for the current child id, childName stays "" and that empty name is
        // what gets submitted.
        val childDetail = CommonData.getChildDetail(context, childId)
        if (childDetail != null) {
            childName = childDetail.firstName

        }

        et_one.setParentView(parentView)
        // The first two boxes ask for capital letters and the last four for numbers.
        et_one.inputType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        et_two.setParentView(parentView)
        et_two.inputType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        et_three.setParentView(parentView)
        et_three.inputType = InputType.TYPE_CLASS_NUMBER
        et_four.setParentView(parentView)
        et_four.inputType = InputType.TYPE_CLASS_NUMBER
        et_five.setParentView(parentView)
        et_five.inputType = InputType.TYPE_CLASS_NUMBER
        et_six.setParentView(parentView)
        et_six.inputType = InputType.TYPE_CLASS_NUMBER

        // Only the sixth box is watched, so every change to it, including a deletion, re-runs
        // getSchoolCode. Edits to earlier boxes alone trigger no lookup.
        et_six.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                getSchoolCode()
            }
        })
        subscribe.setOnClickListener {
            // Until both a city and a school have been picked, tapping Subscribe does nothing.
            if (cityId != -1 && schoolId != -1) {
                city = tvChildCity.text.toString()
                school = tvChildSchool.text.toString()
                val token = storageManager.token
                getDetailsStatus(token, city, school, childName)
            }

        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home-> finish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private val onCityClick = View.OnClickListener {
        // -1 is passed as the city id, and 600 is the request code that onActivityResult treats as
        // a city pick.
        ActivityInvoker.launchCitySchoolList(this@SchoolSubscription, -1, 600, 1)
    }

    private val onSchoolClick = View.OnClickListener {
        // Does nothing until a city is chosen; otherwise it passes that city's id with request
        // code 601.
        if (cityId != -1) {
            ActivityInvoker.launchCitySchoolList(this@SchoolSubscription, cityId, 601, 1)
        }
    }

    /**
     * Checks the boxes in order, puts an error only on the first empty one, and stops there
     * without a lookup. For example, boxes "A","B","1","2","3","4" join into "AB1234".
     */
    fun getSchoolCode() {
        if (TextUtils.isEmpty(et_one.text.toString())) {
            et_one.error = "Enter a valid code"
        } else if (TextUtils.isEmpty(et_two.text.toString())) {
            et_two.error = "Enter a valid code"
        } else if (TextUtils.isEmpty(et_three.text.toString())) {
            et_three.error = "Enter a valid code"
        } else if (TextUtils.isEmpty(et_four.text.toString())) {
            et_four.error = "Enter a valid code"
        } else if (TextUtils.isEmpty(et_five.text.toString())) {
            et_five.error = "Enter a valid code"
        } else if (TextUtils.isEmpty(et_six.text.toString())) {
            et_six.error = "Enter a valid code"
        } else {
            val sb = StringBuilder()
            sb.append(et_one.text.toString().trim())
            sb.append(et_two.text.toString().trim())
            sb.append(et_three.text.toString().trim())
            sb.append(et_four.text.toString().trim())
            sb.append(et_five.text.toString().trim())
            sb.append(et_six.text.toString().trim())
            schoolCode = sb.toString()
            // Each part is trimmed, so boxes holding only spaces can still leave the code empty,
            // and this check stops the lookup in that case.
            if (!TextUtils.isEmpty(schoolCode)) {
                getSectionDetails()
            }
        }
    }
    private fun getDetailsStatus(token: String, cityName: String, schoolName: String, childName: String) {
        lifecycleScope.launch {
            // subscribeUser returns false after any exception or a reply other than "Success", and
            // then the screen stays open.
            if (subscribeUser(token,cityName,schoolName,childName)){
                showToast("Request sent to the Brightnote team.")
                finish()
            }

        }
    }
    private fun getSectionDetails() {
        lifecycleScope.launch {
            // Proceeds only on HTTP 200 with a non-empty body. An empty JSON array means the code
            // matched no sections.
            if (getSections()&&!TextUtils.isEmpty(res)) {
                if((JSONArray(res).length()!=0)) {
                    val intent = Intent(context, SchoolCodeSubcription::class.java)
                    intent.putExtra("sectionDetails", res)
                    intent.putExtra("schoolCode", schoolCode)
                    startActivity(intent)
                    finish()
                }else{
                    showToast("Enter a valid school code!")
                }
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

            // A cancelled pick leaves the current city and school untouched.
            if (resultCode == RESULT_OK) {
                // 600: a city was picked, 601: a school was picked
                if (requestCode == 600) {
                    cityId = data!!.getIntExtra("id", -1)
                    tvChildCity.text= data.getStringExtra("name")
                    childCity == data.getStringExtra("name")

                    // Re-picking city 5 while 5 is current keeps the school. Picking 7 instead
                    // clears the school text and resets schoolId to -1, which blocks Subscribe
                    // until a new school is chosen.
                    if (cityId != currentcityId) {
                        tvChildSchool.text=""
                        schoolId = -1
                    }
                    currentcityId = cityId
                } else if (requestCode == 601) {
                    schoolId = data!!.getIntExtra("id", -1)
                    tvChildSchool.text= data.getStringExtra("name")
                    childSchool == data.getStringExtra("name")

                }

            }
    }
    /**
     * Sends a GET with the stored token as a Bearer header on Dispatchers.IO. It returns true only
     * for HTTP 200, and only then replaces res. Any exception shows a toast on the caller's
     * context and returns false.
     */
    suspend fun getSections(): Boolean {
        var status = false
        try {
            withContext(Dispatchers.IO) {
                val request = Request.Builder()
                    .url(ApiCall.getSchoolCode(context, schoolCode))
                    .addHeader("Authorization", "Bearer " + storageManager.token)
                    .build()

                val response = client.newCall(request).execute()


                status = response.code() == 200
                if (status) {
                    res = response.body()!!.string()

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showToast("Something went wrong. Please try after some time");
        }

        return status
    }
    /**
     * Builds the request JSON through RequestJsonCreator and posts it with Const.TYPE as the media
     * type. The HTTP status is not checked; the result depends only on the "data" field of the
     * reply.
     */
    suspend fun subscribeUser(token:String,cityName:String,schoolName:String,childName:String): Boolean {
        var status = false
        try {
            withContext(Dispatchers.IO) {
                var json = RequestJsonCreator(context).createSendDetails(token,cityName,schoolName,childName)


                val requestBody: RequestBody =
                    RequestBody.create(Const.TYPE, json.toString());

                val request = Request.Builder()
                    .url(ApiCall.sendDetails(context))
                    .post(requestBody)
                    .build()

                val response = client.newCall(request).execute()
                // This local res shadows the field, so a subscribe reply never overwrites the
                // stored section data.
                val res = response.body()!!.string()
                val jsonobj=JSONObject(res)
                // Matches "Success" ignoring case. A body that is not JSON or lacks "data" throws,
                // and the catch below turns that into false.
                status = jsonobj.getString("data").equals("Success",true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showToast("Something went wrong. Please try after some time");
        }

        return status
    }

}
