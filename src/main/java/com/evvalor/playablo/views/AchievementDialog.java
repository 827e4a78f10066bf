/*
 * Shows an achievement popup with an icon, a title, an HTML-formatted summary and a row of
 * equal-width buttons. onCreate inflates the layout, fills in the values passed to the constructor
 * through init, then builds one button per label. Every button just cancels the dialog. The three
 * overrides at the end give the base dialog the views it uses for its background and animated
 * content.
 */
package com.evvalor.playablo.views;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvalor.playablo.R;
import com.cyterix.decider.base.customviews.BaseDialog;
import com.cyterix.decider.base.customviews.MTextView;

public class AchievementDialog extends BaseDialog {

    private Context context;

    private String title;
    private String summary;
    private String[] arrButtons;
    private LinearLayout buttonContainer;
    private int iconDrawable;

    public AchievementDialog(Context context, String title, String summary, String[] arrButtons,int iconDrawable) {
        super(context);
        this.context = context;
        this.title = title;
        this.summary = summary;
        this.arrButtons = arrButtons;
        this.iconDrawable = iconDrawable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and init come before super.onCreate, so the views that getBackgroundView and
        // getAnimateContentView look up already exist when the base class runs its onCreate.
        setContentView(R.layout.achievement_alert_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        init();
        super.onCreate(savedInstanceState);
        createButtons();
    }

    private void createButtons() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each button gets an equal share of the row; for example, two labels give weight 0.5
        // each. An empty array skips the loop entirely.
        float weight = 1f / arrButtons.length;
        for (int i = 0; i < arrButtons.length; i++) {
            // The button is inflated with no parent, so it has no layout params until addView
            // below gives it LinearLayout defaults. The cast a few lines down depends on that
            // order.
            Button buttonDialog = (Button) inflater.inflate(R.layout.custom_alert_button, null);
            buttonDialog.setText(arrButtons[i]);
            buttonContainer.addView(buttonDialog);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonDialog.getLayoutParams();
            params.weight = weight;
            buttonDialog.setLayoutParams(params);
            // Ids are the label indices, but the click handler below does not use them.
            buttonDialog.setId(i);
            buttonDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AchievementDialog.this.cancel();
                }
            });
        }

    }

    private void init() {
        MTextView tvvTitle = (MTextView) findViewById(R.id.tvvTitle);
        MTextView tvSubTitle = (MTextView) findViewById(R.id.tvSubTitle);
        buttonContainer = (LinearLayout) findViewById(R.id.buttonContainer);
        ImageView ivIcon = (ImageView) findViewById(R.id.ivIcon);
        ivIcon.setImageResource(iconDrawable);
        tvvTitle.setText(title);
        // The summary is parsed as HTML, so tags in it are rendered rather than shown as text.
        tvSubTitle.setText(Html.fromHtml(summary));
    }

    @Override
    public View getBackgroundView() {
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
