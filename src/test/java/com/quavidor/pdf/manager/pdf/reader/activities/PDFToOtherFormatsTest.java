/*
 * Drives each PDF-to-Word, Excel, PPT and JPG tool through Robolectric the way a user would,
 * against a ConversionServer that each test starts on a free port and publishes through the
 * pdfmanager.server system property. convert taps the main-menu tile, the tool's plus and the
 * PDF's picker row, then waits for the result screen. convertAndSave then taps download and checks
 * the saved file and the recent entry. assertKeptAndOpened reads the kept URL entry back and
 * checks that accepting the open dialog loads that URL in a WebView. The three Office tests reopen
 * the saved file with Apache POI, and the JPG test also walks the browse, viewer and share
 * screens.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.TestSupport;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.quavidor.pdf.manager.pdf.reader.utility.SharedPreferencesUtil;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import conversion.ConversionServer;

/** PDF to Word, Excel, PPT and JPG, from the main-menu tile to the saved file, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PDFToOtherFormatsTest {

    /**
     * A new server is created for each test in startServer and stopped in stopServer, so no test
     * sees another test's results.
     */
    private ConversionServer server;
    /**
     * Set by convertAndSave. assertKeptAndOpened later reads its context and its starting Intent,
     * so assertKeptAndOpened only works after convertAndSave in the same test.
     */
    private DownloadActivity download;

    /**
     * Port 0 lets the server take any free port. The property is set here, before any activity is
     * built, so it is already in place when the screens under test start.
     */
    @Before
    public void startServer() throws Exception {
        TestSupport.grantStorage();
        server = ConversionServer.start(0);
        System.setProperty("pdfmanager.server", server.baseUrl());
    }

    /**
     * Clears the property before stopping the server, so no later test inherits the address of a
     * server that no longer answers.
     */
    @After
    public void stopServer() {
        System.clearProperty("pdfmanager.server");
        server.stop();
    }

    @Test
    public void pdfToWordSavesADocxWithEachPagesText() throws Exception {
        // Makes two one-line pages named "word". Per convertAndSave, the result is expected at
        // MY_DIR + "word.docx".
        File docx = convertAndSave(R.id.pdf_to_word_tv, PDFToWordActivity.class, "word", ".docx", "Word page one", "Word page two");
        try (XWPFWordExtractor text = new XWPFWordExtractor(new XWPFDocument(new FileInputStream(docx)))) {
            // The text is trimmed, then split on newlines together with any whitespace around
            // them, so blank lines between paragraphs collapse. The result must be exactly the two
            // page texts, in order.
            assertEquals(Arrays.asList("Word page one", "Word page two"), Arrays.asList(text.getText().trim().split("\\s*\\n\\s*")));
        }
        // The Word recent list must hold "word.docx$<path>", and its path must sit on the Word
        // service base.
        assertKeptAndOpened(SharedPreferencesUtil.getAllDocUrlList(download), Constants.getBaseURLPDFToWord(), docx);
    }

    @Test
    public void pdfToExcelSavesAnXlsxWithARowForEachTextLine() throws Exception {
        // The first page holds two lines, so three rows are expected in all. This shows there is
        // one row per text line, not one per page.
        File xlsx = convertAndSave(R.id.pdf_to_excel_tv, PDFToExcelActivity.class, "excel", ".xlsx", "Excel line one\nExcel line two", "Excel page two");
        List<String> rows = new ArrayList<>();
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(xlsx))) {
            // Only the first sheet is read, and only the trimmed text of column A in each of its
            // rows.
            for (Row row : book.getSheetAt(0)) {
                rows.add(row.getCell(0).getStringCellValue().trim());
            }
        }
        assertEquals(Arrays.asList("Excel line one", "Excel line two", "Excel page two"), rows);
        // Same kept-and-opened check as the Word test, against the Excel list and the Excel
        // service base.
        assertKeptAndOpened(SharedPreferencesUtil.getAllExcelUrlList(download), Constants.getBaseURLPDFToExcel(), xlsx);
    }

    @Test
    public void pdfToPptSavesAPptxWithASlideForEachPage() throws Exception {
        // Three pages must give exactly three slides, in page order.
        File pptx = convertAndSave(R.id.pdf_to_ppt_tv, PDFToPPTActivity.class, "ppt", ".pptx", "Slide page one", "Slide page two", "Slide page three");
        List<String> slides = new ArrayList<>();
        try (XMLSlideShow show = new XMLSlideShow(new FileInputStream(pptx))) {
            for (int i = 0; i < show.getSlides().size(); i++) {
                StringBuilder text = new StringBuilder();
                // Every shape on a slide is cast to a text shape, and the trimmed texts are joined
                // with no separator. Each slide must therefore hold its page text and nothing
                // else.
                for (XSLFShape shape : show.getSlides().get(i).getShapes()) {
                    text.append(((XSLFTextShape) shape).getText().trim());
                }
                slides.add(text.toString());
            }
        }
        assertEquals(Arrays.asList("Slide page one", "Slide page two", "Slide page three"), slides);
        assertKeptAndOpened(SharedPreferencesUtil.getAllPptUrlList(download), Constants.getBaseURLPDFToPPT(), pptx);
    }

    @Test
    public void pdfToJpgSavesAJpegForEachPageToBrowseAndShare() throws Exception {
        // Naming the PDF jpg.pdf fixes the names checked below: the folder jpg_JPGs and the files
        // jpg_001.jpg and jpg_002.jpg.
        File pdf = TestSupport.makePdf(new File(Constants.PARENT_DIR, "jpg.pdf"), "Picture one", "Picture two");
        // This tool ends on DownloadJPGsActivity, not DownloadActivity, so convertAndSave is not
        // used here.
        DownloadJPGsActivity jpgDownload = convert(R.id.pdf_to_jpg_tv, PDFToJPGActivity.class, pdf, DownloadJPGsActivity.class);
        jpgDownload.findViewById(R.id.download_rl).performClick();
        TestSupport.waitFor(() -> "Download completed".equals(ShadowToast.getTextOfLatestToast()));
        // MY_DIR is joined by plain string concatenation, so it must end with a separator. Page
        // numbers are padded to three digits.
        File folder = new File(Constants.MY_DIR + "jpg_JPGs");
        File[] jpgs = {new File(folder, "jpg_001.jpg"), new File(folder, "jpg_002.jpg")};
        // Exactly two entries in the folder: one per page and nothing more.
        assertEquals(2, folder.list().length);
        for (File jpg : jpgs) {
            BufferedImage page = ImageIO.read(jpg);
            // Height over width must be within 0.01 of 842/595, which is about 1.415.
            assertEquals(842f / 595f, (float) page.getHeight() / page.getWidth(), 0.01f); // an A4 page
        }
        // Different bytes show the two files are separate page renderings, not one image written
        // twice.
        assertFalse(Arrays.equals(Files.readAllBytes(jpgs[0].toPath()), Files.readAllBytes(jpgs[1].toPath())));
        // For JPG results the recent file is the folder, not a single image.
        assertEquals(folder.getPath(), SharedPreferencesUtil.getRecentFile(jpgDownload));
        jpgDownload.findViewById(R.id.download_rl).performClick(); // again: the downloaded folder stays the one opened
        // The second tap only shows a toast and makes no numbered copy of the folder.
        assertEquals("Already downloaded !!!", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(folder.getPath() + "_1").exists());

        // Accepting the open dialog after the download starts the JPG browser on the saved folder.
        answerOpenDialog();
        JPGExploreActivity explore = TestSupport.startNext(jpgDownload, JPGExploreActivity.class);
        AdapterView<?> grid = explore.findViewById(R.id.grid_view);
        TestSupport.waitFor(() -> grid.getAdapter() != null);
        // The grid shows one cell per saved page.
        assertEquals(2, grid.getAdapter().getCount());
        // Tapping the first cell opens the viewer on jpg_001.jpg. Next moves to the second page,
        // and next on the last page wraps back to the first.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageview).performClick();
        ImageViewActivity viewer = TestSupport.startNext(explore, ImageViewActivity.class);
        TextView title = viewer.findViewById(R.id.title_image_name);
        assertEquals("jpg_001.jpg", title.getText().toString());
        viewer.findViewById(R.id.next).performClick();
        assertEquals("jpg_002.jpg", title.getText().toString());
        viewer.findViewById(R.id.next).performClick();
        assertEquals("jpg_001.jpg", title.getText().toString());

        // The more button opens the screen for choosing several images to share.
        jpgDownload.findViewById(R.id.more_iv).performClick();
        JPGShareMultipleActivity share = TestSupport.startNext(jpgDownload, JPGShareMultipleActivity.class);
        AdapterView<?> ticks = share.findViewById(R.id.grid_view);
        TestSupport.waitFor(() -> ticks.getAdapter() != null);
        // Only the second cell's checkbox is ticked, so exactly one stream is expected, and it
        // must be jpg_002.jpg.
        ticks.getAdapter().getView(1, null, ticks).findViewById(R.id.checkbox).performClick();
        share.findViewById(R.id.ok_ft).performClick();
        // The share is started through a chooser, and the real ACTION_SEND_MULTIPLE intent travels
        // inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> sent = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, sent.size());
        // The Uri string serves as the failure message, so a wrong path shows in the test report.
        assertTrue(sent.get(0).toString(), sent.get(0).getPath().endsWith("/jpg_JPGs/jpg_002.jpg"));

        // Pages the server does not have: the batch fails and can be downloaded again.
        DownloadJPGsActivity missing = Robolectric.buildActivity(DownloadJPGsActivity.class,
                new Intent(jpgDownload.getIntent()).putExtra("urlStr", server.baseUrl() + "/missing/")).setup().get();
        // The new screen copies the first screen's Intent and only changes urlStr, so the only
        // difference is that every page request misses.
        missing.findViewById(R.id.download_rl).performClick();
        TestSupport.waitFor(() -> "Fail !!!".equals(ShadowToast.getTextOfLatestToast()));
        // downloadFlag is still true after the failure toast, which is what leaves the download
        // button usable again.
        assertTrue(missing.downloadFlag);
    }

    /** Main-menu tile, the tool's "+", the pdf's row in the picker; returns the result screen the tool opens. */
    private static <T extends Activity> T convert(int tile, Class<? extends Activity> tool, File pdf, Class<T> result) throws Exception {
        // Billing is registered before the menu is built. Storage was already granted in
        // startServer.
        TestSupport.registerBilling();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(tile).performClick();
        Activity screen = TestSupport.startNext(menu, tool);
        screen.findViewById(R.id.plus_tv).performClick();
        FileExploreSingleActivity picker = TestSupport.startNext(screen, FileExploreSingleActivity.class);
        AdapterView<?> list = picker.findViewById(R.id.list_view);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        // There is no break, so every row whose name equals the PDF's name gets tapped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.filename)).getText().toString().equals(pdf.getName())) {
                row.findViewById(R.id.row_file_rl).performClick();
            }
        }
        // The picker starts the tool screen again, and this second instance does the conversion.
        Activity working = TestSupport.startNext(picker, tool);
        // Polls until the working screen has started some activity, and only then builds the
        // result screen from that start.
        TestSupport.waitFor(() -> shadowOf(working).peekNextStartedActivity() != null);
        return TestSupport.startNext(working, result);
    }

    /** Converts a PDF of pageTexts from the tile and taps download: the file is saved under MY_DIR and heads the recent list. */
    private File convertAndSave(int tile, Class<? extends Activity> tool, String name, String ext, String... pageTexts) throws Exception {
        // The PDF is PARENT_DIR/<name>.pdf and the saved result is MY_DIR + name + ext. For
        // example, "excel" and ".xlsx" give excel.pdf and then excel.xlsx.
        File pdf = TestSupport.makePdf(new File(Constants.PARENT_DIR, name + ".pdf"), pageTexts);
        download = convert(tile, tool, pdf, DownloadActivity.class);
        download.findViewById(R.id.download_rl).performClick();
        // The toast is the only sign that the save finished, so the file checks must wait for it.
        TestSupport.waitFor(() -> "Download completed".equals(ShadowToast.getTextOfLatestToast()));
        File saved = new File(Constants.MY_DIR + name + ext);
        assertTrue(saved.isFile());
        // The saved path must be the most recent file the app records.
        assertEquals(saved.getPath(), SharedPreferencesUtil.getRecentFile(download));
        return saved;
    }

    /**
     * The recent list keeps "<saved name>$<the result's path on its service>", from which the recent
     * files screen rebuilds the result's URL on the service's base, and "Yes" in the open-file
     * dialog shows that URL in WebViewActivity; it serves the saved bytes.
     */
    private void assertKeptAndOpened(String list, String base, File saved) throws Exception {
        assertNotNull("no URL kept for the recent list", list);
        // The entry is split on "$": the first part is the saved name and the second part is the
        // path relative to the service base.
        String[] entry = list.split("\\$");
        assertEquals(saved.getName(), entry[0]);
        String urlStr = download.getIntent().getStringExtra("urlStr");
        // The base plus that path must equal exactly the urlStr that the download screen was
        // started with.
        assertEquals(urlStr, base + entry[1]);
        answerOpenDialog();
        WebViewActivity web = TestSupport.startNext(download, WebViewActivity.class);
        // The WebView must have loaded that same URL, and the URL must point at this test's
        // server.
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals(urlStr, url);
        assertTrue(url, url.startsWith(server.baseUrl() + "/"));
        // Fetching the URL must give the saved file byte for byte, which shows the download stored
        // the service's reply unchanged.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(saved.toPath()), in.readAllBytes());
        }
    }

    /**
     * Moves the main looper's clock two seconds ahead so a dialog posted with a delay of up to
     * that long is showing. It then presses the dialog's positive button and idles, so the
     * activity start that the button triggers can be picked up by startNext.
     */
    private static void answerOpenDialog() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
