/*
 * Merges several local PDF files, in the order given, into one new file and then opens
 * DownloadLocalActivity on the result. The file list arrives as a single "filepaths" extra joined
 * with "&&&". onCreate picks an output name that does not overwrite an existing file and then
 * starts MergeTask. MergeTask shows a progress dialog, copies every page of every source in a
 * background thread and adds up the pages into totalPage. Without the extra, the screen only
 * offers a button that goes through a storage permission check to a multi-file picker.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.app.Dialog;
import android.content.Context;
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
import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.quavidor.pdf.manager.pdf.reader.PDFManagerApplication;
import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.ads.LoadAds;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

import java.io.File;
import java.io.FileOutputStream;

public class MergePDFActivity extends AppCompatActivity implements View.OnClickListener {

    private LoadAds loadAds;
    /**
     * Set once in onCreate before MergeTask starts; the background copy writes to it and
     * onPostExecute checks it and passes its path on.
     */
    File fileOutput;
    String[] sourcePaths;
    String filePathStr;
    String downloadLocationParent;
    /**
     * Summed over all sources during the merge and sent to the result screen as text.
     */
    int totalPage = 0;
    Dialog myProgressDialog;

    ImageView backIV, imageView, selectFileIV;
    LinearLayout titleLinearLayout;
    TextView titleTV, descTV;
    private String showPlateformAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_self_operation_pdf);
        loadAds = LoadAds.getInstance(this);
        showPlateformAd = PDFManagerApplication.getShowPlateformAd(this);

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (isConnected)
            loadBanner();

        titleLinearLayout = findViewById(R.id.header_title_ll);
        titleLinearLayout.setBackgroundColor(getResources().getColor(R.color.colorMerge));
        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        titleTV = findViewById(R.id.title);
        titleTV.setText("Merge PDFs");
        imageView = findViewById(R.id.imageview);
        imageView.setImageResource(R.drawable.merge);

        descTV = findViewById(R.id.desc_tv);
        String desc = getResources().getString(R.string.desc_merge_pdf);
        descTV.setText(desc);

        TextView plusTV = findViewById(R.id.plus_tv);
        plusTV.setBackgroundColor(getResources().getColor(R.color.colorMerge));
        plusTV.setText("Select PDFs");
        plusTV.setOnClickListener(this);

        filePathStr = getIntent().getStringExtra("filepaths");
        if (filePathStr == null)
            filePathStr = "";
        if (!filePathStr.equalsIgnoreCase("")) {
            // A list with no "&&&" yields a one-element array, so a single path is still merged on
            // its own.
            sourcePaths = filePathStr.split("&&&");

            downloadLocationParent = Constants.MY_DIR;
            // The output folder is created up front so that the FileOutputStream in the background
            // task has a parent directory.
            if (!new File(downloadLocationParent).exists())
                new File(downloadLocationParent).mkdirs();

            // The output name comes from the first source only; with sources a.pdf and b.pdf it is
            // MY_DIR/Merged_a.pdf.
            fileOutput = new File(downloadLocationParent + "/" + "Merged_" + new File(sourcePaths[0]).getName());

            String path = fileOutput.getParent() + "/";
            String fname = Utility.getFileName(fileOutput);
            String extension = "." + Utility.getFileExtension(fileOutput);

            // Append a counter until the output name is unused
            int count = 1;
            // Example: if Merged_a.pdf exists, the name becomes Merged_a_1.pdf; if that exists
            // too, Merged_a_2.pdf, and so on, using the parent, base name and extension captured
            // above.
            while (fileOutput.exists()) {
                fileOutput = new File(path + fname + "_" + count + extension);
                count++;
            }

            new MergeTask().execute();
        }

    }

    public void loadBanner() {
        if (showPlateformAd.equalsIgnoreCase(Constants.ADMOB_AD_KEY)) {
            FrameLayout frameLayout = findViewById(R.id.adContainer);
            loadAds.loadAdaptiveBanner(this, frameLayout);
        } else if (showPlateformAd.equalsIgnoreCase(Constants.FACEBOOK_AD_KEY)) {
            LinearLayout linearLayout = findViewById(R.id.banner_container);
            loadAds.loadFacebookBannerAd(linearLayout);
        } else if (showPlateformAd.equalsIgnoreCase(Constants.APP_NEXT_AD_KEY)) {
            BannerView appnextBanner = findViewById(R.id.app_next_banner);
            loadAds.loadAppNextBannerAd(appnextBanner);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.plus_tv:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23 and later a missing storage permission triggers a request, and the
                    // picker opens from onRequestPermissionsResult once it is granted.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openFileListActivity();
                    } else {
                        ActivityCompat.requestPermissions(MergePDFActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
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
        // Any denial, or an empty result array, shows the storage toast and closes the screen.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            Utility.ToastMassage(MergePDFActivity.this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    private void openFileListActivity() {
        if (Utility.isNetworkConnected(getApplicationContext())) {
            Intent intent = new Intent(MergePDFActivity.this, FileExploreMultiActivity.class);
            // The picker receives the extension to list and the message text it is given for when
            // nothing matches.
            intent.putExtra("extension", "pdf");
            intent.putExtra("noMsg", "PDF file not found !!!");
            startActivity(intent);
            // Finishing here means the picker's own flow, not Back, brings the user to a merge
            // screen again.
            finish();
        } else {
            Utility.ToastMassage(MergePDFActivity.this, getString(R.string.no_internet));
        }
    }

    public class MergeTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is kept in a field so onPostExecute can dismiss it on both success and
            // failure.
            myProgressDialog = Utility.loadingDialogShow(MergePDFActivity.this, getResources().getString(R.string.merging_file));
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                PdfReader reader = null;
                Document document = new Document();
                // PdfCopy must be attached to the Document before document.open(), and it writes
                // straight into fileOutput as pages are added.
                PdfCopy pdfcpy = new PdfCopy(document, new FileOutputStream(fileOutput));

                document.open();
                PdfImportedPage page;
                for (String src : sourcePaths) {
                    // Each source gets its own PdfReader, and its pages are appended after those
                    // of the previous source, so the output keeps the order of sourcePaths.
                    reader = new PdfReader(src);
                    int countPage = reader.getNumberOfPages();
                    totalPage = totalPage + countPage;
                    // iText page numbers start at 1, so the loop runs from 1 up to and including
                    // the page count.
                    for (int i = 1; i <= countPage; i++) {
                        page = pdfcpy.getImportedPage(reader, i);
                        pdfcpy.addPage(page);
                    }
                }
                document.close();
                if (reader != null) {
                    reader.close();
                }
                // "done" only marks success; onPostExecute checks just for the empty string, which
                // any exception in the merge produces.
                return "done";
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            Utility.loadingDialogDismiss(myProgressDialog);
            if (res.equalsIgnoreCase("")) {
                Utility.ToastMassage(MergePDFActivity.this, "Fail  !!!");
            } else {
                // The result screen opens only when the merge reported success and the output file
                // is actually on disk.
                if (fileOutput.exists()) {
                    String color = getResources().getString(R.color.colorMerge);
                    Intent intent = new Intent(MergePDFActivity.this, DownloadLocalActivity.class);
                    intent.putExtra("title", "Merge PDFs");
                    intent.putExtra("from", "merge");
                    intent.putExtra("color", color);
                    intent.putExtra("filePathNew", fileOutput.toString());
                    intent.putExtra("totalPages", String.valueOf(totalPage));
                    startActivity(intent);

                } else {
                    Utility.ToastMassage(MergePDFActivity.this, "Fail  !!!");
                }
            }
        }
    }
}
