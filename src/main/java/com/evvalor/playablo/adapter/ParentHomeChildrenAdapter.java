/*
 * Shows one image per child in a parent's list, picked from each ChildDetail's gender. The adapter
 * keeps the caller's list reference, so later changes to that list show on the next refresh. Rows
 * are inflated once and then reused through a ViewHolder kept in the view's tag, and each call
 * swaps in the drawable for that position's child.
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
import com.evvalor.playablo.data.ChildDetail;

import java.util.ArrayList;

public class ParentHomeChildrenAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The empty starting list is replaced by the constructor's argument straight away, so the
     * adapter reads only the caller's list.
     */
    private ArrayList<ChildDetail> mData = new ArrayList<ChildDetail>(0);

    public ParentHomeChildrenAdapter(Context c, ArrayList<ChildDetail> data) {
        mContext = c;
        mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    static class ViewHolder {
        public ImageView image;
        public TextView text;

        public ViewHolder() {

        }
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        ChildDetail userCategoriesData = mData.get(i);
        if (view == null) {
            ViewHolder holder;
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null root ignores the layout parameters declared on the row's root
            // element.
            view = inflater.inflate(R.layout.adapter_item_child_home_view, null);
            holder = new ViewHolder();
            holder.image = view.findViewById(R.id.ivItemView);
            view.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) view.getTag();

        // The gender supplies a drawable resource id, which is resolved through the context's
        // Resources on every call, including for recycled rows.
        holder.image.setImageDrawable(mContext.getResources().getDrawable(userCategoriesData.getGender().getDrawable()));
        return view;

    }
}
