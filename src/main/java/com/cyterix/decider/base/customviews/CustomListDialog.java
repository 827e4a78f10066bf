/*
 * Shows a dialog listing ListDialogData labels as checkboxes, lets the user keep at most one of
 * them checked and, on Done, reports the chosen position and item to the listener, or reports a
 * cancel if none is chosen. onCreate sets the layout, clears the window background, wires the
 * views in init and then binds the adapter. The selection lives only in prevSelectedPos, which row
 * taps, checkbox changes and both buttons share. After most changes the list is refreshed, so
 * every row redraws its checked state from that one index.
 */
package com.cyterix.decider.base.customviews;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.cyterix.decider.base.R;
import com.cyterix.decider.base.utils.TypeCastUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomListDialog extends BaseDialog {

    private ArrayList<ListDialogData> arrListDialogData;
    private String title, summary;
    private int titleLeftDrawable;
    private boolean isSingleChoice;

    private Context context;
    /**
     * -1 means nothing is selected, and Done treats it as a cancel.
     */
    private int prevSelectedPos = -1;
    private ListView dialogList;
    private AdapterDialogList adapterList;
    private CustomDialogListListener listListener = null;

    public CustomListDialog(Context mContext, ArrayList<ListDialogData> list,
            boolean isSingleChoice, int titleLeftDrawable, String title,
            String summary, CustomDialogListListener listener) {
        super(mContext);
        context = mContext;
        this.arrListDialogData = list;
        this.isSingleChoice = isSingleChoice;
        this.titleLeftDrawable = titleLeftDrawable;
        this.title = title;
        this.summary = summary;
        listListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.custom_alert_dialog_list);
        super.onCreate(savedInstanceState);
        // A ColorDrawable of colour 0 is fully transparent, so only the layout's own background is
        // visible.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        init();
        setAdapter();
    }

    private void init() {
        // The dialog starts with no row checked each time it is created.
        prevSelectedPos = -1;
        MTextView tvTitle = (MTextView) findViewById(R.id.tvAlertTitle);
        MTextView tvSummary = (MTextView) findViewById(R.id.tvSummary);
        dialogList = (ListView) findViewById(R.id.dialogList);
        dialogList.setOnItemClickListener(onListItemClick);

        // update views
        tvTitle.setText(title);
        tvSummary.setText(summary);

        // -1 means no icon; any other value is a drawable resource drawn left of the title text.
        if (titleLeftDrawable != -1) {
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(titleLeftDrawable,
                    0, 0, 0);
        }

        findViewById(R.id.btnCancel).setOnClickListener(onClick);
        findViewById(R.id.btnDone).setOnClickListener(onClick);
    }

    private void setAdapter() {
        if (adapterList == null) {
            // The resource id -1 is never used for inflation, because getView inflates
            // list_dialog_item_view itself.
            adapterList = new AdapterDialogList(context, -1, arrListDialogData);
            dialogList.setAdapter(adapterList);
        } else {
            // Later calls keep the same adapter and only redraw its rows.
            adapterList.notifyDataSetChanged();
        }
    }

    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btnCancel) {
                hide();
                if (listListener != null) {
                    listListener.onCancelled();
                }
            } else if (id == R.id.btnDone) {
                hide();
                if (listListener != null) {
                    // Done with no selection is reported through onCancelled, so a listener never
                    // receives a position of -1.
                    if (prevSelectedPos == -1) {
                        listListener.onCancelled();
                    } else {
                        listListener.onSelected(prevSelectedPos,
                                arrListDialogData.get(prevSelectedPos));
                    }
                }
            }
        }
    };

    private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Tapping a row makes it the only selection, and the refresh redraws the rows so the
            // previous row's box shows unchecked.
            prevSelectedPos = position;
            adapterList.notifyDataSetChanged();
        }
    };

    private class AdapterDialogList extends ArrayAdapter<ListDialogData> {

        private LayoutInflater inflator;
        private int layoutID = R.layout.list_dialog_item_view;

        public AdapterDialogList(Context context, int resource,
                List<ListDialogData> objects) {
            super(context, resource, objects);
            inflator = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflator.inflate(layoutID, null, false);
            }
            ListDialogData data = arrListDialogData.get(position);
            CheckBox checkBox = (CheckBox) convertView
                    .findViewById(R.id.listDialogCheckBox);
            // detach the old listener so rebinding does not change the selection
            checkBox.setOnCheckedChangeListener(null);
            // Only the row whose position equals prevSelectedPos is checked, so at most one box
            // shows as checked.
            checkBox.setChecked((prevSelectedPos == position) ? true : false);
            checkBox.setText(data.label);
            // The tag carries this row's position into the listener, because a recycled
            // convertView may have shown another position before.
            checkBox.setTag(position);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    if (isChecked) {
                        int pos = TypeCastUtils.objToInt(buttonView.getTag());
                        prevSelectedPos = pos;
                        // The refresh redraws the rows so that the previously checked box, for
                        // example at position 1 when position 3 is checked, shows unchecked.
                        notifyDataSetChanged();
                    } else {
                        // Unchecking clears the selection without a refresh. For example, checking
                        // row 2 sets the index to 2, unchecking it sets -1, and Done then calls
                        // onCancelled.
                        prevSelectedPos = -1;
                    }
                }
            });
            return convertView;
        }

    }

    @Override
    public View getBackgroundView() {
        // Returns the dialog's root layout view from custom_alert_dialog_list.
        return findViewById(R.id.alertDialogParent);
    }

    @Override
    public View getAnimateContentView() {
        return findViewById(R.id.dialogContent);
    }

    @Override
    public boolean shouldAnimateContentView() {
        return true;
    }

}
