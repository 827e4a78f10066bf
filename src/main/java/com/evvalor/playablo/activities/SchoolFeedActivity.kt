/*
 * Shows a paged feed of school posts for the current child, with like support. onCreate loads the
 * child's details and starts the first page. callSchoolFeedApi launches a coroutine with a closure
 * object, and getSchoolFeed fetches one page on the IO dispatcher. getSchoolFeed also slots date
 * header entries into arrFeedData. The onScroll listener asks for the next page when the list end
 * becomes fully visible, and isLoading blocks overlapping requests. A like from the adapter is
 * posted through callLikeApi, then the matching entry is updated in place.
 */
package com.evvalor.playablo.activities

import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvalor.playablo.ApiCall
import com.evvalor.playablo.R
import com.evvalor.playablo.adapter.AdapterSchoolFeed
import com.evvalor.playablo.data.ChildDetail
import com.evvalor.playablo.data.CommonData
import com.evvalor.playablo.data.SchoolFeed
import com.google.gson.Gson
import com.cyterix.decider.base.BaseActivity
import com.cyterix.decider.base.Const
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

class SchoolFeedActivity : BaseActivity() {

    var adapterFeed: AdapterSchoolFeed? = null

    val client = OkHttpClient()

    /**
     * Server paging offset counted in feeds; it grows by size per page (0, 10, 20…), whereas
     * arrFeedData also holds header entries.
     */
    var offset: Int = 0

    val size: Int = 10

    /**
     * Set in onScroll before a page request so further scroll events don't start another load
     * until it is cleared.
     */
    var isLoading: Boolean = false

    var childDetail: ChildDetail? = null

    var arrFeedData: ArrayList<SchoolFeed> = ArrayList()
    /**
     * Dates that already have a header. It is kept across pages, so a day split over two pages
     * still gets one header.
     */
    val listDates: ArrayList<String> = ArrayList()

    val onLikedInteraction = object : OnLikedInteraction{

        override fun onLikeclicked(position: Int) {

            // The position indexes arrFeedData directly, header entries included. The list is only
            // ever appended to, so earlier positions stay valid after later pages load.
            val feedId = arrFeedData[position].id

            callSchoolFeedLike(feedId, position)
        }
    }

    interface OnLikedInteraction{
        fun onLikeclicked(position: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_school_feed)

        // Must be set before any load, because getSchoolFeed dereferences it with !!.
        childDetail = CommonData.getChildDetail(mContext, storageManager.getCurrentChildId())

        val toolbarName = findViewById<TextView>(R.id.toolbarName)
        toolbarName.text = "Parent Communication"

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            this.onBackPressed()
        }

        // First page, requested with offset 0.
        callSchoolFeedApi()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId

        if (id == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun callSchoolFeedApi() {
        lifecycleScope.launch(block = SchoolFeedActivityCallSchoolFeedApiClosure(this))
    }

    internal suspend fun getSchoolFeed(): Boolean {

        var resposneSuccess = false
        val fetched = arrayListOf<SchoolFeed>()

        try {

            withContext(Dispatchers.IO) {

                // A missing id may arrive as the literal text "null", so the checks below treat
                // that text as empty.
                val section_id = childDetail!!.sectionId
                val student_uuid = childDetail!!.uuid

                // Prefer the student feed, fall back to the section feed
                val path_segments = if (!TextUtils.isEmpty(student_uuid) && !student_uuid.equals("null", true)) {
                    "app/learning/feeds/student/$student_uuid"
                } else if (!TextUtils.isEmpty(section_id) && !section_id.equals("null", true)) {
                    "app/learning/feeds/section/$section_id"
                } else {
                    ""
                }

                // If neither id is usable, the path is empty and the request goes to the bare
                // server URL.
                val httpBuilder = HttpUrl.get(com.cyterix.playablo.webservice.WebServiceUtils.getServerUrl()).newBuilder()
                        .addPathSegments(path_segments)
                        .addQueryParameter("size", size.toString())
                        .addQueryParameter("offset", offset.toString())
                        .build()

                val request = Request.Builder()
                        .url(httpBuilder)
                        .addHeader("Authorization", "Bearer ${storageManager.getToken()}")
                        .build()

                val request_response = client.newCall(request).execute()

                // Only an exact 200 counts as success; any other code adds no items.
                resposneSuccess = request_response.code() == 200

                if (resposneSuccess) {
                    val feedJson = request_response.body()!!.string()
                    val listType = SchoolFeedActivityGetSchoolFeedListType().type
                    val feedData: List<SchoolFeed> = Gson().fromJson(feedJson, listType)

                    val calendar = Calendar.getInstance()
                    // Day, full month name and four-digit year, in the device's default locale and
                    // time zone.
                    val formatter = SimpleDateFormat("dd MMMM yyyy")

                    for (feedItem in feedData) {

                        // feedPostTime is read as epoch milliseconds.
                        calendar.timeInMillis = feedItem.feedPostTime

                        val postDate = formatter.format(calendar.time)

                        // Insert a date header entry before the first feed of each day
                        if (!listDates.contains(postDate)) {
                            listDates.add(postDate)
                            // A placeholder entry with id 0, the formatted date and the post's
                            // time, marked with true. For example, posts f1 and f2 on one day and
                            // f3 on the next give [header, f1, f2, header, f3].
                            fetched.add(SchoolFeed(0, "", postDate, "", false,
                                    ArrayList<String>(), 0, feedItem.feedPostTime, true, "", ""))
                        }

                        fetched.add(feedItem)
                    }

                }

            }
            // This runs back on the caller's context after the IO block. On failure fetched is
            // empty and nothing is added.
            arrFeedData.addAll(fetched)


        } catch (e: Exception) {
            e.printStackTrace()
            // The catch is outside withContext, so the toast is shown from the launching
            // coroutine's context.
            showToast("Something went wrong. Please try after some time")
        }

        return resposneSuccess
    }

    private fun callSchoolFeedLike(feedId: Int, position: Int) {
        lifecycleScope.launch {

            val liked = callLikeApi(feedId.toString())

            if(liked){

                // Both values are changed only locally, with no re-fetch from the server.
                arrFeedData[position].likedBySelf = !arrFeedData[position].likedBySelf
                arrFeedData[position].likes++

                adapterFeed!!.notifyDataSetChanged()
                showToast("You liked it")
            }else{
                showToast("You already liked it")
            }
        }
    }

    private suspend fun callLikeApi(feedId: String): Boolean {

        var liked = false

        try {

            withContext(Dispatchers.IO) {

                // The request sends an empty JSON object as its POST body.
                val obj = JSONObject()

                val body = RequestBody.create(Const.TYPE, obj.toString())

                val request = Request.Builder()
                        .url(ApiCall.getFeedLike(feedId))
                        .post(body)
                        .addHeader("Authorization", "Bearer ${storageManager.getToken()}")
                        .build()

                val request_response = client.newCall(request).execute()

                liked = request_response.code() == 200

                if (liked) {
                    // The body is read and discarded; string() also closes it.
                    request_response.body()!!.string()

                    liked = true

                }

            }

        } catch (e: Exception) {
            e.printStackTrace()
            showToast("Something went wrong. Please try after some time")
        }

        return liked
    }

    val onScroll = object : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val lm = recyclerView.layoutManager as LinearLayoutManager?
            if (!isLoading && lm != null) {

                // For example, with 12 entries this fires when position 11 is fully visible, and
                // the next request uses offset 10.
                if (lm.findLastCompletelyVisibleItemPosition() == arrFeedData.size - 1) {

                    isLoading = true

                    findViewById<ProgressBar>(R.id.loadingView).visibility = View.VISIBLE

                    offset += size
                    callSchoolFeedApi()

                }

            }
        }

        // No extra behaviour beyond the superclass.
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }

    }


}
