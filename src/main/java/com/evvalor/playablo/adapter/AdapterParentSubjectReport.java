/*
 * Binds skill report rows into a RecyclerView and, on tap, hands a slice of the same rows to a
 * pop-up activity. The constructor reads the comparison filter once from the hosting activity's
 * radio group, so each bind picks the city, school or app figure from that fixed choice. Taps go
 * through the view holder, which looks up the row's current position and calls openSkillReport;
 * that method copies the topic's rows into a static list on the pop-up before starting it.
 */
package com.evvalor.playablo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.playablo.R;
import com.evvalor.playablo.activities.ActivityParentReportPopUp;
import com.evvalor.playablo.data.SubjectReportSkillData;

import java.util.ArrayList;

/**
 * One card per skill of a subject: the skill, its quizzes and the child's performance against the
 * performance the report's filter compares with (app, city or school). A tap opens the skill
 * report pop-up, which pages through the skills of the same topic.
 */
public class AdapterParentSubjectReport extends RecyclerView.Adapter<AdapterParentSubjectReport.ViewHolder> {

    private final Context mContext;
    private final ArrayList<SubjectReportSkillData> arrData;
    private final LayoutInflater inflater;
    /** The comparison the report's filter (app / city / school) chose, and its label. */
    private final int checkedFilter;
    private final CharSequence filterLabel;

    /** subjectType: "NE" or "SE"; only NE subjects come here (SE ones use AdapterCommunicativeSubjectReport). */
    public AdapterParentSubjectReport(Context mContext, ArrayList<SubjectReportSkillData> arrData, String subjectType) {
        this.mContext = mContext;
        this.arrData = arrData;
        inflater = LayoutInflater.from(mContext);
        // The context must be the activity that holds the filter group; if the group is absent the
        // adapter compares with the app figure and shows no label.
        RadioGroup filter = ((Activity) mContext).findViewById(R.id.radioFilterLevel);
        checkedFilter = filter == null ? R.id.radioAcrossApp : filter.getCheckedRadioButtonId();
        RadioButton checked = filter == null ? null : filter.findViewById(checkedFilter);
        filterLabel = checked == null ? "" : checked.getText();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.adapter_parent_subject_report, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SubjectReportSkillData item = arrData.get(position);
        holder.tvSkillName.setText(item.getSkillName());
        holder.tvSubtitle.setText(item.getSkillFunName());
        holder.tvTotalQuiz.setText("Total " + item.getTotalQuiz() + " Quizzes");
        holder.performanceProgress.setProgress(item.getChildPerformance());
        holder.tvPerformance.setText(item.getChildPerformance() + "%");
        // Any filter id other than city or school falls back to the app figure; e.g. with city
        // checked and a city performance of 72 the row shows the filter's label, a space and 72%.
        int other = checkedFilter == R.id.radioCity ? item.getCityPerformance()
                : checkedFilter == R.id.radioSchool ? item.getSchoolPerformance() : item.getAppPerformance();
        holder.tvComparison.setText(filterLabel + " " + other + "%");
    }

    @Override
    public int getItemCount() {
        return arrData.size();
    }

    private void openSkillReport(SubjectReportSkillData item) {
        // the pop-up pages through the skills of the item's topic: [start, end) of this list
        int start = Math.max(0, item.getStartSectionIndex());
        // Both ends are clamped into the list, so an end index past its size stops at the last
        // row; e.g. start 3 and end 7 copy rows 3 to 6.
        int end = Math.min(arrData.size(), item.getEndSectionIndex());
        // Copied into a new list so the pop-up holds its own rows, separate from this adapter's
        // list.
        ActivityParentReportPopUp.arrSelectedData = new ArrayList<>(arrData.subList(start, end));
        Intent intent = new Intent(mContext, ActivityParentReportPopUp.class);
        intent.putExtra(ActivityParentReportPopUp.EXTRA_SELECT_INDEX, item.getItemIndexInSection());
        intent.putExtra(ActivityParentReportPopUp.EXTRA_SUBJECT_NAME, item.getSubjectName());
        mContext.startActivity(intent);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvSkillName, tvSubtitle, tvTotalQuiz, tvPerformance, tvComparison;
        ProgressBar performanceProgress;

        ViewHolder(View view) {
            super(view);
            tvSkillName = view.findViewById(R.id.tvSkillName);
            tvSubtitle = view.findViewById(R.id.tvSubtitle);
            tvTotalQuiz = view.findViewById(R.id.tvTotalQuiz);
            tvPerformance = view.findViewById(R.id.tvPerformance);
            tvComparison = view.findViewById(R.id.tvComparison);
            performanceProgress = view.findViewById(R.id.performanceProgress);
            // Fixed at 100 so the percentage set in onBindViewHolder maps straight onto the bar.
            performanceProgress.setMax(100);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, and NO_POSITION (a row being removed) is ignored.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                openSkillReport(arrData.get(position));
            }
        }
    }
}
