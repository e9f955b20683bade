/*
 * Drives the main menu screen with storage access granted and billing registered. The tests check
 * that each tool's icon and label start the matching screen. They check that the recent header
 * shows the newest recent entry with an icon and opener chosen by its type. They also check that
 * the settings popup clears history, shows the storage folder, and opens help and about. Entries
 * written straight to preferences show only after a pause and resume, which the tests drive
 * through the ActivityController.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;


import com.quavidor.pdf.manager.pdf.reader.BuildConfig;
import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.TestSupport;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.quavidor.pdf.manager.pdf.reader.utility.SharedPreferencesUtil;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    /**
     * Storage access and billing are prepared before setup, because setup runs the activity from
     * creation through resume.
     */
    private static ActivityController<MainMenuActivity> mainMenu() {
        TestSupport.grantStorage();
        TestSupport.registerBilling();
        return Robolectric.buildActivity(MainMenuActivity.class).setup();
    }

    @Test
    public void eachTileOpensItsScreen() {
        Activity menu = mainMenu().get();
        // Each row holds the icon id, the label id and the screen both should start.
        Object[][] tiles = {
                {R.id.reader_iv, R.id.reader_tv, ReaderPDFActivity.class},
                {R.id.edit_iv, R.id.edit_tv, EditPDFActivity.class},
                {R.id.compress_iv, R.id.compress_tv, CompressPDFActivity.class},
                {R.id.split_iv, R.id.split_tv, SplitPDFActivity.class},
                {R.id.merge_iv, R.id.merge_tv, MergePDFActivity.class},
                {R.id.rotate_iv, R.id.rotate_tv, RotatePDFActivity.class},
                {R.id.pdf_to_word_iv, R.id.pdf_to_word_tv, PDFToWordActivity.class},
                {R.id.pdf_to_excel_iv, R.id.pdf_to_excel_tv, PDFToExcelActivity.class},
                {R.id.pdf_to_ppt_iv, R.id.pdf_to_ppt_tv, PDFToPPTActivity.class},
                {R.id.pdf_to_jpg_iv, R.id.pdf_to_jpg_tv, PDFToJPGActivity.class},
                {R.id.word_to_pdf_iv, R.id.word_to_pdf_tv, WordToPDFActivity.class},
                {R.id.excel_to_pdf_iv, R.id.excel_to_pdf_tv, ExcelToPDFActivity.class},
                {R.id.ppt_to_pdf_iv, R.id.ppt_to_pdf_tv, PPTToPDFActivity.class},
                {R.id.jpg_to_pdf_iv, R.id.jpg_to_pdf_tv, JPGToPDFActivity.class},
                {R.id.esign_iv, R.id.esign_tv, ESignPDFActivity.class},
                {R.id.unlock_iv, R.id.unlock_tv, UnlockPDFActivity.class},
                {R.id.protect_pdf_iv, R.id.protect_pdf_tv, ProtectPDFActivity.class},
        };
        for (Object[] tile : tiles) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) tile[2];
            // The label click is checked by the class name alone. getNextStartedActivity consumes
            // that intent, so the icon click that follows is the one startNext launches.
            menu.findViewById((Integer) tile[1]).performClick();
            assertEquals(screen.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
            menu.findViewById((Integer) tile[0]).performClick();
            // Actually starting the screen also proves it can be created from the menu's intent.
            TestSupport.startNext(menu, screen);
        }
    }

    @Test
    public void theRecentHeaderShowsTheNewestFileAndOpensIt() throws Exception {
        ActivityController<MainMenuActivity> controller = mainMenu();
        MainMenuActivity menu = controller.get();
        View header = menu.findViewById(R.id.recent_rl);
        // With no recent entry the header stays hidden.
        assertEquals(View.GONE, header.getVisibility());

        File docx = new File(Constants.PARENT_DIR, "mainmenu_recent.docx");
        // Apache POI writes a real one-paragraph .docx, so the file is a valid document rather
        // than an empty one.
        try (XWPFDocument document = new XWPFDocument(); FileOutputStream out = new FileOutputStream(docx)) {
            document.createParagraph().createRun().setText("recent");
            document.write(out);
        }
        docx.setLastModified(System.currentTimeMillis()); // the sandbox's clock, which the app reads for "Today"
        SharedPreferencesUtil.addRecentFileList(menu, docx.getPath());
        // Pause and resume make the menu reread the recent list.
        controller.pause().resume();
        assertEquals(View.VISIBLE, header.getVisibility());
        // getCreatedFromResId names the drawable resource behind the icon: a .docx gets the doc
        // icon.
        assertEquals(R.drawable.doc, shadowOf(menu.findViewById(R.id.recent_iv).getBackground()).getCreatedFromResId());
        assertEquals("mainmenu_recent.docx", ((TextView) menu.findViewById(R.id.recent_file_name_tv)).getText().toString());
        // The pattern " HH:mm" starts with a space, so the label reads "Today," then two spaces,
        // as in "Today,  14:05".
        assertEquals("Today, " + new SimpleDateFormat(" HH:mm").format(new Date(docx.lastModified())),
                ((TextView) menu.findViewById(R.id.recent_file_time_tv)).getText().toString());
        menu.findViewById(R.id.recent_file_name_tv).performClick();
        Intent view = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A document opens through the app's FileProvider authority, and the file under PARENT_DIR
        // appears under the "external" path segment.
        assertEquals("content://" + menu.getString(R.string.file_provider_authority) + "/external/mainmenu_recent.docx",
                view.getData().toString());
        // The read grant lets whichever app handles the view open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A folder named with the "_JPGs" ending and holding a page image gets the jpg icon and
        // opens in JPGExploreActivity, which receives the folder path as "filepath".
        File jpgs = new File(Constants.MY_DIR, "mainmenu_recent_JPGs");
        jpgs.mkdirs();
        new FileOutputStream(new File(jpgs, "page_1.jpg")).close();
        SharedPreferencesUtil.addRecentFileList(menu, jpgs.getPath());
        controller.pause().resume();
        assertEquals(R.drawable.jpg, shadowOf(menu.findViewById(R.id.recent_iv).getBackground()).getCreatedFromResId());
        menu.findViewById(R.id.recent_iv).performClick();
        assertEquals(jpgs.getPath(), TestSupport.startNext(menu, JPGExploreActivity.class).getIntent().getStringExtra("filepath"));

        // A PDF opens in the app's own viewer, which receives a URI whose path is the file's path.
        File pdf = TestSupport.makePdf(new File(Constants.PARENT_DIR, "mainmenu_recent.pdf"), "recent");
        SharedPreferencesUtil.addRecentFileList(menu, pdf.getPath());
        controller.pause().resume();
        assertEquals(R.drawable.pdf, shadowOf(menu.findViewById(R.id.recent_iv).getBackground()).getCreatedFromResId());
        // The icon, the name and the time each open the entry; the three file types spread these
        // three click targets between them.
        menu.findViewById(R.id.recent_file_time_tv).performClick();
        assertEquals(pdf.getPath(), TestSupport.startNext(menu, PdfViewActivity.class).getIntent().getData().getPath());
    }

    @Test
    public void theSettingsMenuClearsHistoryShowsTheStoragePathAndOpensHelpAndAbout() throws Exception {
        ActivityController<MainMenuActivity> controller = mainMenu();
        MainMenuActivity menu = controller.get();
        File pdf = TestSupport.makePdf(new File(Constants.PARENT_DIR, "mainmenu_settings.pdf"), "recent");
        SharedPreferencesUtil.addRecentFileList(menu, pdf.getPath());
        controller.pause().resume();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.recent_rl).getVisibility());

        PopupMenu settings = openSettings(menu);
        // performIdentifierAction runs the item's handler directly, without tapping the popup.
        settings.getMenu().performIdentifierAction(R.id.clear_history, 0);
        assertEquals(View.GONE, menu.findViewById(R.id.recent_rl).getVisibility());
        // Clearing removes the stored list entirely, so it reads back as null rather than empty.
        assertNull(SharedPreferencesUtil.getAllRecentFile(menu));

        // A fresh popup is opened before each action.
        openSettings(menu).getMenu().performIdentifierAction(R.id.storage_path, 0);
        // The storage dialog's message is exactly Constants.MY_DIR.
        assertEquals(Constants.MY_DIR, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        openSettings(menu).getMenu().performIdentifierAction(R.id.help_feedback, 0);
        TestSupport.startNext(menu, HelpFeedbackActivity.class);

        openSettings(menu).getMenu().performIdentifierAction(R.id.about, 0);
        Activity about = TestSupport.startNext(menu, AboutActivity.class);
        // The about screen shows BuildConfig.VERSION_NAME after the word "Version".
        assertEquals("Version " + BuildConfig.VERSION_NAME,
                ((TextView) about.findViewById(R.id.version_tv)).getText().toString());
    }

    /**
     * Taps the settings icon, then asserts that the latest popup is showing before handing it
     * back.
     */
    private static PopupMenu openSettings(Activity menu) {
        menu.findViewById(R.id.setting_iv).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        return popup;
    }
}
