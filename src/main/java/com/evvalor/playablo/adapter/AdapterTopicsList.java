/*
 * Shows the same skill cards in a RecyclerView. onCreateViewHolder inflates skill_card_view and
 * onBindViewHolder styles it from the SkillData at that position. A card gets one of three looks,
 * from remaining days and price, and the video button one of three behaviours, from video count
 * and subjectType. A tap anywhere on a row goes to the ItemClickListenerInterface passed to the
 * constructor, with the row's adapter position. getItemViewType returns the position, so each
 * position is its own view type and a holder is reused only for the position it was created for.
 */
package com.evvalor.playablo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.data.SkillData;
import com.cyterix.decider.base.utils.DisplayUtils;
import com.cyterix.decider.base.utils.ImageUtils;

import java.util.ArrayList;

public class AdapterTopicsList extends RecyclerView.Adapter<AdapterTopicsList.ViewHolder> {

    /**
     * Not static, so that onClick can reach the enclosing adapter's clickListener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView tvLabel;
        public TextView tvSubTitle;
        public ImageView imgOverlay;
        public ImageView freeimg;
        public View line;
        public TextView topicPrice;
        public ConstraintLayout videoButton;

        public ViewHolder(View view) {
            super(view);
            tvLabel = view.findViewById(R.id.tvBtnLabel);
            tvSubTitle = view.findViewById(R.id.tvSubTitle);
            imgOverlay = view.findViewById(R.id.imgOverlay);
            freeimg = view.findViewById(R.id.freeimg);
            line = view.findViewById(R.id.mline);
            topicPrice = view.findViewById(R.id.topicPrice);
            videoButton = view.findViewById(R.id.videoButton);
            // The whole row is the click target; the video button gets its own listener each time
            // it is bound.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With a null listener a row tap does nothing. getAdapterPosition returns
            // RecyclerView.NO_POSITION (-1) if the item was removed before the layout updated.
            if (AdapterTopicsList.this.clickListener != null)
                AdapterTopicsList.this.clickListener.onItemClick(view, getAdapterPosition());
        }
    }

    private Context mContext;
    private ArrayList<SkillData> arrSkills;
    private String subjectType;
    ItemClickListenerInterface clickListener;
    /**
     * Holds only the most recently inflated row, because each onCreateViewHolder call overwrites
     * it.
     */
    View rowView;

    public AdapterTopicsList(Context c, ArrayList<SkillData> arrSkills, String subjectType, ItemClickListenerInterface itemClickListener) {
        this.mContext = c;
        this.arrSkills = arrSkills;
        this.subjectType = subjectType;
        this.clickListener = itemClickListener;
        // With stable ids on, RecyclerView matches holders to items through getItemId, which here
        // is just the position.
        setHasStableIds(true);
    }

    @Override
    public AdapterTopicsList.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.skill_card_view, parent, false);
        ViewHolder viewHolder = new ViewHolder(rowView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final AdapterTopicsList.ViewHolder holder, final int i) {
        final SkillData data = arrSkills.get(i);
        holder.tvLabel.setText(data.getSkillFunName());
        holder.tvSubTitle.setText(data.getSkillName());
        // For a price of 99 this reads "Rs. 99 for 1 Month"; it is visible only for unpurchased,
        // priced skills.
        holder.topicPrice.setText("Rs. " + data.getSkillPrice() + " for 1 Month");

        Drawable drawable;
        //purchased skill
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
            // paid skill
            drawable = mContext.getResources().getDrawable(R.drawable.yellow_skill_card);
            holder.imgOverlay.setVisibility(View.VISIBLE);
            holder.tvLabel.setTextColor(Color.GRAY);
            holder.tvSubTitle.setTextColor(Color.GRAY);
            holder.line.setBackgroundColor(Color.GRAY);
            holder.topicPrice.setVisibility(View.VISIBLE);
            holder.freeimg.setVisibility(View.GONE);
        } else {
            // free skill
            drawable = mContext.getResources().getDrawable(R.drawable.green_card_skill);
            holder.imgOverlay.setVisibility(View.GONE);
            holder.tvLabel.setTextColor(Color.WHITE);
            holder.tvSubTitle.setTextColor(Color.WHITE);
            holder.line.setBackgroundColor(Color.WHITE);
            holder.topicPrice.setVisibility(View.INVISIBLE);
            holder.freeimg.setVisibility(View.VISIBLE);
        }

        // The card background goes on the child with id bg, which is looked up on the row each
        // time rather than kept in the holder.
        ImageUtils.setBackgroundDrawable(holder.itemView.findViewById(R.id.bg), drawable);

        if (data.getVideoCount() > 0) {
            holder.videoButton.setVisibility(View.VISIBLE);
            // Clearing to null removes the grey drawable that an earlier bind may have set, and
            // any background the layout gave the button.
            holder.videoButton.setBackground(null);
            holder.videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityInvoker.launchVideoList(mContext, data.getSkillId(), data.getSkillName());
                }
            });
        } else {
            // subjectType must not be null here. "NE" keeps a greyed button that toasts on tap,
            // and other types hide the button.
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
    }


    @Override
    public int getItemCount() {
        return arrSkills.size();
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the stable id, so an id belongs to a place in the list rather
        // than to a skill.
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets a distinct type, so onCreateViewHolder runs for each new position
        // instead of recycling another row's holder.
        return position;
    }


    public interface ItemClickListenerInterface {
        public void onItemClick(View view, int position);
    }
}
