/*
 * Builds and toggles a ListPopupWindow menu of label-and-icon rows anchored to a view, and reports
 * the clicked row's index to a PopUpMenuListener. Data comes either as a ready list or as parallel
 * icon and label arrays, which init turns into PopUpMenuData entries; label resource IDs are first
 * resolved to strings. The window and its adapter are created on the first show and reused
 * afterwards, with later shows swapping the adapter's list. The anchor click listener, the public
 * showPopUp and the dismiss listener share isShowingPopUp, so a request while the menu is open
 * hides it instead of reopening it.
 */
package com.cyterix.decider.base.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyterix.decider.base.R;

import java.util.ArrayList;
import java.util.List;

public class MPopUpMenu {

	// Views
	private Context mContext;
	/**
	 * Stays null until the first show. hidePopUp is reached only while isShowingPopUp is true, and
	 * that flag is set by the same show that creates the window.
	 */
	private ListPopupWindow popupWindow = null;
	private View anchorView;
	private PopUpMenuListener mListener;
	private PopUpDismissListenerListener popUpMenuDismissListener;

	// Flags
	private boolean isShowingPopUp = false, showPopUpOnAnchorClick;

	// Data
	private ArrayList<PopUpMenuData> arrPopUpMenuData = new ArrayList<PopUpMenuData>();
	private int[] arrIcons;
	private String[] arrLabels;

	// Others
	private Drawable divderDrawable;
	private int divderHeight;

	private PopUpMenuAdapter popupAdapter = null;

	public MPopUpMenu(Context context, View anchorView,
			ArrayList<PopUpMenuData> arrPopUpMenuData,
			boolean showPopUpOnAnchorClick, PopUpMenuListener listener) {
		this.mContext = context;
		this.anchorView = anchorView;
		// The caller's list replaces the empty initial list and is used by reference. init adds
		// nothing to it, because arrIcons stays null on this path.
		this.arrPopUpMenuData = arrPopUpMenuData;
		this.showPopUpOnAnchorClick = showPopUpOnAnchorClick;
		this.mListener = listener;
		init();
	}

	public MPopUpMenu(Context context, View anchorView, int[] arrIcons,
			String[] arrLabels, boolean showPopUpOnAnchorClick,
			PopUpMenuListener listener) {
		this.mContext = context;
		this.anchorView = anchorView;
		this.arrIcons = arrIcons;
		this.arrLabels = arrLabels;
		this.showPopUpOnAnchorClick = showPopUpOnAnchorClick;
		this.mListener = listener;
		init();
	}

	public MPopUpMenu(Context context, View anchorView, int[] arrIcons,
			int[] arrLabels, boolean showPopUpOnAnchorClick,
			PopUpMenuListener listener) {
		// Label resource IDs are turned into strings here, before delegating. After that, both
		// array constructors follow the same path.
		this(context, anchorView, arrIcons, getArrStrings(arrLabels, context),
				showPopUpOnAnchorClick, listener);
	}

	/**
	 * Returns one string per ID, in the same order. For example, an array of three IDs yields a
	 * three-element array.
	 */
	private static String[] getArrStrings(int[] arrRes, Context context) {
		String[] arrStr = new String[arrRes.length];
		Resources res = context.getResources();
		for (int index = 0; index < arrRes.length; index++)
			arrStr[index] = res.getString(arrRes[index]);
		return arrStr;
	}

	private void init() {
		// When the flag is false, no click handling is attached, and the menu opens only through
		// showPopUp.
		if (showPopUpOnAnchorClick)
			anchorView.setOnClickListener(onAnchorClick);
		divderDrawable = mContext.getResources().getDrawable(
				R.drawable.pop_up_list_divider);
		// The divider's height is taken from the drawable itself and reapplied to the list after
		// every show.
		divderHeight = divderDrawable.getIntrinsicHeight();
		// A null icon array means the list constructor was used, so the data is already in place.
		if (arrIcons == null)
			return;
		// The loop runs over the labels and reads the icon at the same index. The icon array must
		// therefore have at least as many entries as the label array.
		for (int index = 0; index < arrLabels.length; index++) {
			arrPopUpMenuData.add(new PopUpMenuData(arrLabels[index],
					arrIcons[index]));
		}
	}

	public void showPopUp(View anchorView,
			PopUpDismissListenerListener popUpMenuDismissListener) {
		showPopUp(anchorView, popUpMenuDismissListener, arrPopUpMenuData);
	}

	public void showPopUp(View anchorView,
			PopUpDismissListenerListener popUpMenuDismissListener,
			ArrayList<PopUpMenuData> arrData) {
		// Works as a toggle: if the menu is open, this call only hides it, and the new anchor,
		// listener and data are ignored.
		if (isShowingPopUp) {
			hidePopUp();
			return;
		}
		this.anchorView = anchorView;
		this.popUpMenuDismissListener = popUpMenuDismissListener;
		showPopUp(arrData);
	}

	private void showPopUp(ArrayList<PopUpMenuData> arrData) {
		isShowingPopUp = true;
		// The first show builds the window, styling and adapter around arrData. Later shows reuse
		// them and only hand the adapter the new list.
		if (popupWindow == null) {
			popupWindow = new ListPopupWindow(mContext);
			popupWindow.setBackgroundDrawable(mContext.getResources()
					.getDrawable(R.drawable.pop_up_list_bg));
			popupWindow.setModal(true);
			popupAdapter = new PopUpMenuAdapter(mContext,
					ListPopupWindow.MATCH_PARENT, arrData);
			popupWindow.setAdapter(popupAdapter);
			popupWindow.setOnItemClickListener(onItemClick);
			popupWindow.setWidth(mContext.getResources().getDimensionPixelSize(
					R.dimen.pop_up_window_width));
			popupWindow.setOnDismissListener(onPopUpDismiss);
		} else {
			popupAdapter.notifyDatasetChanged(arrData);
		}
		popupWindow.setAnchorView(anchorView);
		popupWindow.show();
		// The list view exists only once show() has run, so the divider and scrolling settings are
		// applied after it on every show.
		popupWindow.getListView().setDividerHeight(divderHeight);
		popupWindow.getListView().setDivider(divderDrawable);
		popupWindow.getListView().setVerticalScrollBarEnabled(false);
		popupWindow.getListView().setVerticalFadingEdgeEnabled(false);
		popupWindow.getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	// ******* Listeners ******
	public interface PopUpMenuListener {
		public void onItemClick(int index);
	}

	// Pop-Up menu Dismiss Listener
	public interface PopUpDismissListenerListener {
		public void onDismiss();
	}

	// ******* Listeners ******
	private PopupWindow.OnDismissListener onPopUpDismiss = new PopupWindow.OnDismissListener() {

		@Override
		public void onDismiss() {
			// Runs for any dismissal of the modal window, including outside touches, which keeps
			// isShowingPopUp in step with the window.
			if (popUpMenuDismissListener != null)
				popUpMenuDismissListener.onDismiss();
			isShowingPopUp = false;
		}
	};

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index,
				long id) {
			// The menu is hidden before the callback, so the listener sees it closed. The index is
			// the row's position in the list currently shown.
			hidePopUp();
			if (mListener != null)
				mListener.onItemClick(index);
		}
	};

	private View.OnClickListener onAnchorClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Anchor clicks always show the constructor's data, not a list that was last passed to
			// showPopUp.
			if (isShowingPopUp)
				hidePopUp();
			else
				showPopUp(arrPopUpMenuData);
		}
	};

	private void hidePopUp() {
		popupWindow.dismiss();
		// The flag is cleared here as well as in onPopUpDismiss.
		isShowingPopUp = false;
	}

	private class PopUpMenuAdapter extends ArrayAdapter<PopUpMenuData> {

		/**
		 * Kept separately from the list given to super, so that getCount and getView read whatever
		 * list notifyDatasetChanged last set.
		 */
		private List<PopUpMenuData> arrData;
		private LayoutInflater inflator;
		private Resources res;

		public PopUpMenuAdapter(Context context, int textViewResourceId,
				List<PopUpMenuData> arrData) {
			super(context, textViewResourceId, arrData);
			this.arrData = arrData;
			inflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			res = context.getResources();
		}

		public void notifyDatasetChanged(List<PopUpMenuData> arrData) {
			this.arrData = arrData;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return arrData.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and a new one is inflated only when none is offered.
			if (convertView == null)
				convertView = inflator.inflate(R.layout.pop_up_menu_item_view,
						parent, false);
			PopUpMenuData data = arrData.get(position);
			TextView tvLabel = (TextView) convertView.findViewById(R.id.tvLabel);
			ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
			tvLabel.setText(data.label);
			// drawableIcon is a drawable resource ID, resolved each time the row is bound.
			ivIcon.setImageDrawable(res.getDrawable(data.drawableIcon));
			return convertView;
		}
	}

}
