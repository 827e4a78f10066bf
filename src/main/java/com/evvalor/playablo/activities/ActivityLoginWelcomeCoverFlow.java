/*
 * Shows the children saved in storage as a horizontal list and lets the user pick one to log in
 * as. When a child is picked, their id, gender and login type are saved, a click sound plays, the
 * leaderboard opens and this screen finishes. A local broadcast named "child.added.removed" makes
 * the screen re-read storage and rebuild the list; it is registered in onCreate and unregistered
 * in onDestroy. On every resume, two background tasks start together. One checks whether the
 * stored parent email is still valid and can force a trip to parent login. The other fetches
 * server settings into static Const fields. A separate inner task turns an app-status reply into
 * optional or mandatory update dialogs.
 */
package com.evvalor.playablo.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.adapter.ChildSelectionAdapter;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.parser.CommonParser;
import com.evvalor.playablo.views.CustomDialog;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.Const;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.NetworkUtils;
import com.cyterix.decider.base.utils.SoundFactory;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is given this activity as its click listener, so a tapped row comes back through
 * onItemClick with the position of that row.
 */
public class ActivityLoginWelcomeCoverFlow extends BaseActivity implements AdapterView.OnItemClickListener {
	private static final String SOUND_CHILD_CLICK_KEY = "home.child.click";

	/*
	 * The sound to play on swipe in image carousel.
	 */
	private static final String SOUND_CAROUSEL_SWIPE_KEY = "home.child.move";

	/*
	 * When this extra is true the activity finishes right away.
	 */
	public static final String EXTRA_FINISH_APP = "extra.finish.app";

	private ChildSelectionAdapter mAdapter;
	/**
	 * The whole list is replaced on each bind, and launchChildView indexes into it by adapter
	 * position, so it must stay the same list the adapter was built from.
	 */
	private ArrayList<ChildDetail> arrLoginItems = new ArrayList<ChildDetail>();

	private Context mContext;
	private String strJsonChildDetails;
	private RecyclerView recyclerView;
	/**
	 * This field is static, so its value outlives any one activity instance; it is reset to null
	 * each time a child is chosen.
	 */
	private static JSONObject Json_badges_group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_welcome_coverflow);
		mContext = this;

		// Returning here skips every later step, including the list binding, the sound setup and
		// the receiver registration.
		if (getIntent().getBooleanExtra(EXTRA_FINISH_APP, false)) {
			finish();
			return;
		}

		// The stored value is a JSON array string; bindLoginItems parses it, and the broadcast
		// receiver reloads it after a child is added or removed.
		strJsonChildDetails = storageManager.getCurrentChildrenDetails();

		recyclerView = (RecyclerView) findViewById(R.id.rv_child_selection);
		recyclerView.setHasFixedSize(true);

		// The list scrolls horizontally and is not reversed, so position 0 is the leftmost child.
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(linearLayoutManager);

		// Each sound is prepared under a string key, and later calls to playAudio and release
		// refer to the same keys.
		SoundFactory.getInstance(mContext).preparePlayer(SOUND_CHILD_CLICK_KEY, R.raw.sound_home_child_click, false,
				null);

		SoundFactory.getInstance(mContext).preparePlayer(SOUND_CAROUSEL_SWIPE_KEY, R.raw.sound_carousel_swipe, null);
		if (getIntent().getBooleanExtra("isFromNotification", false)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

				}
			}, 1000);
		}

		// The dummy sign-in runs on a bare thread, and only when the network reports as connected;
		// list binding below does not wait for it.
		if (NetworkUtils.isConnected(mContext, true))
			new Thread(() -> ActivityLoginParent.DoDummySignIn(mContext)).start();
		try {
			bindLoginItems();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The receiver is registered only after the first bind, so every broadcast rebuilds a list
		// that already exists.
		IntentFilter filter = new IntentFilter("child.added.removed");
		LocalBroadcastManager.getInstance(mContext).registerReceiver(childAddedRemovedReceiver, filter);

		// The intro sound's key is released before it is prepared again, so a player left over
		// under that key is not reused.
		if (storageManager.wasAppClosed()) {
			SoundFactory.getInstance(mContext).release("applaunch.main");
			SoundFactory.getInstance(mContext).preparePlayer(
					"applaunch.main", 
					R.raw.sound_intro_to_game, true,null);
			isFinishing();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// This call pairs with the registration in onCreate, so the receiver does not outlive the
		// activity.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(childAddedRemovedReceiver);

		SoundFactory.getInstance(mContext).release(SOUND_CHILD_CLICK_KEY);
	}

	/**
	 * Parses the stored children details and shows them in the list
	 */
	private void bindLoginItems() {
		// A null or malformed string, or a parser error, is caught here, and the earlier list and
		// adapter stay as they were; on success a new adapter replaces the old one rather than
		// updating it.
		try {
			JSONArray loginJson = new JSONArray(strJsonChildDetails);
			CommonParser parser = new CommonParser(mContext);
			arrLoginItems = parser.parseChildDetails(mContext, loginJson);

			mAdapter = new ChildSelectionAdapter(mContext, arrLoginItems , this);
			recyclerView.setAdapter(mAdapter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This listener always picks the first child, position 0, whatever view was tapped.
	 */
	private View.OnClickListener onSingleChildClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			launchChildView(0);
		}
	};

	/**
	 * Used to launch the view & do the required operations
	 */
	private void launchChildView(int position) {
		// Storage writes come before the leaderboard launch so the next screen reads the new
		// child, and finish() removes this screen from the back stack.
		try {
			Json_badges_group = null;
			Log.d("login", "selected pos=" + position);
			/* Saving the selected pos in order to select it on reentry */
			storageManager.setSelectedChildPosition(position);

			// An out-of-range position, such as 3 in a list of 3, throws here and is caught below,
			// after the position has already been saved; the activity then stays open.
			ChildDetail childDetail = arrLoginItems.get(position);

			SoundFactory.getInstance(mContext).playAudio("home.child.click", childDetail.getChildId());

			/* Saving details to LocalStorage */
			storageManager.setCurrentChildgender(childDetail.getGender().getGenderName());
			storageManager.setCurrentLoginType(CommonData.LOGIN_TYPE.CHILD.getLogin());
			storageManager.setCurrentChildId(childDetail.getChildId());
			// The login-attempt count is kept per child id, so picking the same child twice raises
			// that child's count by 2.
			storageManager.incrementsChildLoginAttempt(childDetail.getChildId());

			ActivityInvoker.launchLeaderBoard(mContext);
			finish();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for confirmation before exiting the app
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder b = new AlertDialog.Builder(mContext);

		b.setMessage("Are you sure you want to exit?");
		b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				finish();
				// After finish(), System.exit ends the whole process, not just this activity.
				System.exit(0);
			}
		});
		b.setNegativeButton("No", null);
		AlertDialog dialog = b.create();
		// The dialog is not shown once the activity is finishing, because its window would have
		// nothing to attach to.
		if (!isFinishing())
			dialog.show();
	}

	/* variable for verify email on launch calls */
	String userMail;

	@Override
	public void onResume() {
		super.onResume();

		// The email is re-read on each resume so a change made on another screen is checked, and
		// both tasks below start on every resume, not only the first.
		userMail = storageManager.getCurrentParentEmail();

		// Call for verify email-id is valid
		AsyncTaskExecutor.executeConcurrently(new CheckEmailIdIsValidAsyncTask(userMail), new Void[0]);

		// call service to set reminder count
		AsyncTaskExecutor.executeConcurrently(new MiscAsync(), new Void[0]);

	}

	/**
	 * =======================================================================
	 * EXTRA CLASSES
	 * ==========================================================================
	 **/

	private class AppSupportStatusAsyncTask extends AsyncTask<Void, Void, String> {

		/*
		 * Interval between app status checks (this equals 7 days).
		 */
		private static final long CHECK_THRESHOLD = 1000 * 60 * 60 * 24 * 7;
		private Context mContext;
		private StorageManager mStorageManager;
		String updatemsg;
		CustomDialog dialog = null;
		/**
		 * This flag is set before each dialog is shown, and the listener reads it on cancel to
		 * decide whether leaving is allowed.
		 */
		private boolean isMandatory;
		private CustomDialog.CustomDialogListener listener = new CustomDialog.CustomDialogListener() {

			@Override
			public boolean onButtonClick(int buttonIndex) {
				// Button 0 ("Sure") opens the store listing and then ends the process; other
				// buttons return false and only dismiss according to CustomDialog's own rules.
				if (buttonIndex == 0) {
					openPlayStore();
					dialog.dismiss();
					System.exit(0);
				}
				return false;
			}

			@Override
			public void onCancelled() {
				// Cancelling ends the process only for an obsolete app; for an optional update it
				// just closes the dialog.
				if (isMandatory)
					System.exit(0);
			}
		};

		public AppSupportStatusAsyncTask(Context mContext) {
			this.mContext = mContext;
			mStorageManager = StorageManager.getInstance(this.mContext);

		}

		@Override
		protected String doInBackground(Void... params) {

			JSONObject requestJson = new RequestJsonCreator(mContext).createAppSupportStatusJson();
			InputStream is = WebServiceHandler.checkAppSupportStatus(mContext, requestJson);

			// "UP_TO_DATE" is the default whenever there is no stream, no "data" object or a JSON
			// error. For example, {"data":null} returns it at once.
			String result = "UP_TO_DATE";
			if (is != null) {
				String strResponse = StringUtils.convertStreamToString(is);

				try {
					JSONObject jsonResponse = new JSONObject(strResponse);
					// Checking if the response has a data object or not
					if (jsonResponse.optJSONObject("data") == null) {
						return result;
					} else {
						// The result is assigned before "text" is read, so a reply with "message"
						// but no "text" returns that status with updatemsg still null.
						result = jsonResponse.optJSONObject("data").getString("message");
						updatemsg = jsonResponse.optJSONObject("data").getString("text");
					}

				} catch (JSONException e) {
				}
			}

			return result;
		}

		/**
		 * The check time is recorded only while the activity is not finishing. Any status other
		 * than the three known strings shows no dialog.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				// Skip when the activity is finishing
				if (!isFinishing()) {
					// Marking the last value check time
					mStorageManager.setLastAppStatusCheckTime();
					if ("UP_TO_DATE".equals(result)) {
						return;
					} else if ("UPDATE_AVAILABLE".equals(result)) {
						isMandatory = false;
						dialog = new CustomDialog(mContext, updatemsg, new String[] { "Sure", "Maybe Later" },
								listener);
						dialog.show();
					}
					// This is a separate if rather than an else-if, but the strings differ, so at
					// most one dialog is created.
					if ("OBSOLETE_APP".equals(result)) {
						isMandatory = true;
						dialog = new CustomDialog(mContext, updatemsg, new String[] { "Sure", "Exit PlayAblo" },
								listener);
						dialog.show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		private void openPlayStore() {
			try {
				// If no app handles the market scheme, the catch opens the same listing as a web
				// page instead.
				mContext.startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=in.gosharp.playablo")));
			} catch (ActivityNotFoundException anfe) {
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://play.google.com/store/apps/details?id=in.gosharp.playablo")));
			}
		}
	}

	/**
	 * MiscAsync is used for get child_login reminder and do other operations.
	 */
	private class MiscAsync extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String responseStr;
			// The settings reply is parsed only when a stream comes back and WebServiceUtils
			// reports success; otherwise the Const fields keep their earlier values.
			InputStream is = WebServiceHandler.getSetttings(mContext);
			if (is != null) {
				responseStr = StringUtils.convertStreamToString(is);
				try {
					JSONObject json = new JSONObject(responseStr);
					if (WebServiceUtils.isSuccess(json)) {
						JSONArray jsonArray = json.getJSONArray("data");
						// Each entry is matched by "setting_name" against three names. A missing
						// key in any entry throws and ends the loop for all remaining entries.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObj = jsonArray.getJSONObject(i);
							if ("CHILD_INVITEFRIENDS_REMINDER_COUNT".equals(jsonObj.getString("setting_name"))) {
								Const.childReminderCount = jsonObj.getString("setting_value");
							}
							if ("SHARE_PAGE_CONTENT".equals(jsonObj.getString("setting_name"))) {
								Const.shareMessage = jsonObj.getString("display_text");
								Const.shareUrl = jsonObj.getString("setting_value");
							}
							if ("SHARE_PAGE_CONTENT_CHILD".equals(jsonObj.getString("setting_name"))) {
								Const.shareChildMessage = jsonObj.getString("display_text");
								Const.shareChildUrl = jsonObj.getString("setting_value");
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The task reports true whatever happened above, so callers cannot tell a failed fetch
			// from a good one.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * CheckEmailIdIsValidAsyncTask checks whether the stored parent email-id
	 * is still valid and, if not, asks the parent to sign up again.
	 **/
	private class CheckEmailIdIsValidAsyncTask extends AsyncTask<Void, Void, String> {
		private String emailId;
		CustomDialog dialog = null;

		public CheckEmailIdIsValidAsyncTask(String emailId) {
			this.emailId = emailId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			// "Valid" is returned for a null stream, a parse error, or a reply without "data" (the
			// null from optJSONObject throws and is caught), so only a readable reply can mark the
			// email invalid.
			String result = "Valid";
			JSONObject requestJson = new RequestJsonCreator(mContext).createEmailIdIsValidJson(emailId);
			InputStream responseStream = WebServiceHandler.checkEmailIdIsValid(mContext, requestJson);

			if (responseStream != null) {
				String responseStr = StringUtils.convertStreamToString(responseStream);
				try {
					JSONObject json = new JSONObject(responseStr);
					result = json.optJSONObject("data").getString("message");

				} catch (Exception e) {
					e.printStackTrace();
					return "Valid";
				}
			} else
				return "Valid";
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Only the exact string "Not Valid" triggers the dialog; any other message is treated
			// as valid.
			if ("Not Valid".equals(result) && !isFinishing()) {
				// The message reads the email again from storage rather than using the emailId
				// this task was given.
				dialog = new CustomDialog(mContext, "Your registered id \"" + storageManager.getCurrentParentEmail()
						+ "\" is invalid.Please signup using valid email id. ", new String[] { "OK" },
						new CustomDialog.CustomDialogListener() {

							@Override
							public boolean onButtonClick(int buttonIndex) {
								ActivityInvoker.launchParentLogin(mContext, true);
								return false;
							}

							@Override
							public void onCancelled() {
							}
						});
				// Back and outside touches are disabled, so the OK button, which opens parent
				// login, is the only exit.
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.show();
			}

		}
	}

	/* BroadCast for notify change when a child has been added or removed */
	private BroadcastReceiver childAddedRemovedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The broadcast carries no data, so the child details are re-read from storage before
			// the list is rebuilt.
			if (mContext != null) {

				/* getting data to display */
				strJsonChildDetails = storageManager.getCurrentChildrenDetails();

				/* Updating child list after add or delete */
				bindLoginItems();
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The position comes straight from the adapter and is used as an index into arrLoginItems.
		launchChildView(position);
	}
}
