/*
 * Builds a horizontal row of equal-width text tabs and tracks which one is selected. Labels come
 * from the tab_labels attribute at construction, split on '|', or from bindButtons, which rebuilds
 * the row and clears the selection. Each tab's tag holds its index. A tap goes through select,
 * which marks the tab and then tells the listener, while setButtonStatus only changes how tabs
 * look. Selecting a tab first resets the one selected before it, so one tab at most looks
 * selected.
 */
package com.evvalor.playablo.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvalor.playablo.R;

/**
 * A row of tabs (e.g. Weekly / Monthly, or Across App / My City / My School). The labels come from the
 * "tab_labels" attribute ("A|B|C") or from {@link #bindButtons(String[])}.
 */
public class TabViews extends LinearLayout {

    /**
     * -1 means no tab is selected.
     */
    private int selectedIndex = -1;
    private int normalColor, selectedColor;
    private TabListener listener;

    public interface TabListener {
        void onTabClick(int index);
    }

    public TabViews(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        normalColor = getResources().getColor(R.color.app_text_color_dark);
        selectedColor = getResources().getColor(R.color.app_text_color_red);

        TypedArray ty = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TabViews, 0, 0);
        String labels = ty.getString(R.styleable.TabViews_tab_labels);
        ty.recycle();
        if (!TextUtils.isEmpty(labels)) {
            // split takes a regular expression, so the bar is escaped; "Weekly|Monthly" gives two
            // tabs.
            bindButtons(labels.split("\\|"));
        }
    }

    public void bindButtons(String[] labels) {
        removeAllViews();
        // The old index is dropped with the old tabs, so it can't point at one of the new tabs.
        selectedIndex = -1;
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        for (int i = 0; i < labels.length; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(labels[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            // The index stored here is read back by onTabClicked.
            tab.setTag(i);
            tab.setOnClickListener(onTabClicked);
            // Zero width with weight 1 shares the row's width equally among the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            showState(tab, false);
        }
    }

    public void setListener(TabListener listener) {
        this.listener = listener;
    }

    /** Shows the tab at index as selected (or not); the listener is not told. */
    public void setButtonStatus(boolean selected, int index) {
        // An out-of-range index is ignored, for example before any tabs exist.
        if (index < 0 || index >= getChildCount()) return;
        if (selected) {
            if (selectedIndex >= 0 && selectedIndex < getChildCount()) {
                showState((TextView) getChildAt(selectedIndex), false);
            }
            selectedIndex = index;
        } else if (selectedIndex == index) {
            selectedIndex = -1;
        }
        showState((TextView) getChildAt(index), selected);
    }

    /** Selects the tab at index and tells the listener, as a tap does. */
    public void select(int index) {
        setButtonStatus(true, index);
        // With no listener set, only the look changes.
        if (listener != null) {
            listener.onTabClick(index);
        }
    }

    private void showState(TextView tab, boolean selected) {
        // A selected tab shows white text on the selected colour; the others show the normal
        // colour on a transparent background.
        tab.setTextColor(selected ? Color.WHITE : normalColor);
        tab.setBackgroundColor(selected ? selectedColor : Color.TRANSPARENT);
    }

    private final OnClickListener onTabClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            select((Integer) v.getTag());
        }
    };
}
