/*
 * Shows one RecyclerView row per ChildDetail with the child's first name, a picture chosen by
 * gender and loaded through Glide, and a strip of achievement badges. The badge strip is rebuilt
 * on each bind. It is visible only when an AccessFeatureCheckHandler reports access for that
 * child's id, and otherwise it keeps its space but stays hidden. Row taps go to the
 * AdapterView.OnItemClickListener given to the constructor.
 */
package com.evvalor.playablo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evvalor.playablo.R;
import com.evvalor.playablo.data.AchievementData;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.quiz.views.AccessFeatureCheckHandler;

import java.util.ArrayList;

public class ChildSelectionAdapter extends RecyclerView.Adapter<ChildSelectionAdapter.MyViewHolder> {

    private ArrayList<ChildDetail> mData;
    private Context mContext;
    private AdapterView.OnItemClickListener onItemClickListener;

    public ChildSelectionAdapter(Context context, ArrayList<ChildDetail> data, AdapterView.OnItemClickListener onItemClickListener) {
        this.mContext = context;
        this.mData = data;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_child_selection, parent, false);
        MyViewHolder viewHolder = new MyViewHolder(rowView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int i) {
        ChildDetail data = mData.get(i);
        holder.tvChildName.setText(data.getFirstName());
        // The gender supplies a drawable resource id, which Glide then loads into the picture.
        int drawable = data.getGender().getDrawable();

        Glide.with(holder.ivChildPic.getContext()).load(drawable).into(holder.ivChildPic);


        // The container is cleared first because a recycled holder still has the previous child's
        // badges, which would otherwise pile up.
        holder.llBadges.removeAllViews();
        for (AchievementData achievementData : data.getArrAchievementData()) {
            // Inflated against the container for layout params but not attached, since addView
            // below attaches it.
            View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_item_home_badge, holder.llBadges, false);
            ImageView ivIcon = view.findViewById(R.id.ivIcon);
            ivIcon.setImageDrawable(ContextCompat.getDrawable(mContext, achievementData.getEnumAchievement().getActiveDrawable()));
            holder.llBadges.addView(view);
        }

        // A new handler is created on every bind and asked about this child's id alone.
        AccessFeatureCheckHandler mAccessFeatureCheckHandler = new AccessFeatureCheckHandler(mContext);

        if (mAccessFeatureCheckHandler.hasAccess(data.getChildId(), false)) {
            holder.llBadges.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the row the same height with or without access.
            holder.llBadges.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView ivChildPic;
        public TextView tvChildName;
        public LinearLayout llBadges;

        public MyViewHolder(View view) {
            super(view);

            ivChildPic = view.findViewById(R.id.ivChildPic);
            tvChildName = view.findViewById(R.id.tvChildName);
            llBadges = view.findViewById(R.id.badgesContainer);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // No parent is passed, the position is the holder's adapter position, and the tapped
            // view's id fills the item id argument. The listener is called without a null check.
            onItemClickListener.onItemClick(null, v, getAdapterPosition(), v.getId());
        }
    }


}
