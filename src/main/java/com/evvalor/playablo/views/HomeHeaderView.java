/*
 * Header bar view that inflates its own layout, then reads a title and a background color from XML
 * attributes. The back button finishes the hosting activity by default; a listener set through
 * setHeaderListener can stop that by returning true from onBackButtonPress. setHeaderText can
 * replace the title after construction.
 */
package com.evvalor.playablo.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvalor.playablo.R;

import java.util.ArrayList;

public class HomeHeaderView extends RelativeLayout {
	private HomeHeaderViewListener headerListener;
	public TextView tvHeaderViewTitle;
	public RelativeLayout backButton;
	public static   ArrayList<HomeHeaderView> arrHeaderViews=new ArrayList<>();
	private Context mContext;

	public interface HomeHeaderViewListener {
		public boolean onBackButtonPress();
	}



	public HomeHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.view_home_header, this);
		tvHeaderViewTitle = (TextView) findViewById(R.id.tvHeaderViewTitle);

		backButton = (RelativeLayout) this.findViewById(R.id.ivSlideMenuBack);
		TypedArray ty = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.TopNavBar, 0, 0);

		String topNavTitle = ty.getString(R.styleable.TopNavBar_title_text);
		// If header_bg is not set in XML, the background falls back to the app_text_color_red
		// resource.
		int bgColor = ty.getColor(R.styleable.TopNavBar_header_bg, getResources().getColor(R.color.app_text_color_red));
		ty.getBoolean(R.styleable.TopNavBar_hide_notification_bell, false);
		View headerContainer = this.findViewById(R.id.headerViewContainer);
		headerContainer.setBackgroundColor(bgColor);
		
		// Recycled only after every attribute has been read; the title string was already copied
		// out above.
		ty.recycle();

		// Without a title_text attribute, the text already in the inflated layout is kept.
		if (topNavTitle != null) {
			tvHeaderViewTitle.setText(topNavTitle);
		}

		// Must run after backButton is looked up, since it attaches the click handler to that
		// view.
		backButtonInit();

	}



	public void setHeaderText(String title) {
		tvHeaderViewTitle.setText(title);
	}

	public View getSlideMenuView() {
		return findViewById(R.id.ivSlideMenu);

	}

	public void setHeaderListener(HomeHeaderViewListener listener) {
		this.headerListener = listener;
	}

	private void backButtonInit() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean result = true;
				if (headerListener != null) {
					// A listener returning true means it handled the press, so the result becomes
					// false and the activity stays open; with no listener the result stays true.
					result = !headerListener.onBackButtonPress();
				}

				// The view's context must be an Activity, or this cast throws ClassCastException.
				if (result) {
					((Activity) getContext()).finish();

				}

			}
		});
	}

	public RelativeLayout getBackButton(){
	    return backButton;
    }
}
