/*
 * Callbacks from CustomDialog; onButtonClick receives the button index and returns true to keep
 * the dialog open.
 */
package com.cyterix.decider.base.customviews;

public interface CustomDialogListener {
    public void onCancelled();
    public boolean onButtonClick(int buttonPosition);
}
