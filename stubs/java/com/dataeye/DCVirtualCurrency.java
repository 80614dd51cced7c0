/* Stand-in for the DataEye analytics SDK (analytics: not rebuilt). It logs what it would send. */
package com.dataeye;

import android.util.Log;

public class DCVirtualCurrency {
    public static void paymentSuccess(String orderId, String iapId, double amount, String currency,
                                      String paymentType) {
        Log.i(DCAgent.TAG, "payment " + orderId + " " + iapId + " " + amount + " " + currency + " "
                + paymentType);
    }
}
