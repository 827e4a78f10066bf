/*
 * Lets the user pick a school from a shared, text-filtered list, or add a new school by name to
 * the city passed in the "selectedCityId" extra. A list tap returns the school's id and name to
 * the caller right away. Adding a school posts the name in the background; if an id comes back,
 * the city/school details are fetched again and stored, and then that new id and name are
 * returned. The list adapter and the parallel name and id lists are static fields of
 * ActivityProfileSetup2 and ActivityPrepaidUserSetup.
 */
package com.evvalor.playablo.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.evvalor.playablo.R;
import com.evvalor.playablo.tasks.GetCitiesTask;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.HardWareUtils;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitySelectSchool extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private ArrayList<String> cityList;
	private ArrayList<String> schoolList;
	private HashMap<String, ArrayList<String>> schoolsInCity;
	private EditText tvSearchSchoolField;
	private View schoolAddTools;
	private ListView schoolSelectionList;
	/**
	 * Stays -1 when the intent carries no city id; init treats -1 as "selection only".
	 */
	private int cityId = -1;
	public static int[] schoolIds;
	private int cityIds[];

	private ProgressDialog progDialog = null;
	private JSONArray jsonCitySchoolDataArray = null;

	public ArrayList<String> newSchoolList = null;

	private String newSchoolName = null;
	private int newSchoolId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_select_school);
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		tvSearchSchoolField = (EditText) findViewById(R.id.tvSearchSchoolField);
		schoolAddTools = findViewById(R.id.schoolAddTools);
		schoolSelectionList = (ListView) findViewById(R.id.schoolSelectionList);

		Intent intent = getIntent();
		cityId = intent.getIntExtra("selectedCityId", -1);

		// With no city, the add tools are hidden and no adapter is attached here.
		if (cityId == -1) {
			schoolAddTools.setVisibility(View.GONE);
		} else {
			findViewById(R.id.btnSchoolDone).setOnClickListener(onDoneClicked);
			findViewById(R.id.btnSchoolClear).setOnClickListener(onClearClicked);
			// The same static adapter is filtered by the TextWatcher below, so typing narrows this
			// list.
			schoolSelectionList.setAdapter(ActivityProfileSetup2.schoolAdapter);

		}
		schoolSelectionList.setOnItemClickListener(this);

		tvSearchSchoolField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The adapter is null-checked because it lives on another activity; the text is
				// trimmed, so "  oak " filters by "oak".
				if (ActivityProfileSetup2.schoolAdapter != null)
					ActivityProfileSetup2.schoolAdapter.getFilter().filter(
							tvSearchSchoolField.getText().toString().trim());
			}

		});
	}

	/**
	 * Setting empty text fires afterTextChanged, which refilters with "" and shows the full list
	 * again.
	 */
	private View.OnClickListener onClearClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			tvSearchSchoolField.setText("");
		}
	};

	private View.OnClickListener onDoneClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			String schoolName = tvSearchSchoolField.getText().toString().trim();
			// A blank or whitespace-only name starts no request.
			if (!schoolName.isEmpty()) {
				AsyncTaskExecutor.executeConcurrently(new AddSchoolAsynch(
						schoolName, cityId), new Void[] {});
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Get data
		String schoolName;
		int schoolId;
		// Position indexes parallel name and id lists: those of ActivityProfileSetup2 when its
		// list is non-null, otherwise those of ActivityPrepaidUserSetup.
		if (ActivityProfileSetup2.newSchoolList != null) {
			schoolName = ActivityProfileSetup2.newSchoolList.get(position);
			schoolId = ActivityProfileSetup2.schoolIds[position];
			dataSelected(schoolId, schoolName);
			return;
		}

		String schoolName1;
		int schoolId1;

		schoolName1 = ActivityPrepaidUserSetup.newSchoolList1.get(position);
		schoolId1 = ActivityPrepaidUserSetup.schoolIds1[position];

		dataSelected(schoolId1, schoolName1);


	}

	/**
	 * Hides the keyboard, returns RESULT_OK with "id" and "name" extras, and closes this screen.
	 */
	private void dataSelected(int schoolId, String schoolName) {
		HardWareUtils.hideKeyBoard(tvSearchSchoolField);

		Intent resultData = new Intent();
		resultData.putExtra("id", schoolId);
		resultData.putExtra("name", schoolName);

		setResult(RESULT_OK, resultData);
		finish();
	}

	/**
	 * Callback for the city details task
	 * */
	private GetCitiesTask.GetCityDetailsTaskListener callBack = new GetCitiesTask.GetCityDetailsTaskListener() {

		@Override
		public void onCityDetailTaskComplete(String result) {
			// Runs after the refresh started in onPostExecute: closes its dialog, stores the raw
			// result, then returns the school saved in newSchoolId and newSchoolName.
			progDialog.dismiss();
			storageManager.setCitySchoolDetails(result);
			storageManager.getCitySchoolDetails();
			dataSelected(newSchoolId, newSchoolName);
		}
	};

	private class AddSchoolAsynch extends AsyncTask<Void, Void, Integer>
			implements DialogInterface.OnDismissListener {

		private String schoolName;
		private int cityId;

		public AddSchoolAsynch(String schoolName, int cityId) {
			this.schoolName = schoolName;
			this.cityId = cityId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress("Please wait", false);
		}

		@Override
		protected Integer doInBackground(Void... params) {

			// -1 means failure; it is returned when the stream is null, the response is
			// unsuccessful or parsing throws.
			int schoolId = -1;

			RequestJsonCreator jsonCreator = new RequestJsonCreator(mContext);
			JSONObject jsonObj = jsonCreator.createAddSchoolJson(schoolName,
					cityId, storageManager.getBoardID());
			InputStream is = WebServiceHandler.addSchool(mContext, jsonObj);
			if (is != null) {
				String result = StringUtils.convertStreamToString(is);

				try {
					JSONObject jsonData = new JSONObject(result);
					if (WebServiceUtils.isSuccess(jsonData)) {
						jsonData = jsonData.getJSONObject("data");
						// The new id is read from the "data" object of a successful response.
						schoolId = jsonData.getInt("school_id");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return schoolId;
		}

		@Override
		protected void onPostExecute(Integer schoolId) {
			super.onPostExecute(schoolId);
			hideProgress();
			// On -1 only the progress indicator is hidden. Otherwise the name and id are saved to
			// fields before the refresh starts, because callBack reads them when it finishes.
			if (schoolId != -1) {
				progDialog = ProgressDialog.show(ActivitySelectSchool.this, "",
						"Please wait..", true);
				progDialog.setOnDismissListener(this);

				newSchoolName = schoolName;
				newSchoolId = schoolId;
				AsyncTaskExecutor.executeConcurrently(new GetCitiesTask(
						mContext, storageManager.getBoardID(), callBack),
						new JSONArray[] {});
			}
		}

		@Override
		public void onDismiss(DialogInterface dialog) {

		}
	}

}
