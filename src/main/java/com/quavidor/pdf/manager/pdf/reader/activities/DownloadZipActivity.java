/*
 * Downloads a zip archive from a URL given in the launching intent, extracts it to a target file,
 * then lets the user open or share that file. onCreate reads the intent extras and colors the
 * screen; the download button checks storage permission, then downloadTask picks a free file name,
 * empties the archive directory and starts DownLoadGetTask with a Handler whose callback unzips,
 * records the file as recent, plays a done animation and offers to open it. The field f is shared
 * state: downloadTask may rename it, and the handler, open and share actions all use its current
 * value. downloadFlag turns false after a successful extraction and blocks further downloads.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.quavidor.pdf.manager.pdf.reader.PDFManagerApplication;
import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.ads.LoadAds;
import com.quavidor.pdf.manager.pdf.reader.customview.GifDrawableImageViewTarget;
import com.quavidor.pdf.manager.pdf.reader.utility.SharedPreferencesUtil;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;
import com.quavidor.pdf.manager.pdf.reader.webapis.DownLoadGetTask;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class DownloadZipActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Kept so the anonymous handler, runnable and dialog callbacks can show toasts against this
     * screen.
     */
    private Activity activity;
    private String fromTitle;
    private String finalURL;
    LinearLayout ll_download;
    private ImageView doneIV;
    /**
     * Output file; starts as the filePath extra and may be replaced by a numbered name before
     * downloading, so read it only after downloadTask has run.
     */
    private File f;
    /**
     * Archive file named myzip.zip; its parent directory is also the extraction directory and is
     * emptied before each download.
     */
    private File zipPath;
    /**
     * True until an extraction succeeds; it gates downloadTask and the visibility of the download
     * panel.
     */
    private boolean downloadFlag = true;
    LoadAds loadAds;

    /**
     * Rebuilt for every download by initDownloadFileHandler and handed to DownLoadGetTask.
     */
    private Handler downloadFileHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_download);

        loadAds = LoadAds.getInstance(getApplicationContext());
        // The meaning of the first argument is defined by LoadAds.
        loadAds.showFullAd(1, this);

        activity = this;

        Intent intent = getIntent();
        fromTitle = intent.getStringExtra("fromTitle");
        finalURL = intent.getStringExtra("urlStr");
        String filePath = intent.getStringExtra("filePath");
        // new File(null) throws NullPointerException, so the filePath extra is required.
        f = new File(filePath);
        String color = intent.getStringExtra("color");
        // For a zipPath extra of "/x/tmp" this gives "/x/tmp/myzip.zip".
        zipPath = new File(intent.getStringExtra("zipPath"), "myzip" +
                ".zip");

        doneIV = findViewById(R.id.done_iv);
        ll_download = findViewById(R.id.ll_download);

        // The panel is hidden again by the download handler once extraction succeeds.
        if (downloadFlag) {
            ll_download.setVisibility(View.VISIBLE);
        } else {
            ll_download.setVisibility(View.GONE);
        }

        ImageView close = findViewById(R.id.close_iv);
        close.setOnClickListener(this);
        LinearLayout mainLayout = findViewById(R.id.main_ll);
        // Color.parseColor throws IllegalArgumentException on a malformed or missing string, so
        // the color extra must be a valid value such as "#3F51B5".
        mainLayout.setBackgroundColor(Color.parseColor(color));

        // Status bar coloring needs API 21; older devices keep the theme color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(color));
        }

        TextView titleTV = findViewById(R.id.title_tv);
        titleTV.setText(fromTitle);
        ImageView ivDownload = findViewById(R.id.download_iv);
        ivDownload.setColorFilter(Color.parseColor(color));
        TextView downloadTv = findViewById(R.id.download_tv);
        downloadTv.setTextColor(Color.parseColor(color));
        RelativeLayout downloadRl = findViewById(R.id.download_rl);
        downloadRl.setOnClickListener(this);
        ImageView ivOpenBook = findViewById(R.id.open_book);
        ivOpenBook.setOnClickListener(this);
        ImageView ivFacebook = findViewById(R.id.facebook_iv);
        ivFacebook.setOnClickListener(this);
        ImageView ivWhatsapp = findViewById(R.id.whatsapp_iv);
        ivWhatsapp.setOnClickListener(this);
        ImageView ivGoogle = findViewById(R.id.google_iv);
        ivGoogle.setOnClickListener(this);
        ImageView ivMore = findViewById(R.id.more_iv);
        ivMore.setOnClickListener(this);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every request code lands here; only the first result is read, which matches the single
        // storage permission requested with code 3 in onClick.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadTask();
        } else {
            Utility.ToastMassage(getApplicationContext(), getResources().getString(R.string
                    .permission_storage));
        }
    }

    @Override
    public void onClick(View v) {
        // The URI and share intent are built before the switch on every click; FileProvider throws
        // IllegalArgumentException if f lies outside the provider's configured paths.
        Uri uriPath = FileProvider.getUriForFile(getApplicationContext(),
                getString(R.string.file_provider_authority), f);
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        // The MIME subtype is whatever Utility.getFileExtension returns for the current f.
        sharingIntent.setType("application/" + Utility.getFileExtension(f));
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, fromTitle);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, uriPath);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uriPath);
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Each sharing case checks that f exists first, so the share buttons work only once the
        // file is on disk.
        switch (v.getId()) {
            case R.id.close_iv:
                finish();
                break;
            case R.id.download_rl:
                // From API 23 storage access is a runtime permission; on older versions it is
                // granted at install, so the download starts directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED) {
                        downloadTask();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest
                                        .permission.WRITE_EXTERNAL_STORAGE},
                                3);
                    }
                } else {
                    downloadTask();
                }
                break;
            case R.id.open_book:
                openConvertedFile();
                break;
            case R.id.facebook_iv:
                if (checkFileDownloaded(f)) {
                    // setPackage limits the intent to one app package; if it is absent,
                    // startActivity throws ActivityNotFoundException, which becomes a toast.
                    sharingIntent.setPackage("com.facebook.katana");
                    try {
                        startActivity(sharingIntent);
                    } catch (ActivityNotFoundException ex) {
                        Utility.ToastMassage(getApplicationContext(), "Facebook not " +
                                "installed !!!");
                    }
                } else {
                    Utility.ToastMassage(getApplicationContext(), "File not downloaded !!!");
                }
                break;
            case R.id.whatsapp_iv:
                if (checkFileDownloaded(f)) {
                    sharingIntent.setPackage("com.whatsapp");
                    try {
                        startActivity(sharingIntent);
                    } catch (ActivityNotFoundException ex) {
                        Utility.ToastMassage(getApplicationContext(), "WhatsApp not " +
                                "installed !!!");
                    }
                } else {
                    Utility.ToastMassage(getApplicationContext(), "File not downloaded !!!");
                }
                break;
            case R.id.google_iv:
                if (checkFileDownloaded(f)) {
                    sharingIntent.setPackage("com.google.android.apps.plus");
                    try {
                        startActivity(sharingIntent);
                    } catch (ActivityNotFoundException ex) {
                        Utility.ToastMassage(getApplicationContext(), "Google+ not " +
                                "installed !!!");
                    }
                } else {
                    Utility.ToastMassage(getApplicationContext(), "File not downloaded !!!");
                }
                break;
            case R.id.more_iv:
                if (checkFileDownloaded(f)) {
                    // Widening the type and using a chooser lets the user pick any app that
                    // accepts the stream.
                    sharingIntent.setType("application/*");
                    startActivity(Intent.createChooser(sharingIntent, "Share with..."));
                } else {
                    Utility.ToastMassage(getApplicationContext(), "File not downloaded !!!");
                }
                break;

            default:
        }
    }

    /**
     * Starts a download only when none has succeeded yet and the network is up; otherwise it just
     * shows a toast.
     */
    private void downloadTask() {
        if (downloadFlag) {
            if (Utility.isNetworkConnected(getApplicationContext())) {
                // The output directory must exist before the name loop and extraction.
                if (!new File(f.getParent()).exists())
                    new File(f.getParent()).mkdirs();

                String path = f.getParent() + "/";
                String fileName = Utility.getFileName(f);
                String extension = "." + Utility.getFileExtension(f);
                int i = 1;
                // Tries numbered names until one is free: if getFileName gives "book" and the
                // extension is ".PDF", an existing f becomes "book_1.pdf", then "book_2.pdf", and
                // so on.
                while (f.exists()) {// check if file exists
                    f = new File(path + fileName + "_" + i + extension.toLowerCase());
                    i++;
                }
                // mkdirs makes a directory at the archive path itself, but the delete below
                // removes it with its parent.
                if (!zipPath.exists())
                    zipPath.mkdirs();

                // Net effect is an empty, existing extraction directory; an IOException from the
                // delete is only logged and the download still proceeds.
                try {
                    FileUtils.deleteDirectory(zipPath.getParentFile());
                    zipPath.getParentFile().mkdirs();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The handler has to exist before the task is built because the task receives it.
                initDownloadFileHandler();
                // The task gets the archive path as a string and the URL as its execute argument.
                new DownLoadGetTask(activity, downloadFileHandler,
                        zipPath.toString()).execute(finalURL);
            } else {
                Utility.ToastMassage(activity, getString(R.string.no_internet));
            }
        } else {
            Utility.ToastMassage(activity, "Already downloaded !!!");
        }
    }

    private void initDownloadFileHandler() {
        // Created on the UI thread from onClick or the permission callback, so handleMessage runs
        // there and may touch views.
        downloadFileHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // The message content is not read; success is judged only by the archive existing
                // and the unzip result.
                if (zipPath.exists()) {
                    try {
                        // Extraction goes into the archive's own directory with f as the output;
                        // both a true return and f existing are required.
                        if (Utility.unzip(zipPath, zipPath.getParentFile(), f) && f.exists()) {
                            // Clearing the flag makes later download clicks show "Already
                            // downloaded" instead.
                            downloadFlag = false;
                            Utility.ToastMassage(activity, "Download completed");
                            SharedPreferencesUtil.addRecentFileList(activity,
                                    f.toString().trim());
                            // Disk caching is turned off for the animated image; the second
                            // argument of GifDrawableImageViewTarget is passed as 1.
                            Glide.with(PDFManagerApplication.getContext()).load(R.drawable.done_gif)
                                    .apply(new RequestOptions().diskCacheStrategy
                                            (DiskCacheStrategy.NONE)).into(new GifDrawableImageViewTarget
                                    (doneIV, 1));
                            ll_download.setVisibility(View.GONE);
                            // After 2000 ms the open prompt appears, but not if the activity is
                            // finishing, since a dialog on a closing window would fail.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!activity.isFinishing())
                                        openFileDialog();
                                }
                            }, 2000);
                        } else
                            Utility.ToastMassage(activity, "Fail !!!");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Utility.ToastMassage(activity, "Fail !!!");
                    }

                } else {
                    Utility.ToastMassage(activity, "Fail !!!");
                }
                // Returning true marks the message as handled.
                return true;
            }
        });
    }

    /**
     * Asks whether to open the extracted file; Yes calls openConvertedFile, No only shows a hint,
     * and any exception while building or showing the dialog is logged.
     */
    private void openFileDialog() {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder
                    .setMessage(getResources().getString(R.string.open_file_msg));
            alertDialogBuilder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            openConvertedFile();
                        }
                    });
            alertDialogBuilder.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Utility.ToastMassage(getApplicationContext(), "You can" +
                                    " also open by clicking file icon");
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires f to exist; paths ending in "pdf", such as "/d/book.pdf", go to PdfViewActivity,
     * and anything else goes to an external viewer.
     */
    private void openConvertedFile() {
        if (f.exists()) {
            if (f.toString().endsWith("pdf")) {
                // The raw path is parsed as-is, so the resulting Uri has no scheme;
                // PdfViewActivity receives it as data.
                Uri path = Uri.parse(f.toString());
                Intent intent = new Intent(getApplicationContext(), PdfViewActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(path);
                startActivity(intent);
            } else {
                Intent target = new Intent(Intent.ACTION_VIEW);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    uri = FileProvider.getUriForFile(getApplicationContext(),
                            getString(R.string.file_provider_authority), f);
                } else {
                    uri = Uri.fromFile(f);
                }
                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A generic type lets any app that handles application data offer to open it.
                target.setDataAndType(uri, "application/*");
                try {
                    startActivity(target);
                } catch (ActivityNotFoundException e) {
                    Utility.ToastMassage(getApplicationContext(), "Sorry, couldn't find a viewer for this kind of file");
                }
            }
        } else
            Utility.ToastMassage(getApplicationContext(), "Please download file first !!!");
    }

    /**
     * The parameter shadows the field; every caller passes the field f.
     */
    private boolean checkFileDownloaded(File f) {
        return f.exists();
    }
}
