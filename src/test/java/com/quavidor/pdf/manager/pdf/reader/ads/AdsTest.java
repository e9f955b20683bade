/*
 * Checks the ad wiring seen from the main menu: the platform the remote-config defaults choose,
 * the container each platform's banner lands in, the interstitial's time gate and the app-open ad
 * on return to the foreground. An ad is found as a TextView reading "Ad", located by a depth-first
 * search, and told apart by its content description. Interstitial and app-open ads are read from
 * the latest dialog. Settings written through PDFManagerApplication or the "pdfmanager"
 * preferences carry over to later menus within the same test.
 */
package com.quavidor.pdf.manager.pdf.reader.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavidor.pdf.manager.pdf.reader.PDFManagerApplication;
import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.TestSupport;
import com.quavidor.pdf.manager.pdf.reader.activities.MainMenuActivity;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Every getter and setter below reads or writes through this application context.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The main menu as the app opens it; the first one also stores the ad ids from the remote config defaults. */
    private static ActivityController<MainMenuActivity> mainMenu() {
        TestSupport.registerBilling();
        // setup() runs the activity through create, start and resume, so the banner and any
        // interstitial are already requested when this returns.
        return Robolectric.buildActivity(MainMenuActivity.class).setup();
    }

    /** The stand-ins' "Ad" placeholder inside v, or null. */
    private static TextView adIn(View v) {
        // contentEquals compares against the CharSequence as it is, so styled or spanned text
        // matches as well.
        if (v instanceof TextView && "Ad".contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        // Views that are not groups fail the instanceof test at i = 0 and skip the loop; the first
        // match in child order wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView ad = adIn(((ViewGroup) v).getChildAt(i));
            if (ad != null) {
                return ad;
            }
        }
        return null;
    }

    private static String shownAd() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown yet or the latest one is no longer showing; otherwise
        // the ad's description, such as "Interstitial ad".
        return dialog != null && dialog.isShowing() ? String.valueOf(adIn(dialog.getWindow().getDecorView()).getContentDescription()) : null;
    }

    @Test
    public void theRemoteConfigDefaultsChooseThePlatformAndEachPlatformsBannerGoesInItsContainer() {
        mainMenu();
        assertEquals("admob", PDFManagerApplication.getShowPlateformAd(app));
        assertEquals("ca-app-pub-3940256099942544/6300978111", PDFManagerApplication.getBannerAdId(app));
        assertEquals("ca-app-pub-3940256099942544/1033173712", PDFManagerApplication.getIntersialAdId(app));
        assertEquals("ca-app-pub-3940256099942544/3419835294", PDFManagerApplication.getAppOpenAdId(app));

        // Each row pairs a platform key with its container id. With FACEBOOK_AD_KEY chosen,
        // banner_container must hold a banner tagged FACEBOOK_AD_KEY + "_banner", while
        // adContainer and app_next_banner hold none.
        Object[][] platforms = {
                {Constants.ADMOB_AD_KEY, R.id.adContainer},
                {Constants.FACEBOOK_AD_KEY, R.id.banner_container},
                {Constants.APP_NEXT_AD_KEY, R.id.app_next_banner},
        };
        for (Object[] platform : platforms) {
            PDFManagerApplication.setShowPlateformAd(app, (String) platform[0]);
            PDFManagerApplication.setBannerAdId(app, platform[0] + "_banner");
            Activity menu = mainMenu().get();
            for (Object[] other : platforms) {
                TextView ad = adIn(menu.findViewById((Integer) other[1]));
                // Both loops walk the same array, so comparing the row references by identity
                // picks out the chosen platform.
                if (other == platform) {
                    assertEquals("Banner ad", ad.getContentDescription());
                    assertEquals(platform[0] + "_banner", ad.getTag());
                } else {
                    assertNull(platform[0] + " banner in " + other[0] + "'s container", ad);
                }
            }
        }
    }

    @Test
    public void interstitialsKeepTheirIntervalAndStopOnceAdsAreRemoved() {
        mainMenu();
        // The first menu shows no interstitial; the second one built below does and records when
        // it did.
        assertNull(shownAd());
        Activity menu = mainMenu().get();
        assertEquals("Interstitial ad", shownAd());
        Dialog first = ShadowDialog.getLatestDialog();
        long shown = PDFManagerApplication.getLastTimeShowInterstitial(app);
        assertTrue(shown > 0 && shown <= System.currentTimeMillis());

        menu.findViewById(R.id.compress_iv).performClick();
        // A click right after the show falls inside the interval, so no new dialog may appear.
        assertSame(first, ShadowDialog.getLatestDialog());

        // Moving the last show back by one full interval makes the next click see the interval as
        // elapsed: with show time T, now minus (T − interval) is at least the interval.
        PDFManagerApplication.setLastTimeShowInterstitial(app, shown - LoadAds.INTERSTITIAL_INTERVAL_MS);
        menu.findViewById(R.id.compress_iv).performClick();
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertEquals("Interstitial ad", shownAd());
        Dialog second = ShadowDialog.getLatestDialog();

        // commit() writes synchronously, so the flag is stored before the click reads it.
        app.getSharedPreferences("pdfmanager", Context.MODE_PRIVATE).edit().putBoolean(Constants.ADSREMOVED, true).commit();
        PDFManagerApplication.setLastTimeShowInterstitial(app, shown - LoadAds.INTERSTITIAL_INTERVAL_MS);
        menu.findViewById(R.id.compress_iv).performClick();
        // The interval has elapsed again, so the unchanged dialog shows that removing ads alone
        // stops the interstitial.
        assertSame(second, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theAppOpenAdShowsWhenTheAppReturnsToTheForeground() {
        ActivityController<MainMenuActivity> controller = mainMenu();
        assertNull(shownAd());

        // Pausing and stopping, then restarting and resuming, takes the app to the background and
        // back.
        controller.pause().stop();
        controller.restart().start().resume();
        assertEquals("App open ad", shownAd());
    }
}
