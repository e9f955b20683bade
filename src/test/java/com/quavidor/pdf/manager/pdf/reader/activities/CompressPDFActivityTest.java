package com.quavidor.pdf.manager.pdf.reader.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.TestSupport;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CompressPDFActivityTest {

    /** Compresses the named PDF from the main menu's tile and the picker; returns the result screen. */
    static DownloadLocalActivity compress(String name) throws Exception {
        CompressPDFActivity tool = Pick.fromTile(R.id.compress_iv, CompressPDFActivity.class);
        final CompressPDFActivity running = Pick.viaPicker(tool, name, CompressPDFActivity.class);
        TestSupport.waitFor(() -> shadowOf(running).peekNextStartedActivity() != null);
        return TestSupport.startNext(running, DownloadLocalActivity.class);
    }

    @Test
    public void compressKeepsPagesAndTextShowsSizesAndPicksAFreeNameNextTime() throws Exception {
        String[] pages = {"alpha", "beta", "gamma"};
        File input = TestSupport.makePdf(new File(Constants.PARENT_DIR, "compress/compress.pdf"), pages);
        File output = new File(Constants.MY_DIR, "Compress_compress.pdf");
        File second = new File(Constants.MY_DIR, "Compress_compress_1.pdf");
        output.delete();
        second.delete();

        DownloadLocalActivity result = compress(input.getName());
        Pick.assertPages(output, pages);
        assertEquals("Reduce " + Utility.getFileSize(input) + " To " + Utility.getFileSize(output),
                ((TextView) result.findViewById(R.id.file_size_tv)).getText().toString());

        compress(input.getName());
        assertEquals("beta", TestSupport.pageText(second, 2).trim());
    }
}
