package com.evvalor.playablo.activities

import android.util.Log

import com.google.android.gms.tasks.OnSuccessListener

internal object MobileLoginActivityStartSmsUserConsentClosure1x1 : OnSuccessListener<Void> {
    override fun onSuccess(unused: Void?) {
        Log.d("SMS_USER_CONSENT", "LISTENING_SUCCESS")
    }
}
