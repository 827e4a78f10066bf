/*
 * Shows one skill's performance report for the current child, paging through a list of skills
 * given to the constructor. getCreateView binds the views, then init fills the header, turns the
 * radio buttons into filter indexes and calls showPage. showPage clamps the page index, sets arrow
 * visibility and starts GetSkillDetail, which fetches and parses the report in the background into
 * the shared reportDetail field. onPostExecute then calls displayDetails to fill the counts,
 * progress bars and four-part graph. Changing the filter redraws from the stored reportDetail
 * without a new request, while the arrows move index and fetch again.
 */
package com.evvalor.playablo.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.LeaderBoardData;
import com.evvalor.playablo.data.ReportDetail;
import com.evvalor.playablo.data.SubjectReportSkillData;
import com.evvalor.playablo.views.ReportGraphContainer;
import com.evvalor.playablo.views.SubjectReportProgress;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.DisplayUtils;
import com.cyterix.decider.base.utils.SoundFactory;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.decider.base.utils.TypeCastUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class FragmentParentReportPopUp extends BaseFragment {
	
	/**
	 * Tags set on the buttons and read back in onClick to tell them apart.
	 */
	private static final int BTN_NEXT = 1;
	private static final int BTN_PREV = 2;
	private static final int BTN_CLOSE = 3;

	/**
	 * SoundFactory key for the graph-fill sound, released in onDestroyView.
	 */
	private static final String SOUN_KEY_GRAPH_FILL = "graph.subject.fill";
	/**
	 * True until the first displayDetails call prepares the graph-fill sound; later calls play it
	 * instead.
	 */
	private boolean isPlayingAudioFirstTime = true;

	private ArrayList<SubjectReportSkillData> arrSelectedData;
	/**
	 * Position in arrSelectedData of the skill being shown; showPage clamps it at both ends.
	 */
	private int index;
	private String subjectName;
	private String sectionName;
	private TextView tvStudentName, tvFilterType, tvHeaderTitle;
	private ReportGraphContainer graphContainer;
	private ImageView btnNext, btnPrev;
	private TextView tvCompleted, tvTotalQuiz, tvSkillName, tvSubtitle;
	private RadioGroup radioFilterLevel;
	private SubjectReportProgress progressView;
	/**
	 * Latest parsed report; GetSkillDetail writes it on a background thread and displayDetails
	 * reads it. It stays null until the first fetch succeeds.
	 */
	private ReportDetail reportDetail;

	/**
	 * Keeps the skill list, starting index and header names in fields for init and showPage.
	 */
	public FragmentParentReportPopUp(ArrayList<SubjectReportSkillData> arrSelectedData,
			int index, String subjectName, String sectionName) {
		this.arrSelectedData = arrSelectedData;
		this.index = index;
		this.subjectName = subjectName;
		this.sectionName = sectionName;
	}
	
	/**
	 * Leaves arrSelectedData null, in which case showPage hides both arrows and starts no fetch.
	 */
	public FragmentParentReportPopUp() {
	}
	
	@Override
	public View getCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_subject_report_popup, container, false);
		radioFilterLevel = (RadioGroup) view.findViewById(R.id.radioFilterLevel);
		tvStudentName = (TextView) view.findViewById(R.id.tvStudentName);
		tvFilterType = (TextView) view.findViewById(R.id.tvFilterType);
		tvCompleted = (TextView) view.findViewById(R.id.tvCompleted);
		tvHeaderTitle = (TextView) view.findViewById(R.id.tvHeaderTitle);
		tvTotalQuiz = (TextView) view.findViewById(R.id.tvTotalQuiz);
		tvSkillName =(TextView) view.findViewById(R.id.tvSkillName);
		tvSubtitle =(TextView) view.findViewById(R.id.tvSubtitle);
		graphContainer = (ReportGraphContainer) view.findViewById(R.id.graphContainer);
		btnNext = (ImageView) view.findViewById(R.id.btnNext);
		btnPrev = (ImageView) view.findViewById(R.id.btnPrev);
		progressView =(SubjectReportProgress) view.findViewById(R.id.progressView);
		view.findViewById(R.id.btnInfo).setOnClickListener(onInfoClicked);

		View btnClose = view.findViewById(R.id.btnClose);
		btnClose.setTag(BTN_CLOSE);
		btnClose.setOnClickListener(onClick);
		
		// init runs only after every view field is bound, because it writes to those views and
		// calls showPage.
		init();
		return view;
	}

	private void init() {
		// Looks up the current child by the id from storageManager so the first name can be shown.
		ChildDetail childDetail = CommonData.getChildDetail(getActivity(),
				storageManager.getCurrentChildId());
		tvStudentName.setText(childDetail.getFirstName());
		tvHeaderTitle.setText(subjectName);

		btnNext.setTag(BTN_NEXT);
		btnPrev.setTag(BTN_PREV);
		
		btnNext.setOnClickListener(onClick);
		btnPrev.setOnClickListener(onClick);
		radioFilterLevel.setOnCheckedChangeListener(onFilterCheckChange);
		// Radio button ids are their positions, used as the filter index
		for (int i=0;i<radioFilterLevel.getChildCount();i++) {
			View child = radioFilterLevel.getChildAt(i);
			child.setId(i);
		}
		
		((RadioButton) radioFilterLevel.getChildAt(0)).setChecked(true);
		// Checking the first button has already fired onFilterCheckChange with id 0, which set
		// this text; this call sets it again directly.
		displayFilterTypeText(0);

		// Starts the first fetch for the skill at the constructor's index.
		showPage();
	}
	
	private void bindDetails(int skillId) {
		// GetSkillDetail reads the skill id itself from arrSelectedData at the current index.
		AsyncTaskExecutor.executeConcurrently(new GetSkillDetail());
	}
	
	private void showPage() {
		// Without a list there are no pages: both arrows are hidden and no fetch starts.
		if(arrSelectedData == null) {
			btnPrev.setVisibility(View.INVISIBLE);
			btnNext.setVisibility(View.INVISIBLE);
			return;
		}
		// A single-item list hides both arrows and leaves index unclamped. Otherwise index is
		// clamped into range: with 4 items, -1 becomes 0 and hides Prev, 3 or more becomes 3 and
		// hides Next, and 1 or 2 shows both arrows.
		if(arrSelectedData.size() == 1) {
			btnPrev.setVisibility(View.INVISIBLE);
			btnNext.setVisibility(View.INVISIBLE);
		} else if(index <= 0) {
			index = 0;
			btnPrev.setVisibility(View.INVISIBLE);
			btnNext.setVisibility(View.VISIBLE);
		} else if(index >= arrSelectedData.size() -1) {
			index = arrSelectedData.size() -1;
			btnNext.setVisibility(View.INVISIBLE);
			btnPrev.setVisibility(View.VISIBLE);
		} else {
			btnPrev.setVisibility(View.VISIBLE);
			btnNext.setVisibility(View.VISIBLE);
		}
		bindDetails(arrSelectedData.get(index).getSkillId());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Frees the sound prepared under SOUN_KEY_GRAPH_FILL once the view is gone.
		SoundFactory.getInstance(getActivity()).release(SOUN_KEY_GRAPH_FILL);
	}

	private void displayDetails() {
		// Html.fromHtml renders the b tags, so the numbers appear bold.
		tvCompleted.setText(Html.fromHtml("Completed <b>" + reportDetail.getChildCompleted() + "</b>"));
		tvTotalQuiz.setText(Html.fromHtml("Total <b>" + reportDetail.getTotalQuiz() + "</b> Quizzes"));
		
		SubjectReportSkillData item =  arrSelectedData.get(index);
		tvSkillName.setText(item.getSkillName());
		tvSubtitle.setText("(" + item.getSkillFunName() + ")");
		
		int perform =0;
		String perform_type = null;
		
		// init set the button ids to their positions, so 0, 1 and 2 map to app, city and school.
		// Any other id leaves perform at 0 and perform_type null.
		int selectedTab = radioFilterLevel.getCheckedRadioButtonId();
		int childPerform = reportDetail.getChildPerformance();
		int completed = reportDetail.getTotalQuiz();
		switch (selectedTab) {
			case 0: 
				perform = reportDetail.getAppPerformance();
				perform_type = "app";
				break;
			case 1: 
				perform = reportDetail.getCityPerformance();
				perform_type = "city";
				break;
			case 2: 
				perform = reportDetail.getSchoolPerformance();
				perform_type = "school";
				break;
			default:
				break;
		}
		
		// A left padding of 6 dp, converted to pixels for the screen density.
		progressView.seekIndicator.setPadding(DisplayUtils.convertDpToPixel(getActivity(), 6), 0, 0, 0);
		
		progressView.ptsProgressBar.setProgress(childPerform);
		// A benchmark of 0 is shown as 2 on the seek indicator.
		if(perform == 0) {
			perform = 2;
		}
		progressView.seekIndicator.setProgress(perform);

		// The first call only prepares the player with the sound resource; each later call, from a
		// filter change or a new page, plays it by key.
		if(isPlayingAudioFirstTime){
			SoundFactory.getInstance(getActivity()).preparePlayer(SOUN_KEY_GRAPH_FILL, R.raw.sound_subject_graph_fill, true, null);
			isPlayingAudioFirstTime = false;
		}else{
			SoundFactory.getInstance(getActivity()).playAudio(SOUN_KEY_GRAPH_FILL, null);
		}

		// The first four values are the child's scores for recall, concept, analysis and
		// synthesis; the last four are the benchmark for the same parts under the chosen filter
		// type.
		graphContainer.showGraph(
				reportDetail.getPerformanceRecall().getChildPerformance(),
				reportDetail.getPerformanceConcept().getChildPerformance(),
				reportDetail.getPerformanceAnalysis().getChildPerformance(),
				reportDetail.getPerformanceSynthesis().getChildPerformance(),
				
				reportDetail.getPerformanceRecall().getPerformance(perform_type),
				reportDetail.getPerformanceConcept().getPerformance(perform_type),
				reportDetail.getPerformanceAnalysis().getPerformance(perform_type),
				reportDetail.getPerformanceSynthesis().getPerformance(perform_type)
		);
	}
	
	private RadioGroup.OnCheckedChangeListener onFilterCheckChange = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			displayFilterTypeText(checkedId);
			// Before the first fetch finishes, only the label changes; once data exists, the page
			// redraws from reportDetail with no new request.
			if(reportDetail != null) {
				displayDetails();
			}
			
		}
	};

	private void displayFilterTypeText(int checkedId) {
		// Found by id, which equals the button's position after init.
		RadioButton rb = (RadioButton) radioFilterLevel.findViewById(checkedId);
		tvFilterType.setText(rb.getText());
	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tags are set as ints in init and getCreateView; an unknown tag falls to default and
			// does nothing.
			switch (TypeCastUtils.objToInt(v.getTag())) {
			case BTN_PREV:
				// showPage clamps the changed index and fetches again.
				--index;
				showPage();
				break;
			case BTN_NEXT:
				++index;
				showPage();
				break;
			case BTN_CLOSE:
				// Close finishes the host activity, not just this fragment.
				getActivity().finish();
				break;

			default:
				break;
			}
		}
	};
	private View.OnClickListener onInfoClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String htmlFileNameWithAssetDir = "file:///android_asset/info_html/info_skill_popup";
			// Opens the info dialog on the bundled HTML asset, passing null for the other two
			// arguments.
			ActivityInvoker.showInfoDialog(getActivity(), null, null, htmlFileNameWithAssetDir);
		}
	};



	private class GetSkillDetail extends AsyncTask<Void, Void, Void> {

		private ArrayList<LeaderBoardData> arrNewData;
		private int currentSectionIndex;

		public GetSkillDetail() {
			arrNewData = new ArrayList<LeaderBoardData>();
			currentSectionIndex = 0;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows a wait message for the whole fetch; onPostExecute hides it.
			showProgress("Please wait", false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread and reads index at this moment, so the skill fetched is
			// whichever page is current when the background work starts.
			String currentChildId = storageManager.getCurrentChildId();
			RequestJsonCreator jsonCreator = new RequestJsonCreator(getActivity());
			JSONObject postJson = jsonCreator.createSkillPerformanceReportJson(currentChildId,
					arrSelectedData.get(index).getSkillId());
			// A null stream skips parsing and leaves reportDetail unchanged.
			InputStream streamSkillDetail = WebServiceHandler.getSkillPerformanceReport(getActivity(), postJson);
			if (streamSkillDetail != null) {
				String data = StringUtils.convertStreamToString(streamSkillDetail);
				try {
					JSONObject jsonObjectResult = new JSONObject(data);
					// Only a response that WebServiceUtils.isSuccess accepts is parsed; anything
					// else leaves reportDetail as it was.
					if (WebServiceUtils.isSuccess(jsonObjectResult)) {
						JSONObject jsonObjectData = jsonObjectResult.getJSONObject("data");

						JSONObject jsonSkill = jsonObjectData.getJSONObject("skill");

						int totalQuizzes = 0;
						// A missing or JSON-null count stays 0. A present value that is not an int
						// makes getInt throw, the outer catch handles it, and no report is built.
						if (!jsonSkill.isNull("total_quizzes")) {
							totalQuizzes = jsonSkill.getInt("total_quizzes");
						}

						int childCompleted = 0;
						if (!jsonSkill.isNull("child_completed")) {
							// child_completed gets a second try through Integer.parseInt on its
							// string form; if that also fails, the NumberFormatException reaches
							// the outer catch.
							try {
								childCompleted = jsonSkill.getInt("child_completed");
							}catch (Exception ex){
								childCompleted = Integer.parseInt(jsonSkill.getString("child_completed"));
							}
						}

						int appCompleted = 0;
						if (!jsonSkill.isNull("app_completed")) {
							appCompleted = jsonSkill.getInt("app_completed");
						}

						int cityCompleted = 0;
						if (!jsonSkill.isNull("city_completed")) {
							cityCompleted = jsonSkill.getInt("city_completed");
						}

						int schoolCompleted = 0;
						if (!jsonSkill.isNull("school_completed")) {
							schoolCompleted = jsonSkill.getInt("school_completed");
						}

						// optInt gives 0 for a missing or non-numeric value instead of throwing.
						int appPerformance = jsonSkill.optInt("app_performance");
						int cityPeformance = jsonSkill.optInt("city_performance");
						int schoolPerformance = jsonSkill.optInt("school_performance");

						int childPerformance  = jsonSkill.optInt("child_performance");

						// getJSONObject throws if any of the four parts is missing, so a report is
						// built only when all four are present.
						JSONObject jsonRecallPerformance = jsonSkill.getJSONObject("recall");
						JSONObject jsonConceptPerformance = jsonSkill.getJSONObject("concept");
						JSONObject jsonAnalysisPerformance = jsonSkill.getJSONObject("analysis");
						JSONObject jsonSynthesisPerformance = jsonSkill.getJSONObject("synthesis");


						ReportDetail.PerformanceData recallPerformance = parsePerformanceData(jsonRecallPerformance);
						ReportDetail.PerformanceData conceptPerformance = parsePerformanceData(jsonConceptPerformance);
						ReportDetail.PerformanceData analysisPerformance = parsePerformanceData(jsonAnalysisPerformance);
						ReportDetail.PerformanceData synthesisPerformance = parsePerformanceData(jsonSynthesisPerformance);

						// Written from the background thread; onPostExecute reads it afterwards on
						// the main thread.
						reportDetail = new ReportDetail(totalQuizzes, childCompleted, appCompleted, cityCompleted, schoolCompleted, recallPerformance, conceptPerformance,
								analysisPerformance, synthesisPerformance, appPerformance, cityPeformance, schoolPerformance, childPerformance);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		private ReportDetail.PerformanceData parsePerformanceData(JSONObject json){
			// Returns null if any present field is not an int, and that null goes into
			// ReportDetail as it is.
			ReportDetail.PerformanceData recallPerformance = null;
			try {
				int child_performance = 0;
				if (!json.isNull("child_performance")) {
					child_performance = json.getInt("child_performance");
				}

				int app_performance = 0;
				if (!json.isNull("app_performance")) {
					app_performance = json.getInt("app_performance");
				}

				int city_performance = 0;
				if (!json.isNull("city_performance")) {
					city_performance = json.getInt("city_performance");
				}

				int school_performance = 0;
				if (!json.isNull("school_performance")) {
					school_performance = json.getInt("school_performance");
				}
				recallPerformance = new ReportDetail.PerformanceData(child_performance,
						app_performance, city_performance, school_performance);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return recallPerformance;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgress();
			// hideProgress runs first so the wait message is removed even when the fragment has
			// been detached; in that case nothing is drawn.
			if (getActivity() == null) {
				return;
			}
			// Draws only once a report has been parsed.
			if (reportDetail != null) {
				displayDetails();
			}
		}
	}
}
