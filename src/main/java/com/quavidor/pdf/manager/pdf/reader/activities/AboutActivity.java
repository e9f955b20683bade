/*
 * Shows a portrait-only screen with the app name from resources and "Version " followed by the
 * build's version name. The activity is its own click listener, and onClick dispatches on the view
 * id.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavidor.pdf.manager.pdf.reader.BuildConfig;
import com.quavidor.pdf.manager.pdf.reader.R;

/**
 * About screen: the app name and its version.
 */
public class AboutActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView backIV;
    TextView appNameTV, versionTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_about);

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        appNameTV = findViewById(R.id.app_name_tv);
        appNameTV.setText(R.string.app_name);

        versionTV = findViewById(R.id.version_tv);
        versionTV.setText("Version " + BuildConfig.VERSION_NAME);
    }

    @Override
    public void onClick(View v) {
        // Only the back icon is registered, so other ids are never dispatched here.
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
        }
    }
}
