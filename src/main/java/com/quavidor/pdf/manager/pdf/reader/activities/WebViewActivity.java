package com.quavidor.pdf.manager.pdf.reader.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavidor.pdf.manager.pdf.reader.R;

/**
 * Shows the online view of a converted Word, Excel or PowerPoint file: the address in the
 * "downloadUrl" extra is loaded in a WebView, and links open inside it.
 */
public class WebViewActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView backIV;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_web_view);

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        String downloadUrl = getIntent().getStringExtra("downloadUrl");
        if (downloadUrl != null) {
            webView.loadUrl(downloadUrl);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
        }
    }
}
