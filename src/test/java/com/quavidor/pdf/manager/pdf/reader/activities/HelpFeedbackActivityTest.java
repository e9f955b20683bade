/*
 * Checks the feedback screen's send button. It refuses to send while the subject or the message is
 * empty, flagging only the first empty field. Once both are filled it starts a chooser around a
 * mailto SENDTO intent and finishes itself. One test walks these three states in order, with a
 * click on the same button for each.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.quavidor.pdf.manager.pdf.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpFeedbackActivityTest {

    @Test
    public void sendNeedsSubjectAndMessageThenMailsThem() {
        Activity feedback = Robolectric.buildActivity(HelpFeedbackActivity.class).setup().get();
        EditText subject = feedback.findViewById(R.id.subject_et);
        EditText body = feedback.findViewById(R.id.body_et);

        // With both fields empty only the subject gets an error, so the message is checked only
        // after the subject passes.
        feedback.findViewById(R.id.send_tv).performClick();
        assertEquals("Input subject", subject.getError().toString());
        assertNull(body.getError());
        // getNextStartedActivity consumes the intent, so each null check covers only the click
        // just made.
        assertNull(shadowOf(feedback).getNextStartedActivity());

        subject.setText("Crash");
        feedback.findViewById(R.id.send_tv).performClick();
        assertEquals("Input message", body.getError().toString());
        assertNull(shadowOf(feedback).getNextStartedActivity());

        body.setText("It closed when I tapped merge.");
        feedback.findViewById(R.id.send_tv).performClick();
        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual mail intent in EXTRA_INTENT, which is where the subject
        // and text are read from.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The mail subject is a fixed prefix, a space and then the typed subject.
        assertEquals("Feedback from PDFManage Crash", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It closed when I tapped merge.", mail.getStringExtra(Intent.EXTRA_TEXT));
        // After a successful send the screen closes itself.
        assertTrue(feedback.isFinishing());
    }
}
