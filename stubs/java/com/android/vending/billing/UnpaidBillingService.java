// Stand-in billing service binder for tests (not an SDK class; never declared in the manifest):
// answers as the store would for a user who has bought nothing, and never sells anything.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Hand it to Robolectric for the billing intent, e.g.
 * {@code shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service)}.
 * getBuyIntent always answers BILLING_UNAVAILABLE, so no app code path can obtain a purchase;
 * owned items exist only when a test adds them with {@link #registerPurchase} or
 * {@link #registerSignedPurchase}.
 */
public class UnpaidBillingService extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Price reported for every requested SKU. */
    private static final String PRICE = "USD 1.99";

    private static final class Owned {
        final String type;
        final String sku;
        final String token;
        final String json;
        final String signature;

        Owned(String type, String sku, String token, String json, String signature) {
            this.type = type;
            this.sku = sku;
            this.token = token;
            this.json = json;
            this.signature = signature;
        }
    }

    private final List<Owned> owned = new ArrayList<Owned>();
    private int nextOrder = 1;

    /**
     * Test hook: makes the user own {@code sku} of {@code type} ("inapp" or "subs") with an empty
     * signature, so helpers that verify signatures refuse it. Returns the purchase JSON as
     * getPurchases will report it.
     */
    public synchronized String registerPurchase(String sku, String type) {
        int n = nextOrder++;
        String token = "standin." + type + "." + sku + "." + n;
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "STANDIN." + n);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", "");
            json.put("purchaseToken", token);
            String data = json.toString();
            owned.add(new Owned(type, sku, token, data, ""));
            return data;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Test hook: makes the user own the purchase described by {@code purchaseJson} (which must
     * hold "productId" and "purchaseToken"), reported with {@code signature} as given.
     */
    public synchronized void registerSignedPurchase(String type, String purchaseJson, String signature) {
        try {
            JSONObject json = new JSONObject(purchaseJson);
            owned.add(new Owned(type, json.getString("productId"), json.getString("purchaseToken"),
                    purchaseJson, signature));
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad purchase JSON", e);
        }
    }

    private static boolean knownType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && knownType(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle reply = new Bundle();
        ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
        if (skus == null || !knownType(type)) {
            reply.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return reply;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            try {
                JSONObject json = new JSONObject();
                json.put("productId", sku);
                json.put("type", type);
                json.put("price", PRICE);
                json.put("price_amount_micros", 1990000L);
                json.put("price_currency_code", "USD");
                json.put("title", sku);
                json.put("description", sku);
                details.add(json.toString());
            } catch (JSONException e) {
                // cannot happen for plain strings and numbers
            }
        }
        reply.putInt("RESPONSE_CODE", RESULT_OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    /** Nothing can be bought here: always BILLING_UNAVAILABLE, with no BUY_INTENT. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return reply;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                                            String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Owned o : owned) {
            if (o.type.equals(type)) {
                skus.add(o.sku);
                data.add(o.json);
                signatures.add(o.signature);
            }
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", RESULT_OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    /** Consumes a registered one-time ("inapp") purchase; anything else is not owned. */
    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        Iterator<Owned> it = owned.iterator();
        while (it.hasNext()) {
            Owned o = it.next();
            if ("inapp".equals(o.type) && o.token.equals(purchaseToken)) {
                it.remove();
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
