/*
 * Posts the caller-supplied JSON string under input key "jsonRequest" to the update-child-detail
 * endpoint, synchronously on the worker thread. The response text is kept in result. When that
 * text is non-empty, the worker calls ActivityLoginParent.DoDummySignIn with its context.
 */
package com.evvalor.playablo.workmanager

import android.content.Context
import android.text.TextUtils

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.evvalor.playablo.ApiCall
import com.evvalor.playablo.activities.ActivityLoginParent
import com.cyterix.decider.base.Const

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class UpdateChildWorker(mContext: Context, workerParams: WorkerParameters) : Worker(mContext, workerParams) {
    var mContext:Context;
    init {
        this.mContext = mContext;
    }

    internal var client = OkHttpClient()
    var result = ""

    override fun doWork(): Result {

        val jsonRequest = inputData.getString("jsonRequest")

        // A missing or empty request skips the network call entirely, and the worker reports
        // success in both cases.
        if (!TextUtils.isEmpty(jsonRequest)) {

            val requestBody = RequestBody.create(Const.TYPE, jsonRequest);
            val request = Request.Builder()
                    .url(ApiCall.updateChildDetail(mContext))
                    .post(requestBody)
                    .build()
            client.newCall(request).execute().use { response ->
                result = response.body()!!.string();
                if (!TextUtils.isEmpty(result)) {
                    ActivityLoginParent.DoDummySignIn(mContext)
                }
            }
        }
        return Result.success()
    }
}
