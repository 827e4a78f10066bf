/*
 * Runnable that ends a page load on the closure's activity: redraws the list, clears isLoading,
 * and hides the spinner.
 */
package com.evvalor.playablo.activities

import android.view.View
import android.widget.ProgressBar
import com.evvalor.playablo.R

internal class SchoolFeedActivityCallSchoolFeedApiRefresh(private val loader: SchoolFeedActivityCallSchoolFeedApiClosure) : Runnable {

    override fun run() {

        loader.activity.adapterFeed!!.notifyDataSetChanged()

        loader.activity.isLoading = false

        loader.activity.findViewById<ProgressBar>(R.id.loadingView).visibility = View.GONE
    }
}
