/*
 * Uploads the PDF named by the "filepath" extra to a remote split service, asks the service for
 * the page count, and lets the user pick a from/to range. It then requests the split and opens
 * DownloadActivity with the result's URL. Each step starts from the previous step's callback:
 * onCreate posts the file, UploadResponseHandler posts the page-count request on "Success",
 * getPagesHandler opens the range dialog, the dialog's OK posts the split, and splitHandler
 * launches the download or resends. Later requests name the upload by the random id made in
 * onCreate plus the file's extension, so that id must exist first. With no path, the screen shows
 * only its text and a plus button that leads to the file picker.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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

public class SplitPDFActivity extends AppCompatActivity implements View.OnClickListener {

    private LoadAds loadAds;
    /**
     * Ad platform key read once in onCreate. loadBanner compares it against the Constants keys.
     */
    private String showPlateformAd;
    LinearLayout titleLinearLayout;
    ImageView backIV, selectFileIV, imageView;
    TextView titleTV, descTV;
    Handler getPagesHandler, splitHandler;
    File file;
    Dialog progressDialog, dialog;
    String filePathStr, fileExtension, randomNumberInput, randomNumberOutput, baseUrlStr;
    /**
     * statusCount starts at 1 and counts split responses for the resend limit. totalPages comes
     * from the page-count reply. selectFromInt and selectToInt hold the range last confirmed in
     * the dialog.
     */
    int statusCount = 1, totalPages, selectFromInt, selectToInt;
    /**
     * Kept as a field so splitHandler can resend the same request body without rebuilding it.
     */
    JSONObject jsonObjectMain = new JSONObject();

    /**
     * Endpoint paths relative to baseUrlStr. Each is joined to the base only when its request is
     * sent.
     */
    String uploadURL = "Upload.ashx";
    String getPagesURL = "pdfsplitter.aspx/ReadPdf";
    String startURL = "pdfsplitter.aspx/SplitPdf";
    String downloadURL = "DownloadFiles/splitpdf_";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_self_operation_pdf);
        loadAds = LoadAds.getInstance(this);
        showPlateformAd = PDFManagerApplication.getShowPlateformAd(this);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A banner is requested only when a network is currently connected. Offline, the ad
        // containers stay empty.
        if (networkInfo != null && networkInfo.isConnected()) {
            loadBanner();
        }
        titleLinearLayout = findViewById(R.id.header_title_ll);
        titleLinearLayout.setBackgroundColor(getResources().getColor(R.color.colorSplit));
        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);
        titleTV = findViewById(R.id.title);
        titleTV.setText("Splite PDF");
        imageView = findViewById(R.id.imageview);
        imageView.setImageResource(R.drawable.split);
        descTV = findViewById(R.id.desc_tv);
        descTV.setText(getResources().getString(R.string.desc_split_pdf));
        TextView plusTV = findViewById(R.id.plus_tv);
        plusTV.setBackgroundColor(getResources().getColor(R.color.colorSplit));
        plusTV.setOnClickListener(this);
        // A missing extra becomes "", which skips the whole upload block below. The screen then
        // waits for the plus button.
        filePathStr = getIntent().getStringExtra("filepath");
        if (filePathStr == null) {
            filePathStr = "";
        }
        if (!filePathStr.equalsIgnoreCase("")) {
            if (Utility.isNetworkConnected(getApplicationContext())) {
                baseUrlStr = Constants.getBaseURLSplitPDF();
                // Eight-character id under which the file is uploaded. The page-count and split
                // requests refer to the file as this id plus its extension.
                randomNumberInput = Utility.getRandomAlphaNumeric(8);
                file = new File(filePathStr);
                RequestParams requestParams = new RequestParams();
                requestParams.put("name", file.getName());
                // Chunk 0 of 1 sends the whole file as a single piece.
                requestParams.put("chunk", "0");
                requestParams.put("chunks", "1");
                requestParams.put("Random", randomNumberInput);
                try {
                    // Adding the File to the request params throws FileNotFoundException if the
                    // path is missing, so nothing is posted in that case.
                    requestParams.put("file", file);
                    AsyncHttpClient client = new AsyncHttpClient();
                    // 18 * 60 * 1000 = 1,080,000 ms, an 18-minute limit for both connecting and
                    // waiting on the response.
                    client.setResponseTimeout(18 * 60 * 1000);
                    client.setConnectTimeout(18 * 60 * 1000);
                    client.post(SplitPDFActivity.this, baseUrlStr + uploadURL, requestParams, new UploadResponseHandler());
                } catch (FileNotFoundException e) {
                    Utility.ToastMassage(SplitPDFActivity.this, "File not found  !!!");
                }
            } else {
                Utility.ToastMassage(SplitPDFActivity.this, getString(R.string.no_internet));
            }
        }
    }

    //load banner
    public void loadBanner() {
        // Only the branch whose key matches the stored platform loads a banner. An unknown key
        // shows none.
        if (showPlateformAd.equalsIgnoreCase(Constants.ADMOB_AD_KEY)) {
            FrameLayout adContainer = findViewById(R.id.adContainer);
            loadAds.loadAdaptiveBanner(this, adContainer);
        } else if (showPlateformAd.equalsIgnoreCase(Constants.FACEBOOK_AD_KEY)) {
            LinearLayout bannerContainer = findViewById(R.id.banner_container);
            loadAds.loadFacebookBannerAd(bannerContainer);
        } else if (showPlateformAd.equalsIgnoreCase(Constants.APP_NEXT_AD_KEY)) {
            BannerView appNextbannerAdView = findViewById(R.id.app_next_banner);
            loadAds.loadAppNextBannerAd(appNextbannerAdView);
        }
    }

    /**
     * Builds the handler that receives the page-count reply from SendPostJSONRequest. It must be
     * created before that request is sent, since the handler is passed into it.
     */
    private void initPagesHandler() {
        getPagesHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    // The reply is JSON whose "d" field holds the page count. A non-JSON body or a
                    // missing "d" lands in the catch as a failure.
                    JSONObject resultJSONObject = new JSONObject(msg.obj.toString());
                    totalPages = resultJSONObject.getInt("d");
                    // A count of 0 or less is treated as a failed read. Otherwise the loading
                    // dialog closes before the range dialog opens.
                    if (totalPages >= 1) {
                        Utility.loadingDialogDismiss(progressDialog);
                        showDialog();
                    } else {
                        Utility.ToastMassage(SplitPDFActivity.this, "Fail  !!!");
                        Utility.loadingDialogDismiss(progressDialog);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(SplitPDFActivity.this, "Fail  !!!");
                    Utility.loadingDialogDismiss(progressDialog);
                }
                return true;
            }
        });
    }

    /**
     * Builds the handler for split replies. showDialog recreates it on every OK press, just before
     * posting.
     */
    private void initSplitHandler() {
        splitHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    // Closes the range dialog as soon as any split reply arrives, whether it
                    // succeeded or not.
                    dialog.dismiss();
                    String responStr = msg.obj.toString();
                    JSONObject resultJSONObject = new JSONObject(responStr);
                    // The service reports success as "d" equal to "true", compared
                    // case-insensitively.
                    if (resultJSONObject.getString("d").equalsIgnoreCase("true")) {
                        String selectRangeStr;
                        // Builds the range part of the saved name: from 3 to 3 gives "3", and from
                        // 2 to 5 gives "2_to_5", ending in "_Split_2_to_5.pdf".
                        if (selectFromInt == selectToInt) {
                            selectRangeStr = String.valueOf(selectFromInt);
                        } else {
                            selectRangeStr = String.valueOf(selectFromInt) + "_to_" + String.valueOf(selectToInt);
                        }
                        String downLoadfileName = Utility.getFileName(file) + "_Split_" + selectRangeStr + ".pdf";
                        // The download address is base + "DownloadFiles/splitpdf_" + the
                        // OutputFileName sent in the split request + ".pdf".
                        downloadURL = baseUrlStr + downloadURL + randomNumberOutput + ".pdf";
                        String saveFilePath = Constants.MY_DIR + downLoadfileName;
                        // The split color resource is read as its string form and passed to
                        // DownloadActivity with the other extras.
                        String colorStr = getResources().getString(R.color.colorSplit);
                        Intent downloadPreviewIntent = new Intent(SplitPDFActivity.this, DownloadActivity.class);
                        downloadPreviewIntent.putExtra("fromTitle", "Split PDF");
                        downloadPreviewIntent.putExtra("urlStr", downloadURL);
                        downloadPreviewIntent.putExtra("filePath", saveFilePath);
                        downloadPreviewIntent.putExtra("color", colorStr);
                        startActivity(downloadPreviewIntent);
                        Utility.loadingDialogDismiss(progressDialog);
                    } else {
                        // statusCount starts at 1, so replies without "true" raise it to 2, 3 and
                        // 4 with a resend each time. The fourth such reply makes it 5 and reports
                        // failure: at most four split requests.
                        statusCount = statusCount + 1;
                        if (statusCount > 4 || resultJSONObject.getString("d").equalsIgnoreCase("true")) {
                            Utility.ToastMassage(SplitPDFActivity.this, "Fail  !!!");
                            Utility.loadingDialogDismiss(progressDialog);
                        } else {
                            // Resends jsonObjectMain unchanged through the same handler, so the
                            // next reply comes back here.
                            new SendPostJSONRequest(SplitPDFActivity.this, splitHandler, jsonObjectMain).execute(baseUrlStr + startURL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(SplitPDFActivity.this, "Fail  !!!");
                    Utility.loadingDialogDismiss(progressDialog);
                }
                return true;
            }
        });
    }

    /**
     * Receives the result of the upload POST. It opens the loading dialog when the request starts
     * and closes it on every failure path.
     */
    class UploadResponseHandler extends AsyncHttpResponseHandler {

        @Override
        public void onStart() {
            super.onStart();
            progressDialog = Utility.loadingDialogShow(SplitPDFActivity.this, getResources().getString(R.string.splitting_file));
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // The body is decoded with the platform default charset. Only a body equal to
            // "Success", ignoring case, moves on to the page-count step.
            String responsStr = new String(responseBody);
            JSONObject jsonObject = new JSONObject();
            if (responsStr.equalsIgnoreCase("Success")) {
                try {
                    fileExtension = Utility.getFileExtension(file);
                    randomNumberOutput = Utility.getRandomAlphaNumeric(8);
                    // The page-count request names the uploaded file by its random id plus the
                    // local file's extension, e.g. "ab12cd34.pdf".
                    jsonObject.put("InputFileName", randomNumberInput + "." + fileExtension);
                    // The handler must exist before SendPostJSONRequest receives it on the next
                    // lines.
                    initPagesHandler();
                    getPagesURL = baseUrlStr + getPagesURL;
                    new SendPostJSONRequest(SplitPDFActivity.this, getPagesHandler, jsonObject).execute(getPagesURL);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(SplitPDFActivity.this, "Fail  !!!");
                    Utility.loadingDialogDismiss(progressDialog);
                }
            } else {
                Utility.ToastMassage(SplitPDFActivity.this, "Fail  !!!");
                Utility.loadingDialogDismiss(progressDialog);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Covers HTTP error codes and transport errors such as the 18-minute timeout.
            Utility.ToastMassage(SplitPDFActivity.this, "Fail  !!!");
            Utility.loadingDialogDismiss(progressDialog);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. A denial, or an empty result array, shows the storage
        // message and closes this screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            Utility.ToastMassage(SplitPDFActivity.this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.plus_tv:
                // Below Android 6.0 the storage permission is granted at install, so the picker
                // opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        openFileListActivity();
                    } else {
                        // The outcome arrives in onRequestPermissionsResult, which opens the
                        // picker if the permission was granted.
                        ActivityCompat.requestPermissions(SplitPDFActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    }
                } else {
                    openFileListActivity();
                }
                break;
        }
    }

    /**
     * Opens the PDF-only file picker and closes this screen. Without a network it only shows a
     * toast, since every later step needs the service.
     */
    private void openFileListActivity() {
        if (Utility.isNetworkConnected(getApplicationContext())) {
            Intent fileListIntent = new Intent(SplitPDFActivity.this, FileExploreSingleActivity.class);
            fileListIntent.putExtra("extension", "pdf");
            fileListIntent.putExtra("from", "split");
            fileListIntent.putExtra("noMsg", "PDF file not found !!!");
            // The "from" extra tags the picker request with "split".
            startActivity(fileListIntent);
            finish();
        } else {
            Utility.ToastMassage(SplitPDFActivity.this, getString(R.string.no_internet));
        }
    }

    /**
     * Range picker shown once the page count is known. Both spinners list "1".."totalPages", and
     * OK validates the range before posting the split.
     */
    private void showDialog() {
        dialog = new Dialog(SplitPDFActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.split_custom_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final Spinner fromSpinner = dialog.findViewById(R.id.from_spinner);
        final Spinner toSpinner = dialog.findViewById(R.id.to_spinner);
        // For totalPages = 3 both arrays become {"1","2","3"}. Index i-1 holds page i, so the
        // selected text parses straight back to a page number.
        String[] fromStrings = new String[totalPages];
        String[] toStrings = new String[totalPages];
        for (int i = 1; i <= totalPages; i++) {
            fromStrings[i - 1] = String.valueOf(i);
            toStrings[i - 1] = String.valueOf(i);
        }
        ArrayAdapter<String> fromAdapter = new ArrayAdapter<String>(SplitPDFActivity.this, R.layout.spinner_item, fromStrings);
        ArrayAdapter<String> toAdapter = new ArrayAdapter<String>(SplitPDFActivity.this, R.layout.spinner_item, toStrings);
        fromSpinner.setAdapter(fromAdapter);
        toSpinner.setAdapter(toAdapter);
        TextView okTV = dialog.findViewById(R.id.ok_ft);
        ImageView closeIV = dialog.findViewById(R.id.close_iv);
        okTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFromInt = Integer.valueOf(fromSpinner.getSelectedItem().toString());
                selectToInt = Integer.valueOf(toSpinner.getSelectedItem().toString());
                // The range must satisfy from <= to. The full range 1..totalPages is refused
                // because it would just reproduce the uploaded file.
                if (selectFromInt <= selectToInt) {
                    if (selectFromInt == 1 && selectToInt == (totalPages)) {
                        Utility.ToastMassage(SplitPDFActivity.this, "From and To same as exist file !!!");
                    } else {
                        // This dialog stays open over the range dialog until splitHandler
                        // dismisses both.
                        progressDialog = Utility.loadingDialogShow(SplitPDFActivity.this, getResources().getString(R.string.splitting_file));

                        fileExtension = Utility.getFileExtension(file);
                        // Each OK press gets a fresh OutputFileName, which splitHandler later uses
                        // to build the download URL.
                        randomNumberOutput = Utility.getRandomAlphaNumeric(8);
                        try {
                            // jsonObjectMain is a field. Calling put replaces the earlier keys,
                            // so a resend posts the most recent range.
                            jsonObjectMain.put("InputFileName", randomNumberInput + "." + fileExtension);
                            jsonObjectMain.put("OutputFileName", randomNumberOutput);
                            jsonObjectMain.put("FromPage", String.valueOf(selectFromInt));
                            jsonObjectMain.put("ToPage", String.valueOf(selectToInt));
                            jsonObjectMain.put("TotalPages", totalPages);
                            initSplitHandler();
                            new SendPostJSONRequest(SplitPDFActivity.this, splitHandler, jsonObjectMain).execute(baseUrlStr + startURL);
                        } catch (JSONException e) {
                            Utility.ToastMassage(SplitPDFActivity.this, "Fail  !!!");
                            Utility.loadingDialogDismiss(progressDialog);
                        }
                    }
                } else {
                    Utility.ToastMassage(SplitPDFActivity.this, "From should be less then or equat to To !!!");
                }
            }
        });
        closeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only hides the range dialog. The uploaded file and page count stay, so a
                // new range can be picked only while it is open.
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
