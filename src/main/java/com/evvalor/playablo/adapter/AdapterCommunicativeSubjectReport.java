/*
 * Lists per-skill Communicative English report rows. Each row shows a title, a pronunciation bar
 * out of 100 with a percent label, and a fluency bar out of 330 with a plain number. Rows whose
 * type is "subject" get green bar drawables and their own view type. Tapping a row opens a
 * CommunicativeEnglishSubjectReportPopUp for that row, shown under a fixed tag through the hosting
 * activity's fragment manager.
 */
package com.evvalor.playablo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.playablo.R;
import com.evvalor.playablo.dialogs.CommunicativeEnglishSubjectReportPopUp;
import com.evvalor.playablo.fragments.FragmentParentSubjectReport;
import com.cyterix.decider.base.BaseActivity;

import java.util.ArrayList;

public class AdapterCommunicativeSubjectReport extends RecyclerView.Adapter {

    private Context mContext;
    private ArrayList<FragmentParentSubjectReport.SubjectReportCommunicativeEnglish> arrData = new ArrayList<>();
    private LayoutInflater inflater;
   String subjectName;

    public AdapterCommunicativeSubjectReport(Context mContext, String subjectName, ArrayList<FragmentParentSubjectReport.SubjectReportCommunicativeEnglish> arrSubjectRepItems) {

        this.mContext = mContext;
        // Keeps the caller's list itself, not a copy, so later changes to that list show up once
        // the caller notifies the adapter.
        arrData = arrSubjectRepItems;
       this.subjectName=subjectName;

        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        View view = inflater.inflate(R.layout.communicative_eng_sub_report, parent, false);
        holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ViewHolder viewHolder = (ViewHolder) holder;

        viewHolder.tvTitle.setText(arrData.get(position).getSkillName());
        viewHolder.pronunciationProgress.setProgress(arrData.get(position).getPronunciation());
        viewHolder.fluencyProgress.setProgress(arrData.get(position).getFluency());
        viewHolder.tvPronunciation.setText("" + arrData.get(position).getPronunciation() + "%");
        // Fluency is shown as a raw number against the bar's 330 maximum; a value of 165 fills
        // half the bar and reads "165".
        viewHolder.tvFluency.setText("" + arrData.get(position).getFluency());

        // Only subject rows change the drawable. Because getItemViewType gives them their own
        // type, a holder turned green here is reused only for other subject rows.
        if (arrData.get(position).getType().equalsIgnoreCase("subject")) {
            viewHolder.fluencyProgress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.sub_report_progress_green));
            viewHolder.pronunciationProgress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.sub_report_progress_green));
        }

        // The context must be a BaseActivity, as it is cast here to reach its fragment manager.
        FragmentManager fragmentManager = ((BaseActivity) mContext).getSupportFragmentManager();
        viewHolder.parentLayout.setOnClickListener(view -> {

            CommunicativeEnglishSubjectReportPopUp subjectReportPopUp = (CommunicativeEnglishSubjectReportPopUp) fragmentManager.findFragmentByTag("subject_report_popup");
            // Looking up the tag first keeps a second popup from being shown while one is already
            // attached.
            if (subjectReportPopUp == null) {
                subjectReportPopUp = new CommunicativeEnglishSubjectReportPopUp(arrData.get(position),subjectName, mContext);
                subjectReportPopUp.show(fragmentManager, "subject_report_popup");
            }
        });


    }

    @Override
    public int getItemCount() {
        return arrData.size();
    }

    @Override
    public int getItemViewType(int position) {

        // The type must not be null; "subject" in any letter case maps to type 0 and everything
        // else to 1.
        String type = arrData.get(position).getType();
        if (type.equalsIgnoreCase("subject"))
            return 0;
        else
            return 1;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle, tvPronunciation, tvFluency;
        ProgressBar pronunciationProgress,fluencyProgress;
        ConstraintLayout parentLayout;

        public ViewHolder(View view) {

            super(view);
            parentLayout = view.findViewById(R.id.parentLayout);
            tvTitle = view.findViewById(R.id.tvTitle);
            pronunciationProgress = view.findViewById(R.id.accuProgress);
            tvPronunciation = view.findViewById(R.id.tvPronunciation);
            fluencyProgress = view.findViewById(R.id.fluencyProgress);
            tvFluency = view.findViewById(R.id.tvFluency);
            pronunciationProgress.setMax(100);
            // The maximums are set once per holder, before any progress is bound, so values are
            // scaled against 100 and 330.
            fluencyProgress.setMax(330);

        }
    }

}
