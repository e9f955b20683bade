/*
 * Converts a PDF into an Excel workbook through a remote conversion service. When launched with a
 * 'filepath' extra and a working network, onCreate opens a loading dialog and calls CallFirstTime,
 * which posts the file. GenerateResponseSecond reads the job id from the upload reply and sends
 * the first status poll, and GenerateResponse keeps polling until the job is done, then starts
 * DownloadActivity with the result URL and a target path. The fields client, jobID, filePathStr
 * and dialog carry state across these asynchronous steps, so each step relies on the one before it
 * having set them. Without the extra, the plus button leads to a file picker after a storage
 * permission check.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.appnext.banners.BannerView;
import com.quavidor.pdf.manager.pdf.reader.PDFManagerApplication;
import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.ads.LoadAds;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PDFToExcelActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView backIV, fromIV, toIV, selectFileIV;
    TextView titleTV, descTV;
    LinearLayout titleLinearLayout;
    /**
     * Base address of the conversion service; the upload, Referer and download URLs are all built
     * by appending a path to it.
     */
    String baseUrlStr = Constants.server("https://www.investintech.com/");
    String uploadURL = "upload.instant.php";
    /**
     * The URL ends in 'jobId=' so the job id can be appended directly, followed by '&rand=' and a
     * number.
     */
    String getStatusURL = Constants.server("https://www.investintech.com/conversion/getIsConverted.php?jobId=");
    /**
     * jobID is set by the upload reply and read by every poll; filePathStr comes from the
     * launching intent and also names the output file.
     */
    String jobID, downloadURL, filePathStr;
    Dialog dialog;
    AsyncHttpClient client;
    Handler sendPostHandler, getStatusHandler;
    String responseStr;
    /**
     * Holds the rand value of the first poll, a number from 0 to 18.
     */
    int randomInt;

    private LoadAds loadAds;
    private String showPlateformAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_pdf_to_another);

        loadAds = LoadAds.getInstance(PDFToExcelActivity.this);
        showPlateformAd = PDFManagerApplication.getShowPlateformAd(PDFToExcelActivity.this);

        // The banner is requested only when an active network reports itself connected; otherwise
        // no ad container is filled.
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            loadBanner();
        }


        titleLinearLayout = findViewById(R.id.header_title_ll);
        titleLinearLayout.setBackgroundColor(getResources().getColor(R.color.colorPDFToExcel));
        titleTV = findViewById(R.id.title_tv);
        titleTV.setText("PDF to Excel");
        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);
        fromIV = findViewById(R.id.from_iv);
        fromIV.setImageResource(R.drawable.pdf);
        toIV = findViewById(R.id.to_iv);
        toIV.setImageResource(R.drawable.excel);
        descTV = findViewById(R.id.desc_tv);
        descTV.setText(getResources().getString(R.string.desc_pdf_to_excel));
        TextView plusTV = findViewById(R.id.plus_tv);
        plusTV.setBackgroundColor(getResources().getColor(R.color.colorPDFToExcel));
        plusTV.setOnClickListener(this);

        // A missing extra becomes an empty string, so the screen only shows its controls and
        // starts no conversion.
        filePathStr = getIntent().getStringExtra("filepath");
        if (filePathStr == null) {
            filePathStr = "";
        }
        if (!filePathStr.equalsIgnoreCase("")) {
            if (Utility.isNetworkConnected(getApplicationContext())) {
                // The dialog is kept in a field because every success and failure path of both
                // handlers dismisses it.
                dialog = Utility.loadingDialogShow(PDFToExcelActivity.this, getResources().getString(R.string.converting_file));
                CallFirstTime();
            } else {
                Utility.ToastMassage(PDFToExcelActivity.this, getString(R.string.no_internet));
            }
        }
    }

    public void loadBanner() {
        // One of three ad containers is filled, chosen by the configured platform key; a key that
        // matches none of them leaves all three empty.
        if (showPlateformAd.equalsIgnoreCase(Constants.ADMOB_AD_KEY)) {
            FrameLayout adcontainer = findViewById(R.id.adContainer);
            loadAds.loadAdaptiveBanner(PDFToExcelActivity.this, adcontainer);
        } else if (showPlateformAd.equalsIgnoreCase(Constants.FACEBOOK_AD_KEY)) {
            LinearLayout adcontainer = findViewById(R.id.banner_container);
            loadAds.loadFacebookBannerAd(adcontainer);
        } else if (showPlateformAd.equalsIgnoreCase(Constants.APP_NEXT_AD_KEY)) {
            BannerView appNextBanner = findViewById(R.id.app_next_banner);
            loadAds.loadAppNextBannerAd(appNextBanner);
        }
    }

    /**
     * Upload stage, on client. Its reply goes to GenerateResponseSecond, which starts polling.
     */
    private void CallFirstTime() {
        // A new client is made for each upload; onDestroy cancels whichever client the field holds
        // at that moment.
        client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // Both timeouts are 1,080,000 ms, that is 18 minutes, so a large upload or a slow reply is
        // not cut off early.
        client.setResponseTimeout(1080000);
        client.setConnectTimeout(1080000);
        client.addHeader("Referer", baseUrlStr + "able2extract.html");
        try {
            params.put("convtype", "PDF2XLS");
            params.put("extesion", "application/pdf");
            // RequestParams.put with a File throws FileNotFoundException when the path does not
            // exist; the catch below then sends nothing and closes the dialog.
            params.put("file[0]", new File(filePathStr));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("File not--)", "" + e);
            Utility.ToastMassage(PDFToExcelActivity.this, "File not found  !!!");
            Utility.loadingDialogDismiss(dialog);
            return;
        }
        client.post(baseUrlStr + "conversion/upload_wp.php", params, new GenerateResponseSecond());
    }

    /**
     * Leaving the screen ends the conversion: the upload or poll under way is cancelled, and a
     * reply that has already arrived is dropped by the handlers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (client != null) {
            client.cancelAllRequests(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which matches the single permission requested in
        // onClick, and the request code is not compared; a denial closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            Utility.ToastMassage(PDFToExcelActivity.this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_iv:
                finish();
                break;

            case R.id.plus_tv:
                // Runtime permission checks apply from API 23; older versions hold the permission
                // from install and go straight to the picker.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openFileListActivity();
                    } else {
                        // The result of request code 3 arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(PDFToExcelActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    }
                } else {
                    openFileListActivity();
                }
                break;
        }
    }

    private void openFileListActivity() {
        // The network is checked before leaving, and without it the user stays here and sees a
        // toast.
        if (Utility.isNetworkConnected(getApplicationContext())) {
            Intent intent = new Intent(PDFToExcelActivity.this, FileExploreSingleActivity.class);
            intent.putExtra("extension", "pdf");
            intent.putExtra("from", "pdftoexcel");
            intent.putExtra("noMsg", "PDF file not found !!!");
            startActivity(intent);
            // This screen closes after launching the picker; only onCreate starts a conversion,
            // using the launching intent's 'filepath' extra, so converting a chosen file needs a
            // fresh launch of this activity.
            finish();
        } else {
            Utility.ToastMassage(PDFToExcelActivity.this, getString(R.string.no_internet));
        }
    }

    /**
     * Poll handler. It reuses client and jobID, so it must only run after GenerateResponseSecond
     * has set both. "OK" hands off the download, "converting" issues the next poll, and any other
     * status or unparsable JSON ends with a failure toast. Once the screen is destroyed, replies
     * are dropped.
     */
    public class GenerateResponse extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // After the activity is destroyed, the reply is ignored, so no dialog, toast or new
            // screen is touched.
            if (isDestroyed()) {
                return;
            }
            String response = new String(responseBody);
            Log.e("ResponseDownalod--)", "" + response);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(response);
                String status = jsonObject.getString("status");
                // The status is trimmed and compared ignoring case, so ' ok ' counts as OK.
                status = status.trim();
                if (status.equalsIgnoreCase("OK")) {
                    Utility.loadingDialogDismiss(dialog);
                    // getString throws JSONException when download_url is missing; the catch below
                    // then reports a failure.
                    downloadURL = jsonObject.getString("download_url");
                    downloadURL = downloadURL.trim();
                    String fileName = Utility.getFileName(new File(filePathStr));
                    // download_url is relative to the base: a value of 'files/a.xlsx' gives
                    // baseUrlStr + 'files/a.xlsx'.
                    String finalURL = baseUrlStr + downloadURL;
                    // The output keeps the source name with .xlsx added: if getFileName gives
                    // 'report', the target is MY_DIR + 'report.xlsx'.
                    String fullPath = Constants.MY_DIR + fileName + ".xlsx";
                    // The colour resource is read in its text form so it can travel as a string
                    // extra.
                    String color = getResources().getString(R.color.colorPDFToExcel);
                    Log.e("exBaseURL--)", "" + baseUrlStr);
                    Log.e("exDownURL--)", "" + downloadURL);
                    Log.e("exfiURL--)", "" + finalURL);
                    Intent intent = new Intent(PDFToExcelActivity.this, DownloadActivity.class);
                    intent.putExtra("fromTitle", "PDF To Excel");
                    intent.putExtra("urlStr", finalURL);
                    intent.putExtra("filePath", fullPath);
                    intent.putExtra("color", color);
                    // This activity is not finished, so it stays behind DownloadActivity.
                    startActivity(intent);
                } else if (status.equalsIgnoreCase("converting")) {
                    // still converting: poll the status again
                    Random rdm = new Random();
                    // Each poll picks a new rand value from 0 to 18. The next request goes out as
                    // soon as this reply arrives, with no delay, on the same client, so onDestroy
                    // can still cancel it.
                    int int_random = rdm.nextInt(19);
                    client.get(getStatusURL + jobID + "&rand=" + int_random, null, new GenerateResponse());
                } else {
                    Utility.ToastMassage(PDFToExcelActivity.this, "Fail  !!!");
                    Utility.loadingDialogDismiss(dialog);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Utility.ToastMassage(PDFToExcelActivity.this, "Fail  !!!");
                Utility.loadingDialogDismiss(dialog);
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Any HTTP error or network failure during a poll stops polling for good, and the user
            // has to start over.
            Utility.ToastMassage(PDFToExcelActivity.this, "Fail  !!!");
            Utility.loadingDialogDismiss(dialog);
            Log.e("onFailureDownalod", "" + statusCode);
            Log.e("OnFailure", "Downalod " + statusCode);
            Log.e("OnFailure", "conversion " + statusCode);
        }

    }

    public class GenerateResponseSecond extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Uses the same guard against a destroyed screen as the poll handler.
            if (isDestroyed()) {
                return;
            }
            try {
                // The outer catch covers errors outside JSON parsing, such as new String throwing
                // on a null body, and ends with the same failure toast.
                responseStr = new String(responseBody);
                Log.e("ResponseData--)", "" + responseStr);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(responseStr);
                    String stateStr = jsonObject.getString("status");
                    // Only status '1' continues. Any other value fails, and a missing status or
                    // jobId key throws JSONException.
                    if (stateStr.equalsIgnoreCase("1")) {
                        jobID = jsonObject.getString("jobId");

                        Random rdm = new Random();
                        randomInt = rdm.nextInt(19);
                        // finalURL only feeds the log line; the request below builds the same
                        // string again.
                        String finalURL = getStatusURL + jobID + "&rand=" + randomInt;
                        Log.e("TAG", "finalURL: " + finalURL);
                        // client is created again here, once per accepted upload, and every later
                        // poll reuses it.
                        client = new AsyncHttpClient();
                        client.get(getStatusURL + jobID + "&rand=" + randomInt, null, new GenerateResponse());

                    } else {
                        Utility.ToastMassage(PDFToExcelActivity.this, "Fail  !!!");
                        Utility.loadingDialogDismiss(dialog);
                    }
                } catch (JSONException e) {
                    Utility.ToastMassage(PDFToExcelActivity.this, "Fail  !!!");
                    Log.e("JsonExpection--)", "" + e);
                    Utility.loadingDialogDismiss(dialog);
                }
            } catch (Exception e) {
                Log.e("Exce--)", "" + e);
                Utility.ToastMassage(PDFToExcelActivity.this, "Fail  !!!");
                Utility.loadingDialogDismiss(dialog);
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // A failed upload ends the flow: no poll starts and jobID stays unset.
            Log.e("OnFailure", "upload_wp " + statusCode + error.getMessage());
            Utility.ToastMassage(PDFToExcelActivity.this, "Fail  !!!");
            Utility.loadingDialogDismiss(dialog);
        }

    }
}
