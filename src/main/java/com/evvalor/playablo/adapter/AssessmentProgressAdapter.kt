/*
 * Fills a RecyclerView with one row per map entry, where each row shows the pre- and
 * post-assessment results from one list of AssessmentProgress records. onBindViewHolder turns the
 * map's keys into an array on every bind and uses the row position as an index into it. Records
 * with mode 5 go to the pre columns and all other modes go to the post columns. Each value's text
 * colour comes from a query against AssessmentColorCode ranges through the adapter's Realm
 * instance. The view holder looks up the row's TextViews once, when the row is created.
 */
package com.evvalor.playablo.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evvalor.playablo.R
import com.evvalor.playablo.data.AssessmentColorCode
import com.evvalor.playablo.data.AssessmentProgress

import io.realm.Realm

class AssessmentProgressAdapter(context: Context,
                                data: Map<Int, ArrayList<AssessmentProgress>>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mContext: Context
    private val inflater: LayoutInflater
    private val dataList: Map<Int, ArrayList<AssessmentProgress>>
    /**
     * The Realm instance is opened when the adapter is built. Realm instances are confined to the
     * thread that opened them, so binding must run on that same thread, normally the main thread.
     */
    var realmData: Realm = Realm.getDefaultInstance()

    init {
        mContext = context
        dataList = data
        inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies the layout params.
        val view = inflater.inflate(R.layout.adapter_assessment_progress, parent, false)
        var holder = ViewHolder(view)
        return holder
    }

    override fun getItemCount(): Int {
        // There is one row per map key, not one per record; a key holding three records still
        // makes a single row.
        return dataList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder1 = holder as ViewHolder
        // Row order follows the map's iteration order, so a map with keys inserted as 7 and then 2
        // shows key 7 at position 0 when the map keeps insertion order.
        val keys = dataList.keys.toTypedArray()
        val assessmentList = dataList[keys[position]]
        // Both N/A labels start visible because holders are reused; a matching record below hides
        // the relevant one.
        holder1.pre_na.visibility = View.VISIBLE
        holder1.post_na.visibility = View.VISIBLE

        // With an empty list nothing below runs, so both N/A labels stay visible.
        if (assessmentList!!.size > 0) {
            // Both headings use the first record's segmentId, for example segmentId 3 gives "Pre
            // Assessment 3".
            holder1.pre_heading.text = "Pre Assessment " + assessmentList[0].segmentId
            holder1.post_heading.text = "Post Assessment " + assessmentList[0].segmentId
            // If two records share a mode and competency, the later one overwrites the same views,
            // so the last record in the list wins.
            for (assessment in assessmentList) {
                if (assessment.mode == 5) {
                    holder1.pre_na.visibility = View.GONE
                    holder1.pre_fluency_value.text = assessment.fluency.toString()
                    // This finds the first Fluency range where LowerValue <= fluency <=
                    // UpperValue; for example, fluency 42 matches a 40..60 range. If no range
                    // matches, the colour is left unchanged. Color.parseColor throws
                    // IllegalArgumentException on a string it cannot parse.
                    var ACC = realmData.where(AssessmentColorCode::class.java).lessThanOrEqualTo("LowerValue", assessment.fluency).greaterThanOrEqualTo("UpperValue", assessment.fluency).equalTo("Type", "Fluency").findFirst()
                    val color = ACC?.Color
                    if (color != null) holder1.pre_fluency_value.setTextColor(Color.parseColor(color))

                    // competencyId 1 goes to beginner and 2 goes to intermediary; every other id,
                    // including 0 or negatives, goes to advanced.
                    if (assessment.competencyId == 1) {
                        // The percentage is shown with a suffix, so 75 becomes "75%", and it is
                        // coloured from the Accuracy ranges in the same way as fluency.
                        holder1.pre_beginner_value.text = assessment.percentage.toString() + "%"
                        var ACC = realmData.where(AssessmentColorCode::class.java).lessThanOrEqualTo("LowerValue", assessment.percentage).greaterThanOrEqualTo("UpperValue", assessment.percentage).equalTo("Type", "Accuracy").findFirst()
                        val color = ACC?.Color
                        if (color != null) holder1.pre_beginner_value.setTextColor(Color.parseColor(color))
                    } else if (assessment.competencyId == 2) {
                        holder1.pre_intermediary_value.text = assessment.percentage.toString() + "%"
                        var ACC = realmData.where(AssessmentColorCode::class.java).lessThanOrEqualTo("LowerValue", assessment.percentage).greaterThanOrEqualTo("UpperValue", assessment.percentage).equalTo("Type", "Accuracy").findFirst()
                        val color = ACC?.Color
                        if (color != null) holder1.pre_intermediary_value.setTextColor(Color.parseColor(color))
                    } else {
                        holder1.pre_advanced_value.text = assessment.percentage.toString() + "%"
                        var ACC = realmData.where(AssessmentColorCode::class.java).lessThanOrEqualTo("LowerValue", assessment.percentage).greaterThanOrEqualTo("UpperValue", assessment.percentage).equalTo("Type", "Accuracy").findFirst()
                        val color = ACC?.Color
                        if (color != null) holder1.pre_advanced_value.setTextColor(Color.parseColor(color))
                    }
                } else {
                    // Any mode other than 5, for example a null-free 0 or 6, fills the post
                    // columns using the same fluency and accuracy lookups as the pre branch.
                    holder1.post_na.visibility = View.GONE
                    holder1.post_na.visibility = View.GONE
                    holder1.post_fluency_value.text = assessment.fluency.toString()
                    var ACC = realmData.where(AssessmentColorCode::class.java).lessThanOrEqualTo("LowerValue", assessment.fluency).greaterThanOrEqualTo("UpperValue", assessment.fluency).equalTo("Type", "Fluency").findFirst()
                    val color = ACC?.Color
                    if (color != null) holder1.post_fluency_value.setTextColor(Color.parseColor(color))

                    if (assessment.competencyId == 1) {
                        holder1.post_beginner_value.text = assessment.percentage.toString() + "%"
                        var ACC = realmData.where(AssessmentColorCode::class.java).lessThanOrEqualTo("LowerValue", assessment.percentage).greaterThanOrEqualTo("UpperValue", assessment.percentage).equalTo("Type", "Accuracy").findFirst()
                        val color = ACC?.Color
                        if (color != null) holder1.post_beginner_value.setTextColor(Color.parseColor(color))
                    } else if (assessment.competencyId == 2) {
                        holder1.post_intermediary_value.text = assessment.percentage.toString() + "%"
                        var ACC = realmData.where(AssessmentColorCode::class.java).lessThanOrEqualTo("LowerValue", assessment.percentage).greaterThanOrEqualTo("UpperValue", assessment.percentage).equalTo("Type", "Accuracy").findFirst()
                        val color = ACC?.Color
                        if (color != null) holder1.post_intermediary_value.setTextColor(Color.parseColor(color))
                    } else {
                        holder1.post_advanced_value.text = assessment.percentage.toString() + "%"
                        var ACC = realmData.where(AssessmentColorCode::class.java).lessThanOrEqualTo("LowerValue", assessment.percentage).greaterThanOrEqualTo("UpperValue", assessment.percentage).equalTo("Type", "Accuracy").findFirst()
                        val color = ACC?.Color
                        if (color != null) holder1.post_advanced_value.setTextColor(Color.parseColor(color))
                    }
                }
            }
        }
    }

    /**
     * This is an inner class, so each holder keeps a reference to its adapter.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var pre_heading: TextView = itemView.findViewById(R.id.pre_heading)
        var pre_beginner_value: TextView = itemView.findViewById(R.id.pre_beginner_value)
        /**
         * The property pre_intermediary_value is bound to the view whose id is
         * pre_intermidiate_value.
         */
        var pre_intermediary_value: TextView = itemView.findViewById(R.id.pre_intermidiate_value)
        var pre_advanced_value: TextView = itemView.findViewById(R.id.pre_advanced_value)
        var pre_fluency_value: TextView = itemView.findViewById(R.id.pre_fluency_value)
        var pre_na: TextView = itemView.findViewById(R.id.pre_na)
        // post
        var post_heading: TextView = itemView.findViewById(R.id.post_heading)
        var post_beginner_value: TextView = itemView.findViewById(R.id.post_beginner_value)
        /**
         * The property post_intermediary_value is bound to the view whose id is
         * post_intermidiate_value.
         */
        var post_intermediary_value: TextView = itemView.findViewById(R.id.post_intermidiate_value)
        var post_advanced_value: TextView = itemView.findViewById(R.id.post_advanced_value)
        var post_fluency_value: TextView = itemView.findViewById(R.id.post_fluency_value)
        var post_na: TextView = itemView.findViewById(R.id.post_na)
    }
}
