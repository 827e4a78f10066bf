package com.evvalor.playablo.carnegie.Utilities;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class TextUtils {
    public static float getFontSize(Context context, int attribute){
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attribute, typedValue, true);

        // Use the resolved attribute data to obtain the textSize attribute
        int[] textSizeAttr = new int[] { android.R.attr.textSize };
        TypedArray textSizeArray = context.obtainStyledAttributes(typedValue.data, textSizeAttr);

        // Get the text size value in pixels
        float fontSize = textSizeArray.getDimensionPixelSize(0, -1);
        textSizeArray.recycle();
        return fontSize;
    }
}
