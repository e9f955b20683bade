/*
 * Runs the merge tool through its picker and arrange screens. It builds three PDFs with labelled
 * pages and staggered modification times, rejects a single pick, selects all and reorders the
 * list. It then checks the merged file's page order and the page count shown on the result screen.
 * Each hand-off between screens is followed with TestSupport.startNext, and the merge itself is
 * awaited because it runs in the background.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.TestSupport;
import com.quavidor.pdf.manager.pdf.reader.adapter.FileListArrangeAdapter;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MergePDFActivityTest {

    @Test
    public void arrangedFilesMergeInTheirOrder() throws Exception {
        File dir = new File(Constants.PARENT_DIR, "merge");
        File a = TestSupport.makePdf(new File(dir, "merge_a.pdf"), "a1", "a2");
        File b = TestSupport.makePdf(new File(dir, "merge_b.pdf"), "b1");
        File c = TestSupport.makePdf(new File(dir, "merge_c.pdf"), "c1", "c2", "c3");
        long now = System.currentTimeMillis();
        // Modification times 1, 2 and 3 seconds ahead place these three first in newest-first
        // order and fix their order among themselves.
        a.setLastModified(now + 1000);
        b.setLastModified(now + 2000);
        c.setLastModified(now + 3000);
        File output = new File(Constants.MY_DIR, "Merged_merge_a.pdf");
        // Removing the old output ensures the page check reads this run's merge.
        output.delete();

        MergePDFActivity tool = Pick.fromTile(R.id.merge_iv, MergePDFActivity.class);
        tool.findViewById(R.id.plus_tv).performClick();
        FileExploreMultiActivity picker = TestSupport.startNext(tool, FileExploreMultiActivity.class);
        ListView list = picker.findViewById(R.id.list_view);
        Pick.rowView(list, "merge_b.pdf").findViewById(R.id.checkbox).performClick();
        picker.findViewById(R.id.ok_ft).performClick();
        // A single checked file is refused with a toast, and the picker stays open.
        assertEquals("Select two files !!!", ShadowToast.getTextOfLatestToast());

        // The header checkbox selects every file the picker found, which can include other PDFs
        // under storage; the arrange step removes those.
        picker.findViewById(R.id.checkboxMain).performClick();
        picker.findViewById(R.id.ok_ft).performClick();
        // The header checkbox of a picker that found no file and closes.
        FileExploreMultiActivity empty = Robolectric.buildActivity(FileExploreMultiActivity.class,
                new Intent().putExtra("extension", "none")).setup().get();
        // Nothing is asserted for this click; it only runs the header checkbox against an empty
        // list.
        empty.findViewById(R.id.checkboxMain).performClick();
        PDFFilesListArrangeActivity arrange = TestSupport.startNext(picker, PDFFilesListArrangeActivity.class);
        // Newest first: c, b, a. Swipe away every other listed file, then drag a to the top.
        FileListArrangeAdapter adapter = (FileListArrangeAdapter)
                ((RecyclerView) arrange.findViewById(R.id.recyclerview)).getAdapter();
        // Walking from the end keeps the indices still to visit valid as swiped rows drop out.
        for (int i = arrange.listFileName.size() - 1; i >= 0; i--) {
            if (!arrange.listFileName.get(i).getFileName().startsWith("merge_")) {
                adapter.onViewSwiped(i);
            }
        }
        // With only c, b, a left, moving index 2 to 0 gives a, c, b, which is the page order
        // asserted below.
        adapter.onViewMoved(2, 0);
        arrange.findViewById(R.id.ok_ft).performClick();
        final MergePDFActivity merging = TestSupport.startNext(arrange, MergePDFActivity.class);
        // The merge finishes in the background and then starts the result screen, so the wait
        // holds the page check until the file is written.
        TestSupport.waitFor(() -> shadowOf(merging).peekNextStartedActivity() != null);
        DownloadLocalActivity result = TestSupport.startNext(merging, DownloadLocalActivity.class);

        Pick.assertPages(output, "a1", "a2", "c1", "c2", "c3", "b1");
        // The count is 2 + 3 + 1 = 6 pages.
        assertEquals("Merge files with total 6 pages",
                ((TextView) result.findViewById(R.id.file_size_tv)).getText().toString());
    }
}
