/*
 * Membership package card that inflates view_package_details and shows the title and the duration
 * in days from MembershipDetailsData.
 */
package com.evvalor.playablo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.MembershipDetailsData;

public class PackageDetailsView extends RelativeLayout {

	private TextView	tvTitle, tvDuration;

	public PackageDetailsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(
		    R.layout.view_package_details, this);

		// The view_package_details layout must define the mtvTitle and mtvDuration ids, or these
		// fields are null.
		tvTitle = (TextView) this.findViewById(R.id.mtvTitle);
		tvDuration = (TextView) this.findViewById(R.id.mtvDuration);
	}

	public boolean displayDetails(MembershipDetailsData data) {
		tvTitle.setText(data.getTitle());
		tvDuration.setText(String.valueOf(data.getDuration()) + " Days");
		// Returns true unconditionally; a null data throws at the first line.
		return true;
	}

	public TextView getTvTitle() {
		return tvTitle;
	}
}
