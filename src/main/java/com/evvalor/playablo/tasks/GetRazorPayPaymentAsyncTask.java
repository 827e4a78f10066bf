/*
 * A raw-typed AsyncTask that keeps the public key, secret key and payment id passed to its
 * constructor; its doInBackground returns null.
 */
package com.evvalor.playablo.tasks;

import android.os.AsyncTask;

public class GetRazorPayPaymentAsyncTask extends AsyncTask {

    String publicKey, secretKey, paymentId;

    public GetRazorPayPaymentAsyncTask(String publicKey, String secretKey, String paymentId) {
        super();
        this.publicKey = publicKey;
        this.secretKey = secretKey;
        this.paymentId =  paymentId;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return null;
    }
}
