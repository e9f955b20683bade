package com.quavidor.pdf.manager.pdf.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.UnpaidBillingService;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/** What the tests share: storage, test PDFs, waiting for background work, the billing stand-in. */
public final class TestSupport {

    private TestSupport() {}

    /**
     * Grants the storage permission the tools ask for and makes Constants.MY_DIR. Constants keeps
     * the storage folder of the first test that loaded it (FileProvider caches its root too), so
     * every test gets that folder as its storage.
     */
    public static void grantStorage() {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(Constants.PARENT_DIR));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        new File(Constants.MY_DIR).mkdirs();
    }

    /** Writes an A4 PDF with one page per text, made with OpenPDF. */
    public static File makePdf(File file, String... pageTexts) throws Exception {
        file.getParentFile().mkdirs();
        Document document = new Document();
        try (FileOutputStream out = new FileOutputStream(file)) {
            PdfWriter.getInstance(document, out);
            document.open();
            for (int i = 0; i < pageTexts.length; i++) {
                if (i > 0) {
                    document.newPage();
                }
                document.add(new Paragraph(pageTexts[i]));
            }
            document.close();
        }
        return file;
    }

    /** The text of page (1-based) of a PDF, read back with OpenPDF's extractor. */
    public static String pageText(File pdf, int page) throws Exception {
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        try {
            return new PdfTextExtractor(reader).getTextFromPage(page);
        } finally {
            reader.close();
        }
    }

    /**
     * Runs the main looper until condition holds: AsyncTasks, HTTP clients and renderers work on
     * other threads and post their results back to it.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Builds and starts the activity that from started last, checking that it is of type. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Hands the unpaid billing stand-in to the app's binds of the Play billing service. */
    public static UnpaidBillingService registerBilling() {
        UnpaidBillingService service = new UnpaidBillingService();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", "InAppBillingService"), service);
        return service;
    }
}
