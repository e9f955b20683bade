/*
 * Shows the offers for subscriptions and ad removal and runs their purchase. onCreate wires the
 * rows, hides those the PDFManagerApplication flags mark as owned, and calls init to bind the
 * in-app billing service. Once the service connects, two worker threads query the subscription and
 * ad-removal SKUs and post price labels back to the UI thread. A tap on a row stores its SKU in
 * appIds and builds an IabHelper. The helper's setup leads to an inventory query, and that leads
 * to the purchase flow. The result comes back through onActivityResult to
 * mPurchaseFinishedListener, which saves a flag in shared preferences and closes the screen.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;
import com.quavidor.pdf.manager.pdf.reader.AppUtils.IabHelper;
import com.quavidor.pdf.manager.pdf.reader.AppUtils.IabResult;
import com.quavidor.pdf.manager.pdf.reader.AppUtils.Inventory;
import com.quavidor.pdf.manager.pdf.reader.AppUtils.Purchase;
import com.quavidor.pdf.manager.pdf.reader.PDFManagerApplication;
import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseActivity extends AppCompatActivity implements View.OnClickListener {

     /**
      * Price labels, filled in only when the SKU details arrive from the billing service.
      */
     TextView oneMonthTV1, sixMonthTV1, oneYearTV1, adsRemoveTV1;
    /**
     * Clickable rows, one per offer; a row is hidden when its flag says it is already owned.
     */
    RelativeLayout oneMonthRL, sixMonthRL, oneYearRL, adsRemoveRL;

    /**
     * Created in init and unbound in onDestroy.
     */
    ServiceConnection serviceConnection;
    /**
     * Set on the main thread in onServiceConnected and read by the two query threads; it stays
     * null until the service connects.
     */
    public IInAppBillingService mService;

    ImageView closeIV;

    /**
     * Points at this activity; the listeners use it to reach resources.
     */
    Activity activity;
    /**
     * The "pdfmanager" preferences file, where the listener writes purchase flags.
     */
    SharedPreferences sharedPreferences;

    /**
     * Passed to the purchase flow and handed back in onActivityResult, so the helper can tell its
     * own result apart.
     */
    public static int REQUEST_CODE = 10001;

    /**
     * True only when the inventory holds a purchase for the selected SKU and
     * verifyDeveloperPayload accepts it.
     */
    Boolean isSubscribedToAnyPack;
    /**
     * A failed result, a null purchase or a rejected payload returns early and leaves the screen
     * as it is. Otherwise the SKU is compared with the four string resources in turn. On a match,
     * the flag is saved, the row is hidden and the activity closes. A SKU that matches none leaves
     * the screen open.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            log("Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                log("Error purchasing: " + result);
                return;
            }
            if (purchase == null)
                return;

            if (!verifyDeveloperPayload(purchase)) {
                log("Error purchasing. Authenticity verification failed.");
                return;
            }

            log("Purchase Done::::." + purchase.getSku());

            if(purchase.getSku().equals(activity.getResources().getString(R.string.in_app_ads))){
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                sharedPreferences.edit().putBoolean(Constants.ADSREMOVED, true).apply();
                adsRemoveRL.setVisibility(View.GONE);
                finish();
            }
            else if(purchase.getSku().equals(activity.getResources().getString(R.string.in_app_one_month))){
                sharedPreferences.edit().putBoolean(Constants.ONEMONTHSUBSCRIBE, true).apply();
                oneMonthRL.setVisibility(View.GONE);
                finish();
            }
            else if(purchase.getSku().equals(activity.getResources().getString(R.string.in_app_six_month))){
                sharedPreferences.edit().putBoolean(Constants.SIXMONTHSUBSCRIBE, true).apply();
                sixMonthRL.setVisibility(View.GONE);
                finish();
            }
            else if(purchase.getSku().equals(activity.getResources().getString(R.string.in_app_one_year))){
                sharedPreferences.edit().putBoolean(Constants.ONEYEARSUBSCRIBE, true).apply();
                oneYearRL.setVisibility(View.GONE);
                finish();
            }

        }
    };

    /**
     * Logs how consumption ended and returns early once the helper has been disposed.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            log("Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (mHelper == null)
                return;

            if (result.isSuccess()) {
                log("Consumption successful. Provisioning.");
            } else {
                log("Error while consuming: " + result);
            }
            log("End consumption flow.");
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in init.
        unbindService(serviceConnection);
    }

    /**
     * Builds the connection first and then binds. The SKU queries start only from
     * onServiceConnected, so mService is set before either query thread reads it. Any exception is
     * printed, and the rows stay as onCreate left them.
     */
    private void init() {

        try {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                }

                @Override
                public void onServiceConnected(ComponentName name,
                                               IBinder service) {
                    // Turns the raw binder into the billing interface.
                    mService = IInAppBillingService.Stub.asInterface(service);
                    // Each query runs on its own thread, so the two may finish in either order.
                    getSubscriptionSkuDetails();
                    getAdRemoveSkuDetails();
                }
            };

            // The explicit package is needed because Android 5.0 and later reject implicit intents
            // passed to bindService.
            Intent serviceIntent = new Intent(
                    "com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the service, using API version 3 and type "subs", for the details of the three
     * subscription SKUs.
     */
    private void getSubscriptionSkuDetails() {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ArrayList<String> skuList = new ArrayList<String>();
                            skuList.add(getResources().getString(R.string.in_app_one_month));
                            skuList.add(getResources().getString(R.string.in_app_six_month));
                            skuList.add(getResources().getString(R.string.in_app_one_year));
                            Bundle querySkus = new Bundle();
                            querySkus.putStringArrayList(
                                    "ITEM_ID_LIST", skuList);

                            // getSkuDetails is a blocking call to another process, which is why it
                            // runs off the main thread.
                            Bundle skuDetails = mService.getSkuDetails(3,
                                    getPackageName(), "subs", querySkus);


                            // A response code of 0 means success; any other code leaves all rows
                            // unchanged.
                            int response = skuDetails.getInt("RESPONSE_CODE");
                            if (response == 0) {
                                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                                System.out.println(">>>>> getting sku detail");
                                for (int i = 0; i < responseList.size(); i++) {
                                    try {
                                        JSONObject object = new JSONObject(responseList.get(i));
                                        System.out.println(">>>>>> SKU DETAIL:::" + object.toString());
                                        // The price comes formatted with its currency symbol and
                                        // is cleaned below before it is parsed.
                                        String priceStr = object.getString("price").trim();

                                        // keep only digits and the decimal point
                                        StringBuilder priceUpdateStr = new StringBuilder();
                                        // For example "$4.99" becomes "4.99", and "₹1,234.00"
                                        // becomes "1234.00".
                                        for (int j = 0; j < priceStr.length(); j++) {
                                            char character = priceStr.charAt(j);
                                            if (character >= '0' && character <= '9') {
                                                priceUpdateStr.append(character);
                                            } else if (Character.toString(character).equalsIgnoreCase(".")) {
                                                priceUpdateStr.append(character);
                                            }
                                        }
                                        final String productId = object.getString("productId");
                                        final String currencyCode = object.getString("price_currency_code");

                                        // Views may only be changed on the main thread, so each
                                        // entry posts its own update. The update captures the
                                        // cleaned price and the ids.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Each offer is shown only when its
                                                // PDFManagerApplication flag is false. These are the
                                                // same flags onCreate checks, so a row hidden there
                                                // stays hidden.
                                                if (productId.equalsIgnoreCase(getResources().getString(R.string.in_app_one_month)) && !PDFManagerApplication.getOneMonthSubscribe()) {
                                                    try {
                                                        // Float's string form drops trailing zeros, so
                                                        // "4.90" shows as "USD 4.9/Month".
                                                        float price = Float.valueOf(priceUpdateStr.toString());
                                                        oneMonthTV1.setText(currencyCode + " " + price + "/Month");
                                                    } catch (Exception ex) {
                                                        // Used when the cleaned string is not a number, for
                                                        // example when the price had no digits and the
                                                        // string is empty.
                                                        oneMonthTV1.setText(currencyCode + " " + priceUpdateStr.toString() + "/Month");
                                                    }
                                                    oneMonthRL.setVisibility(View.VISIBLE);
                                                } else if (productId.equalsIgnoreCase(getResources().getString(R.string.in_app_six_month)) && !PDFManagerApplication.getSixMonthSubscribe()) {
                                                    try {
                                                        float price = Float.valueOf(priceUpdateStr.toString());
                                                        // Shown as a monthly figure: 29.94 / 6 = 4.99, and
                                                        // "%.2f" prints "4.99" using the default locale's
                                                        // decimal separator.
                                                        price = price / 6;
                                                        sixMonthTV1.setText(currencyCode + " " + String.format("%.2f", price) + "/Month");
                                                    } catch (Exception ex) {
                                                        sixMonthTV1.setText(currencyCode + " " + priceUpdateStr.toString() + "/6 Months");
                                                    }
                                                    sixMonthTV1.setVisibility(View.VISIBLE);
                                                } else if (productId.equalsIgnoreCase(getResources().getString(R.string.in_app_one_year)) && !PDFManagerApplication.getOneYearSubscribe()) {
                                                    try {
                                                        float price = Float.valueOf(priceUpdateStr.toString());
                                                        // The same for a year: 47.88 / 12 = 3.99 per month.
                                                        price = price / 12;
                                                        oneYearTV1.setText(currencyCode + " " + String.format("%.2f", price) + "/Month");
                                                    } catch (Exception ex) {
                                                        // The fallback shows the whole amount per year
                                                        // instead of a monthly figure.
                                                        oneYearTV1.setText(currencyCode + " " + priceUpdateStr.toString() + "/Year");
                                                    }
                                                    oneYearTV1.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                    } catch (JSONException e) {
                                        // A malformed entry is skipped and the rest of the list is
                                        // still processed.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (RemoteException e) {
                            // The service call failed; the query is dropped without a message and
                            // the rows stay as they were.
                            e.printStackTrace();
                        }
                    }
                }
        ).start();
    }

    /**
     * Follows the same steps as getSubscriptionSkuDetails, but with type "inapp" and only the
     * ad-removal SKU.
     */
    private void getAdRemoveSkuDetails() {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ArrayList<String> skuList = new ArrayList<String>();
                            skuList.add(getResources().getString(R.string.in_app_ads));

                            Bundle querySkus = new Bundle();
                            querySkus.putStringArrayList(
                                    "ITEM_ID_LIST", skuList);

                            Bundle skuDetails = mService.getSkuDetails(3,
                                    getPackageName(), "inapp", querySkus);

                            int response = skuDetails.getInt("RESPONSE_CODE");
                            if (response == 0) {
                                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                                System.out.println(">>>>> getting sku detail");
                                for (int i = 0; i < responseList.size(); i++) {
                                    try {
                                        JSONObject object = new JSONObject(responseList.get(i));
                                        System.out.println(">>>>>> SKU DETAIL:::" + object.toString());
                                        String priceStr = object.getString("price").trim();

                                        // keep only digits and the decimal point
                                        StringBuilder priceUpdateStr = new StringBuilder();
                                        for (int j = 0; j < priceStr.length(); j++) {
                                            char character = priceStr.charAt(j);
                                            if (character >= '0' && character <= '9') {
                                                priceUpdateStr.append(character);
                                            } else if (Character.toString(character).equalsIgnoreCase(".")) {
                                                priceUpdateStr.append(character);
                                            }
                                        }
                                        final String productId = object.getString("productId");
                                        final String currencyCode = object.getString("price_currency_code");

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (productId.equalsIgnoreCase(getResources().getString(R.string.in_app_ads)) && !PDFManagerApplication.getAdRemoved()) {
                                                    // The cleaned digits are shown without parsing, for
                                                    // example "USD 2.99/Ads Remove".
                                                    adsRemoveTV1.setText(currencyCode + " " + priceUpdateStr.toString() + "/Ads Remove");
                                                    adsRemoveRL.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
        ).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views and listeners are set up and owned rows hidden before init binds the service.
        // Only then can the asynchronous price updates find the views ready.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_in_app_purchase);

        activity = this;

        // The same file name the purchase listener writes through this field.
        sharedPreferences = activity.getSharedPreferences("pdfmanager",MODE_PRIVATE);

        closeIV = findViewById(R.id.close_iv);
        closeIV.setOnClickListener(this);

        oneMonthTV1 = findViewById(R.id.one_month_tv);
        sixMonthTV1 = findViewById(R.id.six_month_tv);
        oneYearTV1 = findViewById(R.id.one_year_tv);
        adsRemoveTV1 = findViewById(R.id.ad_remove_tv);

        oneMonthRL = findViewById(R.id.one_month_rl);
        sixMonthRL = findViewById(R.id.six_month_rl);
        oneYearRL = findViewById(R.id.one_year_rl);
        adsRemoveRL = findViewById(R.id.ad_remove_rl);

        oneMonthRL.setOnClickListener(this);
        sixMonthRL.setOnClickListener(this);
        oneYearRL.setOnClickListener(this);
        adsRemoveRL.setOnClickListener(this);

        if(PDFManagerApplication.getOneMonthSubscribe()){
            oneMonthRL.setVisibility(View.GONE);
        }
        if(PDFManagerApplication.getSixMonthSubscribe()){
            sixMonthRL.setVisibility(View.GONE);
        }
        if(PDFManagerApplication.getOneYearSubscribe()){
            oneYearRL.setVisibility(View.GONE);
        }
        if(PDFManagerApplication.getAdRemoved()){
            adsRemoveRL.setVisibility(View.GONE);
        }
        init();
    }

    @Override
    public void onBackPressed() {
        // Back works just like the close icon.
        backPress();
    }

    private void backPress() {
        finish();
    }

    /**
     * The SKU chosen by the last tap. The inventory listener reads it only after the asynchronous
     * setup ends, so a second tap before then replaces it.
     */
    private  String appIds = "";
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ad_remove_rl:
                // The network is checked before billing starts; offline, only a toast appears.
                if (Utility.isNetworkConnected(InAppPurchaseActivity.this)) {
                    appIds = activity.getResources().getString(R.string.in_app_ads);
                    initInApp();
                } else {
                    Utility.ToastMassage(InAppPurchaseActivity.this, getResources().getString(R.string.no_internet));
                }
                break;

            case R.id.close_iv:
                backPress();
                break;

            case R.id.one_month_rl:
                if (Utility.isNetworkConnected(InAppPurchaseActivity.this)) {
                    appIds = activity.getResources().getString(R.string.in_app_one_month);
                    initInApp();

                } else {
                    Utility.ToastMassage(InAppPurchaseActivity.this, getResources().getString(R.string.no_internet));
                }
                break;

            case R.id.six_month_rl:
                if (Utility.isNetworkConnected(InAppPurchaseActivity.this)) {
                    appIds = activity.getResources().getString(R.string.in_app_six_month);
                    initInApp();

                } else {
                    Utility.ToastMassage(InAppPurchaseActivity.this, getResources().getString(R.string.no_internet));
                }
                break;

            case R.id.one_year_rl:
                if (Utility.isNetworkConnected(InAppPurchaseActivity.this)) {
                    appIds = activity.getResources().getString(R.string.in_app_one_year);
                    initInApp();

                } else {
                    Utility.ToastMassage(InAppPurchaseActivity.this, getResources().getString(R.string.no_internet));
                }
                break;

            default:
                break;
        }

    }

    /**
     * Starts the purchase screen through the helper; the outcome arrives through onActivityResult.
     * Any exception is printed and the tap has no further effect.
     */
    private void LaunchPurchase(String productId) {
        try {
            mHelper.launchSubscriptionPurchaseFlow(this, productId,
                    REQUEST_CODE, mPurchaseFinishedListener);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Reads the payload but returns true for every purchase. The purchase listener and the
     * inventory check therefore pass any non-null purchase.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When mHelper is null, whether disposed or not yet created, the result is dropped.
        // Otherwise the helper claims results that carry its request code and calls
        // mPurchaseFinishedListener, and super gets the rest.
        log("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null)
            return;
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            log("onActivityResult handled by IABUtil.");
        }
    }

    private void initInApp() {
        log("Creating IAB helper.");
        // Creates a new helper on every offer tap and assigns it to mHelper. The key comes from a
        // string resource and is handed over unchanged.
        mHelper = new IabHelper(InAppPurchaseActivity.this, getResources().getString(R.string.base64key));

        // enable debug logging (for a production application, you should set
        // this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        log("Starting setup.");
        // Setup is asynchronous; each step of the setup, inventory and purchase chain starts from
        // the previous step's listener.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                log("Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    dispose();
                    log("Problem setting up in-app billing: " + result);
                    return;
                }
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null)
                    return;
                // IAB is fully set up. Now, let's get an inventory of
                // stuff we own.
                log("Setup successful. Querying inventory.");
                // The result goes to mGotInventoryListener, which starts the purchase.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }


    /**
     * Null before the first tap and after dispose; each listener checks it first.
     */
    private IabHelper mHelper;
    /**
     * A failed query stops silently. Otherwise the listener looks up the selected SKU in the
     * inventory and starts the purchase for appIds.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (mHelper == null)
                return;

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            // May be null; the null check on the next line keeps verifyDeveloperPayload from
            // receiving it.
            Purchase premiumPurchase = inventory.getPurchase(appIds);
            isSubscribedToAnyPack = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));

            // The purchase starts whatever isSubscribedToAnyPack holds.
            LaunchPurchase(appIds);
        }
    };

    /**
     * The body is empty, so every log call here throws its message away.
     */
    private void log(String message) {

    }

    /**
     * Releases the helper and clears the field; a second call does nothing because the field is
     * already null.
     */
    public void dispose() {
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

}
