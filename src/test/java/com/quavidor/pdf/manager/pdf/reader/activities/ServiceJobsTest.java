/*
 * Runs the service-backed tools (Word, Excel, PPT and JPG to PDF, split, protect, unlock and
 * eSign) from the main menu against a ConversionServer, and reads each saved PDF back with PDFBox.
 * choose drives the menu, the tool and the picker. download waits for the result screen, taps
 * Download and returns its file. answerPassword fills in the password dialog. One test points the
 * app's server property at a local HttpServer instead: that server gives one fixed reply per last
 * path segment and counts requests in hits, which checks how failure replies end a job.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.TestSupport;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.sun.net.httpserver.HttpServer;

import conversion.ConversionServer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.sl.usermodel.TextBox;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/** The jobs that go through the conversion services: Word/Excel/PPT/JPG to PDF, split, protect, unlock, eSign. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    /**
     * Started fresh before each test. Its address goes into pdfmanager.server until fakeService
     * replaces it.
     */
    private ConversionServer server;
    /**
     * Only set by fakeService, so tearDown stops it only when a test created it.
     */
    private HttpServer fake;
    /**
     * Request counts keyed by the last path segment. The HttpServer writes them on its own thread
     * while the test thread reads them, which is why the map is concurrent.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.grantStorage();
        TestSupport.registerBilling();
        // Port 0 takes any free port, and baseUrl reports the port that was chosen.
        server = ConversionServer.start(0);
        System.setProperty("pdfmanager.server", server.baseUrl());
    }

    @After
    public void tearDown() {
        // The property is cleared first, then the server is stopped, and then the fake server if
        // one was created.
        System.clearProperty("pdfmanager.server");
        server.stop();
        if (fake != null) {
            fake.stop(0);
        }
    }

    @Test
    public void wordToPdfKeepsTheTextOfDocxAndDoc() throws Exception {
        // The .docx file is built with POI, and the .doc file is copied from a resource next to
        // this class, so both Word formats are covered.
        File docx = new File(Constants.PARENT_DIR, "memo.docx");
        try (XWPFDocument document = new XWPFDocument(); OutputStream out = new FileOutputStream(docx)) {
            document.createParagraph().createRun().setText("Memo written in docx");
            document.write(out);
        }
        File doc = new File(Constants.PARENT_DIR, "letter.doc");
        try (InputStream in = getClass().getResourceAsStream("letter.doc")) {
            Files.copy(in, doc.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        File pdf = download(choose(R.id.word_to_pdf_iv, WordToPDFActivity.class, docx));
        // The result keeps the input's base name with a .pdf extension, in MY_DIR.
        assertEquals(new File(Constants.MY_DIR, "memo.pdf"), pdf);
        assertThat(text(pdf), containsString("Memo written in docx"));
        // The text checked here is what the binary .doc resource contains.
        assertThat(text(download(choose(R.id.word_to_pdf_iv, WordToPDFActivity.class, doc))), containsString("Binary Word letter"));
    }

    @Test
    public void excelToPdfPrintsEverySheetOfXlsxAndXls() throws Exception {
        for (String ext : new String[]{"xlsx", "xls"}) {
            File book = new File(Constants.PARENT_DIR, "sales_" + ext + "." + ext);
            // .xls files are written with HSSF and .xlsx files with XSSF, each with two sheets.
            // The text of both sheets must appear, so no sheet is left out.
            try (Workbook workbook = ext.equals("xls") ? new HSSFWorkbook() : new XSSFWorkbook();
                 OutputStream out = new FileOutputStream(book)) {
                workbook.createSheet("North").createRow(0).createCell(0).setCellValue("Apples " + ext);
                workbook.createSheet("South").createRow(0).createCell(0).setCellValue("Pears " + ext);
                workbook.write(out);
            }
            String text = text(download(choose(R.id.excel_to_pdf_iv, ExcelToPDFActivity.class, book)));
            assertThat(text, containsString("Apples " + ext));
            assertThat(text, containsString("Pears " + ext));
        }
    }

    @Test
    public void pptToPdfKeepsTheSlideTextOfPptxAndPpt() throws Exception {
        for (String ext : new String[]{"pptx", "ppt"}) {
            File deck = new File(Constants.PARENT_DIR, "deck_" + ext + "." + ext);
            try (SlideShow<?, ?> show = ext.equals("ppt") ? new HSLFSlideShow() : new XMLSlideShow();
                 OutputStream out = new FileOutputStream(deck)) {
                // Only the first slide has text, in a box anchored at 50,50 with size 400 by 60.
                TextBox<?, ?> box = show.createSlide().createTextBox();
                box.setText("Quarterly slide " + ext);
                box.setAnchor(new Rectangle(50, 50, 400, 60));
                show.createSlide(); // a last slide without text still gets its page
                show.write(out);
            }
            File pdf = download(choose(R.id.ppt_to_pdf_iv, PPTToPDFActivity.class, deck));
            assertThat(text(pdf), containsString("Quarterly slide " + ext));
            try (PDDocument document = Loader.loadPDF(pdf)) {
                // Two slides give two pages, one of them the empty slide.
                assertEquals(2, document.getNumberOfPages());
            }
        }
    }

    @Test
    public void jpgToPdfListsTheImagesAndPutsThePickedOneOnOnePage() throws Exception {
        // Each pair is width then height, and the name uses the height: for example 40 by 30 gives
        // photo_30.jpg.
        for (int[] size : new int[][]{{40, 30}, {900, 1400}}) { // small, and as tall as the page
            File image = redJpeg(new File(Constants.PARENT_DIR, "photo_" + size[1] + ".jpg"), size[0], size[1]);
            // The JPG tool picks from JPGSingleSelectionActivity, through its grid and its image
            // view, instead of the file list.
            Activity tool = choose(R.id.jpg_to_pdf_iv, JPGToPDFActivity.class, JPGSingleSelectionActivity.class,
                    R.id.grid_view, R.id.imageview, image);
            try (PDDocument pdf = Loader.loadPDF(download(tool))) {
                assertEquals(1, pdf.getNumberOfPages());
                PDImageXObject xobject = null;
                // The loop keeps the last image on the page. With one image per page, that image
                // is the placed photo.
                for (org.apache.pdfbox.cos.COSName name : pdf.getPage(0).getResources().getXObjectNames()) {
                    xobject = (PDImageXObject) pdf.getPage(0).getResources().getXObject(name);
                }
                // The embedded image keeps the photo's own pixel size, so it is not rescaled.
                assertEquals(size[0], xobject.getWidth());
                assertEquals(size[1], xobject.getHeight());
                // The centre pixel must still be red after JPEG compression, so isRed uses
                // thresholds instead of an exact match.
                assertTrue(isRed(xobject.getImage().getRGB(size[0] / 2, size[1] / 2)));
            }
        }
    }

    @Test
    public void splitAsksARangeOfTheServicesPageCountAndKeepsPagesFromTo() throws Exception {
        File pdf = TestSupport.makePdf(new File(Constants.PARENT_DIR, "report.pdf"), "Page one", "Page two", "Page three", "Page four");
        Activity split = choose(R.id.split_iv, SplitPDFActivity.class, pdf);
        // The range dialog appears only after the service reports the page count, so the test
        // waits for its spinners.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.from_spinner) != null);
        Dialog range = ShadowDialog.getLatestDialog();
        Spinner from = range.findViewById(R.id.from_spinner), to = range.findViewById(R.id.to_spinner);
        // The To spinner offers one entry per page of the four-page file.
        assertEquals(4, to.getCount());
        // Spinner indexes are zero-based: from page 3 to page 2 is rejected because From is larger
        // than To.
        from.setSelection(2);
        to.setSelection(1);
        range.findViewById(R.id.ok_ft).performClick();
        assertEquals("From should be less then or equat to To !!!", ShadowToast.getTextOfLatestToast());
        // Pages 1 to 4 cover the whole file and are rejected as well.
        from.setSelection(0);
        to.setSelection(3);
        range.findViewById(R.id.ok_ft).performClick();
        assertEquals("From and To same as exist file !!!", ShadowToast.getTextOfLatestToast());
        // Pages 2 to 3 are accepted, and the result is named "<name>_Split_2_to_3.pdf".
        from.setSelection(1);
        to.setSelection(2);
        range.findViewById(R.id.ok_ft).performClick();
        File part = download(split);
        assertEquals(new File(Constants.MY_DIR, "report_Split_2_to_3.pdf"), part);
        try (PDDocument document = Loader.loadPDF(part)) {
            assertEquals(2, document.getNumberOfPages());
        }
        // Page 1 of the part must be the original page 2, and page 2 the original page 3.
        assertThat(TestSupport.pageText(part, 1), containsString("Page two"));
        assertThat(TestSupport.pageText(part, 2), containsString("Page three"));
    }

    @Test
    public void protectAsksAgainOnAnEmptyPasswordAndTheUnzippedPdfOpensOnlyWithIt() throws Exception {
        File pdf = TestSupport.makePdf(new File(Constants.PARENT_DIR, "salary.pdf"), "Salary list");
        // The locked result is named "Protect_" plus the input's name.
        File locked = new File(Constants.MY_DIR, "Protect_salary.pdf");
        Activity protect = choose(R.id.protect_pdf_iv, ProtectPDFActivity.class, pdf);
        // An empty password keeps the dialog flow open with a toast, so a second answer can
        // follow.
        answerPassword("");
        assertEquals("Please Input Password  !!!", ShadowToast.getTextOfLatestToast());
        answerPassword("Kelp&Tide+9");
        TestSupport.waitFor(() -> shadowOf(protect).peekNextStartedActivity() != null);
        // This tool ends on DownloadZipActivity, and the PDF only appears once the archive is
        // unpacked, so the test waits for the file to exist.
        DownloadZipActivity zip = TestSupport.startNext(protect, DownloadZipActivity.class);
        zip.findViewById(R.id.download_rl).performClick();
        TestSupport.waitFor(locked::exists);
        // Neither no password nor the password without its & and + characters opens the file, so
        // those characters must reach the service unchanged.
        assertThrows(InvalidPasswordException.class, () -> Loader.loadPDF(locked).close());
        assertThrows(InvalidPasswordException.class, () -> Loader.loadPDF(locked, "KelpTide9").close());
        try (PDDocument document = Loader.loadPDF(locked, "Kelp&Tide+9")) {
            assertThat(new PDFTextStripper().getText(document), containsString("Salary list"));
        }

        // A result named ".PDF" opens in another app; with no app for it, the screen says so.
        File upper = new File(Constants.MY_DIR, "Protect_SALARY.PDF");
        // The same locked bytes are copied under an upper-case ".PDF" name.
        Files.copy(locked.toPath(), upper.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // checkActivities(true) makes startActivity fail when no activity can handle the Intent,
        // which lets the screen's "no viewer" toast show.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The new screen copies the previous Intent and only replaces filePath.
        zip = Robolectric.buildActivity(DownloadZipActivity.class, new Intent(zip.getIntent()).putExtra("filePath", upper.getPath())).setup().get();
        zip.findViewById(R.id.open_book).performClick();
        assertEquals("Sorry, couldn't find a viewer for this kind of file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unlockSendsThePasswordAndSavesThePdfWithoutOne() throws Exception {
        // The input opens only with pin42 as its user password.
        File pdf = locked(new File(Constants.PARENT_DIR, "bank.pdf"), "Bank letter", "pin42");
        File open = download(chooseAndAnswer(pdf, "pin42"));
        // The unlocked result is named "Unlock_" plus the input's name.
        assertEquals(new File(Constants.MY_DIR, "Unlock_bank.pdf"), open);
        try (PDDocument document = Loader.loadPDF(open)) {
            assertFalse(document.isEncrypted());
            assertThat(new PDFTextStripper().getText(document), containsString("Bank letter"));
        }
    }

    @Test
    public void eSignPlacesThePickedImageByTheServicesRule() throws Exception {
        File pdf = TestSupport.makePdf(new File(Constants.PARENT_DIR, "contract.pdf"), "Terms", "Signature");
        // A solid red 50 by 25 image, so the signature's area can be found by colour.
        File image = redJpeg(new File(Constants.MY_DIR, "signature.jpg"), 50, 25);
        Activity esign = choose(R.id.esign_iv, ESignPDFActivity.class, pdf);
        TestSupport.waitFor(() -> shadowOf(esign).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(esign).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Registers Gallery under the authority "gallery", so the Uri's path, which is the image's
        // file path, is returned from its DATA column.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        shadowOf(esign).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery" + image.getPath())));
        File signed = download(esign);
        // The result is named after the input with "_signed" added.
        assertEquals(new File(Constants.MY_DIR, "contract_signed.pdf"), signed);
        try (PDDocument document = Loader.loadPDF(signed)) {
            // range 5 of a 2-page PDF is its last page; 50x25 fitted into 100x100 at 10,10 from the top left.
            BufferedImage first = new PDFRenderer(document).renderImage(0), last = new PDFRenderer(document).renderImage(1);
            // PDFRenderer.renderImage renders at 72 dpi, so one pixel equals one point. Fitting 50
            // by 25 into 100 by 100 keeps the 2:1 shape and gives 100 by 50 at 10,10, covering x
            // 10 to 110 and y 10 to 60. Points 12,12 and 108,58 lie inside it, while 8,8 lies
            // above and to the left and 60,64 lies below.
            assertTrue(isRed(last.getRGB(12, 12)) && isRed(last.getRGB(108, 58)));
            assertFalse(isRed(last.getRGB(8, 8)) || isRed(last.getRGB(60, 64)) || isRed(first.getRGB(60, 30)));
        }
    }

    @Test
    public void repliesOtherThanSuccessOrTrueEndInFail() throws Exception {
        // ReadPdf reports 3 pages, ConvertFile and SplitPdf answer "false", Upload.ashx succeeds,
        // and OldUpload.ashx and Upload answer "Error". Any other segment gets a 404 with no body.
        Map<String, String> replies = new ConcurrentHashMap<>(Map.of("OldUpload.ashx", "Error", "Upload.ashx", "Success",
                "ReadPdf", "{\"d\":3}", "ConvertFile", "{\"d\":\"false\"}", "SplitPdf", "{\"d\":\"false\"}", "Upload", "Error"));
        fakeService(replies);
        File image = redJpeg(new File(Constants.MY_DIR, "scan.jpg"), 10, 10);
        // The tool is built straight from a filepath extra, so the menu and picker are skipped.
        Robolectric.buildActivity(JPGToPDFActivity.class, new Intent().putExtra("filepath", image.getPath())).setup();
        waitForToast("Fail  !!!");
        // The job fails before ConvertImage is ever requested.
        assertNull(hits.get("ConvertImage"));

        File book = new File(Constants.MY_DIR, "empty.xlsx");
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(book)) {
            workbook.createSheet();
            workbook.write(out);
        }
        Robolectric.buildActivity(ExcelToPDFActivity.class, new Intent().putExtra("filepath", book.getPath())).setup();
        waitForToast("Fail  !!!");
        // ConvertFile is asked four times, and its "false" answer ends the Excel job in Fail.
        assertEquals(4, (int) hits.get("ConvertFile"));

        File pdf = TestSupport.makePdf(new File(Constants.MY_DIR, "three.pdf"), "1", "2", "3");
        Robolectric.buildActivity(SplitPDFActivity.class, new Intent().putExtra("filepath", pdf.getPath())).setup();
        // The range dialog appears because ReadPdf reported 3 pages, and OK is pressed with
        // whatever range the dialog preselects.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ok_ft) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_ft).performClick();
        waitForToast("Fail  !!!");
        assertEquals(4, (int) hits.get("SplitPdf"));

        // Word to PDF asks again 10 s after each "not yet", without holding the main thread meanwhile.
        File doc = new File(Constants.MY_DIR, "pending.docx");
        // A one-byte file is enough here, because the fake service ignores the content.
        Files.write(doc.toPath(), new byte[]{1});
        long start = System.currentTimeMillis();
        Robolectric.buildActivity(WordToPDFActivity.class, new Intent().putExtra("filepath", doc.getPath())).setup();
        TestSupport.waitFor(() -> {
            // Each poll moves the main looper's clock ten seconds forward. ConvertFile goes from 4
            // to 8 requests in under ten real seconds, so the waits between requests run on the
            // looper clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return "Fail  !!!".equals(ShadowToast.getTextOfLatestToast());
        });
        assertEquals(8, (int) hits.get("ConvertFile"));
        assertTrue(System.currentTimeMillis() - start < 10_000);

        // An upload the service answers with an error text: Fail, and nothing further is asked.
        replies.put("Upload.ashx", "Error");
        for (Class<? extends Activity> tool : Arrays.asList(WordToPDFActivity.class, ExcelToPDFActivity.class,
                SplitPDFActivity.class, ProtectPDFActivity.class)) {
            // Clears the last toast, so an earlier Fail cannot satisfy the wait for this tool.
            ShadowToast.reset();
            Robolectric.buildActivity(tool, new Intent().putExtra("filepath", pdf.getPath())).setup();
            waitForToast("Fail  !!!");
            // The latest dialog must be closed once the job has failed.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // The counts stay at 8 ConvertFile requests and 1 ReadPdf request, so no tool asked
        // anything after the failed upload. The single ReadPdf request is the one from the earlier
        // split run.
        assertEquals(8, (int) hits.get("ConvertFile"));
        assertEquals(1, (int) hits.get("ReadPdf"));
    }

    @Test
    public void unlockReportsAWrongPassword() throws Exception {
        File pdf = locked(new File(Constants.PARENT_DIR, "vault.pdf"), "Vault", "right");
        Activity unlock = chooseAndAnswer(pdf, "wrong");
        // A wrong password gives this toast, and no result screen is started.
        waitForToast("Wrong password");
        assertNull(shadowOf(unlock).peekNextStartedActivity());
    }

    /** Main-menu tile, the tool's "+", then the picker's row naming input: the tool screen that works on it. */
    private static Activity choose(int tile, Class<? extends Activity> tool, File input) throws Exception {
        // Most tools pick from FileExploreSingleActivity's list by tapping the row's file area.
        return choose(tile, tool, FileExploreSingleActivity.class, R.id.list_view, R.id.row_file_rl, input);
    }

    /**
     * Builds every row through the adapter and taps the first row whose filename equals the
     * input's name. It then returns the tool screen that the picker starts. If no row matches, it
     * throws an AssertionError.
     */
    private static Activity choose(int tile, Class<? extends Activity> tool, Class<? extends Activity> pickerType,
                                   int listId, int tapId, File input) throws Exception {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(tile).performClick();
        Activity screen = TestSupport.startNext(menu, tool);
        screen.findViewById(R.id.plus_tv).performClick();
        Activity picker = TestSupport.startNext(screen, pickerType);
        AdapterView<?> list = picker.findViewById(listId);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (input.getName().equals(((TextView) row.findViewById(R.id.filename)).getText().toString())) {
                row.findViewById(tapId).performClick();
                return TestSupport.startNext(picker, tool);
            }
        }
        throw new AssertionError(input.getName() + " is not listed");
    }

    /**
     * Picks the PDF in the unlock tool and answers the password dialog that follows.
     */
    private static Activity chooseAndAnswer(File pdf, String password) throws Exception {
        Activity unlock = choose(R.id.unlock_iv, UnlockPDFActivity.class, pdf);
        answerPassword(password);
        return unlock;
    }

    /** Builds the DownloadActivity that tool starts, taps Download and returns the file it saved. */
    private static File download(Activity tool) throws Exception {
        // Waits for the tool to start its result screen.
        TestSupport.waitFor(() -> shadowOf(tool).peekNextStartedActivity() != null);
        DownloadActivity result = TestSupport.startNext(tool, DownloadActivity.class);
        result.findViewById(R.id.download_rl).performClick();
        // The result screen clears downloadFlag once the save has finished, and its file field
        // holds where the file went.
        TestSupport.waitFor(() -> !result.downloadFlag);
        return result.file;
    }

    /** Types password into the password dialog on screen and presses its OK. */
    private static void answerPassword(String password) throws Exception {
        // Waits for a dialog that is showing and whose custom view is an EditText, so other
        // dialogs on screen are ignored.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof EditText);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper, so the work triggered by the button runs before the caller checks
        // toasts or started screens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForToast(String text) throws Exception {
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Resets the toast, so the next wait cannot match this same toast again.
        ShadowToast.reset();
    }

    private static String text(File pdf) throws Exception {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            return new PDFTextStripper().getText(document);
        }
    }

    /**
     * Writes a plain PDF and then encrypts it in place, with "owner-" plus password as the owner
     * password and password as the user password.
     */
    private static File locked(File file, String text, String password) throws Exception {
        TestSupport.makePdf(file, text);
        // The file is loaded from its bytes, so the same file can be overwritten by save.
        try (PDDocument document = Loader.loadPDF(Files.readAllBytes(file.toPath()))) {
            document.protect(new StandardProtectionPolicy("owner-" + password, password, new AccessPermission()));
            document.save(file);
        }
        return file;
    }

    private static File redJpeg(File file, int width, int height) throws Exception {
        // Every pixel is set to pure red (0xFF0000) before JPEG encoding, and the parent folders
        // are created first.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, 0xFF0000);
            }
        }
        file.getParentFile().mkdirs();
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /**
     * Red above 200 with green and blue below 80 allows for JPEG's colour drift around pure red.
     */
    private static boolean isRed(int rgb) {
        return (rgb >> 16 & 0xFF) > 200 && (rgb >> 8 & 0xFF) < 80 && (rgb & 0xFF) < 80;
    }

    /** A stand-in service with one fixed reply per last path segment, counting the requests into hits. */
    private void fakeService(Map<String, String> replies) throws Exception {
        // Listens only on loopback, on any free port.
        fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", exchange -> {
            // The request body is read in full before replying.
            exchange.getRequestBody().readAllBytes();
            // Only the last path segment is kept: for example ".../api/Upload.ashx" becomes
            // "Upload.ashx", and it is counted before the reply is chosen.
            String last = exchange.getRequestURI().getPath().replaceAll(".*/", "");
            hits.merge(last, 1, Integer::sum);
            byte[] body = replies.getOrDefault(last, "").getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, which is used for the empty
            // 404 reply.
            exchange.sendResponseHeaders(replies.containsKey(last) ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fake.start();
        // Points the app at the fake server. The ConversionServer keeps running and is still
        // stopped in tearDown.
        System.setProperty("pdfmanager.server", "http://127.0.0.1:" + fake.getAddress().getPort());
    }

    /** A gallery-like provider: one row whose DATA column is the file the Uri's path names. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            rows.addRow(new Object[]{uri.getPath()});
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is reported as a JPEG image.
            return "image/jpeg";
        }

        /**
         * Only reads are served: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
