/*
 * Enables the wrapped view when run; running it again changes nothing.
 */
package com.evvalor.playablo.activities

import android.view.View

internal class AddEditChildActivityOnCreateEnableView(private val view: View) :
    Runnable {
    override fun run() {
        this.view.isEnabled = true
    }
}
