/*
 * Feeds a RecyclerView from a list of CalendarData rows, where each row is either a month header
 * or an event entry. getItemViewType picks a row type from isHeader, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder fills the holder's text views. Event start and end
 * arrive as strings whose format depends on the row's time type, and they are re-rendered for
 * display.
 */
package com.evvalor.playablo.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evvalor.playablo.R
import com.evvalor.playablo.data.CalendarData

import java.text.SimpleDateFormat

/**
 * The given list is kept by reference, so later changes the caller makes to it are what the
 * adapter reads.
 */
class CalendarAdapter (context: Context, dataset: ArrayList<CalendarData>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val mContext: Context
    private val inflater: LayoutInflater
    val arrData: ArrayList<CalendarData>
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        // Both layouts share one holder class; ids missing from a layout give null from
        // findViewById, so tvMonth and tvTitle are declared nullable.
        if (viewType == ROW_HEADER) {
            val view = inflater.inflate(R.layout.calendar_header_item, parent, false)
            viewHolder = CalendarHolder(view)
        } else {
            val view = inflater.inflate(R.layout.calendar_content_item, parent, false)
            viewHolder = CalendarHolder(view)
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return arrData.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder1 = holder as CalendarHolder
        if (arrData[position].isHeader) {
            holder1.tvMonth?.text = arrData[position].title
        } else {
            holder1.tvTitle?.text = arrData[position].title

            // DAY and DAYS parse a bare date and show day and month, while DAYS_RANGE parses a
            // timestamp with an offset and also shows a 12-hour time; any other type uses the
            // locale default format for both parsing and display.
            val pattern : String?
            val apiFormat = when (arrData[position].time.type) {
                "DAY" -> {
                    pattern = "dd MMM"
                    SimpleDateFormat("yyyy-MM-dd")
                }
                "DAYS" -> {
                    pattern = "dd MMM"
                    SimpleDateFormat("yyyy-MM-dd")
                }
                "DAYS_RANGE" -> {
                    pattern = "hh:mm a, dd MMM"
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mmXXX")
                }
                else -> {
                    pattern = null
                    SimpleDateFormat()
                }
            }

            val sdf = if (pattern != null) SimpleDateFormat(pattern) else SimpleDateFormat()

            var startDate = sdf.format(apiFormat.parse(arrData[position].start))
            val endDate = sdf.format(apiFormat.parse(arrData[position].end))
            // If both ends render the same, as for a single-day event, only the start is shown;
            // otherwise they are joined with "to".
            if (startDate != endDate)
                startDate = "$startDate to $endDate"

            // The badge shows only the day of month of the start, parsed again from the raw
            // string.
            holder1.tvCalendar.text = SimpleDateFormat("dd").format(apiFormat.parse(arrData[position].start))
            if (!TextUtils.isEmpty(arrData[position].description)) {
                val startDateDesc = startDate + " " + "|" + " " + "" + arrData[position].description
            }

        }
    }

    class CalendarHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvMonth: TextView? = itemView.findViewById(R.id.tvMonth)
        val tvTitle: TextView? = itemView.findViewById(R.id.tvTitle)
        val tvCalendar: TextView = itemView.findViewById(R.id.tvCalendar)
    }

    /**
     * The returned value is the viewType that onCreateViewHolder branches on.
     */
    override fun getItemViewType(position: Int): Int {
        return if (arrData[position].isHeader) {
            ROW_HEADER
        } else {
            ROW_CONTENT
        }
    }

    companion object {
        private const val ROW_HEADER = 0
        private const val ROW_CONTENT = 1
    }

    init {
        mContext = context
        arrData = dataset
        // The inflater is fetched once from the given context and reused for every row.
        inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }


}
