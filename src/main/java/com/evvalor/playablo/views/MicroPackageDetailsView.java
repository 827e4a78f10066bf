/*
 * Compact membership package card. It inflates its layout, then fills the title and duration from
 * MembershipDetailsData and calls StorageManager's price lookup with the in-app product id.
 */
package com.evvalor.playablo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.MembershipDetailsData;
import com.cyterix.decider.base.config.StorageManager;

public class MicroPackageDetailsView extends RelativeLayout {

	private TextView	tvTitle, tvDuration;

	public MicroPackageDetailsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(
		    R.layout.micro_view_package_details, this);

		tvTitle = (TextView) this.findViewById(R.id.mtvTitle);
		tvDuration = (TextView) this.findViewById(R.id.mtvDuration);

	}

	public boolean displayDetails(MembershipDetailsData data) {
		tvTitle.setText(data.getTitle());
		// Duration is shown as a number plus " Days", so 30 becomes "30 Days".
		tvDuration.setText(String.valueOf(data.getDuration()) + " Days");
		StorageManager.getInstance(getContext()).getProductPrice(data.getInAppProductId());

		// Returns true on every call; a null data throws before getting here.
		return true;
	}

	public TextView getTvTitle() {
		return tvTitle;
	}
}
