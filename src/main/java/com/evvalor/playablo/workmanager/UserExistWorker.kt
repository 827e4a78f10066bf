/*
 * Asks the server whether the parent whose mobile number is held in StorageManager already exists,
 * by posting that number synchronously to the user-exist endpoint. The outcome comes from the
 * response's data.message: "success" in any letter case gives success, and anything else gives
 * failure.
 */
package com.evvalor.playablo.workmanager

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.evvalor.playablo.ApiCall
import com.cyterix.decider.base.Const
import com.cyterix.decider.base.config.StorageManager
import com.cyterix.playablo.webservice.RequestJsonCreator

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONObject

class UserExistWorker(mContext: Context, workerParams: WorkerParameters) : Worker(mContext, workerParams) {
    var mContext:Context
    var storageManager:StorageManager

    init {
        this.mContext = mContext;
        storageManager = StorageManager.getInstance(mContext);
    }

    internal var client = OkHttpClient()
    override fun doWork(): Result {
        val jsonObject:JSONObject = RequestJsonCreator(mContext).createUserExist(storageManager.parentMobileNumber)
        val body = RequestBody.create(Const.TYPE, jsonObject.toString())

        var builder  = Request.Builder()
                .url(ApiCall.userExist(mContext))
                .post(body)
                .build()

        client.newCall(builder).execute().use { response->
            val respBody = response.body()!!.string()

            var rootObj:JSONObject = JSONObject(respBody);
            // getJSONObject and getString throw JSONException when "data" or "message" is absent.
            // A body missing either field therefore raises an exception instead of reaching the
            // failure return below.
            var dataObj = rootObj.getJSONObject("data")
            var msg:String = dataObj.getString("message")
            // The second argument makes the comparison ignore case, so "Success" or "SUCCESS" also
            // count as success.
            if (msg.equals("success",true)){
                return Result.success()
            }

            return Result.failure()
        }
    }
}
