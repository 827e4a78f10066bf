/*
 * Shows one row per child record in a RecyclerView and opens the add or edit child screen when a
 * row's edit icon is tapped. onCreateViewHolder inflates the row layout and hands it to
 * ProfileHolder. onBindViewHolder then fills that row from dataList at the given position and sets
 * up the click. When a record has no section name, the grade line falls back to a lookup in
 * StorageManager by grade id.
 */
package com.evvalor.playablo.adapter

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evvalor.playablo.R
import com.evvalor.playablo.activities.AddEditChildActivity
import com.evvalor.playablo.data.ChildDetail
import com.cyterix.decider.base.config.StorageManager

class ProfileSettingAdapter(
    val mContext: Context, val dataList: List<ChildDetail>
) : RecyclerView.Adapter<ProfileSettingAdapter.ProfileHolder>() {


    /**
     * Created once per adapter from the same context and used only for the grade fallback during
     * binding.
     */
    val storageManager = StorageManager.getInstance(mContext)

    /**
     * Looks up every child view once when the row is created, so that binding only sets text and
     * listeners.
     */
    class ProfileHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val childName: TextView = itemView.findViewById(R.id.childName)
        val childGrade: TextView = itemView.findViewById(R.id.childGrade)
        val childSchool: TextView = itemView.findViewById(R.id.childSchool)
        val childUUID: TextView = itemView.findViewById(R.id.childUUID)
        val childCity: TextView = itemView.findViewById(R.id.childCity)
        val editChild: ImageView = itemView.findViewById(R.id.iv_editChild)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileHolder {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies the layout params.
        val view = LayoutInflater.from(mContext)
            .inflate(R.layout.adapter_profile_settings, parent, false)
        return ProfileHolder(view)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(holder: ProfileHolder, position: Int) {
        holder.childName.text = dataList[position].getFirstName()

        // Values that are empty or the literal text "null" are not shown
        if ((!TextUtils.isEmpty(dataList[position].getSchoolName())) && (dataList[position].getSchoolName() != "null")) {
            holder.childSchool.text = dataList[position].getSchoolName()
        } else {
            holder.childSchool.text = ""
        }
        if ((!TextUtils.isEmpty(dataList[position].getCityName())) && (dataList[position].getCityName() != "null")) {
            holder.childCity.text = dataList[position].getCityName()
        } else {
            holder.childCity.text = ""
        }
        // A section name replaces the grade; without one, the text comes from
        // storageManager.getGrade using the record's grade id.
        if ((!TextUtils.isEmpty(dataList[position].getSectionName())) && (dataList[position].getSectionName() != "null")) {
            holder.childGrade.text = dataList[position].getSectionName()
        } else {
            holder.childGrade.text = storageManager.getGrade(dataList[position].getGradeId(), 4)
        }
        val uuid = dataList[position].getUuid()
        if (!TextUtils.isEmpty(uuid) && (uuid != "null")) {
            holder.childUUID.text = uuid
        } else {
            holder.childUUID.text = ""
        }

        // The listener reads the record at the position it was bound with; each tap builds a new
        // intent from that record.
        holder.editChild.setOnClickListener {
            val intent = Intent(mContext, AddEditChildActivity::class.java)
            intent.putExtra("isEdit", true)
            intent.putExtra("childName", dataList[position].getFirstName())
            intent.putExtra("childGrade", dataList[position].getGradeId())
            intent.putExtra("childSchool", dataList[position].getSchoolName())
            // Taken from the shown text rather than the record, so an empty or "null" uuid is sent
            // as an empty string.
            intent.putExtra("childUUID", holder.childUUID.text.toString())
            intent.putExtra("childId", dataList[position].getChildId())
            // The other extras pass the record's raw values, so school and city names can still be
            // empty or "null" here.
            intent.putExtra("cityName", dataList[position].getCityName())
            intent.putExtra("SchoolId", dataList[position].getSchoolId())
            intent.putExtra("familyId", dataList[position].getFamilyId())
            intent.putExtra("cityId", dataList[position].getCityId())
            intent.putExtra("sectionId", dataList[position].getSectionId())
            intent.putExtra("schoolCode", dataList[position].getSchoolCode())
            mContext.startActivity(intent)
        }

    }
}
