/* Stand-in for Google Play in-app billing (billing: not rebuilt); see IabHelper. */
package com.example.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<>();

    Inventory(Iterable<Purchase> owned) {
        for (Purchase p : owned) {
            mPurchases.put(p.getSku(), p);
        }
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}
