/*
 * Lets the user send feedback by email. onCreate locks the screen to portrait, inflates the form
 * and sends taps on the back icon and the send label to onClick. On send, onClick checks the
 * subject and then the body, builds a mailto intent carrying both, opens a chooser and closes the
 * screen. When no app can take the intent, it shows a toast and the screen stays open.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

public class HelpFeedbackActivity extends AppCompatActivity implements View.OnClickListener {

    EditText subjectET, bodyET;
    ImageView backIV;
    TextView sendTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_feedback);

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        subjectET = findViewById(R.id.subject_et);
        bodyET = findViewById(R.id.body_et);

        sendTV = findViewById(R.id.send_tv);
        sendTV.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two views registered in onCreate reach this switch; any other id falls through
        // without effect.
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.send_tv:
                String subject = subjectET.getText().toString();
                String body = bodyET.getText().toString();
                // The subject is checked before the body, so when both are empty only the subject
                // shows an error. A value of only spaces is not empty and passes.
                if (subject.equalsIgnoreCase("")) {
                    subjectET.setError("Input subject");
                    subjectET.requestFocus();
                } else if (body.equalsIgnoreCase("")) {
                    bodyET.setError("Input message");
                    bodyET.requestFocus();
                } else {
                    // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail
                    // links. Uri.encode escapes the address before it goes into the URI.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode("feedback@app.example")));
                    // The typed subject is appended after a fixed prefix, so "Bug" becomes
                    // "Feedback from PDFManage Bug".
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback from PDFManage " + subject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                    try {
                        startActivity(Intent.createChooser(emailIntent, "Send email via..."));
                        // finish runs only after startActivity returns without throwing, so a
                        // failed launch keeps the typed text on screen.
                        finish();
                    } catch (ActivityNotFoundException ex) {
                        Utility.ToastMassage(getApplicationContext(), "There are no email clients installed !!!");
                    }
                }
                break;
        }
    }
}
