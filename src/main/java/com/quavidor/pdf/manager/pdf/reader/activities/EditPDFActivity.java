/*
 * Shows the "Edit PDF" entry screen on the same layout the eSign screen uses, with its own header
 * color, image and description. A banner is loaded only when online at creation. The plus button
 * checks storage permission (asking at runtime on API 23+), then opens FileExploreSingleActivity
 * filtered to PDFs and tagged "edit". This screen finishes as the picker starts.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.quavidor.pdf.manager.pdf.reader.PDFManagerApplication;
import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.ads.LoadAds;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

public class EditPDFActivity extends AppCompatActivity implements View.OnClickListener {


    ImageView backIV, selectFileIV, imageView;
    TextView titleTV, descTV;
    LinearLayout titleLinearLayout;

    private LoadAds loadAds;
    private String showPlateformAd;

    String filePathStr;

    String baseUrlStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_self_operation_pdf);

        loadAds = LoadAds.getInstance(this);
        showPlateformAd = PDFManagerApplication.getShowPlateformAd(this);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // The banner is loaded only when a network is active during onCreate.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            loadBanner();
        }

        titleLinearLayout = findViewById(R.id.header_title_ll);
        titleLinearLayout.setBackgroundColor(getResources().getColor(R.color.colorEdit));

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        titleTV = findViewById(R.id.title);
        titleTV.setText("Edit PDF");
        imageView = findViewById(R.id.imageview);
        imageView.setImageResource(R.drawable.pdf);
        descTV = findViewById(R.id.desc_tv);
        descTV.setText(getResources().getString(R.string.desc_edit_pdf));
        TextView plusTV = findViewById(R.id.plus_tv);
        plusTV.setBackgroundColor(getResources().getColor(R.color.colorEdit));
        plusTV.setOnClickListener(this);



    }

    /**
     * Chooses an ad network by a case-insensitive key match. An unknown key leaves every ad
     * container empty.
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
                // Before API 23, the manifest grant is enough, so the picker opens without asking.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openFileListActivity();
                    } else {
                        // Permission request code 3. The answer is handled in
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
        // Only the first grant result is checked. A denial or an empty array shows a toast and
        // closes this screen.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            Utility.ToastMassage(EditPDFActivity.this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    /**
     * Requires a network before opening the picker. Otherwise it shows a toast and stays on this
     * screen.
     */
    private void openFileListActivity() {
        if (Utility.isNetworkConnected(getApplicationContext())) {
            Intent intent = new Intent(EditPDFActivity.this, FileExploreSingleActivity.class);
            intent.putExtra("extension", "pdf");
            // The "from" tag tells the picker which feature started it, here "edit". The extension
            // extra limits the list to PDFs.
            intent.putExtra("from", "edit");
            intent.putExtra("noMsg", "PDF file not found !!!");
            startActivity(intent);
            // Finishing here keeps this screen off the back stack once the picker opens.
            finish();
        } else {
            Utility.ToastMassage(EditPDFActivity.this, getString(R.string.no_internet));
        }
    }
}
