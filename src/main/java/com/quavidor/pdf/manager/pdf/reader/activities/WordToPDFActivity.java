/*
 * Converts a Word document to PDF through a remote service and hands the result to a download
 * screen. When the activity is started with a "filepath" extra and the device is online, the file
 * is uploaded as multipart form data. On a "Success" reply, a JSON conversion request is posted,
 * and startHandler receives its answer. That answer either launches DownloadActivity or re-polls
 * the same request. The random input and output names, the JSON body, the URLs and the poll
 * counter are fields shared between the upload callback and the handler. Without the extra, the
 * screen only offers the "Select Doc" button, which checks storage permission and connectivity
 * before opening the file picker.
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

import androidx.annotation.NonNull;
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

public class WordToPDFActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Built once in onSuccess and resent unchanged on every poll, so the retries ask about the
     * same conversion.
     */
    private JSONObject jsonObjectMain= new JSONObject();
    /**
     * Relative path only; it becomes absolute once it is prefixed with baseUrlStr in onSuccess,
     * and the retries reuse that prefixed value.
     */
    private String startURL="doc-to-pdf-conversion.aspx/ConvertFile";
    private Handler startHandler;
    private String baseUrlStr;
    private String downloadURL="DownloadFiles/doc2pdf_";
    private File file;
    private String randomNumberInput,randomNumberOutput;
    private Dialog progressDialog;
    /**
     * Counts conversion polls: it starts at 1, and the handler allows re-polls only while the
     * incremented value is at most 4.
     */
    private int statusCount=1;
    private LoadAds loadAds;
    private String showPlateformAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_another_to_pdf);

        loadAds=LoadAds.getInstance(WordToPDFActivity.this);
        // Decides which single ad network loadBanner uses.
        showPlateformAd=PDFManagerApplication.getShowPlateformAd(WordToPDFActivity.this);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo connection = connectivityManager.getActiveNetworkInfo();
        // The banner is requested only when a network is active and connected; otherwise the ad
        // containers are left untouched.
        if (connection != null && connection.isConnected()) {
            loadBanner();
        }

        LinearLayout header_title_ll=findViewById(R.id.header_title_ll);
        int color =getResources().getColor(R.color.colorWordToPDF);
        header_title_ll.setBackgroundColor(color);
        TextView title=findViewById(R.id.title);
        title.setText("Word to PDF");
        ImageView back_iv=findViewById(R.id.back_iv);
        back_iv.setOnClickListener(this);

        ImageView from_iv=findViewById(R.id.from_iv);
        from_iv.setImageResource(R.drawable.doc);
        ImageView to_iv=findViewById(R.id.to_iv);
        to_iv.setImageResource(R.drawable.pdf);
        TextView desc_tv=findViewById(R.id.desc_tv);
        desc_tv.setText(getResources().getString(R.string.desc_word_to_pdf));
        TextView plus_tv=findViewById(R.id.plus_tv);
        plus_tv.setBackgroundColor(color);
        plus_tv.setText("Select Doc");
        plus_tv.setOnClickListener(this);

        // A missing extra is normalised to "" so that the emptiness check below covers both cases.
        String filepath=getIntent().getStringExtra("filepath");
        if(filepath==null)
            filepath="";
        if(!filepath.equalsIgnoreCase("")){
            if(Utility.isNetworkConnected(getApplicationContext())){
                baseUrlStr= Constants.getBaseURLWordToPDF();
                // Eight-character random key that names the uploaded copy on the server; the
                // conversion request refers to it again as InputFileName.
                randomNumberInput=Utility.getRandomAlphaNumeric(8);
                file=new File(filepath);
                RequestParams params=new RequestParams();
                params.put("name",file.getName());
                // The whole file is sent as one chunk, so the chunk index is 0 of 1.
                params.put("chunk","0");
                params.put("chunks","1");
                params.put("Random",randomNumberInput);
                try {
                    // Adding the File can throw FileNotFoundException, which is why the client
                    // creation and the post also sit inside this try.
                    params.put("file",file);
                    AsyncHttpClient client=new AsyncHttpClient();
                    // 60000 ms, so an upload or reply that takes longer than a minute reaches
                    // onFailure.
                    client.setTimeout(60000);
                    client.post(WordToPDFActivity.this,baseUrlStr+"Upload.ashx",params,new DataResponseHandler());
                } catch (FileNotFoundException e) {
                    Utility.ToastMassage(WordToPDFActivity.this,"File not found  !!!");
                }
            }else {
                Utility.ToastMassage(WordToPDFActivity.this,getString(R.string.no_internet));
            }
        }
    }

    /**
     * Picks at most one banner: AdMob, Facebook or AppNext, matched case-insensitively against the
     * configured key. Any other value shows no banner.
     */
    public void loadBanner() {
        if (showPlateformAd.equalsIgnoreCase(Constants.ADMOB_AD_KEY)) {
            FrameLayout adContainerView =  findViewById(R.id.adContainer);
            loadAds.loadAdaptiveBanner(this,adContainerView);
        } else if (showPlateformAd.equalsIgnoreCase(Constants.FACEBOOK_AD_KEY)){
            LinearLayout adContainer =
                    findViewById(R.id.banner_container);
            loadAds.loadFacebookBannerAd(adContainer);
        }else if (showPlateformAd.equalsIgnoreCase(Constants.APP_NEXT_AD_KEY)){
            BannerView adContainer =findViewById(R.id.app_next_banner);
            loadAds.loadAppNextBannerAd(adContainer);
        }
    }

    private class DataResponseHandler extends AsyncHttpResponseHandler{
        @Override
        public void onStart() {
            super.onStart();
            // The dialog is shown when the upload starts and stays up through the conversion
            // request until one of the failure paths or the handler dismisses it.
            progressDialog=Utility.loadingDialogShow(WordToPDFActivity.this,getResources().getString(R.string.converting_file));
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String resStr=new String(responseBody);
            // Any body other than the literal text "Success" (in any letter case) counts as a
            // failed upload.
            if(resStr.equalsIgnoreCase("Success")){
                try {
                    String extension= Utility.getFileExtension(file);
                    randomNumberOutput=Utility.getRandomAlphaNumeric(8);

                    // For example, with the key Ab12Cd34 and a .docx file this becomes
                    // "Ab12Cd34.docx". The output name has no extension because DocExtension
                    // supplies "pdf".
                    jsonObjectMain.put("InputFileName",randomNumberInput+"."+extension);
                    jsonObjectMain.put("OutputFileName",randomNumberOutput);
                    jsonObjectMain.put("DocExtension","pdf");
                    jsonObjectMain.put("Title","");
                    jsonObjectMain.put("Author","");
                    jsonObjectMain.put("Subject","");
                    jsonObjectMain.put("Keywords","");
                    // The handler must exist before the request is built, because
                    // SendPostJSONRequest is given startHandler as the target for its reply.
                    initStartHandler();
                    startURL=baseUrlStr+startURL;
                    SendPostJSONRequest sendPostJSONRequest=new SendPostJSONRequest(WordToPDFActivity.this,startHandler,jsonObjectMain);
                    sendPostJSONRequest.execute(startURL);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(WordToPDFActivity.this,"Fail  !!!");
                    Utility.loadingDialogDismiss(progressDialog);
                }
            }else{
                Utility.ToastMassage(WordToPDFActivity.this,"Fail  !!!");
                Utility.loadingDialogDismiss(progressDialog);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Utility.ToastMassage(WordToPDFActivity.this,"Fail  !!!");
            Utility.loadingDialogDismiss(progressDialog);
        }
    }

    /**
     * Creates a Handler bound to the looper of the calling thread. Its callback parses msg.obj as
     * JSON and reads the boolean-like string in "d". A value of "true" means the PDF is ready;
     * anything else triggers another delayed poll until the counter limit is passed.
     */
    private void initStartHandler() {
        startHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                String jsonStr=msg.obj.toString();
                try {
                    Utility.loadingDialogDismiss(progressDialog);
                    JSONObject jsonObject=new JSONObject(jsonStr);
                    // getString throws JSONException when "d" is absent, which lands in the shared
                    // failure branch below.
                    String result=jsonObject.getString("d");
                    if(result.equalsIgnoreCase("true")){
                        // Local name is the value returned by Utility.getFileName with ".pdf"
                        // appended. The server-side random output name is used only in the URL.
                        String fileName=Utility.getFileName(file)+".pdf";

                        // For example, base + "DownloadFiles/doc2pdf_" + "Xy98Zw76" + ".pdf". The
                        // field itself is overwritten with the full URL.
                        downloadURL=baseUrlStr+downloadURL+randomNumberOutput+".pdf";
                        String filePath= Constants.MY_DIR+fileName;
                        int colorId=R.color.colorWordToPDF;
                        // The color resource is read as text so that it can travel in the intent
                        // as a String extra.
                        String color=getResources().getString(colorId);

                        Intent intent=new Intent(WordToPDFActivity.this,DownloadActivity.class);
                        intent.putExtra("fromTitle","Doc To PDF");
                        intent.putExtra("urlStr",downloadURL);
                        intent.putExtra("filePath",filePath);
                        intent.putExtra("color",color);
                        startActivity(intent);
                    }else{

                       // conversion not finished yet: poll again 10 s later, up to 4 attempts
                       statusCount++;
                        // Starting from 1, the counter reaches 2, 3 and 4 on three re-polls. The
                        // fourth "not ready" reply makes it 5 and ends in failure, so there are
                        // four conversion requests in total.
                        if(statusCount<=4){
                            // Each retry gets a fresh handler and resends the same JSON body to
                            // the same URL. The wait is a delayed post, so the main thread that
                            // runs this handler is not blocked.
                            initStartHandler();
                            startHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SendPostJSONRequest sendPostJSONRequest=new SendPostJSONRequest(WordToPDFActivity.this,startHandler,jsonObjectMain);
                                    sendPostJSONRequest.execute(startURL);
                                }
                            }, 10000);
                        }else{
                            Utility.ToastMassage(WordToPDFActivity.this,"Fail  !!!");
                            Utility.loadingDialogDismiss(progressDialog);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(WordToPDFActivity.this,"Fail  !!!");
                    Utility.loadingDialogDismiss(progressDialog);
                }
                return true;
            }
        });
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since only one permission is ever requested. A denial,
        // or an empty result from a cancelled dialog, closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            openFileListActivity();
        }else {
            Utility.ToastMassage(WordToPDFActivity.this,getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the back arrow and the "Select Doc" label register this listener.
        switch (view.getId()){
            case R.id.back_iv :
                finish();
                break;

            case R.id.plus_tv :
                // Before API 23 (M) storage permission is granted at install time, so no runtime
                // check is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasWRITE_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (hasWRITE_EXTERNAL_STORAGE == PackageManager.PERMISSION_GRANTED){
                        openFileListActivity();
                    }else {
                        // Request code 3 is not checked in onRequestPermissionsResult, which
                        // treats any result the same way.
                        ActivityCompat.requestPermissions(WordToPDFActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                3);
                    }
                }else {
                    openFileListActivity();
                }
                break;
        }
    }

    /**
     * Launches the file picker filtered to doc/docx and then finishes this activity, so this
     * screen is not left underneath the picker. Without a connection it only shows a toast and
     * stays open.
     */
    private void openFileListActivity() {
        if(Utility.isNetworkConnected(getApplicationContext())){
            Intent intent=new Intent(WordToPDFActivity.this,FileExploreSingleActivity.class);
            intent.putExtra("extension","doc/docx");
            intent.putExtra("from","wordtopdf");
            intent.putExtra("noMsg","Doc file not found !!!");
            startActivity(intent);
            finish();
        }else {
            Utility.ToastMassage(WordToPDFActivity.this,getString(R.string.no_internet));
        }
    }


}
