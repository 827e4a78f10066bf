/*
 * Button that reads MTextView attributes to set a background selector and a font. The font step is
 * skipped in the layout editor. A missing font_name falls back to the default font.
 */
package com.cyterix.decider.base.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.cyterix.decider.base.R;

public class MButton extends Button {
    private Context mContext;

    public MButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray typedArray = mContext.getTheme().obtainStyledAttributes(
                attrs, R.styleable.MTextView, 0, 0);
        
        // Runs even in edit mode; only the font step is skipped there.
        CustomViewUtils.setBackGroundSelector(this, typedArray);

        String fontName = typedArray.getString(
                R.styleable.MTextView_font_name);
        
        if(!isInEditMode()){
            setFontType(fontName);
        }
        
        // Released only after every attribute has been read.
        typedArray.recycle();
    }

    public void setFontType(String fontName) {
        FontFactory.setFont(mContext, this, fontName);
    }
}
