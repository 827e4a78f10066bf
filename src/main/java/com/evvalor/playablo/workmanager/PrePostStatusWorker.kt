package com.evvalor.playablo.workmanager

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.cyterix.decider.base.config.StorageManager
import com.cyterix.playablo.webservice.RequestJsonCreator
import com.cyterix.playablo.webservice.WebServiceHandler
import com.cyterix.playablo.webservice.WebServiceUtils

import org.json.JSONObject

/**
 * Asks the server whether the current child's pre and post assessments of a subject are open, and which
 * segment they belong to, and keeps the answer in StorageManager (pre.status, post.status, segment.status)
 * for the skills screen and the quiz screens.
 * Input: "extra.category.id" (the subject id) and "grade id". Fails when the server can't be reached or
 * doesn't answer with success; the stored statuses are then left as they were.
 */
class PrePostStatusWorker(mContext: Context, workerParams: WorkerParameters) : Worker(mContext, workerParams) {
    var mContext: Context
    var storageManager: StorageManager

    init {
        this.mContext = mContext
        storageManager = StorageManager.getInstance(mContext)
    }

    override fun doWork(): Result {
        val subjectId = inputData.getInt("extra.category.id", -1)
        val gradeId = inputData.getInt("grade id", -1)
        val request = RequestJsonCreator(mContext).createPrePostStatus(storageManager.currentChildId, gradeId, subjectId)
        val stream = WebServiceHandler.getPrePostStatus(mContext, request) ?: return Result.failure()
        try {
            val json = JSONObject(stream.bufferedReader().use { it.readText() })
            if (!WebServiceUtils.isSuccess(json)) {
                return Result.failure()
            }
            val data = json.getJSONObject("data")
            storageManager.setPreStatus(data.getInt("PreStatus"))
            storageManager.setPostStatus(data.getInt("PostStatus"))
            storageManager.setSegmentStatus(data.getInt("Segment"))
            return Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            return Result.failure()
        }
    }
}
