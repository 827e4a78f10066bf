/*
 * Supplies notification message rows to an AdapterView such as a ListView. It uses the same row
 * layout and gender rule as AdapterNotification. Each getView call reuses a recycled row if given
 * one, then looks up the row's children and fills the avatar, text, title, date and name.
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
import com.evvalor.playablo.data.NotificationMessageData;

import java.util.ArrayList;

public class AdapterNotificationMessage extends BaseAdapter {
    private Context mContext;
    private ArrayList<NotificationMessageData> arrData;
    private LayoutInflater inflate;

    public AdapterNotificationMessage(Context mContext, ArrayList<NotificationMessageData> arrData) {
        this.mContext = mContext;
        this.arrData = arrData;
        inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return arrData.size();
    }

    @Override
    public Object getItem(int position) {
        return arrData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        final NotificationMessageData notificationsMessageData = arrData.get(position);


        // A recycled view is reused as is; with no holder, its children are found again on each
        // call.
        if (view == null) {
            view = inflate.inflate(R.layout.view_notification_messages, parent, false);
        }

        ImageView avatarImage = view.findViewById(R.id.ivNotificationMsg);
        TextView tvNotificationMsg = view.findViewById(R.id.mtvNotificationMsg);
        TextView tvTimeDate = view.findViewById(R.id.mtvTimeDate);
        TextView tvNotificationTitle = view.findViewById(R.id.mtvNotificationTitle);
        TextView tvComment = view.findViewById(R.id.mtvComment);
        TextView tvName=view.findViewById(R.id.Name);


        String gender = notificationsMessageData.getGender();

        // Only the exact string "f" selects the female icon; null or any other value falls to the
        // male one.
        if ("f".equals(gender))
            avatarImage.setImageResource(R.drawable.icon_profile_img_female);
        else
            avatarImage.setImageResource(R.drawable.icon_profile_img_male);

        // Each of these four fields is set on every call, so a recycled row keeps none of its
        // earlier text in them.
        tvNotificationMsg.setText(notificationsMessageData.getNotificationText());
        tvNotificationTitle.setText(notificationsMessageData.getTitle());
        tvTimeDate.setText(notificationsMessageData.getDate());
        tvName.setText(notificationsMessageData.getName());

        return view;
    }


}
