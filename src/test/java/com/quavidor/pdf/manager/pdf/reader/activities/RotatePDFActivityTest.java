/*
 * Rotates a two-page PDF from the rotate tile and checks that each page's stored rotation grows by
 * the picked angle, counted modulo 360, while the page text stays. The dialog's third item is
 * picked, which the result screen reports as 270 degrees: page 1 goes from 0 to 270 and page 2
 * from 90 to 0.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfReader;
import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.TestSupport;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RotatePDFActivityTest {

    @Test
    public void everyPageTurnsFurtherByThePickedAngle() throws Exception {
        // Page 1 upright, page 2 already turned by 90 degrees.
        File input = Pick.pdf(new File(Constants.PARENT_DIR, "rotate/rotate.pdf"), PageSize.A4, PageSize.A4.rotate());
        // The output is named "Rotate_" plus the input's name. It is deleted first so that a file
        // left from an earlier run cannot satisfy the checks.
        File output = new File(Constants.MY_DIR, "Rotate_rotate.pdf");
        output.delete();

        RotatePDFActivity tool = Pick.fromTile(R.id.rotate_iv, RotatePDFActivity.class);
        final RotatePDFActivity running = Pick.viaPicker(tool, input.getName(), RotatePDFActivity.class);
        // Item indexes are zero-based, so 2 is the third choice, which is 270 degrees.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The result screen is only started after the rotated file is written, so the test waits
        // for that start.
        TestSupport.waitFor(() -> shadowOf(running).peekNextStartedActivity() != null);
        DownloadLocalActivity result = TestSupport.startNext(running, DownloadLocalActivity.class);

        PdfReader before = new PdfReader(input.getAbsolutePath());
        PdfReader after = new PdfReader(output.getAbsolutePath());
        assertEquals(90, before.getPageRotation(2));
        assertEquals(270, after.getPageRotation(1));
        assertEquals(0, after.getPageRotation(2));
        before.close();
        after.close();
        // Rotation must leave the content of page 2 intact.
        assertEquals("page 2", TestSupport.pageText(output, 2).trim());
        assertEquals("Rotate file to right with 270°",
                ((TextView) result.findViewById(R.id.file_size_tv)).getText().toString());
    }
}
