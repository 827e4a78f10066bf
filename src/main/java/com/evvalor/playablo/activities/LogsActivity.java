/*
 * Shows a parent a log of a child's played quizzes, grouped by day with the newest days first, and
 * lets the user narrow it by a date window and by mode text. Tapping one of four date buttons sets
 * the window in days and fetches again. A background task posts the request and parses the reply
 * into a flat list in arrLogData, where each day header row is followed by that day's entries.
 * When the task ends it runs the filter with an empty string, which copies every row into
 * arrFilteredData and hands it to the adapter.
 */
package com.evvalor.playablo.activities;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.playablo.R;
import com.evvalor.playablo.adapter.AdapterParentLog;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.LeaderBoardData;
import com.evvalor.playablo.data.ParentLogData;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.CalenderUtils;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class LogsActivity extends BaseActivity implements Filterable {

    private RecyclerView lvLog;
    private AdapterParentLog adapterLog;
    /**
     * Full result of the last fetch, day header rows interleaved with their entries; rebuilt by
     * the background task and read by the filter.
     */
    private ArrayList<ParentLogData> arrLogData = new ArrayList<>();
    private ArrayList<ParentLogData> arrFilteredData = new ArrayList<>();
    private TextView tvDateToday, tvDateYesterday, tvDateThisWeek, tvDateEarlier;
    /**
     * Days of history requested from the server: 1, 2, 7 or 15, one value per date button; 15
     * matches the Earlier button that onCreate marks active.
     */
    private int logDuration = 15;
    private TextView emptyText;
    private ItemFilter mFilter = new ItemFilter();
    /**
     * Read only by getFilterText, where the literal "All Subjects" picks the branch that always
     * adds a mode word.
     */
    private String selectedSubjectName = "All Subjects";
    private int selectedSubjectId;
    /**
     * Last search constraint the filter ran with.
     */
    private String filterString = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);
        lvLog = (RecyclerView) findViewById(R.id.lvLog);
        emptyText = (TextView) findViewById(R.id.emptyText);
        tvDateToday = (TextView) findViewById(R.id.tvToday);
        tvDateToday.setOnClickListener(v -> onDateClick((TextView) v));
        tvDateYesterday = (TextView) findViewById(R.id.tvYesterday);
        tvDateYesterday.setOnClickListener(v -> onDateClick((TextView) v));
        tvDateThisWeek = (TextView) findViewById(R.id.tvThisWeek);
        tvDateThisWeek.setOnClickListener(v -> onDateClick((TextView) v));
        tvDateEarlier = (TextView) findViewById(R.id.tvEarlier);
        tvDateEarlier.setOnClickListener(v -> onDateClick((TextView) v));
        // Earlier starts highlighted so the button state agrees with the default window of 15
        // days.
        changeToActiveButton(tvDateEarlier);
        ((TextView) findViewById(R.id.etSearch)).setOnEditorActionListener((v, actionId, event) -> {
            // Filtering only works on the rows already fetched, so a new search text needs no
            // request while a new date window does.
            getFilter().filter(v.getText().toString().trim());
            return false;
        });
        // First load, using the default window of 15 days.
        AsyncTaskExecutor.executeConcurrently(new GetParentLogAsynch());
    }

    public void onDateClick(TextView view) {
        // Each branch sets the window and resets the other three buttons, so exactly one of the
        // four looks active before the refetch replaces the list.
        changeToActiveButton(view);
        if (view.getId() == R.id.tvToday) {
            logDuration = 1;
            changeToNormalButton(tvDateYesterday);
            changeToNormalButton(tvDateThisWeek);
            changeToNormalButton(tvDateEarlier);
        } else if (view.getId() == R.id.tvYesterday) {
            logDuration = 2;
            changeToNormalButton(tvDateToday);
            changeToNormalButton(tvDateThisWeek);
            changeToNormalButton(tvDateEarlier);
        } else if (view.getId() == R.id.tvThisWeek) {
            logDuration = 7;
            changeToNormalButton(tvDateToday);
            changeToNormalButton(tvDateYesterday);
            changeToNormalButton(tvDateEarlier);
        } else if (view.getId() == R.id.tvEarlier) {
            logDuration = 15;
            changeToNormalButton(tvDateToday);
            changeToNormalButton(tvDateYesterday);
            changeToNormalButton(tvDateThisWeek);
        }
        // The refetch ends by filtering with an empty string, so a search typed earlier no longer
        // applies to the new list.
        onApplyFilterClicked();
    }

    public void changeToActiveButton(TextView view) {
        view.setBackground(getResources().getDrawable(R.drawable.spinner_background_selected));
        view.setTextColor(Color.WHITE);
    }

    public void changeToNormalButton(TextView view) {
        view.setBackground(getResources().getDrawable(R.drawable.spinner_background));
        view.setTextColor(ContextCompat.getColor(this, R.color.grey));
    }

    public void onApplyFilterClicked() {
        AsyncTaskExecutor.executeConcurrently(new GetParentLogAsynch());
    }

    /**
     * Builds a label from the subject, a mode word and the window; for example "All Subjects" with
     * entry "practice" and level 7 gives "All Subjects | Learner | This Week". A named subject of
     * type "SE" gets just " | " as its mode part. An entry other than "", "practice" or "time", or
     * a level other than 1, 2, 7 or 15, adds nothing for its part.
     */
    private String getFilterText(String entry, int level) {
        StringBuilder str = new StringBuilder();
        str.append(selectedSubjectName);
        if (!selectedSubjectName.equals("All Subjects")) {
            if (!storageManager.getSubjectTypeFromMap(selectedSubjectName).equals("SE")) {
                switch (entry) {
                    case "":
                        str.append(" | All | ");
                        break;
                    case "practice":
                        str.append(" | Learner | ");
                        break;
                    case "time":
                        str.append(" | Challenger | ");
                        break;
                }
            } else {
                str.append(" | ");
            }
        } else {
            switch (entry) {
                case "":
                    str.append(" | All | ");
                    break;
                case "practice":
                    str.append(" | Learner | ");
                    break;
                case "time":
                    str.append(" | Challenger | ");
                    break;
            }
        }
        switch (level) {
            case 1:
                str.append("Today");
                break;
            case 2:
                str.append("Yesterday");
                break;
            case 7:
                str.append("This Week");
                break;
            case 15:
                str.append("All");
                break;
        }
        return str.toString();
    }


    /**
     * Fetches the log for the current child and window on a worker thread and rebuilds arrLogData;
     * onPostExecute then refreshes the list through the filter.
     */
    private class GetParentLogAsynch extends AsyncTask<Void, Void, Void> {

        private ArrayList<LeaderBoardData> arrNewData = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Blocking progress shown until onPostExecute hides it.
            showProgress("Please wait..", false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ChildDetail childDetail = CommonData.getChildDetail(mContext, storageManager.getCurrentChildId());
            // Without a current child nothing is requested, and arrLogData keeps the rows of the
            // previous fetch.
            if (childDetail == null) {
                return null;
            }
            String id = childDetail.getChildId();
            // logDuration and selectedSubjectId are read here on the worker thread, so the window
            // set by onDateClick just before the task starts is the one sent.
            JSONObject jsonRoot = new RequestJsonCreator(mContext).createParentLogReq(id, 0, 0, "", "", logDuration, selectedSubjectId);
            InputStream response = WebServiceHandler.getLastPlayed(mContext, jsonRoot);
            // Both lists are cleared before the null check, so a failed request leaves an empty
            // log rather than the previous one.
            arrLogData.clear();
            arrNewData.clear();
            if (response == null) {
                return null;
            }
            String webResponse = StringUtils.convertStreamToString(response);
            try {
                JSONObject jsonResponse = new JSONObject(webResponse);
                if (WebServiceUtils.isSuccess(jsonResponse)) {
                    JSONObject jsonData = jsonResponse.getJSONObject("data");
                    JSONArray jsonArray = jsonData.getJSONArray("quiz_details");
                    // map holds each day's entries keyed by formatted date, modeMap the combined
                    // mode label per day, and listDates one sortable record per day in first-seen
                    // order.
                    HashMap<String, ArrayList<ParentLogData>> map = new HashMap<>();
                    HashMap<String, String> modeMap = new HashMap<>();
                    ArrayList<TempDateData> listDates = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject data = jsonArray.getJSONObject(i);
                        // Lower-cased so the later comparisons with "time" and "practice" and the
                        // filter's case-sensitive substring match see one spelling.
                        String mode = data.getString("mode").toLowerCase(Locale.US);
                        String quizMode = data.getString("title");
                        int score = data.getInt("mark_obtained");
                        int total = data.getInt("total_mark");
                        int levelNum = data.getInt("levelNumber");
                        int percent = 0;
                        // In time mode the mark itself is used as the percent. Otherwise it is a
                        // truncated ratio: 7 of 9 gives 77.7 and then 77, and a total of 0 leaves
                        // 0 instead of dividing by zero.
                        if (mode.equalsIgnoreCase("time")) {
                            percent = score;
                        } else {
                            if (total > 0) {
                                percent = (int) ((float) score / (float) total * 100);
                            }
                        }
                        String subject = data.getJSONObject("subject").getString("subject_name");
                        // line1 grows to "subject | topic | skill | Level - n"; the topic part
                        // comes only for "NE" subjects that carry a topic, and topic and skill are
                        // added only when non-empty.
                        String line1 = "" + subject;
                        int icon = CommonData.SUBJECTDATA.getSubject(subject).getDrawable();
                        String levelName = data.getString("title");
                        int level = data.getInt("quiz_id");
                        String date = data.getString("created_time");
                        String topic = "", skill = "";
                        String type = storageManager.getSubjectTypeFromMap(subject);
                        if (type.equalsIgnoreCase("NE") && data.has("topic")) {
                            topic = data.getJSONObject("topic").getString("topic_funName");
                            if (!topic.isEmpty()) {
                                line1 += " | " + topic;
                            }
                        }
                        if (data.has("skill")) {
                            skill = data.getJSONObject("skill").getString("skill_name");
                            if (!skill.isEmpty()) {
                                line1 += " | " + skill;
                            }
                        }
                        line1 += " | Level - " + levelNum;
                        // Index 0 is the day key, index 1 is stored as the day and index 2 is the
                        // DateTime used for ordering. An entry whose date cannot be formatted
                        // returns null here and is dropped.
                        Object[] datetime = CalenderUtils.getFormattedDateTime(date, "dd/MM/yyyy");
                        if (datetime != null) {
                            String dateStr = datetime[0].toString();
                            ArrayList<ParentLogData> listTemp = null;
                            if (map.containsKey(dateStr)) {
                                listTemp = map.get(dateStr);
                            } else {
                                listTemp = new ArrayList<>();
                                map.put(dateStr, listTemp);
                                // A day is recorded for sorting only when first seen, so listDates
                                // holds no duplicates.
                                listDates.add(new TempDateData(dateStr, (DateTime) datetime[2]));
                            }
                            // SE subjects start the day's mode as "time"
                            String dayMode = storageManager.getSubjectTypeFromMap(subject).equals("SE") ? "time" : mode;
                            // The first entry of a day sets its label, and a later entry with a
                            // different mode appends its own mode once: "practice" then "time"
                            // gives "practicetime". After that the label equals neither word and
                            // stops changing. Later entries compare their own mode, so an SE day
                            // that starts at "time" and then has a practice entry becomes
                            // "timepractice".
                            if (modeMap.containsKey(dateStr)) {
                                String val = modeMap.get(dateStr);
                                if ((val.equals("time") || val.equals("practice")) && !mode.equals(val)) {
                                    modeMap.put(dateStr, val + mode);
                                }
                            } else {
                                modeMap.put(dateStr, dayMode);
                            }
                            ParentLogData logData = new ParentLogData(dateStr, datetime[1].toString(), subject, topic, skill, levelName, mode, level, percent, 0, icon, line1, quizMode);
                            listTemp.add(logData);
                        }
                    }
                    // Newest day first, because the comparator returns 1 when the first date is
                    // earlier.
                    Collections.sort(listDates, new TempDateData());
                    for (int j = 0; j < listDates.size(); j++) {
                        TempDateData tempDateData = listDates.get(j);
                        ArrayList<ParentLogData> list = map.get(tempDateData.date);
                        // Each list has at least one entry, since a day key is only created
                        // together with an entry added to it. The header row takes that entry's
                        // date and day and the day's combined mode.
                        ParentLogData data = list.get(0);
                        arrLogData.add(new ParentLogData(data.getDate(), data.getDay(), modeMap.get(tempDateData.date)));
                        arrLogData.addAll(list);
                    }
                }
            } catch (Exception ex) {
                // A malformed field aborts the whole parse; rows reach arrLogData only in the
                // final copy, so an error while reading entries leaves the log empty.
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideProgress();
            // An empty constraint keeps every row, so each finished fetch shows the whole list and
            // drops any earlier search.
            getFilter().filter("", null);
        }


        /**
         * Serves both as a per-day record and, through the no-argument constructor, as the
         * comparator that sorts those records.
         */
        class TempDateData implements Comparator<TempDateData> {
            private String date;
            private DateTime jodatime;

            TempDateData(String dateStr, DateTime datetime) {
                this.date = dateStr;
                this.jodatime = datetime;
            }

            public TempDateData() {
            }

            @Override
            public int compare(TempDateData o1, TempDateData o2) {

                // Ordering uses the full DateTime rather than the day string; equal times return
                // 0.
                if (o1.jodatime.isBefore(o2.jodatime)) {
                    return 1;
                } else if (o1.jodatime.isAfter(o2.jodatime)) {
                    return -1;
                }
                return 0;
            }
        }
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            // performFiltering runs on the Filter's worker thread, so this field is written off
            // the main thread.
            filterString = constraint.toString();
            final List<ParentLogData> list = arrLogData;
            int count = list.size();
            final ArrayList<ParentLogData> nlist = new ArrayList<ParentLogData>(count);
            ParentLogData filterableString;
            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                // Rows with and without a subject get the same test: an empty constraint keeps
                // all, otherwise a row stays when its mode contains the text, so "time" keeps both
                // "time" and "practicetime". Modes are lower case and the match is case-sensitive,
                // so "Time" keeps nothing.
                if (TextUtils.isEmpty(filterableString.getSubject())) {
                    if (filterString.equals("")) {
                        nlist.add(filterableString);
                    } else if (filterableString.getMode().contains(filterString)) {
                        nlist.add(filterableString);
                    }
                } else {
                    if (filterString.equals("")) {
                        nlist.add(filterableString);
                    } else if (filterableString.getMode().contains(filterString)) {
                        nlist.add(filterableString);
                    }
                }
            }
            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // publishResults runs on the main thread, which is why the views are updated here.
            arrFilteredData = (ArrayList<ParentLogData>) results.values;
            if (arrFilteredData.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.INVISIBLE);
            }
            // The adapter and layout manager are created on the first publish only; later
            // publishes just hand over the new list.
            if (adapterLog == null) {
                adapterLog = new AdapterParentLog(mContext, arrFilteredData);
                LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                lvLog.setLayoutManager(layoutManager);
                lvLog.setAdapter(adapterLog);
            }
            adapterLog.updatedata(arrFilteredData);
        }
    }
}
