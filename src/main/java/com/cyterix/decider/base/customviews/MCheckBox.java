/*
 * CheckBox styled from MTextView attributes with a background selector and a font, mirroring
 * MButton. The code-only constructor and edit mode are handled differently, as below.
 */
package com.cyterix.decider.base.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.cyterix.decider.base.R;

public class MCheckBox extends CheckBox {
    private Context mContext;

    public MCheckBox(Context context) {
        this(context, null);
    }
    
    public MCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // In edit mode this returns before the background is set as well, unlike MButton.
        if (isInEditMode()) {
            return;
        }

        String fontName = null;
        // attrs is null when the one-argument constructor is used. Attribute styling is then
        // skipped, but the default font is still applied.
        if (attrs != null) {
            TypedArray typedArray = mContext.getTheme()
                    .obtainStyledAttributes(attrs, R.styleable.MTextView, 0, 0);
            CustomViewUtils.setBackGroundSelector(this, typedArray);
            fontName = typedArray.getString(R.styleable.MTextView_font_name);
            typedArray.recycle();
        }

        setFontType(fontName);
    }

    public void setFontType(String fontName) {
        FontFactory.setFont(mContext, this, fontName);
    }

    /**
     * Only delegates to the superclass, so the behaviour is unchanged.
     */
    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
    }
}
