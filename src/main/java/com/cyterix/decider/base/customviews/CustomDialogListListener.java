/*
 * Callbacks for a list dialog: cancellation, or a chosen row with its position and data.
 */
package com.cyterix.decider.base.customviews;

public interface CustomDialogListListener {
    public void onCancelled();
    public void onSelected(int position, ListDialogData data);
}
