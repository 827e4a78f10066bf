/*
 * Feeds a ListView with leaderboard rows showing rank, child name, points, a profile icon and one
 * location column. One row, tracked by position, is highlighted with a tab background and white
 * text, and setSelectedItem moves that highlight and redraws. The division filter decides what the
 * location column shows. The two-argument notifyDataSetChanged swaps both the rows and the filter
 * before redrawing.
 */
package com.evvalor.playablo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.LeaderBoardData;
import com.cyterix.decider.base.utils.ImageUtils;

import java.util.ArrayList;

public class AdapterLeaderBoard extends BaseAdapter {

    /**
     * Starts at 0, so the first row is highlighted until setSelectedItem is called.
     */
    private int selectedChildPos=0;
    private Context mContext;
    private ArrayList<LeaderBoardData> arrLeaderBoard;
    private CommonData.DIVISION_FILTER divisionFilter;

    public AdapterLeaderBoard(Context mContext, ArrayList<LeaderBoardData> arrLeaderBoard,CommonData.DIVISION_FILTER divisionFilter) {
        this.mContext = mContext;
        this.arrLeaderBoard = arrLeaderBoard;
        this.divisionFilter = divisionFilter;
    }

    @Override
    public int getCount() {
        return arrLeaderBoard.size();
    }

    /**
     * Replaces the list reference and the filter together, so the rows and their location column
     * stay consistent when redrawn.
     */
    public void notifyDataSetChanged(ArrayList<LeaderBoardData> arrData,CommonData.DIVISION_FILTER divisionFilter) {
        this.arrLeaderBoard = arrData;
        this.divisionFilter=divisionFilter;
        super.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return arrLeaderBoard.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectedItem(int selectedItem) {
        selectedChildPos=selectedItem;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LeaderBoardData item = (LeaderBoardData) getItem(position);
        ViewHolder holder = null;
        // Rows are recycled: a new view stores its ViewHolder as its tag, and a reused view gets
        // it back from there.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_item_child_leader_board, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both background and text colour are set on every bind, because a recycled view may still
        // carry the highlight from another position.
        if (selectedChildPos== position) {
            ImageUtils.setBackgroundDrawable(convertView, mContext.getResources().getDrawable(R.drawable.tab_leaderboard));
        } else {
            ImageUtils.setBackgroundDrawable(convertView, null);
        }
        holder.setContainerTheme(selectedChildPos == position);
        holder.tvChildName.setText(item.getChildName());
        holder.tvRank.setText(item.getRank() + "");
        holder.tvPoints.setText(item.getPoints() + "");
        // getDrawableProfileDefault must return a drawable resource id, as it is loaded directly
        // from resources.
        holder.ivProfile.setImageDrawable(mContext.getResources().getDrawable(item.getDrawableProfileDefault()));

        String city="";
        // SCHOOL leaves the column empty and CITY shows the school name. Any other filter,
        // including null, shows the city.
        if(divisionFilter!= CommonData.DIVISION_FILTER.SCHOOL){
            if(divisionFilter== CommonData.DIVISION_FILTER.CITY)
                city=item.getSchool();
            else
                city=item.getCity();
        }
        holder.tvCity.setText(city);
        return convertView;
    }

    private class ViewHolder {
        public TextView tvRank, tvChildName, tvCity, tvPoints;
        public ImageView ivProfile;
        private int selectedTextColor;
        private int normalTextColor;

        public ViewHolder(View view) {
            tvRank = view.findViewById(R.id.tvRank);
            tvChildName = view.findViewById(R.id.tvName);
            tvCity = view.findViewById(R.id.tvCity);
            tvPoints = view.findViewById(R.id.tvPoints);
            ivProfile = view.findViewById(R.id.ivSrcIcon);
            // The colours are resolved once per holder and reused by setContainerTheme on every
            // bind.
            selectedTextColor = mContext.getResources().getColor(R.color.white);
            normalTextColor = mContext.getResources().getColor(R.color.app_text_color_dark);
        }

        public void setContainerTheme(boolean isSelected) {
            int themeColor = isSelected ? selectedTextColor : normalTextColor;
            tvRank.setTextColor(themeColor);
            tvChildName.setTextColor(themeColor);
            tvCity.setTextColor(themeColor);
            tvPoints.setTextColor(themeColor);
        }
    }
}
