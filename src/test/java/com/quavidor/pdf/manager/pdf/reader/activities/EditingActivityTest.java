/*
 * Drives the edit tool end to end under Robolectric. It builds a two-page PDF, picks it through
 * the edit tile and the file picker, moves to page two, types text, taps the page to place it and
 * saves. It then checks that the saved copy carries the text on page two only, that the copy
 * became the most recent file, and that the viewer it starts opens on page one. Rendering and
 * saving finish in the background, so each read that follows them first waits with
 * TestSupport.waitFor.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.TestSupport;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.quavidor.pdf.manager.pdf.reader.utility.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditingActivityTest {

    @Test
    public void textPlacedOnPageTwoIsSavedToEditCopyListedAndOpened() throws Exception {
        File input = TestSupport.makePdf(new File(Constants.PARENT_DIR, "edit/edit.pdf"), "alpha", "beta");
        File output = new File(Constants.MY_DIR, "Edit_edit.pdf");
        // Removing a copy left by an earlier run means the page-text checks below can only see
        // what this run writes.
        output.delete();

        EditPDFActivity tool = Pick.fromTile(R.id.edit_iv, EditPDFActivity.class);
        final EditingActivity editor = Pick.viaPicker(tool, input.getName(), EditingActivity.class);

        // The container's first child is the view the current page is drawn into.
        final ImageView page = (ImageView) ((FrameLayout) editor.findViewById(R.id.pdfContainer)).getChildAt(0);
        TestSupport.waitFor(() -> page.getDrawable() != null);
        // Keeping page one's drawable lets the wait below detect the page-two render by identity,
        // since the drawable is never null again once set.
        final Drawable pageOne = page.getDrawable();
        ((SeekBar) editor.findViewById(R.id.seekbar)).setProgress(1);
        assertEquals("2 / 2", ((TextView) editor.findViewById(R.id.page_no)).getText().toString());
        TestSupport.waitFor(() -> page.getDrawable() != pageOne);
        ((EditText) editor.findViewById(R.id.edit_text)).setText("Stamped here");
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at a quarter of the width and half the height is the placement tap;
        // down time and event time are both now.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                page.getWidth() / 4f, page.getHeight() / 2f, 0));
        editor.findViewById(R.id.save_tv).performClick();

        // Saving ends by starting the viewer, so a pending intent marks the file as written before
        // it is read.
        TestSupport.waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        assertTrue(TestSupport.pageText(output, 2).contains("Stamped here"));
        assertFalse(TestSupport.pageText(output, 1).contains("Stamped here"));
        assertEquals(output.toString(), SharedPreferencesUtil.getRecentFile(editor));
        Intent view = shadowOf(editor).peekNextStartedActivity();
        assertEquals(output.toString(), view.getData().toString());
        PdfViewActivity viewer = TestSupport.startNext(editor, PdfViewActivity.class);
        // The viewer starts on the first page even though the edit was made on page two.
        assertEquals("1 / 2", ((TextView) viewer.findViewById(R.id.page_no)).getText().toString());
    }
}
