package com.evvalor.playablo.workmanager

import android.content.Context
import android.text.TextUtils

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.evvalor.playablo.activities.ActivityLoginParent
import com.cyterix.decider.base.utils.StringUtils
import com.cyterix.playablo.webservice.WebServiceHandler
import com.cyterix.playablo.webservice.WebServiceUtils

import org.json.JSONObject

/**
 * Adds a child to the parent's family: sends the "addReq" JSON (RequestJsonCreator.createAddChildJson)
 * and, when the server accepts it, signs in again so that the stored children include the new one.
 */
class AddChildWorker(mContext: Context, workerParams: WorkerParameters) : Worker(mContext, workerParams) {
    var mContext: Context

    init {
        this.mContext = mContext
    }

    override fun doWork(): Result {
        val addReq = inputData.getString("addReq")
        if (TextUtils.isEmpty(addReq)) {
            return Result.failure()
        }
        val stream = WebServiceHandler.addChild(mContext, JSONObject(addReq!!)) ?: return Result.failure()
        val response = JSONObject(StringUtils.convertStreamToString(stream))
        if (!WebServiceUtils.isSuccess(response)) {
            return Result.failure()
        }
        ActivityLoginParent.DoDummySignIn(mContext)
        return Result.success()
    }
}
