/*
 * Builds one card row per SkillData for a list or grid backed by BaseAdapter. getView inflates
 * skill_card_view only when no recycled view is passed in, keeps its child views in a ViewHolder
 * stored as the view's tag, and restyles the row from its data on every call. The card's colours,
 * overlay, price label and free badge follow from remaining days and price. The video button
 * follows from the video count and subjectType: it opens the skill's video list through
 * ActivityInvoker, shows a toast, or is hidden.
 */
package com.evvalor.playablo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.data.SkillData;
import com.cyterix.decider.base.utils.DisplayUtils;
import com.cyterix.decider.base.utils.ImageUtils;

import java.util.ArrayList;

public class AdapterTopics extends BaseAdapter {

    private Context mContext;
    /**
     * The caller's list is kept by reference, not copied, so later changes to it appear once the
     * view is refreshed.
     */
    private ArrayList<SkillData> arrSkills;
    /**
     * Only compared with "NE", to decide what the video button does for a skill that has no
     * videos.
     */
    private String subjectType;

    public AdapterTopics(Context c, ArrayList<SkillData> arrSkills, String subjectType) {
        this.mContext = c;
        this.arrSkills = arrSkills;
        this.subjectType = subjectType;
    }

    @Override
    public int getCount() {
        return arrSkills.size();
    }

    @Override
    public Object getItem(int i) {
        return arrSkills.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id follows a row's place rather than its skill and
        // changes if the list is reordered.
        return i;
    }

    static class ViewHolder {
        public TextView tvLabel;
        public TextView tvSubTitle;
        public ImageView imgOverlay;
        public ImageView freeimg;
        public View line;
        public TextView topicPrice;
        public ConstraintLayout videoButton;
        /**
         * The button background from the layout, saved once so a recycled row that was given the
         * grey drawable can get its original background back.
         */
        public Drawable videoButtonBg;

        public ViewHolder(View base) {
            tvLabel = base.findViewById(R.id.tvBtnLabel);
            tvSubTitle = base.findViewById(R.id.tvSubTitle);
            imgOverlay = base.findViewById(R.id.imgOverlay);
            freeimg = base.findViewById(R.id.freeimg);
            line = base.findViewById(R.id.mline);
            topicPrice = base.findViewById(R.id.topicPrice);
            videoButton = base.findViewById(R.id.videoButton);
            videoButtonBg = videoButton.getBackground();
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        final SkillData data = arrSkills.get(i);
        // Null means there is no row to recycle; a recycled view already carries the ViewHolder
        // tag set here on an earlier call.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.skill_card_view, parent, false);
            view.setTag(new ViewHolder(view));
        }
        ViewHolder holder = (ViewHolder) view.getTag();


        holder.tvLabel.setText(data.getSkillFunName());
        holder.tvSubTitle.setText(data.getSkillName());
        // A price of 99 reads "Rs. 99 for 1 Month"; the text is set on every row but shown only in
        // the unpurchased, priced branch.
        holder.topicPrice.setText("Rs. " + data.getSkillPrice() + " for 1 Month");
        Drawable drawable;
        //purchased
        if (data.getSkillRemainingDays() > 0) {
            if (data.getSkillPrice() > 0) {
                drawable = mContext.getResources().getDrawable(R.drawable.green_card_skill);
                holder.imgOverlay.setVisibility(View.GONE);
                holder.tvLabel.setTextColor(Color.WHITE);
                holder.tvSubTitle.setTextColor(Color.WHITE);
                holder.line.setBackgroundColor(Color.WHITE);
                holder.topicPrice.setVisibility(View.INVISIBLE);
                holder.freeimg.setVisibility(View.GONE);
            } else {
                drawable = mContext.getResources().getDrawable(R.drawable.green_card_skill);
                holder.imgOverlay.setVisibility(View.GONE);
                holder.tvLabel.setTextColor(Color.WHITE);
                holder.tvSubTitle.setTextColor(Color.WHITE);
                holder.line.setBackgroundColor(Color.WHITE);
                holder.topicPrice.setVisibility(View.INVISIBLE);
                holder.freeimg.setVisibility(View.VISIBLE);
            }

        } else if (data.getSkillPrice() > 0) {
            drawable = mContext.getResources().getDrawable(R.drawable.yellow_skill_card);
            holder.imgOverlay.setVisibility(View.VISIBLE);
            holder.tvLabel.setTextColor(Color.GRAY);
            holder.tvSubTitle.setTextColor(Color.GRAY);
            holder.line.setBackgroundColor(Color.GRAY);
            holder.topicPrice.setVisibility(View.VISIBLE);
            holder.freeimg.setVisibility(View.GONE);
        } else {
            drawable = mContext.getResources().getDrawable(R.drawable.green_card_skill);
            holder.imgOverlay.setVisibility(View.GONE);
            holder.tvLabel.setTextColor(Color.WHITE);
            holder.tvSubTitle.setTextColor(Color.WHITE);
            holder.line.setBackgroundColor(Color.WHITE);
            holder.topicPrice.setVisibility(View.INVISIBLE);
            holder.freeimg.setVisibility(View.VISIBLE);
        }

        ImageUtils.setBackgroundDrawable(view.findViewById(R.id.bg), drawable);

        if (data.getVideoCount() > 0) {
            holder.videoButton.setVisibility(View.VISIBLE);
            // The saved background replaces the grey drawable that the "NE" branch may have set
            // when this view showed another skill.
            holder.videoButton.setBackground(holder.videoButtonBg);
            holder.videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityInvoker.launchVideoList(mContext, data.getSkillId(), data.getSkillName());
                }
            });
        } else {
            // subjectType must not be null here. With no videos, "NE" keeps the button but greys
            // it and toasts on tap, and any other type hides it.
            if (subjectType.equals("NE")) {
                holder.videoButton.setBackground(mContext.getResources().getDrawable(R.drawable.video_skill_backg_grey));
                holder.videoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DisplayUtils.showToast(mContext, "No videos found for this skill");
                    }
                });
            } else {
                holder.videoButton.setVisibility(View.GONE);
            }
        }

        return view;
    }



}
