/*
 * Binds notification messages into a RecyclerView, one card each. A card shows an avatar chosen by
 * gender, the message text, title, date and a name. The adapter holds the caller's list by
 * reference and redraws only when notified.
 */
package com.evvalor.playablo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.NotificationMessageData;

import java.util.ArrayList;

public class AdapterNotification extends RecyclerView.Adapter<AdapterNotification.ViewHolder> {

    private Context mContext;
    private ArrayList<NotificationMessageData> arrData;

    public AdapterNotification(ArrayList<NotificationMessageData> arrData, Context mContext) {
        this.arrData = arrData;
        this.mContext = mContext;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the constructor's context instead of the parent's, so the card takes that
        // context's theme.
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_notification_messages, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NotificationMessageData data = arrData.get(position);
        String gender = data.getGender();
        // Local aliases for the holder's cached views. The image and the four text views set below
        // are reset on every bind, so a recycled card shows none of a previous row's values in
        // them.
        ImageView ivNotificationImg = holder.ivNotificationMsg;
        TextView tvNotificationMsg = holder.mtvNotificationMsg;
        TextView tvTitle = holder.mtvNotificationTitle;
        TextView tvTimeDate = holder.mtvTimeDate;
        TextView childName = holder.mChildName;
        // Only the exact lower-case "f" picks the female icon; "F", null or any other value gets
        // the male icon. Calling equals on the constant means a null gender throws no
        // NullPointerException.
        if ("f".equals(gender))
            ivNotificationImg.setImageResource(R.drawable.icon_profile_img_female);
        else
            ivNotificationImg.setImageResource(R.drawable.icon_profile_img_male);
        tvNotificationMsg.setText(data.getNotificationText());
        tvTitle.setText(data.getTitle());
        tvTimeDate.setText(data.getDate());
        childName.setText(data.getName());
    }


    @Override
    public int getItemCount() {
        return arrData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivNotificationMsg;
        public TextView mtvNotificationMsg, mtvTimeDate, mtvNotificationTitle, mtvComment,mChildName;

        /**
         * Looks up each child once when the holder is created, so binding needs no further
         * findViewById calls.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            ivNotificationMsg = itemView.findViewById(R.id.ivNotificationMsg);
            mtvNotificationMsg = itemView.findViewById(R.id.mtvNotificationMsg);
            mtvTimeDate = itemView.findViewById(R.id.mtvTimeDate);
            mtvNotificationTitle = itemView.findViewById(R.id.mtvNotificationTitle);
            mtvComment = itemView.findViewById(R.id.mtvComment);
            mChildName = itemView.findViewById(R.id.Name);
        }
    }
}
