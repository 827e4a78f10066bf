/*
 * Success callback for a Play services task that writes one debug log line; the task carries no
 * result value.
 */
package com.evvalor.playablo.activities

import android.util.Log

import com.google.android.gms.tasks.OnSuccessListener

internal object MobileLoginActivityStartSmsUserConsentOnSuccess : OnSuccessListener<Void> {
    override fun onSuccess(unused: Void?) {
        Log.d("SMS_USER_CONSENT", "LISTENING_SUCCESS")
    }
}
