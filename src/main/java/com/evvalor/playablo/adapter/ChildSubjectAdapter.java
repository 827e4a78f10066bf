/*
 * Feeds a list of ChildSubjectData to an Android list or grid view, one card per entry. The
 * adapter keeps the caller's list reference rather than a copy, so count and rows follow whatever
 * the list holds when the view asks. Each new row view is inflated once, and a ViewHolder caching
 * its CardView is stored as the view's tag; recycled views are refilled with the subject name and
 * URL of their new position.
 */
package com.evvalor.playablo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.ChildSubjectData;
import com.evvalor.playablo.views.CardView;

import java.util.ArrayList;

public class ChildSubjectAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<ChildSubjectData> mData;

    public ChildSubjectAdapter(Context c, ArrayList<ChildSubjectData> data) {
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
        // The position doubles as the id, so ids change whenever the list is reordered or entries
        // are removed.
        return i;
    }

    static class ViewHolder {
        public CardView cardView;

        public ViewHolder(View base) {
            cardView = (CardView) base.findViewById(R.id.cardView);
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        ChildSubjectData childSubjectData = mData.get(i);
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false applies the row's layout parameters from
            // the parent while leaving attaching the view to the list itself.
            view = inflater.inflate(R.layout.adapter_item_child_subjects_view, parent, false);
            view.setTag(new ViewHolder(view));
        }
        // Any view handed back for reuse must carry a ViewHolder tag, which holds only for views
        // this method created.
        ViewHolder holder = (ViewHolder) view.getTag();


        holder.cardView.displayDetail(childSubjectData.getSubjectName(), childSubjectData.getSubjectUrl());

        return view;
    }
}
