/*
 * Submits a bite-size membership pack purchase to a web service and returns the parsed order to a
 * listener. The request carries the coupon, amounts, discount pack, tax and subject/topic/skill
 * ids. doInBackground passes every constructor value to RequestJsonCreator and accepts the reply
 * if either the shared or the local status check passes. It then parses "data" into
 * dataBuyMembershipPacks, which onPostExecute hands to the callback on the main thread. That field
 * is null when the stream is missing, both checks fail, or a required field cannot be read.
 */
package com.evvalor.playablo.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.evvalor.playablo.data.BuyBiteSizeMembershipPacksData;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBiteSizeMembershipPacksTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    private String coupon_code;
    private int pack_id;
    private float total_amount;
    private float discount_amount;
    private float transaction_amount;
    private int child_count;
    private GetBuyMembershipPacksTaskListener mCallBack;
    private BuyBiteSizeMembershipPacksData dataBuyMembershipPacks;
    private String userId;
    private String session_token;
    private String childId;
    private int discountPackId;
    private String productCode;
    int subjectId;
    int topicId;
    int skillId;
    float taxPrice;

    public GetBiteSizeMembershipPacksTask(Context context, String userId, String session_token, String coupon_code, int pack_id, float total_amount, float discount_amount,
                                          float transaction_amount , int child_count, String child_id, GetBuyMembershipPacksTaskListener callback, int discountPackId
            , String productCode, int subjectId, int topicId, int skillId, float taxPrice) {

        this.mContext = context;
        this.userId = userId;
        this.session_token = session_token;
        this.coupon_code = coupon_code;
        this.pack_id = pack_id;
        this.total_amount = total_amount;
        this.discount_amount = discount_amount;
        this.transaction_amount = transaction_amount;
        this.child_count = child_count;
        this.childId = child_id;
        this.mCallBack = callback;
        this.discountPackId = discountPackId;
        this.productCode = productCode;
        this.subjectId = subjectId;
        this.skillId = skillId;
        this.topicId = topicId;
        this.taxPrice = taxPrice;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Void doInBackground(Void... params) {
        RequestJsonCreator requestJsonCreator = new RequestJsonCreator(mContext);

        // Arguments are positional and several neighbours share float or int types. Reordering
        // them still compiles but sends values under the wrong keys.
        JSONObject buyMembershipPacks_json = requestJsonCreator.createBiteSizeMembershipPackJson(userId,
                session_token, coupon_code,  pack_id,  total_amount,  discount_amount,
                transaction_amount, child_count, childId, discountPackId, productCode, subjectId, topicId,skillId, taxPrice);
        InputStream getBuyMembershipPacks_stream = WebServiceHandler.getBuyBiteSizeMembershipPack(mContext, buyMembershipPacks_json);

        if (getBuyMembershipPacks_stream != null) {
            String str_response_BuyMembershipPacks = StringUtils
                    .convertStreamToString(getBuyMembershipPacks_stream);
            try {

                JSONObject jsonObject = new JSONObject(str_response_BuyMembershipPacks);
                // Passing either check is enough. When both fail, the result stays null.
                if (WebServiceUtils.isSuccess(jsonObject) || isSuccess(jsonObject)) {
                    JSONObject json_object_data = jsonObject.getJSONObject("data");
                    dataBuyMembershipPacks = parseBuyMempershipPacksResponse(json_object_data);

                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Any missing required field throws inside the try, and the whole result becomes null. The
     * "status" read here is a string inside "data", separate from the numeric top-level status
     * that isSuccess checks.
     */
    private BuyBiteSizeMembershipPacksData parseBuyMempershipPacksResponse(JSONObject json_object_data) {

        try{

            String coupon_code = json_object_data.getString("coupon_code");
            int pack_id = json_object_data.getInt("pack_id");
            // The amounts are read with getInt, which drops any fraction: a reply of 149.5 becomes
            // 149. The request fields, by contrast, are floats.
            int total_amount=json_object_data.getInt("total_amount");
            int discount_amount=json_object_data.getInt("discount_amount");
            int transaction_amount=json_object_data.getInt("transaction_amount");


            int child_count = json_object_data.getInt("child_count");
            // Parsed by its own method with its own catch, so a bad id array yields a shorter list
            // instead of discarding the whole order.
            ArrayList<Integer> childIds=getChildIds(json_object_data);
            String status = json_object_data.getString("status");
            String orderId = json_object_data.getString("order_id");


            return new BuyBiteSizeMembershipPacksData(coupon_code,pack_id,total_amount, discount_amount,transaction_amount, child_count,childIds,status,orderId);
        }

        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the ids read before any failure. A missing "child_ids" gives an empty list, and a
     * non-integer at index 2 keeps only the first two ids.
     */
    private ArrayList<Integer> getChildIds(JSONObject json_object_data) {
        ArrayList<Integer> list=new ArrayList<Integer>();
        // parsing code
        JSONArray jsonArray;
        try {
            jsonArray = json_object_data.getJSONArray("child_ids");
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getInt(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // parsing code ends

        return list;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        try {
            // Wrapped in try, so an exception thrown by the listener is logged instead of
            // propagating on the main thread.
            if (mCallBack != null) {
                mCallBack.onBuyMembershipPacksTaskComplete(dataBuyMembershipPacks);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    public interface GetBuyMembershipPacksTaskListener {
        void onBuyMembershipPacksTaskComplete(BuyBiteSizeMembershipPacksData result);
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
