/*
 * Converts a PDF into a set of JPG images through a remote service and hands the result to
 * DownloadJPGsActivity. When launched with a 'filepath' extra, onCreate first builds
 * sendPostHandler, then checks the 20 MB limit and the network, and starts SendPostRequest with
 * the upload URL, the file path and single-chunk form fields. The handler parses the JSON reply
 * and, on state SUCCESS, builds the download host from the server code and passes the file name,
 * extension and page count on. Without the extra, the screen only offers the plus button, which
 * leads to a file picker after a storage permission check.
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
import android.text.TextUtils;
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
import com.quavidor.pdf.manager.pdf.reader.webapis.SendPostRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PDFToJPGActivity extends AppCompatActivity implements View.OnClickListener{
    ImageView backIV, fromIV, toIV, selectFileIV;
    TextView titleTV, descTV;
    LinearLayout titleLinearLayout;
    /**
     * Stays '1' until a successful reply sets it from 'num'.
     */
    String responsePageNum = "1";
    /**
     * baseUrlStr stays null until onCreate reads it just before the upload; the handler builds the
     * download URL from it, so the reply has to arrive after that assignment, as it does here
     * because the request starts right after it.
     */
    String baseUrlStr, uploadURL = "convert-batch-win.php", downloadURL="p3r68-cdx67/", filePathStr;
    Handler sendPostHandler;
    Dialog progressDialog;
    /**
     * These are filled only from a reply whose state is SUCCESS.
     */
    String responseStr, responseFileName, responseExt, responseServerCode;

    private LoadAds loadAds;
    private String showPlateformAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_pdf_to_another);

        loadAds = LoadAds.getInstance(PDFToJPGActivity.this);
        showPlateformAd = PDFManagerApplication.getShowPlateformAd(PDFToJPGActivity.this);

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            loadBanner();
        }

        titleLinearLayout = findViewById(R.id.header_title_ll);
        titleLinearLayout.setBackgroundColor(getResources().getColor(R.color.colorPDFToJPG));
        titleTV = findViewById(R.id.title_tv);
        titleTV.setText("PDF to JPG");
        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);
        fromIV = findViewById(R.id.from_iv);
        fromIV.setImageResource(R.drawable.pdf);
        toIV = findViewById(R.id.to_iv);
        toIV.setImageResource(R.drawable.jpg);
        descTV = findViewById(R.id.desc_tv);
        descTV.setText(getResources().getString(R.string.desc_pdf_to_jpg));
        TextView plusTV = findViewById(R.id.plus_tv);
        plusTV.setBackgroundColor(getResources().getColor(R.color.colorPDFToJPG));
        plusTV.setOnClickListener(this);

        filePathStr = getIntent().getStringExtra("filepath");
        if (filePathStr == null) {
            filePathStr = "";
        }
        if (!filePathStr.equalsIgnoreCase("")) {
            // The handler has to exist before SendPostRequest is created, because it is passed in
            // as the target for the reply. It is built on the main thread inside onCreate, so its
            // callback runs where the UI can be touched.
            initPostHandler();
            // 20 * 1024 * 1024 = 20,971,520 bytes, and a file of exactly that size passes.
            // File.length() returns 0 for a missing file, so a bad path also passes this check.
            if (new File(filePathStr).length() <= 20 * 1024 * 1024) {  // 20 MB
                if (Utility.isNetworkConnected(getApplicationContext())) {
                    baseUrlStr = Constants.getBaseURLPDFToJPG();
                    Map<String, String> params = new HashMap<>();
                    params.put("name", new File(filePathStr).getName());
                    // The whole file goes up as a single chunk, chunk 0 of 1.
                    params.put("chunk", "0");
                    params.put("chunks", "1");
                    params.put("targetformat", "jpg");
                    progressDialog = Utility.loadingDialogShow(PDFToJPGActivity.this, getResources().getString(R.string.converting_file));
                    // The task is given the full upload URL and the local path, and its reply
                    // reaches sendPostHandler.
                    new SendPostRequest(PDFToJPGActivity.this, sendPostHandler, params, "file").execute(new String[]{baseUrlStr + uploadURL, filePathStr});
                } else {
                    Utility.ToastMassage(PDFToJPGActivity.this, getString(R.string.no_internet));
                }
            } else {
                // An oversized file gets a toast and no dialog is opened, so nothing needs
                // dismissing.
                Utility.ToastMassage(PDFToJPGActivity.this, "File size should be less then 20MB");
            }
        }
    }

    public void loadBanner() {
        if (showPlateformAd.equalsIgnoreCase(Constants.ADMOB_AD_KEY)) {
            FrameLayout adcontainer = findViewById(R.id.adContainer);
            loadAds.loadAdaptiveBanner(PDFToJPGActivity.this, adcontainer);
        } else if (showPlateformAd.equalsIgnoreCase(Constants.FACEBOOK_AD_KEY)) {
            LinearLayout adcontainer = findViewById(R.id.banner_container);
            loadAds.loadFacebookBannerAd(adcontainer);
        } else if (showPlateformAd.equalsIgnoreCase(Constants.APP_NEXT_AD_KEY)) {
            BannerView appNextBanner = findViewById(R.id.app_next_banner);
            loadAds.loadAppNextBannerAd(appNextBanner);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.back_iv:
                finish();
                break;

            case R.id.plus_tv:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openFileListActivity();
                    } else {
                        ActivityCompat.requestPermissions(PDFToJPGActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    }
                } else {
                    openFileListActivity();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any request code is accepted here, only the first result counts, and a denial closes the
        // screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            Utility.ToastMassage(PDFToJPGActivity.this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    private void openFileListActivity() {
        if (Utility.isNetworkConnected(getApplicationContext())) {
            Intent intent = new Intent(PDFToJPGActivity.this, FileExploreSingleActivity.class);
            intent.putExtra("extension", "pdf");
            intent.putExtra("from", "pdftojpg");
            intent.putExtra("noMsg", "PDF file not found !!!");
            startActivity(intent);
            // This screen closes after starting the picker, as in the Excel flow.
            finish();
        } else {
            Utility.ToastMassage(PDFToJPGActivity.this, getString(R.string.no_internet));
        }
    }

    private void initPostHandler() {
        sendPostHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // msg.obj is expected to hold the reply text, and toString() is called on it
                // directly.
                responseStr = msg.obj.toString();
                Log.e("responseStr", responseStr);
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    Log.e("jsonObject", "" + jsonObject);
                    // The 'state' key must be present; if it is missing, JSONException is thrown
                    // and the failure branch runs.
                    String stateStr = jsonObject.getString("state");
                    if (stateStr.equalsIgnoreCase("SUCCESS")) {
                        // optString returns an empty string for a missing key, so these reads
                        // never throw.
                        responseFileName = jsonObject.optString("filename");
                        responseExt = jsonObject.optString("ext");
                        // String.replace swaps every '2' in baseUrlStr, not only the first one: a
                        // base of '…/h2/' with server '7' becomes '…/h7/' before downloadURL is
                        // appended.
                        responseServerCode = jsonObject.optString("server");
                        responsePageNum = jsonObject.optString("num");
                        // the server code picks the download host
                        String finalURL = baseUrlStr.replace("2", responseServerCode) + downloadURL;
                        Log.e("finalURL", finalURL);
                        String fileName = Utility.getFileName(new File(filePathStr));
                        // Images go to a folder named after the source plus '_JPGs/': 'report'
                        // gives MY_DIR + 'report_JPGs/'.
                        String fullPath = Constants.MY_DIR + fileName + "_JPGs/";
                        String color = getResources().getString(R.color.colorPDFToJPG);
                        Intent intent = new Intent(PDFToJPGActivity.this, DownloadJPGsActivity.class);
                        intent.putExtra("fromTitle", "PDF To JPG");
                        intent.putExtra("urlStr", finalURL);
                        intent.putExtra("filePath", fullPath);
                        intent.putExtra("color", color);
                        intent.putExtra("filename", responseFileName);
                        intent.putExtra("ext", responseExt);
                        // An empty or missing 'num' falls back to '5' pages.
                        if (TextUtils.isEmpty(responsePageNum))
                            responsePageNum = "5";
                        intent.putExtra("num", responsePageNum);
                        startActivity(intent);
                        // The dialog closes after the next screen starts, and this activity is not
                        // finished.
                        Utility.loadingDialogDismiss(progressDialog);
                    } else {
                        Utility.ToastMassage(PDFToJPGActivity.this, "Fail  !!!");
                        Utility.loadingDialogDismiss(progressDialog);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("PDFTOJPGEx",e.getMessage());
                    Utility.ToastMassage(PDFToJPGActivity.this, "Fail  !!!");
                    Utility.loadingDialogDismiss(progressDialog);
                }
                // Returning true marks the message as handled, on every path including the failure
                // ones.
                return true;
            }
        });
    }
}
