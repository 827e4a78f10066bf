/*
 * Binds a list of skill cards into a RecyclerView. Each card is drawn green and unlocked, or
 * yellow with grey text and locked. The choice rests on the skill's price, remaining days and
 * segment, compared against the premium and segment values held by StorageManager.
 * onBindViewHolder picks the state and background, and setCardStatus applies the lock styling.
 * Each ViewHolder forwards taps on its card to the ItemClickListnerInterface passed to the
 * constructor.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.SkillData;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.ImageUtils;

import java.util.ArrayList;

public class AdapterCESkillsList extends RecyclerView.Adapter<AdapterCESkillsList.ViewHolder> {

    private Context mContext;
    private ArrayList<SkillData> arrSkills;
    private String subjectType;
    private ItemClickListnerInterface clickListner;
    /**
     * Overwritten on every onCreateViewHolder call, so it refers only to the most recently
     * inflated card.
     */
    View itemView;
    private StorageManager storageManager;

    public interface ItemClickListnerInterface {
        void onItemClick(View view, int position);
    }

    public AdapterCESkillsList(Context mContext, ArrayList<SkillData> arrSkills, String subjectType, ItemClickListnerInterface clickListner) {
        this.mContext = mContext;
        this.arrSkills = arrSkills;
        this.subjectType = subjectType;
        this.clickListner = clickListner;
        storageManager = StorageManager.getInstance(this.mContext);
        // The stable ids are the positions returned by getItemId, so an id stays with a skill only
        // while the list is not reordered or changed before it.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int Viewtype) {


        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.skill_card_view_ce, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SkillData skillData = arrSkills.get(position);
        holder.CESkillName.setText(skillData.getSkillName());

        Drawable drawable;

        // The free badge depends on price alone and is set before the lock decision, so a free
        // skill shows the badge whether or not its card is locked.
        if (skillData.getSkillPrice() > 0) {
            //if premium type
            holder.freeSkill.setVisibility(View.INVISIBLE);
        } else {
            //if free type
            holder.freeSkill.setVisibility(View.VISIBLE);
        }

        // With premium status 1 the segment must be strictly below the stored segment status;
        // otherwise an equal segment is enough. For example, remaining days 5, segment 2 and
        // segment status 2 give a locked yellow card when premium status is 1, but a green
        // unlocked card otherwise.
        if (storageManager.getPreStatus() == 1) {
            if ((skillData.getSkillRemainingDays() > 0) && (skillData.getSegment() < storageManager.getSegmentStatus())) {
                drawable = mContext.getResources().getDrawable(R.drawable.green_card_skill);
                setCardStatus(holder, false);
            } else {
                drawable = mContext.getResources().getDrawable(R.drawable.yellow_skill_card);
                setCardStatus(holder, true);

            }
        } else {
            if ((skillData.getSkillRemainingDays() > 0 && skillData.getSegment() <= storageManager.getSegmentStatus())) {
                drawable = mContext.getResources().getDrawable(R.drawable.green_card_skill);
                setCardStatus(holder, false);

            } else {
                // Outside the premium branch, a skill that fails the days or segment test is
                // locked only if it has a price; a free one stays green and tappable.
                if (skillData.getSkillPrice() > 0) {
                    //if premium type
                    drawable = mContext.getResources().getDrawable(R.drawable.yellow_skill_card);
                    setCardStatus(holder, true);
                } else {
                    //if free type
                    drawable = mContext.getResources().getDrawable(R.drawable.green_card_skill);
                    setCardStatus(holder, false);
                }
            }
        }

        // The chosen drawable goes on the card's bg child view rather than on the card itself.
        if (holder.itemView != null) {
            ImageUtils.setBackgroundDrawable(holder.itemView.findViewById(R.id.bg), drawable);
        }

    }

    public void setCardStatus(ViewHolder holder, boolean isLocked) {
        if (isLocked) {
            holder.lockSkill.setVisibility(View.VISIBLE);
            holder.CESkillName.setTextColor(Color.GRAY);
            // A disabled item view does not fire its click listener on touch, so tapping a locked
            // card does not reach clickListner.
            holder.itemView.setEnabled(false);
        } else {
            holder.lockSkill.setVisibility(View.GONE);
            holder.CESkillName.setTextColor(Color.WHITE);
            holder.itemView.setEnabled(true);
        }

    }

    @Override
    public int getItemCount() {
        return arrSkills.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every position is its own view type, so a recycled holder is reused only for the same
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView freeSkill, lockSkill;
        public TextView CESkillName;

        public ViewHolder(View itemView) {
            super(itemView);
            freeSkill = itemView.findViewById(R.id.freeSkill);
            lockSkill = itemView.findViewById(R.id.lock);
            CESkillName = itemView.findViewById(R.id.CESkillName);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Passes the holder's current adapter position, which RecyclerView reports as
            // NO_POSITION when the item has been removed but its view is still on screen.
            if (clickListner != null)
                clickListner.onItemClick(v, getAdapterPosition());
        }
    }
}
