/*
 * Collects an email address, checks that it is non-empty and well-formed, and passes it with the
 * incoming screenName extra to ActivityLoginScreen before closing itself. Separately,
 * checkPermission asks for external-storage write access under request code 123. When that request
 * is granted, onRequestPermissionsResult makes the first stored child current and opens the
 * leaderboard.
 */
package com.evvalor.playablo.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.CommonData;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.customviews.MEditText;
import com.cyterix.decider.base.utils.DisplayUtils;
import com.cyterix.decider.base.utils.StringUtils;

import java.util.List;

public class ActivityUserId extends BaseActivity {

	EditText email;
	ImageView next;
	String emailId, screenName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_id);

		email = (MEditText) findViewById(R.id.email);
		next = findViewById(R.id.next);
		
		// Forwarded unchanged to the login screen; it is null when the launching intent carried no
		// such extra.
		screenName = getIntent().getStringExtra("screenName");

		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				emailId = email.getText().toString();

				// Blank input is caught before the format check, so the two toasts tell a missing
				// address apart from a malformed one.
				if(emailId.isEmpty()){
					DisplayUtils.showToast(mContext,"Please fill in the email id");
				} else {


					if (StringUtils.isValidEmailAddress(emailId)) {

							Intent intent = new Intent(ActivityUserId.this, ActivityLoginScreen.class);
							intent.putExtra("screenName", screenName);
							intent.putExtra("email", emailId);
							startActivity(intent);
							// Finishing removes this screen from the back stack, so Back from the
							// login screen does not return here.
							finish();

					} else {
						DisplayUtils.showToast(mContext,"Invalid email id");
					}
				}
			}
		});
	}

	/**
	 * Returns true when the write-storage permission is already held or the platform is below
	 * Android M. Otherwise it starts a request with code 123 and returns false. Both rationale
	 * branches make the same request, and the outcome arrives later in onRequestPermissionsResult.
	 */
	public boolean checkPermission()
	{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						ActivityCompat.requestPermissions((Activity) mContext,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
					} else {
						ActivityCompat.requestPermissions((Activity) mContext,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
					}
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}


	}


	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults)
	{
		// If request is cancelled, the result arrays are empty.
		if (requestCode == 123 && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Needs at least one child detail: the first child becomes the current one before the
			// leaderboard opens.
			List<ChildDetail> childDetailList = CommonData.getChildDetail(mContext);
			if (childDetailList != null) {
				storageManager.setCurrentChildId(childDetailList.get(0).getChildId());
			}
			ActivityInvoker.launchLeaderBoard(mContext);
		}
	}
}
