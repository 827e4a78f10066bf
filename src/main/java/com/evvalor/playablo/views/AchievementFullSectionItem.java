/*
 * Renders one achievement section: a subject heading above a grid of badges. Tapping a badge opens
 * an AchievementDialog with that badge's title, description and active icon. bindBadge stores the
 * children list, which both the grid adapter and the click listener read by position, so it must
 * run before the grid is shown or clicked. Badges with no count are drawn with their disabled
 * icon.
 */
package com.evvalor.playablo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.AchievementData;
import com.evvalor.playablo.data.CommonData;

import java.util.ArrayList;

public class AchievementFullSectionItem extends RelativeLayout {

    private TextView tvName;
    private GridView gvBadges;
    private ArrayList<AchievementData> arrChildren;
    private AchievementData headerData;
    /**
     * Set only in bindBadge. When true, grid labels show the bare title without the count.
     */
    private boolean isTargetPointSection = false;
    private AdapterAchievements adapterAchievements;

    public AchievementFullSectionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_achieve_full_secion, this);
        tvName = (TextView) findViewById(R.id.tvName);
        gvBadges = (GridView) findViewById(R.id.gvBadges);
    }

    public void bindBadge(AchievementData headerData, ArrayList<AchievementData> arrChildren) {
        this.headerData = headerData;
        this.arrChildren = arrChildren;
        tvName.setText(headerData.getSubjectName());
        adapterAchievements = new AdapterAchievements(arrChildren);
        gvBadges.setAdapter(adapterAchievements);
        gvBadges.setOnItemClickListener(onBadgeClick);
        // A heading whose name finds no subject through getSubject is treated as a target-point
        // section. The flag is set after the adapter is attached, but it is read in getView, so
        // rows rendered afterwards pick it up.
        if (CommonData.SUBJECTDATA.getSubject(headerData.getSubjectName(), true) == null) {
            isTargetPointSection = true;
        }
    }


    private AdapterView.OnItemClickListener onBadgeClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AchievementData data = arrChildren.get(position);
            // The dialog always has a single "OK" button, which simply closes it.
            new AchievementDialog(getContext(), data.getBadgeTitle(), data.getDescription(), new String[]{"OK"}, data.getEnumAchievement().getActiveDrawable()).show();

        }
    };

    private class AdapterAchievements extends BaseAdapter {

        public AdapterAchievements(ArrayList<AchievementData> arr) {
            this.arrChildren = arr;
        }

        private ArrayList<AchievementData> arrChildren;

        @Override
        public int getCount() {
            return arrChildren.size();
        }

        @Override
        public Object getItem(int position) {
            return arrChildren.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; the click listener relies on position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused; a new one is inflated only when none is supplied.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_item_achieve_full_grid, parent, false);
            }
            AchievementData data = arrChildren.get(position);
            ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
            // A count of zero or below selects the disabled icon; otherwise the active one is
            // used.
            int resId = data.getBadgeCount() <= 0 ? data.getEnumAchievement().getDisabledDrawable() : data.getEnumAchievement().getActiveDrawable();
            ivIcon.setImageDrawable(getResources().getDrawable(resId));
            TextView tvBadgeName = (TextView) convertView.findViewById(R.id.tvBadgeName);
            // Example: count 3 and title Star give "3 Star"; count 0 gives just "Star".
            String text = (data.getBadgeCount() <= 0 ? "" : data.getBadgeCount() + " ") + data.getBadgeTitle();
            tvBadgeName.setText(isTargetPointSection ? data.getBadgeTitle() : text);
            return convertView;
        }
    }
}
