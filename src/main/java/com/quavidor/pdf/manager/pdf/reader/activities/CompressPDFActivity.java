/*
 * Compresses one PDF and hands the result to a result screen. When started with a "filepath"
 * extra, onCreate picks an unused output name under Constants.MY_DIR and runs CompressTask. That
 * task rewrites the document on a background thread with the com.lowagie PDF library, using full
 * compression. Without the extra, the screen only offers the plus button: it checks storage
 * permission, then opens FileExploreSingleActivity with from set to "compress" and closes itself.
 * A banner is requested at start only when a network is connected.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.quavidor.pdf.manager.pdf.reader.PDFManagerApplication;
import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.ads.LoadAds;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.ADMOB_AD_KEY;
import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.APP_NEXT_AD_KEY;
import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.FACEBOOK_AD_KEY;

public class CompressPDFActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * These are set only when a file path was passed in. CompressTask reads both, so it must not
     * run before they are set.
     */
    File fileInput, fileOutput;

    LinearLayout titleLinearLayout;
    ImageView backIV;
    TextView titleTV;
    ImageView imageView;
    TextView descTV;

    String baseUrlStr;
    String filePathStr;
    private LoadAds loadAds;
    private String showPlateformAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_self_operation_pdf);

        loadAds = LoadAds.getInstance(CompressPDFActivity.this);
        // The platform name saved from remote config decides which banner container loadBanner
        // fills.
        showPlateformAd = PDFManagerApplication.getShowPlateformAd(this);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no network. In that case, or when the
        // network is not connected, no banner is requested.
        if (null!=activeNetwork && activeNetwork.isConnected()) {
            loadBanner();
        }

        titleLinearLayout = findViewById(R.id.header_title_ll);
        titleLinearLayout.setBackgroundColor(getResources().getColor(R.color.colorCompress));

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        titleTV = findViewById(R.id.title);
        titleTV.setText("Compress PDF");

        imageView = findViewById(R.id.imageview);
        imageView.setImageResource(R.drawable.compress);

        descTV = findViewById(R.id.desc_tv);
        descTV.setText(getResources().getString(R.string.desc_compress_pdf));

        TextView plusTv = findViewById(R.id.plus_tv);
        plusTv.setBackgroundColor(getResources().getColor(R.color.colorCompress));
        plusTv.setOnClickListener(this);

        filePathStr = getIntent().getStringExtra("filepath");
        // A missing extra is treated as empty, so the equalsIgnoreCase call below cannot throw.
        if (filePathStr == null) {
            filePathStr = "";
        }

        if (!filePathStr.equalsIgnoreCase("")) {
            fileInput = new File(filePathStr);

            fileOutput = new File(Constants.MY_DIR);
            Log.e("CompressPDF", "fileInput  " + fileInput + "\nfileOutput " + fileOutput);
            // The result of mkdirs is not checked. If the directory cannot be created, opening the
            // output stream fails later and the task returns "error".
            if (!fileOutput.exists()) {
                fileOutput.mkdirs();
            }
            fileOutput = new File(fileOutput.toString() + "/Compress_" +fileInput.getName());

            // Pick a free output name by appending _1, _2, ... when the file already exists
            String outputDirStr = fileOutput.getParent() + "/";
            // Candidate names reuse the directory, base name and extension of Compress_<input
            // name>. For example, if the helpers return Compress_a and pdf, the loop tries
            // Compress_a_1.pdf, then Compress_a_2.pdf, and stops at the first that does not exist.
            String safeBasenameStr = Utility.getFileName(fileOutput);
            String extensionStr = "." + Utility.getFileExtension(fileOutput);
            int i = 1;
            while (fileOutput.exists()) {
                fileOutput = new File(outputDirStr + safeBasenameStr + "_" + (i++) + extensionStr);
            }

            if (fileInput != null) {
                // If the input path does not exist, no task starts and nothing is shown, so the
                // user stays on this screen.
                if (fileInput.exists()) {
                     new CompressTask().execute();
                }
            }
        }
    }
    public void loadBanner() {
        // Only one platform's container is filled. A platform value matching none of the three
        // keys loads no banner.
        if (showPlateformAd.equalsIgnoreCase(ADMOB_AD_KEY)){
            FrameLayout adContainer = findViewById(R.id.adContainer);
            loadAds.loadAdaptiveBanner(CompressPDFActivity.this,adContainer);
        } else if (showPlateformAd.equalsIgnoreCase(FACEBOOK_AD_KEY)){
            LinearLayout bannerContainer = findViewById(R.id.banner_container);
            loadAds.loadFacebookBannerAd(bannerContainer);
        } else if (showPlateformAd.equalsIgnoreCase(APP_NEXT_AD_KEY)){
            BannerView appNextBannerAd = findViewById(R.id.app_next_banner);
            loadAds.loadAppNextBannerAd(appNextBannerAd);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.plus_tv:
                // Runtime permission checks apply from Android 6.0 (API 23). Older versions grant
                // storage at install time, so the file list opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheckStorage = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // If storage permission is not given then request for External Storage Permission
                    if (permissionCheckStorage == PackageManager.PERMISSION_GRANTED) {
                        // Start activity
                        openFileListActivity();
                    } else {// Request for permission
                        // Request code 3 is passed here, but onRequestPermissionsResult does not
                        // check it.
                        ActivityCompat.requestPermissions(CompressPDFActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    }
                } else {
                    // Start activity
                    openFileListActivity();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty or denied result shows a toast and closes this screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            Utility.ToastMassage(CompressPDFActivity.this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    private void openFileListActivity() {
        Intent intent = new Intent(CompressPDFActivity.this, FileExploreSingleActivity.class);
        intent.putExtra("extension", "pdf");
        intent.putExtra("from", "compress");
        intent.putExtra("noMsg", "PDF file not found !!!");
        startActivity(intent);
        // This activity finishes so it is not left underneath the file list.
        finish();
    }

    public class CompressTask extends AsyncTask<Void, Void, String> {
        Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the dialog stays
            // visible for the whole compression.
            progressDialog = Utility.loadingDialogShow(CompressPDFActivity.this, getResources().getString(R.string.compressing_file));
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                PdfReader reader = null;
                PdfStamper stamper = null;
                try {
                    // Read by path, so that reader.close() also closes the input file.
                    reader = new PdfReader(fileInput.toString());
                    // Opening the output stream creates or truncates the output file at once. A
                    // failure later in the task can therefore leave a partial file behind.
                    stamper = new PdfStamper(reader, new FileOutputStream(fileOutput.toString()));
                    // Form fields and unreferenced objects are dropped before the pages are
                    // rewritten, which shrinks the output.
                    reader.removeFields();
                    reader.removeUnusedObjects();
                    // Pages are numbered from 1, so the loop covers 1 through pageCount inclusive.
                    // For example, 3 pages gives i = 1, 2, 3.
                    int pageCount = reader.getNumberOfPages();
                    // Rewrite each page's content so it is stored compressed
                    for (int i = 1; i < pageCount + 1; i++) {
                        reader.setPageContent(i, reader.getPageContent(i));
                    }
                    // Full compression also stores object and cross-reference data in compressed
                    // streams, which marks the output as PDF 1.5.
                    stamper.setFullCompression();
                    // stamper.close writes the whole output file while reading from the reader, so
                    // it must run before reader.close.
                    stamper.close();
                    reader.close();

                } catch (DocumentException e) {
                    e.printStackTrace();
                    // When an exception is thrown, the reader and stamper are not closed. The
                    // "error" string tells onPostExecute that the task failed.
                    return "error";
                } catch (IOException e) {
                    e.printStackTrace();
                    return "error";
                }

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return "error";
            }
            return "done";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Utility.loadingDialogDismiss(progressDialog);
            // Both checks are needed. A failed run may still leave a partial output file, and
            // "done" is trusted only when the file exists.
            if (fileOutput.exists() && result.equalsIgnoreCase("done")) {
                // The color resource is read as its string form and passed along in the intent
                // extra.
                String color = getResources().getString(R.color.colorCompress);
                Intent intent = new Intent(CompressPDFActivity.this, DownloadLocalActivity.class);
                intent.putExtra("title", "Compressed PDF");
                intent.putExtra("from", "compress");
                intent.putExtra("color", color);
                intent.putExtra("filePathNew", fileOutput.toString());
                intent.putExtra("filePathOld", fileInput.toString());
                startActivity(intent);
                finish();
            } else {
                // After a failure the dialog is dismissed and this activity stays open.
                Utility.ToastMassage(CompressPDFActivity.this, "Fail  !!!");
            }
        }
    }
}
