/*
 * Downloads a set of page images from a remote folder into a new local directory, then lets the
 * user open or share them. A tap on the download row checks the storage permission (asking for it
 * on API 23 and up) and calls downloadTask, which starts one DownLoadJPGTask per page. Each task's
 * onPostExecute updates shared counters on the main thread. The last one to finish closes the
 * loading dialog and either reports failure, or clears downloadFlag, records the folder and offers
 * to open it. The open and share buttons proceed only when the current folder exists and holds
 * exactly responsePageNum entries; the file field is read by all of these and may be replaced by
 * downloadTask.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.quavidor.pdf.manager.pdf.reader.PDFManagerApplication;
import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.customview.GifDrawableImageViewTarget;
import com.quavidor.pdf.manager.pdf.reader.utility.SharedPreferencesUtil;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadJPGsActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView closeIV;
    LinearLayout mainLL;
    String colorStr;
    String fromTitle;
    /**
     * Remote folder prefix; downloadTask appends responseFileName, "-", the padded page number and
     * responseExt to it to form each page URL.
     */
    String finalURL;
    TextView titleTV;
    /**
     * Target directory for the images, first taken from the "filePath" extra; downloadTask may
     * swap it for a suffixed sibling, and every open and share check reads the current value.
     */
    File file;
    ImageView openBookIV;
    ImageView downloadIV;
    TextView downloadTV;
    RelativeLayout downloadRL;

    ImageView facebookIV, whatsappIV, googleIV, moreIV;
    String responseFileName;
    String responseExt;
    /**
     * Used both as the number of tasks queued and as the entry count the folder must reach before
     * open or share go ahead.
     */
    int responsePageNum;
    /**
     * Loading dialog shown by downloadTask before it queues tasks and dismissed by the
     * onPostExecute of the last task to finish.
     */
    Dialog dialog;

    ImageView doneIV;
    LinearLayout ll_download;

    /**
     * Number of page tasks that have finished, successful or not; compared with responsePageNum to
     * detect the end of a batch, and reset to zero after a failed batch.
     */
    int downloads = 0;
    /**
     * Count of those page tasks whose download failed.
     */
    int failedDownloads = 0;
    /**
     * True until a batch completes with no failures. While it is true, downloadTask picks a fresh
     * folder and queues downloads; once it is false, downloadTask only shows a toast.
     */
    boolean downloadFlag = true;

    /**
     * Written by every successful task; onPostExecute decides on the value returned from
     * doInBackground, not on this field.
     */
    String result1 = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_download);

        Intent intent = getIntent();
        fromTitle = intent.getStringExtra("fromTitle");
        finalURL = intent.getStringExtra("urlStr");
        file = new File(intent.getStringExtra("filePath"));
        colorStr = intent.getStringExtra("color");

        responseFileName = intent.getStringExtra("filename");
        responseExt = intent.getStringExtra("ext");
        // Integer.parseInt throws on a missing or non-numeric "num" extra, so the activity cannot
        // start without a page count.
        responsePageNum = Integer.parseInt(intent.getStringExtra("num"));

        doneIV = findViewById(R.id.done_iv);
        closeIV = findViewById(R.id.close_iv);
        closeIV.setOnClickListener(this);

        mainLL = findViewById(R.id.main_ll);
        // colorStr must be a string Color.parseColor accepts, such as "#RRGGBB"; the same value
        // tints the background, status bar, download icon and label.
        mainLL.setBackgroundColor(Color.parseColor(colorStr));

        ll_download = findViewById(R.id.ll_download);

        // downloadFlag starts as true, so the download row is visible when the screen opens.
        if(downloadFlag) {
            ll_download.setVisibility(View.VISIBLE);
        } else {
            ll_download.setVisibility(View.GONE);
        }

        // The status bar colour can be set only from API 21. The translucent flag is cleared and
        // the bar-background flag added so that setStatusBarColor takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(colorStr));
        }
        titleTV = findViewById(R.id.title_tv);
        titleTV.setText(fromTitle);

        openBookIV = findViewById(R.id.open_book);
        openBookIV.setOnClickListener(this);

        downloadIV = findViewById(R.id.download_iv);
        downloadIV.setColorFilter(Color.parseColor(colorStr));

        downloadTV = findViewById(R.id.download_tv);
        downloadTV.setTextColor(Color.parseColor(colorStr));

        downloadRL = findViewById(R.id.download_rl);
        downloadRL.setOnClickListener(this);

        facebookIV = findViewById(R.id.facebook_iv);
        facebookIV.setOnClickListener(this);

        whatsappIV = findViewById(R.id.whatsapp_iv);
        whatsappIV.setOnClickListener(this);

        googleIV = findViewById(R.id.google_iv);
        googleIV.setOnClickListener(this);

        moreIV = findViewById(R.id.more_iv);
        moreIV.setOnClickListener(this);

        Utility.ToastMassage(getApplicationContext(), "After download all images you can open it");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since a single permission is requested. A denial, or
        // an empty result array from a cancelled request, shows the storage toast.
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            downloadTask();

        } else {
            Utility.ToastMassage(getApplicationContext(), getResources().getString(R.string.permission_storage));
        }
    }

    /**
     * Makes a fresh folder and queues one download per page, counting down from responsePageNum to
     * 1. Once a batch has completed, its folder stays the current one and nothing is queued.
     */
    private void downloadTask() {
        if (Utility.isNetworkConnected(getApplicationContext())) {

            // pick a folder name that does not exist yet
            int dirCount = 1;
            // Each pass appends to the current name, not the original one. Example: if ".../doc"
            // exists, the next try is ".../doc_1"; if that exists too, it becomes ".../doc_1_2".
            // After a completed batch the flag is false and the folder is kept.
            while (downloadFlag && file.exists()) {
                file = new File(file.getParent() + File.separator + file.getName() + "_" + dirCount);
                dirCount++;
            }
            if (!file.exists()) {
                // Creates the chosen directory along with any missing parent directories.
                file.mkdirs();
            }

            int num = responsePageNum;

            if(downloadFlag) {

                dialog = Utility.loadingDialogShow(this, getResources().getString(R.string.downloading_images));

                // Queues tasks from the last page down to page 1. Example: responsePageNum 3
                // queues pages 003, 002 and 001.
                while (num != 0) {
                    // page numbers are zero-padded to three digits
                    String padNum = "00" + num;
                    // Keeps the last three characters: num 7 gives "007" and num 42 gives "0042",
                    // which becomes "042".
                    String pageDigits = padNum.substring(padNum.length() - 3, padNum.length());
                    String pageSuffix = pageDigits + responseExt;

                    // Example: finalURL "…/out/", file "doc", pageSuffix "007.jpg" gives
                    // "…/out/doc-007.jpg".
                    String finalURLNew = finalURL + responseFileName + "-" + pageSuffix;

                    // The local name is the folder path plus the part of the folder name before
                    // its first underscore. Example: folder "doc_1" with suffix "007.jpg" gives
                    // "doc_1/doc_007.jpg". Tasks started with execute run one after another on
                    // AsyncTask's shared background executor, and their onPostExecute calls run on
                    // the main thread, so the counters are updated without locking.
                    new DownLoadJPGTask().execute(
                            finalURLNew,
                            file.toString() + "/" + file.getName().split("_")[0] + "_" + pageSuffix);

                    num--;
                }

            } else {
                Utility.ToastMassage(this, "Already downloaded !!!");
            }
        } else {
            Utility.ToastMassage(this, getString(R.string.no_internet));
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.close_iv: {
                finish();
            }
            break;

            case R.id.open_book: {
                openConvertedImages();
            }
            break;

            case R.id.facebook_iv: {

                // The share buttons differ only in the target package and the not-installed
                // message passed to JPGShareMultipleActivity.
                if(file.exists()) {
                    File[] directory = file.listFiles();
                    // The entry count must equal responsePageNum, so a partial batch, or a folder
                    // holding extra files, is refused.
                    if (checkFileDownloaded(file) && responsePageNum == directory.length) {
                        Intent intent = new Intent(getApplicationContext(), JPGShareMultipleActivity.class);
                        intent.putExtra("filepath", file.toString());
                        intent.putExtra("package", "com.facebook.katana");
                        intent.putExtra("msg", "Facebook not installed !!!");
                        startActivity(intent);

                    } else {
                        Utility.ToastMassage(this, "Files not downloaded !!!");
                    }
                } else {
                    Utility.ToastMassage(getApplicationContext(), "Please download images first !!!");
                }
            }
            break;

            case R.id.whatsapp_iv: {

                if(file.exists()) {
                    File[] directory = file.listFiles();
                    if (checkFileDownloaded(file) && responsePageNum == directory.length) {
                        Intent intent = new Intent(getApplicationContext(), JPGShareMultipleActivity.class);
                        intent.putExtra("filepath", file.toString());
                        intent.putExtra("package", "com.whatsapp");
                        intent.putExtra("msg", "WhatsApp not installed !!!");
                        startActivity(intent);

                    } else {
                        Utility.ToastMassage(this, "Files not downloaded !!!");
                    }
                } else {
                    Utility.ToastMassage(getApplicationContext(), "Please download images first !!!");
                }
            }
            break;

            case R.id.google_iv: {
                if(file.exists()) {
                    File[] directory = file.listFiles();
                    if (checkFileDownloaded(file) && responsePageNum == directory.length) {
                        Intent intent = new Intent(getApplicationContext(), JPGShareMultipleActivity.class);
                        intent.putExtra("filepath", file.toString());
                        intent.putExtra("package", "com.google.android.apps.plus");
                        intent.putExtra("msg", "Google+ not installed !!!");
                        startActivity(intent);

                    } else {
                        Utility.ToastMassage(this, "Files not downloaded !!!");
                    }
                } else {
                    Utility.ToastMassage(getApplicationContext(), "Please download images first !!!");
                }
            }
            break;

            case R.id.more_iv: {
                if(file.exists()) {
                    File[] directory = file.listFiles();
                    if (checkFileDownloaded(file) && responsePageNum == directory.length) {
                        Intent intent = new Intent(getApplicationContext(), JPGShareMultipleActivity.class);
                        intent.putExtra("filepath", file.toString());
                        // The more button passes an empty package string instead of naming one
                        // app.
                        intent.putExtra("package", "");
                        intent.putExtra("msg", "Social app not installed !!!");
                        startActivity(intent);

                    } else {
                        Utility.ToastMassage(this, "Files not downloaded !!!");
                    }
                } else {
                    Utility.ToastMassage(getApplicationContext(), "Please download images first !!!");
                }
            }
            break;

            case R.id.download_rl: {

                // WRITE_EXTERNAL_STORAGE is requested at runtime from API 23; below that
                // downloadTask runs directly. After a request, onRequestPermissionsResult calls
                // downloadTask if the permission was granted, and it does not check request code
                // 3.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if(ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                        downloadTask();
                    } else {

                        ActivityCompat.requestPermissions(
                                this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    }
                } else {
                    downloadTask();
                }
            }
            break;
        }
    }

    /**
     * Returns true only when the path exists; it does not look at the directory's contents.
     */
    private boolean checkFileDownloaded(File file) {

        boolean flag = false;
        if (file.exists()) {
            flag = true;
        }
        return flag;
    }

    /**
     * Opens the image browser only when the folder holds exactly responsePageNum entries;
     * otherwise, or when the folder is missing, asks the user to download first.
     */
    private void openConvertedImages() {

        if(file.exists()) {
            File[] directory = file.listFiles();
            if (responsePageNum == directory.length) {
                Intent intent = new Intent(getApplicationContext(), JPGExploreActivity.class);
                intent.putExtra("filepath", file.toString());
                intent.putExtra("package", "");
                intent.putExtra("msg", "Folder empty found !!!");
                startActivity(intent);
            } else {
                Utility.ToastMassage(getApplicationContext(), "Please download images first !!!");
            }
        } else {
            Utility.ToastMassage(getApplicationContext(), "Please download images first !!!");
        }
    }

    /**
     * Downloads one page. url[0] is the remote URL and url[1] is the local file path. The result
     * is "done", or null when the page could not be downloaded.
     */
    private class DownLoadJPGTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... url) {

            try {

                URL urlNew = new URL(url[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) urlNew
                        .openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(true);
                urlConnection.connect();

                // Total size reported by the server, used only as the divisor of the progress
                // percentage.
                int fileLength = urlConnection.getContentLength();

                // The bytes come from urlNew.openStream(), which opens its own connection to the
                // same URL.
                InputStream is = new BufferedInputStream(urlNew.openStream());

                File downloadFile = new File(url[1]);

                // Removes any file already at the target path, so the page is written fresh.
                if (downloadFile.exists()) {
                    downloadFile.delete();
                }

                FileOutputStream fos = new FileOutputStream(downloadFile);
                byte[] data = new byte[1024];

                long total = 0;

                int count;
                // Copies in 1024-byte chunks. Example: with fileLength 2048, the first chunk
                // publishes "50". onProgressUpdate is not overridden, so these values are not
                // shown.
                while ((count = is.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / fileLength));
                    fos.write(data, 0, count);
                }
                fos.flush();
                fos.close();

                is.close();
                result1 = "done";
                return result1;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            downloads++;
            if (result == null) {
                failedDownloads++;
            }
            // The loading dialog closes once, when the last queued task finishes. If a page
            // failed, the batch ends as failed and download can be tapped again; otherwise the
            // folder is added to recent files.
            if (downloads == responsePageNum && failedDownloads > 0) {
                // Resetting both counters lets a later tap start a fresh batch. downloadFlag stays
                // true and the current folder exists, so that batch goes to yet another new
                // folder.
                downloads = 0;
                failedDownloads = 0;
                Utility.loadingDialogDismiss(dialog);
                Utility.ToastMassage(DownloadJPGsActivity.this, "Fail !!!");
            } else if (downloads == responsePageNum) {
                // Clearing the flag makes later download taps show only "Already downloaded", and
                // the folder is no longer renamed.
                downloadFlag = false;
                Utility.loadingDialogDismiss(dialog);
                Utility.ToastMassage(DownloadJPGsActivity.this, "Download completed");
                SharedPreferencesUtil.addRecentFileList(DownloadJPGsActivity.this, file.toString().trim());
                // Plays the done animation into doneIV through the application context, with disk
                // caching turned off for it.
                Glide.with(PDFManagerApplication.getContext()).load(R.drawable.done_gif)
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(new GifDrawableImageViewTarget(doneIV, 1));
                ll_download.setVisibility(View.GONE);
                // Offers to open the images after 2000 ms, unless the activity is finishing by
                // then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!(DownloadJPGsActivity.this).isFinishing()) {
                            openFileDialog();
                        }
                    }
                }, 2000);
            }
        }
    }

    /**
     * Yes runs openConvertedImages, which repeats its entry-count check; No only shows a hint. Any
     * exception while building or showing the dialog is printed and ignored.
     */
    private void openFileDialog() {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.open_file_msg));

            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    openConvertedImages();
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Utility.ToastMassage(getApplicationContext(), "You can also open by clicking file icon");
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
