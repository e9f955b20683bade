/*
 * Shows the privacy policy text on a portrait-only screen; the back icon closes it.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavidor.pdf.manager.pdf.reader.R;

/**
 * Shows the privacy policy text, opened from the link on the start-up screen.
 */
public class PrivacyPolicyActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView backIV;
    TextView privacyPolicyTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_privacy_policy);

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        privacyPolicyTV = findViewById(R.id.privacy_policy_tv);
        // The text comes from the privacy_policy string resource, so changing the policy means
        // editing that resource, not this class.
        privacyPolicyTV.setText(R.string.privacy_policy);
    }

    @Override
    public void onClick(View v) {
        // Only the back icon is registered with this listener, so any other id falls through and
        // does nothing.
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
        }
    }
}
