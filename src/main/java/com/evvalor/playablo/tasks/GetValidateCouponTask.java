/*
 * Asks the server to validate a coupon code for a pack, amount and set of children, and gives a
 * parsed ValidateCouponCodeData, or null, to a listener on the UI thread. doInBackground builds
 * and posts the request and parses the reply's "data" object into dataValidateCoupon only when a
 * success check passes. onPostExecute passes that field on. The local check also rejects a zero
 * total amount, but a reply still parses if the shared WebServiceUtils check accepts it.
 */
package com.evvalor.playablo.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.evvalor.playablo.data.ValidateCouponCodeData;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetValidateCouponTask extends
        AsyncTask<Void, Void, Void> {

    private Context mContext;

    private String userId, session_token;
    private String coupon_code;
    private int pack_id, child_count;
    private float total_amount;
    private JSONArray jsonArr;
    private String productCode;
    private String childId;

    /**
     * Result for the listener. It is null unless a success check passes and every field parses.
     */
    private ValidateCouponCodeData dataValidateCoupon;
    private GetValidateCouponTaskListener mCallBack;

    public GetValidateCouponTask(Context context, String userId, String session_token, String coupon_code, int pack_id,
                                 float total_amount, int child_count, JSONArray jsonArr,
                                 GetValidateCouponTaskListener callBack,String productCode, String childId) {
        this.mContext = context;
        this.userId = userId;
        this.session_token = session_token;
        this.coupon_code = coupon_code;
        this.pack_id = pack_id;
        this.total_amount = total_amount;
        this.child_count = child_count;
        this.jsonArr = jsonArr;
        this.mCallBack = callBack;
        this.productCode = productCode;
        this.childId = childId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        JSONObject request = new RequestJsonCreator(mContext)
                .createValidateCouponCodeJson(userId, session_token, coupon_code, pack_id, total_amount,
                        child_count, jsonArr, productCode, childId);

        InputStream is = WebServiceHandler.getValidateCouponCode(mContext,
                request);
        if (is != null) {
            String data = StringUtils.convertStreamToString(is);
            JSONObject jObj;
            try {
                jObj = new JSONObject(data);
                // Because of the short-circuit OR, the local check runs only when the shared one
                // fails.
                if (WebServiceUtils.isSuccess(jObj) || isSuccess(jObj)) {
                    dataValidateCoupon = parseValidateCouponCodeResponse(jObj.getJSONObject("data"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private boolean isSuccess(JSONObject jObj) {
        boolean isSuccess = false;
        if (jObj != null) {
            try {
                // A missing "status", or any status other than 200, rejects the reply before
                // "data" is read.
                if (!jObj.has("status") || jObj.getInt("status") != 200) {
                    return isSuccess;
                }
                JSONObject dataObj = jObj.getJSONObject("data");
                // The double goes through BigDecimal.valueOf and then floatValue, which narrows it
                // to float. An exact zero total rejects the reply.
                float totalAmount = BigDecimal.valueOf(dataObj.getDouble("total_amount")).floatValue();
                if (totalAmount == 0) {
                    return isSuccess;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Builds the coupon result from the "data" object. A missing or mistyped key, including
     * "sku_discount_pack" and "discount_pack_id" which are read first, throws and is caught, so
     * the method returns null rather than a partial object.
     */
    private ValidateCouponCodeData parseValidateCouponCodeResponse(
            JSONObject jObj) {
        ValidateCouponCodeData validateCouponCode = null;
        try {
            String mSkuProductDiscount = jObj.getString("sku_discount_pack");
            int mDiscountPackId = jObj.getInt("discount_pack_id");
            // Each amount is rounded to two decimals: it is scaled by 100, rounded to the nearest
            // long, then divided by 100.0f. For example, 19.999 becomes 1999.9, rounds to 2000 and
            // returns 20.0. The arguments are, in order: validity, code, pack id, total, child
            // count, discount, amount to pay, SKU discount pack, discount pack id, amount with tax
            // and tax.
            validateCouponCode = new ValidateCouponCodeData(
                    jObj.getString("is_valid"),
                    jObj.getString("coupon_code"), jObj.getInt("pack_id"),
                    Math.round(BigDecimal
                            .valueOf(jObj.getDouble("total_amount")).floatValue() * 100.0) / 100.0f,
                    jObj.getInt("child_count"),
                    Math.round(BigDecimal
                            .valueOf(jObj.getDouble("discount_amount"))
                                    .floatValue() * 100.0) / 100.0f,
                    Math.round(BigDecimal
                            .valueOf(jObj.getDouble("amount_tobe_paid"))
                            .floatValue() * 100.0) / 100.0f,
                            mSkuProductDiscount,mDiscountPackId,Math.round(BigDecimal
                            .valueOf(jObj.getDouble("amount_tobe_paidWithTax"))
                            .floatValue() * 100.0) / 100.0f,Math.round(BigDecimal
                            .valueOf(jObj.getDouble("tax_price"))
                            .floatValue() * 100.0) / 100.0f);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return validateCouponCode;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if(mCallBack!=null){
            mCallBack.onValidateCouponTaskComplete(dataValidateCoupon);
        }

    }

    /**
     * Receives the parsed result on the UI thread, or null when validation or parsing failed.
     */
    public interface GetValidateCouponTaskListener {
        void onValidateCouponTaskComplete(ValidateCouponCodeData resultStatus);
    }

}
