/*
 * Lets the user buy a pack for one subject, topic or skill, and chooses which one from the intent
 * extras that are present. onCreate picks the buy mode and starts a price request. Its callback
 * builds one card per duration, selects the one-month card, then applies a coupon taken from the
 * intent or from storage. Card choice and coupon checks write the shared price fields
 * (discountAmount, taxPrice, afterTaxPrice), which the buy button sends to an order task. A
 * created order leads to a Retrofit checksum request and then a Paytm SDK transaction. After a
 * successful payment the order status is reported, subjects are fetched again, and refreshed JSON
 * is returned to the caller before the activity finishes.
 */
package com.evvalor.playablo.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.data.BiteSizeMembershipDetails;
import com.evvalor.playablo.data.BuyBiteSizeMembershipPacksData;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.ChildSubjectData;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.SubjectTopicData;
import com.evvalor.playablo.data.ValidateCouponCodeData;
import com.evvalor.playablo.payTM.Checksum;
import com.evvalor.playablo.payTM.Paytm;
import com.evvalor.playablo.tasks.GetBiteSizeCouponValidationTask;
import com.evvalor.playablo.tasks.GetBiteSizeMembershipPacksTask;
import com.evvalor.playablo.tasks.GetBiteSizeOrderStatusUpdateTask;
import com.evvalor.playablo.tasks.GetBiteSizePaymentTask;
import com.evvalor.playablo.views.BiteSizePackageDetailsView;
import com.evvalor.playablo.views.CustomDialog;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.Const;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.customviews.MTextView;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.NetworkUtils;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.decider.base.utils.Utils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ActivityMicroPayment extends BaseActivity implements
        GetBiteSizePaymentTask.GetBiteSizePaymentTaskListener,
        GetBiteSizeCouponValidationTask.GetValidateCouponTaskListener,
        GetBiteSizeMembershipPacksTask.GetBuyMembershipPacksTaskListener,
        PaytmPaymentTransactionCallback {
    TextView subjectTopic;
    TextView tvDiscountAmount;
    LinearLayout discountLayout;
    TextView tvTotalamount;
    TextView btnBuyMicro;
    LinearLayout llPackageContainer;
    EditText tvCouponCode;
    TextView applyCouponButton;
    RelativeLayout close;
    BiteSizeMembershipDetails membershipDetails;
    BuyBiteSizeMembershipPacksData dataBuyMembershipPacks;
    TextView tvBasePrice;
    /**
     * Durations in months, one card each. The price getters and updateOrderStatus map only 1, 3, 6
     * and 12. Any other value falls back to the one-month prices in the getters and leaves
     * durationDays as it was.
     */
    private int[] packages = new int[]{1, 3, 6, 12};
    String subjectName, topicName, skillName;
    /**
     * -1 means the id does not apply to this buy mode. onCreate loads only one of the three, and
     * the other two go to the coupon, order and status tasks as -1.
     */
    int subjectId = -1, topicId =-1, skillId=-1;
    boolean isSubjectBuy, isTopicBuy, isSkillBuy;
    /**
     * Tax part of the current price. It is written either by displayCalculation from the local
     * price table or by a valid coupon response from the server.
     */
    float taxPrice;
    /**
     * Amount that will be charged. generateCheckSum turns it into the transaction amount, and the
     * order task receives it as the payable total.
     */
    float afterTaxPrice;
    Intent intent;
    int durationDays;
    /**
     * View that is selected by user.
     */
    TextView selectedPlan = null;

    TextView selectedAmount = null;
    /**
     * default is 1
     */
    int selectedDuration = 1;
    /**
     * True from the first Apply press until clearCouponCode runs. While it is true, choosing
     * another card asks the server to validate the coupon again instead of recomputing the price
     * locally.
     */
    boolean couponEntered = false;
    CustomDialog invalidCouponDialog = null;
    /**
     * Set when the coupon text came from the stored max coupon. An invalid result is then cleared
     * without a dialog and the flag is reset.
     */
    boolean clickFromMaxCoupon = false;
    TextView subjectNameView;
    TextView topicNameView;
    ValidateCouponCodeData validateCouponCodeData;
    /**
     * Discount in rupees. It is subtracted from the with-tax price in displayCalculation and reset
     * to 0 by clearCouponCode.
     */
    float discountAmount = 0;

    /**
     * The array passed to this callback is ignored. Once the status update finishes, subjects are
     * fetched again by GetSubjectsAsync, which sets the result and finishes the activity.
     */
    GetBiteSizeOrderStatusUpdateTask.GetBiteSizeOrderStatusUpdateTaskListener updateCallback =
            array -> AsyncTaskExecutor.executeConcurrently(new GetSubjectsAsync(), new JSONObject[]{});

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_micro_payment);
        // Kept so GetSubjectsAsync can put refreshed extras on this same intent and hand it back
        // through setResult.
        intent=getIntent();
        subjectTopic = (TextView) findViewById(R.id.subjectTopic);
        tvDiscountAmount = (TextView) findViewById(R.id.discountAmount);
        discountLayout = (LinearLayout) findViewById(R.id.discountLayout);
        tvTotalamount = (TextView) findViewById(R.id.totalAmount);
        btnBuyMicro = (TextView) findViewById(R.id.myImageViewText);
        llPackageContainer = (LinearLayout) findViewById(R.id.llPackageContainermicro);
        tvCouponCode = (EditText) findViewById(R.id.etCouponCodeMicro);
        applyCouponButton = (TextView) findViewById(R.id.mtvApplyCouponMicro);

        close = (RelativeLayout) findViewById(R.id.iconClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        subjectName = getIntent().getStringExtra("topics.subject.name");
        topicName = getIntent().getStringExtra("topics.topic.name");
        skillName = getIntent().getStringExtra("topics.skill.name");
        String subjectJsonArray = getIntent().getStringExtra("topics.json.array");
        String topicJsonArray = getIntent().getStringExtra("topics.skill.json");
        // The passed extras decide whether a subject, topic or skill is bought
        if (subjectJsonArray != null) {
            // A subject JSON extra takes precedence over a topic one, and skill mode is the
            // fallback when neither is present. Only the presence of the string matters here,
            // because the buy views read their ids from other extras.
            setSubjectBuyView(subjectJsonArray);
            isSubjectBuy = true;
        } else if (topicJsonArray != null) {
            setTopicBuyView(topicJsonArray);
            isTopicBuy = true;
        } else {
            isSkillBuy = true;
            setSkillBuyView();
        }
        btnBuyMicro.setOnClickListener(onBuybuttonclick);
        applyCouponButton.setOnClickListener(onCouponCodeClick());

    }

    private void setSubjectBuyView(String jsonString) {
        // Copies the remaining days into a static field of ActivitySubjectTopics so that screen
        // can read it. It defaults to 0 when the extra is absent.
        ActivitySubjectTopics.subjectRemainingDays = getIntent().getIntExtra("topics.subject.remainingdays", 0);
        subjectId = getIntent().getIntExtra("SubjectID", -1);
        subjectTopic.setText(subjectName);
        // The task reports the membership prices for this subject through
        // onMembershipDetailsTaskComplete.
        AsyncTaskExecutor.executeConcurrently(new GetBiteSizePaymentTask(mContext, subjectId, "SUBJECT", this), new Void[]{});
    }

    private void setTopicBuyView(String topicJsonArray) {
        topicName = getIntent().getStringExtra("topics.topic.name");
        // Topic and skill modes read their id from the same "extra.category.id" key and differ
        // only by the type string sent to the task.
        topicId = getIntent().getIntExtra("extra.category.id", -1);
        subjectTopic.setText(topicName);
        AsyncTaskExecutor.executeConcurrently(new GetBiteSizePaymentTask(mContext, topicId, "TOPIC", this), new Void[]{});
    }

    private void setSkillBuyView() {
        subjectTopic.setText(getIntent().getStringExtra("topics.skill.name"));
        skillId = getIntent().getIntExtra("extra.category.id", -1);
        AsyncTaskExecutor.executeConcurrently(new GetBiteSizePaymentTask(mContext, skillId, "SKILL", this), new Void[]{});
    }

    @Override
    public void onMembershipDetailsTaskComplete(BiteSizeMembershipDetails details) {
        // Must be stored before bindAllPackage, because the cards and the price getters read it.
        // handleCouponOnResume comes last because the coupon listener does nothing until a card
        // has been selected.
        membershipDetails = details;
        bindAllPackage();
        hideProgress();
        handleCouponOnResume();
    }

    private void bindAllPackage() {
        // Clears earlier cards so a repeated price callback does not add a second row of them.
        llPackageContainer.removeAllViews();
        for (int i : packages) {
            BiteSizePackageDetailsView tempView = new BiteSizePackageDetailsView(mContext, null);
            // The tag carries the month count, which onPackageSelect reads back into
            // selectedDuration.
            tempView.setTag(i);
            tempView.setDisplay(membershipDetails, i);
            tempView.setOnClickListener(onPackageSelect);
            llPackageContainer.addView(tempView);
            // Selects the one-month card by default. That runs the price calculation, or a coupon
            // check if a coupon is already active.
            if (i == 1)
                tempView.performClick();
        }
    }

    private View.OnClickListener onPackageSelect = new View.OnClickListener() {

        public void onClick(View v) {
            MTextView planTitleTV = (MTextView) v.findViewById(R.id.mtvTitle);
            if (selectedPlan != null) {
                // Only the title view of a card changes background. The previously selected title
                // goes back to the unselected shape.
                selectedPlan.setBackground(getResources().getDrawable(R.drawable.micro_package_shape_bottom));
            }
            selectedPlan = planTitleTV;
            selectedPlan.setBackground(getResources().getDrawable(R.drawable.micro_package_shape));
            selectedDuration = (int) v.getTag();
            // With an active coupon the discount depends on the duration, so the server must
            // recompute it for the new card.
            if (couponEntered) {
                validateCouponCodeTask();

            } else {
                displayCalculation();
            }
        }

    };

    private View.OnClickListener onCouponCodeClick() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing happens before a card is chosen, because validation needs a selected
                // duration and loaded prices.
                if (selectedPlan == null)
                    return;
                if (!NetworkUtils.isConnected(mContext, true))
                    return;
                if (TextUtils.isEmpty(tvCouponCode.getText().toString())) {
                    showToast("Enter a valid coupon");
                } else {
                    // One button toggles the coupon: the first press applies it and relabels the
                    // button, the second clears it. An empty field is rejected before either
                    // branch runs.
                    if (!couponEntered) {
                        applyCouponButton.setText("Cancel Coupon");
                        couponEntered = true;
                        validateCouponCodeTask();
                    } else {
                        clearCouponCode();
                    }
                }
            }
        };
    }

    private void validateCouponCodeTask() {
        if (selectedPlan == null)
            return;
        showProgress("Please wait", false);
        // Sends the coupon text, the pre-tax price of the selected duration, and the current child
        // id as a one-element JSON array, plus the three item ids with unused ones at -1. The
        // result arrives in onValidateCouponTaskComplete.
        AsyncTaskExecutor.executeConcurrently
                (new GetBiteSizeCouponValidationTask(mContext, storageManager.getCurrentChildId(), storageManager.getSessionToken(), tvCouponCode.getText().toString(), 0, getPrice(membershipDetails), 1, Utils.getJsonArray(Collections.singletonList(storageManager.getCurrentChildId())), this, null, subjectId, topicId, skillId), new Void[]{});

    }


    @Override
    public void onValidateCouponTaskComplete(ValidateCouponCodeData data) {
        hideProgress();
        // A null response changes nothing except hiding progress. couponEntered stays true and the
        // button still reads "Cancel Coupon".
        if (data != null) {
            // Set before the validity check, so an invalid response also overwrites the discount
            // until clearCouponCode resets it.
            discountAmount = (float) data.getDiscount_amount();
            //Coupon code is invalid
            if (data.getIs_valid().equalsIgnoreCase("no")) {
                //When coupon code is invalid, delete default max coupon.
                if (tvCouponCode.getText().toString().equals(storageManager.getMicroMaxCouponCode())) {
                    storageManager.setMaxCouponCode("");
                }
                //When it is check for new child, don't show dialog
                if (clickFromMaxCoupon) {
                    clickFromMaxCoupon = false;
                    clearCouponCode();
                } else {
                    showCouponCodeDialog();
                }
            } else {
                clickFromMaxCoupon = false;
                // A valid coupon locks the field so the text sent at purchase matches the one that
                // was checked. The server's totals are used directly instead of
                // displayCalculation.
                tvCouponCode.setEnabled(false);
                validateCouponCodeData = data;
                tvDiscountAmount.setText("" + String.valueOf(data.getDiscount_amount()));
                if (discountAmount != 0.0)
                    discountLayout.setVisibility(View.VISIBLE);
                else
                    discountLayout.setVisibility(View.INVISIBLE);
                // This total is shown unrounded as the server sent it, while displayCalculation
                // shows a whole-rupee value.
                tvTotalamount.setText("Rs." + String.valueOf(data.getAmount_tobe_paidAfterTax()) + "*");
                taxPrice = (float) data.getTax_price();
                afterTaxPrice = (float) data.getAmount_tobe_paidAfterTax();
            }
        }
    }


    private void displayCalculation() {
        // The ".##" pattern with US symbols keeps at most two decimals and a dot separator that
        // Float.parseFloat can read. For example, 12.3456 becomes "12.35" and parses back to
        // 12.35.
        DecimalFormat decim = new DecimalFormat(".##", new DecimalFormatSymbols(Locale.US));
        // With no validated coupon, discountAmount keeps its current value: 0 after a clear, or
        // whatever the last response set.
        if (validateCouponCodeData != null) {
            discountAmount = Float.parseFloat(decim.format(validateCouponCodeData.getDiscount_amount()));
            tvDiscountAmount.setText(Utils.getRupeeValue(discountAmount));
        }
        // Example: a with-tax price of 118.0 and a discount of 20.25 give 97.75. That rounds to
        // 98, is shown as "Rs.98*", and becomes afterTaxPrice.
        float discountedPrice = getTaxPrice(membershipDetails) - discountAmount;
        int roundedPrice = Math.round(discountedPrice);
        if (discountAmount != 0.0)
            discountLayout.setVisibility(View.VISIBLE);
        else
            discountLayout.setVisibility(View.INVISIBLE);
        tvTotalamount.setText("Rs." + roundedPrice + "*");
        // The tax comes from the local table for the selected duration and is not reduced by the
        // discount.
        taxPrice = getTax_Price(membershipDetails);
        afterTaxPrice = roundedPrice;
    }

    private void showCouponCodeDialog() {
        if (invalidCouponDialog == null) {
            // Created once and reused. Its listener clears the coupon when the only button, Ok, is
            // pressed.
            invalidCouponDialog = new CustomDialog(this, getString(R.string.coupon_code_incorrect_msg), new String[]{"Ok"}, getDialogListener());
        }
        invalidCouponDialog.show();
    }

    private CustomDialog.CustomDialogListener getDialogListener() {
        return new CustomDialog.CustomDialogListener() {
            @Override
            public boolean onButtonClick(int index) {
                if (index == 0) {
                    clearCouponCode();//Remove coupon code
                }
                return false;
            }

            @Override
            public void onCancelled() {

            }
        };
    }

    private void clearCouponCode() {
        // The discount and validated data are reset before displayCalculation so the total is
        // recomputed at full price. setQId(0) also resets the id that MaxCouponforChild stores.
        tvCouponCode.setEnabled(true);
        discountAmount = 0;
        couponEntered = false;
        tvCouponCode.setText("");
        validateCouponCodeData = null;
        tvDiscountAmount.setText("0");
        storageManager.setQId(0);
        displayCalculation();
        applyCouponButton.setText("Apply");
    }

    /**
     * Price including tax for selectedDuration. It reads membershipDetails, so it is only
     * meaningful after the price callback has run.
     */
    private float getTaxPrice(BiteSizeMembershipDetails details) {
        switch (selectedDuration) {
            case 1:
                return details.getM1PriceWithTax();
            case 3:
                return details.getM3PriceWithTax();
            case 6:
                return details.getM6PriceWithTax();
            case 12:
                return details.getM12PriceWithTax();
            default:
                return details.getM1PriceWithTax();
        }
    }

    /**
     * Tax part alone for selectedDuration, stored as taxPrice and sent with the order and the
     * status update.
     */
    private float getTax_Price(BiteSizeMembershipDetails details) {
        switch (selectedDuration) {
            case 1:
                return details.getM1TaxPrice();
            case 3:
                return details.getM3TaxPrice();
            case 6:
                return details.getM6TaxPrice();
            case 12:
                return details.getM12TaxPrice();
            default:
                return details.getM1TaxPrice();
        }
    }

    /**
     * Pre-tax base price for selectedDuration. It is sent to coupon validation, order creation and
     * the status update.
     */
    private float getPrice(BiteSizeMembershipDetails details) {
        switch (selectedDuration) {
            case 1:
                return details.getM1Price();
            case 3:
                return details.getM3Price();
            case 6:
                return details.getM6Price();
            case 12:
                return details.getM12Price();
            default:
                return details.getM1Price();
        }
    }

    private View.OnClickListener onBuybuttonclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showProgress("Please Wait", true);
            // The coupon text is sent only while couponEntered is true. The discount and discount
            // pack id are sent only when a validated response exists and are 0 otherwise.
            // afterTaxPrice goes as the payable amount. The result arrives in
            // onBuyMembershipPacksTaskComplete.
            GetBiteSizeMembershipPacksTask buyPacksTask = new GetBiteSizeMembershipPacksTask(mContext, storageManager.getCurrentParentId(), storageManager.getSessionToken(), couponEntered ? tvCouponCode.getText().toString() : "", 0, Float.parseFloat(String.valueOf(getPrice(membershipDetails))), couponEntered && validateCouponCodeData != null ? validateCouponCodeData.getDiscount_amount() : 0, afterTaxPrice, 1, storageManager.getCurrentChildId(),
                    ActivityMicroPayment.this, couponEntered && validateCouponCodeData != null ? validateCouponCodeData.getDiscountPackId() : 0, null, subjectId, topicId, skillId, taxPrice);
            AsyncTaskExecutor.executeConcurrently(buyPacksTask, new Void[]{});
        }
    };

    @Override
    public void onBuyMembershipPacksTaskComplete(BuyBiteSizeMembershipPacksData data) {
        dataBuyMembershipPacks = data;
        // Any status other than "created" (compared case-insensitively) counts as failure. On
        // success the progress stays up until the checksum call answers.
        if (!data.getStatus().equalsIgnoreCase("created")) {
            hideProgress();
            showFailureDialog();
        } else {
            // The server's order id becomes the Paytm order id, and the same id is reported back
            // later in updateOrderStatus.
            makePayment(data.getOrder_id());
        }
    }

    private void makePayment(String orderId) {
        generateCheckSum(afterTaxPrice, orderId);
    }

    private void showFailureDialog() {
        ActivityInvoker.launchMessageDialog(mContext, getString(R.string.payment_failure_msg));
    }

    void updateOrderStatus(String txtId, String orderStatus) {
        // Each month counts as 30 days, so 3 months gives 90 and 12 gives 360.
        if (selectedDuration == 1)
            durationDays = 30;
        else if (selectedDuration == 3)
            durationDays = 90;
        else if (selectedDuration == 6)
            durationDays = 180;
        else if (selectedDuration == 12)
            durationDays = 360;

        // Reports the base price, discount, with-tax price, tax and status for the order stored in
        // dataBuyMembershipPacks, so it must run after order creation. updateCallback then
        // refreshes the subjects.
        GetBiteSizeOrderStatusUpdateTask updateTask = new GetBiteSizeOrderStatusUpdateTask(mContext, storageManager.getCurrentChildId(), Float.parseFloat(String.valueOf(getPrice(membershipDetails))), couponEntered && validateCouponCodeData != null ? validateCouponCodeData.getDiscount_amount() : 0, getTaxPrice(membershipDetails), orderStatus, subjectId, topicId, skillId, storageManager.getSessionToken(), updateCallback, txtId, dataBuyMembershipPacks.getOrder_id(), durationDays, storageManager.getCurrentParentId(), taxPrice);
        AsyncTaskExecutor.executeConcurrently(updateTask, new Void[]{});
    }

    private void handleCouponOnResume() {
        // A coupon passed in the intent wins over the stored max coupon and is applied again on
        // every call, that is from the price callback, onResume and MaxCouponforChild.
        String coupon = getIntent().getStringExtra("coupon.context");
        if (coupon != null && !coupon.trim().isEmpty()) {
            // Forced to false so the click below applies the coupon rather than cancelling it.
            couponEntered = false;
            tvCouponCode.setText(coupon);
            applyCouponButton.performClick();
        } else {
            String couponMax = storageManager.getMicroMaxCouponCode();
            // The stored coupon is applied only when no coupon is active. A literal "null" string
            // is treated as empty.
            if (couponMax != null && !couponMax.trim().isEmpty() && !couponEntered && !couponMax.equalsIgnoreCase("null")) {
                tvCouponCode.setText(couponMax);
                clickFromMaxCoupon = true;
                applyCouponButton.performClick();
            }
        }
    }


    /**
     * Plain accessors for the buy-mode flags chosen in onCreate.
     */
    public boolean isSubjectBuy() {
        return isSubjectBuy;
    }

    public void setSubjectBuy(boolean subjectBuy) {
        isSubjectBuy = subjectBuy;
    }

    public boolean isTopicBuy() {
        return isTopicBuy;
    }

    public void setTopicBuy(boolean topicBuy) {
        isTopicBuy = topicBuy;
    }

    public boolean isSkillBuy() {
        return isSkillBuy;
    }

    public void setSkillBuy(boolean skillBuy) {
        isSkillBuy = skillBuy;
    }

    /**
     * Fetches the best coupon for the current child in the background and stores its code and id.
     * It then re-runs handleCouponOnResume on the UI thread so a newly stored code is applied.
     */
    private class MaxCouponforChild extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            showProgress("Please wait", false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String childId = storageManager.getCurrentChildId();
            RequestJsonCreator requestJsonCreator = new RequestJsonCreator(mContext);
            JSONObject jsonForMaxCoupon = requestJsonCreator.createMicroMaxCouponIdJson(childId);
            InputStream inputStream = WebServiceHandler.getMicroMaxCoupon(mContext, jsonForMaxCoupon);
            if (inputStream != null) {
                String maxCouponResponse = StringUtils.convertStreamToString(inputStream);
                try {
                    JSONObject couponCodeObject = new JSONObject(maxCouponResponse);
                    // Only a successful response updates storage. A JSON error is printed and
                    // leaves the old stored code in place.
                    if (WebServiceUtils.isSuccess(couponCodeObject)) {
                        JSONObject jsonObject = couponCodeObject.getJSONObject("data");
                        storageManager.setMicroMaxCouponCode(jsonObject.getString("CouponCode"));
                        storageManager.setQId(jsonObject.getInt("Id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            hideProgress();
            handleCouponOnResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fetch is started first, and the coupon stored from an earlier fetch is applied at
        // once without waiting for it.
        AsyncTaskExecutor.executeConcurrently(new MaxCouponforChild(), new Void[]{});
        handleCouponOnResume();
    }

    private void generateCheckSum(float toBePaid, String orderId) {
        Const.PayTMKeyDetails keyDetails = Const.getpayTmDetails(mContext);
        String mId = keyDetails.getM_ID();
        String channelId = keyDetails.getCHANNEL_ID();
        // The float is turned into text as is, so 98f becomes "98.0", which is the amount both
        // signed and charged.
        String amount = String.valueOf(toBePaid);
        String website = keyDetails.getWEBSITE();
        String callBackUrl = keyDetails.getCALLBACK_URL();
        String industryTypeId = keyDetails.getINDUSTRY_TYPE_ID();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(keyDetails.getUrl())
                .addConverterFactory(GsonConverterFactory.create()).build();
        ActivityPaymentScreen.Api api = retrofit.create(ActivityPaymentScreen.Api.class);
        // The same Paytm object feeds the checksum request and the transaction map, so the signed
        // fields match the ones sent.
        final Paytm paytm = new Paytm(mId, channelId, amount, website, callBackUrl,
                industryTypeId, String.valueOf(orderId), StorageManager.getInstance(mContext)
                .getParentMobileNumber(), StorageManager.getInstance(mContext).getCurrentParentEmail());
        Call<Checksum> call = api.getChecksum(
                paytm.getmId(),
                paytm.getOrderId(),
                paytm.getCustId(),
                paytm.getChannelId(),
                paytm.getTxnAmount(),
                paytm.getWebsite(),
                paytm.getCallBackUrl(),
                paytm.getIndustryTypeId(),
                paytm.getEMAIL(),
                paytm.getMOBILE_NO(),
                paytm.getMERC_UNQ_REF()
        );
        call.enqueue(new Callback<Checksum>() {
            @Override
            public void onResponse(Call<Checksum> call, Response<Checksum> response) {
                // The returned hash and the unchanged Paytm object go on to start the transaction.
                initializePaytmPayment(response.body().getChecksumHash(), paytm);
            }

            @Override
            public void onFailure(Call<Checksum> call, Throwable t) {
                // A failed checksum call only hides progress. No dialog is shown and no order
                // status is reported.
                hideProgress();
            }
        });

    }

    private void initializePaytmPayment(String checksumHash, Paytm paytm) {
        Const.PayTMKeyDetails keyDetails = Const.getpayTmDetails(mContext);

        PaytmPGService Service = keyDetails.getService();

        // These keys mirror the fields sent to the checksum call, with MID taken again from the
        // same key details.
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("MID", keyDetails.getM_ID());
        paramMap.put("ORDER_ID", paytm.getOrderId());
        paramMap.put("REQUEST_TYPE", "DEFAULT");
        paramMap.put("CUST_ID", paytm.getCustId());
        paramMap.put("INDUSTRY_TYPE_ID", paytm.getIndustryTypeId());
        paramMap.put("CHANNEL_ID", paytm.getChannelId());
        paramMap.put("TXN_AMOUNT", paytm.getTxnAmount());
        paramMap.put("WEBSITE", paytm.getWebsite());
        paramMap.put("CALLBACK_URL", paytm.getCallBackUrl());
        paramMap.put("CHECKSUMHASH", checksumHash);
        paramMap.put("EMAIL", paytm.getEMAIL());
        paramMap.put("MOBILE_NO", paytm.getMOBILE_NO());
        paramMap.put("MERC_UNQ_REF", paytm.getMERC_UNQ_REF());

        PaytmOrder Order = new PaytmOrder(paramMap);

        Service.initialize(Order, null);

        // Progress is hidden before the SDK screen opens. The outcome arrives in
        // onTransactionResponse.
        hideProgress();
        Service.startPaymentTransaction(this, true, true, this);
    }

    @Override
    public void onTransactionResponse(Bundle bundle) {
        // Only "TXN_SUCCESS" counts as success. Any other status goes to paymentFailure with an
        // empty order id.
        if (bundle.getString("STATUS").equalsIgnoreCase("TXN_SUCCESS")) {
            paymentSuccess(bundle.getString("ORDERID"), "success");
        } else {
            paymentFailure("", "failure");
        }
    }

    /**
     * This and the following SDK callbacks are empty. In these cases no status update is sent and
     * no message is shown.
     */
    @Override
    public void networkNotAvailable() {

    }

    @Override
    public void clientAuthenticationFailed(String s) {

    }

    @Override
    public void someUIErrorOccurred(String s) {

    }

    @Override
    public void onErrorLoadingWebPage(int i, String s, String s1) {

    }

    @Override
    public void onBackPressedCancelTransaction() {

    }

    @Override
    public void onTransactionCancel(String s, Bundle bundle) {

    }

    public void paymentSuccess(String orderId, String txnStatus) {
        // The order id from the transaction bundle is passed as the transaction id. The server's
        // own order id is added inside updateOrderStatus.
        updateOrderStatus(orderId, "success");
        // Refreshes the stored flag that records whether the child has paid, running at the same
        // time as the status update.
        AsyncTaskExecutor.executeConcurrently(new UserExistByPaymentAsynTask(storageManager.getCurrentChildId()), new Void[]{});
        ActivityInvoker.launchMessageDialog(mContext, "Payment Successful! You have successfully upgraded to premium features!");
    }

    public void paymentFailure(String orderId, String txnStatus) {
        // The failure is reported with an empty transaction id, followed by the status string from
        // the caller.
        showFailureDialog();
        updateOrderStatus("", txnStatus);
    }

    public class UserExistByPaymentAsynTask extends AsyncTask<Void, Void, Void> {
        String childId;

        public UserExistByPaymentAsynTask(String childId) {
            this.childId = childId;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RequestJsonCreator requestJsonCreator = new RequestJsonCreator(mContext);
            JSONObject jsonObject = requestJsonCreator.createUSerExistByPaymentJson(childId);
            InputStream inputStream = WebServiceHandler.getUserExistByPayment(mContext, jsonObject);
            if (inputStream != null) {
                String response = StringUtils.convertStreamToString(inputStream);
                try {
                    JSONObject jsonObject1 = new JSONObject(response);
                    if (WebServiceUtils.isSuccess(jsonObject1)) {
                        storageManager.setIsPaymentDone(jsonObject1.getBoolean("data"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }

    /**
     * Fetches subjects for the current child's grade and finds the one whose name matches
     * subjectName. It then puts that subject's fresh JSON on the launching intent as the result.
     * The activity finishes in every case.
     */
    public class GetSubjectsAsync extends AsyncTask<JSONObject, Void, Boolean> {
        private List<ChildSubjectData> arrSubjectData = new ArrayList<>();
        private List<SubjectTopicData> arrTopicsData = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Please wait", false);
        }

        @Override
        protected Boolean doInBackground(JSONObject... params) {
            boolean isSuccess = false;

            ChildDetail detail = CommonData.getChildDetail(mContext, storageManager.getCurrentChildId());
            // Without child details, a null student id and grade 0 are still sent.
            String studentId = detail != null ? detail.getChildId() : null;
            int gradeId = detail != null ? detail.getGradeId() : 0;
            RequestJsonCreator requestJsonCreator = new RequestJsonCreator(mContext);
            JSONObject getSubjectJson;
            getSubjectJson = requestJsonCreator.createGetSubjectJson(studentId, gradeId);
            InputStream inputStream = WebServiceHandler.getSubjects(mContext, getSubjectJson);
            int imageId = CommonData.getCardColorForSelectedQuizType(mContext);
            if (inputStream != null) {
                String response = StringUtils.convertStreamToString(inputStream);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (WebServiceUtils.isSuccess(jsonObject)) {
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        JSONArray subjectArray = dataObject.getJSONArray("subjects");
                        for (int i = 0; i < subjectArray.length(); i++) {
                            JSONObject object = subjectArray.getJSONObject(i);
                            int subjectId = object.getInt("subject_id");
                            String subjectType = object.getString("SubjectType");
                            String imageUrl = object.getString("SubjectUrl");
                            int subId = object.getInt("unlocked_level");
                            String name = object.getString("subject_name");
                            // The price is rounded to whole rupees, so 99.5 becomes 100.
                            int price = (int) Math.round(object.getDouble("TotalPriceWithTax"));
                            int subjectRemainingDays = object.getInt("remainingDays");
                            JSONArray topicArray = object.getJSONArray("Topic");
                            String jsonStringTopic = topicArray.toString();
                            ChildSubjectData data = new ChildSubjectData(subjectId, name, subjectType, imageUrl, imageId, jsonStringTopic, subId, price, subjectRemainingDays);
                            arrSubjectData.add(data);
                        }
                        // Set only after every subject has parsed. A parse error partway through
                        // leaves a partial list, and onPostExecute still searches it.
                        isSuccess = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            hideProgress();
            ChildSubjectData subjectData = null;
            for (ChildSubjectData subData : arrSubjectData) {
                if (subjectName.equals(subData.getSubjectName())) {
                    subjectData = subData;
                    break;
                }
            }
            // No matching subject, which includes a failed fetch, opens the leaderboard and
            // finishes without setting a result.
            if (subjectData == null) {
                ActivityInvoker.launchLeaderBoard(mContext, true);
            } else {
                if (isSubjectBuy) {
                    // For "SE" subjects the caller gets the skills of all topics flattened into
                    // one array under the skill key instead of the topic array.
                    if (storageManager.getSubjectTypeFromMap(subjectData.getSubjectName()).equalsIgnoreCase("SE")) {
                        intent.putExtra("topics.skill.json", getSkillArrayFromTopicForSE(subjectData.getJsonStringTopic()));
                        intent.putExtra("topics.remaining.days", subjectData.getSubjectRemainingDays());
                    } else {
                        intent.putExtra("topics.json.array", subjectData.getJsonStringTopic());
                        intent.putExtra("topics.subject.remainingdays", subjectData.getSubjectRemainingDays());
                    }
                    setResult(RESULT_OK, intent);
                } else if (isTopicBuy || isSkillBuy) {
                    try {
                        CommonData.SUBJECTDATA subjectEnum = CommonData.SUBJECTDATA.getSubject(subjectName);
                        JSONArray topicArray = new JSONArray(subjectData.getJsonStringTopic());
                        for (int i = 0; i < topicArray.length(); i++) {
                            JSONObject jsonObject = topicArray.getJSONObject(i);
                            int id = jsonObject.getInt("topic_id");
                            int unlockLevel = jsonObject.getInt("unlocked_level");
                            String categoryName = jsonObject.getString("topic_name");
                            String funName = jsonObject.getString("topic_funName");
                            // getInt already returns an int, so Math.round leaves the value
                            // unchanged.
                            int topicPrice = Math.round(jsonObject.getInt("TopicPriceWithTax"));
                            int remAiningDays = jsonObject.getInt("remainingDays");
                            JSONArray skillArray = jsonObject.getJSONArray("skills");
                            String skillJsonString = skillArray.toString();
                            SubjectTopicData topicData = new SubjectTopicData(id, categoryName, skillJsonString, unlockLevel, funName, topicPrice, remAiningDays, subjectEnum);
                            arrTopicsData.add(topicData);
                        }
                    } catch (Exception e) {
                    }
                    SubjectTopicData data = null;
                    for (SubjectTopicData topicData : arrTopicsData) {
                        if (topicName.equals(topicData.getTopicName())) {
                            data = topicData;
                            break;
                        }
                    }
                    // With no matching topic the subject-level topic array is returned. Otherwise
                    // the matched topic's skills, the topic array and the topic's remaining days
                    // are returned.
                    if (data == null) {
                        intent.putExtra("topics.json.array", subjectData.getJsonStringTopic());
                        intent.putExtra("topics.subject.remainingdays", subjectData.getSubjectRemainingDays());
                        setResult(RESULT_OK, intent);
                    } else {
                        intent.putExtra("topics.skill.json", data.getStringArrSkills());
                        intent.putExtra("topics.json.array", subjectData.getJsonStringTopic());
                        intent.putExtra("topics.remaining.days", data.getRemainingDays());
                        setResult(RESULT_OK, intent);
                    }
                } else {
                    ActivityInvoker.launchLeaderBoard(mContext, true);
                }
            }
            // Runs after every branch, so the result set above goes back to the caller at once.
            finish();
        }
    }

    private String getSkillArrayFromTopicForSE(String jsonStringTopic) {
        // Concatenates the skills of every topic in order. For example, topics with 2 and 3 skills
        // give an array of 5. On a JSON error the skills gathered so far are returned, and empty
        // input gives "[]".
        JSONArray jsonArray = new JSONArray();
        try {
            JSONArray topics = new JSONArray(jsonStringTopic);
            for (int i = 0; i < topics.length(); i++) {
                JSONArray skillsArray = topics.getJSONObject(i).getJSONArray("skills");
                for (int j = 0; j < skillsArray.length(); j++) {
                    jsonArray.put(skillsArray.getJSONObject(j));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }
}
