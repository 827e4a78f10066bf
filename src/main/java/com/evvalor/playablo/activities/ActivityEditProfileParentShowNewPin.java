/*
 * Touch listener that reveals the new PIN only while it is pressed and masks it again when the
 * finger lifts. Because it returns true, the touched view receives none of its own touch handling.
 */
package com.evvalor.playablo.activities;

import android.annotation.SuppressLint;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

class ActivityEditProfileParentShowNewPin implements View.OnTouchListener {
    final  ActivityEditProfileParent parent;
    final EditText tvNewPin;


    ActivityEditProfileParentShowNewPin(ActivityEditProfileParent   parent, EditText tvNewPin) {
        this.parent = parent;
        this.tvNewPin = tvNewPin;
    }

    /**
     * Switching between the two transformation methods changes only how the text is drawn, never
     * the entered digits.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if(event.getAction() == MotionEvent.ACTION_DOWN)
            tvNewPin.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        if (event.getAction() == MotionEvent.ACTION_UP)
            tvNewPin.setTransformationMethod(PasswordTransformationMethod.getInstance());

        return true;
    }
}
