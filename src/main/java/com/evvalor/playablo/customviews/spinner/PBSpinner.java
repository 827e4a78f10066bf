/*
 * Shows the selected item of a list as its text and, on a tap, opens a modal ListPopupWindow
 * anchored under itself; picking a row stores its position, updates the text, dismisses the popup
 * and then notifies the listener. setItems and the popup's click handler share the items list and
 * selectedIndex, so the shown text comes from the same list the popup's adapter reads.
 */
package com.evvalor.playablo.customviews.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A drop-down filter: shows the chosen item, and a tap opens the list of items to choose from.
 */
public class PBSpinner extends TextView {

    private final List<Object> items = new ArrayList<>();
    /**
     * Position in items of the shown item; it starts at 0 and setItems resets it to 0 when the new
     * list is too short for it.
     */
    private int selectedIndex;
    private OnItemSelectedListener listener;
    private ListPopupWindow popup;

    public interface OnItemSelectedListener<T> {
        void onItemSelected(PBSpinner view, int position, long id, T item);
    }

    public PBSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropDown();
            }
        });
    }

    /** Sets the items to choose from; the shown item stays the same position if it still exists, else the first. */
    @SafeVarargs
    public final <T> void setItems(T... newItems) {
        items.clear();
        items.addAll(Arrays.asList(newItems));
        // Keeps the index in range: with index 3 shown and a new list of 2 items, the first item
        // is shown instead.
        if (selectedIndex >= items.size()) {
            selectedIndex = 0;
        }
        // An empty list shows blank text, and showDropDown then opens nothing.
        setText(items.isEmpty() ? "" : String.valueOf(items.get(selectedIndex)));
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private void showDropDown() {
        if (items.isEmpty()) return;
        // A new popup is built on each tap over the current items, so a list changed by setItems
        // shows up the next time it opens.
        popup = new ListPopupWindow(getContext());
        popup.setAnchorView(this);
        popup.setModal(true);
        popup.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                setText(String.valueOf(items.get(position)));
                // The popup is dismissed before the listener runs, so the listener sees the new
                // text and a closed list.
                popup.dismiss();
                if (listener != null) {
                    listener.onItemSelected(PBSpinner.this, position, id, items.get(position));
                }
            }
        });
        popup.show();
    }
}
