/*
 * Runs an online e-signing job for a PDF path received in the "filepath" extra by chaining
 * requests to a remote API, each answered through an Android Handler whose callback starts the
 * next step. The steps are: create a task, upload the PDF, post a "get-pdf-info" job, let the user
 * pick a signature image, upload it, post a "sign-pdf" job, then open DownloadActivity with the
 * returned link. The task id, the server-side file names, the base URL and the progress dialog are
 * fields shared across these callbacks. Each handler is built just before the request that reports
 * to it.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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
import com.quavidor.pdf.manager.pdf.reader.webapis.SendPostJSONRequest;
import com.quavidor.pdf.manager.pdf.reader.webapis.SendPostJSONStrRequest;
import com.quavidor.pdf.manager.pdf.reader.webapis.SendPostRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESignPDFActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView backIV, selectFileIV, imageView;
    TextView titleTV, descTV;
    LinearLayout titleLinearLayout;

    private LoadAds loadAds;
    private String showPlateformAd;

    /**
     * Local path of the PDF to sign. It is empty when the extra is absent, and then onCreate
     * starts no network work.
     */
    String pdfFilePathStr;
    String imageFilePathStr;

    /**
     * Prefix for every request URL. It is set only in onCreate when the device is online, and
     * every later callback reuses it.
     */
    String baseUrlStr;

    /**
     * Shared across the callbacks. It is dismissed on failures or before the image picker opens,
     * and a new one is created for the image stages in onActivityResult.
     */
    private ProgressDialog progressDialog;
    String downloadURL;

    Handler initTaskHandler;
    /**
     * Task id from the create response. Both uploads and both start bodies reuse it, so every
     * later step depends on the first request succeeding.
     */
    String taskIDStr;
    String initTaskURL = "create?timestamp=";

    Handler sendPostFileHandler;
    String responseStr;
    String uploadFileURL = "upload?task=";
    /**
     * Server-side name of the uploaded PDF. It is kept because the final sign-pdf body, built
     * after the image upload, must name it again.
     */
    String responseFileNameStr;
    /**
     * Shares the "start" path with startImageURL. The two jobs are told apart only by the task
     * name in the posted body.
     */
    String startFileURL = "start";


    Handler sendPostImageHandler;
    String uploadImageURL = "upload?task=";

    Handler getPutHandler;
    /**
     * Server-side name of the uploaded signature image, placed into the sign-pdf body.
     */
    String responseImageNameStr;
    String startImageURL = "start";
    Handler getStatusHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_self_operation_pdf);

        loadAds = LoadAds.getInstance(this);
        showPlateformAd = PDFManagerApplication.getShowPlateformAd(this);
        // The banner is requested only if a network is active when the screen is created.
        // Otherwise no ad is loaded for this instance.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            loadBanner();
        }

        titleLinearLayout = findViewById(R.id.header_title_ll);
        titleLinearLayout.setBackgroundColor(getResources().getColor(R.color.colorESign));

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        titleTV = findViewById(R.id.title);
        titleTV.setText("eSign PDF");
        imageView = findViewById(R.id.imageview);
        imageView.setImageResource(R.drawable.esign);
        descTV = findViewById(R.id.desc_tv);
        descTV.setText(getResources().getString(R.string.desc_esing_pdf));
        TextView plusTV = findViewById(R.id.plus_tv);
        plusTV.setBackgroundColor(getResources().getColor(R.color.colorESign));
        plusTV.setOnClickListener(this);



        // Get Intent data
        pdfFilePathStr = getIntent().getStringExtra("filepath");

        // A missing extra becomes an empty string, so the equalsIgnoreCase check below cannot
        // throw and the screen just shows its plus button.
        if (pdfFilePathStr == null) {
            pdfFilePathStr = "";
        }

        if (!pdfFilePathStr.equalsIgnoreCase("")) {
            // The handler must exist before SendGetRequest is constructed, because the request
            // receives the field's current value.
            initTastHandler();
            if (Utility.isNetworkConnected(getApplicationContext())) {
                baseUrlStr = Constants.getBaseURLESignPDF();

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("ESinging file");
                // The dialog is non-cancelable, so the user cannot dismiss it while the chained
                // requests are still running.
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Appends the current milliseconds to the create path. For example, with timestamp
                // 12345 the URL becomes baseUrlStr + "create?timestamp=12345".
                String initTaskTemp = baseUrlStr + initTaskURL + System.currentTimeMillis();

                SendGetRequest sendGetRequest = new SendGetRequest(this, initTaskHandler);
                sendGetRequest.execute(initTaskTemp);
            } else {
                // Offline, nothing is sent and no dialog is shown. The user only sees a toast.
                Utility.ToastMassage(ESignPDFActivity.this, getResources().getString(R.string.no_internet));
            }

        }
    }

    /**
     * Picks one of three ad networks by comparing the stored key case-insensitively. Each network
     * uses its own container view in the shared layout, and an unmatched key loads no banner.
     */
    public void loadBanner() {
        if (showPlateformAd.equalsIgnoreCase(Constants.ADMOB_AD_KEY)) {
            FrameLayout adContainerView = findViewById(R.id.adContainer);
            loadAds.loadAdaptiveBanner(this, adContainerView);
        }  else if (showPlateformAd.equalsIgnoreCase(Constants.FACEBOOK_AD_KEY)) {
            LinearLayout bannerContainer = findViewById(R.id.banner_container);
            loadAds.loadFacebookBannerAd(bannerContainer);
        } else if (showPlateformAd.equalsIgnoreCase(Constants.APP_NEXT_AD_KEY)) {
            BannerView bannerView = findViewById(R.id.app_next_banner);
            loadAds.loadAppNextBannerAd(bannerView);
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_iv:
                finish();
                break;

            case R.id.plus_tv:
                // From API 23 on, storage access must be granted at runtime. Below that, the
                // manifest grant is enough and the picker opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openFileListActivity();
                    } else {
                        // Request code 3 is used for this request, and the answer arrives in
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    }
                } else {
                    openFileListActivity();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result decides. A denial, or an empty result array, shows a toast and
        // closes the screen.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            Utility.ToastMassage(ESignPDFActivity.this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    /**
     * Even though a local file is chosen here, the network is checked first. This screen finishes
     * after launching the picker, tagging the request with "from" = "esign".
     */
    private void openFileListActivity() {
        if (Utility.isNetworkConnected(getApplicationContext())) {
            Intent intent = new Intent(ESignPDFActivity.this, FileExploreSingleActivity.class);
            intent.putExtra("extension", "pdf");
            intent.putExtra("from", "esign");
            intent.putExtra("noMsg", "PDF file not found !!!");
            startActivity(intent);
            finish();
        } else {
            Utility.ToastMassage(ESignPDFActivity.this, getString(R.string.no_internet));
        }
    }

    /**
     * Success needs status "1" and message "ok", compared ignoring case. A missing key throws
     * JSONException, which is handled like a failure: toast and dismiss the dialog. On success,
     * the task id is stored and the PDF is uploaded to upload?task=<id> under the field name
     * "file" with no extra form data.
     */
    private void initTastHandler() {
        initTaskHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                try {
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());

                    if (jsonObject.getString("status").equalsIgnoreCase("1") && jsonObject.getString("message").equalsIgnoreCase("ok")) {

                        taskIDStr = jsonObject.getString("task_id");

                        if (!pdfFilePathStr.equalsIgnoreCase("")) {
                            initPostFileHandler();

                            Map<String, String> postData = new HashMap<String, String>();

                            // For example, with task id "abc" the upload goes to baseUrlStr +
                            // "upload?task=abc".
                            String uploadURL = baseUrlStr + uploadFileURL + taskIDStr;
                            SendPostRequest sendPostRequest = new SendPostRequest(ESignPDFActivity.this, sendPostFileHandler, postData, "file");
                            sendPostRequest.execute(uploadURL, pdfFilePathStr);
                        }
                    } else {
                        Utility.ToastMassage(ESignPDFActivity.this, "Fail  !!!");
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(ESignPDFActivity.this, "Fail  !!!");
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                return true;
            }
        });
    }

    /**
     * When the PDF upload reports ok, stores the returned file name. It then posts
     * {"task":{"id","name":"get-pdf-info"},"files":[{"file_name","password"}],"args":{"pages":[]}}
     * to the start endpoint. Only the status of that job is read later.
     */
    private void initPostFileHandler() {
        sendPostFileHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                responseStr = msg.obj.toString();

                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(responseStr);

                    if (jsonObject.getString("status").equalsIgnoreCase("1") && jsonObject.getString("message").equalsIgnoreCase("ok")) {
                        responseFileNameStr = jsonObject.getString("file_name");

                        JSONObject posJsonObject = new JSONObject();
                        JSONObject taskJsonObject = new JSONObject();
                        taskJsonObject.put("id", taskIDStr);
                        taskJsonObject.put("name", "get-pdf-info");
                        posJsonObject.put("task", taskJsonObject);

                        JSONArray filesJsonArray = new JSONArray();
                        JSONObject filesJsonObject = new JSONObject();
                        filesJsonObject.put("file_name", responseFileNameStr);
                        filesJsonObject.put("password", "");
                        filesJsonArray.put(filesJsonObject);
                        posJsonObject.put("files", filesJsonArray);

                        JSONObject pagesJsonObject = new JSONObject();
                        JSONArray pagesJsonArray = new JSONArray();
                        pagesJsonObject.put("pages", pagesJsonArray);
                        posJsonObject.put("args", pagesJsonObject);

                        // The next handler is created before the request object, so the request
                        // receives a non-null handler.
                        initPostImageHandler();

                        String startURL = baseUrlStr + startFileURL;
                        SendPostJSONRequest sendPostJSONRequest = new SendPostJSONRequest(ESignPDFActivity.this, sendPostImageHandler, posJsonObject);
                        sendPostJSONRequest.execute(startURL);

                    } else {
                        Utility.ToastMassage(ESignPDFActivity.this, "Fail  !!!");
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (JSONException e) {
                    Utility.ToastMassage(ESignPDFActivity.this, "Fail  !!!");
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                return true;
            }
        });
    }

    /**
     * Handles the get-pdf-info reply. The dialog is dismissed first, on every outcome, because the
     * next step waits for the user in the image picker. Only an ok status opens the picker, and
     * any other reply ends the chain with a toast.
     */
    private void initPostImageHandler() {
        sendPostImageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                responseStr = msg.obj.toString();

                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(msg.obj.toString());

                    if (jsonObject.getString("status").equalsIgnoreCase("1") && jsonObject.getString("message").equalsIgnoreCase("ok")) {
                        imageSelect();
                    } else {
                        Utility.ToastMassage(ESignPDFActivity.this, "Fail  !!!");
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(ESignPDFActivity.this, "Fail  !!!");
                }


                return true;
            }
        });
    }

    /**
     * Opens a chooser for a single image of any image type. Its result comes back to
     * onActivityResult with request code 100.
     */
    private void imageSelect() {
        Intent intent;
        intent = new Intent();
        intent.setType("image/*");

        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(intent, "Select Image"), 100);
    }

    /**
     * Turns the picked content Uri into a file path through the MediaStore DATA column. A null
     * cursor, a missing column or a null path throws, and the catch block shows a toast asking for
     * another image. A cancelled pick shows only a toast, and no request is made.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            Uri img_uri = data.getData();
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = null;

            try {
                cursor = getContentResolver().query(img_uri, projection, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(projection[0]);
                imageFilePathStr = cursor.getString(columnIndex);
                // The cursor is closed before the upload starts. The catch block closes it only
                // when it is non-null.
                cursor.close();

                if (!imageFilePathStr.equalsIgnoreCase("")) {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage("ESinging file");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    initPutHandler();

                    Map<String, String> postData = new HashMap<String, String>();
                    // Unlike the PDF upload, the image upload sends the extra form field "type" =
                    // "1".
                    postData.put("type", "1");

                    // The image is uploaded under the same task id as the PDF, so both files
                    // belong to one server task.
                    String uploadURL = baseUrlStr + uploadImageURL + taskIDStr;
                    SendPostRequest sendPostRequest = new SendPostRequest(ESignPDFActivity.this, getPutHandler, postData, "file");
                    sendPostRequest.execute(uploadURL, imageFilePathStr);

                }

            } catch (Exception e) {
                if (cursor != null) {
                    cursor.close();
                }
                Utility.ToastMassage(ESignPDFActivity.this, "Please select another image !!!");
            }

        } else if (resultCode == Activity.RESULT_CANCELED) {
            Utility.ToastMassage(ESignPDFActivity.this, "Cancelled");
        }
    }

    /**
     * When the image upload reports ok, stores the image's server name. It then builds the
     * sign-pdf body as a literal JSON string naming the task, the earlier PDF name and the image,
     * with fixed position, range and size values. The body is posted as raw text through
     * SendPostJSONStrRequest.
     */
    private void initPutHandler() {
        getPutHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                responseStr = msg.obj.toString();

                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(responseStr);
                    if (jsonObject.getString("status").equalsIgnoreCase("1") && jsonObject.getString("message").equalsIgnoreCase("ok")) {
                        responseImageNameStr = jsonObject.getString("file_name");

                        // The body is built by string concatenation, so the stored task id and the
                        // two file names are inserted as-is between the quotes.
                        String posJsonStr = "{" +
                                "\"task\": {" +
                                "\"id\": \"" + taskIDStr + "\"," +
                                "\"name\": \"sign-pdf\"" +
                                "}," +
                                "\"files\": [" +
                                "{" +
                                "\"file_name\": \"" + responseFileNameStr + "\"," +
                                "\"password\": \"\"" +
                                "}" +
                                "]," +
                                "\"args\": {" +
                                "\"pages\": [{" +
                                "\"file\": \"" + responseImageNameStr + "\"," +
                                "\"position\": \"10,10\"," +
                                "\"range\": 5," +
                                "\"size\": \"100x100\"" +
                                "}]" +
                                "}" +
                                "}";

                        initStartHandler();

                        String startURL = baseUrlStr + startImageURL;
                        SendPostJSONStrRequest sendPostJSONStrRequest = new SendPostJSONStrRequest(ESignPDFActivity.this, getStatusHandler, posJsonStr);
                        sendPostJSONStrRequest.execute(startURL);
                    } else {
                        Utility.ToastMassage(ESignPDFActivity.this, "Fail  !!!");
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (JSONException e) {
                    Utility.ToastMassage(ESignPDFActivity.this, "Fail  !!!");
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Handles the sign-pdf reply. The dialog is dismissed first, so it closes on every outcome.
     * The "result" value is read as a string and parsed again as JSON to get "link" and
     * "filename". On success, DownloadActivity opens and this screen finishes. On failure, a toast
     * is shown and the screen stays open.
     */
    private void initStartHandler() {
        getStatusHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String responseStr = msg.obj.toString();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(responseStr);

                    if (jsonObject.getString("status").equalsIgnoreCase("1") && jsonObject.getString("message").equalsIgnoreCase("ok")) {
                        try {
                            jsonObject = new JSONObject(jsonObject.getString("result"));
                            downloadURL = jsonObject.getString("link").trim();
                            String fileStr = jsonObject.getString("filename");

                            // The target path is the app folder plus the server's file name. For
                            // example, "doc.pdf" becomes Constants.MY_DIR + "doc.pdf".
                            String filePathStr = Constants.MY_DIR + fileStr;
                            // The color resource is passed as a string extra, not as an int.
                            String colorStr = getResources().getString(R.color.colorESign);

                            Intent intent = new Intent(ESignPDFActivity.this, DownloadActivity.class);
                            intent.putExtra("fromTitle", "eSign PDF");
                            intent.putExtra("urlStr", downloadURL);
                            intent.putExtra("filePath", filePathStr);
                            intent.putExtra("color", colorStr);
                            startActivity(intent);
                            finish();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utility.ToastMassage(ESignPDFActivity.this, "Fail  !!!");
                        }
                    } else {
                        Utility.ToastMassage(ESignPDFActivity.this, "Fail  !!!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(ESignPDFActivity.this, "Fail  !!!");
                }

                return true;
            }
        });
    }
}
