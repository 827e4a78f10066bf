/*
 * Builds a delete-offer JSON for one quiz id and posts it to the move-offer-to-log service. The
 * response is ignored and no caller is notified.
 */
package com.evvalor.playablo.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;

import org.json.JSONObject;

public class MoveOfferToLogAsync extends AsyncTask<Void, Void, Void> {
    int qId;
    Context context;

    public MoveOfferToLogAsync(int qId, Context context) {
        this.qId = qId;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        JSONObject jsonObject = new RequestJsonCreator(context).createDeleteOfferJson(qId);
        WebServiceHandler.getMoveOfferToLog(context, jsonObject);
        return null;
    }
}
