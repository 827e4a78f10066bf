/*
 * Sells a membership pack for the current child. On open it fetches the packs, shows them, selects
 * the first and may apply a coupon automatically. Tapping a pack or the coupon button recalculates
 * the totals, either locally or after the server checks the coupon. The buy button asks the server
 * to create an order, gets that order signed by the checksum endpoint and hands it to the Paytm
 * SDK. Paytm's callbacks report the outcome back to the server through updateOrderStatus. The
 * amounts and coupon state stored in fields by displayCalculation are what the buy and
 * status-update requests send, so these steps must run in that order.
 */
package com.evvalor.playablo.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.data.BuyMembershipPacksData;
import com.evvalor.playablo.data.MembershipDetailsData;
import com.evvalor.playablo.data.ValidateCouponCodeData;
import com.evvalor.playablo.payTM.Checksum;
import com.evvalor.playablo.payTM.Paytm;
import com.evvalor.playablo.tasks.GetBuyMembershipPacksTask;
import com.evvalor.playablo.tasks.GetMembershipPacksTask;
import com.evvalor.playablo.tasks.GetUpdateOrderStatusTask;
import com.evvalor.playablo.tasks.GetValidateCouponTask;
import com.evvalor.playablo.tasks.MoveOfferToLogAsync;
import com.evvalor.playablo.views.CustomDialog;
import com.evvalor.playablo.views.MicroPackageDetailsView;
import com.evvalor.playablo.views.PackageDetailsView;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.Const;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.NetworkUtils;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Buys a membership pack for the current child: lists the packs, validates a coupon,
 * creates the order, pays it through Paytm and reports the result to the server.
 */
public class ActivityPaymentScreen extends BaseActivity implements
        GetMembershipPacksTask.GetMembershipDetailsTaskListener,
        GetValidateCouponTask.GetValidateCouponTaskListener,
        GetBuyMembershipPacksTask.GetBuyMembershipPacksTaskListener,
        GetUpdateOrderStatusTask.GetUpdateOrderStatusTaskListener,
        PaytmPaymentTransactionCallback {

    /**
     * The app server's script that signs the Paytm order parameters.
     */
    public interface Api {
        /**
         * The field names are the same keys initializePaytmPayment puts into the Paytm order,
         * filled from the same Paytm object. The relative path is resolved against the base URL
         * from Const.getpayTmDetails.
         */
        @FormUrlEncoded
        @POST("generateChecksum.php")
        Call<Checksum> getChecksum(@Field("MID") String mId,
                                   @Field("ORDER_ID") String orderId,
                                   @Field("CUST_ID") String custId,
                                   @Field("CHANNEL_ID") String channelId,
                                   @Field("TXN_AMOUNT") String txnAmount,
                                   @Field("WEBSITE") String website,
                                   @Field("CALLBACK_URL") String callBackUrl,
                                   @Field("INDUSTRY_TYPE_ID") String industryTypeId,
                                   @Field("EMAIL") String email,
                                   @Field("MOBILE_NO") String mobileNo,
                                   @Field("MERC_UNQ_REF") String mercUnqRef);
    }

    /**
     * Read by applyCouponOnOpen. A non-blank value there wins over the best coupon stored for the
     * parent.
     */
    public static final String EXTRA_COUPON = "coupon.context";

    private TextView tvPaymentHeader;
    private LinearLayout llPackageContainer;
    private TextView tvPackDescription;
    private EditText etCouponCode;
    private TextView applyCouponButton;
    private LinearLayout discountLayout;
    private TextView tvDiscountAmount;
    private TextView tvTotalAmount;
    private TextView btnBuy;

    private boolean isDeepLink;
    /**
     * Null until the pack list arrives. The coupon, buy, validate and update paths all stop early
     * while it is null.
     */
    private MembershipDetailsData selectedPack;
    /**
     * The title view of the highlighted pack, so the next selection can reset its background.
     */
    private TextView selectedPlan;
    /**
     * Set only when the server accepts the coupon, and cleared by clearCouponCode. While it is
     * set, its amounts replace the pack's own.
     */
    private ValidateCouponCodeData validateCouponCodeData;
    /**
     * The order the server created, kept so updateOrderStatus can report its order ids after Paytm
     * answers.
     */
    private BuyMembershipPacksData dataBuyMembershipPacks;
    /**
     * Doubles as the coupon button's mode: true from an Apply tap until the coupon is cleared, so
     * the next tap cancels instead of applying.
     */
    private boolean couponEntered = false;
    /**
     * Marks the automatic attempt with the stored best coupon, so its failure clears the field
     * silently, with no toast or dialog.
     */
    private boolean clickFromMaxCoupon = false;
    /**
     * Read by onUpdateOrderStatusTaskComplete, which acts only after a successful payment.
     */
    private boolean paymentSucceeded = false;
    /**
     * The amounts last shown by displayCalculation. The buy and status-update requests send these
     * values.
     */
    private float discountAmount = 0;
    private float taxPrice;
    private float afterTaxPrice;
    /**
     * Built on first use and reused for every later invalid coupon.
     */
    private CustomDialog invalidCouponDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_screen);
        // The key comes from ActivityDeeplinking. When it is true, leaving or paying reopens the
        // home page in a fresh task.
        isDeepLink = getIntent().getBooleanExtra(ActivityDeeplinking.EXTRA_IS_DEEPLINK, false);

        tvPaymentHeader = (TextView) findViewById(R.id.tvPaymentHeader);
        llPackageContainer = (LinearLayout) findViewById(R.id.llPackageContainer);
        tvPackDescription = (TextView) findViewById(R.id.tvPackDescription);
        etCouponCode = (EditText) findViewById(R.id.etCouponCode);
        applyCouponButton = (TextView) findViewById(R.id.mtvApplyCoupon);
        discountLayout = (LinearLayout) findViewById(R.id.discountLayout);
        tvDiscountAmount = (TextView) findViewById(R.id.discountAmount);
        tvTotalAmount = (TextView) findViewById(R.id.totalAmount);
        btnBuy = (TextView) findViewById(R.id.btnBuyMembership);
        RelativeLayout close = (RelativeLayout) findViewById(R.id.iconClose);

        close.setOnClickListener(v -> leave());
        applyCouponButton.setOnClickListener(onCouponCodeClick);
        btnBuy.setOnClickListener(onBuyClick);

        // the settings ("KlassKlap_M") may ask for a banner above the packs
        String headerText = storageManager.getDisplayPaymentText();
        // The banner shows only when the header setting is 1 and the text is not empty. Otherwise
        // it is removed from the layout.
        if (storageManager.getDisplayPaymentHeader() == 1 && !TextUtils.isEmpty(headerText)) {
            tvPaymentHeader.setText(headerText);
            tvPaymentHeader.setVisibility(View.VISIBLE);
        } else {
            tvPaymentHeader.setVisibility(View.GONE);
        }

        // Without a connection no packs are requested, so selectedPack stays null and the buttons
        // do nothing.
        if (NetworkUtils.isConnected(mContext, true)) {
            showProgress(getString(R.string.home_please_wait), false);
            AsyncTaskExecutor.executeConcurrently(new GetMembershipPacksTask(mContext, storageManager.getCurrentParentId(), this), new Void[]{});
        }
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    /**
     * Used by both the close icon and back, so both exits behave the same way.
     */
    private void leave() {
        if (isDeepLink) {
            // opened from a link: there is no screen of the app below this one
            ActivityInvoker.launchLeaderBoard(mContext, true);
        }
        finish();
    }

    @Override
    public void onMembershipDetailsTaskComplete(ArrayList<MembershipDetailsData> arrMembershipDtls,
                                                HashMap<String, MembershipDetailsData> mapAllDetails) {
        // Dismissed before the isFinishing check, so the progress dialog closes even when the
        // screen is going away.
        hideProgress();
        if (isFinishing())
            return;
        // Clears earlier pack views so a repeated answer does not add duplicates.
        llPackageContainer.removeAllViews();
        // Null and empty both mean there is nothing to sell, so the buy button is disabled.
        if (arrMembershipDtls == null || arrMembershipDtls.isEmpty()) {
            showToast(getString(R.string.home_membership_packs_unavailable));
            btnBuy.setEnabled(false);
            return;
        }
        View first = null;
        for (MembershipDetailsData pack : arrMembershipDtls) {
            View packView;
            if (isTablet()) {
                PackageDetailsView view = new PackageDetailsView(mContext, null);
                view.displayDetails(pack);
                packView = view;
            } else {
                MicroPackageDetailsView view = new MicroPackageDetailsView(mContext, null);
                view.displayDetails(pack);
                packView = view;
            }
            // The pack rides on its view's tag; onPackageSelect reads it back from there.
            packView.setTag(pack);
            packView.setOnClickListener(onPackageSelect);
            llPackageContainer.addView(packView);
            if (first == null)
                first = packView;
        }
        // Selecting the first pack must come before applyCouponOnOpen, because the coupon click
        // returns early while selectedPack is null. The list is non-empty here, so first is set.
        first.performClick();
        applyCouponOnOpen();
    }

    private final View.OnClickListener onPackageSelect = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the pack's title view changes background. The previous title is returned to the
            // unselected shape.
            TextView planTitle = (TextView) v.findViewById(R.id.mtvTitle);
            if (selectedPlan != null) {
                selectedPlan.setBackground(getDrawableImg(R.drawable.micro_package_shape_bottom));
            }
            selectedPlan = planTitle;
            selectedPlan.setBackground(getDrawableImg(R.drawable.micro_package_shape));
            selectedPack = (MembershipDetailsData) v.getTag();
            tvPackDescription.setText(selectedPack.getDescription());
            // A coupon's discount depends on the pack, so with a coupon entered the new pack is
            // sent to the server to be checked again. The totals on screen stay those of the last
            // answer until the new one arrives.
            if (couponEntered) {
                validateCouponCodeTask();
            } else {
                displayCalculation();
            }
        }
    };

    /**
     * A coupon handed over by an offer or a link comes first; else the best coupon the server
     * keeps for this parent.
     */
    private void applyCouponOnOpen() {
        // Resetting couponEntered makes the simulated click apply this coupon even if one was
        // entered before. The stored-coupon path requires that none was.
        String coupon = getIntent().getStringExtra(EXTRA_COUPON);
        if (coupon != null && !coupon.trim().isEmpty()) {
            couponEntered = false;
            etCouponCode.setText(coupon);
            applyCouponButton.performClick();
        } else {
            String couponMax = storageManager.getMaxCouponCode();
            // Skips a blank value and the literal text "null", and does not override a coupon
            // already entered.
            if (couponMax != null && !couponMax.trim().isEmpty() && !couponEntered && !couponMax.equalsIgnoreCase("null")) {
                etCouponCode.setText(couponMax);
                clickFromMaxCoupon = true;
                applyCouponButton.performClick();
            }
        }
    }

    private final View.OnClickListener onCouponCodeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedPack == null)
                return;
            if (!NetworkUtils.isConnected(mContext, true))
                return;
            // The same button first applies a coupon and then cancels it. Its label switches to
            // the cancel text before the server answers.
            if (couponEntered) {
                clearCouponCode();
            } else if (TextUtils.isEmpty(etCouponCode.getText().toString().trim())) {
                showToast(getString(R.string.home_enter_valid_coupon));
            } else {
                applyCouponButton.setText(R.string.home_cancel_coupon);
                couponEntered = true;
                validateCouponCodeTask();
            }
        }
    };

    private void validateCouponCodeTask() {
        if (selectedPack == null)
            return;
        showProgress(getString(R.string.home_please_wait), false);
        String childId = storageManager.getCurrentChildId();
        // Sends the trimmed coupon text, the pack's id, amount and product id, a quantity of 1,
        // and the current child both as a one-element array and on its own.
        AsyncTaskExecutor.executeConcurrently(new GetValidateCouponTask(mContext, storageManager.getCurrentParentId(),
                storageManager.getSessionToken(), etCouponCode.getText().toString().trim(), selectedPack.getPack_id(),
                selectedPack.getAmount(), 1, childIds(), this, selectedPack.getInAppProductId(), childId), new Void[]{});
    }

    @Override
    public void onValidateCouponTaskComplete(ValidateCouponCodeData data) {
        hideProgress();
        if (isFinishing())
            return;
        // A null answer means the check failed, not that the coupon is invalid. The coupon is
        // dropped and the pack's own prices are shown again.
        if (data == null) {
            // the coupon could not be checked: go on without it
            if (!clickFromMaxCoupon)
                showToast(getString(R.string.home_coupon_check_failed));
            clickFromMaxCoupon = false;
            clearCouponCode();
            return;
        }
        if (data.getIs_valid().equalsIgnoreCase("no")) {
            // A rejected coupon that equals the stored best coupon is erased from storage, so it
            // is not offered again the next time the screen opens.
            if (etCouponCode.getText().toString().trim().equals(storageManager.getMaxCouponCode())) {
                storageManager.setMaxCouponCode("");
            }
            if (clickFromMaxCoupon) {
                clickFromMaxCoupon = false;
                clearCouponCode();
            } else {
                showCouponCodeDialog();
            }
        } else {
            clickFromMaxCoupon = false;
            // The code field is locked once the coupon is accepted, so the text cannot drift from
            // the coupon the amounts belong to.
            etCouponCode.setEnabled(false);
            validateCouponCodeData = data;
            displayCalculation();
        }
    }

    private void displayCalculation() {
        if (selectedPack == null)
            return;
        if (validateCouponCodeData != null) {
            // All three amounts come from the server's coupon answer. Without a coupon the
            // discount is 0 and the pack's own tax and total apply.
            discountAmount = validateCouponCodeData.getDiscount_amount();
            taxPrice = validateCouponCodeData.getTax_price();
            afterTaxPrice = validateCouponCodeData.getAmount_tobe_paidAfterTax();
        } else {
            discountAmount = 0;
            taxPrice = selectedPack.getTax_price();
            afterTaxPrice = selectedPack.getAfterTaxPrice();
        }
        tvDiscountAmount.setText(getString(R.string.home_rupee_amount, formatAmount(discountAmount)));
        // INVISIBLE rather than GONE, so the layout keeps its place when there is no discount.
        discountLayout.setVisibility(discountAmount != 0 ? View.VISIBLE : View.INVISIBLE);
        tvTotalAmount.setText(getString(R.string.home_rupee_amount, formatAmount(afterTaxPrice)) + "*");
    }

    private static String formatAmount(float amount) {
        // Whole amounts drop the decimals; others get two places with US formatting, so the
        // decimal point is always ".". For example, 150.0 gives "150" and 149.5 gives "149.50".
        if (amount == Math.round(amount))
            return String.valueOf(Math.round(amount));
        return String.format(java.util.Locale.US, "%.2f", amount);
    }

    private void showCouponCodeDialog() {
        if (invalidCouponDialog == null) {
            invalidCouponDialog = new CustomDialog(this, getString(R.string.coupon_code_incorrect_msg), new String[]{"Ok"},
                    new CustomDialog.CustomDialogListener() {
                        @Override
                        public boolean onButtonClick(int index) {
                            // Both the OK button and cancelling the dialog clear the rejected
                            // coupon and restore the pack's prices.
                            clearCouponCode();
                            return false;
                        }

                        @Override
                        public void onCancelled() {
                            clearCouponCode();
                        }
                    });
        }
        invalidCouponDialog.show();
    }

    /**
     * Puts every coupon field back to its starting state, then recalculates, which falls back to
     * the pack's prices.
     */
    private void clearCouponCode() {
        etCouponCode.setEnabled(true);
        couponEntered = false;
        etCouponCode.setText("");
        validateCouponCodeData = null;
        applyCouponButton.setText(R.string.home_apply_coupon);
        displayCalculation();
    }

    private boolean isCouponApplied() {
        // Needs both values. While a validation is still pending, couponEntered is true but the
        // data is null, so a purchase made then uses no coupon.
        return couponEntered && validateCouponCodeData != null;
    }

    private JSONArray childIds() {
        // A one-element array holding the current child's id. The packs are bought for this one
        // child only.
        return new JSONArray(Collections.singletonList(storageManager.getCurrentChildId()));
    }

    private final View.OnClickListener onBuyClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedPack == null)
                return;
            if (!NetworkUtils.isConnected(mContext, true))
                return;
            showProgress(getString(R.string.home_please_wait), false);
            boolean coupon = isCouponApplied();
            // With a coupon, the order carries its code, its discount, its discount pack id and
            // its SKU. Without one it carries "", 0, 0 and the pack's own product id. The amount
            // after tax and the tax come from the last displayCalculation.
            GetBuyMembershipPacksTask buyTask = new GetBuyMembershipPacksTask(mContext, storageManager.getCurrentParentId(),
                    storageManager.getSessionToken(), coupon ? validateCouponCodeData.getCoupon_code() : "",
                    selectedPack.getPack_id(), selectedPack.getAmount(), coupon ? discountAmount : 0, afterTaxPrice, 1,
                    childIds(), null, ActivityPaymentScreen.this,
                    coupon ? validateCouponCodeData.getDiscountPackId() : 0,
                    coupon ? validateCouponCodeData.getDiscountSku() : selectedPack.getInAppProductId(), taxPrice);
            AsyncTaskExecutor.executeConcurrently(buyTask, new Void[]{});
        }
    };

    @Override
    public void onBuyMembershipPacksTaskComplete(BuyMembershipPacksData data) {
        // Kept even when creation failed; updateOrderStatus relies on it for the order ids after
        // Paytm answers.
        dataBuyMembershipPacks = data;
        // Success needs the status "created" and at least one order id. Only the first order id is
        // paid through Paytm.
        if (data == null || !"created".equalsIgnoreCase(data.getStatus())
                || data.getOrder_ids() == null || data.getOrder_ids().isEmpty()) {
            hideProgress();
            showFailureDialog();
        } else {
            generateCheckSum(afterTaxPrice, String.valueOf(data.getOrder_ids().get(0)));
        }
    }

    private void generateCheckSum(float toBePaid, String orderId) {
        Const.PayTMKeyDetails keyDetails = Const.getpayTmDetails(mContext);
        // The checksum server's base URL comes from the Paytm settings in Const, not from the
        // app's API server.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(keyDetails.getUrl())
                .addConverterFactory(GsonConverterFactory.create()).build();
        Api api = retrofit.create(Api.class);
        // The amount is the float's string form, for example 149.5 becomes "149.5" and 150 becomes
        // "150.0". The same Paytm object supplies both the signed fields and the order, so the two
        // cannot differ.
        final Paytm paytm = new Paytm(keyDetails.getM_ID(), keyDetails.getCHANNEL_ID(), String.valueOf(toBePaid),
                keyDetails.getWEBSITE(), keyDetails.getCALLBACK_URL(), keyDetails.getINDUSTRY_TYPE_ID(), orderId,
                storageManager.getParentMobileNumber(), storageManager.getCurrentParentEmail());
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
        // The progress dialog stays visible until Paytm opens or an error is shown.
        call.enqueue(new Callback<Checksum>() {
            @Override
            public void onResponse(Call<Checksum> call, Response<Checksum> response) {
                Checksum checksum = response.body();
                // A missing body, which includes a non-2xx answer, or an empty hash is treated
                // like a network failure.
                if (checksum == null || TextUtils.isEmpty(checksum.getChecksumHash())) {
                    hideProgress();
                    showFailureDialog();
                    return;
                }
                initializePaytmPayment(checksum.getChecksumHash(), paytm);
            }

            @Override
            public void onFailure(Call<Checksum> call, Throwable t) {
                hideProgress();
                showFailureDialog();
            }
        });
    }

    private void initializePaytmPayment(String checksumHash, Paytm paytm) {
        PaytmPGService service = Const.getpayTmDetails(mContext).getService();

        // Every signed field must appear here with the value that was signed. REQUEST_TYPE and the
        // hash itself are the only additions.
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("MID", paytm.getmId());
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

        service.initialize(new PaytmOrder(paramMap), null);
        // Hidden before Paytm's own screen opens, so no dialog remains above it afterwards.
        hideProgress();
        service.startPaymentTransaction(this, true, true, this);
    }

    @Override
    public void onTransactionResponse(Bundle bundle) {
        // Only a STATUS of TXN_SUCCESS, in any letter case, counts as paid. Any other status goes
        // to paymentFailure.
        if ("TXN_SUCCESS".equalsIgnoreCase(bundle.getString("STATUS"))) {
            paymentSuccess(bundle.getString("ORDERID"));
        } else {
            paymentFailure();
        }
    }

    @Override
    public void networkNotAvailable() {
        // Only the connectivity check runs here. Nothing is reported to the server and no failure
        // dialog is shown.
        NetworkUtils.isConnected(mContext, true);
    }

    @Override
    public void clientAuthenticationFailed(String s) {
        paymentFailure();
    }

    @Override
    public void someUIErrorOccurred(String s) {
        paymentFailure();
    }

    @Override
    public void onErrorLoadingWebPage(int i, String s, String s1) {
        paymentFailure();
    }

    @Override
    public void onBackPressedCancelTransaction() {
        // Cancelling shows only a toast. The order is not reported, so it stays as created.
        showToast(getString(R.string.home_payment_cancelled));
    }

    @Override
    public void onTransactionCancel(String s, Bundle bundle) {
        showToast(getString(R.string.home_payment_cancelled));
    }

    private void paymentSuccess(String orderId) {
        // The flag must be set before updateOrderStatus, because the completion callback checks
        // it.
        paymentSucceeded = true;
        showProgress(getString(R.string.home_please_wait), false);
        updateOrderStatus(orderId == null ? "" : orderId);
    }

    private void paymentFailure() {
        // The status is reported with an empty transaction id. Because the flag is false, the
        // completion callback does nothing, so this dialog is the only feedback.
        paymentSucceeded = false;
        updateOrderStatus("");
        showFailureDialog();
    }

    private void updateOrderStatus(String transactionId) {
        // Nothing is reported unless an order was created and a pack is still selected.
        if (dataBuyMembershipPacks == null || selectedPack == null)
            return;
        JSONArray orderIds = new JSONArray(dataBuyMembershipPacks.getOrder_ids());
        // Uses the same coupon choice as the buy request, so the reported amounts match the order.
        boolean coupon = isCouponApplied();
        GetUpdateOrderStatusTask updateTask = new GetUpdateOrderStatusTask(mContext, storageManager.getCurrentParentId(),
                storageManager.getSessionToken(), selectedPack.getPack_id(), selectedPack.getAmount(),
                coupon ? validateCouponCodeData.getCoupon_code() : "", coupon ? discountAmount : 0, afterTaxPrice, 1,
                childIds(), orderIds, transactionId, Const.getpayTmDetails(mContext).getM_ID(), this, taxPrice);
        AsyncTaskExecutor.executeConcurrently(updateTask, new Void[]{});
    }

    @Override
    public void onUpdateOrderStatusTaskComplete(String resultStatus) {
        // Runs only after a successful payment. After a failure, the server's answer is ignored.
        if (!paymentSucceeded)
            return;
        hideProgress();
        storageManager.setIsPaymentDone(true);
        // The offer id is set to 0 after the offer is moved, so a later purchase cannot move it
        // again.
        if (isCouponApplied() && storageManager.getQId() > 0) {
            // the offer (or best coupon) has been used: move it to the log
            AsyncTaskExecutor.executeConcurrently(new MoveOfferToLogAsync(storageManager.getQId(), mContext), new Void[]{});
            storageManager.setQId(0);
        }
        storageManager.setIsOfferDiscount(false);
        // The home page is started first so that the message dialog opens above it in the new
        // task.
        if (isDeepLink) {
            // opened from a link: the home goes below the message
            ActivityInvoker.launchLeaderBoard(mContext, true);
        }
        ActivityInvoker.launchMessageDialog(mContext,
                TextUtils.isEmpty(resultStatus) ? getString(R.string.home_payment_success_msg) : resultStatus);
        finish();
    }

    private void showFailureDialog() {
        // All failure paths end here; the dialog leaves this screen open underneath, so the user
        // can try again.
        ActivityInvoker.launchMessageDialog(mContext, getString(R.string.payment_failure_msg));
    }
}
