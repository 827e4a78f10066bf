/*
 * Binds timetable periods into a RecyclerView, one row per entry of the list passed in. The
 * adapter keeps that list itself, so once notified its count and rows reflect the caller's current
 * contents.
 */
package com.evvalor.playablo.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvalor.playablo.R
import com.evvalor.playablo.data.TimeTableItems

/**
 * Periods of the selected weekday: start time, subject, activity type and teacher. The list is
 * the activity's own, refilled in place when another day tab is chosen.
 */
class AdapterTimeTable(context: Context, dataset: ArrayList<TimeTableItems>
) : RecyclerView.Adapter<AdapterTimeTable.PeriodHolder>() {

    val mContext: Context = context
    val arrData: ArrayList<TimeTableItems> = dataset

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PeriodHolder {
        return PeriodHolder(LayoutInflater.from(mContext).inflate(R.layout.item_time_table, parent, false))
    }

    override fun getItemCount(): Int {
        return arrData.size
    }

    override fun onBindViewHolder(holder: PeriodHolder, position: Int) {
        val item = arrData[position]
        // The start time is shown as the item already formats it; the adapter does no time
        // formatting.
        holder.tvTime.text = item.formattedStartTime
        holder.tvSubject.text = item.subject
        holder.tvActivity.text = item.activityType
        // Null, empty and literal "null" name parts are dropped before joining with a space; e.g.
        // first name A with last name "null" shows just A, and with both missing the text is
        // empty.
        holder.tvTeacher.text = listOf(item.teacherFirstName, item.teacherLastName)
                .filter { it != null && it.isNotEmpty() && !it.equals("null", true) }
                .joinToString(" ")
    }

    class PeriodHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTime: TextView = itemView.findViewById(R.id.tvPeriodTime)
        val tvSubject: TextView = itemView.findViewById(R.id.tvPeriodSubject)
        val tvActivity: TextView = itemView.findViewById(R.id.tvPeriodActivity)
        val tvTeacher: TextView = itemView.findViewById(R.id.tvPeriodTeacher)
    }
}
