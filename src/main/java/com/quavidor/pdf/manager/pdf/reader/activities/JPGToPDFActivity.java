/*
 * Converts one JPEG to PDF through a remote service. It uploads the image chosen on an earlier
 * screen, then asks the server to convert it, then hands the resulting download link to
 * DownloadActivity. onCreate starts a multipart upload when the "filepath" extra is non-empty, and
 * UploadResponseHandler shows a progress dialog for it. On a "Success" body the handler builds a
 * JSON conversion request whose reply reaches the Handler made by initStartHandler. The random
 * folderName, fileName and outputFolder are kept in fields so the upload, the conversion request
 * and the download URL all name the same server-side files.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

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
import com.quavidor.pdf.manager.pdf.reader.webapis.SendPostJSONStrRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JPGToPDFActivity extends AppCompatActivity implements View.OnClickListener {
    private String TAG = "JPGToPDFActivity ";
    private Activity activity;
    TextView titleTV, descTV;
    ImageView fromIV, toIV;
    LinearLayout titleLinearLayout;
    /**
     * folderName and fileName are fixed in onCreate, outputFolder in onSuccess, and all three are
     * read again when the conversion reply arrives.
     */
    String outputFolder, downloadURL, fileName, folderName, baseUrlStr;
    private File file;
    private Handler getStatusHandler;
    private LoadAds loadAds;
    private String showPlateformAd;

    Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_another_to_pdf);
        activity = this;
        loadAds = LoadAds.getInstance(this);
        showPlateformAd = PDFManagerApplication.getShowPlateformAd(this);

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check must come
        // before isConnected; the banner is only requested while online.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (isConnected)
            loadBanner();

        titleLinearLayout = findViewById(R.id.header_title_ll);
        titleLinearLayout.setBackgroundColor(getResources().getColor(R.color.colorJPGToPDF));
        titleTV = findViewById(R.id.title);
        titleTV.setText("JPG to PDF");
        findViewById(R.id.back_iv).setOnClickListener(this);

        fromIV = findViewById(R.id.from_iv);
        fromIV.setImageResource(R.drawable.jpg);
        toIV = findViewById(R.id.to_iv);
        toIV.setImageResource(R.drawable.pdf);

        descTV = findViewById(R.id.desc_tv);
        String desc = getResources().getString(R.string.desc_jpg_to_pdf);
        descTV.setText(desc);

        TextView plusTV = findViewById(R.id.plus_tv);
        plusTV.setBackgroundColor(getResources().getColor(R.color.colorJPGToPDF));
        plusTV.setText("Select Image");
        plusTV.setOnClickListener(this);

        String filepathStr = getIntent().getStringExtra("filepath");
        // A missing extra becomes "" so the check below cannot throw; the screen then only shows
        // the "Select Image" button.
        if (filepathStr == null)
            filepathStr = "";
        if (!filepathStr.equalsIgnoreCase("")) {
            if (Utility.isNetworkConnected(getApplicationContext())) {
                // Eight random characters name the upload folder, sent as the Random query
                // parameter here and as FolderName in the conversion request, which ties the two
                // calls together.
                folderName = Utility.getRandomAlphaNumeric(8);
                baseUrlStr = Constants.getBaseURLJPGToPDF();
                file = new File(filepathStr);

                RequestParams params = new RequestParams();
                try {
                    // The server-side name is "o_" plus 27 random characters plus ".jpg", 33
                    // characters in all; the same value is sent again in "ids" and "FileName" so
                    // the converter finds the upload.
                    fileName = "o_" + Utility.getRandomAlphaNumeric(16 + 11) + ".jpg";
                    params.put("name", fileName);
                    // Chunk "0" of "1" means the whole file goes up in a single part.
                    params.put("chunk", "0");
                    params.put("chunks", "1");
                    // RequestParams.put with a File throws FileNotFoundException when the file is
                    // absent, which is why the catch below shows a toast instead of posting.
                    params.put("file", file);
                    AsyncHttpClient client = new AsyncHttpClient();
                    client.post(activity, baseUrlStr + "OldUpload.ashx?Random=" + folderName, params, new UploadResponseHandler());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(JPGToPDFActivity.this, "File not found  !!!");
                }

            } else {
                Utility.ToastMassage(JPGToPDFActivity.this, getResources().getString(R.string.no_internet));
            }
        }

    }

    public void loadBanner() {
        // Exactly one banner type loads, chosen by the platform key; a key matching none of the
        // three constants leaves the screen without a banner.
        if (showPlateformAd.equalsIgnoreCase(Constants.ADMOB_AD_KEY)) {
            FrameLayout frameLayout = findViewById(R.id.adContainer);
            loadAds.loadAdaptiveBanner(this, frameLayout);
        } else if (showPlateformAd.equalsIgnoreCase(Constants.FACEBOOK_AD_KEY)) {
            LinearLayout linearLayout = findViewById(R.id.banner_container);
            loadAds.loadFacebookBannerAd(linearLayout);
        } else if (showPlateformAd.equalsIgnoreCase(Constants.APP_NEXT_AD_KEY)) {
            BannerView appnextBanner = findViewById(R.id.app_next_banner);
            loadAds.loadAppNextBannerAd(appnextBanner);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.plus_tv:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23 and later storage access is a runtime permission. Without it the
                    // request below runs, and the answer arrives in onRequestPermissionsResult,
                    // which then opens the picker.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openFileListActivity();
                    } else {
                        ActivityCompat.requestPermissions(JPGToPDFActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    }
                } else {
                    openFileListActivity();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as when the request is interrupted, counts as a denial, so
        // the toast shows and the screen closes.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            Utility.ToastMassage(JPGToPDFActivity.this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    private void openFileListActivity() {
        if (Utility.isNetworkConnected(getApplicationContext())) {
            Intent intent = new Intent(JPGToPDFActivity.this, JPGSingleSelectionActivity.class);
            startActivity(intent);
            // This screen finishes after launching the picker, so Back from the picker does not
            // return here.
            finish();
        } else {
            Utility.ToastMassage(JPGToPDFActivity.this, getString(R.string.no_internet));
        }
    }

    private void initStartHandler() {
        // Must run before the conversion request is created, because that request is handed
        // getStatusHandler. The callback expects msg.obj to hold a JSON string with a "d" field.
        getStatusHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String result = msg.obj.toString();
                // The dialog opened in onStart is closed here on the success path, before parsing,
                // so it also closes when parsing fails.
                Utility.loadingDialogDismiss(progressDialog);
                try {
                    JSONObject json = new JSONObject(result);
                    String d = json.getString("d");
                    // Only a "d" value of "true", ignoring case, counts as a finished conversion;
                    // any other value or malformed JSON shows the same failure toast.
                    if (d.equalsIgnoreCase("true")) {
                        String filename = Utility.getFileName(file) + ".pdf";
                        // The server names its output after outputFolder; with an outputFolder of
                        // "Ab12Cd34" the link is baseUrlStr +
                        // "DownloadFiles/img2pdf_Ab12Cd34.pdf".
                        String url = baseUrlStr + "DownloadFiles/img2pdf_" + outputFolder + ".pdf";
                        // The local file takes Utility.getFileName of the picked image plus
                        // ".pdf", placed in Constants.MY_DIR, not the random upload name.
                        String locationPath = Constants.MY_DIR + filename;
                        // Reading a color resource with getString yields its value as text, which
                        // DownloadActivity receives as the "color" extra.
                        String color = getResources().getString(R.color.colorJPGToPDF);

                        Intent downloadIntent = new Intent(activity, DownloadActivity.class);
                        downloadIntent.putExtra("fromTitle", "JPG to PDF");
                        downloadIntent.putExtra("urlStr", url);
                        downloadIntent.putExtra("filePath", locationPath);
                        downloadIntent.putExtra("color", color);
                        startActivity(downloadIntent);
                    } else {
                        Utility.ToastMassage(activity, "Fail  !!!");
                    }

                } catch (JSONException e) {
                    Utility.ToastMassage(activity, "Fail  !!!");
                }

                return true;
            }
        });
    }

    private class UploadResponseHandler extends AsyncHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
            // The dialog is stored in a field so that every exit path can dismiss it: the status
            // handler, the JSON error branch, a non-"Success" body and onFailure.
            progressDialog = Utility.loadingDialogShow(activity, getResources().getString(R.string.converting_file));
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String resultStr = new String(responseBody);
            // The upload endpoint replies with plain text, and only "Success", ignoring case,
            // moves on to conversion.
            if (resultStr.equalsIgnoreCase("Success")) {
                initStartHandler();
                // A fresh outputFolder is drawn per conversion and must be set before the request
                // is sent, because the reply handler reads it to build the download URL.
                outputFolder = Utility.getRandomAlphaNumeric(8);
                JSONObject jsonObject = new JSONObject();
                try {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(fileName);
                    jsonObject.put("ids", jsonArray);

                    jsonObject.put("FolderName", folderName);
                    jsonObject.put("OutputFolder", outputFolder);
                    jsonObject.put("FileName", fileName);
                    // Asks for A4 pages with no resizing of the image; the Title, Author, Subject
                    // and Keywords below are fixed metadata values sent with every request.
                    jsonObject.put("MyPageSize", "A4");
                    jsonObject.put("Resize", "No");

                    jsonObject.put("Title", "PDF With Images");
                    jsonObject.put("Author", "Jordan");
                    jsonObject.put("Subject", "Einstein Images");
                    jsonObject.put("Keywords", "quotes");

                    // The request is posted to the ConvertImage method under the same base URL as
                    // the upload, and its outcome arrives through getStatusHandler.
                    new SendPostJSONStrRequest(activity, getStatusHandler, jsonObject.toString())
                            .execute(baseUrlStr + "image2pdf.aspx/ConvertImage");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(activity, "Fail  !!!");
                    Utility.loadingDialogDismiss(progressDialog);
                }

            } else {
                Utility.ToastMassage(activity, "Fail  !!!");
                Utility.loadingDialogDismiss(progressDialog);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Network errors and non-2xx responses end here; the dialog is closed and no
            // conversion is attempted.
            Log.d(TAG, "onFailure: ====>" + error);
            Utility.ToastMassage(activity, "Fail  !!!");
            Utility.loadingDialogDismiss(progressDialog);
        }
    }
}
