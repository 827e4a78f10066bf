/*
 * Drives a RecyclerView with two row kinds chosen from each entry's isHeader flag: headers show
 * only a date text, posts show author, role, time, text, images and likes. Binding sets every view
 * of a post row, including emptying the image strip, since holders are reused between rows. Like
 * taps are passed to the activity's listener by adapter position; the adapter does not change the
 * like count or icon itself.
 */
package com.evvalor.playablo.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evvalor.playablo.R
import com.evvalor.playablo.activities.SchoolFeedActivity
import com.evvalor.playablo.data.SchoolFeed
import java.text.SimpleDateFormat
import java.util.Date

/**
 * School feed list: a date header row before the posts of each day (isHeader, the date is in
 * description), then one row per post with its images and a like button.
 */
class AdapterSchoolFeed(context: Context, dataset: ArrayList<SchoolFeed>,
                        private val listener: SchoolFeedActivity.OnLikedInteraction
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val mContext: Context = context
    val arrData: ArrayList<SchoolFeed> = dataset
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getItemViewType(position: Int): Int {
        // Header and post rows get separate holder types, and onBindViewHolder tells them apart by
        // holder class.
        return if (arrData[position].isHeader) ROW_HEADER else ROW_FEED
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ROW_HEADER) {
            HeaderHolder(inflater.inflate(R.layout.item_school_feed_header, parent, false))
        } else {
            FeedHolder(inflater.inflate(R.layout.item_school_feed, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return arrData.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val feed = arrData[position]

        if (holder is HeaderHolder) {
            holder.tvDate.text = feed.description
            return
        }

        val feedHolder = holder as FeedHolder
        feedHolder.tvAuthor.text = feed.fullName
        // Empty, null or literal "null" parts are dropped before joining; e.g. role Teacher with
        // subject "null" shows only Teacher, and when both are present they are joined by a
        // vertical bar.
        feedHolder.tvRole.text = listOf(feed.personRoleType, feed.subjectDisplayName)
                .filter { !TextUtils.isEmpty(it) && !it.equals("null", true) }
                .joinToString(" | ")
        // The post time is epoch milliseconds, shown in 12-hour form with AM/PM in the device's
        // default locale and time zone.
        feedHolder.tvTime.text = SimpleDateFormat("hh:mm a").format(Date(feed.feedPostTime))
        feedHolder.tvHeading.text = feed.heading
        // Hidden when empty so a post without a heading leaves no gap.
        feedHolder.tvHeading.visibility = if (TextUtils.isEmpty(feed.heading)) View.GONE else View.VISIBLE
        feedHolder.tvDescription.text = feed.description

        // Cleared first because a reused holder still carries the previous post's images.
        feedHolder.llImages.removeAllViews()
        val imageUrls: List<String>? = feed.feedImageUrls
        if (imageUrls != null) {
            for (url in imageUrls) {
                val ivImage = ImageView(mContext)
                // Full-width images keep their aspect ratio, so each height follows its picture;
                // Glide loads them asynchronously into the new views.
                ivImage.adjustViewBounds = true
                ivImage.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                feedHolder.llImages.addView(ivImage)
                Glide.with(mContext).load(url).into(ivImage)
            }
        }

        // Only a count of exactly one gets the singular; zero and every other count read as N
        // likes.
        feedHolder.tvLikes.text = if (feed.likes == 1) "1 like" else "${feed.likes} likes"
        feedHolder.ivLike.setImageResource(
                if (feed.likedBySelf) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off)
        feedHolder.ivLike.setOnClickListener {
            // The position is taken at tap time, not at bind time, so it stays right after rows
            // move; NO_POSITION is dropped.
            val pos = feedHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) listener.onLikeclicked(pos)
        }
    }

    class HeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDate: TextView = itemView.findViewById(R.id.tvFeedDate)
    }

    class FeedHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvAuthor: TextView = itemView.findViewById(R.id.tvFeedAuthor)
        val tvRole: TextView = itemView.findViewById(R.id.tvFeedRole)
        val tvTime: TextView = itemView.findViewById(R.id.tvFeedTime)
        val tvHeading: TextView = itemView.findViewById(R.id.tvFeedHeading)
        val tvDescription: TextView = itemView.findViewById(R.id.tvFeedDescription)
        val llImages: LinearLayout = itemView.findViewById(R.id.llFeedImages)
        val ivLike: ImageView = itemView.findViewById(R.id.ivFeedLike)
        val tvLikes: TextView = itemView.findViewById(R.id.tvFeedLikes)
    }

    companion object {
        private const val ROW_HEADER = 0
        private const val ROW_FEED = 1
    }
}
