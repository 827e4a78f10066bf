/*
 * Shows a searchable list of either cities or the schools of one city for a board, and returns the
 * picked id and name to the caller through setResult. onCreate reads the board's cached
 * school-details JSON from storage, or starts GetSchoolDetailsTask and waits for its callback,
 * then bindAdapter parses the JSON into static city and school lists. If the intent's city id
 * matches a parsed city, that city's schools are listed; otherwise the cities are. Typing filters
 * the adapter, and when a school search finds nothing, tools appear for adding the typed name as a
 * new school, which on success is returned as the selection. Static fields are shared with the
 * static parser, so onCreate resets them and init reads the intent before any parsing.
 */
package com.evvalor.playablo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.evvalor.playablo.R;
import com.evvalor.playablo.tasks.GetSchoolDetailsTask;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.HardWareUtils;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityCitySchoolList extends BaseActivity {
    private static final String TAG = ActivityCitySchoolList.class.getSimpleName();
    /**
     * A city id of -1, or no extra, means city-selection mode; the board id picks which cached
     * JSON is read; the child number is handed back unchanged in the result.
     */
    public static final String EXTRA_CITY_ID = "extra.city.id";
    public static final String EXTRA_BOARD_ID = "extra.board.id";
    public static final String EXTRA_CHILD_NUMBER = "extra.child.number";
    private ListView lvList;
    private View schoolAddTools;
    /**
     * Static so that static parseData can compare each city against cityId.
     */
    private static int cityId = -1, boardId = -1;
    private EditText tvSearchField;
    private TextView headerView;
    private AdapterCitySchool adapter;
    /**
     * Shared parse output, cleared on every parse; in city mode the adapter holds this same list
     * instance.
     */
    private static ArrayList<DataProxy> arrCityData = new ArrayList<>();
    /**
     * Index in arrCityData of the city whose id equals cityId, or -1; parseData only sets it on a
     * match, so it must be reset before parsing.
     */
    private static int schoolCityIndex = -1;
    private boolean isWebServiceCalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_school_list);
        // Static state outlives the activity instance, so leftovers from an earlier screen are
        // cleared before this one parses.
        arrCityData.clear();
        schoolCityIndex = -1;
        cityId = -1;
        init();
        // Null means nothing is cached for this board; the task then runs with callBack, which
        // binds once the data is stored.
        String data = storageManager.getSchoolDetailsJsonArrStr(boardId);
        if (data == null) {
            AsyncTaskExecutor.executeConcurrently(new GetSchoolDetailsTask(mContext, callBack, boardId));
        } else {
            bindAdapter(data);
        }
    }

    private View.OnClickListener onClearClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            tvSearchField.setText("");
        }
    };
    private View.OnClickListener onDoneClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Trimmed, so a blank or whitespace-only name adds nothing.
            String schoolName = tvSearchField.getText().toString().trim();
            if (!schoolName.isEmpty()) {
                AsyncTaskExecutor.executeConcurrently(new AddSchoolAsynch(schoolName, cityId, boardId));
            }

        }
    };

    private void init() {
        headerView = (TextView) findViewById(R.id.newHeader);
        tvSearchField = (EditText) findViewById(R.id.tvSearchField);
        cityId = getIntent().getIntExtra(EXTRA_CITY_ID, -1);
        boardId = getIntent().getIntExtra(EXTRA_BOARD_ID, -1);
        lvList = ((ListView) findViewById(R.id.lvList));
        schoolAddTools = (findViewById(R.id.schoolTools));
        // City mode hides the add-school tools with GONE and wires neither Done nor Clear.
        if (cityId == -1) {
            headerView.setText("Select City");
            schoolAddTools.setVisibility(View.GONE);
        } else {
            headerView.setText("Select School");
            findViewById(R.id.btnDone).setOnClickListener(onDoneClicked);
            findViewById(R.id.btnClear).setOnClickListener(onClearClicked);
        }

        lvList.setOnItemClickListener(onItemClick);
        tvSearchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The adapter is null until bindAdapter runs, so typing before data loads filters
                // nothing; filtering runs off the UI thread and lands in publishResults.
                if (adapter != null)
                    adapter.getFilter().filter(tvSearchField.getText().toString().trim());
            }
        });
    }

    /**
     * Tools show only in school mode with a non-empty search and zero matches, e.g. city 5, text
     * "abc", no result gives VISIBLE; otherwise INVISIBLE, which still keeps their layout space.
     */
    private void displayAddSchoolVisibility(ArrayList<DataProxy> arrFilteredData) {
        String searchText = tvSearchField.getText().toString().trim();
        if (cityId != -1 && arrFilteredData.size() == 0 && !searchText.isEmpty()) {// no schools found for this city
            schoolAddTools.setVisibility(View.VISIBLE);
        } else {
            schoolAddTools.setVisibility(View.INVISIBLE);
        }
    }

    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position indexes the filtered list, because getItem reads arrFilteredData.
            DataProxy data = (DataProxy) adapter.getItem(position);
            onDataSelected(data.getId(), data.getName());
        }
    };

    /**
     * The "id" and "name" extras carry a city or a school depending on the mode; the child number
     * defaults to 0 when absent.
     */
    private void onDataSelected(int id, String name) {
        HardWareUtils.hideKeyBoard(tvSearchField);
        Intent i = new Intent();
        i.putExtra("id", id);
        i.putExtra("name", name);
        i.putExtra(EXTRA_CHILD_NUMBER, getIntent().getIntExtra(EXTRA_CHILD_NUMBER, 0));
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Rebuilds arrCityData with one entry per array element, in order, and records the index whose
     * city_id equals cityId; if several match, the last wins. For cityId 7 and cities [3, 7],
     * schoolCityIndex becomes 1. An exception ends the loop and keeps the entries added so far.
     */
    public static ArrayList<DataProxy> parseData(String data) {
        arrCityData.clear();
        JSONArray jArray = null;
        try {
            jArray = new JSONArray(data);
            for (int i = 0; i < jArray.length(); i++) {
                CityData cData = getCityData(jArray.getJSONObject(i));
                if (cData.cityId == cityId)
                    schoolCityIndex = i;
                arrCityData.add(cData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrCityData;
    }

    /**
     * Schools are read before the city fields; state_id is optional and becomes 0 via optInt,
     * while a missing schools, city_id or city_name key makes this return null.
     */
    private static CityData getCityData(JSONObject object) {
        CityData cityData = null;
        try {
            JSONArray jArray = object.getJSONArray("schools");
            ArrayList<DataProxy> arrSchools = getSchools(jArray);

            int cityId = object.getInt("city_id");
            String cityName = object.getString("city_name");
            int stateId = object.optInt("state_id");

            cityData = new CityData(cityId, cityName, stateId, arrSchools);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cityData;
    }

    /**
     * Each school needs all five keys; an entry missing one is skipped while the rest are kept, so
     * three entries with the second lacking "PIN" yield two.
     */
    private static ArrayList<DataProxy> getSchools(JSONArray jArray) {
        ArrayList<DataProxy> arrSchoolDetails = new ArrayList<>();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject obj = jArray.getJSONObject(i);
                int schoolId = obj.getInt("school_id");
                String schoolName = obj.getString("school_name");
                String address = obj.getString("address");
                String place = obj.getString("place");
                String pin = obj.getString("PIN");
                arrSchoolDetails.add(new SchoolData(schoolId, schoolName, address, place, pin));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return arrSchoolDetails;
    }

    /**
     * A city entry whose school list becomes the adapter data in school mode.
     */
    public static class CityData implements DataProxy {
        private int cityId;
        private String cityName;
        private int stateId;
        private ArrayList<DataProxy> arrSchoolDetails;

        public CityData(int cityId, String cityName, int stateId, ArrayList<DataProxy> arrSchoolDetails) {
            super();
            this.cityId = cityId;
            this.cityName = cityName;
            this.stateId = stateId;
            this.arrSchoolDetails = arrSchoolDetails;
        }

        @Override
        public String getName() {

            return cityName;
        }

        @Override
        public int getId() {

            return cityId;
        }

        public ArrayList<DataProxy> getArrSchoolDetails() {
            return arrSchoolDetails;
        }

    }

    /**
     * A school entry; only its id and name are exposed through DataProxy.
     */
    public static class SchoolData implements DataProxy {

        private int schoolId;
        private String schoolName;
        private String address;
        private String place;
        private String pin;

        public SchoolData(int schoolId, String schoolName, String address, String place, String pin) {
            super();
            this.schoolId = schoolId;
            this.schoolName = schoolName;
            this.address = address;
            this.place = place;
            this.pin = pin;
        }

        @Override
        public String getName() {

            return schoolName;
        }

        @Override
        public int getId() {

            return schoolId;
        }
    }

    /**
     * Sends the typed school name with city and board ids and yields the new school id, or -1 when
     * no stream returns, the reply fails to parse or reports no success.
     */
    private class AddSchoolAsynch extends AsyncTask<Void, Void, Integer> {
        private String schoolName;
        private int cityId;
        int boardID;

        public AddSchoolAsynch(String schoolName, int cityId, int boardID) {
            super();
            this.schoolName = schoolName;
            this.cityId = cityId;
            this.boardID = boardID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress indicator stays up until onPostExecute hides it.
            showProgress("Please wait", false);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int schoolId = -1;
            JSONObject json = new RequestJsonCreator(mContext).createAddSchoolJson(schoolName, cityId, boardID);
            InputStream is = WebServiceHandler.addSchool(mContext, json);
            if (is != null) {
                String result = StringUtils.convertStreamToString(is);
                try {
                    JSONObject jData = new JSONObject(result);
                    if (WebServiceUtils.isSuccess(jData)) {
                        // The new id is read from the "data" object of a successful reply.
                        schoolId = jData.getJSONObject("data").getInt("school_id");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return schoolId;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            hideProgress();
            // On -1 the screen stays open with no message; on success the board's cache is
            // refreshed with no listener, so this list is not rebound, and the new school is
            // returned at once.
            if (result != -1) {
                AsyncTaskExecutor.executeConcurrently(new GetSchoolDetailsTask(mContext, null, boardID));
                onDataSelected(result, schoolName);
            }
        }

    }

    /**
     * arrData is the full list and arrFilteredData the shown subset; both start as the same
     * instance.
     */
    public class AdapterCitySchool extends BaseAdapter implements Filterable {
        private LayoutInflater inflater;
        private ArrayList<DataProxy> arrData, arrFilteredData;
        private ItemFilter mFilter = new ItemFilter();
        private String filterString = "";

        public AdapterCitySchool(Context context, ArrayList<DataProxy> arrData) {
            super();
            this.arrData = arrData;
            this.arrFilteredData = arrData;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {

            return arrFilteredData.size();
        }

        @Override
        public Object getItem(int position) {

            return arrFilteredData.get(position);
        }

        @Override
        public long getItemId(int position) {

            // Ids are always 0; the click handler reads items with getItem instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and only its label is reset.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_item_school_city, parent, false);
            }
            TextView tvLabel = (TextView) convertView.findViewById(R.id.tvLabel);
            DataProxy data = arrFilteredData.get(position);
            tvLabel.setText(data.getName());
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        private class ItemFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                filterString = constraint.toString();

                final List<DataProxy> list = arrData;
                int count = list.size();
                final ArrayList<DataProxy> nlist = new ArrayList<DataProxy>(count);
                DataProxy filterableString;

                for (int i = 0; i < count; i++) {
                    filterableString = list.get(i);
                    if (filterString.equals("")) {
                        nlist.add(filterableString);
                    } else if (filterableString.getName().toLowerCase(Locale.US)
                            .contains(filterString.toLowerCase(Locale.US))) {
                        nlist.add(filterableString);
                    }
                }

                results.values = nlist;
                results.count = nlist.size();

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread and swaps in the new list; the cast is needed because
                // FilterResults.values is an Object.
                arrFilteredData = (ArrayList<DataProxy>) results.values;
                notifyDataSetChanged();
            }
        }

        /**
         * Overridden so that every data change, filter results included, re-evaluates whether the
         * add-school tools show.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            displayAddSchoolVisibility(arrFilteredData);
        }
    }

    /**
     * Common id and name view that lets one adapter list cities or schools.
     */
    public interface DataProxy {
        public String getName();

        public int getId();
    }
    /**
     * After the task ends, storage is read again; if still nothing is stored, no list is bound.
     */
    private GetSchoolDetailsTask.GetSchoolDetailsTaskListener callBack = new GetSchoolDetailsTask.GetSchoolDetailsTaskListener() {
        @Override
        public void onSchoolDetailTaskComplete() {
            String data = storageManager.getSchoolDetailsJsonArrStr(boardId);
            if (data != null) {
                bindAdapter(data);
            }
        }
    };

    /**
     * With schoolCityIndex 2 the schools of the third city are listed; with -1 the cities are,
     * even in school mode when the intent's city id matched no parsed city.
     */
    private void bindAdapter(String data) {
        parseData(data);
        ArrayList<? extends DataProxy> arrData = schoolCityIndex != -1 ? ((CityData) arrCityData
                .get(schoolCityIndex)).getArrSchoolDetails() : arrCityData;
        // A fresh adapter is made on every bind, starting with the full unfiltered list.
        adapter = new AdapterCitySchool(mContext, (ArrayList<DataProxy>) arrData);
        lvList.setAdapter(adapter);

    }
}
