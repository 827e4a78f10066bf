/*
 * Shows a child's assessment progress for the stored subject as a list grouped by segment. When
 * the view is created, two coroutines start on the fragment's lifecycle scope, and nothing orders
 * one against the other. One posts an empty JSON body and writes the returned color codes into
 * Realm. The other posts a subject-and-child request, parses each data entry into an
 * AssessmentProgress and buckets it by SegmentId. Requests and parsing run on the IO dispatcher,
 * and only a fully successful parse replaces the shared map that is passed to the adapter.
 */
package com.evvalor.playablo.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.evvalor.playablo.ApiCall
import com.evvalor.playablo.R
import com.evvalor.playablo.adapter.AssessmentProgressAdapter
import com.evvalor.playablo.data.AssessmentColorCode
import com.evvalor.playablo.data.AssessmentProgress
import com.cyterix.decider.base.Const
import com.cyterix.decider.base.config.StorageManager
import com.cyterix.playablo.webservice.RequestJsonCreator
import io.realm.Realm
import java.io.IOException
import java.util.ArrayList
import kotlinx.android.synthetic.main.fragment_assessment_progress.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

class AssessmentProgressFragment : Fragment() {
    private var mAdapter : AssessmentProgressAdapter?=null
    /**
     * Set in onAttach; both loaders read it, so they must not run before the fragment is attached.
     */
    lateinit var mContext : Context
    var storageManager=StorageManager.getInstance(context)
    /**
     * One client serves both requests; calls use blocking execute(), so they are only issued
     * inside the IO dispatcher.
     */
    val client = OkHttpClient()
    // Assessment progress entries grouped by segment id
    val map = HashMap<Int,  ArrayList<AssessmentProgress>>()


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_assessment_progress, container, false)
    }

    // the loads start once the view exists: a quick answer can arrive before onCreateView returns
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        callGetColorCode()
        // A stored subject id is required: seSubjectId is force-unwrapped, so a null value throws
        // before any request is sent.
        callAssessmentProgress(storageManager.seSubjectId!!, storageManager.currentChildId)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    fun callAssessmentProgress(subjectId : Int, childId : String){
        lifecycleScope.launch {
            val output = getAssessmentProgress(subjectId, childId)
            // The view can be destroyed while the request runs; if it is gone the result is not
            // shown, although map has already been updated.
            val rootView = view ?: return@launch
            if (output) {
                // The layout manager is rebuilt on every successful load, but the adapter is built
                // once with map and then reattached on later loads.
                val manager = LinearLayoutManager(mContext)
                rootView.rv_assessmentProgress.layoutManager = manager
                if (mAdapter == null) {
                    mAdapter = AssessmentProgressAdapter(mContext, map)
                }
                rootView.rv_assessmentProgress.adapter = mAdapter
            }
        }
    }

    fun callGetColorCode(){
        lifecycleScope.launch {
            getColorForResult()
        }
    }

    suspend fun getAssessmentProgress(subjectId : Int, childId: String) : Boolean {
        var isSuccess = false
        // Entries are collected in a local map first, so a parse that fails partway never leaves
        // the shared map half filled.
        val progressMap = HashMap<Int, ArrayList<AssessmentProgress>>()
        withContext(Dispatchers.IO) {
            val createAssessmentProgress = RequestJsonCreator(mContext).createAssessmentProgress(subjectId,childId)
            val body = RequestBody.create(Const.TYPE, createAssessmentProgress.toString())
            var request = Request.Builder()
                .url(ApiCall.assessmentProgress(mContext))
                .post(body)
                .build()
            try {
            client.newCall(request).execute().use { response ->
                val jsonObject = JSONObject(response.body()!!.string())
                val jsonArray = jsonObject.getJSONArray("data")
                // An empty data array counts as failure: isSuccess stays false, the old map is
                // kept and the list is not refreshed.
                if (jsonArray.length() != 0) {
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject1 = jsonArray.getJSONObject(i)
                        val segmentId = jsonObject1.getInt("SegmentId")
                        val modeFluency = jsonObject1.getJSONObject("ModeFluency")
                        val fluency = modeFluency.getInt("Fluency")
                        val modelAssessmentProgress = AssessmentProgress(
                            jsonObject1.getInt("CompetencyId"),
                            jsonObject1.getInt("Percentage"),
                            jsonObject1.getInt("SegmentId"),
                            jsonObject1.getInt("Mode"),
                            fluency
                        )
                        // For example, entries with SegmentId 3, 5, 3 give {3: [first, third], 5:
                        // [second]}, keeping response order within each segment.
                        if (progressMap.containsKey(segmentId)) {
                            val arrayList = progressMap[segmentId]
                            arrayList?.add(modelAssessmentProgress)
                        } else {
                            val arrayList = ArrayList<AssessmentProgress>()
                            arrayList.add(modelAssessmentProgress)
                            val segmentId1 = jsonObject1.getInt("SegmentId")
                            progressMap[segmentId1] = arrayList
                        }
                    }
                    // This is reached only after every entry has parsed; a missing key or a
                    // non-object ModeFluency throws JSONException, skips this line and returns
                    // false.
                    isSuccess = true
                }
            }
            } catch (e: IOException) {
            } catch (e: JSONException) {
            }
        }
        // This runs after withContext returns, back on the caller's dispatcher, so the shared map
        // is changed there rather than on an IO thread.
        if (isSuccess) {
            map.clear()
            map.putAll(progressMap)
        }
        return isSuccess
    }

    // Fetches the result color codes and stores them in Realm
    suspend fun getColorForResult():Boolean {
        var isSuccess = false
        withContext(Dispatchers.IO){
            val jsonObject = JSONObject()
            val body = RequestBody.create(Const.TYPE, jsonObject.toString())
            val request = Request.Builder()
                .url(ApiCall.assessmentProgressColor(mContext))
                .post(body)
                .build()
            try {
            client.newCall(request).execute().use { response ->
                val jsonObject1 = JSONObject(response.body()!!.string())
                val jsonArray = jsonObject1.getJSONArray("data")
                // The default Realm is opened and closed on the IO thread, and the whole array is
                // written in one transaction; stored rows absent from the response are left in
                // place.
                Realm.getDefaultInstance().use { db ->
                    db.executeTransaction { realm ->
                        realm.createOrUpdateAllFromJson(AssessmentColorCode::class.java, jsonArray)
                    }
                }
            }
            } catch (e: IOException) {
            } catch (e: JSONException) {
            }

        }
        return isSuccess
    }


}
