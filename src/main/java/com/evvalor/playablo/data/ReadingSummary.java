/*
 * Holds eight integer counters for one reading, which callers fill through setters and read back
 * either one at a time or together as one JSON string from getAllParams. No counter is derived
 * from another, and each setter overwrites only its own value.
 */
package com.evvalor.playablo.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadingSummary {
    private int nRef;
    private int nHyp;
    private int nCorr;
    private int nErr;
    private int nSub;
    private int nDel;
    private int nIns;
    private int speakingTime;

    /**
     * Starts every counter at 0, so an instance that is never set still serializes to eight keys
     * that all map to 0.
     */
    public ReadingSummary() {
        nRef = 0;
        nHyp = 0;
        nCorr = 0;
        nErr = 0;
        nSub = 0;
        nDel = 0;
        nIns = 0;
        speakingTime = 0;
    }

    public int getnRef() {
        return nRef;
    }

    public void setnRef(int nRef) {
        this.nRef = nRef;
    }

    public int getnHyp() {
        return nHyp;
    }

    public void setnHyp(int nHyp) {
        this.nHyp = nHyp;
    }

    public int getnCorr() {
        return nCorr;
    }

    public void setnCorr(int nCorr) {
        this.nCorr = nCorr;
    }

    public int getnErr() {
        return nErr;
    }

    public void setnErr(int nErr) {
        this.nErr = nErr;
    }

    public int getnSub() {
        return nSub;
    }

    public void setnSub(int nSub) {
        this.nSub = nSub;
    }

    public int getnDel() {
        return nDel;
    }

    public void setnDel(int nDel) {
        this.nDel = nDel;
    }

    public int getnIns() {
        return nIns;
    }

    public void setnIns(int nIns) {
        this.nIns = nIns;
    }

    public int getSpeakingTime() {
        return speakingTime;
    }

    public void setSpeakingTime(int speakingTime) {
        this.speakingTime = speakingTime;
    }

    /**
     * Builds a new JSONObject on each call, copying the current counter values under keys spelled
     * like the fields, and returns its text. Later setter calls do not change a string that was
     * already returned.
     */
    public String getAllParams() {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("nHyp", this.nHyp);
            jsonObject.put("nRef", this.nRef);
            jsonObject.put("nCorr", this.nCorr);
            jsonObject.put("nErr", this.nErr);
            jsonObject.put("nSub", this.nSub);
            jsonObject.put("nDel", this.nDel);
            jsonObject.put("nIns", this.nIns);
            jsonObject.put("speakingTime", this.speakingTime);
        }
        catch (JSONException e)
        {
            // If a put fails, the stack trace is printed and the method still returns the keys
            // added before the failure, so the caller never sees an exception.
            e.printStackTrace();
        }
        catch(NullPointerException e)
        {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
