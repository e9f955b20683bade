package com.quavidor.pdf.manager.pdf.reader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;
import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.TestSupport;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("pdfmanager", Context.MODE_PRIVATE);

    @Test
    public void theMainMenuTakesAdRemovalAndSubscriptionsFromTheBillingService() {
        prefs.edit().putBoolean(Constants.ADSREMOVED, true).putBoolean(Constants.ONEMONTHSUBSCRIBE, true).commit();
        UnpaidBillingService billing = TestSupport.registerBilling();
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean(Constants.ADSREMOVED, true));
        assertFalse(prefs.getBoolean(Constants.ONEMONTHSUBSCRIBE, true));

        billing.registerPurchase(app.getString(R.string.in_app_ads), "inapp");
        billing.registerPurchase(app.getString(R.string.in_app_one_month), "subs");
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean(Constants.ADSREMOVED, false));
        assertTrue(prefs.getBoolean(Constants.ONEMONTHSUBSCRIBE, false));
        assertFalse(prefs.getBoolean(Constants.SIXMONTHSUBSCRIBE, true));
    }

    @Test
    public void thePurchaseScreenShowsThePriceAndAnUnpaidStoreLeavesTheAdsOn() throws Exception {
        TestSupport.registerBilling();
        final Activity purchase = Robolectric.buildActivity(InAppPurchaseActivity.class).setup().get();
        final TextView price = purchase.findViewById(R.id.ad_remove_tv);
        TestSupport.waitFor(() -> price.getText().length() > 0);
        assertEquals("USD 1.99/Ads Remove", price.getText().toString());

        purchase.findViewById(R.id.ad_remove_rl).performClick();
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("IabHelper").stream()
                .anyMatch(log -> log.msg.startsWith("Purchase finished")));
        assertFalse(prefs.getBoolean(Constants.ADSREMOVED, false));
        assertFalse(purchase.isFinishing());
        assertNull(shadowOf(purchase).getNextStartedActivity());
    }

    @Test
    public void withoutABillingServiceThePurchaseSetupFailsWithoutACrash() {
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        ActivityController<InAppPurchaseActivity> controller = Robolectric.buildActivity(InAppPurchaseActivity.class).setup();
        controller.get().findViewById(R.id.ad_remove_rl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("IabHelper").stream()
                .anyMatch(log -> log.msg.contains("Billing service unavailable on device.")));
        assertFalse(prefs.getBoolean(Constants.ADSREMOVED, false));
        controller.pause().stop().destroy();
    }
}
