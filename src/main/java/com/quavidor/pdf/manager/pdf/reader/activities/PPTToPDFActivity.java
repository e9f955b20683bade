/*
 * Converts a PowerPoint file to PDF through a remote service and hands the result to
 * DownloadActivity. When the screen is started with a filepath extra and the device is online,
 * onCreate uploads the file. UploadResponseHandler shows a loading dialog, reads the reply as a
 * document id and asks the server to convert; StatusResponseHandler then polls the status until
 * the reply is done, wait or something else. The fields file, baseUrlStr, responseId and
 * progressDialog are written by onCreate and the upload handler and read by the later handlers.
 * Without a filepath, the screen only offers a button that checks the storage permission and then
 * opens a ppt/pptx file picker.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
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
import java.net.MalformedURLException;
import java.net.URL;

public class PPTToPDFActivity extends AppCompatActivity implements View.OnClickListener {
    private String TAG = "PPTToPDFActivity ";
    private Activity activity;
    private File file;
    /**
     * Loading dialog created in the upload's onStart and dismissed on done, on any other unknown
     * status, on a bad URL, or on any request failure.
     */
    private Dialog progressDialog;
    /**
     * Whole upload reply body, used as the document id in the convert, status and download URLs.
     */
    private String responseId;
    /**
     * Set only in onCreate when an upload is started, so every handler that appends an endpoint
     * path to it runs after it is set.
     */
    private String baseUrlStr;
    private String showPlateformAd;
    private LoadAds loadAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_another_to_pdf);

        activity = PPTToPDFActivity.this;

        loadAds=LoadAds.getInstance(this);
        showPlateformAd = PDFManagerApplication.getShowPlateformAd(this);

        // banner ad
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // The banner is requested only when a network is active at creation time; offline, the ad
        // containers stay empty.
        if (activeNetwork != null && activeNetwork.isConnected())
        {
            loadBanner();
        }

        LinearLayout headerLayout = findViewById(R.id.header_title_ll);
        headerLayout.setBackgroundColor(getResources().getColor(R.color.colorPPTToPDF));
        TextView title=findViewById(R.id.title);
        title.setText("PPT to PDF");
        ImageView back=findViewById(R.id.back_iv);
        back.setOnClickListener(this);

        ImageView from_iv=findViewById(R.id.from_iv);
        ImageView to_iv=findViewById(R.id.to_iv);
        from_iv.setImageResource(R.drawable.ppt);
        to_iv.setImageResource(R.drawable.pdf);
        TextView desc=findViewById(R.id.desc_tv);
        desc.setText(getResources().getString(R.string.desc_ppt_to_pdf));
        TextView plus=findViewById(R.id.plus_tv);

        plus.setBackgroundColor(getResources().getColor(R.color.colorPPTToPDF));
        plus.setText("Select PPT");
        plus.setOnClickListener(this);

        Intent intent = getIntent();
        String filePath = intent.getStringExtra("filepath");
        // A missing extra becomes the empty string, which skips the upload below and leaves only
        // the picker button.
        if (filePath == null) filePath = "";

        if (!filePath.equalsIgnoreCase("")) {
            if (Utility.isNetworkConnected(getApplicationContext())) {
                baseUrlStr = Constants.getBaseURLPPTToPDF();
                file = new File(filePath);
                // Fixed form fields go with the file, which is attached under doc_file as a
                // multipart upload to upload.aspx.
                RequestParams params = new RequestParams();
                try {
                    params.put("BIE", "");
                    params.put("outF", "PDF");
                    params.put("jCompatibility", "pdf17");
                    params.put("tiffMP", "tiffMP");
                    params.put("jRotate", "PageByPage");
                    params.put("OI", "sRGB");
                    params.put("bmpT", "bmp1");
                    params.put("pngT", "png1");
                    params.put("pcxT", "pcx1");
                    params.put("tiffT", "tif1");
                    params.put("jpegQ", "30");
                    params.put("jRes", "300");
                    params.put("dMethod", "browser");
                    params.put("userEmail", "");
                    params.put("doc_file", file);

                    AsyncHttpClient client = new AsyncHttpClient();
                    client.post(activity, baseUrlStr + "pdfconvert/upload.aspx", params, new UploadResponseHandler());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                Utility.ToastMassage(PPTToPDFActivity.this, getResources().getString(R.string.no_internet));
            }
        }
    }

    public void loadBanner() {
        // Only one container is filled, chosen by the application's platform key; a key matching
        // none of the three loads no banner.
        if (showPlateformAd.equalsIgnoreCase(Constants.ADMOB_AD_KEY)) {
            FrameLayout adContainerView = findViewById(R.id.adContainer);
            loadAds.loadAdaptiveBanner(this,adContainerView);
        } else if (showPlateformAd.equalsIgnoreCase(Constants.FACEBOOK_AD_KEY)) {
            LinearLayout bannerContainer = findViewById(R.id.banner_container);
            loadAds.loadFacebookBannerAd(bannerContainer);
        } else if(showPlateformAd.equalsIgnoreCase(Constants.APP_NEXT_AD_KEY)) {
            BannerView appNextAdView =  findViewById(R.id.app_next_banner);
            loadAds.loadAppNextBannerAd(appNextAdView);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.back_iv:
                finish();
                break;
            case R.id.plus_tv:
                // From API 23 the storage permission must be granted at run time; older versions
                // grant it at install, so the picker opens directly.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
                {
                    if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    {
                        openFileListActivity();
                    }
                    else
                    {
                        // Request code 3 is not checked in onRequestPermissionsResult, which
                        // treats every result the same way.
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                3);
                    }
                }
                else
                {
                    openFileListActivity();
                }
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, for example from a cancelled request, counts as a denial and
        // closes the screen.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
            openFileListActivity();
        }
        else
        {
            Utility.ToastMassage(activity,getResources().getString(R.string.permission_storage));
            finish();
        }
    }
    private void openFileListActivity()
    {
        // The picker is opened only when online, because the conversion that follows needs the
        // server; offline, the user just sees a toast and stays here.
        if (Utility.isNetworkConnected(getApplicationContext())) {
            Intent newIntent=new Intent(this,FileExploreSingleActivity.class);
            // These extras tell the picker which extensions to list, which flow it serves and what
            // to show when no file matches.
            newIntent.putExtra("extension","ppt/pptx");
            newIntent.putExtra("from","ppttopdf");
            newIntent.putExtra("noMsg","PPT file not found !!!");
            startActivity(newIntent);
            // Finishing here removes this screen from the back stack once the picker is started.
            finish();
        }
        else
        {
            Utility.ToastMassage(PPTToPDFActivity.this, getString(R.string.no_internet));
        }
    }

    private class UploadResponseHandler extends AsyncHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
            progressDialog = Utility.loadingDialogShow(activity, getResources().getString(R.string.converting_file));
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            responseId = new String(responseBody);

            try {
                URL convertUrl = new URL(baseUrlStr + "pdfconvert/convert.aspx?docid=" + responseId);

                // Builds the t query value, a number in the range 0 up to about 0.99; for example,
                // a random value of 0.5 gives about 0.495, written with 16 digits after the point.
                double num = 0.99f * Math.random();
                String randomStr = String.format("%.16f", num);

                AsyncHttpClient client = new AsyncHttpClient();
                String statusUrl=baseUrlStr + "pdfconvert/checkstatus.aspx?docid=" + responseId + "&t=" + randomStr;

                // The convert request starts the conversion; once it is answered, the status is
                // polled. The handler keeps the URL so repeated polls reuse the same query,
                // including the same t value.
                client.get(activity, convertUrl.toString(), new StatusResponseHandler(statusUrl) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The convert reply body is ignored; a failed convert call falls through
                        // to the inherited onFailure, which shows the failure toast and closes the
                        // dialog.
                        new AsyncHttpClient().get(activity, statusUrl, new StatusResponseHandler(statusUrl));
                    }
                });

            } catch (MalformedURLException e) {
                // A malformed base URL ends the flow here, with no convert or status request.
                Utility.ToastMassage(activity,"Fail  !!!");
                Utility.loadingDialogDismiss(progressDialog);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Utility.ToastMassage(activity,"Fail  !!!");
            Utility.loadingDialogDismiss(progressDialog);
        }
    }

    private class StatusResponseHandler extends AsyncHttpResponseHandler {
        String statusUrl;
        StatusResponseHandler(String statusUrl)
        {
            this.statusUrl=statusUrl;
        }
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Once the screen is destroyed, a status reply starts no further poll.
            if (isDestroyed()) {
                return;
            }
            String status = new String(responseBody);
            // Replies are compared without case; any reply other than done or wait ends polling as
            // a failure.
            if (status.equalsIgnoreCase("done")) {
                Utility.loadingDialogDismiss(progressDialog);
                // For example, if getFileName returns "slides", the download URL is base +
                // docs/<id>/slides.pdf and the local path is MY_DIR + slides.pdf.
                String fileName_wo_ext = Utility.getFileName(file);
                String finalFileName = fileName_wo_ext + ".pdf";
                String urlStr = baseUrlStr + "docs/" + responseId + "/" + finalFileName;
                String filePath=Constants.MY_DIR+finalFileName;
                // The colour resource is read as a string and passed on so DownloadActivity can
                // match this screen's colour.
                String color=getResources().getString(R.color.colorPPTToPDF);
                Intent intent = new Intent(activity, DownloadActivity.class);
                intent.putExtra("fromTitle", "PPT to PDF");
                intent.putExtra("urlStr", urlStr);
                intent.putExtra("filePath", filePath);
                intent.putExtra("color", color);
                startActivity(intent);
            }
            else if(status.equalsIgnoreCase("wait"))
            {
                // conversion still running: poll the status again
                AsyncHttpClient client = new AsyncHttpClient();
                // Each wait reply sends the next status request straight away, using a new client
                // and handler with the same URL.
                client.get(activity, statusUrl, new StatusResponseHandler(statusUrl));
            }
            else {
                Utility.loadingDialogDismiss(progressDialog);
                Utility.ToastMassage(activity,"Fail  !!!");
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // A failed status request stops polling; no further request is made after this.
            Utility.ToastMassage(activity,"Fail  !!!");
            Utility.loadingDialogDismiss(progressDialog);
        }
    }
}
