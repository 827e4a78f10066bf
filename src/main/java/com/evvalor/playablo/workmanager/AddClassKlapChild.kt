package com.evvalor.playablo.workmanager

import android.content.Context
import android.text.TextUtils

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.cyterix.decider.base.utils.StringUtils
import com.cyterix.playablo.webservice.WebServiceHandler
import com.cyterix.playablo.webservice.WebServiceUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Adds a child found in the ClassKlap profile but not yet in the family: sends the "addReq" JSON
 * (RequestJsonCreator.createAddChildJson). One of the "work.requests" chain; the caller signs in again
 * once every request of the chain has succeeded.
 */
class AddClassKlapChild(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    var mContext: Context

    init {
        this.mContext = context
    }

    override suspend fun doWork(): Result {
        val addReq: String? = inputData.getString("addReq")
        if (TextUtils.isEmpty(addReq)) {
            return Result.success()
        }
        return withContext(Dispatchers.IO) {
            val stream = WebServiceHandler.addChild(mContext, JSONObject(addReq!!))
            if (stream != null && WebServiceUtils.isSuccess(JSONObject(StringUtils.convertStreamToString(stream)))) {
                Result.success()
            } else {
                Result.failure()
            }
        }
    }
}
