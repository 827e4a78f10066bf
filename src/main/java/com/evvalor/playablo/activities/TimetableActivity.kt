/*
 * Shows a child's weekly timetable as one tab per day above a list of that day's entries. onCreate
 * loads the current child, attaches the RecyclerView to the shared arrData list, registers a tab
 * listener and starts the fetch. getTimeTable runs on the IO dispatcher and requests the child's
 * timetable, or the section's when the child id is unusable. It fills mapDays and arrDays from the
 * JSON, and callTimetableApi then adds the tabs in response order, selects the current day and
 * copies its items into arrData. Every day switch refills arrData in place and notifies the
 * adapter, which keeps holding that same list.
 */
package com.evvalor.playablo.activities

import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvalor.playablo.ApiCall
import com.evvalor.playablo.R
import com.evvalor.playablo.adapter.AdapterTimeTable
import com.evvalor.playablo.data.ChildDetail
import com.evvalor.playablo.data.CommonData
import com.evvalor.playablo.data.TimeTableItems
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cyterix.decider.base.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONObject

class TimetableActivity : BaseActivity() {

    private val client = OkHttpClient()
    private var res = ""
    /**
     * Keyed by the dayOfWeek string, which is also the tab label, so tab lookups depend on the two
     * matching exactly.
     */
    val mapDays = HashMap<String, ArrayList<TimeTableItems>>()
    /**
     * If several entries are flagged currentDay, the last one wins; with none flagged, defaultPos
     * stays 0 and the first tab is shown.
     */
    var defaultDay = "MONDAY"
    var defaultPos = 0

    var arrData = ArrayList<TimeTableItems>()
    /**
     * Days are kept in response order, so index i here is also the position of that day's tab.
     */
    var arrDays = ArrayList<String>()
    var mAdapter: AdapterTimeTable? = null
    var childDetail: ChildDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_table)

        childDetail = CommonData.getChildDetail(mContext, storageManager.currentChildId)

        findViewById<TextView>(R.id.toolbarName).text = "Time-Table"

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }

        val layoutManager=LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.rv_timetable).layoutManager = layoutManager
        if (mAdapter == null) {
            mAdapter = AdapterTimeTable(mContext, arrData)
            findViewById<RecyclerView>(R.id.rv_timetable).adapter = mAdapter
        }

        findViewById<TabLayout>(R.id.tabs)
            .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    arrData.clear()
                    // A tab whose text is not a key in mapDays throws here because of the non-null
                    // assertion.
                    arrData.addAll(mapDays[tab!!.text.toString()]!!)
                    mAdapter!!.notifyDataSetChanged()
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {

                }

                override fun onTabReselected(tab: TabLayout.Tab?) {

                }
            })

        callTimetableApi()


    }

    private fun callTimetableApi() {
        lifecycleScope.launch {
            // Tabs are built only when the request returned 200 and at least one day was parsed;
            // otherwise the list stays empty.
            if (getTimeTable() && mapDays.size != 0) {
                for (s in arrDays) {
                    findViewById<TabLayout>(R.id.tabs).addTab(
                        findViewById<TabLayout>(R.id.tabs).newTab().setText(s)
                    )
                }
                findViewById<TabLayout>(R.id.tabs).getTabAt(defaultPos)!!.select()
                // This repeats the listener's work. It is needed because TabLayout auto-selects
                // the first tab it adds, so select() on position 0 only fires onTabReselected,
                // which does nothing.
                arrData.clear()
                mapDays[arrDays[defaultPos]]?.let { arrData.addAll(it) }
                mAdapter!!.notifyDataSetChanged()
            }
        }

    }

    private suspend fun getTimeTable(): Boolean {
        var gotData = false
        withContext(Dispatchers.IO) {
            try {
                gotData = false

                // The child's own timetable is preferred; the section timetable is the fallback
                var urlApi: Request? = null
                val uuidStr = childDetail!!.uuid
                val sectionUuidStr = childDetail!!.sectionId

                // A literal "null" string is treated the same as an empty id.
                urlApi = if (TextUtils.isEmpty(uuidStr) || uuidStr.equals("null", ignoreCase = true)) {
                    if (!TextUtils.isEmpty(sectionUuidStr) && !sectionUuidStr.equals("null", ignoreCase = true)) {
                        Request.Builder()
                            .url(ApiCall.getTimeTableSection(mContext,childDetail!!.sectionId.toString()))
                            .addHeader("Authorization", "Bearer " + storageManager.token)
                            .build()
                    } else {
                        // With no usable child id or section id, no request is built. The
                        // assertion at the call then throws into the catch block, which shows the
                        // toast and returns false.
                        null
                    }
                } else {
                    Request.Builder()
                        .url((ApiCall.getTimeTableChild(mContext,childDetail!!.uuid)))
                        .addHeader("Authorization", "Bearer " + storageManager.token)
                        .build()
                }

                val response: Response = client.newCall(urlApi!!).execute()
                // A 200 response with an empty timeTableResponses array still returns true, which
                // is why the caller also checks mapDays.
                gotData = response.code() == 200
                if (gotData) {
                    val body: ResponseBody = response.body()!!
                    res = body.string()

                    val json = JSONObject(res)
                    val jArr = json.getJSONArray("timeTableResponses")

                    if (jArr.length() != 0) {
                        for (i in 0 until jArr.length()) {
                            val iObj = jArr.getJSONObject(i)
                            val isDefault = iObj.getBoolean("currentDay")
                            val dayName = iObj.getString("dayOfWeek")
                            if (isDefault) {
                                defaultDay = dayName
                                defaultPos = i
                            }
                            val subArr = iObj.getJSONArray("timeTableItems")
                            // The TypeToken keeps the generic element type, so Gson builds
                            // TimeTableItems objects rather than maps.
                            val type = object : TypeToken<List<TimeTableItems?>?>() {}.type
                            val list: List<TimeTableItems> = Gson().fromJson(subArr.toString(), type)
                            mapDays[dayName] = ArrayList(list)
                            // Starting from an empty arrDays, add(i, …) appends: for three days, i
                            // = 0, 1 and 2 land at the end each time.
                            arrDays.add(i, dayName)
                        }
                    }
                }


            } catch (e: Exception) {
                e.printStackTrace()
                showToast("Something went wrong. Please try after some time")
            }
        }
        return gotData
    }

    /**
     * The toolbar home button closes the screen instead of navigating up.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
