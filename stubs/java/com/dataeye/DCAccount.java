/* Stand-in for the DataEye analytics SDK (analytics: not rebuilt). It logs what it would send. */
package com.dataeye;

import android.util.Log;

public class DCAccount {
    public static void logout() {
        Log.i(DCAgent.TAG, "account logout");
    }
}
