/*
 * Failure callback for a Play services task that writes one debug log line and ignores the
 * exception it receives.
 */
package com.evvalor.playablo.activities

import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

internal object MobileLoginActivityStartSmsUserConsentOnFailure : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.d("SMS_USER_CONSENT", "LISTENING_FAILURE")
    }
}
