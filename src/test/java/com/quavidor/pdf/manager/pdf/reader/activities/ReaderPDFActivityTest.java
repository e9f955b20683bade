/*
 * Checks the PDF reader screen from the main-menu tile: the list order by modification time, the
 * page thumbnail, the viewer's page counter and slider, and how it handles a file that is not a
 * PDF. Three files go under PARENT_DIR/reader: a two-page PDF, a three-page PDF whose last page is
 * landscape, and a text file with a .pdf name. The test reaches the screens through Pick and
 * checks the rendered bitmaps by their proportions.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.TestSupport;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ReaderPDFActivityTest {

    @Test
    public void readerListsNewestFirstWithThumbnailsAndTheViewerFollowsTheSlider() throws Exception {
        File dir = new File(Constants.PARENT_DIR, "reader");
        File older = TestSupport.makePdf(new File(dir, "reader_older.pdf"), "one", "two");
        // Two A4 portrait pages followed by a landscape 842 by 595 page, so the viewer's image
        // must change shape when the slider moves to page 3.
        File newer = Pick.pdf(new File(dir, "reader_newer.pdf"), PageSize.A4, PageSize.A4, new Rectangle(842, 595));
        File broken = new File(dir, "reader_broken.pdf");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a pdf".getBytes("US-ASCII"));
        }
        // Modification times are pushed one and two hours ahead, so the newer file gets the later
        // time. The list order then depends on these times, not on when the files were written.
        long hour = 3_600_000L;
        older.setLastModified(System.currentTimeMillis() + hour);
        newer.setLastModified(System.currentTimeMillis() + 2 * hour);
        try {
            ReaderPDFActivity reader = Pick.fromTile(R.id.reader_iv, ReaderPDFActivity.class);
            ListView list = reader.findViewById(R.id.list_view);
            // A lower row index means the file is listed higher, so the newer file must come
            // first.
            assertTrue(Pick.row(list, "reader_newer.pdf") < Pick.row(list, "reader_older.pdf"));

            // The icon becomes the first page drawn in A4 proportions.
            View row = Pick.rowView(list, "reader_older.pdf");
            final ImageView icon = row.findViewById(R.id.file_icon);
            TestSupport.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
            Bitmap thumb = ((BitmapDrawable) icon.getDrawable()).getBitmap();
            // The thumbnail's height over width must be within 0.05 of 842/595.
            assertEquals(842f / 595f, (float) thumb.getHeight() / thumb.getWidth(), 0.05f);

            Pick.rowView(list, "reader_newer.pdf").findViewById(R.id.row_file_rl).performClick();
            PdfViewActivity viewer = TestSupport.startNext(reader, PdfViewActivity.class);
            TextView pageNo = viewer.findViewById(R.id.page_no);
            // The counter starts on page 1 of the three pages.
            assertEquals("1 / 3", pageNo.getText().toString());
            assertEquals("reader_newer.pdf", viewer.getSupportActionBar().getTitle().toString());
            final ImageView page = (ImageView) ((FrameLayout) viewer.findViewById(R.id.pdfContainer)).getChildAt(0);
            TestSupport.waitFor(() -> page.getDrawable() != null);
            // Page 1 is A4 portrait, so the shown bitmap must be taller than it is wide.
            assertTrue(shown(page).getHeight() > shown(page).getWidth());

            ((SeekBar) viewer.findViewById(R.id.seekbar)).setProgress(2);
            // The slider is zero-based, so progress 2 shows page 3. The counter updates at once,
            // but the landscape image is awaited, not assumed.
            assertEquals("3 / 3", pageNo.getText().toString());
            TestSupport.waitFor(() -> shown(page).getWidth() > shown(page).getHeight());

            Pick.rowView(list, "reader_broken.pdf").findViewById(R.id.row_file_rl).performClick();
            PdfViewActivity failed = TestSupport.startNext(reader, PdfViewActivity.class);
            // A file that fails to open produces this toast and closes the viewer.
            assertEquals("Cannot open this PDF file !!!", ShadowToast.getTextOfLatestToast());
            assertTrue(failed.isFinishing());
        } finally {
            // Only the broken file is removed. The two real PDFs stay in the folder after the
            // test.
            broken.delete();
        }
    }

    /**
     * The page view is expected to hold a BitmapDrawable once it has loaded.
     */
    private static Bitmap shown(ImageView page) {
        return ((BitmapDrawable) page.getDrawable()).getBitmap();
    }
}
