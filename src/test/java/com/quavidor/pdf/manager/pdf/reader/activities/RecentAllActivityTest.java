/*
 * Builds a history of recent files through the SharedPreferencesUtil helpers, then checks the "see
 * all" screen opened from the main menu. The screen must list only entries whose file or folder
 * still exists, with an icon, a size text and a "Today, " time on each row, and each row must open
 * the matching viewer. Once every file is deleted, restarting the screen ends it with a toast.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.TestSupport;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.quavidor.pdf.manager.pdf.reader.utility.SharedPreferencesUtil;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RecentAllActivityTest {

    @Test
    public void seeAllListsTheRecentFilesThatExistAndOpensEach() throws Exception {
        TestSupport.grantStorage();
        TestSupport.registerBilling();
        ActivityController<MainMenuActivity> menuController = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity menu = menuController.get();

        File pdf = TestSupport.makePdf(new File(Constants.PARENT_DIR, "recentall.pdf"), "one", "two");
        // The folder is named like the JPG results, "<name>_JPGs", and holds two images. A third
        // image sits loose in PARENT_DIR.
        File jpgs = new File(Constants.MY_DIR, "recentall_JPGs");
        jpgs.mkdirs();
        File jpg = new File(Constants.PARENT_DIR, "recentall.jpg");
        for (File image : new File[] {new File(jpgs, "page_1.jpg"), new File(jpgs, "page_2.jpg"), jpg}) {
            try (FileOutputStream out = new FileOutputStream(image)) {
                // Each image is a 20 by 20 bitmap compressed to JPEG at quality 90. The content
                // does not matter, only the file type.
                Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        File docx = new File(Constants.MY_DIR, "recentall.docx");
        try (XWPFDocument document = new XWPFDocument(); FileOutputStream out = new FileOutputStream(docx)) {
            document.createParagraph().createRun().setText("recent");
            document.write(out);
        }
        SharedPreferencesUtil.addDocUrlList(menu, "recentall_nourl.docx"); // entries without a URL are passed over
        // An entry that ends in "$" with nothing after it also counts as having no URL.
        SharedPreferencesUtil.addExcelUrlList(menu, "recentall_nourl.xlsx$");
        // Only this entry has a path after "$", so the docx row must open this path on the Word
        // service base.
        SharedPreferencesUtil.addDocUrlList(menu, "recentall.docx$result_recentall.docx");
        // The files are added in the order jpg, docx, gone, jpgs, pdf, and the expected rows are
        // pdf, jpgs, docx, jpg. The last one added comes first, and recentall_gone.pdf, which is
        // never created, is dropped.
        for (File file : new File[] {jpg, docx, new File(Constants.PARENT_DIR, "recentall_gone.pdf"), jpgs, pdf}) {
            file.setLastModified(System.currentTimeMillis()); // the sandbox's clock, which the app reads for "Today"
            SharedPreferencesUtil.addRecentFileList(menu, file.getPath());
        }
        // The menu is paused and resumed after the preference writes, before "see all" is tapped.
        menuController.pause().resume();
        menu.findViewById(R.id.seeall_tv).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        // Built from the Intent the menu started, so any extras it carries reach the screen.
        ActivityController<RecentAllActivity> controller = Robolectric.buildActivity(RecentAllActivity.class, next).setup();
        RecentAllActivity recent = controller.get();

        ListView list = recent.findViewById(R.id.list_view);
        // Lays out the list rows so that getChildAt returns real row views.
        shadowOf(list).populateItems();
        // Each row holds the expected name source, icon resource and size text. The folder shows a
        // count of its images, and the loose JPG has no icon resource and an empty size.
        Object[][] rows = {
                {pdf, R.drawable.pdf, Utility.getFileSize(pdf)},
                {jpgs, R.drawable.jpg, "2 Images"},
                {docx, R.drawable.doc, Utility.getFileSize(docx)},
                {jpg, 0, ""},
        };
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(((File) rows[i][0]).getName(), ((TextView) row.findViewById(R.id.filename)).getText().toString());
            Drawable icon = ((ImageView) row.findViewById(R.id.file_icon)).getDrawable();
            // A missing drawable counts as 0, which matches the loose JPG's row.
            assertEquals(rows[i][1], icon == null ? 0 : shadowOf(icon).getCreatedFromResId());
            assertEquals(rows[i][2], ((TextView) row.findViewById(R.id.filesize)).getText().toString());
            assertTrue(((TextView) row.findViewById(R.id.modified)).getText().toString().startsWith("Today, "));
        }

        list.getChildAt(0).findViewById(R.id.row_file_rl).performClick();
        // A PDF opens in PdfViewActivity with its file Uri as the Intent data.
        assertEquals(Uri.fromFile(pdf), TestSupport.startNext(recent, PdfViewActivity.class).getIntent().getData());
        list.getChildAt(1).findViewById(R.id.row_file_rl).performClick();
        // The folder opens in JPGExploreActivity and is passed as a filepath extra.
        assertEquals(jpgs.toString(), TestSupport.startNext(recent, JPGExploreActivity.class).getIntent().getStringExtra("filepath"));
        list.getChildAt(2).findViewById(R.id.row_file_rl).performClick();
        // The docx row joins the Word base with the path after "$" from its entry.
        assertEquals(Constants.getBaseURLPDFToWord() + "result_recentall.docx",
                TestSupport.startNext(recent, WebViewActivity.class).getIntent().getStringExtra("downloadUrl"));
        list.getChildAt(3).findViewById(R.id.row_file_rl).performClick();
        // The loose JPG goes to another app through ACTION_VIEW with a content Uri from the app's
        // file provider under "external", typed as image/jpeg.
        Intent view = shadowOf(recent).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://" + recent.getString(R.string.file_provider_authority) + "/external/recentall.jpg",
                view.getData().toString());
        assertEquals("image/jpeg", view.getType());

        for (File file : new File[] {pdf, jpg, docx}) {
            file.delete();
        }
        FileUtils.deleteDirectory(jpgs);
        // Stops and restarts the screen, so it checks the files again after every one of them has
        // been deleted.
        controller.pause().stop().restart().start().resume();
        assertEquals("File not found !!!", ShadowToast.getTextOfLatestToast());
        // With nothing left to list, the screen shows the toast and finishes.
        assertTrue(recent.isFinishing());
    }
}
