/* Stand-in for Google Play in-app billing (billing: not rebuilt). It keeps the helper's calls and
 * rules: setup, one async operation at a time, a purchase started for result and answered through
 * handleActivityResult, an inventory of owned items, consumption. The store answers unpaid: a
 * purchase answer fails and nothing is owned, unless a test's own call to setPaid(true) makes the
 * store's answers paid. */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private static final String TAG = "IabHelper";
    /** The store's items owned by this device's account, by sku. */
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();
    private static boolean sPaid = false;
    private static Intent sPendingRequest;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    private String mAsyncOperation = null;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * The context and key are ignored, so no billing service is bound; the real helper keeps the
     * key to verify purchase signatures.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        logDebug("IAB helper created.");
    }

    /** A test's own call: the store answers purchases paid (true) or unpaid (false). */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    /** The store's answer to the purchase request now open: unpaid unless a test set it paid. */
    public static Intent storeAnswer() {
        Intent answer = new Intent();
        if (!sPaid || sPendingRequest == null) {
            return answer.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
        }
        try {
            JSONObject data = new JSONObject()
                    .put("productId", sPendingRequest.getStringExtra("sku"))
                    .put("developerPayload", sPendingRequest.getStringExtra("developerPayload"))
                    .put("purchaseToken", UUID.randomUUID().toString());
            return answer.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK)
                    .putExtra(RESPONSE_INAPP_PURCHASE_DATA, data.toString())
                    .putExtra(RESPONSE_INAPP_SIGNATURE, "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        logDebug("Starting in-app billing setup.");
        mSetupDone = true;
        // Setup always succeeds here, posted to the main looper; the real helper binds the billing
        // service and can report billing unavailable.
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        final Inventory inv = new Inventory(new ArrayList<>(sOwned.values()));
        mHandler.post(new Runnable() {
            public void run() {
                flagEndAsync();
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        logDebug("Constructing buy intent for " + sku);
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        sPendingRequest = new Intent(ACTION_PURCHASE).putExtra("sku", sku)
                .putExtra("developerPayload", extraData);
        act.startActivityForResult(sPendingRequest, requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode) return false;
        checkSetupDone("handleActivityResult");
        flagEndAsync();
        sPendingRequest = null;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
            try {
                // No signature check is made here, unlike the real helper, which verifies the
                // purchase data against the public key and fails the purchase when that check
                // fails.
                Purchase purchase = new Purchase(purchaseData, data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
                sOwned.put(purchase.getSku(), purchase);
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else {
            // Every failed answer becomes a user cancel here; the real helper reports a non-OK
            // store response under that response code and only RESULT_CANCELED as a cancel.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
        return true;
    }

    public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        final Purchase p = purchase;
        // Unlike the real helper, consumption neither runs on a worker thread nor marks an async
        // operation, so it can overlap another one without the exception flagStartAsync throws.
        final IabResult result = consume(p);
        mHandler.post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(p, result);
            }
        });
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        checkSetupDone("consume");
        final List<IabResult> results = new ArrayList<>();
        for (Purchase p : purchases) {
            results.add(consume(p));
        }
        mHandler.post(new Runnable() {
            public void run() {
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        mDisposed = true;
        mPurchaseListener = null;
    }

    private IabResult consume(Purchase p) {
        if (sOwned.remove(p.getSku()) == null) {
            return new IabResult(8, "Item not owned: " + p.getSku());
        }
        logDebug("Successfully consumed sku: " + p.getSku());
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + p.getSku());
    }

    private void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void flagStartAsync(String operation) {
        if (mAsyncOperation != null) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation(" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }

    private void flagEndAsync() {
        mAsyncOperation = null;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
