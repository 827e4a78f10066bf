/*
 * Registers a parent and up to three children with the server, then stores the returned account
 * data in StorageManager. The request uses the parent name and mobile number already held in
 * StorageManager, so both need to be stored before this work runs. The POST is executed
 * synchronously on the worker thread. The response's "data" object supplies the session token,
 * parent fields, the child array and the ids. If "data" is missing, the worker reports failure; if
 * parsing completes, it reports success.
 */
package com.evvalor.playablo.workmanager

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.evvalor.playablo.ApiCall
import com.evvalor.playablo.data.ChildDetail
import com.evvalor.playablo.data.CommonData
import com.cyterix.decider.base.Const
import com.cyterix.decider.base.config.StorageManager
import com.cyterix.playablo.webservice.RequestJsonCreator

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONObject

class RegisterWorker(mContext: Context, workerParams: WorkerParameters) : Worker(mContext, workerParams) {

    var mContext:Context;
    var storageManager : StorageManager;

    init {
        this.mContext = mContext;
        this.storageManager = StorageManager.getInstance(this@RegisterWorker.mContext);
    }

    internal var client = OkHttpClient()

    override fun doWork(): Result {

        // Any of these keys may be absent from the input, in which case getString returns null and
        // that null goes to createRegisterUser unchanged.
        val childrenDetail1 = inputData.getString("childDetails1")
        val childrenDetail2 = inputData.getString("childDetails2")
        val childrenDetail3 = inputData.getString("childDetails3")

        val jsonObject = RequestJsonCreator(mContext).createRegisterUser(
                1,
                storageManager.currentParentname,
                storageManager.parentMobileNumber,
                childrenDetail1,childrenDetail2,childrenDetail3
        )
        val body = RequestBody.create(Const.TYPE, jsonObject.toString())
        var builder: Request  = Request.Builder()
                .url(ApiCall.registerUser(mContext))
                .post(body)
                .build()

        client.newCall(builder).execute().use { response ->
            val stringBody = response.body()!!.string()
            val rootJsonObject = JSONObject(stringBody)
            // optJSONObject gives null when "data" is missing or is not an object. The elvis
            // operator then returns failure straight out of the use block, which still closes the
            // response.
            val dataJsonObject:JSONObject? = rootJsonObject.optJSONObject("data") ?: return Result.failure()

            // getString and getJSONArray throw JSONException when a field is missing. Only
            // parent_id is read with optString and falls back to its default instead.
            val sessionToken: String = dataJsonObject!!.getString("SessionToken")
            storageManager.setSessionToken(sessionToken)
            storageManager.setParentMobileNumber(dataJsonObject.getString("mobile_number"))
            storageManager.setCurrentParentname(dataJsonObject.getString("parent_name"))
            val jsonArray: JSONArray = dataJsonObject.getJSONArray("ChildDetails")
            val relationshipId = dataJsonObject.getString("relationship_id")
            val parentId = dataJsonObject.optString("parent_id")

            storageManager.setCurrentParentPin("11111")
            storageManager.setCurrentChildrenDetails(jsonArray.toString())
            storageManager.setCurrentParentId(parentId)

            // This is called only after the child array has been stored. If it returns a list, the
            // first entry's childId becomes the current child, and its firstName plus a fixed
            // domain suffix becomes both the parent email and the last-login email.
            val childDetails: List<ChildDetail>? = CommonData.getChildDetail(mContext)
            if (childDetails != null) {
                storageManager.setCurrentChildId(childDetails[0].childId)
                storageManager.setCurrentParentEmail("${childDetails[0].firstName}@pupil.example")
                storageManager.setLastLoginEmail("${childDetails[0].firstName}@pupil.example")
            }


            Log.d("", "")
            return Result.success()
        }

    }

}
