/*
 * Shows a message taken from the launching intent as a one-button dialog, and finishes the
 * activity when that button is pressed or the dialog is cancelled, so the activity lives only as
 * long as its dialog.
 */
package com.evvalor.playablo.activities;

import android.os.Bundle;

import com.evvalor.playablo.views.CustomDialog;
import com.cyterix.decider.base.BaseActivity;

/**
 * ActivityMessageDialog will come into picture when there is some message for
 * user to show.
 */
public class ActivityMessageDialog extends BaseActivity {

	public static final String EXTRA_MSG_TO_SHOW = "extra.msg.toshow";

	/**
	 * Kept as a field so the listener can dismiss the dialog before finishing.
	 */
	private CustomDialog dialog = null;

	private CustomDialog.CustomDialogListener dialogListener = new CustomDialog.CustomDialogListener() {

		@Override
		public void onCancelled() {
			finish();
		}

		@Override
		public boolean onButtonClick(int buttonIndex) {
			if (dialog != null) {
				dialog.dismiss();
			}
			finish();
			// Returning true reports the click as handled.
			return true;
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String msgToShow = getIntent().getStringExtra(EXTRA_MSG_TO_SHOW);
		dialog = new CustomDialog(mContext, msgToShow, new String[] { "OK" }, dialogListener);
		dialog.show();
	}
}
