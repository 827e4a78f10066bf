/*
 * Shows a school calendar for the current child: on create it loads the child's details, then
 * fetches calendar entries over HTTP on the IO dispatcher and shows them in a RecyclerView.
 * getCalendar parses each entry's start date with a format chosen by its time type. Before the
 * first entry of each new month it adds a month header row, filling arrCalendar and listMonths in
 * place. callCalendarApi waits for that result, creates the adapter once, then refreshes it.
 */
package com.evvalor.playablo.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvalor.playablo.R
import com.evvalor.playablo.adapter.CalendarAdapter
import com.evvalor.playablo.data.CalendarData
import com.evvalor.playablo.data.CalendarTimeData
import com.evvalor.playablo.data.ChildDetail
import com.evvalor.playablo.data.CommonData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cyterix.decider.base.BaseActivity
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class CalendarActivity : BaseActivity() {

    var adapterCalendar: CalendarAdapter? = null

    var childDetail: ChildDetail? = null
    val client = OkHttpClient()
    /**
     * Rows for the adapter: month headers interleaved with events, in the order the server returns
     * them.
     */
    val arrCalendar = ArrayList<CalendarData>()

    /**
     * Month labels that already have a header, so each label gets only one header row.
     */
    val listMonths = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.calendar_activity)
        // Must run before callCalendarApi, because getCalendar dereferences childDetail with !!; a
        // null there throws inside the try and shows the toast.
        childDetail = CommonData.getChildDetail(mContext, storageManager.currentChildId)
        val toolbarName = findViewById<TextView>(R.id.toolbarName)
        toolbarName.text = "SCHOOL CALENDAR"
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackPressed() }

        callCalendarApi()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun callCalendarApi() {
        // The coroutine runs on the main thread, so the adapter and RecyclerView are touched there
        // after getCalendar returns from the IO dispatcher.
        lifecycleScope.launch {
            val success = getCalendar()

            if (success) {
                // The adapter holds arrCalendar itself, so later calls only need
                // notifyDataSetChanged to show appended rows.
                if (adapterCalendar == null) {
                    adapterCalendar = CalendarAdapter(mContext, arrCalendar)
                    val layoutManager = LinearLayoutManager(mContext)
                    findViewById<RecyclerView>(R.id.rvCalendar).layoutManager = layoutManager
                    findViewById<RecyclerView>(R.id.rvCalendar).adapter = adapterCalendar
                }
                adapterCalendar?.notifyDataSetChanged()
            }
        }
    }

    /**
     * An exception anywhere in the try block is caught and reported with a toast, and the method
     * returns whatever success held at that point.
     */
    suspend fun getCalendar(): Boolean {
        var success = false
        try {
            withContext(Dispatchers.IO) {

                val sectionId = childDetail!!.sectionId.toString()
                val childId = childDetail!!.uuid
                // The uuid is preferred, and the section id is used only when the uuid is null,
                // empty or the text "null"; the same text check covers a null turned into text by
                // toString.
                val url = if (!childId.isNullOrEmpty() && childId != "null") {
                    "app/learning/calendar/student/" + childId
                } else if (!sectionId.isNullOrEmpty() && sectionId != "null") {
                    "app/learning/calendar/student/" + sectionId
                } else {
                    ""
                }
                // addPathSegments splits the relative path on slashes and appends each segment to
                // the server base URL.
                val urlB: HttpUrl.Builder = HttpUrl.get(com.cyterix.playablo.webservice.WebServiceUtils.getServerUrl()).newBuilder()
                    .addPathSegments(url)

                val request: Request = Request.Builder()
                    .url(urlB.build())
                    .addHeader("Authorization", "Bearer " + storageManager.token)
                    .build()

                val response: Response = client.newCall(request).execute()
                // Any status other than 200 returns false without reading the body or showing a
                // toast.
                success = response.code() == 200

                if (success) {
                    val respData = response.body()!!.string()

                    val listType = object : TypeToken<List<CalendarData?>?>() {}.type
                    val listObj = Gson().fromJson<List<CalendarData>>(respData, listType)

                    // Gives the month name and four-digit year, used both as header text and as
                    // the deduplication key.
                    val monthFormat = SimpleDateFormat("MMMM yyyy")

                    // Declared outside the loop, so an entry whose type matches none of the cases
                    // reuses the previous entry's pattern, or this default for the first entry.
                    var modalListFormat = SimpleDateFormat()

                    for (i in 0 until listObj.size) {

                        val dataObj = listObj.get(i)
                        // DAY and DAYS starts are plain dates, while DAYS_RANGE starts also carry
                        // hours, minutes and a zone offset such as +05:30.
                        when (dataObj.time.type) {
                            "DAY" -> {
                                modalListFormat = SimpleDateFormat("yyyy-MM-dd")
                            }
                            "DAYS" -> {
                                modalListFormat = SimpleDateFormat("yyyy-MM-dd")
                            }
                            "DAYS_RANGE" -> {
                                modalListFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mmXXX")
                            }
                        }
                        // A start that doesn't match the chosen pattern throws ParseException,
                        // which ends the loop and keeps the rows added so far.
                        val calendarDateObj = modalListFormat.parse(dataObj.start)
                        val monthString = monthFormat.format(calendarDateObj)

                        // Month header row, added before the first event of each month
                        if (!listMonths.contains(monthString)) {
                            listMonths.add(monthString)
                            // A header row carries only the month label, with id 0 and empty
                            // strings in the other text fields.
                            arrCalendar.add(
                                CalendarData(
                                    0,
                                    monthString,
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                false, CalendarTimeData(""), true)
                            )
                        }

                        arrCalendar.add(dataObj)
                    }
                }
            }
        } catch (e: Exception) {
            // Runs after withContext has returned, so it runs on the caller's dispatcher, the main
            // thread when reached from callCalendarApi.
            showToast("Something went wrong. Please try after some time")
        }
        return success
    }
}
