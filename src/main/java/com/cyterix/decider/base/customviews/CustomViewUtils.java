/*
 * Reads MTextView styleable attributes and turns them into a state-based background for a view. It
 * can also underline the view. Each state's image comes from a drawable attribute when one is set,
 * otherwise from a color painted as a rectangle. A color value of 1 means "not set". The
 * background is replaced only when both a normal and a pressed source are present.
 */
package com.cyterix.decider.base.customviews;

import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;

import com.cyterix.decider.base.R;
import com.cyterix.decider.base.utils.HardWareUtils;
import com.cyterix.decider.base.utils.ImageUtils;

public class CustomViewUtils {

    /**
     * The caller owns typedArray and recycles it afterwards, as MButton and MCheckBox do.
     */
    public static void setBackGroundSelector(View view, TypedArray typedArray) {

        boolean doUnderLine = typedArray.getBoolean(
                R.styleable.MTextView_underline, false);

        // The cast requires the view to be an MTextView whenever underline is true.
        if (doUnderLine) {
            // ui style.
            ((MTextView) view).underLine();
        }

        // Selector
        Drawable normalDrawable = typedArray
                .getDrawable(R.styleable.MTextView_bg_normal_drawable);
        Drawable selectedDrawable = typedArray.getDrawable(
                R.styleable.MTextView_bg_selected_drawable);

        // The default of 1 is the "unset" marker that doSetSelector and getShapeDrawable test for.
        int normalColor = typedArray.getColor(
                R.styleable.MTextView_bg_normal_color, 1);
        int selectedColor = typedArray.getColor(
                R.styleable.MTextView_bg_selected_color, 1);

        // An unset radius is 0, which still produces a ShapeDrawable with square corners rather
        // than a ColorDrawable.
        int normalRadius = (int) typedArray.getDimension(
                R.styleable.MTextView_bg_normal_radius, 0);
        int selectedRadius = (int) typedArray.getDimension(
                R.styleable.MTextView_bg_selected_radius, 0);

        int enterFadeDuration = typedArray.getInteger(
                R.styleable.MTextView_bg_selector_enter_fade_duration, 0);
        int exitFadeDuration = typedArray.getInteger(
                R.styleable.MTextView_bg_selector_exit_fade_duration, 0);

        // Both halves must be present. For example, with only bg_normal_color set, the view keeps
        // its existing background.
        boolean doSetSelector = ((normalDrawable != null || normalColor != 1) && (selectedDrawable != null || selectedColor != 1));
        if (doSetSelector) {
            StateListDrawable drawable = new StateListDrawable();

            // Fade durations are applied only when HardWareUtils.isCurrentOSGreaterThan(10) holds,
            // and a zero duration leaves the drawable's default.
            if (HardWareUtils.isCurrentOSGreaterThan(10)) {
                if (enterFadeDuration != 0) {
                    drawable.setEnterFadeDuration(enterFadeDuration);
                }

                if (exitFadeDuration != 0) {
                    drawable.setExitFadeDuration(exitFadeDuration);
                }
            }

            // The two unselected entries and the two selected entries exclude each other through
            // state_selected. Their order in the list therefore does not change which entry
            // matches.
            drawable.addState(new int[] { -android.R.attr.state_pressed,
                    -android.R.attr.state_selected }, getShapeDrawable(
                    normalDrawable, normalColor, normalRadius));
            drawable.addState(new int[] { android.R.attr.state_pressed,
                    -android.R.attr.state_selected }, getShapeDrawable(
                    selectedDrawable, selectedColor, selectedRadius));

            // Selected states are optional. Their color forms always use radius 0.
            setSelectedNormalState(drawable, typedArray);
            setSelectedSelectedState(drawable, typedArray);

            ImageUtils.setBackgroundDrawable(view, drawable);
        }
    }
    
    private static void setSelectedNormalState(StateListDrawable drawable,
            TypedArray typedArray) {
        Drawable selectedNormalDrawable = getShapeDrawable(
                typedArray.getDrawable(R.styleable.MTextView_bg_normal_selected_drawable),
                typedArray.getColor(R.styleable.MTextView_bg_normal_selected_color, 1), 0);
        if (selectedNormalDrawable != null) {
            drawable.addState(new int[] { android.R.attr.state_selected,
                    -android.R.attr.state_pressed }, selectedNormalDrawable);
        }
    }

    private static void setSelectedSelectedState(StateListDrawable drawable,
            TypedArray typedArray) {
        Drawable selectedSelecteDrawable = getShapeDrawable(
                typedArray.getDrawable(R.styleable.MTextView_bg_selected_pressed_drawable),
                typedArray.getColor(R.styleable.MTextView_bg_selected_pressed_color, 1), 0);
        if (selectedSelecteDrawable != null) {
            drawable.addState(new int[] { android.R.attr.state_selected,
                    android.R.attr.state_pressed }, selectedSelecteDrawable);
        }
    }

    /**
     * A drawable attribute wins over a color. A color of 1 yields null, and callers then skip that
     * state. A radius of -1 gives a plain ColorDrawable; any other radius gives a rounded
     * rectangle.
     */
    private static Drawable getShapeDrawable(Drawable sourceDrawable, int color,
            int radius) {
        if (sourceDrawable != null) {
            return sourceDrawable;
        }

        // 1 marks an unset color attribute
        if (color == 1) {
            return null;
        }

        if (radius == -1) {
            return new ColorDrawable(color);
        } else {
            // RoundRectShape takes an x and y radius for each of the four corners, so eight equal
            // values round every corner evenly.
            float r[] = new float[] { radius, radius, radius, radius, radius,
                    radius, radius, radius };
            RoundRectShape rr1 = new RoundRectShape(r, null, null);
            ShapeDrawable sd = new ShapeDrawable(rr1);
            sd.getPaint().setColor(color);
            return sd;
        }
    }
}
