/*
 * Removes the open password from a PDF by way of a remote service. onCreate reads the "filepath"
 * extra and, only when online, sets file, builds unlockHandler and asks for the password. A
 * non-empty password is sent with the file in sendUnlockRequest, which shows the progress dialog.
 * The SendPostRequest given unlockHandler delivers the reply as msg.obj, and the handler dismisses
 * that dialog. On status "1" DownloadActivity gets the download URL and a target path in
 * Constants.MY_DIR; any other reply shows a toast. Without the extra, the plus button leads
 * through the storage permission to FileExploreSingleActivity, which also needs a connection.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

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
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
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
import com.quavidor.pdf.manager.pdf.reader.webapis.SendPostRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Removes the open password from the PDF passed in the "filepath" extra: asks the password, sends
 * file and password to the unlock service in one multipart POST, and hands the link of the
 * unlocked file to DownloadActivity. Without that extra, the screen only offers the picker.
 */
public class UnlockPDFActivity extends AppCompatActivity implements View.OnClickListener {

    private LoadAds loadAds;
    private String showPlateformAd;
    /**
     * Shown in sendUnlockRequest and dismissed at the start of every reply the handler gets.
     */
    private Dialog progressDialog;
    /**
     * Set only when the extra is present and the device is online; the handler and the request
     * both read it.
     */
    private File file;
    /**
     * Must exist before the first request, because SendPostRequest is handed this Handler to post
     * its reply to.
     */
    private Handler unlockHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_self_operation_pdf);
        loadAds = LoadAds.getInstance(this);
        showPlateformAd = PDFManagerApplication.getShowPlateformAd(this);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // This check only decides the banner; the unlock request has its own connectivity check
        // below.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            loadBanner();
        }

        ((LinearLayout) findViewById(R.id.header_title_ll)).setBackgroundColor(getResources().getColor(R.color.colorUnlock));
        findViewById(R.id.back_iv).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText("Unlock PDF");
        ((ImageView) findViewById(R.id.imageview)).setImageResource(R.drawable.unlock);
        ((TextView) findViewById(R.id.desc_tv)).setText(getResources().getString(R.string.desc_unlock_pdf));

        TextView plusTV = findViewById(R.id.plus_tv);
        plusTV.setBackgroundColor(getResources().getColor(R.color.colorUnlock));
        plusTV.setOnClickListener(this);

        String filePathStr = getIntent().getStringExtra("filepath");
        if (filePathStr != null && !filePathStr.equalsIgnoreCase("")) {
            // When offline, only a toast is shown: no dialog appears, file stays null and the
            // screen stays open.
            if (Utility.isNetworkConnected(getApplicationContext())) {
                file = new File(filePathStr);
                // The handler is built before the dialog, because the dialog's OK button can send
                // the request straight away.
                initUnlockHandler();
                inputPassword();
            } else {
                Utility.ToastMassage(this, getResources().getString(R.string.no_internet));
            }
        }
    }

    public void loadBanner() {
        if (showPlateformAd.equalsIgnoreCase(Constants.ADMOB_AD_KEY)) {
            FrameLayout adContainer = findViewById(R.id.adContainer);
            loadAds.loadAdaptiveBanner(this, adContainer);
        } else if (showPlateformAd.equalsIgnoreCase(Constants.FACEBOOK_AD_KEY)) {
            LinearLayout bannerContainer = findViewById(R.id.banner_container);
            loadAds.loadFacebookBannerAd(bannerContainer);
        } else if (showPlateformAd.equalsIgnoreCase(Constants.APP_NEXT_AD_KEY)) {
            BannerView bannerView = findViewById(R.id.app_next_banner);
            loadAds.loadAppNextBannerAd(bannerView);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.plus_tv:
                // Below Android M the permission is granted at install; otherwise the answer
                // arrives in onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                } else {
                    openFileListActivity();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the request is interrupted, counts as a denial: a toast is
        // shown and the screen closes.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            Utility.ToastMassage(this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    private void openFileListActivity() {
        // Offline, the picker is not opened and the screen is not finished, so the user can retry
        // once connected.
        if (Utility.isNetworkConnected(getApplicationContext())) {
            Intent intent = new Intent(this, FileExploreSingleActivity.class);
            intent.putExtra("extension", "pdf");
            intent.putExtra("from", "unlock");
            intent.putExtra("noMsg", "PDF file not found !!!");
            startActivity(intent);
            finish();
        } else {
            Utility.ToastMassage(this, getString(R.string.no_internet));
        }
    }

    /**
     * Asks for the PDF's password. An empty entry shows a toast and asks again; Cancel stops.
     */
    private void inputPassword() {
        final EditText input = new EditText(this);
        // The password input type plus the transformation method show the typed characters as
        // dots.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setTransformationMethod(new PasswordTransformationMethod());

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Input password");
        alertDialog.setView(input);
        alertDialog.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the dialog closes; otherwise it could stay over
                // the progress dialog.
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                String passwordStr = input.getText().toString();
                // Only a truly empty entry is refused. A password made only of spaces is sent as
                // it is.
                if (passwordStr.equalsIgnoreCase("")) {
                    Utility.ToastMassage(UnlockPDFActivity.this, "Please Input Password  !!!");
                    // Each retry builds a new dialog; the one just answered has already closed
                    // through its button.
                    inputPassword();
                } else {
                    sendUnlockRequest(passwordStr);
                }
            }
        });
        // With a null listener Cancel only dismisses the dialog; nothing is sent and the screen
        // stays.
        alertDialog.setNegativeButton("Cancel", null);
        alertDialog.show();
        // Focus is requested after show so that typing goes straight into the field.
        input.requestFocus();
    }

    /**
     * One multipart POST: the text part "password" and the PDF as the part "file".
     */
    private void sendUnlockRequest(String passwordStr) {
        progressDialog = Utility.loadingDialogShow(this, getResources().getString(R.string.unlocking_file));
        // The password is the only text part; the file travels as its own part.
        Map<String, String> postData = new HashMap<String, String>();
        postData.put("password", passwordStr);
        SendPostRequest sendPostRequest = new SendPostRequest(this, unlockHandler, postData, "file");
        // Two arguments: the endpoint, made of the base URL plus "unlock", and the path of the PDF
        // to upload.
        sendPostRequest.execute(Constants.getBaseURLUnlockPDF() + "unlock", file.toString());
    }

    /**
     * Reply of the unlock service: {"status":"1","download_url":...} on success, otherwise status
     * "0" with a "message" such as "Wrong password", which is shown as it is.
     */
    private void initUnlockHandler() {
        // A Handler built with a Callback here in onCreate, on the main thread, uses the main
        // looper, so handleMessage can touch views and start activities.
        unlockHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Dismissed first, so the progress dialog closes for every outcome, including a
                // reply that cannot be parsed.
                Utility.loadingDialogDismiss(progressDialog);
                try {
                    // String.valueOf turns a null reply into "null", which JSONObject cannot
                    // parse; that lands in the catch as "Fail  !!!".
                    JSONObject jsonObject = new JSONObject(String.valueOf(msg.obj));
                    // getString also accepts a JSON number: a status of 1 reads as "1". A missing
                    // status throws JSONException.
                    if (jsonObject.getString("status").equalsIgnoreCase("1")) {
                        Intent intent = new Intent(UnlockPDFActivity.this, DownloadActivity.class);
                        intent.putExtra("fromTitle", "Unlock PDF");
                        intent.putExtra("urlStr", jsonObject.getString("download_url"));
                        // The name is appended to Constants.MY_DIR as plain text, with no
                        // separator added; a.pdf gives MY_DIR followed by Unlock_a.pdf.
                        intent.putExtra("filePath", Constants.MY_DIR + "Unlock_" + file.getName());
                        intent.putExtra("color", getResources().getString(R.color.colorUnlock));
                        startActivity(intent);
                        finish();
                    } else {
                        // optString gives "" when there is no message, which is then replaced by
                        // the generic failure text.
                        String message = jsonObject.optString("message");
                        Utility.ToastMassage(UnlockPDFActivity.this, message.equals("") ? "Fail  !!!" : message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(UnlockPDFActivity.this, "Fail  !!!");
                }
                // Returning true marks the message as handled, so the Handler's own handleMessage
                // is not called.
                return true;
            }
        });
    }
}
