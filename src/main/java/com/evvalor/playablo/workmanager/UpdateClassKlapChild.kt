/*
 * Sends the "jsonRequest" input string to the same update-child-detail endpoint from a
 * CoroutineWorker and stores the response text in result. Every path that completes returns
 * success, whether the request is skipped or the body is empty or non-empty. Only an exception
 * from execute or from reading the body escapes.
 */
package com.evvalor.playablo.workmanager

import android.content.Context
import android.text.TextUtils

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.evvalor.playablo.ApiCall
import com.cyterix.decider.base.Const

import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class UpdateClassKlapChild(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    var mContext:Context;
    init {
        this.mContext = context;
    }

    internal var client = OkHttpClient();
    var result = ""
    @Throws(IOException::class)
    override suspend fun doWork(): Result {

        val jsonRequest:String? = inputData.getString("jsonRequest");

        if (!TextUtils.isEmpty(jsonRequest)){
            val requestBody = RequestBody.create(Const.TYPE, jsonRequest);
            var request  = Request.Builder().
            url(ApiCall.updateChildDetail(mContext))
                .post(requestBody)
                .build()
            // execute blocks the coroutine's thread until the response arrives. use closes the
            // response even when a return happens inside the block.
            client.newCall(request).execute().use { response ->
                result = response.body()!!.string()
                if (!TextUtils.isEmpty(result)){

                   return Result.success()
                }else{
                    return Result.success()
                }

                }
        }else{
            return Result.success()
        }

    }
}
