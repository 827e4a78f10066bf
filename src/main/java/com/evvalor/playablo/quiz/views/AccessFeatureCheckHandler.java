/*
 * Gates features on a child's subscription by looking the child up in CommonData's child list and
 * checking its remaining days. A child with days left has access. Otherwise hasAccess can open a
 * dialog whose button labels depend on the stored login type. Choosing its first button goes
 * through handleUpgrade, which opens the membership details screen when NetworkUtils reports a
 * connection.
 */
package com.evvalor.playablo.quiz.views;

import android.content.Context;
import android.os.AsyncTask;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.views.CustomDialog;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.DisplayUtils;
import com.cyterix.decider.base.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class AccessFeatureCheckHandler {


	private Context mContext;
	public AccessFeatureCheckHandler(Context context)
	{
		mContext = context;
	}

    /**
     * Searches the list in order by child id. It returns 0 when the list is null or no child
     * matches, which is the same value an expired child gives.
     */
    public int getRemainingDays(String childId)
    {

        ArrayList<ChildDetail> childDetails = CommonData.getChildDetail(mContext);
        ChildDetail childDetail = null;
        if(childDetails!=null) {
            for(ChildDetail current:childDetails) {
                if(current.getChildId().equals(childId))
                {
                    childDetail = current;
                    break;
                }
            }
        }
        if(childDetail!=null)
        {
            return childDetail.getRemainingDays();
        }
        else
            return 0;
    }

	/**
	 * Same as hasAccess(childId, true), so an expired child always gets the upgrade dialog.
	 */
	public boolean hasAccess(String childId) {
		return hasAccess(childId, true);
	}

	/**
	 * Returns true only when remaining days are above zero: 1 day gives access, while 0 or -3 do
	 * not. A child id that is not in the list returns false and shows no dialog.
	 */
	public boolean hasAccess(String childId, boolean showDialog) {
        ArrayList<ChildDetail> childDetails = CommonData.getChildDetail(mContext);
        ChildDetail childDetail = null;
        for(ChildDetail current:childDetails)
        {
            if(current.getChildId().equals(childId))
            {
                childDetail = current;
                break;
            }
        }
        boolean hasAccess = false;
        if(childDetail!=null)
        {
           int remainingDays = childDetail.getRemainingDays();
            if(remainingDays<=0)
            {
				if(showDialog) {
					showInformationDialog();
				}
            }
            else
                hasAccess = true;
        }
        return hasAccess;
	}

	private void showInformationDialog() {
		CommonData.LOGIN_TYPE loginType = CommonData.LOGIN_TYPE.getLoginType(StorageManager.getInstance(mContext).getCurrentLoginType());
		// Labels are set for child and parent logins only. For any other login type, both entries
		// are still null when passed to CustomDialog.
		String[] buttons = new String[2];
		if(loginType== CommonData.LOGIN_TYPE.CHILD) {
			buttons[0] = "Upgrade";
			buttons[1] = "Cancel";
		}
		else
		if(loginType== CommonData.LOGIN_TYPE.PARENT) {
			buttons[0] = "Upgrade";
			buttons[1]= "Not now";
		}
		CustomDialog infoDialog = new CustomDialog(mContext,mContext.getResources().getString(R.string.buy_membership_message),buttons,new CustomDialog.CustomDialogListener() {

			@Override
			public boolean onButtonClick(int buttonIndex) {
				// Only index 0, the Upgrade label, acts here; any other index does nothing in this
				// listener.
				switch (buttonIndex) {
					case 0:
						handleUpgrade();
						break;
				}
				return false;
			}

			@Override
			public void onCancelled() {
			}
		});
		infoDialog.show();
	}

	/**
	 * Child and parent logins take the same path, and other login types do nothing. The launch
	 * happens only when NetworkUtils reports a connection.
	 */
	private void handleUpgrade()
	{
		CommonData.LOGIN_TYPE loginType = CommonData.LOGIN_TYPE.getLoginType(StorageManager.getInstance(mContext).getCurrentLoginType());
		if(loginType== CommonData.LOGIN_TYPE.CHILD) {
			if(NetworkUtils.isConnected(mContext,true)) {
				ActivityInvoker.launchMembershipDetails(mContext);
			}
		}
		else if(loginType== CommonData.LOGIN_TYPE.PARENT)
		{
		  if(NetworkUtils.isConnected(mContext,true))
		  {
			  ActivityInvoker.launchMembershipDetails(mContext);
		  }
		}
	}

	private class RequestBuyMembership extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			DisplayUtils.showToast(mContext, "Mail Sent");
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
	}

}
