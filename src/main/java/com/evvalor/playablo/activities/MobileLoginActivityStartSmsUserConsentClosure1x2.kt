package com.evvalor.playablo.activities

import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

internal object MobileLoginActivityStartSmsUserConsentClosure1x2 : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.d("SMS_USER_CONSENT", "LISTENING_FAILURE")
    }
}
