/*
 * Drives the launcher activity through Robolectric to check the privacy-consent gate and the
 * policy link. The first test clicks Get Started once without and once with the checkbox ticked.
 * It then checks the toast, the TERMS flag stored in the "pdfmanager" preferences and the hop to
 * the main menu, and relaunches to see the gate skipped. The second test clicks the single
 * clickable span in the privacy text and reads the screen it opens.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.TestSupport;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {

    @Test
    public void getStartedNeedsThePrivacyBoxThenOpensTheMainMenu() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The intent comes from the manifest's launcher entry, so the next assert proves
        // StartUpActivity is what the app opens first.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartUpActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(StartUpActivity.class, launch).setup().get();

        activity.findViewById(R.id.btnGetStarted).performClick();
        assertEquals("Accept first privacy policy !!!", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity removes the intent it returns, so nothing may be queued yet; a
        // stray start here would otherwise surface at the main-menu check below.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        ((CheckBox) activity.findViewById(R.id.checkbox_Accept)).setChecked(true);
        activity.findViewById(R.id.btnGetStarted).performClick();
        // Lets any work posted to the main looper run before the stored flag and the started
        // activity are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("pdfmanager", Context.MODE_PRIVATE).getBoolean(Constants.TERMS, false));
        assertEquals(MainMenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // accepted once: the next launch goes straight to the main menu
        Activity again = Robolectric.buildActivity(StartUpActivity.class, launch).setup().get();
        // Preferences persist within the test, so the second launch sees TERMS already true; a
        // null checkbox means the consent layout was never shown.
        assertNull(again.findViewById(R.id.checkbox_Accept));
        assertEquals(MainMenuActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void thePrivacyPolicyLinkOpensThePolicy() {
        Activity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        TextView privacy = activity.findViewById(R.id.privacy_tv);
        Spanned text = (Spanned) privacy.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly one link is expected, and it must cover only the words "Privacy Policy", not the
        // whole sentence.
        assertEquals(1, links.length);
        assertEquals("Privacy Policy", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());

        links[0].onClick(privacy);
        // The click must have queued PrivacyPolicyActivity, whose text view should hold the whole
        // privacy_policy string resource.
        Activity policy = TestSupport.startNext(activity, PrivacyPolicyActivity.class);
        assertEquals(activity.getString(R.string.privacy_policy),
                ((TextView) policy.findViewById(R.id.privacy_policy_tv)).getText().toString());
    }
}
