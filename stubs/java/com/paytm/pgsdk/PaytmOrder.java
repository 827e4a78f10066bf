// Stand-in for the Paytm PG SDK's com.paytm.pgsdk.PaytmOrder, because the Paytm SDK (pgsdk) can't be had
// from Maven Central here. Holds the order parameters handed to PaytmPGService.
package com.paytm.pgsdk;

import java.util.HashMap;
import java.util.Map;

public class PaytmOrder {

    private final Map<String, String> requestParamMap;

    public PaytmOrder(Map<String, String> requestParamMap) {
        this.requestParamMap = new HashMap<String, String>(requestParamMap);
    }

    public Map<String, String> getRequestParamMap() {
        return requestParamMap;
    }
}
