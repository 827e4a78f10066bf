/*
 * Shows a child's progress report as three graphs (usage, performance and ranking) that can be
 * filtered by subject and paged through weekly or monthly periods. The tabs, the arrow buttons and
 * the spinner change the view state (isWeeklyView, period, subjectName). Tab and arrow changes
 * start a GetReportAsynch, which fetches and parses the report off the main thread. On completion
 * it copies its results into the fragment fields, rebuilds the spinner and legend, and calls
 * displayGraph. displayGraph binds the stored GraphData to each graph and then shows or hides each
 * subject's data set according to subjectName.
 */
package com.evvalor.playablo.fragments;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evvalor.playablo.R;
import com.evvalor.playablo.customviews.spinner.PBSpinner;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.views.ProgressGraphItem;
import com.evvalor.playablo.views.TabViews;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.CalenderUtils;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentProgressReport extends BaseFragment {

    /**
     * subjectLegend holds one inflated legend row per subject; graphsContainer is only looked up
     * here.
     */
    private LinearLayout subjectLegend, graphsContainer;
    private TabViews tabs;
    private ProgressGraphItem graphItemUsage, graphItemPerformance, graphItemRanking;
    private PBSpinner pbSpinner;
    private View ivNext, ivPrev;
    /**
     * An empty string or "All Subjects" means every subject's data set is shown.
     */
    private String subjectName = "";
    /**
     * Subject names and colours from the last applied report, in server order; displayGraph and
     * bindSubjectLegend iterate these.
     */
    private ArrayList<String> arrSubjectNames = new ArrayList<>();
    private HashMap<String, Integer> mapColors = new HashMap<>();
    /**
     * true for the first tab (weekly) and false for the second (monthly); bindGraphs turns it into
     * the mode string sent to the server.
     */
    private boolean isWeeklyView;
    /**
     * How many periods back from the latest one the report is; 0 is the latest, and it is never
     * made negative because onNextClicked stops at 0.
     */
    private int period = 0;
    /**
     * Every graph in this list receives the same showDataSet/hideDataSet calls when the subject
     * filter changes.
     */
    private ArrayList<ProgressGraphItem> arrGraphViews = new ArrayList<>();

    private GraphData dataUsage, dataPerformance, dataRanking;
    /**
     * The most recently started request; onPostExecute discards results from any other task, so an
     * older, slower response cannot overwrite a newer one.
     */
    private GetReportAsynch currentTask;

    @Override
    public View getCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_parent_progress_report, container, false);

        subjectLegend = view.findViewById(R.id.subjectLegend);
        graphsContainer = view.findViewById(R.id.graphsContainer);
        tabs = view.findViewById(R.id.tabs);

        graphItemUsage = view.findViewById(R.id.graphItemUsage);
        graphItemPerformance = view.findViewById(R.id.graphItemPerformance);
        graphItemRanking = view.findViewById(R.id.graphItemRanking);

        ivPrev = view.findViewById(R.id.ivPrev);
        ivNext = view.findViewById(R.id.ivNext);

        pbSpinner = view.findViewById(R.id.spinner_filter);
        // Picking a spinner entry only re-filters the graphs already loaded; no new request is
        // made.
        pbSpinner.setOnItemSelectedListener(new PBSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(PBSpinner spinner, int position, long id, String item) {
                subjectName = item;
                displayGraph();
            }
        });

        ivPrev.setOnClickListener(onPrevClicked);
        ivNext.setOnClickListener(onNextClicked);

        arrGraphViews.add(graphItemRanking);
        arrGraphViews.add(graphItemUsage);
        arrGraphViews.add(graphItemPerformance);

        // The two strings passed to setLabel are the graph title and the unit shown.
        graphItemUsage.setLabel("Usage", "Minutes");
        graphItemPerformance.setLabel("Performance", "Points");
        graphItemRanking.setLabel("Ranking", "Rank");


        tabs.setListener(tabListener);
        // Selects the first tab to match the weekly default set just below, then requests that
        // report.
        tabs.setButtonStatus(true, 0);
        isWeeklyView = true;
        bindGraphs();
        setArrowVisibility();

        // For any subject names still held from an earlier report, each graph's data set is hidden
        // and then shown again, which leaves every subject visible.
        for (String subjectName : arrSubjectNames) {
            for (ProgressGraphItem item : arrGraphViews) {
                item.hideDataSet(subjectName);
                item.showDataSet(subjectName);
            }
        }

        return view;
    }

    /**
     * Rebuilds the legend from scratch with one row per subject, so calling it again does not
     * duplicate rows. A subject with no colour entry gets a light-gray bar.
     */
    private void bindSubjectLegend() {

        subjectLegend.removeAllViews();
        for (int i = 0; i < arrSubjectNames.size(); i++) {

            ConstraintLayout clSubject = (ConstraintLayout) LayoutInflater.from(getActivity()).inflate(R.layout.view_progress_legend, subjectLegend, false);

            subjectLegend.addView(clSubject);

            String subjectName = arrSubjectNames.get(i);

            View colorBar = clSubject.findViewById(R.id.colorBar);
            TextView tvSubjectName = clSubject.findViewById(R.id.tvSubjectName);

            tvSubjectName.setText(subjectName);

            if(mapColors.containsKey(subjectName)){
                colorBar.setBackgroundColor(mapColors.get(subjectName));
            }else{
                colorBar.setBackgroundColor(Color.LTGRAY);
            }
        }
    }

    /**
     * The "next" arrow moves toward newer periods, so it is hidden once the latest period (0) is
     * displayed; "previous" stays visible because period has no upper limit here.
     */
    private void setArrowVisibility() {
        if (period <= 0) {
            ivNext.setVisibility(View.INVISIBLE);
        } else {
            ivNext.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Bind graphs data.
     */
    private void bindGraphs() {
        // Does nothing if the fragment is detached, because the task needs the activity to build
        // and send the request.
        if (getActivity() == null) return;
        // Each call starts a new task even if one is running; marking it as currentTask is what
        // makes earlier tasks' results get ignored.
        GetReportAsynch asynch = new GetReportAsynch(isWeeklyView ? "weekly" : "monthly", period);
        currentTask = asynch;
        AsyncTaskExecutor.executeConcurrently(asynch);
    }

    private void displayGraph() {

        if (dataUsage != null) {
            // The boolean flag is true only for the ranking graph. A GraphData that is null,
            // because parsing failed or no report has loaded yet, leaves that graph as it was.
            graphItemUsage.bindGraph(dataUsage.arrDateOrWeek, dataUsage.arrayValues, arrSubjectNames, mapColors, false, dataUsage.maxXVal);
        }
        if (dataPerformance != null) {
            graphItemPerformance.bindGraph(dataPerformance.arrDateOrWeek, dataPerformance.arrayValues, arrSubjectNames, mapColors, false, dataPerformance.maxXVal);
        }
        if (dataRanking != null) {
            graphItemRanking.bindGraph(dataRanking.arrDateOrWeek, dataRanking.arrayValues, arrSubjectNames, mapColors, true, dataRanking.maxXVal);
        }

        // Matching is by exact, case-sensitive name, so a spinner item that matches no subject
        // hides every data set.
        if (subjectName.equals("All Subjects") || subjectName.isEmpty()) {
            for (int i = 0; i < arrSubjectNames.size(); i++) {
                for (ProgressGraphItem item : arrGraphViews) {
                    item.showDataSet(arrSubjectNames.get(i));
                }
            }
        }else{
            for (int i = 0; i < arrSubjectNames.size(); i++) {
                if(subjectName.equals(arrSubjectNames.get(i))) {
                    for (ProgressGraphItem item : arrGraphViews)
                        item.showDataSet(arrSubjectNames.get(i));
                } else{
                    for (ProgressGraphItem item : arrGraphViews)
                        item.hideDataSet(arrSubjectNames.get(i));
                }
            }
        }
    }

    private View.OnClickListener onNextClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Guards against stepping past the latest period.
            if (period <= 0) return;
            period = period - 1;
            bindGraphs();
            setArrowVisibility();
        }
    };

    private View.OnClickListener onPrevClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Moving back in time increases period; no upper bound is enforced, so the server
            // decides what an old period returns.
            period = period + 1;
            bindGraphs();
            setArrowVisibility();
        }
    };


    /**
     * Runs one report request for a fixed mode and period. Parsed results go into the task's own
     * fields and reach the fragment only in onPostExecute, and only if this is still currentTask.
     */
    private class GetReportAsynch extends AsyncTask<Void, Void, Void> {

        private String mode;
        /**
         * A copy of the fragment's period made when the task was created, so later arrow clicks do
         * not change this request.
         */
        private int period;
        private ArrayList<String> names = new ArrayList<>();
        private HashMap<String, Integer> colors = new HashMap<>();
        private GraphData usage, performance, ranking;

        public GetReportAsynch(String mode, int period) {
            this.mode = mode;
            this.period = period;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Every task shows the progress dialog, and every task hides it in onPostExecute,
            // including stale ones.
            showProgress("Please wait", false);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Filled in order: names must be complete before getGraphData runs, because each graph
            // only reads values for these names.
            names.clear();
            colors.clear();

            String userId = storageManager.getCurrentChildId();

            RequestJsonCreator requestJsonCreator = new RequestJsonCreator(getActivity());
            JSONObject jsonRequest = requestJsonCreator.createProgressReportJson(userId, mode, period);

            InputStream responseInputStream = WebServiceHandler.getProgressReport(getActivity(), jsonRequest);

            // If there is no response, or if parsing fails, names and colours stay empty or partly
            // filled and the graph data stays null; onPostExecute still applies them, which clears
            // the subject list.
            if (responseInputStream != null) {

                String strResponse = StringUtils.convertStreamToString(responseInputStream);

                try {
                    /*
                     * 1. extract JSONObject for the response. 2. check whether the server
                     * could successfully complete the request or not.
                     */
                    JSONObject jsonObjResponse = new JSONObject(strResponse);

                    if (WebServiceUtils.isSuccess(jsonObjResponse)) {
                        JSONObject jsonObjData = jsonObjResponse.getJSONObject("data");
                        JSONArray jsonArraySubjects = jsonObjData.getJSONArray("subject");
                        for (int i = 0; i < jsonArraySubjects.length(); i++) {
                            String subjectName = jsonArraySubjects.getJSONObject(i).getString("subject_name");
                            names.add(subjectName);
                            // A subject's colour comes from CommonData's text colour for that
                            // subject name, resolved to an ARGB value through the resources.
                            int colorRes = CommonData.SUBJECTDATA.getSubject(subjectName).getTextColor();
                            colors.put(subjectName, getResources().getColor(colorRes));
                        }

                        JSONObject jsonObjUsageReport = jsonObjData.getJSONObject("usage_report");
                        usage = getGraphData(jsonObjUsageReport, false);


                        JSONObject jsonObjPerformance = jsonObjData.getJSONObject("performance");
                        performance = getGraphData(jsonObjPerformance, false);

                        JSONObject jsonObjRanking = jsonObjData.getJSONObject("ranking");
                        ranking = getGraphData(jsonObjRanking, true);


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Turns one report section into parallel lists: label i in arrDateOrWeek goes with value
         * map i in arrayValues. Entries dated today are skipped. For ranking, only positive values
         * are kept and missing subjects are left out. Other graphs store missing subjects as 0.
         * maxXVal is the largest value read, never below 0. Any exception makes the whole section
         * null.
         */
        private GraphData getGraphData(JSONObject jsonObjPerformance, boolean isRanking) {
            try {
                JSONArray jsonArray = jsonObjPerformance.getJSONArray("data");
                ArrayList<HashMap<String, Integer>> arrayValues = new ArrayList<>();
                ArrayList<String> arrDateOrWeek = new ArrayList<>();
                int maxXVal = 0;
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String inputDateTime = jsonObject.getString("date");
                    String date = "";
                    // Element [2] of the result from CalenderUtils.getFormattedDateTime is the
                    // parsed Joda DateTime. The label becomes day and short month, for example "5
                    // Mar".
                    DateTime dateTimeJoda = (DateTime) CalenderUtils.getFormattedDateTime(inputDateTime,
                            "MM/dd/yyyy HH:mm:ss a", false)[2];
                    if (dateTimeJoda != null)
                        date = dateTimeJoda.getDayOfMonth() + " " + dateTimeJoda.monthOfYear().getAsShortText();

                    if(dateTimeJoda.toLocalDate().equals(new LocalDate())){
                        //This is today's date. do nothing.
                    }else{
                        arrDateOrWeek.add(date);
                        JSONObject jsonObjectValues = jsonObject.getJSONObject("values");
                        HashMap<String, Integer> mapValues = new HashMap<>();
                        arrayValues.add(mapValues);
                        for (String subjectName : names) {

                            if (jsonObjectValues.has(subjectName)) {
                                int value = jsonObjectValues.getInt(subjectName);
                                if (value > maxXVal) maxXVal = value;
                                // Example: values {"Math":3,"Science":0}. For ranking the map is
                                // {Math=3}; for usage it is {Math=3, Science=0}; maxXVal is 3 in
                                // both cases.
                                if(isRanking){
                                    if(value > 0) mapValues.put(subjectName, value);
                                }else {
                                    mapValues.put(subjectName, value);
                                }
                            } else {
                                if (maxXVal < 0) maxXVal = 0;
                                if(isRanking)continue;
                                mapValues.put(subjectName, 0);
                            }
                        }
                    }
                }
                GraphData data = new GraphData(arrDateOrWeek, arrayValues, maxXVal);

                return data;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideProgress();
            // A superseded task stops here, after hiding the progress dialog but before touching
            // any fragment state.
            if (this != currentTask) return;

            arrSubjectNames.clear();
            arrSubjectNames.addAll(names);
            mapColors.clear();
            mapColors.putAll(colors);
            dataUsage = usage;
            dataPerformance = performance;
            dataRanking = ranking;

            List<String> subjectNames = new ArrayList<>();
            subjectNames.clear();
            // The spinner always lists "All Subjects" first, followed by the subjects in server
            // order; displayGraph treats this entry as showing everything.
            subjectNames.add("All Subjects");
            for (String s : arrSubjectNames) {
                subjectNames.add(s);
            }

            pbSpinner.setItems(subjectNames.toArray(new String[0]));

            bindSubjectLegend();
            displayGraph();
        }
    }

    public static BaseFragment newInstance() {
        return new FragmentProgressReport();
    }

    private TabViews.TabListener tabListener = new TabViews.TabListener() {

        @Override
        public void onTabClick(int index) {
            // A tab switch keeps the current period and only changes the mode before reloading.
            isWeeklyView = (index == 0);
            bindGraphs();
        }
    };

    /**
     * One graph's data as built by getGraphData: the x labels, one subject-to-value map per label,
     * and the largest value, which is passed to bindGraph.
     */
    private class GraphData {
        public ArrayList<HashMap<String, Integer>> arrayValues;
        public ArrayList<String> arrDateOrWeek;
        public int maxXVal;

        public GraphData(ArrayList<String> arrDateOrWeek, ArrayList<HashMap<String, Integer>> arrayValues, int maxXVal) {
            this.arrDateOrWeek = arrDateOrWeek;
            this.arrayValues = arrayValues;
            this.maxXVal = maxXVal;
        }
    }
}
