/*
 * Shows the result screen for a finished conversion. The launching Intent supplies the tool title,
 * the remote result URL, a local target path and a theme color; the screen is tinted with that
 * color and lets the user download, open or share the file. A download click checks storage
 * permission on Android M and above. downloadTask then picks a free file name and starts
 * DownLoadGetTask with the Handler built by initDownloadFileHandler. When that Handler gets a
 * message and the file exists, downloadFlag turns false, the file is recorded in shared
 * preferences, a done animation plays, and two seconds later openFileDialog offers
 * openConvertedFile.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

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
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class DownloadActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * downloadURL holds the part of finalURL after the url_domain marker; url_domain stays empty
     * when fromTitle matches none of the three titles.
     */
    String downloadURL, url_domain = "", fromTitle, finalURL,colorStr;
    /**
     * Starts as the "filePath" extra; downloadTask may replace it with a renamed free path, and
     * every later step uses the replacement.
     */
    File file;
    ImageView downloadIV, closeIV, facebookIV, whatsappIV, googleIV, moreIV, doneIV, openBookIV;
    RelativeLayout downloadRL;
    TextView titleTV, downloadTV;
    LinearLayout ll_download;
    Handler downloadFileHandler;
    /**
     * True until a download completes. Once false, downloadTask refuses to start another download.
     */
    boolean downloadFlag = true;
    LoadAds loadAds;
    LinearLayout mainLL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_download);
        loadAds = LoadAds.getInstance(getApplicationContext());
        // The first argument is passed through to LoadAds as given.
        loadAds.showFullAd(1,this);
        Intent intent = getIntent();
        fromTitle = intent.getStringExtra("fromTitle");
        finalURL = intent.getStringExtra("urlStr");
        file = new File(intent.getStringExtra("filePath"));
        colorStr = intent.getStringExtra("color");
        Log.e("FinalURL--)", "" + finalURL);
        ll_download = findViewById(R.id.ll_download);
        // On a new instance downloadFlag is still true here, so the download row starts visible;
        // the completion handler hides it.
        if (downloadFlag) {
            ll_download.setVisibility(View.VISIBLE);
        } else {
            ll_download.setVisibility(View.GONE);
        }
        if (fromTitle.equalsIgnoreCase("PDF To Word")) {
            url_domain = "org/";
        } else if (fromTitle.equalsIgnoreCase("PDF To PPT")) {
            url_domain = "com/";
        } else if (fromTitle.equalsIgnoreCase("PDF To Excel")) {
            url_domain = "com/";
        }
        String[] split_urls = finalURL.split(url_domain);
        // When the marker is absent the split yields one element, downloadURL stays null, and no
        // URL entry is saved after the download. If the marker occurs twice, only the text between
        // the first and second occurrence is kept.
        if (split_urls.length > 1) {
            downloadURL = split_urls[1];
        }
        doneIV = findViewById(R.id.done_iv);
        closeIV = findViewById(R.id.close_iv);
        closeIV.setOnClickListener(this);
        mainLL = findViewById(R.id.main_ll);
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse, so the
        // "color" extra must be a form it accepts, such as "#RRGGBB".
        mainLL.setBackgroundColor(Color.parseColor(colorStr));
        // setStatusBarColor exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(colorStr));
        }
        titleTV = findViewById(R.id.title_tv);
        titleTV.setText(fromTitle);
        downloadIV = findViewById(R.id.download_iv);
        downloadIV.setColorFilter(Color.parseColor(colorStr));
        downloadTV = findViewById(R.id.download_tv);
        downloadTV.setTextColor(Color.parseColor(colorStr));
        downloadRL = findViewById(R.id.download_rl);
        downloadRL.setOnClickListener(this);
        openBookIV=findViewById(R.id.open_book);
        openBookIV.setOnClickListener(this);
        facebookIV = findViewById(R.id.facebook_iv);
        facebookIV.setOnClickListener(this);
        whatsappIV = findViewById(R.id.whatsapp_iv);
        whatsappIV.setOnClickListener(this);
        googleIV = findViewById(R.id.google_iv);
        googleIV.setOnClickListener(this);
        moreIV = findViewById(R.id.more_iv);
        moreIV.setOnClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadTask();
        } else {
            Utility.ToastMassage(getApplicationContext(), getResources().getString(R.string.permission_storage));
        }
    }

    @Override
    public void onClick(View v) {
        // The share intent is built before the switch on every click, including close.
        // getUriForFile throws IllegalArgumentException if the file is outside the paths
        // configured for the provider authority.
        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getString(R.string.file_provider_authority), file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The MIME type is "application/" plus the extension, so "xlsx" gives "application/xlsx".
        intent.setType("application/" + Utility.getFileExtension(file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_SUBJECT, fromTitle);
        // The same content Uri goes into both the text and the stream extras.
        intent.putExtra(Intent.EXTRA_TEXT, contentUri);
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        switch (v.getId()) {
            case R.id.download_rl:
                // Runtime permission checks apply only from Android M; on earlier versions the
                // manifest permission is granted at install, so the download starts directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        downloadTask();
                    } else {
                        // The answer returns through onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(DownloadActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    }
                } else {
                    downloadTask();
                }
                break;
            case R.id.whatsapp_iv:
                if (checkFileDownloaded(file)) {
                    // setPackage limits the share to one app; if that app is not installed,
                    // startActivity throws ActivityNotFoundException and a toast is shown instead.
                    intent.setPackage("com.whatsapp");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Utility.ToastMassage(getApplicationContext(), "WhatsApp not installed !!!");
                    }
                } else {
                    Utility.ToastMassage(getApplicationContext(), "File not downloaded !!!");
                }
                break;
            case R.id.facebook_iv:
                if (checkFileDownloaded(file)) {
                    intent.setPackage("com.facebook.katana");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Utility.ToastMassage(getApplicationContext(), "Facebook not installed !!!");
                    }
                } else {
                    Utility.ToastMassage(getApplicationContext(), "File not downloaded !!!");
                }
                break;
            case R.id.google_iv:
                if (checkFileDownloaded(file)) {
                    intent.setPackage("com.google.android.apps.plus");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Utility.ToastMassage(getApplicationContext(), "Google+ not installed !!!");
                    }
                } else {
                    Utility.ToastMassage(getApplicationContext(), "File not downloaded !!!");
                }
                break;
            case R.id.more_iv:
                if (checkFileDownloaded(file)) {

                    // Widens the type and uses a chooser with no package, so any app that accepts
                    // a send can receive it.
                    intent.setType("application/*");
                    startActivity(Intent.createChooser(intent, "Share with..."));
                } else {
                    Utility.ToastMassage(getApplicationContext(), "File not downloaded !!!");
                }
                break;
            case R.id.open_book:
                openConvertedFile();
                break;
            case R.id.close_iv:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the target path unchanged if it is free; otherwise it tries numbered names. For
     * example, if /d/out.xlsx and /d/out_1.xlsx both exist, the loop settles on /d/out_2.xlsx.
     * Renamed candidates use the lowercased extension.
     */
    private void downloadTask() {
        if (downloadFlag) {
            if (Utility.isNetworkConnected(getApplicationContext())) {
                // Creates the parent directories first so the task has somewhere to write.
                if (!new File(file.getParent()).exists()) {
                    new File(file.getParent()).mkdirs();
                }
                String path = file.getParent() + "/";
                String filename = Utility.getFileName(file);
                String fileextesion = "." + Utility.getFileExtension(file);
                // Pick a free name by appending _1, _2, ... to the base name
                int i = 1;
                while (file.exists()) {
                    file = new File(path + filename + "_" + i + fileextesion.toLowerCase());
                    i++;
                }
                // The Handler must exist before the task starts, because the task receives it as a
                // constructor argument.
                initDownloadFileHandler();
                new DownLoadGetTask(this, downloadFileHandler, file.toString()).execute(finalURL);
            } else {
                Utility.ToastMassage(this, getString(R.string.no_internet));
            }
        } else {
            Utility.ToastMassage(this, "Already downloaded !!!");
        }
    }

    private void initDownloadFileHandler() {
        // Created without an explicit Looper, so it binds to the calling thread; the callers here
        // are the click and permission callbacks. Success is judged only by whether the file
        // exists, not by the message contents.
        downloadFileHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (file.exists()) {
                    downloadFlag = false;
                    Utility.ToastMassage(DownloadActivity.this, "Download completed");
                    // Each branch below stores the new file's name and downloadURL joined as
                    // "name$downloadURL" in the list for that tool; nothing is stored when
                    // downloadURL is null.
                    SharedPreferencesUtil.addRecentFileList(DownloadActivity.this, file.toString().trim());
                    if (fromTitle.equalsIgnoreCase("PDF To Word")) {
                        if (downloadURL != null) {
                            SharedPreferencesUtil.addDocUrlList(DownloadActivity.this, file.getName() + "$" + downloadURL);
                        }
                    } else if (fromTitle.equalsIgnoreCase("PDF To PPT")) {
                        if (downloadURL != null) {
                            SharedPreferencesUtil.addPptUrlList(DownloadActivity.this, file.getName() + "$" + downloadURL);
                        }
                    } else if (fromTitle.equalsIgnoreCase("PDF To Excel")) {
                        if (downloadURL != null) {
                            SharedPreferencesUtil.addExcelUrlList(DownloadActivity.this, file.getName() + "$" + downloadURL);
                        }
                    }
                    // Disk caching is turned off for the animation; the meaning of the second
                    // target argument is defined in GifDrawableImageViewTarget.
                    Glide.with(PDFManagerApplication.getContext()).load(R.drawable.done_gif).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).into(new GifDrawableImageViewTarget(doneIV, 1));
                    ll_download.setVisibility(View.GONE);

                    // The 2000 ms delay lets the animation play first. The isFinishing check stops
                    // the dialog from being shown on an activity that is closing, since showing a
                    // dialog on a finished window fails.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                openFileDialog();
                            }
                        }
                    }, 2000);
                } else {
                    Utility.ToastMassage(DownloadActivity.this, "Fail !!!");
                }
                return true;
            }
        });

    }

    /**
     * Asks whether to open the result now: Yes calls openConvertedFile and No shows a hint. Any
     * exception while building or showing the dialog is printed and otherwise ignored.
     */
    private void openFileDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.open_file_msg));
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    openConvertedFile();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utility.ToastMassage(getApplicationContext(), "You can also open by clicking file icon");
                }
            });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes by file name. A path ending in "pdf" (case-sensitive) goes to PdfViewActivity with
     * the raw path as a Uri. Word, Excel and PowerPoint extensions go to WebViewActivity with the
     * remote finalURL rather than the local file. Anything else goes to an external viewer.
     */
    private void openConvertedFile() {
        if (file.exists()) {
            if (file.toString().endsWith("pdf")) {
                try {
                    Uri uri = Uri.parse(file.toString());
                    Intent intent = new Intent(getApplicationContext(), PdfViewActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                Intent webViewIntent = new Intent(this, WebViewActivity.class);
                // The three office branches do the same thing; each passes finalURL under
                // "downloadUrl".
                if (Utility.getFileExtension(file).toLowerCase().endsWith("doc") || Utility.getFileExtension(file).toLowerCase().endsWith("docx")) {
                    webViewIntent.putExtra("downloadUrl", finalURL);
                    startActivity(webViewIntent);
                } else if (Utility.getFileExtension(file).toLowerCase().endsWith("xls") || Utility.getFileExtension(file).toLowerCase().endsWith("xlsx")) {
                    webViewIntent.putExtra("downloadUrl", finalURL);
                    startActivity(webViewIntent);
                } else if (Utility.getFileExtension(file).toLowerCase().endsWith("ppt") || Utility.getFileExtension(file).toLowerCase().endsWith("pptx")) {
                    webViewIntent.putExtra("downloadUrl", finalURL);
                    startActivity(webViewIntent);
                } else {
                    try {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri fileUri = null;
                        // From Android M a content Uri from the provider is used; earlier versions
                        // get a plain file Uri.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            fileUri = FileProvider.getUriForFile(PDFManagerApplication.getContext(), PDFManagerApplication.getContext().getString(R.string.file_provider_authority), file);
                        } else {
                            fileUri = Uri.fromFile(file);
                        }
                        String type;
                        // guessContentTypeFromStream needs a stream that supports mark/reset
                        try (InputStream typeStream = new BufferedInputStream(new FileInputStream(file))) {
                            // This returns null when the leading bytes match no known signature,
                            // and the intent is then sent with that null type.
                            type = URLConnection.guessContentTypeFromStream(typeStream);
                        }
                        // setFlags replaces the NEW_TASK flag set above, so the intent carries
                        // NO_HISTORY plus the read-permission grant.
                        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        viewIntent.setDataAndType(fileUri, type);
                        startActivity(viewIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(DownloadActivity.this, "Sorry, couldn't find a viewer for this kind of file", Toast.LENGTH_SHORT).show();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Utility.ToastMassage(getApplicationContext(), "Please download file first !!!");
        }
    }

    /**
     * Equivalent to fileCheckDownloaded.exists(). It does not check size or contents, so any
     * existing file at that path passes.
     */
    private boolean checkFileDownloaded(File fileCheckDownloaded) {
        if (fileCheckDownloaded.exists()) {
            return true;
        } else {
            return false;
        }
    }
}
