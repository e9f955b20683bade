/*
 * Uploads a chosen PDF to a remote service, asks the user for a lock password, and hands the
 * resulting download link to DownloadZipActivity. A job starts in onCreate only when a non-empty
 * "filepath" extra arrives and the network is up. Otherwise the screen just offers the plus
 * button, which checks storage permission and opens FileExploreSingleActivity. The three response
 * handlers chain in a fixed order: upload, then the password prompt, then StartConvert, then
 * GetDownloadLink. They share randomGUID, which ties every request to the same upload, along with
 * baseUrlStr, the source file and the single progressDialog field.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ProtectPDFActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Kept so that the inner response handlers and dialog listeners can use the activity as a
     * Context.
     */
    private Activity activity;
    private LoadAds loadAds;
    /**
     * Ad provider key, read once in onCreate; loadBanner compares it against the three provider
     * keys in Constants.
     */
    private String showPlateformAd;
    /**
     * Only one loading dialog is tracked. UploadResponseHandler and StartConvertHandler each
     * assign a new one in onStart, and later callbacks dismiss whatever is stored here.
     */
    private Dialog progressDialog;

    /**
     * Per-job id, generated just before the upload and sent as "Id" on every later request; it
     * also appears twice in the zip URL built after GetDownloadLink succeeds.
     */
    private String randomGUID = "";
    /**
     * Set only in the upload branch of onCreate; the later request paths and the zip location are
     * all appended to it.
     */
    private String baseUrlStr;
    /**
     * Source PDF; its name becomes part of the output path "Protect_<name>" under
     * Constants.MY_DIR.
     */
    private File file;
    /**
     * passwordStr is reset each time the password prompt opens and is filled from the field when
     * OK is pressed.
     */
    private String passwordStr = "", TAG = "ProtectPDFActivity ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_self_operation_pdf);
        activity = this;
        loadAds = LoadAds.getInstance(this);
        showPlateformAd = PDFManagerApplication.getShowPlateformAd(this);
        // The banner is attempted once, only if a network is active at creation; a connection that
        // appears later does not load it.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            loadBanner();
        }

        findViewById(R.id.header_title_ll).setBackgroundColor(getResources().getColor(R.color.colorProtect));
        findViewById(R.id.back_iv).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText("Protect PDF");
        ((ImageView) findViewById(R.id.imageview)).setImageResource(R.drawable.protect);
        ((TextView) findViewById(R.id.desc_tv)).setText(getResources().getString(R.string.desc_protect_pdf));

        TextView plusTV = findViewById(R.id.plus_tv);
        plusTV.setBackgroundColor(getResources().getColor(R.color.colorProtect));
        plusTV.setOnClickListener(this);

        // A missing extra is treated as empty, which means no upload happens and the screen waits
        // for the plus button.
        String filePathStr = getIntent().getStringExtra("filepath");
        if (filePathStr == null)
            filePathStr = "";

        if (!filePathStr.equalsIgnoreCase("")) {
            // Connectivity is checked again here through Utility, so an offline start only shows a
            // toast and sends nothing.
            if (Utility.isNetworkConnected(getApplicationContext())) {
                file = new File(filePathStr);
                baseUrlStr = Constants.getBaseURLProtectPDF();
                RequestParams params = new RequestParams();

                try {
                    randomGUID = Utility.getGUID();
                    params.put("Id", randomGUID);
                    params.put("Index", "0");
                    params.put("file", file);

                    Log.e("lock", "pdf id: " + randomGUID);

                    AsyncHttpClient client = new AsyncHttpClient();
                    // 1,080,000 ms equals 1080 s, or 18 minutes, for both connecting and waiting
                    // on the response. The later StartConvert and GetDownloadLink clients are
                    // created fresh without these settings.
                    client.setResponseTimeout(1080000);
                    client.setConnectTimeout(1080000);
                    // Nothing else happens in onCreate after this; UploadResponseHandler continues
                    // the flow when the server replies.
                    client.post(this, baseUrlStr + "Home/Upload", params, new UploadResponseHandler());

                } catch (FileNotFoundException e) {
                    // If the file is not found, no request is sent; only a toast says so.
                    e.printStackTrace();
                    Utility.ToastMassage(activity, "File not found  !!!");
                }
            } else {
                Utility.ToastMassage(activity, getResources().getString(R.string.no_internet));
            }
        }
    }


    /**
     * Picks one ad provider by comparing showPlateformAd case-insensitively with each key. Each
     * provider fills its own container view, and a value matching none of the keys loads nothing.
     */
    public void loadBanner() {

        if (showPlateformAd.equalsIgnoreCase(Constants.ADMOB_AD_KEY)) {
            FrameLayout mAdViewLayout = findViewById(R.id.adContainer);
            loadAds.loadAdaptiveBanner(this, mAdViewLayout);

        } else if (showPlateformAd.equalsIgnoreCase(Constants.FACEBOOK_AD_KEY)) {

            LinearLayout facebookLL = findViewById(R.id.banner_container);

            loadAds.loadFacebookBannerAd(facebookLL);

        } else if (showPlateformAd.equalsIgnoreCase(Constants.APP_NEXT_AD_KEY)) {
            BannerView bannerView = findViewById(R.id.app_next_banner);
            loadAds.loadAppNextBannerAd(bannerView);
        }
    }


    /**
     * Handles only the back arrow and the plus button; any other view id falls through the switch
     * without effect.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;

            case R.id.plus_tv:
                // Below API 23 there is no runtime permission, so the file list opens at once.
                // From API 23 on, WRITE_EXTERNAL_STORAGE must be granted first, and the answer
                // arrives in onRequestPermissionsResult under request code 3.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED) {

                        openFileListActivity();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                3);
                    }
                } else {
                    openFileListActivity();
                }
                break;
        }
    }


    /**
     * requestCode is not checked because this screen makes only one kind of request. A denial, or
     * an empty result from a cancelled request, shows a toast and closes the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            openFileListActivity();

        } else {
            Utility.ToastMassage(activity, getResources().getString(R.string.permission_storage));
            finish();
        }
    }


    /**
     * Starts the PDF picker with a "pdf" extension filter, a "protect" origin tag and a not-found
     * message, then finishes this screen. Without a network the screen stays open and only shows a
     * toast.
     */
    private void openFileListActivity() {

        if (Utility.isNetworkConnected(getApplicationContext())) {

            Intent intent = new Intent(activity, FileExploreSingleActivity.class);
            intent.putExtra("extension", "pdf");
            intent.putExtra("from", "protect");
            intent.putExtra("noMsg", "PDF file not found !!!");
            startActivity(intent);
            finish();

        } else {
            Utility.ToastMassage(activity, getString(R.string.no_internet));

        }

    }

    /**
     * Handles the upload reply: the service must answer with the plain text "true" in any case
     * before the password prompt appears.
     */
    private class UploadResponseHandler extends AsyncHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
            // The dialog opened here is dismissed on both outcomes below, before either the
            // password prompt or the failure toast.
            progressDialog = Utility.loadingDialogShow(activity, getResources().getString(R.string.protecting_file));
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // The bytes are decoded with the platform default charset; a body such as "TRUE" also
            // passes because the comparison ignores case.
            String responseStr = new String(responseBody);
            if (responseStr.equalsIgnoreCase("true")) {
                Utility.loadingDialogDismiss(progressDialog);
                inputPassword();
            } else {
                Utility.ToastMassage(activity, "Fail  !!!");
                Utility.loadingDialogDismiss(progressDialog);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Utility.ToastMassage(activity, "Fail  !!!");
            Utility.loadingDialogDismiss(progressDialog);
        }
    }

    /**
     * Handles the StartConvert reply, a JSON object whose "msg" must be "Started" for the flow to
     * go on. A missing "msg" key throws JSONException and is treated as a failure.
     */
    private class StartConvertHandler extends AsyncHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
            // Replaces the progressDialog reference. The new dialog stays open through the next
            // request and is dismissed by GetDownloadLinkHandler or by a failure here.
            progressDialog = Utility.loadingDialogShow(activity, getResources().getString(R.string.protecting_file));

        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                String responseStr = new String(responseBody);
                JSONObject jsonObject = new JSONObject(responseStr);
                if (jsonObject.getString("msg").equalsIgnoreCase("Started")) {

                    AsyncHttpClient clientforGD = new AsyncHttpClient();
                    RequestParams paramsGD = new RequestParams();
                    paramsGD.put("Id", randomGUID);
                    // Id is appended as a query string through RequestParams.toString(), giving
                    // "Id=<guid>", instead of passing the params to get().
                    clientforGD.get(baseUrlStr + "Home/GetDownloadLink?" + paramsGD.toString(), new GetDownloadLinkHandler());

                } else {
                    Utility.loadingDialogDismiss(progressDialog);
                    Utility.ToastMassage(activity, "Fail !!!");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Utility.loadingDialogDismiss(progressDialog);
                Utility.ToastMassage(activity, "Fail !!!");

            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Utility.ToastMassage(activity, "Fail  !!!");
            Utility.loadingDialogDismiss(progressDialog);
        }
    }

    /**
     * Last step of the chain: when "msg" equals "True", it builds the zip location from the same
     * GUID and launches DownloadZipActivity.
     */
    private class GetDownloadLinkHandler extends AsyncHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Dismissed first, so the loading dialog closes on every success path, including the
            // JSON error path.
            Utility.loadingDialogDismiss(progressDialog);
            try {
                String responseStr = new String(responseBody);
                JSONObject jsonObject = new JSONObject(responseStr);
                if (jsonObject.getString("msg").equalsIgnoreCase("True")) {

                    // With baseUrlStr "B/" and GUID g, the zip is expected at
                    // B/UploadedFiles/g/g.zip.
                    String urlStr = baseUrlStr + "UploadedFiles/" + randomGUID + "/" + randomGUID + ".zip";
                    String filePath = Constants.MY_DIR + "Protect_" + file.getName();
                    // Target folder for the downloaded zip: the "temp" directory under the
                    // app-specific external files dir.
                    String zipPath = getExternalFilesDir("temp").toString();
                    // The colour resource is read in its string form and passed to the download
                    // screen as the "color" extra.
                    String colorStr = getResources().getString(R.color.colorProtect);

                    Intent downloadIntent = new Intent(activity, DownloadZipActivity.class);
                    downloadIntent.putExtra("fromTitle", "Protect PDF");
                    downloadIntent.putExtra("urlStr", urlStr);
                    downloadIntent.putExtra("filePath", filePath);
                    downloadIntent.putExtra("zipPath", zipPath);
                    downloadIntent.putExtra("color", colorStr);
                    // finish() is not called, so this screen stays open behind
                    // DownloadZipActivity.
                    startActivity(downloadIntent);

                } else {
                    Utility.ToastMassage(activity, "Fail !!!");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Utility.ToastMassage(activity, "Fail !!!");

            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Utility.ToastMassage(activity, "Fail  !!!");
            Utility.loadingDialogDismiss(progressDialog);
        }
    }


    /**
     * Builds and shows the password prompt; the OK handler sends the entered text as Lock_Password
     * to StartConvert.
     */
    private void inputPassword() {
        this.passwordStr = "";
        final EditText input;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle("Input password");

        input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setTransformationMethod(new PasswordTransformationMethod());
        alertDialog.setView(input);

        alertDialog.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                ProtectPDFActivity.this.passwordStr = input.getText().toString();

                // An empty entry shows a toast and reopens the prompt instead of sending a
                // request. Whitespace-only text is not empty and is sent.
                if (!ProtectPDFActivity.this.passwordStr.equalsIgnoreCase("")) {
                    AsyncHttpClient clientforSC = new AsyncHttpClient();
                    RequestParams paramsSC = new RequestParams();
                    paramsSC.put("Lock_Password", passwordStr);
                    paramsSC.put("Id", randomGUID);

                    clientforSC.get(baseUrlStr + "Home/StartConvert", paramsSC, new StartConvertHandler());

                } else {
                    Utility.ToastMassage(activity, "Please Input Password  !!!");
                    inputPassword();
                }
            }
        });

        // The Cancel button only closes the dialog, which ends the flow after the upload has
        // already been done.
        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        // Cancelling the dialog, for example with the back key, reopens the prompt. The Cancel
        // button dismisses the dialog rather than cancelling it, so it does not reach this
        // listener.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                inputPassword();

            }
        });

        alertDialog.show();
        // Focus is requested after show(), so the password field is the active input target when
        // the dialog appears.
        input.requestFocus();
    }
}
