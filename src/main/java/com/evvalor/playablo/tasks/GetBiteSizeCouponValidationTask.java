/*
 * Sends a coupon code for a bite-size purchase to a validation web service and hands the parsed
 * result to a listener on the main thread. doInBackground builds the request from the constructor
 * fields plus the parent id held in StorageManager. It accepts the reply if either
 * WebServiceUtils.isSuccess or the local status-200 check passes, then parses "data" into
 * dataValidateCoupon. onPostExecute delivers that field to a non-null listener. The field is null
 * when there was no stream, both checks failed, or parsing threw.
 */
package com.evvalor.playablo.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.evvalor.playablo.data.ValidateCouponCodeData;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBiteSizeCouponValidationTask extends AsyncTask<Void, Void, Void> {

	private String session_token;
    private Context mContext;
	private ValidateCouponCodeData dataValidateCoupon;
    private int child_count;
    private int skillId;
    private int subjectId;
    private int topicId;
    private String coupon_code;
    private int pack_id;
    private String productCode;
    private float total_amount;
    private GetValidateCouponTaskListener mCallBack;
	private String userId;
    private JSONArray jsonArr;

	public GetBiteSizeCouponValidationTask(Context context, String userId,String session_token, String coupon_code,
			int pack_id, float total_amount, int child_count,JSONArray jsonArr, GetValidateCouponTaskListener callback
			, String productCode, int subjectId, int topicId, int skillId) {

		this.mContext = context;
		this.userId = userId;
		this.session_token = session_token;
		this.coupon_code = coupon_code;
		this.pack_id = pack_id;
		this.total_amount = total_amount;
		this.child_count = child_count; 
		this.jsonArr = jsonArr;
		this.mCallBack = callback;
		this.productCode = productCode;
		this.subjectId = subjectId;
		this.skillId = skillId;
		this.topicId = topicId;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	 
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The parent id sent is read from StorageManager when the task runs, not taken from the
		// constructor.
		String parentId = StorageManager.getInstance(mContext).getCurrentParentId();
		RequestJsonCreator requestJsonCreator = new RequestJsonCreator(mContext);

		JSONObject validateCoupon_json = requestJsonCreator.createBiteSizeValidateCouponCodeJson(
				parentId, session_token,
				  coupon_code,  pack_id,  total_amount,
				 child_count, jsonArr,productCode, subjectId, topicId,skillId);
		InputStream getValidateCoupon_stream = WebServiceHandler.getBiteSizeValidateCouponCode(mContext,	validateCoupon_json);
		
		if (getValidateCoupon_stream != null) {
			String str_response_ValidateCoupon = StringUtils
					.convertStreamToString(getValidateCoupon_stream);
			try {

				JSONObject jsonObject = new JSONObject(str_response_ValidateCoupon);
					// Passing either check is enough. When both fail, dataValidateCoupon stays
					// null.
					if (WebServiceUtils.isSuccess(jsonObject) || isSuccess(jsonObject)) {
						JSONObject json_object_data = jsonObject.getJSONObject("data");
						dataValidateCoupon = parseValidateCouponCodeResponse(json_object_data);
					}
				}
			 catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	// A status field that cannot be read as an int is treated as failure
	private boolean isSuccess(JSONObject jsonObject) {
		// Returns true only for a non-null object whose "status" reads as the int 200. A missing
		// key also gives false.
		if (jsonObject != null) {
			try {
				if (!jsonObject.has("status")
						|| jsonObject.getInt("status")!=200) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	    return false;
	}

	/**
	 * Every field is required: a missing or mistyped one throws inside the try, so the result is
	 * null rather than partly filled.
	 */
	private ValidateCouponCodeData parseValidateCouponCodeResponse(JSONObject json_object_data) {
		
		try{
            
            String is_valid = json_object_data.getString("is_valid");
            String coupon_code = json_object_data.getString("coupon_code");
            int pack_id = json_object_data.getInt("pack_id");
            // Each money value is rounded to two decimals. For example, 149.456 scaled by 100.0 is
            // about 14945.6, Math.round gives 14946, and dividing by 100.0F gives 149.46.
            float total_amount_toBeDeducted = Math.round(BigDecimal.valueOf(json_object_data.getDouble("total_amount")).floatValue()*100.0)/100.0F;
            
            int child_count = json_object_data.getInt("child_count");
            float discount_amount = Math.round(BigDecimal.valueOf(json_object_data.getDouble("discount_amount")).floatValue()*100.0)/100.0F;
            
            float amount_tobe_paid = Math.round(BigDecimal.valueOf(json_object_data.getDouble("amount_tobe_paid")).floatValue()*100.0)/100.0F;
            String skuDiscountPack = json_object_data.getString("sku_discount_pack");
            int discountPackId = json_object_data.getInt("discount_pack_id");
            float amount_tobe_paidWithTax = Math.round(BigDecimal.valueOf(json_object_data.getDouble("amount_tobe_paidWithTax")).floatValue()*100.0)/100.0F;
            float taxPrice = Math.round(BigDecimal.valueOf(json_object_data.getDouble("tax_price")).floatValue()*100.0)/100.0F;
                    
            return new ValidateCouponCodeData(is_valid,coupon_code,pack_id,total_amount_toBeDeducted, child_count,discount_amount, amount_tobe_paid, skuDiscountPack,discountPackId, amount_tobe_paidWithTax, taxPrice);
        }
		
         catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the main thread. A null result tells the listener that validation produced no
		// data.
		if(mCallBack!=null){
			mCallBack.onValidateCouponTaskComplete(dataValidateCoupon);
		}
	}
	/**
	 * The caller implements this to receive the parsed validation, or null.
	 */
	public interface GetValidateCouponTaskListener {
		void onValidateCouponTaskComplete(ValidateCouponCodeData result);
	}

}
