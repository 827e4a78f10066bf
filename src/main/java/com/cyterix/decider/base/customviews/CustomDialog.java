/*
 * Alert-style dialog with a title, an HTML-formatted summary and a row of equally weighted
 * buttons, one per string. It reports button clicks and cancellation to an optional
 * CustomDialogListener. onCreate must run in a fixed order: inflate the layout, bind and fill the
 * views, hide the platform title in the base class, then build buttons into the container that the
 * binding step found.
 */
package com.cyterix.decider.base.customviews;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyterix.decider.base.R;

public class CustomDialog extends BaseDialog {
	private LinearLayout buttonContainer;
	private String title, summary;
	private CustomDialogListener listener;
	/**
	 * Separate from the inherited context field, though both receive the same Context.
	 */
	private Context context;
	private String[] arrButtons;
	/**
	 * -1 means no drawable beside the title.
	 */
	private int titleLeftDrawable = -1;
	private boolean doSetAppBGColor = true;

	public CustomDialog(Context mContext, String title, String summary,
			String[] mButtonList, int type, int titleLeftDrawable,
			CustomDialogListener listener) {
		super(mContext);
		this.context = mContext;
		this.title = title;
		this.summary = summary;
		this.arrButtons = mButtonList;
		this.listener = listener;
		this.titleLeftDrawable = titleLeftDrawable;
	}

	public CustomDialog(Context mContext, String title, String summary,
			String buttonStr, CustomDialogListener listener) {
		// Single-button form with no title drawable.
		this(mContext, title, summary, buttonStr, -1, listener);
	}

	public CustomDialog(Context mContext, String title, String summary,
			String buttonStr, int titleLeftDrawable,
			CustomDialogListener listener) {
		this(mContext, title, summary, new String[] { buttonStr },
				titleLeftDrawable, listener);
	}

	public CustomDialog(Context mContext, String title, String summary,
			String[] mButtonList, int titleLeftDrawable,
			CustomDialogListener listener) {
		// Passes -1 as type.
		this(mContext, title, summary, mButtonList, -1, titleLeftDrawable,
				listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.custom_alert_dialog);
		// A transparent window lets only the layout's own background and shape show.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		init();
		// Runs after setContentView, so the base class can look up and hide the title view in the
		// final layout.
		super.onCreate(savedInstanceState);
		// Needs buttonContainer, which init() assigns.
		createButtons();

		// cancel() in the button handler also fires this listener, so onCancelled runs after every
		// button click that onButtonClick did not consume.
		this.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					listener.onCancelled();
				}
			}
		});
	}

	private void createButtons() {
		LayoutInflater layInflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Every button gets the same share. For example, three buttons get a weight of about 0.333
		// each, and an empty array adds no buttons.
		float currentButtonWeight = (float) 1 / (float) arrButtons.length;
		for (int i = 0; i < arrButtons.length; i++) {

			Button mbutton = (Button) layInflator.inflate(
					R.layout.custom_alert_button, null);
			mbutton.setText(arrButtons[i]);
			buttonContainer.addView(mbutton);

			// The button is inflated without a parent, so addView gives it the container's default
			// LinearLayout params. Those params can then be cast and reweighted.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mbutton
					.getLayoutParams();
			params.weight = currentButtonWeight;
			mbutton.setLayoutParams(params);

			// Using the array index as the view id is how onButtonClick learns which position was
			// pressed.
			mbutton.setId(i);
			mbutton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						// Returning true consumes the click and leaves the dialog open.
						if (listener.onButtonClick(v.getId())) {
							return;
						}
						cancel();
						dismiss();
					} else {
						cancel();
						dismiss();
					}

				}
			});
		}
	}

	private void init() {
		MTextView tvTitle = (MTextView) findViewById(R.id.tvAlertTitle);
		MTextView tvSummary = (MTextView) findViewById(R.id.tvSummary);
		buttonContainer = (LinearLayout) findViewById(R.id.buttonContainer);

		// update views
		tvTitle.setText(title);
		// The summary is parsed as HTML, so tags such as bold render as styled text.
		tvSummary.setText(Html.fromHtml(summary));

		// The title view is hidden only when there is no text and no drawable. A drawable alone
		// keeps it visible.
		if (title.equals("") && titleLeftDrawable == -1) {
			tvTitle.setVisibility(View.GONE);
			doSetAppBGColor = false;
		}

		if (titleLeftDrawable != -1) {
			// Places the drawable at the start of the title, with no top, end or bottom drawables.
			tvTitle.setCompoundDrawablesWithIntrinsicBounds(titleLeftDrawable,
					0, 0, 0);
		}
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
