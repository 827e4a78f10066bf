/*
 * Plain holder for one pop-up menu entry: a label and an int icon, both public and mutable.
 */
package com.cyterix.decider.base.customviews;

public class PopUpMenuData {
    public String label;
    public int drawableIcon;

    public PopUpMenuData(String label, int drawableIcon) {
        this.label = label;
        this.drawableIcon = drawableIcon;
    }
}
