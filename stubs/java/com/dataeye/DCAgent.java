/* Stand-in for the DataEye analytics SDK (analytics: not rebuilt). It logs what it would send. */
package com.dataeye;

import android.content.Context;
import android.util.Log;

public class DCAgent {
    static final String TAG = "DataEye";

    public static void onResume(Context context) {
        Log.i(TAG, "session resume");
    }

    public static void onPause(Context context) {
        Log.i(TAG, "session pause");
    }

    public static void onKillProcessOrExit() {
        Log.i(TAG, "session end");
    }
}
