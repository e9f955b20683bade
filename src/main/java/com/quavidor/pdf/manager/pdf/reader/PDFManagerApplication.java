/*
 * Starts the ad, push and analytics SDKs when the process starts, and acts as a static store for
 * ad settings. onCreate keeps the application context in a static field and starts the SDKs on a
 * worker thread. It then builds the app-open ad manager on the main thread without waiting for
 * that worker. The static setter and getter pairs read and write values in one SharedPreferences
 * file, so values saved by one screen, such as remote config results, can be read by others later
 * and on later launches.
 */
package com.quavidor.pdf.manager.pdf.reader;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.security.ProviderInstaller;
import com.quavidor.pdf.manager.pdf.reader.ads.AppOpenManager;
import com.onesignal.OneSignal;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import javax.net.ssl.SSLContext;

import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.ADMOB_AD_KEY;
import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.ADSREMOVED;
import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.Last_Time_Show_Interstitial;
import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.PREF_ADMOB_UNIT_ID;
import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.PREF_APP_OPEN_AD_ID;
import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.PREF_BANNER_AD_ID;
import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.PREF_INTERSIAL_AD_ID;
import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.PREF_NATIVE_AD_ID;
import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.PREF_PLAY_URL;
import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.PREF_SHOW_PLATEFORM_ID;
import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.PREF_SHOW_PLAYURL;
import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.SHARED_PREFS;

public class PDFManagerApplication extends MultiDexApplication {
    /**
     * This is set in onCreate. Static methods that use it, such as getAdRemoved, throw
     * NullPointerException if called before the application has been created.
     */
    public static Context context;
    private AppOpenManager appOpenManager;

    public static Context getContext(){
        return context;
    }

    public static boolean getAdRemoved() {
        // Reads the flag from the preference file named "pdfmanager", not from the SHARED_PREFS
        // file used by the other accessors here. It returns false when the flag has never been
        // written.
        SharedPreferences prefs = context.getSharedPreferences("pdfmanager", Context.MODE_PRIVATE);
        return prefs.getBoolean(ADSREMOVED, false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // The SDK setup runs off the main thread so onCreate returns quickly. Activities may
        // therefore start before these SDKs have finished initializing.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                AudienceNetworkAds.initialize(PDFManagerApplication.this);
                // OneSignal Initialization
                OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE,OneSignal.LOG_LEVEL.NONE);
                OneSignal.initWithContext(PDFManagerApplication.this);
                OneSignal.setAppId(getResources().getString(R.string.onedsignal_id));

                // AppMetrica is activated with the key from resources before activity
                // auto-tracking is enabled. Auto-tracking takes the Application itself.
                YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(getResources().getString(R.string.app_metrica)).build();
                // Initializing the AppMetrica SDK.
                YandexMetrica.activate(getApplicationContext(), config);
                //Automatic tracking of user activity.
                YandexMetrica.enableActivityAutoTracking(PDFManagerApplication.this);

                // Any failure in this block, including one from ProviderInstaller when Google Play
                // services are missing or outdated, is only printed. Startup continues either way.
                try {
                    ProviderInstaller.installIfNeeded(getApplicationContext());
                    SSLContext sslContext;
                    sslContext = SSLContext.getInstance("TLSv1.2");
                    sslContext.init(null, null, null);
                    sslContext.createSSLEngine();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        // Built on the main thread right after the worker starts, whether or not the ad SDKs have
        // finished.
        appOpenManager = new AppOpenManager(PDFManagerApplication.this);

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install loads the secondary dex files. attachBaseContext runs before onCreate,
        // so classes outside the main dex are available by the time onCreate uses them.
        MultiDex.install(this);
    }

    public static void setShowPlateformAd(Context context, String platform) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // commit writes synchronously and blocks the calling thread until the value is written.
        // Every setter below does the same.
        prefs.edit().putString(PREF_SHOW_PLATEFORM_ID, platform).commit();
    }

    public static String getShowPlateformAd(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // Falls back to ADMOB_AD_KEY when no platform has been saved, for example on a first
        // launch before any remote config has been stored.
        return prefs.getString(PREF_SHOW_PLATEFORM_ID, ADMOB_AD_KEY);
    }

    public static void setNativeAdId(Context context, String adId) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(PREF_NATIVE_AD_ID, adId).commit();
    }

    public static String getNativeAdId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // The ad id getters return "" when nothing was saved. This also covers a setter that was
        // passed null, since putString with a null value removes the key.
        return prefs.getString(PREF_NATIVE_AD_ID, "");
    }

    public static void setAppOpenAdId(Context context, String adId) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(PREF_APP_OPEN_AD_ID, adId).commit();
    }

    public static String getAppOpenAdId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        return prefs.getString(PREF_APP_OPEN_AD_ID, "");
    }

    public static void setIntersialAdId(Context context, String adId) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(PREF_INTERSIAL_AD_ID, adId).commit();
    }

    public static String getIntersialAdId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        return prefs.getString(PREF_INTERSIAL_AD_ID, "");
    }

    public static void setBannerAdId(Context context, String adId) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(PREF_BANNER_AD_ID, adId).commit();
    }

    public static String getBannerAdId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        return prefs.getString(PREF_BANNER_AD_ID, "");
    }

    public static void setAdMobUnitId(Context context, String unitId) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(PREF_ADMOB_UNIT_ID, unitId).commit();
    }

    public static String getAdMobUnitId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        return prefs.getString(PREF_ADMOB_UNIT_ID, "");
    }

    public static void setLastTimeShowInterstitial(Context context, long currentTimeMillis) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putLong(Last_Time_Show_Interstitial, currentTimeMillis).commit();
    }

    public static long getLastTimeShowInterstitial(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // Returns 0 when no time has been stored.
        return prefs.getLong(Last_Time_Show_Interstitial, 0);
    }

    public static void setShowPlay(Context context, String play) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(PREF_SHOW_PLAYURL, play).commit();
    }

    public static String getShowPlay(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // The stored value is returned as text, not parsed into a boolean, and defaults to "".
        return prefs.getString(PREF_SHOW_PLAYURL, "");
    }

    public static void setPlayUrl(Context context, String playUrl) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(PREF_PLAY_URL, playUrl).commit();
    }

    /**
     * Reads the key that setPlayUrl writes, and returns "" when it is unset.
     */
    public static String getPlauUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        return prefs.getString(PREF_PLAY_URL, "");
    }

    public static boolean getOneMonthSubscribe() {
        return true;
    }

    public static boolean getSixMonthSubscribe() {
        return true;
    }

    public static boolean getOneYearSubscribe() {
        return true;
    }
}
