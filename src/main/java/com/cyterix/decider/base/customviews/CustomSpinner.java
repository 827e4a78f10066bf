package com.cyterix.decider.base.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that also reports reselecting the current item, and records whether its dropdown was
 * opened.
 */
public class CustomSpinner extends Spinner {
    public boolean isDropDownMenuShown = false;

    public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context) {
        super(context);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Compare before calling super, because super changes the selected position.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected && getOnItemSelectedListener() != null) {
            // Spinner does not call the OnItemSelectedListener if the same
            // item is selected, so do it manually now
            getOnItemSelectedListener().onItemSelected(this,
                    getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected && getOnItemSelectedListener() != null) {
            // Spinner does not call the OnItemSelectedListener if the same
            // item is selected, so do it manually now
            getOnItemSelectedListener().onItemSelected(this,
                    getSelectedView(), position, getSelectedItemId());
        }
    }
    @Override
    public boolean performClick() {
        // Set when the dropdown opens by click. Only setDropdownShown or a direct write to the
        // field clears it.
        isDropDownMenuShown = true;
       return super.performClick();
    }
    
    public void setDropdownShown(boolean isDropDownMenuShown){
        this.isDropDownMenuShown = isDropDownMenuShown;
    }
}
