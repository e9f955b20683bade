/*
 * Exercises the shared helpers the local tools rest on, each test building its own files under
 * Constants.PARENT_DIR. RotatePDFActivity.freeOutputFile chooses an unused output name. Utility's
 * scans walk a folder tree matching extensions without regard to case and skipping dot folders,
 * and its size helpers format byte counts in steps of 1024. SharedPreferencesUtil keeps the recent
 * files as one comma-joined string that can be refreshed against the disk.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quavidor.pdf.manager.pdf.reader.model.FileModel;
import com.quavidor.pdf.manager.pdf.reader.model.MultiFilesModel;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.quavidor.pdf.manager.pdf.reader.utility.SharedPreferencesUtil;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The rules the local tools rest on: output names, the file scans and sizes, the recent files. */
@RunWith(RobolectricTestRunner.class)
public class LocalFileRulesTest {

    /**
     * Writes the given number of zero bytes, creating parent folders first; only the length
     * matters to the size checks.
     */
    private static File write(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    @Test
    public void outputNamesCountUpPastTakenOnesInAFolderMadeOnDemand() throws Exception {
        // The nanoTime suffix makes the folder new on every run, so the first call must create it.
        File folder = new File(Constants.PARENT_DIR, "rules_names_" + System.nanoTime());
        File wanted = new File(folder, "Rotate_a.b.pdf");
        // A free name comes back unchanged, and the call leaves the parent folder in place.
        assertEquals(wanted, RotatePDFActivity.freeOutputFile(wanted));
        assertTrue(folder.isDirectory());
        write(wanted, 1);
        write(new File(folder, "Rotate_a.b_1.pdf"), 1);
        // With the base name and the _1 name both taken, the counter reaches _2. The suffix goes
        // before ".pdf", and the inner dot of "a.b" stays part of the base.
        assertEquals(new File(folder, "Rotate_a.b_2.pdf"), RotatePDFActivity.freeOutputFile(wanted));
    }

    @Test
    public void scansMatchExtensionsInAnyCaseSkipHiddenFoldersAndSizeInSteps() throws Exception {
        File root = new File(Constants.PARENT_DIR, "rules_scan");
        File upper = write(new File(root, "b/Upper.PDF"), 2048);
        File lower = write(new File(root, "a/lower.pdf"), 10);
        write(new File(root, ".hidden/secret.pdf"), 10);
        write(new File(root, "a/notes.txt"), 10);
        File doc = write(new File(root, "c/old.doc"), 10);
        File docx = write(new File(root, "c/new.docx"), 10);

        ArrayList<FileModel> pdfs = new ArrayList<>();
        // The hidden folder's PDF and the .txt file are both left out, while "Upper.PDF" matches
        // "pdf" despite its case.
        Utility.loadFileList(null, root.getPath(), pdfs, "pdf");
        assertEquals(2, pdfs.size());
        assertEquals(lower.getPath(), pdfs.get(0).getFilepath());
        assertEquals(upper.getPath(), pdfs.get(1).getFilepath());
        // getSize holds the raw byte count as a string, not the formatted size.
        assertEquals("2048", pdfs.get(1).getSize());

        ArrayList<MultiFilesModel> docs = new ArrayList<>();
        // DOC_EXTENSION_BOTH matches both .doc and .docx, and the resulting list is checked with
        // new.docx ahead of old.doc.
        Utility.loadFileListMulti(null, root.getPath(), docs, Constants.DOC_EXTENSION_BOTH);
        assertEquals(2, docs.size());
        assertEquals(docx.getPath(), docs.get(0).getFilepath());
        assertEquals("old.doc", docs.get(1).getFilename());
        assertEquals(doc.getPath(), docs.get(1).getFilepath());
        // Scanned entries start unchecked.
        assertFalse(docs.get(1).isChecked());

        // 2048 bytes is exactly 2 KB. 1023 stays in bytes because it is below 1024, 1536/1024
        // gives "1.5 KB", and 3*1024*1024 gives "3 MB", so whole values print without a decimal.
        assertEquals("2 KB", Utility.getFileSize(upper));
        assertEquals("1023 B", Utility.getStringSizeLengthFile(1023));
        assertEquals("1.5 KB", Utility.getStringSizeLengthFile(1536));
        assertEquals("3 MB", Utility.getStringSizeLengthFile(3L * 1024 * 1024));
    }

    @Test
    public void recentFilesPrependDropMissingOnRefreshAndRemoveJpgDirDropsTheNewest() throws Exception {
        // A bare activity is enough here, since it only serves as the Context for preferences.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        File folder = new File(Constants.PARENT_DIR, "rules_recent");
        File kept = write(new File(folder, "kept.pdf"), 1);
        File gone = new File(folder, "gone.pdf");
        // The name ends in Constants.JPGDIRNAME, which is how an image folder is told apart in the
        // recent list.
        File jpgs = new File(folder, "x" + Constants.JPGDIRNAME);
        jpgs.mkdirs();

        SharedPreferencesUtil.addRecentFileList(activity, kept.getPath());
        SharedPreferencesUtil.addRecentFileList(activity, gone.getPath());
        SharedPreferencesUtil.addRecentFileList(activity, kept.getPath());
        // Duplicates are kept, so the same path can appear more than once.
        assertEquals(kept.getPath() + "," + gone.getPath() + "," + kept.getPath(),
                SharedPreferencesUtil.getAllRecentFile(activity));

        // Refreshing drops gone.pdf, which was never written to disk, and keeps both entries for
        // kept.pdf.
        SharedPreferencesUtil.RefreshRecentFileList(activity);
        assertEquals(kept.getPath() + "," + kept.getPath(), SharedPreferencesUtil.getAllRecentFile(activity));

        SharedPreferencesUtil.addRecentFileList(activity, gone.getPath());
        SharedPreferencesUtil.addRecentFileList(activity, jpgs.getPath());
        SharedPreferencesUtil.removeJPGDir(activity);
        // After removeJPGDir both entries added just before it are gone, leaving the two kept
        // entries.
        assertEquals(kept.getPath() + "," + kept.getPath(), SharedPreferencesUtil.getAllRecentFile(activity));

        kept.delete();
        SharedPreferencesUtil.RefreshRecentFileList(activity);
        // Once no listed file exists, the refreshed list yields no recent file at all, so the
        // result is null.
        assertNull(SharedPreferencesUtil.getRecentFile(activity));
    }
}
