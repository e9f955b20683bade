/*
 * Converts a spreadsheet to PDF through a remote service in three network steps. When started with
 * a "filepath" extra, onCreate uploads the file as one chunk tagged with a random 8-character
 * string. DataResponseHandler then posts the conversion request when the upload reply is
 * "Success". The handler from initStartHandler reads that reply and, when its "d" field is "true",
 * opens DownloadActivity with the result URL and local path. The fields for the file, random
 * names, base URL, JSON body and progress dialog carry state between these steps, so each step
 * relies on the ones before it having set them. The screen's button checks storage permission and
 * network before opening FileExploreSingleActivity to pick a file.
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
import android.os.Message;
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
import com.quavidor.pdf.manager.pdf.reader.webapis.SendPostJSONRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class ExcelToPDFActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView backIV, fromIV, toIV, selectFileIV;
    TextView titleTV, descTV;
    LinearLayout titleLinearLayout;
    JSONObject jsonObjectMain = new JSONObject();
    Dialog progressDialog;
    Handler startHandler;
    /**
     * Counts conversion attempts, starting at 1 and raised before each retry decision; retries
     * happen while it stays at or below 4, so at most four conversion requests are posted (counts
     * 2, 3 and 4 retry, 5 gives up).
     */
    int statusCount = 1;
    File file;
    /**
     * randomNumberInput tags the upload and, with the file's extension, becomes InputFileName;
     * randomNumberOutput becomes OutputFileName and the download name; baseUrlStr prefixes every
     * relative path below.
     */
    String filePathStr, randomNumberInput, randomNumberOutput, fileExtenosion, baseUrlStr;
    /**
     * The three relative paths are joined to baseUrlStr when used; startURL and downloadURL are
     * then overwritten with the full URL.
     */
    String uploadURL = "Upload.ashx";
    String startURL = "excel-to-pdf-conversion.aspx/ConvertFile";
    String downloadURL = "DownloadFiles/excel2pdf_";
    private LoadAds loadAds;

    /**
     * Key that decides which ad network's banner loadBanner fills.
     */
    private String showPlateformAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_another_to_pdf);

        loadAds = LoadAds.getInstance(ExcelToPDFActivity.this);
        showPlateformAd = PDFManagerApplication.getShowPlateformAd(ExcelToPDFActivity.this);

        //Checking Network
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // The banner is only requested when a connected network exists at creation time.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            loadBanner();
        }

        //Init  All Views
        titleLinearLayout = findViewById(R.id.header_title_ll);
        titleLinearLayout.setBackgroundColor(getResources().getColor(R.color.colorExcelToPDF));

        titleTV = findViewById(R.id.title);
        titleTV.setText("Excel to PDF");

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        fromIV = findViewById(R.id.from_iv);
        fromIV.setImageResource(R.drawable.excel);

        toIV = findViewById(R.id.to_iv);
        toIV.setImageResource(R.drawable.pdf);

        descTV = findViewById(R.id.desc_tv);
        descTV.setText(getResources().getString(R.string.desc_excel_to_pdf));

        TextView selectFileTV = findViewById(R.id.plus_tv);
        selectFileTV.setBackgroundColor(getResources().getColor(R.color.colorExcelToPDF));
        selectFileTV.setText("Select Excel Sheet");
        selectFileTV.setOnClickListener(this);

        filePathStr = getIntent().getStringExtra("filepath");
        // A missing extra is treated as empty, so the screen then only shows the picker button and
        // sends nothing.
        if (filePathStr == null) {
            filePathStr = "";
        }
        if (!filePathStr.equalsIgnoreCase("")) {
            //Checking Network
            if (Utility.isNetworkConnected(getApplicationContext())) {
                baseUrlStr = Constants.getBaseURLExcelToPDF();
                randomNumberInput = Utility.getRandomAlphaNumeric(8);
                file = new File(filePathStr);

                // The whole file goes as chunk 0 of 1 with the "Random" tag; the same tag plus the
                // file's extension is later sent as InputFileName.
                RequestParams params = new RequestParams();
                params.put("name", file.getName());
                params.put("chunk", "0");
                params.put("chunks", "1");
                params.put("Random", randomNumberInput);

                // params.put throws FileNotFoundException when the file cannot be opened; in that
                // case a toast is shown and no request is sent.
                try {
                    params.put("file", file);
                    AsyncHttpClient client = new AsyncHttpClient();
                    client.post(ExcelToPDFActivity.this, baseUrlStr + uploadURL, params, new DataResponseHandler());
                } catch (FileNotFoundException e) {
                    Utility.ToastMassage(ExcelToPDFActivity.this, "File not found  !!!");
                }

            } else {
                Utility.ToastMassage(ExcelToPDFActivity.this, getString(R.string.no_internet));
            }
        }
    }

    /**
     * Picks one of three containers by the configured key; a key matching none of the constants
     * loads no banner.
     */
    public void loadBanner() {
        if (showPlateformAd.equalsIgnoreCase(Constants.ADMOB_AD_KEY)) {
            FrameLayout frameLayout = findViewById(R.id.adContainer);
            this.loadAds.loadAdaptiveBanner(ExcelToPDFActivity.this, frameLayout);

        } else if (showPlateformAd.equalsIgnoreCase(Constants.FACEBOOK_AD_KEY)) {
            LinearLayout adContainer = findViewById(R.id.banner_container);
            this.loadAds.loadFacebookBannerAd(adContainer);

        } else if (showPlateformAd.equalsIgnoreCase(Constants.APP_NEXT_AD_KEY)) {
            BannerView nextBannerView = findViewById(R.id.app_next_banner);
            this.loadAds.loadAppNextBannerAd(nextBannerView);
        }
    }

    /**
     * Handles the upload reply. The progress dialog opened in onStart stays open through the
     * conversion requests and is dismissed on each ending path.
     */
    private class DataResponseHandler extends AsyncHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
            // Stored in the field so the later handler callbacks can dismiss the same dialog.
            progressDialog = Utility.loadingDialogShow(ExcelToPDFActivity.this, getResources().getString(R.string.converting_file));
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String responseStr = new String(responseBody);
            // The reply body is compared case-insensitively with "Success"; any other body counts
            // as a failed upload.
            if (responseStr.equalsIgnoreCase("Success")) {
                try {
                    fileExtenosion = Utility.getFileExtension(file);
                    randomNumberOutput = Utility.getRandomAlphaNumeric(8);
                    // Conversion options: every worksheet, grid lines on, and empty document
                    // metadata fields.
                    jsonObjectMain.put("InputFileName", randomNumberInput + "." + fileExtenosion);
                    jsonObjectMain.put("OutputFileName", randomNumberOutput);
                    jsonObjectMain.put("Worksheet", "All");
                    jsonObjectMain.put("Grid", "Yes");
                    jsonObjectMain.put("Title", "");
                    jsonObjectMain.put("Author", "");
                    jsonObjectMain.put("Subject", "");
                    jsonObjectMain.put("Keywords", "");

                    //calling start function
                    initStartHandler();
                    // Turns the relative path into the full URL; retries in the handler reuse this
                    // field as it now stands.
                    startURL = baseUrlStr + startURL;
                    new SendPostJSONRequest(ExcelToPDFActivity.this, startHandler, jsonObjectMain).execute(startURL);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(ExcelToPDFActivity.this, "Fail  !!!");
                    Utility.loadingDialogDismiss(progressDialog);
                }
            } else {
                Utility.ToastMassage(ExcelToPDFActivity.this, "Fail  !!!");
                Utility.loadingDialogDismiss(progressDialog);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Utility.ToastMassage(ExcelToPDFActivity.this, "Fail  !!!");
            Utility.loadingDialogDismiss(progressDialog);
        }
    }

    /**
     * Builds the Handler on the looper of the calling thread; each message's obj is expected to
     * hold the conversion reply text, which is parsed as JSON.
     */
    private void initStartHandler() {
        startHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    String response = msg.obj.toString();
                    JSONObject responseJSONObject = new JSONObject(response);
                    // A "d" value of "true", in any letter case, means the server finished the
                    // conversion.
                    if (responseJSONObject.getString("d").equalsIgnoreCase("true")) {
                        // The local file is Utility.getFileName(file) plus ".pdf" under
                        // Constants.MY_DIR, while the download URL uses the server-side
                        // randomNumberOutput name.
                        String filenameStr = Utility.getFileName(file) + ".pdf";
                        downloadURL = baseUrlStr + downloadURL + randomNumberOutput + ".pdf";
                        String filepath = Constants.MY_DIR + filenameStr;
                        // The colour resource is read as a string and passed along so the download
                        // screen can use the same header colour.
                        String color = getResources().getString(R.color.colorExcelToPDF);
                        Intent intent = new Intent(ExcelToPDFActivity.this, DownloadActivity.class);
                        intent.putExtra("fromTitle", "Excel To PDF");
                        intent.putExtra("urlStr", downloadURL);
                        intent.putExtra("filePath", filepath);
                        intent.putExtra("color", color);
                        startActivity(intent);
                        Utility.loadingDialogDismiss(progressDialog);
                    } else {
                        // Otherwise the same JSON body is posted again. For example, after the
                        // first "false" reply the count goes from 1 to 2 and a retry is sent; once
                        // it reaches 5 the flow fails.
                        statusCount++;
                        if (statusCount <= 4 && !responseJSONObject.getString("d").equalsIgnoreCase("true")) {
                            new SendPostJSONRequest(ExcelToPDFActivity.this, startHandler, jsonObjectMain).execute(startURL);
                        } else {
                            Utility.ToastMassage(ExcelToPDFActivity.this, "Fail  !!!");
                            Utility.loadingDialogDismiss(progressDialog);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(ExcelToPDFActivity.this, "Fail  !!!");
                    Utility.loadingDialogDismiss(progressDialog);
                }
                // Returning true marks the message as handled.
                return true;
            }
        });
    }

    /**
     * Only the first grant result is checked and the request code is ignored; a denial shows a
     * toast and closes this screen.
     */
    @Override
    public void onRequestPermissionsResult(int reqCode, String perm[], int[] grantRes) {
        super.onRequestPermissionsResult(reqCode, perm, grantRes);
        if (grantRes.length > 0 && grantRes[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            Utility.ToastMassage(ExcelToPDFActivity.this, getResources().getString(R.string.permission_storage));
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
                //Checking Storage permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openFileListActivity();
                    } else {
                        ActivityCompat.requestPermissions(ExcelToPDFActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    }
                } else {
                    openFileListActivity();
                }
                break;
        }
    }

    /**
     * Checks the network before listing files; it passes the "xls/xlsx" filter, the "exceltopdf"
     * origin tag and the empty-list message, then finishes this screen.
     */
    private void openFileListActivity() {
        //Checking Network
        if (Utility.isNetworkConnected(getApplicationContext())) {
            Intent intent = new Intent(ExcelToPDFActivity.this, FileExploreSingleActivity.class);
            intent.putExtra("extension", "xls/xlsx");
            intent.putExtra("from", "exceltopdf");
            intent.putExtra("noMsg", "Excel file not found !!!");
            startActivity(intent);
            finish();
        } else {
            Utility.ToastMassage(ExcelToPDFActivity.this, getString(R.string.no_internet));
        }
    }
}
