/*
 * Gates first use on accepting the privacy policy. A true Constants.TERMS flag in the "pdfmanager"
 * preferences sends the user straight to MainMenuActivity. Otherwise Get Started works only with
 * the checkbox ticked, and it stores the flag before moving on, so later launches skip this
 * screen.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

public class StartUpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Accepted on an earlier launch: straight to the main menu, as Get Started does.
        if (getSharedPreferences("pdfmanager", MODE_PRIVATE).getBoolean(Constants.TERMS, false)) {
            startActivity(new Intent(StartUpActivity.this, MainMenuActivity.class));
            finish();
            // The return skips the layout and listeners, since this activity is already finishing.
            return;
        }
        setContentView(R.layout.activity_start_up);
        final CheckBox checkBox = findViewById(R.id.checkbox_Accept);
        // Button tint lists need API 21, so older devices keep the default checkbox color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            checkBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        }
        LinearLayout getStartedLinearLayout = findViewById(R.id.btnGetStarted);
        getStartedLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    SharedPreferences preferences = getSharedPreferences("pdfmanager", MODE_PRIVATE);
                    // apply() writes the flag asynchronously. The in-memory preferences already
                    // hold it for the next read.
                    preferences.edit().putBoolean(Constants.TERMS, true).apply();
                    startActivity(new Intent(StartUpActivity.this, MainMenuActivity.class));
                    finish();
                } else {
                    // Without the tick nothing is stored and the user stays on this screen.
                    Utility.ToastMassage(getApplicationContext(), "Accept first privacy policy !!!");
                }
            }
        });
        SpannableString spannableString = new SpannableString(getResources().getString(R.string.privacy_detail_view));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent in = new Intent(StartUpActivity.this, PrivacyPolicyActivity.class);
                startActivity(in);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Styles only the linked span, giving it a fixed text size and the blue color, on
                // top of the default link drawing.
                ds.setTextSize(getResources().getDimension(R.dimen._12sdp));
                ds.setColor(getResources().getColor(R.color.blue));
            }
        };
        // Links characters 30 up to 44, exclusive, of the privacy string. The offsets must match
        // the link wording in that resource, and an end past the string's length makes setSpan
        // throw IndexOutOfBoundsException.
        spannableString.setSpan(clickableSpan, 30, 44, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView privacyTV = findViewById(R.id.privacy_tv);
        privacyTV.setText(spannableString);
        // Without LinkMovementMethod, taps on the ClickableSpan would not reach its onClick.
        privacyTV.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the colored flash when the link is tapped.
        privacyTV.setHighlightColor(Color.TRANSPARENT);
    }
}
