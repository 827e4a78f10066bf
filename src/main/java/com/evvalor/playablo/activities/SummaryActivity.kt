/*
 * Shows a child's learning performance summary. On creation it looks up the current child and the
 * auth token from storage, sets up a vertical list, and fetches performance records from the
 * server on the IO dispatcher. Only MATHS and ENGLISH records are parsed, and they are appended to
 * the shared list on the main thread after a successful response. The outer adapter draws one card
 * per subject, and each card holds a nested list whose adapter colors each percentage by its
 * status code.
 */
package com.evvalor.playablo.activities

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvalor.playablo.R
import com.evvalor.playablo.data.ChildDetail
import com.evvalor.playablo.data.CommonData
import com.evvalor.playablo.data.PerformanceData
import com.evvalor.playablo.data.QuestionTypePerformance
import com.cyterix.decider.base.config.StorageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

class SummaryActivity : AppCompatActivity() {
    private lateinit var mContext: Context

    /**
     * Backs the adapter and starts empty. SummaryAdapter holds this same instance, so appending to
     * it and notifying the adapter updates the screen without building a new adapter.
     */
    private val performanceList = arrayListOf<PerformanceData>()
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var childDetail: ChildDetail
    private lateinit var storageManager: StorageManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_summary)
        mContext = this

        storageManager = StorageManager.getInstance(mContext)
        // Must be set before callPerformanceApi runs, because the child's uuid forms the last part
        // of the request path.
        childDetail = CommonData.getChildDetail(mContext, storageManager.currentChildId)

        val title = findViewById<TextView>(R.id.toolbarName)
        title.text = "Revise Smart"

        val back = findViewById<ImageView>(R.id.iv_back)
        back.setOnClickListener { onBackPressed() }

        viewManager = LinearLayoutManager(mContext)
        viewAdapter = SummaryAdapter(performanceList)

        recyclerView = findViewById<RecyclerView>(R.id.rvSummary).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter
        }

        // Started only after the recycler and adapter exist, because the result handler calls
        // notifyDataSetChanged on viewAdapter.
        callPerformanceApi()
    }

    /**
     * The home action closes the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs in lifecycleScope, so the work is cancelled if the activity is destroyed. On a failed
     * fetch nothing changes on screen: no rows and no empty-state text.
     */
    private fun callPerformanceApi() {
        lifecycleScope.launch {
            if (getPerformanceApi()) {
                // An empty list after a successful fetch means the server returned no MATHS or
                // ENGLISH entries, or an empty array.
                if (performanceList.isEmpty()) {
                    findViewById<TextView>(R.id.textView4).visibility = View.VISIBLE
                } else viewAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Returns true only for HTTP 200 with a body that parses without throwing. Records go into a
     * local list first, so a failure partway through shows nothing. For example, if the third
     * entry lacks "percentage", getInt throws, status becomes false, and the two entries already
     * parsed are dropped.
     */
    suspend fun getPerformanceApi(): Boolean {
        var status = false
        val fetched = arrayListOf<PerformanceData>()
        withContext(Dispatchers.IO) {
            // addPathSegments splits on slashes, so the child's uuid becomes the final path
            // segment after the fixed learning/performance segments.
            val builtUrl = HttpUrl.get(com.cyterix.playablo.webservice.WebServiceUtils.getServerUrl()).newBuilder()
                .addPathSegments("app/learning/performance/" + childDetail.uuid)
                .build()

            val OK_HTTP_CLIENT = OkHttpClient()
            val request = Request.Builder()
                .url(builtUrl)
                .addHeader("Authorization", "Bearer " + storageManager.getToken())
                .build()
            try {
                val response = OK_HTTP_CLIENT.newCall(request).execute()
                // Any code other than 200, including other 2xx codes, counts as failure, and the
                // body is not read.
                status = response.code() == 200
                if (status) {
                    val responseData = response.body()!!.string()
                    val jsonArray = JSONArray(responseData)
                    for (i in 0 until jsonArray.length()) {
                        val jsonObj = jsonArray.getJSONObject(i)
                        val subject = jsonObj.getString("subject")
                        val examName = jsonObj.getString("examinationName")
                        // The comparison is exact and case-sensitive. Entries with any other
                        // subject are skipped without error.
                        if (subject == "MATHS") {
                            val jsonQuestionTypeArray = jsonObj.getJSONArray("questionTypePerformances")
                            val questionTypePerformanceList = arrayListOf<QuestionTypePerformance>()
                            for (j in 0 until jsonQuestionTypeArray.length()) {
                                val jsonObjQuestionType = jsonQuestionTypeArray.getJSONObject(j)
                                val typeName = jsonObjQuestionType.getString("questionTypeDisplayName")
                                val percentage = jsonObjQuestionType.getInt("percentage")
                                val quePerStatus = jsonObjQuestionType.getString("status")
                                questionTypePerformanceList.add(
                                    QuestionTypePerformance(typeName, percentage, quePerStatus)
                                )
                            }
                            val performanceData = PerformanceData(subject, examName, questionTypePerformanceList)
                            fetched.add(performanceData)
                        } else if (subject == "ENGLISH") {
                            // ENGLISH reads a different array and different name keys, but fills
                            // the same QuestionTypePerformance shape, so ChildAdapter never needs
                            // to know the subject.
                            val jsonQuestionTypeArray = jsonObj.getJSONArray("skillWisePerformances")
                            val questionTypePerformanceList = arrayListOf<QuestionTypePerformance>()
                            for (j in 0 until jsonQuestionTypeArray.length()) {
                                val jsonObjQuestionType = jsonQuestionTypeArray.getJSONObject(j)
                                val typeName = jsonObjQuestionType.getString("skillTypeDisplayName")
                                val percentage = jsonObjQuestionType.getInt("percentage")
                                val quePerStatus = jsonObjQuestionType.getString("status")
                                questionTypePerformanceList.add(
                                    QuestionTypePerformance(typeName, percentage, quePerStatus)
                                )
                            }
                            val performanceData = PerformanceData(subject, examName, questionTypePerformanceList)
                            fetched.add(performanceData)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                status = false
            }
        }
        // Runs back on the main thread after withContext returns, so the shared list changes only
        // there. Entries are appended, not replaced, so a second successful call would add them
        // again.
        if (status) performanceList.addAll(fetched)
        return status
    }

    class SummaryAdapter(private val mDataset: ArrayList<PerformanceData>) :
        RecyclerView.Adapter<SummaryAdapter.MyViewHolder>() {
        /**
         * One pool shared by every card's nested list, so child rows can be reused across cards.
         * It is attached again on each bind.
         */
        private val viewPool = RecyclerView.RecycledViewPool()

        class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            val tvSubjectName = view.findViewById<TextView>(R.id.tvSubject)
            val ivSubject = view.findViewById<ImageView>(R.id.ivSubject)
            val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
            val childRVQuestionType = view.findViewById<RecyclerView>(R.id.childRecyclerIViewType)
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MyViewHolder {
            return MyViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_summary,
                    parent, false
                )
            )
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.tvSubjectName.text = mDataset[position].subjectName
            // Case-insensitive, unlike the parser's exact match. Any subject other than English
            // gets the maths icon.
            if (mDataset[position].subjectName.equals("English", true)) {
                holder.ivSubject.setImageResource(R.drawable.english_icon)
            } else holder.ivSubject.setImageResource(R.drawable.maths_icon)
            holder.tvTitle.text = mDataset[position].examinationName
            val childList = mDataset[position].questionTypePerformanceList
            holder.childRVQuestionType.apply {
                // A new layout manager and ChildAdapter are created on every bind. They replace
                // those left from whatever position the recycled card showed before.
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                adapter = ChildAdapter(context, childList)
                setRecycledViewPool(viewPool)
            }
        }

        override fun getItemCount(): Int {
            return mDataset.size
        }
    }

    class ChildAdapter(
        private val context: Context,
        private val children: List<QuestionTypePerformance>
    ) : RecyclerView.Adapter<ChildAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvQuestionType: TextView = itemView.findViewById(R.id.tvQuestionType)
            val tvPercentage: TextView = itemView.findViewById(R.id.tvPercentage)
            val tvCategory: TextView = itemView.findViewById(R.id.tvCategory)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_question_type_performance, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int = children.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val child = children[position]
            holder.tvQuestionType.text = child.questionType
            // For example, a percentage of 75 is shown as "75 %".
            holder.tvPercentage.text = "${child.percentage} %"

            val color = child.status
            // "H" maps to the high color and "M" to the medium color. Any other value, including
            // an unexpected code, gets the low color.
            if (child.status == "H")
                holder.tvPercentage.setTextColor(ContextCompat.getColor(context, R.color.high_status))
            else if (child.status == "M")
                holder.tvPercentage.setTextColor(ContextCompat.getColor(context, R.color.medium_status))
            else holder.tvPercentage.setTextColor(ContextCompat.getColor(context, R.color.low_status))

            // The category label shows the raw status code as received, not a translated word.
            holder.tvCategory.text = color
        }
    }

}
