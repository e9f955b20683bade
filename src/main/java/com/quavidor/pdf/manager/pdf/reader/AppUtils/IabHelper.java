/*
 * Setup binds through a ServiceConnection whose onServiceConnected checks one-time-product
 * support, which is required, and subscription support, which is optional. Only after both checks
 * does it set mSetupDone, and queries and purchases check that flag before using mService. An
 * inventory query pages through getPurchases on a new thread and returns its result through a
 * main-looper Handler. A purchase flow stores its listener, request code and item type in fields
 * that handleActivityResult reads and clears. The mDisposed flag makes later calls fail, return
 * early or drop their callbacks.
 */
package com.quavidor.pdf.manager.pdf.reader.AppUtils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * In-app billing (Play Billing v3) over the IInAppBillingService binder.
 *
 * Call startSetup() first; its listener tells whether the store's billing service could be bound
 * and supports billing. After that, queryInventoryAsync() lists what the user owns and
 * launchSubscriptionPurchaseFlow() starts a purchase, whose result comes back through the
 * activity's onActivityResult -> handleActivityResult(). Every purchase is checked against the
 * app's public key: one whose signature does not verify is never reported as owned or bought.
 * Call dispose() when done.
 */
public class IabHelper {

    // Response codes of the store
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // Errors found by this helper itself
    public static final int HELPER_SETUP_FAILED = -1;
    public static final int HELPER_NOT_READY = -2;
    public static final int HELPER_REMOTE_EXCEPTION = -3;
    public static final int HELPER_BAD_RESPONSE = -4;
    public static final int HELPER_VERIFICATION_FAILED = -5;
    public static final int HELPER_SEND_INTENT_FAILED = -6;
    public static final int HELPER_USER_CANCELLED = -7;
    public static final int HELPER_UNKNOWN_PURCHASE_RESPONSE = -8;
    public static final int HELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -9;

    /**
     * Item types passed to isBillingSupported, getPurchases and getBuyIntent; each Purchase keeps
     * the type it was queried or bought under.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Every call to the service passes this API level, and setup fails unless the service reports
     * support for it on one-time products.
     */
    static final int API_VERSION = 3;
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String VENDING_PACKAGE = "com.android.vending";

    // Keys of the bundles and intents the store returns
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private static final String TAG = "IabHelper";
    // Stops a misbehaving service that keeps returning continuation tokens.
    private static final int MAX_PURCHASE_PAGES = 100;

    private final Context mContext;
    private final String mSignatureBase64;
    private final PublicKey mPublicKey;  // null when the key cannot be decoded: nothing verifies
    /**
     * Posts inventory results to the main thread; it is tied to the main looper, so it works
     * whichever thread constructs the helper.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private boolean mDebugLog = false;
    /**
     * mSetupStarted refuses a second startSetup; mSetupDone turns true only after both support
     * checks and dispose clears it; mBound records that bindService succeeded, so dispose unbinds
     * only then.
     */
    private boolean mSetupStarted = false;
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    private boolean mBound = false;
    /**
     * Set during setup; launchSubscriptionPurchaseFlow refuses without it, and queryInventoryAsync
     * skips the subs query.
     */
    private boolean mSubscriptionsSupported = false;

    /**
     * Non-null from a successful connect until disconnect or dispose; callers copy it to a local
     * first, so clearing it later does not affect a call already under way.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    // The purchase flow waiting for its activity result
    private OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Request code and item type mean something only while mPurchaseListener is non-null.
     */
    private int mRequestCode;
    private String mPurchasingItemType;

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

    /**
     * @param ctx             any context; only its application context is kept
     * @param base64PublicKey the app's licence key from the Play Console (X.509, base64)
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeping the application context means the binding is not tied to one activity's
        // lifetime; ctx is the fallback when getApplicationContext returns null.
        Context app = ctx.getApplicationContext();
        mContext = app != null ? app : ctx;
        mSignatureBase64 = base64PublicKey;
        // Decoded once here; an empty or bad key gives null, and verifyPurchase then rejects every
        // purchase.
        mPublicKey = decodePublicKey(base64PublicKey);
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the store's billing service and checks that it supports billing. The listener is told
     * the outcome: at once when the service cannot be bound, otherwise when it connects.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A second call, or a call after dispose, reports HELPER_SETUP_FAILED to the new listener
        // and leaves any existing binding alone.
        if (mDisposed || mSetupStarted) {
            finishSetup(listener, new IabResult(HELPER_SETUP_FAILED,
                    mDisposed ? "IabHelper was disposed." : "Setup was already started."));
            return;
        }
        // Set before binding, so a call made while the connection is still pending is also
        // refused.
        mSetupStarted = true;
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connect that arrives after dispose is dropped, and its listener is never
                // called.
                if (mDisposed) {
                    return;
                }
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    finishSetup(listener, new IabResult(HELPER_SETUP_FAILED,
                            "The billing service gave no binder."));
                    return;
                }
                String packageName = mContext.getPackageName();
                try {
                    // Any code but OK ends setup with that code; for example 3 gives a failed
                    // result whose message ends in "(response: 3:Billing Unavailable)".
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        finishSetup(listener, new IabResult(response,
                                "Error checking for billing v" + API_VERSION + " support."));
                        return;
                    }
                    // A non-OK code here only clears mSubscriptionsSupported; setup still
                    // succeeds.
                    response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
                    mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;
                    logDebug("Subscriptions " + (mSubscriptionsSupported ? "" : "NOT ") + "available.");
                } catch (RemoteException e) {
                    logError("RemoteException while setting up in-app billing: " + e);
                    finishSetup(listener, new IabResult(HELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Set only after both checks, so queries and purchases stay refused until this
                // point.
                mSetupDone = true;
                finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        // Restricting the intent to the store's package keeps the bind from reaching another app's
        // service with the same action.
        serviceIntent.setPackage(VENDING_PACKAGE);
        boolean bound;
        try {
            // bindService can throw, for example SecurityException, as well as return false; both
            // count as not bound.
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            logError("Cannot bind the billing service: " + e);
            bound = false;
        }
        if (bound) {
            mBound = true;
        } else {
            // Dropping the connection when it is not bound keeps dispose from calling
            // unbindService with it.
            mServiceConn = null;
            finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Runs from startSetup itself for early failures and from onServiceConnected otherwise, so the
     * listener may be called before startSetup returns.
     */
    private void finishSetup(OnIabSetupFinishedListener listener, IabResult result) {
        logDebug("Setup finished: " + result);
        if (listener != null) {
            listener.onIabSetupFinished(result);
        }
    }

    /**
     * Lists the owned one-time products and (when supported) subscriptions on a background
     * thread; the listener is called on the main thread. Only purchases whose signature verifies
     * are in the inventory. The inventory is null on failure.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Read once into a local; the worker thread keeps this reference even if mService is
        // cleared afterwards.
        final IInAppBillingService service = mService;
        if (!mSetupDone || mDisposed || service == null) {
            if (listener != null) {
                listener.onQueryInventoryFinished(new IabResult(HELPER_NOT_READY,
                        "In-app billing is not set up."), null);
            }
            return;
        }
        final String packageName = mContext.getPackageName();
        // Captured on the calling thread, so the worker never reads the field.
        final boolean querySubs = mSubscriptionsSupported;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // Both queries fill the same Inventory. The subs query runs only when the
                    // first one returned OK, so a failure keeps its own code.
                    int response = queryPurchases(service, packageName, ITEM_TYPE_INAPP, inventory);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySubs) {
                        response = queryPurchases(service, packageName, ITEM_TYPE_SUBS, inventory);
                    }
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Inventory refresh successful.");
                    } else {
                        result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(HELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (RuntimeException e) {
                    // A runtime exception from the service calls or the parsing becomes
                    // HELPER_BAD_RESPONSE instead of ending the worker thread.
                    logError("Inventory query failed: " + e);
                    result = new IabResult(HELPER_BAD_RESPONSE, "Bad response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // The result is delivered on the main thread; if dispose ran in the meantime, the
                // listener is not called.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDisposed && listener != null) {
                            // On failure the partly filled inventory is withheld and the listener
                            // gets null.
                            listener.onQueryInventoryFinished(finalResult,
                                    finalResult.isSuccess() ? inventory : null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns OK, the first non-OK code from the store, or HELPER_BAD_RESPONSE for a missing
     * bundle or mismatched lists. Purchases from earlier pages stay in the inventory even when a
     * later page fails.
     */
    private int queryPurchases(IInAppBillingService service, String packageName, String itemType,
                               Inventory inventory) throws RemoteException {
        String continueToken = null;
        int pages = 0;
        // Each page's continuation token goes into the next getPurchases call; the first call
        // passes null.
        do {
            Bundle owned = service.getPurchases(API_VERSION, packageName, itemType, continueToken);
            if (owned == null) {
                return HELPER_BAD_RESPONSE;
            }
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Data and signatures are paired by index, so a size mismatch rejects the whole page.
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                return HELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < dataList.size(); i++) {
                String purchaseData = dataList.get(i);
                String signature = signatureList.get(i);
                // Entries that fail verification or parsing are skipped one by one and do not
                // change the returned code.
                if (!verifyPurchase(purchaseData, signature)) {
                    logError("Ignoring a " + itemType + " purchase whose signature does not verify.");
                    continue;
                }
                try {
                    // A later entry with the same SKU replaces an earlier one in the inventory
                    // map.
                    inventory.addPurchase(new Purchase(itemType, purchaseData, signature));
                } catch (JSONException e) {
                    logError("Ignoring a purchase with bad JSON: " + e);
                }
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken) && ++pages < MAX_PURCHASE_PAGES);
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Asks the store for a subscription purchase of the SKU. A refusal is reported to the listener
     * at once; otherwise the store's purchase screen is started for requestCode and its result must
     * be passed to handleActivityResult().
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener) {
        IInAppBillingService service = mService;
        if (!mSetupDone || mDisposed || service == null) {
            reportPurchase(listener, new IabResult(HELPER_NOT_READY, "In-app billing is not set up."), null);
            return;
        }
        // Checked before any service call, so a device without subscription support never gets a
        // buy request.
        if (!mSubscriptionsSupported) {
            reportPurchase(listener, new IabResult(HELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        try {
            logDebug("Requesting buy intent for " + sku);
            // The developer payload is sent as an empty string.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_SUBS, "");
            if (buyIntentBundle == null) {
                reportPurchase(listener, new IabResult(HELPER_BAD_RESPONSE, "No reply to the buy request."), null);
                return;
            }
            // A reply without RESPONSE_CODE counts as OK; for example 7 reaches the listener as
            // "Unable to buy item (response: 7:Item Already Owned)".
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                reportPurchase(listener, new IabResult(response, "Unable to buy item"), null);
                return;
            }
            Parcelable buyIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            if (!(buyIntent instanceof PendingIntent)) {
                reportPurchase(listener, new IabResult(HELPER_BAD_RESPONSE, "The store sent no purchase screen."), null);
                return;
            }
            // The flow is recorded before the screen starts, so its result finds it; a new launch
            // overwrites any flow still pending.
            mPurchaseListener = listener;
            mRequestCode = requestCode;
            mPurchasingItemType = ITEM_TYPE_SUBS;
            act.startIntentSenderForResult(((PendingIntent) buyIntent).getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Clearing the listener keeps a later activity result from being reported to it as
            // well.
            mPurchaseListener = null;
            reportPurchase(listener, new IabResult(HELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            mPurchaseListener = null;
            reportPurchase(listener, new IabResult(HELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    private void reportPurchase(OnIabPurchaseFinishedListener listener, IabResult result, Purchase purchase) {
        logDebug("Purchase finished: " + result);
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    /**
     * Handles the result of the purchase screen. Returns false when the result is not for the
     * pending purchase flow (another request code, or no flow pending).
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is compared only while a flow is pending; after dispose, every result
        // is left to the caller.
        if (mDisposed || mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        String itemType = mPurchasingItemType;
        // Cleared before any report, so each flow's listener is called at most once, even if it
        // starts a new flow.
        mPurchaseListener = null;

        if (data == null) {
            reportPurchase(listener, new IabResult(HELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // Extras without RESPONSE_CODE count as OK, so success needs only RESULT_OK from the
        // screen and a valid purchase.
        int responseCode = getResponseCode(data.getExtras());
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (purchaseData == null || signature == null) {
                reportPurchase(listener, new IabResult(HELPER_BAD_RESPONSE,
                        "IAB returned null purchase data or signature"), null);
                return true;
            }
            Purchase purchase;
            // Parsed before verification so the failure message can name the SKU; a parse error is
            // reported as HELPER_BAD_RESPONSE without checking the signature.
            try {
                purchase = new Purchase(itemType, purchaseData, signature);
            } catch (JSONException e) {
                reportPurchase(listener, new IabResult(HELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            if (!verifyPurchase(purchaseData, signature)) {
                reportPurchase(listener, new IabResult(HELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), null);
                return true;
            }
            reportPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            reportPurchase(listener, new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel from the screen maps to the helper's own -7, not the store's 1.
            reportPurchase(listener, new IabResult(HELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            reportPurchase(listener, new IabResult(HELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /** Unbinds the billing service. The helper cannot be used afterwards; calling it again is harmless. */
    public void dispose() {
        logDebug("Disposing.");
        // Unbinds only when bindService succeeded; an exception from unbindService is logged, and
        // the reset below still runs.
        if (mBound && mServiceConn != null) {
            try {
                mContext.unbindService(mServiceConn);
            } catch (Exception e) {
                logError("Unbinding the billing service failed: " + e);
            }
        }
        mBound = false;
        mServiceConn = null;
        mService = null;
        mSetupDone = false;
        mPurchaseListener = null;
        // Set last. It makes startSetup fail, refuses queries and purchases, drops late connects
        // and keeps pending inventory results from reaching their listener.
        mDisposed = true;
    }

    /** True when signature is the store's signature of signedData under the app's public key. */
    boolean verifyPurchase(String signedData, String signature) {
        // A missing key, or empty data or signature, is a plain rejection rather than an
        // exception.
        if (mPublicKey == null || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // Checks an RSA signature over the SHA-1 digest of the UTF-8 bytes of the exact JSON
            // text; any change to that text, or a malformed base64 signature, gives false.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(mPublicKey);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logError("Signature check failed: " + e);
            return false;
        }
    }

    /**
     * Expects base64 of an X.509-encoded RSA public key; any decoding or key error is logged and
     * gives null.
     */
    private static PublicKey decodePublicKey(String base64PublicKey) {
        if (TextUtils.isEmpty(base64PublicKey)) {
            Log.e(TAG, "No public key: no purchase will verify.");
            return null;
        }
        try {
            byte[] encoded = Base64.decode(base64PublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception e) {
            Log.e(TAG, "Invalid public key: no purchase will verify. " + e);
            return null;
        }
    }

    /** The response code in a store bundle or intent extras; a missing code means OK. */
    static int getResponseCode(Bundle bundle) {
        // A null bundle, as Intent.getExtras can return, is treated like a bundle without the
        // code.
        Object o = bundle != null ? bundle.get(RESPONSE_CODE) : null;
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return (Integer) o;
        } else if (o instanceof Long) {
            // A Long is narrowed to int; for example 6L gives 6.
            return (int) ((Long) o).longValue();
        }
        Log.e(TAG, "Unexpected type for RESPONSE_CODE: " + o.getClass().getName());
        // Any other type becomes HELPER_BAD_RESPONSE, which callers pass on like a store error.
        return HELPER_BAD_RESPONSE;
    }

    /** A short description of a response code, for IabResult messages. */
    public static String getResponseDesc(int code) {
        // Store codes have fixed text; helper and unknown codes prefix the number, for example -4
        // gives "-4:Bad response received" and 42 gives "42:Unknown".
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: return "2:Service Unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
            case HELPER_SETUP_FAILED: return code + ":Setup failed";
            case HELPER_NOT_READY: return code + ":Not set up";
            case HELPER_REMOTE_EXCEPTION: return code + ":Remote exception during initialization";
            case HELPER_BAD_RESPONSE: return code + ":Bad response received";
            case HELPER_VERIFICATION_FAILED: return code + ":Purchase signature verification failed";
            case HELPER_SEND_INTENT_FAILED: return code + ":Send intent failed";
            case HELPER_USER_CANCELLED: return code + ":User cancelled";
            case HELPER_UNKNOWN_PURCHASE_RESPONSE: return code + ":Unknown purchase response";
            case HELPER_SUBSCRIPTIONS_NOT_AVAILABLE: return code + ":Subscriptions not available";
            default: return code + ":Unknown";
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            // Debug messages appear only after enableDebugLogging(true).
            Log.d(TAG, msg);
        }
    }

    private void logError(String msg) {
        // Errors are logged whatever the debug flag says.
        Log.e(TAG, "In-app billing error: " + msg);
    }
}
