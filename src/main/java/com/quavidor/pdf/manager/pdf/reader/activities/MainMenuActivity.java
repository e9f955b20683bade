/*
 * Serves as the app's home screen: a grid of PDF tools, a header showing the most recently used
 * file, a settings popup and a banner ad. onCreate locks portrait, loads the layout, starts the
 * banner and an interstitial ad, and binds the Play Store billing service. The billing results are
 * written as purchase flags into the "pdfmanager" preferences. It then looks up every view and
 * attaches this activity as the single click listener, so onClick routes by view id. onResume
 * rebuilds the recent-file header each time, and openRecentTop later opens the file that
 * refreshRecent stored in recentFile.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.vending.billing.IInAppBillingService;
import com.appnext.banners.BannerView;
import com.google.android.gms.ads.AdView;
import com.quavidor.pdf.manager.pdf.reader.PDFManagerApplication;
import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.ads.LoadAds;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.quavidor.pdf.manager.pdf.reader.utility.SharedPreferencesUtil;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

import cz.msebera.android.httpclient.util.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMenuActivity extends BaseActivity implements View.OnClickListener {

    /**
     * One-shot guard for loadBanner. It stays true until a banner is requested for a recognised ad
     * platform, so an unknown platform value makes every later onResume try again.
     */
    boolean loadads=true;

    ImageView settingIV;

    RelativeLayout headerRecentRL;
    /**
     * Raw recent-list entry as returned by SharedPreferencesUtil; the file path is the part before
     * the first "&&&" separator.
     */
    String topRecent;
    ImageView recentIV;
    TextView recentFileFT,recentTimeFT,seeAllFT;

    ImageView readIV,editIV,compressIV,splitIV,mergeIV,rotateIV,pdfToWordIV,pdfToExcelIV,pdfToPPTIV,pdfToJPGIV,wordToPDFIV,excelToPDFIV,pptToPDFIV,jpgToPDFIV,eSignIV,unlockIV,protectIV;
    TextView readerFT,editFT,compressFT,splitrFT,mergeFT,rotateFT,pdfToWordFT,pdfToExcelFT,pdfToPPTFT,pdfToJPGFT,wordToPDFFT,excelToPDFFT,pptToPDFFT,jpgToPDFFT,eSignFT,unlockFT,protectFT;


    LoadAds loadAds;
    /**
     * File built by refreshRecent from topRecent and read by openRecentTop. The click handlers
     * that reach openRecentTop depend on refreshRecent having run first, which onResume
     * guarantees.
     */
    File recentFile;

    /**
     * Binder proxy for the billing service, set only once onServiceConnected fires; null until
     * then.
     */
    IInAppBillingService mService;
    private String showPlateformAd;
    AdView adView;
    /**
     * The "pdfmanager" preferences that receive the ad-removal and subscription flags computed by
     * the billing checks.
     */
    SharedPreferences sharedPreferences;

    /**
     * Runs after onCreate and on every return to this screen. It re-attempts the banner, which is
     * a no-op once loadads is false, and rebuilds the recent header so changes made in other
     * screens show up.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
        loadBanner();
        refreshRecent();
    }


    /**
     * Reads the newest recent entry, picks an icon by file type, and formats a relative timestamp
     * from the file's last-modified time. The header is hidden when there is no entry.
     */
    private void refreshRecent() {
        // The stored list is refreshed first, so the entry read next reflects
        // SharedPreferencesUtil's current view of the list.
        SharedPreferencesUtil.RefreshRecentFileList(this);

        topRecent = SharedPreferencesUtil.getRecentFile(this);
        if (topRecent != null && !topRecent.equalsIgnoreCase("")) {

            // Only the text before the first "&&&" is used as the path. An entry without the
            // separator is used whole.
            recentFile = new File(topRecent.split("&&&")[0]);
            if (!TextUtils.isEmpty(topRecent) && recentFile != null) {
                headerRecentRL.setVisibility(View.VISIBLE);


                    // Only the PDF test uses the extracted file's extension. The other types are
                    // matched against the end of the whole stored entry string.
                    if (Utility.getFileExtension(recentFile).toLowerCase().endsWith("pdf")) {
                        recentIV.setBackgroundResource(R.drawable.pdf);
                    }
                    else if (topRecent.endsWith("docx") || topRecent.endsWith("doc")) {
                        recentIV.setBackgroundResource(R.drawable.doc);
                    }
                    else if (topRecent.endsWith("xlsx") || topRecent.endsWith("xls")) {
                        recentIV.setBackgroundResource(R.drawable.excel);
                    }
                    else if (topRecent.endsWith("pptx") || topRecent.endsWith("ppt")) {
                        recentIV.setBackgroundResource(R.drawable.ppt);
                    }
                    else if (topRecent.endsWith("_JPGs")) {
                        recentIV.setBackgroundResource(R.drawable.jpg);
                        File f = new File(recentFile.toString());
                        File[] files = f.listFiles();
                        // When the folder exists but holds no files, it is dropped from the recent
                        // list and this method runs again, so the header moves on to the next
                        // entry. listFiles returns null for a missing path, and then this branch
                        // is skipped.
                        if (files != null && files.length == 0) {
                            SharedPreferencesUtil.removeJPGDir(this);
                            refreshRecent();
                        }
                    }


                recentFileFT.setText(recentFile.getName());
                // Three display forms are possible. A file modified today shows "Today," with the
                // time, one modified the previous calendar day shows "Yesterday," with the time,
                // and anything older shows the full day, month, year and time.
                SimpleDateFormat formatter = new SimpleDateFormat("dd,MMM yyyy HH:mm");
                SimpleDateFormat dayFormatter = new SimpleDateFormat("dd/MMM/yyyy");
                Date lastModifiedDate = new Date(recentFile.lastModified());
                // The comparison works at day granularity, by formatting both today and the
                // modification time with the same "dd/MMM/yyyy" pattern and comparing the strings.
                // For example, a file saved at 23:59 on the previous calendar day formats to the
                // same string as c after one day is subtracted, so it shows "Yesterday".
                String date = dayFormatter.format(new Date());
                Date todaysDate = new Date();
                Calendar c = Calendar.getInstance();
                c.setTime(todaysDate);
                // Subtracting one day through Calendar rolls correctly across month and year
                // boundaries, which plain arithmetic on the day number would not.
                c.add(Calendar.DATE, -1);
                String yesterdaysDate = dayFormatter.format(c.getTime());
                String lastModified = dayFormatter.format(lastModifiedDate);
                if (date.equalsIgnoreCase(lastModified)) {
                    // The time pattern begins with a space, so the text carries two spaces after
                    // the comma, for example "Today,  14:05".
                    recentTimeFT.setText("Today, " + new SimpleDateFormat(" HH:mm").format(lastModifiedDate));
                }
                else if (yesterdaysDate.equalsIgnoreCase(lastModified)) {
                    recentTimeFT.setText("Yesterday, " + new SimpleDateFormat(" HH:mm").format(lastModifiedDate));
                } else {
                    recentTimeFT.setText(formatter.format(lastModifiedDate));
                }

            } else headerRecentRL.setVisibility(View.GONE);
        } else headerRecentRL.setVisibility(View.GONE);
    }

    /**
     * Order matters here. setContentView must come before inti, and inti before setClickListener,
     * because inti fills the view fields that the listener setup and refreshRecent dereference.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main_menu_selection);
        // Clears the shared splash flag two seconds after creation. onBackPressed clears it as
        // well, so whichever comes first wins.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Constants.isShplashScreen = false;

            }
        },2000);
        loadAds = LoadAds.getInstance(this);
        showPlateformAd = PDFManagerApplication.getShowPlateformAd(this);
        // The banner is only tried here when a network is connected. onResume runs right after and
        // calls loadBanner unconditionally, so the connectivity check only affects this first
        // attempt.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            loadBanner();
        }
        // An interstitial is requested on entry, the same call the tool buttons make after
        // launching their screens.
        loadAds.showSplashFullAd(this);
        sharedPreferences = getSharedPreferences("pdfmanager", Context.MODE_PRIVATE);
        initAdRemove();
        inti();
        setClickListener();

    }

    /**
     * Re-reads the ad platform each call and, while loadads is true, loads a banner into the
     * container matching that platform. AdMob uses adContainer, Facebook uses banner_container,
     * and AppNext uses app_next_banner. Each successful branch clears loadads, so the banner is
     * requested at most once per activity instance.
     */
    public void loadBanner() {
        showPlateformAd = PDFManagerApplication.getShowPlateformAd(this);
        if (loadads) {
            if (showPlateformAd.equalsIgnoreCase(Constants.ADMOB_AD_KEY)) {
                FrameLayout adContainer = findViewById(R.id.adContainer);
                loadads = false;
                loadAds.loadAdaptiveBanner(this, adContainer);

            } else if (showPlateformAd.equalsIgnoreCase(Constants.FACEBOOK_AD_KEY)) {
                LinearLayout adContainer = findViewById(R.id.banner_container);
                loadAds.loadFacebookBannerAd(adContainer);
                loadads = false;

            } else if (showPlateformAd.equalsIgnoreCase(Constants.APP_NEXT_AD_KEY)) {
                BannerView adContainer = findViewById(R.id.app_next_banner);
                loadAds.loadAppNextBannerAd(adContainer);
                loadads = false;

            }


        }

    }

    /**
     * Recomputes the ad-removal flag from the service's current in-app purchases. The flag is
     * reset to false first, so a purchase that is no longer returned clears an earlier true value.
     * It is set to true when any returned item string equals the in_app_ads product id, ignoring
     * case. A RemoteException leaves the flag at false.
     */
    private void checkRemoveAdsPurchased(Activity activity, IInAppBillingService mService) {
        sharedPreferences.edit().putBoolean(Constants.ADSREMOVED, false).apply();
        try {
            // API version 3 with purchase type "inapp" and a null continuation token.
            Bundle ownedItems = mService.getPurchases(3, activity.getPackageName(), "inapp", null);
            if (ownedItems != null) {
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                if (purchaseDataList != null && purchaseDataList.size() > 0) {
                    // The list of plain item-id strings is wrapped in a JSONArray only so it can
                    // be walked with getString.
                    JSONArray json = new JSONArray(purchaseDataList);
                    if (json.length() >= 0) {
                        try {
                            for (int i = 0; i < json.length(); i++) {
                                if (json.getString(i).equalsIgnoreCase(activity.getResources().getString(R.string.in_app_ads)))
                                    sharedPreferences.edit().putBoolean(Constants.ADSREMOVED, true).apply();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            sharedPreferences.edit().putBoolean(Constants.ADSREMOVED, false).apply();
                        }

                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Recomputes the three subscription flags from the service's "subs" purchases. All three are
     * cleared first, then each purchase-data JSON string is parsed and its productId compared,
     * ignoring case, with the one-month, six-month and one-year product ids. Matching sets the
     * corresponding flag true.
     */
    private void checkSubscriptionPurchase(Activity activity, IInAppBillingService mService) {
        sharedPreferences.edit().putBoolean(Constants.ONEMONTHSUBSCRIBE, false).apply();
        sharedPreferences.edit().putBoolean(Constants.SIXMONTHSUBSCRIBE, false).apply();
        sharedPreferences.edit().putBoolean(Constants.ONEYEARSUBSCRIBE, false).apply();

        try {
            Bundle ownedItems = mService.getPurchases(3, activity.getPackageName(), "subs", null);
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            JSONArray json = new JSONArray(purchaseDataList);

            if (json.length() >= 0) {
                for (int i = 0; i < json.length(); i++) {
                    try {
                        // Each element is parsed separately from the original string list. A
                        // string that is not valid JSON clears all three flags and stops the scan
                        // at once, even if earlier items had matched.
                        JSONObject obj = new JSONObject(purchaseDataList.get(i));
                        try {
                            if (obj.getString("productId").equalsIgnoreCase(activity.getResources().getString(R.string.in_app_one_month))) {
                                sharedPreferences.edit().putBoolean(Constants.ONEMONTHSUBSCRIBE, true).apply();
                            }
                        } catch (JSONException e) {
                            sharedPreferences.edit().putBoolean(Constants.ONEMONTHSUBSCRIBE, false).apply();
                        }

                        try {
                            if (obj.getString("productId").equalsIgnoreCase(activity.getResources().getString(R.string.in_app_six_month))) {
                                sharedPreferences.edit().putBoolean(Constants.SIXMONTHSUBSCRIBE, true).apply();
                            }
                        } catch (JSONException e) {
                            sharedPreferences.edit().putBoolean(Constants.SIXMONTHSUBSCRIBE, false).apply();
                        }

                        try {
                            if (obj.getString("productId").equalsIgnoreCase(activity.getResources().getString(R.string.in_app_one_year))) {
                                sharedPreferences.edit().putBoolean(Constants.ONEYEARSUBSCRIBE, true).apply();
                            }
                        } catch (JSONException e) {
                            sharedPreferences.edit().putBoolean(Constants.ONEYEARSUBSCRIBE, false).apply();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        sharedPreferences.edit().putBoolean(Constants.ONEMONTHSUBSCRIBE, false).apply();
                        sharedPreferences.edit().putBoolean(Constants.SIXMONTHSUBSCRIBE, false).apply();
                        sharedPreferences.edit().putBoolean(Constants.ONEYEARSUBSCRIBE, false).apply();
                        return;
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();

        }

    }

    /**
     * Binds to the Play Store billing service. Once the connection arrives, the binder is stored
     * in mService and both purchase checks run in the callback, so the flags are rewritten on
     * every successful connection. Any exception thrown while binding is only printed, and the
     * flags then keep their previously stored values.
     */
    private void initAdRemove() {
        try {
            ServiceConnection mServiceConn = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {

                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    mService = IInAppBillingService.Stub.asInterface(service);
                    checkRemoveAdsPurchased(MainMenuActivity.this, mService);
                    checkSubscriptionPurchase(MainMenuActivity.this, mService);
                }
            };
            // The intent names the billing action and is pinned to the Play Store package, so only
            // that package can receive the bind.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            // BIND_AUTO_CREATE starts the service if it is not running. The result arrives
            // asynchronously, so the flags are not yet updated when onCreate returns.
            bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Looks up every view used by the header, the settings icon and the tool grid. Each tool has
     * an icon and a label that are both made clickable later.
     */
    private void inti() {

        settingIV=findViewById(R.id.setting_iv);

        headerRecentRL = findViewById(R.id.recent_rl);
        recentIV = findViewById(R.id.recent_iv);
        recentFileFT = findViewById(R.id.recent_file_name_tv);
        recentTimeFT = findViewById(R.id.recent_file_time_tv);
        seeAllFT = findViewById(R.id.seeall_tv);

        readIV=findViewById(R.id.reader_iv);
        readerFT=findViewById(R.id.reader_tv);

        editIV=findViewById(R.id.edit_iv);
        editFT=findViewById(R.id.edit_tv);

        compressIV=findViewById(R.id.compress_iv);
        compressFT=findViewById(R.id.compress_tv);

        splitIV=findViewById(R.id.split_iv);
        splitrFT=findViewById(R.id.split_tv);

        mergeIV=findViewById(R.id.merge_iv);
        mergeFT=findViewById(R.id.merge_tv);

        rotateIV=findViewById(R.id.rotate_iv);
        rotateFT=findViewById(R.id.rotate_tv);

        pdfToWordIV=findViewById(R.id.pdf_to_word_iv);
        pdfToWordFT=findViewById(R.id.pdf_to_word_tv);

        pdfToExcelIV=findViewById(R.id.pdf_to_excel_iv);
        pdfToExcelFT=findViewById(R.id.pdf_to_excel_tv);

        pdfToPPTIV=findViewById(R.id.pdf_to_ppt_iv);
        pdfToPPTFT=findViewById(R.id.pdf_to_ppt_tv);

        pdfToJPGIV=findViewById(R.id.pdf_to_jpg_iv);
        pdfToJPGFT=findViewById(R.id.pdf_to_jpg_tv);

        wordToPDFIV=findViewById(R.id.word_to_pdf_iv);
        wordToPDFFT=findViewById(R.id.word_to_pdf_tv);

        excelToPDFIV=findViewById(R.id.excel_to_pdf_iv);
        excelToPDFFT=findViewById(R.id.excel_to_pdf_tv);

        pptToPDFIV=findViewById(R.id.ppt_to_pdf_iv);
        pptToPDFFT=findViewById(R.id.ppt_to_pdf_tv);

        jpgToPDFIV=findViewById(R.id.jpg_to_pdf_iv);
        jpgToPDFFT=findViewById(R.id.jpg_to_pdf_tv);

        eSignIV=findViewById(R.id.esign_iv);
        eSignFT=findViewById(R.id.esign_tv);

        unlockIV=findViewById(R.id.unlock_iv);
        unlockFT=findViewById(R.id.unlock_tv);

        protectIV=findViewById(R.id.protect_pdf_iv);
        protectFT=findViewById(R.id.protect_pdf_tv);

    }

    /**
     * Registers this activity as the listener for every icon and label, including the settings
     * icon, so all taps reach onClick's switch on view id.
     */
    private void setClickListener() {

        settingIV.setOnClickListener(this);
        recentIV.setOnClickListener(this);
        recentFileFT.setOnClickListener(this);
        recentTimeFT.setOnClickListener(this);
        seeAllFT.setOnClickListener(this);

        readIV.setOnClickListener(this);
        readerFT.setOnClickListener(this);
        editIV.setOnClickListener(this);
        editFT.setOnClickListener(this);

        compressIV.setOnClickListener(this);
        compressFT.setOnClickListener(this);

        splitIV.setOnClickListener(this);
        splitrFT.setOnClickListener(this);

        mergeIV.setOnClickListener(this);
        mergeFT.setOnClickListener(this);

        rotateIV.setOnClickListener(this);
        rotateFT.setOnClickListener(this);

        pdfToWordIV.setOnClickListener(this);
        pdfToWordFT.setOnClickListener(this);

        pdfToExcelIV.setOnClickListener(this);
        pdfToExcelFT.setOnClickListener(this);

        pdfToPPTIV.setOnClickListener(this);
        pdfToPPTFT.setOnClickListener(this);

        pdfToJPGIV.setOnClickListener(this);
        pdfToJPGFT.setOnClickListener(this);

        wordToPDFIV.setOnClickListener(this);
        wordToPDFFT.setOnClickListener(this);

        excelToPDFIV.setOnClickListener(this);
        excelToPDFFT.setOnClickListener(this);

        pptToPDFIV.setOnClickListener(this);
        pptToPDFFT.setOnClickListener(this);

        jpgToPDFIV.setOnClickListener(this);
        jpgToPDFFT.setOnClickListener(this);

        eSignIV.setOnClickListener(this);
        eSignFT.setOnClickListener(this);

        unlockIV.setOnClickListener(this);
        unlockFT.setOnClickListener(this);

        protectIV.setOnClickListener(this);
        protectFT.setOnClickListener(this);

    }

    /**
     * Dispatches by view id. Each tool's icon and label share a case and open that tool's screen.
     * Most tool launches then request an interstitial; the e-sign case does not.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.recent_iv:
            case R.id.recent_file_name_tv:
            case R.id.recent_file_time_tv:
                // On API 23 and above, opening the recent file needs WRITE_EXTERNAL_STORAGE at
                // runtime. Without it, a request is made with code 3, and the file opens from
                // onRequestPermissionsResult once granted. Older versions open it directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        openRecentTop();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    }
                }
                else{
                    openRecentTop();
                }

                break;

            case R.id.seeall_tv:
                Intent intent_seeall = new Intent(this,RecentAllActivity.class);
                startActivity(intent_seeall);
                break;

            case R.id.reader_iv:
            case R.id.reader_tv:
                Intent intent_pdf_reader = new Intent(this,ReaderPDFActivity.class);
                startActivity(intent_pdf_reader);
                loadAds.showSplashFullAd(this);
                break;

            case R.id.edit_iv:
            case R.id.edit_tv:
                Intent intent_pdf_edit = new Intent(this,EditPDFActivity.class);
                // The edit screen receives the file extension to list, a "from" marker and the
                // message to show when no PDF is found.
                intent_pdf_edit.putExtra("extension", "pdf");
                intent_pdf_edit.putExtra("from", "edit");
                intent_pdf_edit.putExtra("noMsg", "PDF file not found !!!");
                startActivity(intent_pdf_edit);
                loadAds.showSplashFullAd(this);
                break;

            case R.id.compress_iv:
            case R.id.compress_tv:
                Intent intent_pdf_compress = new Intent(this,CompressPDFActivity.class);
                startActivity(intent_pdf_compress);
                loadAds.showSplashFullAd(this);
                break;

            case R.id.split_iv:
            case R.id.split_tv:
                Intent intent_pdf_split = new Intent(this,SplitPDFActivity.class);
                startActivity(intent_pdf_split);
                loadAds.showSplashFullAd(this);
                break;

            case R.id.merge_iv:
            case R.id.merge_tv:
                Intent intent_pdf_merge = new Intent(this,MergePDFActivity.class);
                startActivity(intent_pdf_merge);
                loadAds.showSplashFullAd(this);
                break;

            case R.id.rotate_iv:
            case R.id.rotate_tv:
                Intent intent_pdf_rotate = new Intent(this,RotatePDFActivity.class);
                startActivity(intent_pdf_rotate);
                loadAds.showSplashFullAd(this);
                break;

            case R.id.pdf_to_word_iv:
            case R.id.pdf_to_word_tv:
                Intent intent_pdf_to_word = new Intent(this,PDFToWordActivity.class);
                startActivity(intent_pdf_to_word);
                loadAds.showSplashFullAd(this);
                break;

            case R.id.pdf_to_excel_iv:
            case R.id.pdf_to_excel_tv:
                Intent intent_pdf_to_excel = new Intent(this,PDFToExcelActivity.class);
                startActivity(intent_pdf_to_excel);
                loadAds.showSplashFullAd(this);
                break;

            case R.id.pdf_to_ppt_iv:
            case R.id.pdf_to_ppt_tv:
                Intent intent_pdf_to_ppt = new Intent(this,PDFToPPTActivity.class);
                startActivity(intent_pdf_to_ppt);
                loadAds.showSplashFullAd(this);
                break;

            case R.id.pdf_to_jpg_iv:
            case R.id.pdf_to_jpg_tv:
                Intent intent_pdf_to_jpg = new Intent(this,PDFToJPGActivity.class);
                startActivity(intent_pdf_to_jpg);
                loadAds.showSplashFullAd(this);
                break;

            case R.id.word_to_pdf_iv:
            case R.id.word_to_pdf_tv:
                Intent intent_word_to_pdf = new Intent(this,WordToPDFActivity.class);
                startActivity(intent_word_to_pdf);
                loadAds.showSplashFullAd(this);
                break;

            case R.id.excel_to_pdf_iv:
            case R.id.excel_to_pdf_tv:
                Intent intent_excel_to_pdf = new Intent(this,ExcelToPDFActivity.class);
                startActivity(intent_excel_to_pdf);
                loadAds.showSplashFullAd(this);
                break;

            case R.id.ppt_to_pdf_iv:
            case R.id.ppt_to_pdf_tv:
                Intent intent_ppt_to_pdf = new Intent(this,PPTToPDFActivity.class);
                startActivity(intent_ppt_to_pdf);
                loadAds.showSplashFullAd(this);
                break;

            case R.id.jpg_to_pdf_iv:
            case R.id.jpg_to_pdf_tv:
                Intent intent_jpg_to_pdf = new Intent(this,JPGToPDFActivity.class);
                startActivity(intent_jpg_to_pdf);
                loadAds.showSplashFullAd(this);
                break;

            case R.id.esign_iv:
            case R.id.esign_tv:
                Intent intent_esign_pdf = new Intent(this,ESignPDFActivity.class);
                startActivity(intent_esign_pdf);
                break;

            case R.id.unlock_iv:
            case R.id.unlock_tv:
                Intent intent_unlock_pdf = new Intent(this,UnlockPDFActivity.class);
                startActivity(intent_unlock_pdf);
                loadAds.showSplashFullAd(this);
                break;

            case R.id.protect_pdf_iv:
            case R.id.protect_pdf_tv:
                Intent intent_protect_pdf = new Intent(this,ProtectPDFActivity.class);
                startActivity(intent_protect_pdf);
                loadAds.showSplashFullAd(this);
                break;

            case R.id.setting_iv:
                // The popup is anchored to the settings icon and inflated from the setting menu
                // resource. Every item click returns true, marking the click as handled.
                PopupMenu popup = new PopupMenu(this,settingIV);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.setting, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        if(item.getItemId()==R.id.clear_history)
                        {
                            // Clearing history writes an empty string to the recent key in the
                            // same "pdfmanager" preferences. refreshRecent then re-reads the list
                            // so the header matches the cleared state.
                            getSharedPreferences("pdfmanager", Context.MODE_PRIVATE).edit().putString(Constants.RECENT,"").apply();
                            refreshRecent();
                        }
                        else if(item.getItemId()==R.id.storage_path)
                        {
                            // Shows the fixed output directory, Constants.MY_DIR, in a dialog that
                            // has no action.
                            Utility.showDialogWithNoAction(MainMenuActivity.this,"Your storage Path",Constants.MY_DIR);
                        }
                        else if (item.getItemId()==R.id.help_feedback)
                        {
                            Intent intent = new Intent(MainMenuActivity.this,HelpFeedbackActivity.class);
                            startActivity(intent);
                        }
                        else if (item.getItemId()==R.id.about)
                        {
                            Intent intent = new Intent(MainMenuActivity.this,AboutActivity.class);
                            startActivity(intent);
                        }
                        return true;
                    }
                });
                popup.show();
                break;

            default:break;

        }
    }

    /**
     * The request code is not checked, so any permission result lands here. When the first result
     * is granted, the recent file opens; otherwise, including when the result array is empty, a
     * storage-permission toast appears.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openRecentTop();
        }
        else{
            Utility.ToastMassage(getApplicationContext(),getResources().getString(R.string.permission_storage));
        }
    }

    /**
     * Clears the shared splash flag on back, in case the two-second timer from onCreate has not
     * fired yet.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Constants.isShplashScreen = false;

    }

    /**
     * Opens the file held in recentFile according to its type, or shows a "File Not Found" toast
     * when it no longer exists on disk.
     */
    void openRecentTop()
    {
        if(recentFile.exists()){
            if (Utility.getFileExtension(recentFile).toLowerCase().endsWith("pdf")) {

                // The plain path is parsed as a Uri with no scheme and passed to the in-app PDF
                // viewer as intent data along with ACTION_VIEW.
                Uri uri = Uri.parse(recentFile.toString());
                Intent intent = new Intent(getApplicationContext(), PdfViewActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);

            } else if (recentFile.toString().endsWith("_JPGs")) {

                // Image folders open in the in-app explorer, which receives the folder path and
                // the message to show when the folder is empty.
                Intent intent = new Intent(getApplicationContext(), JPGExploreActivity.class);
                intent.putExtra("filepath",recentFile.toString());
                intent.putExtra("msg", "Folder empty found !!!");
                startActivity(intent);

            } else {
                Intent intentShareFile = new Intent(Intent.ACTION_VIEW);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    uri = FileProvider.getUriForFile(this,getString(R.string.file_provider_authority),  recentFile);
                }
                else{
                    uri = Uri.fromFile(recentFile);
                }
                intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intentShareFile.setDataAndType(uri, "application/*");
                startActivity(intentShareFile);
            }
        }
            else Utility.ToastMassage(this,"File Not Found");

    }
}
