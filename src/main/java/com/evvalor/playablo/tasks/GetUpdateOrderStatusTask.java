/*
 * Sends an order-status update for a purchase to the server on a background thread and gives one
 * message string to a listener on the UI thread. The constructor captures the order fields.
 * doInBackground builds the request with RequestJsonCreator, posts it through WebServiceHandler
 * and turns the reply into the success field. onPostExecute then hands that field to the listener,
 * so listeners must accept null when no message was chosen.
 */
package com.evvalor.playablo.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUpdateOrderStatusTask extends
        AsyncTask<Void, Void, Void> {

    private Context mContext;

    private String userId, session_token;
    private String couponCode;
    private String transaction_id;
    private int pack_id, child_count;
    private float total_amount, discount_amount, transaction_amount, taxPrice;
    private JSONArray child_ids, order_id;

    private GetUpdateOrderStatusTaskListener mCallBack;

    /**
     * Message for the listener. doInBackground writes it and onPostExecute reads it, and AsyncTask
     * runs these in that order. It stays null if the stream is null, the body is not JSON, neither
     * success check passes, or reading "data" or "StatusCode" throws.
     */
    private String success;
    private String mId;

    /**
     * The constructor only stores its arguments; nothing is sent until execute is called. The
     * callback comes before taxPrice here, while the request builder takes mId followed by
     * taxPrice.
     */
    public GetUpdateOrderStatusTask(Context context, String userId, String session_token, int pack_id, float total_amount, String couponCode, float discount_amount,
                                    float transaction_amount, int child_count, JSONArray child_ids, JSONArray order_id,
                                    String transaction_id, String mId, GetUpdateOrderStatusTaskListener callBack, float taxPrice) {
        this.mContext = context;
        this.userId = userId;
        this.session_token = session_token;
        this.pack_id = pack_id;
        this.total_amount = total_amount;
        this.couponCode = couponCode;
        this.discount_amount = discount_amount;
        this.transaction_amount = transaction_amount;
        this.child_count = child_count;
        this.child_ids = child_ids;
        this.order_id = order_id;
        this.transaction_id = transaction_id;
        this.mId = mId;
        this.mCallBack = callBack;
        this.taxPrice = taxPrice;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        JSONObject request = new RequestJsonCreator(mContext)
                .createUpdateOrderStatusJson(userId, session_token, pack_id, total_amount, couponCode, discount_amount,
                        transaction_amount, child_count, child_ids, order_id, transaction_id,mId,taxPrice);

        InputStream is = WebServiceHandler.getUpdateOrderStatus(mContext,
                request);
        if (is != null) {
            String data = StringUtils.convertStreamToString(is);
            JSONObject jObj;
            try {
                jObj = new JSONObject(data);
                // The reply is accepted if either the shared WebServiceUtils check or this class's
                // own status check passes.
                if (WebServiceUtils.isSuccess(jObj) || isSuccess(jObj)) {
                    JSONObject jsonObject = jObj.getJSONObject("data");
                    // Codes 200 and 500 both pass the server's own message through, so a server
                    // failure text reaches the listener unchanged. Any other code, such as 404,
                    // gets the fixed retry message.
                    if(jsonObject.getInt("StatusCode")==200){
                        success = jsonObject.getString("message");
                    }else if(jsonObject.getInt("StatusCode")==500){
                        success = jsonObject.getString("message");
                    }else {
                        success = "Unfortunately transaction did not go through. Please try again.";
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if(mCallBack!=null){
            mCallBack.onUpdateOrderStatusTaskComplete(success);
        }

    }

    /**
     * Returns the "ChildDetails" array of the given object, or null when the key is missing or not
     * an array, because the exception is caught here.
     */
    private JSONArray parseUpdateOrderStatusResponse(JSONObject jObj) {
        JSONArray arrUpdateOrderStatus = null;
        try {
            arrUpdateOrderStatus = jObj.getJSONArray("ChildDetails");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrUpdateOrderStatus;
    }

    /**
     * Returns false for null input, a missing "status" key, or a status other than 200, such as
     * 201. A status of 200 gives true.
     */
    private boolean isSuccess(JSONObject jObj) {
        boolean isSuccess = false;
        if (jObj != null) {
            try {
                if (!jObj.has("status") || jObj.getInt("status") != 200) {
                    return isSuccess;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            isSuccess = true;
        }
        return isSuccess;
    }

    public interface GetUpdateOrderStatusTaskListener {
        void onUpdateOrderStatusTaskComplete(String resultStatus);
    }

}
