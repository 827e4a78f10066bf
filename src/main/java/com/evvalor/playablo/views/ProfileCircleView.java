/*
 * Circular profile image view whose placeholder drawable is chosen from a relation title.
 */
package com.evvalor.playablo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evvalor.playablo.R;

public class ProfileCircleView extends RelativeLayout {

	private ImageView	ivSrcIcon;

	public ProfileCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(
		    R.layout.view_profile_image_circle, this);

		ivSrcIcon = (ImageView) this.findViewById(R.id.ivSrcIcon);

	}

	/**
	 * Matching ignores case, so "FATHER" selects the father image; any other text, including an
	 * empty string, selects the guardian image, and a null title throws NullPointerException.
	 */
	public void setProfileImage(String title) {
		int resourceImage;
		if (title.equalsIgnoreCase("father")) {
			resourceImage = R.drawable.img_profile_dummy_father;
		} else if (title.equalsIgnoreCase("mother")) {
			resourceImage = R.drawable.img_profile_dummy_mother;
		} else {
			resourceImage = R.drawable.img_profile_dummy_guardian;
		}

		ivSrcIcon.setImageDrawable(this.getResources().getDrawable(resourceImage));
	}

}
