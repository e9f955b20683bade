/*
 * Drives a two-step exchange with a remote conversion service from one button. A click posts a
 * multipart upload of a fixed local PDF together with a conversion type. GenerateResponseSecond
 * then parses the upload's JSON reply for a job id and issues a GET for that job's status, and
 * GenerateResponse only logs the status body. postRequest is a separate OkHttp path that posts a
 * caller-given file with the same form fields and Referer header; the click path does not call it.
 * Every reply arrives on a library callback, and results only reach the log.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Demo extends AppCompatActivity {

    /**
     * Bound in onCreate; its click listener starts the upload chain.
     */
    Button sendbtn;
    public String url = Constants.server("https://www.investintech.com/conversion/upload_wp.php");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_demo);
        sendbtn = findViewById(R.id.sendbtn);
        sendbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uploads a fixed sample PDF for PDF-to-Excel conversion
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                // The library takes the timeout in milliseconds, so 30000 gives the upload 30
                // seconds.
                client.setTimeout(30000);
                // The header is set on this client instance, so it goes out with the post below;
                // postRequest adds the same header itself.
                client.addHeader("Referer","https://www.investintech.com/able2extract.html");
                try {
                    params.put("convtype", "PDF2XLS");
                    params.put("extesion", "application/pdf");
                    // Putting a File makes RequestParams check that it exists, which is why this
                    // call can throw FileNotFoundException.
                    params.put("file[0]", new File("/storage/emulated/0/PDF Tools/SPLIT_PDF/sample_p001.pdf"));

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Log.e("File not--)",""+e);
                    // Without the sample there is nothing to upload.
                    return;
                }
                // The JSON reply is handed to GenerateResponseSecond, which reads the job id from it.
                client.post(Constants.server("https://www.investintech.com/conversion/upload_wp.php"), params, new GenerateResponseSecond());
            }
        });


    }

    /**
     * Builds the form synchronously, then enqueue returns at once, so the method ends before any
     * reply. Network errors arrive in onFailure rather than as the declared IOException.
     */
    public void postRequest(String filePath) throws IOException {
        MediaType mediaType = MediaType.parse("application/octet-stream");
        OkHttpClient client = new OkHttpClient();

        JSONObject jsonObject = new JSONObject();
        try {


            jsonObject.put("extesion", "application/pdf");
            jsonObject.put("convtype", "PDF2XLS");
            jsonObject.put("file[0]", filePath);


        } catch (JSONException e) {
            Log.e("JsonException--)",""+e);
            e.printStackTrace();
        }

        // The file part's filename is the full filePath, not just the last path segment. The
        // file's bytes are sent as octet-stream.
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("extesion", "application/pdf")
                .addFormDataPart("convtype", "PDF2XLS")
                .addFormDataPart("file[0]", filePath,
                        RequestBody.create(MediaType.parse("application/octet-stream"),
                                new File(filePath))).build();
        Request request = new Request.Builder().url(Constants.server("https://www.investintech.com/conversion/upload_wp.php"))
                .method("POST", body)

                .addHeader("Referer", "https://www.investintech.com/able2extract.html")
                .build();
        Log.e("File--)",""+new File(filePath));
        // OkHttp invokes these callbacks on its own background thread, not the UI thread, so they
        // only log.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("failure Response", e.getMessage().toString());

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                // string() reads and consumes the whole body, so the body can be read only once
                // here.
                Log.e("Response", " : " + response.body().string());
            }
        });
    }


    /**
     * Receives the status GET issued by GenerateResponseSecond; the body is decoded with the
     * platform default charset.
     */
    public class GenerateResponse extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.e("ResponseDownalod--)", "" + new String(responseBody));

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

        }
    }

    /**
     * Reads the job id from the upload's JSON reply ({"status":"1","jobId":...}, as
     * PDFToExcelActivity reads it) and requests the conversion status.
     */
    public class GenerateResponseSecond extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                // If the reply is not JSON or has no "jobId" key, this throws and the catch below
                // logs it, so no status request is sent.
                String jobID = new JSONObject(new String(responseBody)).getString("jobId");
                Log.e("ResponseData--)", "" + jobID);


                Random r = new Random();
                // nextInt(19) returns 0 to 18 inclusive; the value is sent as the rand query
                // parameter.
                int random = r.nextInt(19);

                Log.e("Random--", "" + random);

                AsyncHttpClient client = new AsyncHttpClient();
                // The query is appended by plain concatenation after the Constants.server result,
                // with no encoding. For example, jobId "abc" and random 7 add "abc&rand=7" after
                // the "jobId=" already in the literal.
                client.get(Constants.server("https://www.investintech.com/conversion/getIsConverted.php?jobId=") + jobID + "&rand=" + random, null, new GenerateResponse());
            } catch (Exception e) {
                Log.e("Exce--)", "" + e);

            }

        }

        /**
         * A failed upload reply produces no status request and no log entry.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

        }
    }
}
