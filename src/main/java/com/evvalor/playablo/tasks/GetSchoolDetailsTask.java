/*
 * Fetches school details for one board id in the background and caches the response's "data" array
 * as a JSON string in StorageManager under that board id. The listener is only told that the task
 * has finished: it receives no data and is called whether or not the fetch succeeded, so the
 * cached string is the only way to see the result.
 */
package com.evvalor.playablo.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSchoolDetailsTask extends AsyncTask<Void, Void, Void> {

	private Context mContext;
	private ProgressDialog pdDialog;

	private GetSchoolDetailsTaskListener mCallback;

	public interface GetSchoolDetailsTaskListener {
		public void onSchoolDetailTaskComplete();
	}

	private int boardId;
	private boolean progress;

	/**
	 * Same as the four-argument constructor with progress set to true.
	 */
	public GetSchoolDetailsTask(Context mContext, GetSchoolDetailsTaskListener mCallback, int boardId) {
		super();
		this.mContext = mContext;
		this.mCallback = mCallback;
		this.boardId = boardId;
		this.progress= true;
	}
	public GetSchoolDetailsTask(Context mContext, GetSchoolDetailsTaskListener mCallback, int boardId,boolean progress) {
		super();
		this.mContext = mContext;
		this.mCallback = mCallback;
		this.boardId = boardId;
		this.progress= progress;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		JSONObject jsonSchoolDetails = new RequestJsonCreator(mContext).createSchoolDetailsJson(boardId);
		InputStream inputStream = WebServiceHandler.getSchoolDetails(mContext, jsonSchoolDetails);
		
		if(inputStream != null) {
			String strResJson = StringUtils.convertStreamToString(inputStream);
			try{
			    JSONObject rootJs = new JSONObject(strResJson);
			    // A missing stream, a non-success response or a parse error leaves any string
			    // already cached for this board in place.
			    if(WebServiceUtils.isSuccess(rootJs)) {
			    	JSONArray dataArr = rootJs.getJSONArray("data");
			    	StorageManager.getInstance(mContext).setSchoolDetailsJsonArrStr(boardId, dataArr.toString());
			    }
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void param) {
		super.onPostExecute(param);
		// Runs even when nothing was cached, so the listener cannot tell success from failure by
		// this call alone.
		if(null != mCallback) {
			mCallback.onSchoolDetailTaskComplete();
		}
	}
	
	private void showProgress(String msg, boolean b){
		if( pdDialog == null ){
			pdDialog = new ProgressDialog(mContext);
		}
		pdDialog.setCancelable(b);
		pdDialog.setMessage(msg);
		pdDialog.show();
	}
	
	private void hideProgress(){
		if(pdDialog != null){
			pdDialog.dismiss();
		}
	}
}
