/*
 * Inflates a layout holding a label, fills the label from the themeButtonLabel attribute, and
 * draws itself on a rounded GradientDrawable with 8 dp corners. setBackgroundColor is overridden
 * to recolour that drawable instead of replacing it, so a new colour keeps the rounded corners.
 * setLabel changes the text later.
 */
package com.evvalor.playablo.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvalor.playablo.R;

/**
 * A rounded, coloured button with a centred label (Play All, Buy, Pre/Post Assessment).
 */
public class ThemeButton extends RelativeLayout {

    private TextView tvLabel;
    private GradientDrawable background;

    public ThemeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_theme_button, this);
        tvLabel = (TextView) findViewById(R.id.tvThemeButtonLabel);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemeButton);
        tvLabel.setText(a.getString(R.styleable.ThemeButton_themeButtonLabel));
        a.recycle();
        background = new GradientDrawable();
        // Multiplying by density turns 8 dp into pixels, so the corners look the same on every
        // screen.
        background.setCornerRadius(getResources().getDisplayMetrics().density * 8);
        setBackground(background);
        // Being clickable lets the whole button, not only its label, take taps.
        setClickable(true);
    }

    public void setLabel(String label) {
        tvLabel.setText(label);
    }

    @Override
    public void setBackgroundColor(int color) {
        background.setColor(color);
        invalidate();
    }
}
