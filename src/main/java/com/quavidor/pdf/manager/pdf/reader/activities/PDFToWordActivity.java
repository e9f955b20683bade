/*
 * Uploads a PDF to a remote conversion service, polls it until the job is done, then starts
 * DownloadActivity to save the result as a .docx. Given a "filepath" extra, onCreate posts the
 * file immediately, and UploadResponseHandler shows the progress dialog and reads the job id from
 * the reply. Each status reply is handled by a freshly built getStatusHandler, which sends another
 * GET through SendGetRequest while the status is "converting". It stops and dismisses the dialog
 * on "converted", on any other status or on bad JSON. Without the extra, the plus button checks
 * storage permission and swaps this screen for a PDF picker.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.quavidor.pdf.manager.pdf.reader.webapis.SendGetRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PDFToWordActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * View references kept as fields after onCreate looks them up; nothing else in this class
     * reads them again.
     */
    LinearLayout titleLinearLayout;
    TextView titleTV;
    ImageView backIV, fromIV, toIV;
    TextView descTV;
    ImageView selectFileIV;
    /**
     * Service root, assigned only when an upload starts; the upload, status and download URLs are
     * all built by prefixing it.
     */
    String baseUrlStr;
    /**
     * Upload path appended to baseUrlStr for the multipart post.
     */
    String uploadURL = "upload.instant.php";
    /**
     * Server-supplied download path, with all "/" removed before use.
     */
    String downloadURL;
    /**
     * Status endpoint; each poll appends the job id and "&rand=" plus a digit.
     */
    String getStatusURL = "getIsConverted.php?jobId=";

    /**
     * Input path from the "filepath" extra, empty rather than null when absent; it decides whether
     * onCreate uploads and names the output file.
     */
    String filePathStr;
    /**
     * Progress dialog opened in UploadResponseHandler.onStart and dismissed by whichever branch
     * ends the job.
     */
    Dialog progressDialog;

    /**
     * getStatusHandler is rebuilt by initGetStatusHandler before every status request.
     */
    Handler sendPostHandler, getStatusHandler;

    /**
     * jobID comes from the upload reply and is reused for every poll; responseStr keeps the raw
     * upload body.
     */
    String responseStr, jobID;

    private String showPlateformAd;
    private LoadAds loadAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_pdf_to_another);

        loadAds = LoadAds.getInstance(this);
        showPlateformAd = PDFManagerApplication.getShowPlateformAd(this);

        // A banner is attempted only when a connected network is present; otherwise the ad
        // containers stay empty.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            loadBanner();
        }

        titleLinearLayout = findViewById(R.id.header_title_ll);
        titleLinearLayout.setBackgroundColor(getResources().getColor(R.color.colorPDFToDoc));

        titleTV = findViewById(R.id.title_tv);
        titleTV.setText("PDF to Word");

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        fromIV = findViewById(R.id.from_iv);
        fromIV.setImageResource(R.drawable.pdf);
        toIV = findViewById(R.id.to_iv);
        toIV.setImageResource(R.drawable.doc);
        descTV = findViewById(R.id.desc_tv);
        descTV.setText(getResources().getString(R.string.desc_pdf_to_word));
        TextView plusTV = findViewById(R.id.plus_tv);
        plusTV.setBackgroundColor(getResources().getColor(R.color.colorPDFToDoc));
        plusTV.setOnClickListener(this);

        // A missing extra becomes "", so opening the screen with no file just shows the picker
        // button.
        filePathStr = getIntent().getStringExtra("filepath");
        if (filePathStr == null)
            filePathStr = "";
        if (!filePathStr.equalsIgnoreCase("")) {
            File file = new File(filePathStr);
            // Offline, only a toast is shown; no request is made and no dialog opens.
            if (Utility.isNetworkConnected(getApplicationContext())) {
                baseUrlStr = Constants.getBaseURLPDFToWord();
                RequestParams params = new RequestParams();
                try {
                    // The PDF is sent as multipart field "file[0]"; put throws
                    // FileNotFoundException if the path does not exist, which skips the post.
                    params.put("file[0]", file);

                    // No timeouts are set here, so the client's defaults apply, unlike the
                    // 18-minute limits of the PPT screen.
                    AsyncHttpClient client = new AsyncHttpClient();
                    // Browser-style headers sent with the upload, naming the service's own site as
                    // host, origin and referer and asking for a JSON reply.
                    client.addHeader("Host", "www.pdftowordconverter.org");
                    client.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:88.0) Gecko/20100101 Firefox/88.0");
                    client.addHeader("Accept", "application/json");
                    client.addHeader("Accept-Language", "en-US,en;q=0.5");
                    client.addHeader("Accept-Encoding", "gzip, deflate, br");
                    client.addHeader("Cache-Control", "no-cache");
                    client.addHeader("X-Requested-With", "XMLHttpRequest");
                    client.addHeader("Origin", "https://www.pdftowordconverter.org");
                    client.addHeader("Connection", "keep-alive");
                    client.addHeader("Referer", "https://www.pdftowordconverter.org/");
                    client.addHeader("AlexaToolbar-ALX_NS_PH", "AlexaToolbar/alx-4.0.2");
                    // The post returns immediately; the reply is handled later by
                    // UploadResponseHandler, whose onStart opens the dialog.
                    client.post(this, baseUrlStr + uploadURL, params, new UploadResponseHandler());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(PDFToWordActivity.this, "File not found  !!!");
                }
            } else {
                Utility.ToastMassage(PDFToWordActivity.this, getResources().getString(R.string.no_internet));
            }
        }

    }

    /**
     * Shows at most one banner: the first match of showPlateformAd against ADMOB_AD_KEY,
     * FACEBOOK_AD_KEY and APP_NEXT_AD_KEY, case-insensitively; an unmatched value loads nothing.
     */
    public void loadBanner() {
        if (showPlateformAd.equalsIgnoreCase(Constants.ADMOB_AD_KEY)) {
            FrameLayout adContainer = findViewById(R.id.adContainer);
            loadAds.loadAdaptiveBanner(this, adContainer);
        }else if (showPlateformAd.equalsIgnoreCase(Constants.FACEBOOK_AD_KEY)) {
            LinearLayout bannerContainer = findViewById(R.id.banner_container);
            loadAds.loadFacebookBannerAd(bannerContainer);
        } else if (showPlateformAd.equalsIgnoreCase(Constants.APP_NEXT_AD_KEY)) {
            BannerView bannerView = findViewById(R.id.app_next_banner);
            loadAds.loadAppNextBannerAd(bannerView);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is ignored and only the first result is read. A denial, or an empty
        // array when the prompt is interrupted, shows a toast and closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            Utility.ToastMassage(PDFToWordActivity.this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    private void initPostHandler() {
        sendPostHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                responseStr = msg.obj.toString();
                try {
                    JSONObject jObject = new JSONObject(responseStr);
                    String statusStr = jObject.getString("status");
                    if (statusStr.equalsIgnoreCase("1")) {
                        jobID = jObject.getString("jobId");
                        initGetStatusHandler();
                        Random random = new Random();
                        int rand = random.nextInt(9);
                        String getStatusURLStr = baseUrlStr + getStatusURL + jobID + "&rand=" + rand;
                        new SendGetRequest(PDFToWordActivity.this, getStatusHandler)
                                .execute(getStatusURLStr);
                    } else {
                        Utility.ToastMassage(PDFToWordActivity.this, "Fail  !!!");
                        Utility.loadingDialogDismiss(progressDialog);
                    }
                } catch (JSONException e) {
                    Utility.ToastMassage(PDFToWordActivity.this, "Fail  !!!");
                    Utility.loadingDialogDismiss(progressDialog);
                }
                return true;
            }
        });
    }

    /**
     * Creates the Handler for one status reply; each outcome either ends the job or builds a new
     * handler and sends the next request.
     */
    private void initGetStatusHandler() {
        getStatusHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Once the screen is destroyed, a status reply starts no further poll.
                if (isDestroyed()) {
                    return true;
                }
                // This local shadows the responseStr field, so status replies never overwrite the
                // stored upload body.
                String responseStr = msg.obj.toString();
                try {
                    JSONObject jObject = new JSONObject(responseStr);
                    // The status is trimmed and compared case-insensitively, so " Converted " also
                    // matches.
                    String statusStr = jObject.getString("status").trim();
                    if (statusStr.equalsIgnoreCase("converted")) {
                        // The dialog is dismissed before the download screen opens, so it does not
                        // stay over DownloadActivity.
                        Utility.loadingDialogDismiss(progressDialog);

                        downloadURL = jObject.getString("download_url").trim();
                        // Every slash is removed; for example, "/out/doc1.docx" becomes
                        // "outdoc1.docx" and is appended directly to baseUrlStr.
                        downloadURL = downloadURL.replace("/", "");
                        final String inputFilePath = PDFToWordActivity.this.filePathStr;
                        // The output base name is taken from the uploaded file through
                        // Utility.getFileName, then placed under Constants.MY_DIR with ".docx"
                        // appended.
                        String outputFileName = Utility.getFileName(new File(inputFilePath));
                        String urlStr = baseUrlStr + downloadURL;
                        String destinationPath = Constants.MY_DIR + outputFileName + ".docx";
                        // The color resource is passed to DownloadActivity as a string rather than
                        // as a resolved int.
                        String color = getResources().getString(R.color.colorPDFToDoc);

                        // The base, download path and full URL are logged at error level for each
                        // completed job.
                        Log.e("wordBaseURL--)", "" + baseUrlStr);
                        Log.e("wordDownURL--)", "" + downloadURL);
                        Log.e("wordfiURL--)", "" + urlStr);

                        Intent intent = new Intent(PDFToWordActivity.this, DownloadActivity.class);
                        intent.putExtra("fromTitle", "PDF To Word");
                        intent.putExtra("urlStr", urlStr);
                        intent.putExtra("filePath", destinationPath);
                        intent.putExtra("color", color);
                        // This screen stays open underneath, since finish is not called after
                        // starting the download.
                        startActivity(intent);

                    } else if (statusStr.equalsIgnoreCase("converting")) {
                        // Still converting: a new handler is built and the next request goes out
                        // straight away from this callback.
                        initGetStatusHandler();
                        Random random = new Random();
                        // rand is 0 to 8 here, and 0 is kept, unlike the PPT screen's status
                        // branch.
                        int rand = random.nextInt(9);
                        String getStatusURLStr = baseUrlStr + getStatusURL + jobID + "&rand=" + rand;
                        new SendGetRequest(PDFToWordActivity.this, getStatusHandler)
                                .execute(getStatusURLStr);
                    } else {
                        // Any other status string ends the job with a toast and closes the dialog.
                        Utility.ToastMassage(PDFToWordActivity.this, "Fail  !!!");
                        Utility.loadingDialogDismiss(progressDialog);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(PDFToWordActivity.this, "Fail  !!!");
                    Utility.loadingDialogDismiss(progressDialog);
                }
                return true;
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Back closes the screen; the plus button leads to the PDF picker, possibly through a
        // permission prompt.
        switch (view.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.plus_tv:
                // Below API 23 the storage permission needs no runtime grant, so the picker opens
                // at once. Otherwise a missing grant is requested with code 3, and
                // onRequestPermissionsResult continues the flow.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(
                            getApplicationContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openFileListActivity();
                    } else {
                        // No explanation needed; request the permission
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                                        .WRITE_EXTERNAL_STORAGE},
                                3);
                    }
                } else {
                    openFileListActivity();
                }
                break;
        }
    }

    /**
     * Requires a connection. It starts FileExploreSingleActivity for "pdf" files with "from" set
     * to "pdftoword" and finishes this screen so it does not stay on the back stack.
     */
    private void openFileListActivity() {
        if (Utility.isNetworkConnected(getApplicationContext())) {
            Intent explorerIntent = new Intent(PDFToWordActivity.this, FileExploreSingleActivity.class);
            explorerIntent.putExtra("extension", "pdf");
            explorerIntent.putExtra("from", "pdftoword");
            explorerIntent.putExtra("noMsg", "PDF file not found !!!");
            startActivity(explorerIntent);
            finish();
        } else {
            Utility.ToastMassage(PDFToWordActivity.this, getString(R.string.no_internet));
        }
    }

    /**
     * Callbacks for the upload post. onStart shows the dialog, which stays up on success while
     * polling continues.
     */
    private class UploadResponseHandler extends AsyncHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
            progressDialog = Utility.loadingDialogShow(PDFToWordActivity.this, getResources()
                    .getString(R.string.converting_file));
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            // called when response HTTP status is "200 OK"
            try {
                // The upload body is kept in the responseStr field before being parsed.
                responseStr = new String(response);
                JSONObject jObject = new JSONObject(new String(response));
                String statusStr = jObject.getString("status");
                // Status "1" means the job was accepted; its "jobId" starts polling, and any other
                // value, missing key or non-JSON body fails.
                if (statusStr.equalsIgnoreCase("1")) {
                    jobID = jObject.getString("jobId");
                    // The handler must exist before SendGetRequest is built, because it is passed
                    // in as the reply target.
                    initGetStatusHandler();
                    Random random = new Random();
                    int rand = random.nextInt(9);
                    // For example, jobID "42" and rand 7 produce baseUrlStr +
                    // "getIsConverted.php?jobId=42&rand=7".
                    String getStatusURLStr = baseUrlStr + getStatusURL + jobID + "&rand=" + rand;
                    new SendGetRequest(PDFToWordActivity.this, getStatusHandler)
                            .execute(getStatusURLStr);
                } else {
                    Utility.ToastMassage(PDFToWordActivity.this, "Fail  !!!");
                    Utility.loadingDialogDismiss(progressDialog);
                }
            } catch (JSONException e) {
                Utility.ToastMassage(PDFToWordActivity.this, "Fail  !!!");
                Utility.loadingDialogDismiss(progressDialog);
            }
        }

        /**
         * Connection errors, timeouts and non-2xx answers all land here and close the dialog.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            // called when the request fails
            Utility.ToastMassage(PDFToWordActivity.this, "Fail  !!!");
            Utility.loadingDialogDismiss(progressDialog);

        }

    }
}
