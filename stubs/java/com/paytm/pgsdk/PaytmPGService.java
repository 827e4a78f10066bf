// Stand-in for the Paytm PG SDK's com.paytm.pgsdk.PaytmPGService, because the Paytm SDK (pgsdk) and its
// payment gateway can't be had here. No payment page is shown and no money moves: every transaction is
// answered "TXN_FAILURE" (not paid), unless a test's own call to setNextTransactionStatus(...) chose the
// status of the next transaction.
package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class PaytmPGService {

    public static final String STATUS_SUCCESS = "TXN_SUCCESS";
    public static final String STATUS_FAILURE = "TXN_FAILURE";

    private static String nextTransactionStatus;

    private PaytmOrder order;

    /**
     * Test hook: the status ("TXN_SUCCESS", "TXN_FAILURE", ...) that the next transaction reports.
     * Used once; afterwards transactions report "TXN_FAILURE" again.
     */
    public static synchronized void setNextTransactionStatus(String status) {
        nextTransactionStatus = status;
    }

    private static synchronized String takeNextTransactionStatus() {
        String status = nextTransactionStatus == null ? STATUS_FAILURE : nextTransactionStatus;
        nextTransactionStatus = null;
        return status;
    }

    public synchronized void initialize(PaytmOrder order, Object clientCertificate) {
        this.order = order;
    }

    public synchronized void startPaymentTransaction(Context context, boolean hideHeader,
            boolean sendAllChecksumResponseParametersToPGServer,
            final PaytmPaymentTransactionCallback callback) {
        final PaytmOrder currentOrder = order;
        Handler handler = new Handler(Looper.getMainLooper());
        if (currentOrder == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.someUIErrorOccurred("Payment order not initialized");
                }
            });
            return;
        }
        final String status = takeNextTransactionStatus();
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onTransactionResponse(createResponse(currentOrder.getRequestParamMap(), status));
            }
        });
    }

    private static Bundle createResponse(Map<String, String> params, String status) {
        boolean success = STATUS_SUCCESS.equals(status);
        Bundle response = new Bundle();
        response.putString("STATUS", status);
        response.putString("MID", params.get("MID"));
        response.putString("ORDERID", params.get("ORDER_ID"));
        response.putString("TXNAMOUNT", params.get("TXN_AMOUNT"));
        response.putString("CURRENCY", "INR");
        response.putString("RESPCODE", success ? "01" : "227");
        response.putString("RESPMSG", success ? "Txn Success" : "Payment gateway not available");
        return response;
    }
}
