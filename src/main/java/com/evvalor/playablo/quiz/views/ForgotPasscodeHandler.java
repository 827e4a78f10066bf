/*
 * Runs a two-step passcode reset for an email address. A first background request checks whether
 * the address is registered, and only then does a second request ask the server to reset the
 * passcode. Both tasks share the outer handler's context, the email field and one progress dialog
 * that is created once and reused. Outcomes are reported with custom dialogs from onPostExecute,
 * which AsyncTask runs on the UI thread.
 */
package com.evvalor.playablo.quiz.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.evvalor.playablo.R;
import com.evvalor.playablo.views.CustomDialog;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;

import org.json.JSONObject;

public class ForgotPasscodeHandler {
	private Context mContext;
	private String emailId;
	private ProgressDialog pdDialog;

	public ForgotPasscodeHandler(Context context){
		mContext = context;
	}

	public void requestForgotPasscode(String emailId)
	{
		this.emailId = emailId;
		showProgress("",false);
		// The progress dialog shown just before stays up until this task's onPostExecute hides it.
		AsyncTaskExecutor.executeConcurrently(new SignUpCheckAsync(emailId));

	}


	
	/**
	 * The flag goes straight to setCancelable, so the false passed by requestForgotPasscode stops
	 * the dialog being dismissed with Back.
	 */
	protected void showProgress(String message, boolean hideBackButton) {
		if (pdDialog == null)
			pdDialog = new ProgressDialog(mContext);
		pdDialog.setCancelable(hideBackButton);
		pdDialog.setMessage(message);
		pdDialog.show();
	}
	
	protected void hideProgress() {
		if (pdDialog != null)
			pdDialog.hide();
	}
	
	private void showInformationDialog() {
		CustomDialog infoDialog = new CustomDialog(mContext,mContext.getResources().getString(R.string.forgot_passcode_complete),new String[]{"OK"},null);
		infoDialog.show();
	}
	
	private class SignUpCheckAsync extends AsyncTask<Void,Void,Boolean>
	{
		private String emailId;
		public SignUpCheckAsync(String emailId)
		{
			this.emailId = emailId;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isExistingemailId =false;
			JSONObject json = new RequestJsonCreator(mContext).createSignUpEmailCheckJson(emailId);
			InputStream input = WebServiceHandler.checkIfEmailExist(mContext, json);
			if (input != null) {
				String jsonResponse = StringUtils.convertStreamToString(input);
				try {
					JSONObject jsonObject = new JSONObject(jsonResponse);
					if (jsonObject.has("status_code")) {
						if (jsonObject.has("data")) {
							JSONObject data = jsonObject.optJSONObject("data");
							if(data.getString("message").equals("User already exists"))
							{
								isExistingemailId = true;
							}
						}
						else
						{
							isExistingemailId = true;
						}
					}
				}catch (Exception ex) {
					ex.printStackTrace();
				}

			}
			return isExistingemailId;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result) {
				AsyncTaskExecutor.executeConcurrently(new ForgotPasswordAsynch());
			}
			else
				new CustomDialog(mContext,"Email id doesn't exist",new String[]{"OK"},null).show();
			// This runs after either branch, so the reset request started above proceeds with no
			// progress dialog showing.
			hideProgress();

		}
	}
	
	private class ForgotPasswordAsynch extends AsyncTask<Void, Void, Void> {
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs only after
		 * doInBackground returns.
		 */
		private boolean mSucceeded = false;

		@Override
		protected Void doInBackground(Void... params) {
			// Reads the outer emailId set in requestForgotPasscode, not the check task's own copy.
			JSONObject json = new RequestJsonCreator(mContext).createForgotPasscodeJson(emailId);
			InputStream input = WebServiceHandler.forgotPasscode(mContext, json);
			if (input != null) {
				String jsonResponse = StringUtils.convertStreamToString(input);
				try {
					JSONObject jsonObject = new JSONObject(jsonResponse);
					if (WebServiceUtils.isSuccess(jsonObject)) {
						mSucceeded = true;
						JSONObject data = jsonObject.getJSONObject("data");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void no) {
			super.onPostExecute(no);
			hideProgress();
			if (mSucceeded)
				showInformationDialog();
			else
				new CustomDialog(mContext,"Unable to reset passcode. Please try again.",new String[]{"OK"},null).show();
		}
	}
	
	public interface ForgotPasscodeListener {
		void onRequestComplete();
	}
	
}
