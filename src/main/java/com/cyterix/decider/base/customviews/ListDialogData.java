/*
 * Holder for one list-dialog row: id, label, sublabel and icon resource, where -1 means no icon.
 */
package com.cyterix.decider.base.customviews;

public class ListDialogData {
    public int drawableIcon;
    public String label;
    public String subLabel;
    public String id;
    
    public ListDialogData(String id, String label, String subLabel) {
       this(id, -1, label, subLabel);
    }
    
    public ListDialogData(String id,int icon, String label, String subLabel) {
        this.drawableIcon = icon;
        this.label = label;
        this.subLabel = subLabel;
        this.id = id;
    }
}
