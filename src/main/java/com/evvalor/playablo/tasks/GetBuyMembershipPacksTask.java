/*
 * Sends a membership-pack purchase request on a background thread and hands the parsed result to a
 * listener on the main thread. The constructor only stores the order details. doInBackground
 * builds the request JSON from them, posts it and, if WebServiceUtils.isSuccess or the local
 * isSuccess accepts the response, parses its "data" object into dataBuyMembershipPacks.
 * onPostExecute passes that field to the listener, so the listener receives null when there is no
 * stream, when neither check passes, or when parsing fails.
 */
package com.evvalor.playablo.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.evvalor.playablo.data.BuyMembershipPacksData;
import com.evvalor.playablo.views.CustomDialog;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBuyMembershipPacksTask extends AsyncTask<Void, Void, Void> {

	private Context mContext;
	private GetBuyMembershipPacksTaskListener mCallBack;
	/**
	 * Implemented by the caller; buyData is null on every failure path of the task.
	 */
	public interface GetBuyMembershipPacksTaskListener {
		public void onBuyMembershipPacksTaskComplete(BuyMembershipPacksData buyData);
	}

	private String userId, session_token, coupon_code, productCode;
	private int pack_id, child_count, discountPackId;
	private float total_amount, discount_amount, transaction_amount, taxPrice;
	private JSONArray jsonArr;
	private JSONObject request_to_razorpay;
	private BuyMembershipPacksData dataBuyMembershipPacks;
	CustomDialog invalidCouponDialog = null;
	
	public GetBuyMembershipPacksTask(Context mContext, String userId,String session_token, String coupon_code,
			int pack_id, float total_amount, float discount_amount,float transaction_amount, int child_count, JSONArray jsonArr, JSONObject request_to_razorpay, GetBuyMembershipPacksTaskListener mCallback, int dPackId, String productCode, float taxPrice) {
		this.mContext = mContext;		
		this.userId = userId;
		this.session_token = session_token;
		this.coupon_code = coupon_code;
		this.pack_id = pack_id;
		this.total_amount = total_amount;
		this.discount_amount = discount_amount;
		this.transaction_amount = transaction_amount;
		this.child_count = child_count;
		this.jsonArr = jsonArr;
		this.mCallBack = mCallback;
		this.discountPackId = dPackId;
		this.productCode = productCode;
		this.request_to_razorpay = request_to_razorpay;
		this.taxPrice = taxPrice;
	}

	
    @Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		// Every constructor value goes into the request unchanged; nothing is validated here.
		JSONObject jsonBuy = new RequestJsonCreator(mContext).createBuyMembershipPackJson(userId,session_token,coupon_code,pack_id,total_amount,discount_amount,transaction_amount,child_count,jsonArr, request_to_razorpay, discountPackId, productCode, taxPrice);
		InputStream inputStream = WebServiceHandler.getBuyMembershipPack(mContext, jsonBuy);
		// A null stream skips parsing entirely, leaving dataBuyMembershipPacks null for the
		// callback.
		if(inputStream != null){
			String jsonString = StringUtils.convertStreamToString(inputStream);
			 try{
			        JSONObject rootJs = new JSONObject(jsonString);
			    	// Either check is enough; the local one accepts a root such as
			    	// {"status":200,"data":{...}}.
			    	if(WebServiceUtils.isSuccess(rootJs) || isSuccess(rootJs)) {
			    		JSONObject json = rootJs.getJSONObject("data");
			    		dataBuyMembershipPacks = parseBuyMempershipPacksResponse(json);
			    	}
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		}
		return null;
	}
	
	/**
	 * Amounts are read with getInt, so org.json turns a fractional value such as 499.5 into 499.
	 */
	private BuyMembershipPacksData parseBuyMempershipPacksResponse(JSONObject json){
		BuyMembershipPacksData buyData = null;
		try{						
			// If any of these required keys is missing or unreadable, the whole result stays null;
			// the two id lists, by contrast, fall back to empty lists inside their helpers.
			buyData = new BuyMembershipPacksData(json.getString("coupon_code"), json.getInt("pack_id"), json.getInt("total_amount"), 
					json.getInt("discount_amount"), json.getInt("transaction_amount"), json.getInt("child_count"), getChildIds(json), 
											json.getString("status"), getOrderIds(json), json.getString("message"));			
		}catch(Exception e){
			e.printStackTrace();
		}
		return buyData;
	}
	
	/**
	 * Returns an empty list when "child_ids" is absent or not an array; if one element cannot be
	 * read as an int, the ids read before it are kept.
	 */
	private ArrayList<Integer> getChildIds(JSONObject json){
		ArrayList<Integer> childIdList = new ArrayList<Integer>();
		try {
			JSONArray childIdJsonArr = json.getJSONArray("child_ids");
			for (int i = 0; i < childIdJsonArr.length(); i++) {
				childIdList.add(childIdJsonArr.getInt(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return childIdList;
	}
	
	/**
	 * Same rules as getChildIds, applied to the "order_ids" array.
	 */
	private ArrayList<Integer> getOrderIds(JSONObject json){
		ArrayList<Integer> orderIdList = new ArrayList<Integer>();
		try {
			JSONArray orderIdJsonArr = json.getJSONArray("order_ids");
			for (int i = 0; i < orderIdJsonArr.length(); i++) {
				orderIdList.add(orderIdJsonArr.getInt(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orderIdList;
	}
	
	@Override
	protected void onPostExecute(Void param) {
		super.onPostExecute(param);
				
		try{			
		    // A null listener is skipped, and an exception thrown by the listener is caught and
		    // printed so it does not escape onPostExecute.
		    if(null != mCallBack){
		    	mCallBack.onBuyMembershipPacksTaskComplete(dataBuyMembershipPacks);
		    }
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only for a non-null root whose "status" reads as the int 200; org.json also
	 * coerces the string "200" to that value.
	 */
	private boolean isSuccess(JSONObject root) {
		if (root != null) {
			try {
				if (root.has("status")) {
					return (root.getInt("status") == 200);
				}
				return false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// a status that cannot be read as a number does not count as success
			return false;
		}
		return false;
	}
}
