/*
 * Reaches the compress result screen by compressing a two-page local PDF, then checks each of its
 * buttons. Open must start the viewer on page 1 of 2. More must wrap a send intent carrying the
 * output's FileProvider URI in a chooser. The WhatsApp button must target the com.whatsapp package
 * once that share activity is registered. The Facebook and Google buttons must toast that their
 * app is missing.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.TestSupport;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadLocalActivityTest {

    @Test
    public void resultOpensInTheViewerAndSharesItsContentUri() throws Exception {
        File input = TestSupport.makePdf(new File(Constants.PARENT_DIR, "local/local.pdf"), "one", "two");
        File output = new File(Constants.MY_DIR, "Compress_local.pdf");
        // Removes output left by an earlier run, so the URI and pages checked belong to this
        // compression.
        output.delete();
        DownloadLocalActivity result = CompressPDFActivityTest.compress(input.getName());
        Application app = RuntimeEnvironment.getApplication();
        // Built with the same provider authority the app shares through, so it must equal the
        // EXTRA_STREAM of both share intents below.
        Uri content = FileProvider.getUriForFile(app, app.getString(R.string.file_provider_authority), output);

        result.findViewById(R.id.open_book).performClick();
        PdfViewActivity viewer = TestSupport.startNext(result, PdfViewActivity.class);
        // The input has two pages, so the viewer opens showing the first of 2.
        assertEquals("1 / 2", ((TextView) viewer.findViewById(R.id.page_no)).getText().toString());

        result.findViewById(R.id.more_iv).performClick();
        Intent chooser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent more = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(content, more.getParcelableExtra(Intent.EXTRA_STREAM));

        // Only WhatsApp is installed.
        shadowOf(app).checkActivities(true);
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.ShareActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(whatsapp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("application/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(whatsapp, filter);

        result.findViewById(R.id.whatsapp_iv).performClick();
        Intent send = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("application/pdf", send.getType());
        assertEquals(content, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // No activity is registered for these apps, so each button only shows a toast.
        result.findViewById(R.id.facebook_iv).performClick();
        assertEquals("Facebook not installed !!!", ShadowToast.getTextOfLatestToast());
        result.findViewById(R.id.google_iv).performClick();
        assertEquals("Google+ not installed !!!", ShadowToast.getTextOfLatestToast());
    }
}
