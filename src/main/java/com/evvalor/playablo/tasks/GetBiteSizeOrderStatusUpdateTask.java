/*
 * Reports a bite-size order outcome to an order-status web service. The report carries amounts,
 * status, transaction and order ids, duration and tax. On success, doInBackground calls
 * ActivityLoginParent.DoDummySignIn from the worker thread. onPostExecute then passes the jsonArr
 * field to the listener whatever the outcome. No code in this class assigns that field, so the
 * callback signals only that the task finished, not whether the update succeeded.
 */
package com.evvalor.playablo.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.evvalor.playablo.activities.ActivityLoginParent;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBiteSizeOrderStatusUpdateTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    private float total_amount;
    private float discount_amount;
    private float transaction_amount;
    private String childId;
    private String status;
    int subjectId;
    int topicId;
    int skillId;
    private String session_token;
    GetBiteSizeOrderStatusUpdateTaskListener mCallBack;
    private JSONArray jsonArr;
    String transaction_id;
    String order_id;
    int durationDays;
    String userId;
    float taxPrice;

    public GetBiteSizeOrderStatusUpdateTask(Context context, String childId, float total_amount, float discount_amount,
                                            float transaction_amount, String status, int subjectId, int topicId, int skillId
            , String session_token, GetBiteSizeOrderStatusUpdateTaskListener callback, String transaction_id,String order_id,
                                            int durationDays, String userId, float taxPrice) {

        this.mContext = context;
        this.childId = childId;
        this.total_amount = total_amount;
        this.discount_amount = discount_amount;
        this.transaction_amount = transaction_amount;
        this.status = status;
        this.subjectId = subjectId;
        this.topicId = topicId;
        this.skillId = skillId;
        this.session_token = session_token;
        this.mCallBack = callback;
        this.transaction_id = transaction_id;
        this.order_id = order_id;
        this.durationDays = durationDays;
        this.userId = userId;
        this.taxPrice = taxPrice;
    }

    @Override
    protected Void doInBackground(Void... params) {
        RequestJsonCreator requestJsonCreator = new RequestJsonCreator(mContext);
        // Argument order must match createBiteSizeOrderStatusJson: childId first, then
        // session_token after the three ids. Java checks only types, and neighbouring floats and
        // ints can be swapped without a compile error.
        JSONObject bitesize_DataOrderStatusUpdate_json = requestJsonCreator.createBiteSizeOrderStatusJson(childId,total_amount, discount_amount,
                transaction_amount, status, subjectId, topicId, skillId, session_token,transaction_id,order_id,durationDays, userId, taxPrice);
        InputStream bitesize_OrderStatusUpdateInputStream = WebServiceHandler.getBiteSizeUpdateOrderStatus(mContext, bitesize_DataOrderStatusUpdate_json);
        if (bitesize_OrderStatusUpdateInputStream != null) {
            String bitesize_OrderStatusUpdateInputStream_Str = StringUtils.convertStreamToString(bitesize_OrderStatusUpdateInputStream);
            try {
                JSONObject updateOrderStatusJsonObject = new JSONObject(bitesize_OrderStatusUpdateInputStream_Str);
                // Passing either check triggers the sign-in. Otherwise the reply is ignored.
                if (WebServiceUtils.isSuccess(updateOrderStatusJsonObject)||isSuccess(updateOrderStatusJsonObject)) {
                    // Called on the worker thread inside the try, so an exception it throws is
                    // logged and the task still reaches onPostExecute.
                    ActivityLoginParent.DoDummySignIn(mContext);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Fires after every run, whether or not the request succeeded.
        if(mCallBack!=null){
            mCallBack.onBiteSizeOrderStatusUpdateTaskListenerComplete(jsonArr);
        }
    }

    public interface GetBiteSizeOrderStatusUpdateTaskListener {
        void onBiteSizeOrderStatusUpdateTaskListenerComplete(JSONArray result);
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


}
