/*
 * Wraps one lazily created ProgressDialog with a custom layout; showProgress creates or reuses it,
 * and hideProgress dismisses it and drops the reference so the next show builds a new one.
 */
package com.cyterix.decider.base.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.cyterix.decider.base.R;

public class LoaderProgress {

	private ProgressDialog pdDialog;
	private Context mContext;
	public LoaderProgress(Context context){
		mContext = context;
	}

  
	/*** Shows the progress UI.*/
	public void showProgress(String msg, boolean isCancellable) {
		// Repeated calls reuse the existing dialog rather than stacking new ones.
		if(pdDialog == null) {
			pdDialog = new ProgressDialog(mContext);
		}
		pdDialog.setCancelable(isCancellable);
  		pdDialog.show();
		pdDialog.setContentView(R.layout.progress_view);
	}

	/**
	 * 
	 * Hides the progress UI.
	 * */
	public void hideProgress() {
		// Does nothing if no dialog exists or it is not showing.
		if (pdDialog != null && pdDialog.isShowing()) {
			pdDialog.hide();
			pdDialog.dismiss();
			pdDialog = null;
		}
	}
}
