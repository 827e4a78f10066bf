/*
 * Re-enables the given view when run, ending the button's one-second lockout.
 */
package com.evvalor.playablo.activities

import android.view.View

internal class EnableViewRunnable(val view: View) : Runnable {
    override fun run() {
        view.isEnabled = true
    }
}
