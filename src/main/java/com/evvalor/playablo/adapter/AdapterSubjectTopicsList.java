/*
 * Shows topic cards in a RecyclerView and reports taps to an optional listener with the card's
 * position. Each bind chooses one of two looks: an unlocked card (bought or free) on a green
 * background, or a locked card on a yellow one with an overlay and the price. Both branches set
 * the same views, so a reused card never keeps the other state's colours or visibility.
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

import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.SubjectTopicData;
import com.cyterix.decider.base.utils.ImageUtils;

import java.util.ArrayList;

/**
 * The topic cards of a subject: fun name, topic name, and the price while the topic is not bought.
 */
public class AdapterSubjectTopicsList extends RecyclerView.Adapter<AdapterSubjectTopicsList.ViewHolder> {

    public interface ItemClickListener {
        void onClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView tvLabel;
        public TextView tvSubTitle;
        public ImageView imgOverlay;
        public ImageView freeimg;
        public View line;
        public TextView topicPrice;
        public View videoButton;

        public ViewHolder(View view) {
            super(view);
            tvLabel = view.findViewById(R.id.tvBtnLabel);
            tvSubTitle = view.findViewById(R.id.tvSubTitle);
            imgOverlay = view.findViewById(R.id.imgOverlay);
            freeimg = view.findViewById(R.id.freeimg);
            line = view.findViewById(R.id.mline);
            topicPrice = view.findViewById(R.id.topicPrice);
            videoButton = view.findViewById(R.id.videoButton);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With no listener taps do nothing; the position is read when tapped, so it follows
            // rows moved since binding.
            if (clickListener != null)
                clickListener.onClick(view, getAdapterPosition());
        }
    }

    private Context mContext;
    private ArrayList<SubjectTopicData> arrTopics;
    private ItemClickListener clickListener;

    public AdapterSubjectTopicsList(Context c, ArrayList<SubjectTopicData> arrTopics, ItemClickListener clickListener) {
        this.mContext = c;
        this.arrTopics = arrTopics;
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.skill_card_view, parent, false);
        return new ViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SubjectTopicData data = arrTopics.get(position);
        holder.tvLabel.setText(data.getFunName());
        holder.tvSubTitle.setText(data.getTopicName());
        // The price text is set on every card but shown only on locked ones.
        holder.topicPrice.setText("Rs. " + data.getTopicPrice());
        holder.videoButton.setVisibility(View.GONE);

        Drawable drawable;
        // A positive remaining-days count or a price of zero or less unlocks the card; e.g. price
        // 99 with 5 days left is unlocked without the free badge, price 0 shows the badge, and
        // price 99 with 0 days is locked and shows Rs. 99.
        if (data.getRemainingDays() > 0 || data.getTopicPrice() <= 0) {
            // purchased or free topic
            drawable = mContext.getResources().getDrawable(R.drawable.green_card_skill);
            holder.imgOverlay.setVisibility(View.GONE);
            holder.tvLabel.setTextColor(Color.WHITE);
            holder.tvSubTitle.setTextColor(Color.WHITE);
            holder.line.setBackgroundColor(Color.WHITE);
            // INVISIBLE rather than GONE keeps the price's space, so the card layout stays the
            // same in both states.
            holder.topicPrice.setVisibility(View.INVISIBLE);
            holder.freeimg.setVisibility(data.getTopicPrice() <= 0 ? View.VISIBLE : View.GONE);
        } else {
            // paid topic, not bought yet
            drawable = mContext.getResources().getDrawable(R.drawable.yellow_skill_card);
            holder.imgOverlay.setVisibility(View.VISIBLE);
            holder.tvLabel.setTextColor(Color.GRAY);
            holder.tvSubTitle.setTextColor(Color.GRAY);
            holder.line.setBackgroundColor(Color.GRAY);
            holder.topicPrice.setVisibility(View.VISIBLE);
            holder.freeimg.setVisibility(View.GONE);
        }
        // The chosen drawable goes on the card's bg view, not on the item root.
        ImageUtils.setBackgroundDrawable(holder.itemView.findViewById(R.id.bg), drawable);
    }

    @Override
    public int getItemCount() {
        return arrTopics.size();
    }
}
