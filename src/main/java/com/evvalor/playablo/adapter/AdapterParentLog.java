/*
 * Shows a parent's activity log as a RecyclerView of date header rows and quiz entry rows, split
 * by the isHeader flag of each ParentLogData. onCreateViewHolder inflates a header or entry layout
 * by view type. onBindViewHolder fills the date and day for headers, or the mode, points, icon and
 * subtitle for entries. Tapping an entry's review label opens one of two quiz review screens
 * through ActivityInvoker, chosen by the subject type that StorageManager maps the subject to. The
 * adapter keeps its own copy of the rows, refreshed by updatedata.
 */
package com.evvalor.playablo.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.data.ParentLogData;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.ImageUtils;
import com.cyterix.decider.base.utils.TypeCastUtils;

import java.util.ArrayList;

public class AdapterParentLog extends RecyclerView.Adapter {

    private static final int ROW_HEADER = 0;
    private static final int ROW_CONTENT = 1;

    private Context mContext;
    private ArrayList<ParentLogData> arrData = new ArrayList<>();
    private LayoutInflater inflater;
    private int selectedChildPos = 0;
    private int textColorPractice;
    private int textColorTimeTrial;

    public AdapterParentLog(Context mContext, ArrayList<ParentLogData> arrLogData) {
        // The context must be non-null, since it is used right after to get the inflater and the
        // colours.
        if (mContext != null)
            this.mContext = mContext;

        // Copies the rows into the adapter's own list, so later edits to the caller's list have no
        // effect until updatedata is called.
        this.arrData.clear();
        this.arrData.addAll(arrLogData);
        inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        textColorPractice = this.mContext.getResources().getColor(R.color.app_theme_color_blue_orsomething);
        textColorTimeTrial = this.mContext.getResources().getColor(R.color.app_theme_color_green);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        ViewHolder holder;


        if (viewType == ROW_HEADER) {
            view = inflater.inflate(R.layout.adapter_item_log_header, parent, false);
            holder = new ViewHolder(view, true);
        } else {
            view = inflater.inflate(R.layout.adapter_item_log, parent, false);
            holder = new ViewHolder(view, false);
        }
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ParentLogData data = arrData.get(position);
        String subject = data.getSubject();
        ViewHolder viewHolder = (ViewHolder) holder;
        // The flag fixed when the holder was created, not the data, decides which branch binds the
        // row. The two agree because the view type comes from the same row's isHeader.
        if (viewHolder.isHeader) {

            viewHolder.tvDate.setText(data.getDate());
            viewHolder.tvDay.setText(data.getDay());

        } else {


            // Time mode shows raw points with their label in the time-trial colour. Any other mode
            // shows a percentage, such as 80 as "80%", or nothing when the subject maps to type
            // "SE".
            if (data.getMode().equalsIgnoreCase("time")) {
                viewHolder.tvPointsLabel.setVisibility(View.VISIBLE);
                viewHolder.tvPoints.setText(data.getPoints() + "");
                viewHolder.tvPoints.setTextColor(textColorTimeTrial);
                ImageUtils.setBackgroundDrawable(viewHolder.ivIcon, mContext.getResources().getDrawable(R.drawable.log_subject_icon_bg_time_trial));
            } else {
                // The subject must map to a non-null type, because equalsIgnoreCase is called on
                // the result.
                if ((StorageManager.getInstance(mContext).getSubjectTypeFromMap(subject)).equalsIgnoreCase("SE"))
                    viewHolder.tvPoints.setText("");
                else
                    viewHolder.tvPoints.setText(data.getPoints() + "" + "%");

                viewHolder.tvPointsLabel.setVisibility(View.INVISIBLE);
                viewHolder.tvPoints.setTextColor(textColorPractice);
                ImageUtils.setBackgroundDrawable(viewHolder.ivIcon, mContext.getResources().getDrawable(R.drawable.log_subject_icon_bg_practice));
            }


            viewHolder.tvTitle.setText(data.getModeDisplayText());
            viewHolder.tvSubTitle.setText(data.getFullDisplaySubtitle());

            // The row position is stored in the tag because one shared listener serves every row
            // and reads the position back on click.
            viewHolder.tvReview.setTag(position);
            viewHolder.tvReview.setOnClickListener(onReviewClick);
            viewHolder.ivIcon.setImageDrawable(mContext.getResources().getDrawable(data.getSubjectDrawable()));
        }

    }

    private View.OnClickListener onReviewClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Disables the tapped label for one second so repeated taps do not open several review
            // screens. The Handler posts to the looper of the thread handling the click.
            v.setEnabled(false);
            new Handler().postDelayed(() -> {
                v.setEnabled(true);
            }, 1000);
            int position = TypeCastUtils.objToInt(v.getTag());
            ParentLogData data = arrData.get(position);
            // This check is case-sensitive: only "NE" goes to launchQuizReview with the current
            // child id, and every other type goes to launchCarnegieQuizReview.
            if ((StorageManager.getInstance(mContext).getSubjectTypeFromMap(data.getSubject())).equals("NE"))
                ActivityInvoker.launchQuizReview(mContext, StorageManager.getInstance(mContext).getCurrentChildId(), data.getQuizId(), data.getMode(), data.getSubject());
            else
                ActivityInvoker.launchCarnegieQuizReview(mContext, data.getQuizId(), data.getMode());
        }
    };


    @Override
    public int getItemViewType(int position) {
        // Positions past the end are treated as headers instead of reading outside the list.
        if (position >= arrData.size())
            return ROW_HEADER;
        ParentLogData data = arrData.get(position);
        return !data.isHeader() ? ROW_CONTENT : ROW_HEADER;
    }

    @Override
    public int getItemCount() {
        return arrData.size();
    }

    /**
     * Stores the selection and redraws every row.
     */
    public void setSelectedItem(int selectedItem) {
        selectedChildPos = selectedItem;
        notifyDataSetChanged();
    }

    public void updatedata(ArrayList<ParentLogData> list){
        arrData.clear();
        arrData.addAll(list);
        notifyDataSetChanged();
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvTitle, tvSubTitle, tvPoints, tvDate, tvDay, tvReview, tvPointsLabel, tvCommentCount,tvComment;
        public ImageView ivIcon;
        public boolean isHeader;

        public ViewHolder(View v, boolean isHeader) {
            super(v);
            this.isHeader = isHeader;
            tvDate = v.findViewById(R.id.tvDate);
            tvDay = v.findViewById(R.id.tvDay);
            tvTitle = v.findViewById(R.id.tvTitle);
            tvSubTitle = v.findViewById(R.id.tvSubTitle);
            tvPoints = v.findViewById(R.id.tvPoints);
            tvReview = v.findViewById(R.id.tvReview);
            tvPointsLabel = v.findViewById(R.id.tvPointsLabel);
            ivIcon = v.findViewById(R.id.ivIcon);
        }
    }
}
