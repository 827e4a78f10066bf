/*
 * Horizontal tab strip whose equal-width tabs come from a '|'-separated label attribute. The
 * constructor inflates the container, reads the colours, tints the divider line and builds one tab
 * per label. Each tab keeps its HolderItem and index as view tags. A click highlights that tab,
 * returns the previous one (held in prevHolder) to normal, and reports the index to the listener.
 */
package com.evvalor.playablo.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvalor.playablo.R;
import com.cyterix.decider.base.utils.ImageUtils;
import com.cyterix.decider.base.utils.TypeCastUtils;

public class ParentIndicatorTabViews extends RelativeLayout {

	/**
	 * The highlighted tab; setButtonStatus restores it to normal before highlighting another, so
	 * at most one stays selected.
	 */
	private HolderItem				prevHolder;

	private int						normalColor, selectedColor;

	private	QuizTypeTabListener tabListener;

	private class HolderItem {
		public TextView		tvLabel;
		public ImageView	ivSrc;

		public HolderItem(View v) {
			ivSrc = (ImageView) v.findViewById(R.id.ivIndicator);
			tvLabel = (TextView) v.findViewById(R.id.tvName);
		}
	}

	public interface QuizTypeTabListener {
		public void onTabClicked(int index);
	}

	public ParentIndicatorTabViews(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.view_parent_tabs_container, this);

		// Released by ty.recycle() once the attributes are read.
		TypedArray ty = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ParentIndicator, 0, 0);

		normalColor = this.getResources().getColor(R.color.app_text_color_dark);
		int selectedColorNew= this.getResources().getColor(R.color.app_text_color_red);

		// Falls back to the app_text_color_red resource when the attribute is absent.
		selectedColor = ty.getColor(R.styleable.ParentIndicator_parent_indicator_selected_color,selectedColorNew);

		// The attribute must be set. For example, "A|B|C" yields three tabs.
		String[] labels = ty.getString(R.styleable.ParentIndicator_parent_indicator_array).split("\\|");


		View view = this.findViewById(R.id.tabsLine);
		view.setBackgroundColor(selectedColor);

		bindButtons(labels);

		ty.recycle();
	}

	public void bindButtons(String[] labels) {
		LayoutInflater mFragInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout parentView = (LinearLayout) this
				.findViewById(R.id.tabsParentView);

		// Each tab gets an equal share, e.g. three labels give a weight of 1/3.
		float weight = 1 / (float) labels.length;

		for (int i = 0; i < labels.length; i++) {

			RelativeLayout chatItem = (RelativeLayout) mFragInflator.inflate(
					R.layout.view_parent_indicator_item, parentView, false);
			parentView.addView(chatItem);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) chatItem.getLayoutParams();
			params.weight = weight;
			chatItem.setLayoutParams(params);

			HolderItem item = new HolderItem(chatItem);
			item.tvLabel.setText(labels[i]);

			chatItem.setTag(item);
			// Index stored under a second tag key; onClick reads it back for the listener.
			chatItem.setTag(R.id.ivSrcIcon, i);
			chatItem.setOnClickListener(onBtnClick);
			// Only the first tab starts highlighted.
			setButtonStatus(item, i == 0);
			ImageUtils.drawOverlay(item.ivSrc,this.getResources().getDrawable(R.drawable.img_indiator_parent_arrow),
					selectedColor);
		}

	}

	public void setTabListener(QuizTypeTabListener listener) {
		this.tabListener = listener;
	}

	public void setSelectedButton(int index) {
		LinearLayout parentView = (LinearLayout) this
				.findViewById(R.id.tabsParentView);

		// An out-of-range index yields null and is ignored; this path never notifies the listener.
		View v = parentView.getChildAt(index);
		if (v != null) {
			setButtonStatus((HolderItem) v.getTag(), true);
		}
	}

	private void setButtonStatus(HolderItem item, boolean state) {

		if (state && prevHolder != null) {
			setNormalBackground(prevHolder);
		}

		if (state) {
			this.prevHolder = item;

			item.tvLabel.setTextColor(selectedColor);
			item.ivSrc.setVisibility(View.VISIBLE);
		} else {
			setNormalBackground(item);
		}
	}

	private void setNormalBackground(HolderItem item) {
		item.tvLabel.setTextColor(normalColor);
		// Only the normal state sets a size, 15 in scaled pixels, and selecting a tab leaves it as
		// is.
		item.tvLabel.setTextSize(15);
		item.ivSrc.setVisibility(View.INVISIBLE);
	}

	private OnClickListener	onBtnClick	= new OnClickListener() {

											@Override
											public void onClick(View v) {
												HolderItem item = (HolderItem) v
														.getTag();
												setButtonStatus(item, true);
												// The highlight changes even when no listener is
												// set.
												if (tabListener != null ) {
													int index=TypeCastUtils.objToInt(v.getTag(R.id.ivSrcIcon));
													tabListener.onTabClicked(index);
												}
											}
										};
}
