package com.evvalor.playablo.activities

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvalor.playablo.R
import com.evvalor.playablo.adapter.AdapterSchoolFeed
import kotlinx.coroutines.CoroutineScope

/**
 * Loads one page of the school feed (SchoolFeedActivity.getSchoolFeed) and shows it: the first page
 * sets up the feed list, later pages refresh it and end the "loading more" state.
 */
internal class SchoolFeedActivityCallSchoolFeedApiClosure(val activity: SchoolFeedActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {

        val loaded = activity.getSchoolFeed()

        // The first successful page creates the adapter and wires the list. A failed first page
        // leaves the adapter null, so a later call can still do this setup.
        if (loaded && activity.adapterFeed == null) {

            // The adapter shares activity.arrFeedData, so later pages only have to notify it of
            // changes.
            activity.adapterFeed = AdapterSchoolFeed(activity.mContext, activity.arrFeedData, activity.onLikedInteraction)

            val rvFeed = activity.findViewById<RecyclerView>(R.id.rv_schoolFeed)
            rvFeed.layoutManager = LinearLayoutManager(activity.mContext)
            rvFeed.adapter = activity.adapterFeed
            // The scroll listener is added only during this one-time setup, which avoids attaching
            // it twice.
            rvFeed.addOnScrollListener(activity.onScroll)

        } else if (activity.adapterFeed != null) {
            // a later page (loaded or failed): refresh the list and leave the loading state
            SchoolFeedActivityCallSchoolFeedApiRefresh(this).run()
        }
    }
}
