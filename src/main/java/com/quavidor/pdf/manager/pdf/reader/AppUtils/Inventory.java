package com.quavidor.pdf.manager.pdf.reader.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases owned by the user, by SKU, as filled in by IabHelper.queryInventoryAsync. Only
 * purchases whose signature verified are added.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    /** The purchase of this SKU, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
