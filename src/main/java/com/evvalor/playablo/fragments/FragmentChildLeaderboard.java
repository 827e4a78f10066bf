/*
 * Shows a child's leaderboard for one scope (school, city or the whole app), loads it from the web
 * service and scrolls to the current child's row. Touching a scope button, or starting the
 * fragment, launches a GetLeaderBoardDataAsynch task. Its onPreExecute reloads the current child,
 * doInBackground parses the response into a fresh list and finds the child's position, and
 * onPostExecute hands the list to the adapter and writes the rank line. The task writes the
 * fragment's fields currentChildPos, currentChildDetail and currentChildId, which the click
 * handlers and the scrolling code then read.
 */
package com.evvalor.playablo.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.activities.HomepageActivity;
import com.evvalor.playablo.adapter.AdapterLeaderBoard;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.LeaderBoardData;
import com.evvalor.playablo.events.OnMissingRankClick;
import com.evvalor.playablo.views.CustomDialog;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentChildLeaderboard extends BaseFragment {
	/**
	 * Panel shown or hidden by onFilterClick.
	 */
	private View      filterView;
	private TextView  tvRankDescription;
	private TextView  tvFilter;
	private TextView  tvMySchool, tvMyCity, tvAcrossApp;
	private ImageButton btnCurrentChildPosition;
	private ListView  lvLeaderBoard;

	/**
	 * Subject id sent with every leaderboard request. It starts at 0.
	 */
	private int     currentSelectedSubjectId = 0;
	/**
	 * Index of the current child's row in the shown list. The value -1 means no row is known, and
	 * then scrolling is skipped.
	 */
	private int     currentChildPos          = -1;
	private String  currentChildId;
	private boolean isFirstTimeAdapterBind   = true;
	/**
	 * Prefix that getFilterText puts before the scope label.
	 */
	private String            selectedSubjectName = "All Subjects";
	private int               baseColor           = -1;
	private AdapterLeaderBoard adapterLeaderBoard;

	private ArrayList<String> arrSubjectName    = new ArrayList<String>();
	/**
	 * Replaced by the task's new list each time a fetch completes.
	 */
	private ArrayList<LeaderBoardData> arrLeaderBoardData = new ArrayList();

	private ChildDetail           currentChildDetail;
	/**
	 * Scope whose getString() value is sent in the request. It also decides which scope button is
	 * highlighted.
	 */
	private CommonData.DIVISION_FILTER selectedSection = CommonData.DIVISION_FILTER.ACROSS_APP;

	public FragmentChildLeaderboard() {currentChildDetail = null;currentChildId = null;}

	@Override public View getCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_child_leaderboard, container, false);
		// Reads the theme colour only while the field is -1, so a view that is created again keeps
		// the colour it already has.
		if (this.baseColor == -1) {
			this.baseColor = getResources().getColor(R.color.app_theme_bg_color);
		}
		this.tvRankDescription = (TextView) rootView.findViewById(R.id.tvRankDescription);
		this.lvLeaderBoard = (ListView) rootView.findViewById(R.id.lvLeaderBoard);
		this.btnCurrentChildPosition = (ImageButton) rootView.findViewById(R.id.btnCurrentChild);
		this.filterView = rootView.findViewById(R.id.logFilter);
		this.tvMySchool = (TextView) rootView.findViewById(R.id.tvMySchool);
		this.tvMySchool.setOnClickListener(v -> {
			// Reads currentChildDetail, which the fetch task's onPreExecute fills in. The literal
			// text "null" counts as no school, just like an empty value, and opens the profile
			// dialog instead of filtering.
			if (!TextUtils.isEmpty(currentChildDetail.getSchoolName())
					&& !currentChildDetail.getSchoolName().equals("null")) {
				FragmentChildLeaderboard.this.onSectionClick(tvMySchool);
			} else {
				String message = getString(R.string.leader_board_update_school_child);
				showProfileUpdateDialog(message);
			}
		});
		this.tvMyCity = (TextView) rootView.findViewById(R.id.tvMyCity);
		this.tvMyCity.setOnClickListener(v -> {
			if (!TextUtils.isEmpty(currentChildDetail.getCityName())
					&& !currentChildDetail.getCityName().equals("null")) {
				FragmentChildLeaderboard.this.onSectionClick(tvMyCity);
			} else {
				String message = getString(R.string.leader_board_update_city_child);
				showProfileUpdateDialog(message);
			}
		});
		this.tvAcrossApp = (TextView) rootView.findViewById(R.id.tvAcrossApp);
		this.tvAcrossApp.setOnClickListener(view -> { onSectionClick(tvAcrossApp); });
		// The highlight starts on the across-app button to match the default selectedSection.
		this.changeToActiveButton(this.tvAcrossApp);
		this.btnCurrentChildPosition.setOnClickListener(this.onCurrentChildBtnClick);
		this.lvLeaderBoard.setOnItemClickListener(this.onAdapterItemClick);
		this.tvRankDescription.setOnClickListener(this.onRankTextClick);
		return rootView;
	}

	/**
	 * Highlights the touched button, stores its scope and un-highlights the other two buttons,
	 * then fetches again. An id that matches none of the three buttons still triggers a fetch with
	 * the previous scope.
	 */
	public void onSectionClick(TextView clickBtn) {
		changeToActiveButton(clickBtn);
		if (clickBtn.getId() == R.id.tvMySchool) {
			this.selectedSection = CommonData.DIVISION_FILTER.SCHOOL;
			changeToNormalButton(this.tvAcrossApp);
			changeToNormalButton(this.tvMyCity);
		} else if (clickBtn.getId() == R.id.tvMyCity) {
			this.selectedSection = CommonData.DIVISION_FILTER.CITY;
			changeToNormalButton(this.tvMySchool);
			changeToNormalButton(this.tvAcrossApp);
		} else if (clickBtn.getId() == R.id.tvAcrossApp) {
			this.selectedSection = CommonData.DIVISION_FILTER.ACROSS_APP;
			changeToNormalButton(this.tvMySchool);
			changeToNormalButton(this.tvMyCity);
		}
		this.onApplyFilterClicked();
	}

	public void onFilterClick() {
		if (this.filterView.getVisibility() == View.GONE) {
			this.filterView.setVisibility(View.VISIBLE);
		} else {
			this.filterView.setVisibility(View.GONE);
		}
	}

	public void changeToActiveButton(TextView textView) {
		textView.setBackground(getResources().getDrawable(R.drawable.spinner_background_selected));
		textView.setTextColor(Color.WHITE);
	}

	public void changeToNormalButton(TextView textView) {
		textView.setBackground(getResources().getDrawable(R.drawable.spinner_background));
		textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey));
	}

	public void onApplyFilterClicked() {
		AsyncTaskExecutor.executeConcurrently(new GetLeaderBoardDataAsynch());
	}

	/**
	 * Builds a label such as "All Subjects | My City". The hash comparison only narrows the
	 * candidates, and each label also needs the equals check to pass. Text that matches none of
	 * the three keeps c at '#', falls into default, and returns only the subject name.
	 */
	private String getFilterText(String text) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(this.selectedSubjectName);
		char c = '#';
		int hashCode = text.hashCode();
		if (hashCode != 65025) {
			if (hashCode != 2068843) {
				if (hashCode == -1854648460 && text.equals("SCHOOL")) {
					c = 1;
				}
			} else if (text.equals("CITY")) {
				c = 0;
			}
		} else if (text.equals("APP")) {
			c = 2;
		}
		switch (c) {
			default:
				break;
			case 2:
				stringBuilder.append(" | Across App");
				break;
			case 1:
				stringBuilder.append(" | MySchool");
				break;
			case 0:
				stringBuilder.append(" | My City");
				break;
		}
		return stringBuilder.toString();
	}

	private CustomDialog.CustomDialogListener dialogListener = new CustomDialog.CustomDialogListener() {
		public void onCancelled() {
		}
		// Position 0 is "Update Now" and opens the profile editor. "Later" only closes the dialog.
		public boolean onButtonClick(int buttonPosition) {
			if (buttonPosition == 0) {
				ActivityInvoker.launchEditProfileParent(getActivity());
			}
			return false;
		}
	};

	private void showProfileUpdateDialog(String message) {
		new CustomDialog(getActivity(), message, new String[]{"Update Now", "Later"}, this.dialogListener).show();
	}

	private View.OnClickListener onCurrentChildBtnClick = view -> {
		// Does nothing while no row for the child is known.
		if (currentChildPos != -1) {
			gotoChildPos();
		}
	};

	/**
	 * Marks the child's row, then scrolls only when needed. The list scrolls if the row is off
	 * screen (view is null) or its top is cut off (top below 0). It also scrolls if the row sits
	 * lower down and the list can still move down. A row whose top is exactly 0, or a lower row
	 * when the list is already at its end, stays put. The scroll is posted so that it runs after
	 * the current message, 3 pixels below the top.
	 */
	private void gotoChildPos() {
		this.adapterLeaderBoard.setSelectedItem(this.currentChildPos);
		View view = getChildAtPosition(this.lvLeaderBoard, this.currentChildPos);
		if (view == null || (view.getTop() != 0 && (view.getTop() <= 0 || this.lvLeaderBoard.canScrollVertically(1)))) {
			new Handler().post(() -> {
				FragmentChildLeaderboard.this.lvLeaderBoard.smoothScrollToPositionFromTop(FragmentChildLeaderboard.this.currentChildPos, 3);
			});
		}
	}

	/**
	 * Converts an adapter position into a child index. For example, with first visible position
	 * 10, position 12 maps to child 2. A result outside 0 to getChildCount()-1 means the row has
	 * no view and gives null.
	 */
	public static View getChildAtPosition(ListView listView, int i) {
		int firstVisiblePosition = i - listView.getFirstVisiblePosition();
		return (firstVisiblePosition < 0 || firstVisiblePosition >= listView.getChildCount()) ? null : listView.getChildAt(firstVisiblePosition);
	}

	private AdapterView.OnItemClickListener onAdapterItemClick = (adapterView, view, i, j) -> {

	};

	@Override public void onStart() {
		super.onStart();
		// Refetches on every start, so data changed elsewhere shows up on return.
		AsyncTaskExecutor.executeConcurrently(new GetLeaderBoardDataAsynch());
	}

	private class GetLeaderBoardDataAsynch extends AsyncTask<Void, Void, Void> {
		private ArrayList<LeaderBoardData> arrNewData;
		private int     childCount;
		private int     childLeaderBoardRank;
		private boolean userInTop50;

		/**
		 * Rank 0 and userInTop50 false are kept when the response fails, and setScoreText then
		 * shows the no-rank text.
		 */
		public GetLeaderBoardDataAsynch() {
			this.arrNewData = new ArrayList<>();
			this.childLeaderBoardRank = 0;
			this.childCount = 0;
			this.userInTop50 = false;
		}

		@Override protected void onPreExecute() {
			super.onPreExecute();
			// Passes false on the first load and true on later loads.
			showProgress("Please wait", !isFirstTimeAdapterBind);
			isFirstTimeAdapterBind = false;
			currentChildDetail = CommonData.getChildDetail(FragmentChildLeaderboard.this.getActivity(),
					FragmentChildLeaderboard.this.storageManager.getCurrentChildId());
			currentChildId = FragmentChildLeaderboard.this.storageManager.getCurrentChildId();
		}

		@Override protected Void doInBackground(Void... params) {
			// Runs off the main thread and resets the shared position before parsing, so a failed
			// fetch leaves -1 and disables scrolling.
			currentChildPos = -1;
			arrNewData.clear();
			arrSubjectName.clear();

			String childId = storageManager.getCurrentChildId();
			JSONObject jsonRequest = new RequestJsonCreator(getActivity())
					.createLeaderBoardReq(
							selectedSection.getString(), currentSelectedSubjectId, childId);
			InputStream response = WebServiceHandler.getLeaderBoardData(getActivity(), jsonRequest);
			if (response != null) {
				String resultString = StringUtils.convertStreamToString(response);
				try {
					JSONObject responseJson = new JSONObject(resultString);
					if (WebServiceUtils.isSuccess(responseJson)) {

						JSONObject dataJson = responseJson.getJSONObject("data");
						dataJson.getJSONObject("Child");
						JSONArray jsonarraySubject = dataJson.getJSONArray("Subjects");
						// "All" always goes first, ahead of the subjects sent by the server.
						arrSubjectName.add("All");
						for (int j = 0; j < jsonarraySubject.length(); j++) {
							JSONObject jsonSubject = jsonarraySubject.getJSONObject(j);
							String subjectName = jsonSubject.getString("subject_name");
							arrSubjectName.add(subjectName);
						}

						JSONArray jsonarray = dataJson.getJSONArray("leader_board");
						for (int i = 0; i < jsonarray.length(); i++) {
							JSONObject jsonobject = jsonarray.getJSONObject(i);
							String leaderBoradChildId = jsonobject.getString("ChildId");
							String childName = jsonobject.getString("ChildName");
							String gender = jsonobject.getString("Gender");
							String profileThumb = jsonobject.getString("ProfileThumb");
							int rank = jsonobject.getInt("Rank");
							int childPoints = jsonobject.getInt("Points");
							String city = jsonobject.optString("city");
							String school = jsonobject.optString("school");
							LeaderBoardData lbData = new LeaderBoardData(
									leaderBoradChildId, gender, profileThumb, childName, city, rank, childPoints, school);
							arrNewData.add(lbData);

							// Records the row whose id matches the current child. The rank set
							// here is overwritten below by ChildRank, which is always read.
							if (currentChildId.equals(leaderBoradChildId)) {
								currentChildPos = i;
								userInTop50 = true;
								childLeaderBoardRank = rank;
							}
						}

						JSONObject childRankJson = dataJson.getJSONObject("ChildRank");
						childLeaderBoardRank = childRankJson.getInt("Rank");
						childCount = childRankJson.getInt("ChildCount");

						// The current child is outside the returned list, so append its own entry.
						if (!userInTop50) {
							// Set before the add so the index points at the entry being appended.
							// With 50 rows returned, the child's row becomes index 50.
							currentChildPos = arrNewData.size();
							String leaderBoradChildId = childRankJson.getString("ChildId");
							String childName = childRankJson.getString("ChildName");
							String gender = childRankJson.getString("Gender");
							String profileThumb = childRankJson.getString("ProfileThumb");
							int rank = childRankJson.getInt("Rank");
							int childPoints = childRankJson.getInt("Points");
							String city = childRankJson.optString("city");
							String school = childRankJson.optString("school");
							LeaderBoardData lbData = new LeaderBoardData(
									leaderBoradChildId, gender, profileThumb, childName, city, rank, childPoints, school);
							arrNewData.add(lbData);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgress();
			// Stores the list before checking for a detached activity, so the data is kept even
			// when the UI update is skipped.
			FragmentChildLeaderboard.this.arrLeaderBoardData = this.arrNewData;
			if (getActivity() == null) {
				return;
			}
			displayDetails();
			setScoreText(this.childLeaderBoardRank, this.childCount);
		}
	}

	/**
	 * Detaches the rank-text listener first and attaches it again only when the child has no rank,
	 * so the text is clickable only in that case. For rank 7 of 120, both numbers are wrapped in
	 * bold coloured font tags, inserted into the format string and rendered through Html.fromHtml.
	 */
	private void setScoreText(int score, int totalChildCount) {
		this.tvRankDescription.setOnClickListener(null);
		String mainText = null;
		if (score <= 0) {
			mainText = (String) "<u><b>" + getString(R.string.leader_no_rank_childscreen) + "</b></u>";
			this.btnCurrentChildPosition.setVisibility(View.GONE);
			this.tvRankDescription.setOnClickListener(this.onRankTextClick);
		} else {
			this.btnCurrentChildPosition.setVisibility(View.VISIBLE);
			mainText = StringUtils.getFormattedString(getActivity(), R.string.leader_board_score_text,
					new String[]{"<b><font color=#fd664d>" + score + "</font></b>",
					"<b><font color=#fd664d>" + totalChildCount + "</font></b>"});
		}
		this.tvRankDescription.setText(Html.fromHtml(mainText));
	}

	private void displayDetails() {
		// Creates the adapter on the first load and afterwards passes the new list and scope to
		// the existing one.
		if (this.adapterLeaderBoard == null) {
			this.adapterLeaderBoard = new AdapterLeaderBoard(
					getActivity(), arrLeaderBoardData, this.selectedSection);
			this.lvLeaderBoard.setAdapter(this.adapterLeaderBoard);
		} else {
			this.adapterLeaderBoard.notifyDataSetChanged(arrLeaderBoardData, this.selectedSection);
		}
		this.adapterLeaderBoard.setSelectedItem(this.currentChildPos);
		// Posted to the list so the scroll runs after the list has laid out its new rows.
		this.lvLeaderBoard.post(() -> {
			if (currentChildPos != -1) { gotoChildPos(); }
		});
	}

	private View.OnClickListener onRankTextClick = view -> {
		// Posts an event on the default bus, then opens the home page.
		EventBus.getDefault().post(new OnMissingRankClick());
		startActivity(new Intent(getActivity(), HomepageActivity.class));
	};

	/**
	 * Sends a request with the current child id and "leaderboard", showing the progress indicator
	 * before the call and hiding it after. The response is parsed, but its result does not change
	 * anything.
	 */
	private class RequestUpdateProfile extends AsyncTask<Void, Void, Void> {
		@Override protected void onPreExecute() {
			super.onPreExecute();
			FragmentChildLeaderboard.this.showProgress("Please wait", true);
		}

		@Override protected Void doInBackground(Void... params) {
			JSONObject jsonRequest = new RequestJsonCreator(FragmentChildLeaderboard.this.getActivity())
					.sendUserEmailJson(FragmentChildLeaderboard.this.currentChildId, "leaderboard");
			InputStream inputStream = WebServiceHandler.sendEmail(
					FragmentChildLeaderboard.this.getActivity(), jsonRequest);
			if (inputStream != null) {
				String resultString = StringUtils.convertStreamToString(inputStream);
				try {
					WebServiceUtils.isSuccess(new JSONObject(resultString));
				} catch (Exception e) { e.printStackTrace(); }
			}
			return null;
		}

		@Override protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			FragmentChildLeaderboard.this.hideProgress();
		}
	}
}
