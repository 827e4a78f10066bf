/*
 * Fetches a user's membership packs in the background, with up to ten attempts, and delivers them
 * to a listener as two collections. parseMembershipData builds each pack and records it in
 * mapAllDetails under a key made from its child count and duration. parseMembershipDetailsResponse
 * adds only single-child packs to the list. onPostExecute passes both the list and the map to the
 * listener.
 */
package com.evvalor.playablo.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.evvalor.playablo.data.MembershipDetailsData;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMembershipPacksTask extends AsyncTask<Void, Void, Void> {

	private Context mContext;
	private GetMembershipDetailsTaskListener mCallback;

	public interface GetMembershipDetailsTaskListener {
		public void onMembershipDetailsTaskComplete(ArrayList<MembershipDetailsData> arrMembershipDtls,
													HashMap<String, MembershipDetailsData> mapAllDetails);
	}

	private String userId;
	private ArrayList<MembershipDetailsData> arrMembershipDtls = new ArrayList<MembershipDetailsData>();
	private HashMap<String, MembershipDetailsData> mapAllDetails=new HashMap<String, MembershipDetailsData>();

	public GetMembershipPacksTask(Context mContext, String userId, GetMembershipDetailsTaskListener mCallback) {
		this.mContext = mContext;
		this.userId = userId;
		this.mCallback = mCallback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		JSONObject jsonMembershipPacks = new RequestJsonCreator(mContext).createMembershipPacksJson(userId);
		int retries=10;
		boolean isDone= false;
		// retries-- checks 10 down to 1 before decrementing, so there are at most ten requests;
		// the loop stops as soon as isDone is set.
		while(retries-- >0 && !isDone ) {
			InputStream inputStream = WebServiceHandler.getMembershipDetails(mContext, jsonMembershipPacks);
			if (inputStream != null) {
				String strResponseJson = StringUtils.convertStreamToString(inputStream);
				try {
					JSONObject rootJs = new JSONObject(strResponseJson);
					if (WebServiceUtils.isSuccess(rootJs)) {
						JSONObject data = rootJs.getJSONObject("data");
						// If parsing fails this assigns null and still ends the loop, so the
						// listener then receives a null list.
						arrMembershipDtls = parseMembershipDetailsResponse(data);
						isDone=true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void param) {
		super.onPostExecute(param);
		if(null != mCallback) {
			mCallback.onMembershipDetailsTaskComplete(arrMembershipDtls, mapAllDetails);
		}
	}

	private ArrayList<MembershipDetailsData> parseMembershipDetailsResponse(JSONObject data) {
		ArrayList<MembershipDetailsData> arr_MembershipData = new ArrayList<MembershipDetailsData>();
		try {
			JSONArray packArr = data.getJSONArray("packs");
			for (int i = 0; i < packArr.length(); i++) {
				JSONObject json = packArr.getJSONObject(i);
				MembershipDetailsData md1 = parseMembershipData(json);
				// Only packs for exactly one child enter the list, though every parsed pack was
				// already put into mapAllDetails.
				if(md1.getChildCount() == 1)
				arr_MembershipData.add(md1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return arr_MembershipData;
	}

	private MembershipDetailsData parseMembershipData(JSONObject json) throws JSONException {
		String skukey = json.getString("sku");
		int child_count = json.getInt("child_count");
		int duration = json.getInt("duration_in_days");
		// The tax is rounded to two decimals: 18.456 becomes 1845.6, then 1846, then 18.46f.
		float tax_price = BigDecimal.valueOf(json.getDouble("tax_price")).floatValue();

		// AmountWithTax is rounded to the nearest int, so 589.5 becomes 590.
		MembershipDetailsData md =	new MembershipDetailsData(json.getInt("pack_id"), json.getString("title"), json.getString("description"),
				(float)json.getDouble("amount"), duration, skukey,
				child_count, (int)Math.round(json.getDouble("AmountWithTax")),
				Math.round(tax_price * 100.) / 100.f);

		String productKey = getProductKey(child_count, duration);
		// A later pack with the same child count and duration replaces the earlier one in the map,
		// and packs parsed before a failure remain in it.
		mapAllDetails.put(productKey, md);

		return md;
	}

	/**
	 * The key is the child count padded to four digits followed by the duration padded to four
	 * digits: 1 child and 30 days give "0001" + "0030" = "00010030".
	 */
	public static String getProductKey(int child_count, int duration) {
		String payKey = prependZero(child_count) + prependZero(duration);
		return payKey;
	}

	private static String prependZero(int num) {
		// Prepends four zeros and then drops as many characters as the number has digits: 30 gives
		// "000030".substring(2) = "0030", while 12345 gives "2345", keeping only the last four
		// digits.
		return ("0000" + num).substring(("" + num).length());
	}
}
