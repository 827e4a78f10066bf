package com.evvalor.playablo.activities

import android.view.View

internal class AddEditChildActivityOnCreateClosure2x1(private val view: View) :
    Runnable {
    override fun run() {
        this.view.isEnabled = true
    }
}
