/*
 * A dialog with a transparent background, a text message and a row of equal-width buttons whose
 * clicks go to a listener by index. onCreate inflates the layout, looks up the views, registers
 * the cancel hook, then builds the buttons. The listener decides on each click whether the dialog
 * stays open. It also receives onCancelled whenever the dialog is cancelled, including when a
 * button closes it.
 */
package com.evvalor.playablo.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvalor.playablo.R;

public class CustomDialog extends Dialog {

    private CustomDialogListener listener;
    private String[] arrButtons;
    private String text;
    private LinearLayout buttonContainer;
    private Context mContext;
    private TextView tvDescription;

    public CustomDialog(Context context, String text, String[] arrButtons, CustomDialogListener listener) {
        super(context);
        this.mContext = context;
        this.arrButtons = arrButtons;
        this.listener = listener;
        this.text = text;
        // The window background is set in the constructor, so it is transparent before the layout
        // is shown.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_custom_dialog);
        init();
        createButtons();
    }

    private void init() {
        buttonContainer = (LinearLayout) findViewById(R.id.buttonContainer);
        tvDescription = (TextView) findViewById(R.id.tvDescription);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null)
                    listener.onCancelled();
            }
        });
    }

    /**
     * tvDescription is null until onCreate has run, so calling this before the dialog is shown
     * throws.
     */
    public void setDescription(String text) {
        tvDescription.setText(text);
    }

    private void createButtons() {
        tvDescription.setText(text);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Two labels, for example No and Yes, get weight 0.5 each and ids 0 and 1.
        float weight = 1f / arrButtons.length;
        for (int i = 0; i < arrButtons.length; i++) {
            // Inflating against buttonContainer without attaching gives the button LinearLayout
            // params, which the cast below relies on.
            Button buttonDialog = (Button) inflater.inflate(R.layout.custom_alert_button, buttonContainer, false);
            buttonDialog.setText(arrButtons[i]);
            buttonContainer.addView(buttonDialog);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonDialog.getLayoutParams();
            params.weight = weight;
            buttonDialog.setLayoutParams(params);
            buttonDialog.setId(i);
            buttonDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) {
                        cancel();
                        dismiss();
                        return;
                    }
                    // Returning true keeps the dialog open. Returning false cancels it, which also
                    // triggers onCancelled through the cancel listener set in init.
                    if (!listener.onButtonClick(v.getId())) {
                        cancel();
                        dismiss();
                    }
                }
            });
        }

    }

    public interface CustomDialogListener {
        /**
         * Receives the button's index in arrButtons. Return true to keep the dialog showing.
         */
        public boolean onButtonClick(int position);

        public void onCancelled();
    }
}
