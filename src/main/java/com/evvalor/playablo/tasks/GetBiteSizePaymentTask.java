/*
 * Fetches the price table for one membership pack, identified by an id and an id type, and returns
 * it to a listener. doInBackground takes the first element of "data.GetBiteSizePaymentData" and
 * builds BiteSizeMembershipDetails from its plain prices, prices with tax and tax amounts.
 * onPostExecute forwards the result, or null on any failure, to mCallback. Unlike the other tasks
 * here, it accepts a reply only when WebServiceUtils.isSuccess passes. It also returns its result
 * as the AsyncTask value rather than through a field.
 */
package com.evvalor.playablo.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.evvalor.playablo.data.BiteSizeMembershipDetails;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBiteSizePaymentTask extends AsyncTask<Void, BiteSizeMembershipDetails, BiteSizeMembershipDetails> {
    private Context mContext;
    private int id;
    private String idType;
    private GetBiteSizePaymentTaskListener mCallback;
    /**
     * mCallback must be non-null, since onPostExecute calls it without a check.
     */
    public GetBiteSizePaymentTask(Context mContext, int id, String idType, GetBiteSizePaymentTaskListener mCallback){
        this.mContext=mContext;
        this.id=id;
        this.idType=idType;
        this.mCallback=mCallback;
    }

    @Override
    protected BiteSizeMembershipDetails doInBackground(Void... params) {
        RequestJsonCreator requestJsonCreator = new RequestJsonCreator(mContext);
        JSONObject bitesize_DataOrderStatusUpdateInputStream = requestJsonCreator.createBiteSizeMembershipPacksJSON(id,idType);
        InputStream bitesize_DataOrderStatusUpdateInputStream_Str = WebServiceHandler.getBiteSizeMembershipDetails(mContext, bitesize_DataOrderStatusUpdateInputStream);
        if (bitesize_DataOrderStatusUpdateInputStream_Str != null) {
            String getBiteSizeMembershipDetailsInputStream_Str = StringUtils.convertStreamToString(bitesize_DataOrderStatusUpdateInputStream_Str);
            try {
                    JSONObject jso = new JSONObject(getBiteSizeMembershipDetailsInputStream_Str);

                    if (WebServiceUtils.isSuccess(jso)) {
                        JSONObject jsonObject = jso.getJSONObject("data");
                        JSONArray jsonArray = jsonObject.getJSONArray("GetBiteSizePaymentData");
                        // Only index 0 is read, so extra elements are ignored. An empty array
                        // throws, the catch swallows it, and the task yields null.
                        JSONObject jso_inner = jsonArray.getJSONObject(0);
                        // The plain and with-tax prices are narrowed straight from double to
                        // float. Only the tax amounts below are rounded to two decimals.
                        float M1Price= (float) jso_inner.getDouble("M1Price");
                        float M3Price= (float) jso_inner.getDouble("M3Price");
                        float M6Price= (float) jso_inner.getDouble("M6Price");
                        float M12Price= (float) jso_inner.getDouble("M12Price");
                        int packId= jso_inner.getInt("id");
                        String packName=jso_inner.getString("paymentName");
                        float M1PriceWithTax = (float) jso_inner.getDouble("M1PriceWithTax");
                        float M3PriceWithTax = (float) jso_inner.getDouble("M3PriceWithTax");
                        float M6PriceWithTax = (float) jso_inner.getDouble("M6PriceWithTax");
                        float M12PriceWithTax = (float) jso_inner.getDouble("M12PriceWithTax");
                        // Two-decimal rounding: 7.128 scaled by 100.0 is about 712.8, Math.round
                        // gives 713, and dividing by 100.0F gives 7.13.
                        float M1TaxPrice = Math.round(BigDecimal.valueOf(jso_inner.getDouble("M1TaxPrice")).floatValue()*100.0)/100.0F;
                        float M3TaxPrice = Math.round(BigDecimal.valueOf(jso_inner.getDouble("M3TaxPrice")).floatValue()*100.0)/100.0F;
                        float M6TaxPrice = Math.round(BigDecimal.valueOf(jso_inner.getDouble("M6TaxPrice")).floatValue()*100.0)/100.0F;
                        float M12TaxPrice = Math.round(BigDecimal.valueOf(jso_inner.getDouble("M12TaxPrice")).floatValue()*100.0)/100.0F;


                        BiteSizeMembershipDetails membershipDetails=new BiteSizeMembershipDetails(M1Price,M3Price,M6Price,M12Price, packId,packName, M1PriceWithTax, M3PriceWithTax, M6PriceWithTax, M12PriceWithTax, M1TaxPrice, M3TaxPrice, M6TaxPrice, M12TaxPrice);


                        return membershipDetails;

                    }


            } catch (Exception e) {
            }

        }
        // Reached when there is no stream, when the success check fails, or when any parse step
        // throws, because the catch above swallows the exception silently.
        return null;
    }

    @Override
    protected void onPostExecute(BiteSizeMembershipDetails biteSizeMembershipDetails) {
        super.onPostExecute(biteSizeMembershipDetails);
        // Runs on the main thread. The listener must handle a null result.
        mCallback.onMembershipDetailsTaskComplete(biteSizeMembershipDetails);
    }
    public interface GetBiteSizePaymentTaskListener {
        void onMembershipDetailsTaskComplete(BiteSizeMembershipDetails result);
    }
}
