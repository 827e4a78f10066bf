/*
 * Holds the fields of one Paytm order under the upper-case keys given by their SerializedName
 * annotations, which Gson uses as the field names when it writes them. The constructor fills every
 * field at once; custId and MERC_UNQ_REF are derived from its arguments, the others are stored as
 * given, and the getters only read them back.
 */
package com.evvalor.playablo.payTM;

import com.google.gson.annotations.SerializedName;

/**
 * The parameters of one Paytm order, as they are sent to the checksum script and to the Paytm SDK.
 */
public class Paytm {

    @SerializedName("MID")
    private String mId;

    @SerializedName("ORDER_ID")
    private String orderId;

    @SerializedName("CUST_ID")
    private String custId;

    @SerializedName("CHANNEL_ID")
    private String channelId;

    @SerializedName("TXN_AMOUNT")
    private String txnAmount;

    @SerializedName("WEBSITE")
    private String website;

    @SerializedName("CALLBACK_URL")
    private String callBackUrl;

    @SerializedName("INDUSTRY_TYPE_ID")
    private String industryTypeId;

    @SerializedName("EMAIL")
    private String EMAIL;

    @SerializedName("MOBILE_NO")
    private String MOBILE_NO;

    @SerializedName("MERC_UNQ_REF")
    private String MERC_UNQ_REF;

    public Paytm(String mId, String channelId, String txnAmount, String website, String callBackUrl,
                 String industryTypeId, String orderId, String mobileNo, String email) {
        this.mId = mId;
        this.orderId = orderId;
        this.channelId = channelId;
        this.txnAmount = txnAmount;
        this.website = website;
        this.callBackUrl = callBackUrl;
        this.industryTypeId = industryTypeId;
        // A null mobile number or e-mail becomes an empty string, so the custId step below can
        // call isEmpty and concatenate without a null check.
        this.MOBILE_NO = mobileNo == null ? "" : mobileNo;
        this.EMAIL = email == null ? "" : email;
        // the customer is the paying parent: known by the mobile number, else by the e-mail
        this.custId = "CUST" + (!this.MOBILE_NO.isEmpty() ? this.MOBILE_NO : this.EMAIL).replaceAll("[^A-Za-z0-9@._-]", "");
        // the merchant's own reference to the order, echoed back by Paytm
        this.MERC_UNQ_REF = "PB_" + orderId;
    }

    public String getmId() {
        return mId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getCustId() {
        return custId;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getTxnAmount() {
        return txnAmount;
    }

    public String getWebsite() {
        return website;
    }

    public String getCallBackUrl() {
        return callBackUrl;
    }

    public String getIndustryTypeId() {
        return industryTypeId;
    }

    public String getEMAIL() {
        return EMAIL;
    }

    public String getMOBILE_NO() {
        return MOBILE_NO;
    }

    public String getMERC_UNQ_REF() {
        return MERC_UNQ_REF;
    }
}
