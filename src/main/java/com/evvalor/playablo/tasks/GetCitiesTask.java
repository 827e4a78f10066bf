/*
 * Fetches the city list for one board id in the background and hands the raw response text to a
 * listener without parsing it. doInBackground builds the request from boardId and reads the stream
 * into a string, and onPostExecute forwards that string, or null when no stream came back.
 */
package com.evvalor.playablo.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCitiesTask extends AsyncTask<JSONArray, Void, String> {
	

	private Context mContext;
	private GetCityDetailsTaskListener mCallback;

	private int boardId;
	private HashMap<String ,ArrayList<String>> schoolsInCity;
	private ArrayList<String> cityList,schoolList;
	
	public GetCitiesTask(Context mContext, int boardId, GetCityDetailsTaskListener mCallback) {
		super();
		this.mContext = mContext;
		this.boardId = boardId;
		this.mCallback = mCallback;
	}

	public interface GetCityDetailsTaskListener {
		public void onCityDetailTaskComplete(String citiesDetails);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(JSONArray... rows) {
			JSONObject req = new RequestJsonCreator(mContext).createSchoolJson(boardId);
			InputStream inputStream = WebServiceHandler.getCityList(mContext, req);
			String str_city = null ;

			// When there is no stream, str_city stays null and the listener receives null.
			if(inputStream != null){
				str_city = StringUtils.convertStreamToString(inputStream);
				return str_city;

			}
			return str_city;


	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A null listener is skipped, so the task can run with no receiver.
		if(null != mCallback) {
			mCallback.onCityDetailTaskComplete(result);
		}
	}
}
