/*
 * Signs the parent in again with the stored parent mobile number. When the server reports success,
 * it saves the response's data.ChildDetails array as a JSON string in storage and sets the shared
 * flag to true. A null response or a failed result leaves the flag unchanged, so the caller reads
 * the AtomicReference after this suspend call returns.
 */
package com.evvalor.playablo.activities

import android.content.Context
import com.cyterix.decider.base.config.StorageManager
import com.cyterix.decider.base.utils.StringUtils
import com.cyterix.playablo.webservice.RequestJsonCreator
import com.cyterix.playablo.webservice.WebServiceHandler
import com.cyterix.playablo.webservice.WebServiceUtils
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AddEditChildActivityDoDummySignInClosure(
    private val context: Context,
    private val success: AtomicReference<Boolean?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val storageManager = StorageManager.getInstance(context)
        val requestJsonCreator = RequestJsonCreator(context)
        val json = requestJsonCreator
            .createLoginUser(storageManager.parentMobileNumber)
        val response = WebServiceHandler.parentSignIn(
            context,
            json
        )
        if (response != null) {
            val res = StringUtils.convertStreamToString(response)
            // JSONObject throws if the body is not valid JSON, and the getJSONObject and
            // getJSONArray calls throw if data or ChildDetails is absent. Those errors escape
            // invoke instead of being reported through the flag.
            val jObj = JSONObject(res)
            val isSuccess = WebServiceUtils.isSuccess(jObj)
            if (isSuccess) {
                val string = jObj.getJSONObject("data")
                    .getJSONArray("ChildDetails").toString()
                storageManager.currentChildrenDetails = string
                success.set(true)
            }
        }
    }
}
