/*
 * Shows DeepLinkSkillData items as grid cards from view_topic_grid_item, reusing rows through a
 * ViewHolder stored as the view's tag. Styling depends on package price alone. A price above zero
 * gives the card drawable with overlay, grey text and the shown price, and anything else gives the
 * green card with the free badge. No click handling is set on these rows.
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

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.DeepLinkSkillData;
import com.cyterix.decider.base.utils.ImageUtils;

import java.util.ArrayList;

public class DeepLinkSkillAdapter extends BaseAdapter {
    private Context context;
    /**
     * The caller's list is kept by reference, so the count and items follow later changes to it
     * after a refresh.
     */
    private ArrayList<DeepLinkSkillData> skillDataArrayList;

    public DeepLinkSkillAdapter(Context context, ArrayList<DeepLinkSkillData> skillDataArrayList) {
        this.context = context;
        this.skillDataArrayList = skillDataArrayList;
    }

    @Override
    public int getCount() {
        return skillDataArrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return skillDataArrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so it does not identify a particular skill.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        // Null means no row to recycle; otherwise the holder comes from the tag set when that view
        // was first inflated.
        if (view == null) {
            LayoutInflater _layoutInflater = LayoutInflater.from(context);
            view = _layoutInflater.inflate(R.layout.view_topic_grid_item, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        DeepLinkSkillData deepLinkSkillData = skillDataArrayList.get(i);
        holder.tvLabel.setText(deepLinkSkillData.getSkillFunName());
        holder.tvSubTitle.setText(deepLinkSkillData.getSkillName());
        // %s prints the price as it converts to text, so a price of 49 gives "Rs. 49 for 1 Month";
        // it is visible only for priced items.
        holder.topicPrice.setText(String.format("Rs. %s for 1 Month", deepLinkSkillData.getPackagePrice()));
        Drawable drawable;
        // Both branches set every styled view, because a recycled row still shows the previous
        // item's state.
        if (deepLinkSkillData.getPackagePrice() > 0) {
            drawable = context.getResources().getDrawable(R.drawable.card);
            holder.imgOverlay.setVisibility(View.VISIBLE);
            holder.tvLabel.setTextColor(Color.GRAY);
            holder.tvSubTitle.setTextColor(Color.GRAY);
            holder.line.setBackgroundColor(Color.GRAY);
            holder.topicPrice.setVisibility(View.VISIBLE);
            holder.freeimg.setVisibility(View.GONE);
        } else {
            drawable = context.getResources().getDrawable(R.drawable.greencard);
            holder.imgOverlay.setVisibility(View.GONE);
            holder.tvLabel.setTextColor(Color.WHITE);
            holder.tvSubTitle.setTextColor(Color.WHITE);
            holder.line.setBackgroundColor(Color.WHITE);
            holder.topicPrice.setVisibility(View.INVISIBLE);
            holder.freeimg.setVisibility(View.VISIBLE);
        }

        // The background goes on the child with id bg, found on the row each call rather than kept
        // in the holder.
        ImageUtils.setBackgroundDrawable(view.findViewById(R.id.bg), drawable);
        return view;

    }

    /**
     * Unlike the skill card holders, this one has no video button, because the grid item offers no
     * video action.
     */
    private class ViewHolder {
        public TextView tvLabel;
        public TextView tvSubTitle;
        public ImageView imgOverlay;
        public ImageView freeimg;
        public View line;
        public TextView topicPrice;

        public ViewHolder(View base) {
            tvLabel = base.findViewById(R.id.tvBtnLabel);
            tvSubTitle = base.findViewById(R.id.tvSubTitle);
            imgOverlay = base.findViewById(R.id.imgOverlay);
            freeimg = base.findViewById(R.id.freeimg);
            line = base.findViewById(R.id.mline);
            topicPrice = base.findViewById(R.id.topicPrice);
        }
    }
}
