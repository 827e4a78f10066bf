/*
 * Touch listener that shows the current PIN in plain text while a finger is down and masks it
 * again on release. Returning true consumes every touch, so the field gets none of these events
 * itself.
 */
package com.evvalor.playablo.activities;

import android.annotation.SuppressLint;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

class ActivityEditProfileParentShowCurrentPin implements View.OnTouchListener {
    final  ActivityEditProfileParent parent;
    final EditText tvCurrentPin;


    ActivityEditProfileParentShowCurrentPin(ActivityEditProfileParent   parent, EditText tvCurrentPin) {
        this.parent = parent;
        this.tvCurrentPin = tvCurrentPin;
    }

    /**
     * ACTION_DOWN removes the password masking and ACTION_UP restores it; other actions such as
     * moves change nothing.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if(event.getAction() == MotionEvent.ACTION_DOWN)
            tvCurrentPin.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        if (event.getAction() == MotionEvent.ACTION_UP)
            tvCurrentPin.setTransformationMethod(PasswordTransformationMethod.getInstance());

        return true;
    }
}
