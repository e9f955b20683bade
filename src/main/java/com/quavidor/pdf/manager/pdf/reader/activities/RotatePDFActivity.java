/*
 * Writes a copy of a PDF with every page's /Rotate entry turned clockwise by the angle the user
 * picks. onCreate reads the "filepath" extra, and if that file exists askAngle runs. The dialog's
 * choice sets angle and fileOutput, and only then starts RotateTask. The task reads these fields
 * in the background, writes the copy into Constants.MY_DIR under a free name, and on success hands
 * it to DownloadLocalActivity. Without a usable extra, the plus button leads through the storage
 * permission to FileExploreSingleActivity. The network check only decides whether a banner is
 * loaded.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.appnext.banners.BannerView;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.quavidor.pdf.manager.pdf.reader.PDFManagerApplication;
import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.ads.LoadAds;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

import java.io.File;
import java.io.FileOutputStream;

import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.ADMOB_AD_KEY;
import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.APP_NEXT_AD_KEY;
import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.FACEBOOK_AD_KEY;

/**
 * Turns every page of the PDF passed in the "filepath" extra clockwise by 90, 180 or 270 degrees,
 * as the user picks. Without that extra, the screen only offers the button that opens the file
 * picker.
 */
public class RotatePDFActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * fileInput is set in onCreate and fileOutput in the angle dialog, both before RotateTask
     * starts; the task and its onPostExecute read both of them.
     */
    File fileInput, fileOutput;
    /**
     * One of 90, 180 or 270, set together with fileOutput in askAngle.
     */
    int angle;

    private LoadAds loadAds;
    private String showPlateformAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_self_operation_pdf);

        loadAds = LoadAds.getInstance(RotatePDFActivity.this);
        showPlateformAd = PDFManagerApplication.getShowPlateformAd(this);
        // Connectivity only matters for the banner; the rotation itself is done on the device.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (null != activeNetwork && activeNetwork.isConnected()) {
            loadBanner();
        }

        findViewById(R.id.header_title_ll).setBackgroundColor(getResources().getColor(R.color.colorRotate));
        findViewById(R.id.back_iv).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText("Rotate PDF");
        ((ImageView) findViewById(R.id.imageview)).setImageResource(R.drawable.rotate);
        ((TextView) findViewById(R.id.desc_tv)).setText(getResources().getString(R.string.desc_rotate_pdf));

        TextView plusTv = findViewById(R.id.plus_tv);
        plusTv.setBackgroundColor(getResources().getColor(R.color.colorRotate));
        plusTv.setOnClickListener(this);

        String filePathStr = getIntent().getStringExtra("filepath");
        // A missing or empty extra, or a path that does not exist, asks nothing. Only the plus
        // button is left to use.
        if (filePathStr != null && !filePathStr.equalsIgnoreCase("")) {
            fileInput = new File(filePathStr);
            if (fileInput.exists()) {
                askAngle();
            }
        }
    }

    public void loadBanner() {
        // The platform key is compared ignoring case; a value that matches none of the three loads
        // no banner.
        if (showPlateformAd.equalsIgnoreCase(ADMOB_AD_KEY)) {
            FrameLayout adContainer = findViewById(R.id.adContainer);
            loadAds.loadAdaptiveBanner(RotatePDFActivity.this, adContainer);
        } else if (showPlateformAd.equalsIgnoreCase(FACEBOOK_AD_KEY)) {
            LinearLayout bannerContainer = findViewById(R.id.banner_container);
            loadAds.loadFacebookBannerAd(bannerContainer);
        } else if (showPlateformAd.equalsIgnoreCase(APP_NEXT_AD_KEY)) {
            BannerView appNextBannerAd = findViewById(R.id.app_next_banner);
            loadAds.loadAppNextBannerAd(appNextBannerAd);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.plus_tv:
                // Below Android M the permission is granted at install, so the picker opens at
                // once. Otherwise the user is asked, and the answer arrives in
                // onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(RotatePDFActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                } else {
                    openFileListActivity();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, which comes when the request is interrupted, counts as a denial: a
        // toast is shown and the screen closes.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            Utility.ToastMassage(RotatePDFActivity.this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    private void openFileListActivity() {
        Intent intent = new Intent(RotatePDFActivity.this, FileExploreSingleActivity.class);
        intent.putExtra("extension", "pdf");
        intent.putExtra("from", "rotate");
        intent.putExtra("noMsg", "PDF file not found !!!");
        startActivity(intent);
        // This screen is finished so that it does not stay on the back stack behind the picker.
        finish();
    }

    /**
     * Asks for the clockwise angle, then starts the rotation. Dismissing the dialog leaves the
     * screen as it is.
     */
    private void askAngle() {
        final String[] angles = {"90°", "180°", "270°"};
        new AlertDialog.Builder(this)
                .setTitle("Rotate clockwise by")
                .setItems(angles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row index maps to the angle: 0 gives 90, 1 gives 180, 2 gives 270.
                        angle = (which + 1) * 90;
                        // The output name comes from the input: a.pdf becomes Rotate_a.pdf in
                        // Constants.MY_DIR, or the next free name if that is taken.
                        fileOutput = freeOutputFile(new File(Constants.MY_DIR, "Rotate_" + fileInput.getName()));
                        new RotateTask().execute();
                    }
                })
                .show();
    }

    /**
     * Returns the file itself if it does not exist yet, otherwise the first free name of the form
     * name_1.ext, name_2.ext, ... in the same folder, which is created if needed. EditingActivity
     * names its copies with it too.
     */
    static File freeOutputFile(File file) {
        File folder = file.getParentFile();
        if (!folder.exists()) {
            // The folder is created first so that the output stream can later create the file
            // inside it.
            folder.mkdirs();
        }
        String name = Utility.getFileName(file);
        String extension = "." + Utility.getFileExtension(file);
        // If Rotate_a.pdf and Rotate_a_1.pdf exist, the loop tries Rotate_a_1.pdf, then
        // Rotate_a_2.pdf, and returns the latter. A file that does not exist skips the loop.
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, name + "_" + i + extension);
        }
        return file;
    }

    public class RotateTask extends AsyncTask<Void, Void, String> {
        Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = Utility.loadingDialogShow(RotatePDFActivity.this, getResources().getString(R.string.rotating_file));
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                PdfReader reader = new PdfReader(fileInput.toString());
                // The page's /Rotate entry is turned further by the chosen angle; the content
                // itself is left untouched.
                for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                    // Adding the angle to the existing rotation and wrapping at 360 keeps the
                    // value a multiple of 90 in 0..270. A page at 270 turned by 180 gives 450 %
                    // 360 = 90.
                    reader.getPageN(i).put(PdfName.ROTATE, new PdfNumber((reader.getPageRotation(i) + angle) % 360));
                }
                // The stamper writes the whole document, including the changed page dictionaries,
                // when it is closed. So the reader is closed only after that.
                PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(fileOutput));
                stamper.close();
                reader.close();
                return "done";
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
                // A partly written file must not look like a result.
                fileOutput.delete();
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Utility.loadingDialogDismiss(progressDialog);
            // Both checks must pass before the result screen opens: the task reported "done" and
            // the output file is on disk.
            if (fileOutput.exists() && result.equalsIgnoreCase("done")) {
                Intent intent = new Intent(RotatePDFActivity.this, DownloadLocalActivity.class);
                intent.putExtra("title", "Rotated PDF");
                intent.putExtra("from", "rotate");
                // The color resource is passed as its text form, not as an int.
                intent.putExtra("color", getResources().getString(R.color.colorRotate));
                intent.putExtra("filePathNew", fileOutput.toString());
                intent.putExtra("angle", String.valueOf(angle));
                startActivity(intent);
                finish();
            } else {
                // On failure the screen stays open; the angle dialog is not shown again.
                Utility.ToastMassage(RotatePDFActivity.this, "Fail  !!!");
            }
        }
    }
}
