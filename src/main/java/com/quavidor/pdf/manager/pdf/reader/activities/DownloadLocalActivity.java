/*
 * Shows the result of a local compress, merge or rotate operation on the file named by the
 * "filePathNew" extra. It adds that file to the recent-file list as soon as the screen is created,
 * and after 2000 ms asks whether to open it. The open and share buttons require the file to exist.
 * The share buttons send it as a FileProvider content URI aimed at a fixed package, or through a
 * chooser for the more button. Opening hands the plain path to PdfViewActivity.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.customview.GifDrawableImageViewTarget;
import com.quavidor.pdf.manager.pdf.reader.utility.SharedPreferencesUtil;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

import java.io.File;

public class DownloadLocalActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView closeIV;
    LinearLayout mainLL;
    String colorStr;
    TextView titleTV, sizeTV;
    String fromTitle, fromStr;

    /**
     * fileNew is the result file every button acts on; fileOld is set only in the compress case,
     * for the size comparison.
     */
    File fileNew, fileOld;
    ImageView doneIV;

    ImageView facebookIV, whatsappIV, googleIV, moreIV;
    ImageView openBookIV;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_download_local);

        // The try covers all setup. A null "filePathNew" makes the File constructor throw, and an
        // unparseable colour makes Color.parseColor throw; either way the screen is closed instead
        // of crashing.
        try {

            Intent intent = getIntent();
            fromTitle = intent.getStringExtra("title");
            fromStr = intent.getStringExtra("from");
            colorStr = intent.getStringExtra("color");
            fileNew = new File(intent.getStringExtra("filePathNew"));

            // The path is recorded before any existence check is made.
            SharedPreferencesUtil.addRecentFileList(DownloadLocalActivity.this, fileNew.toString().trim());

            doneIV = findViewById(R.id.done_iv);
            Glide.with(this).load(R.drawable.done_gif).into(new GifDrawableImageViewTarget(doneIV, 1));

            closeIV = findViewById(R.id.close_iv);
            closeIV.setOnClickListener(this);

            mainLL = findViewById(R.id.main_ll);
            mainLL.setBackgroundColor(Color.parseColor(colorStr));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(colorStr));
            }
            titleTV = findViewById(R.id.title_tv);
            titleTV.setText(fromTitle);

            sizeTV = findViewById(R.id.file_size_tv);
            // A null fromStr throws here and is caught below. Any value other than "compress" or
            // "merge" is treated as a rotation: an "angle" extra of "90" shows "Rotate file to
            // right with 90°".
            if (fromStr.equalsIgnoreCase("compress")) {
                fileOld = new File(intent.getStringExtra("filePathOld"));
                sizeTV.setText("Reduce " + Utility.getFileSize(fileOld) + " To " + Utility.getFileSize(fileNew));

            } else if (fromStr.equalsIgnoreCase("merge")) {
                sizeTV.setText("Merge files with total " + intent.getStringExtra("totalPages") + " pages");

            } else {
                sizeTV.setText("Rotate file to right with " + intent.getStringExtra("angle") + "°");
            }

            openBookIV = findViewById(R.id.open_book);
            openBookIV.setOnClickListener(this);

            facebookIV = findViewById(R.id.facebook_iv);
            facebookIV.setOnClickListener(this);

            whatsappIV = findViewById(R.id.whatsapp_iv);
            whatsappIV.setOnClickListener(this);

            googleIV = findViewById(R.id.google_iv);
            googleIV.setOnClickListener(this);

            moreIV = findViewById(R.id.more_iv);
            moreIV.setOnClickListener(this);

            // The open prompt appears 2000 ms after creation and is skipped if the activity is
            // finishing by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!(DownloadLocalActivity.this).isFinishing()) {
                        openFileDialog();
                    }
                }
            }, 2000);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onClick(View view) {

        // The share intent is built on every tap, including close and open.
        // FileProvider.getUriForFile throws IllegalArgumentException when fileNew lies outside the
        // paths configured for this authority.
        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(),
                getString(R.string.file_provider_authority), fileNew);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The MIME type is built from whatever Utility.getFileExtension returns for the file.
        intent.setType("application/" + Utility.getFileExtension(fileNew));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_SUBJECT, fromTitle);
        intent.putExtra(Intent.EXTRA_TEXT, contentUri);
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        switch (view.getId()) {

            case R.id.close_iv: {
                finish();
            }
            break;

            case R.id.open_book: {
                openConvertedFile();
            }
            break;

            case R.id.facebook_iv: {
                // Each app button sets a fixed target package. When no installed activity matches,
                // startActivity throws ActivityNotFoundException and a not-installed toast is
                // shown.
                if (checkFileDownloaded(fileNew)) {
                    intent.setPackage("com.facebook.katana");
                    try {
                        startActivity(intent);

                    } catch (ActivityNotFoundException e) {
                        Utility.ToastMassage(getApplicationContext(), "Facebook not installed !!!");
                    }
                } else {
                    Utility.ToastMassage(getApplicationContext(), "File not converted !!!");
                }
            }
            break;

            case R.id.whatsapp_iv: {
                if (checkFileDownloaded(fileNew)) {
                    intent.setPackage("com.whatsapp");
                    try {
                        startActivity(intent);

                    } catch (ActivityNotFoundException e) {
                        Utility.ToastMassage(getApplicationContext(), "WhatsApp not installed !!!");
                    }
                } else {
                    Utility.ToastMassage(getApplicationContext(), "File not converted !!!");
                }
            }
            break;

            case R.id.google_iv: {
                if (checkFileDownloaded(fileNew)) {
                    intent.setPackage("com.google.android.apps.plus");
                    try {
                        startActivity(intent);

                    } catch (ActivityNotFoundException e) {
                        Utility.ToastMassage(getApplicationContext(), "Google+ not installed !!!");
                    }
                } else {
                    Utility.ToastMassage(getApplicationContext(), "File not converted !!!");
                }
            }
            break;

            case R.id.more_iv: {
                if (checkFileDownloaded(fileNew)) {
                    intent.setType("application/*");
                    startActivity(Intent.createChooser(intent, "Share with..."));
                } else {
                    Utility.ToastMassage(getApplicationContext(), "File not converted !!!");
                }
            }
            break;
        }
    }

    /**
     * Yes opens the file through the same existence check as the open button; No only shows a
     * hint.
     */
    private void openFileDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(DownloadLocalActivity.this);
        builder.setMessage(getResources().getString(R.string.open_file_msg));

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                openConvertedFile();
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
    }

    /**
     * Hands the raw path to PdfViewActivity in this app as the intent data, so no content URI or
     * permission grant is involved.
     */
    private void openConvertedFile() {

        if (checkFileDownloaded(fileNew)) {

            // Parsing a plain path gives a Uri with no scheme whose path is that string.
            Uri uri = Uri.parse(fileNew.toString());
            Intent intent = new Intent(getApplicationContext(), PdfViewActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);

        } else {
            Utility.ToastMassage(getApplicationContext(), "File not converted !!!");
        }
    }

    /**
     * Returns true only when the path exists, whatever kind of file it is.
     */
    private boolean checkFileDownloaded(File file) {

        boolean flag = false;
        if (file.exists()) {
            flag = true;
        }
        return flag;
    }
}
