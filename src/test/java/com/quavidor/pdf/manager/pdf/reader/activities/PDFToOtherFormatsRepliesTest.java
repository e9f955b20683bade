/*
 * Checks how the four PDF conversion screens handle replies from their services. The
 * "pdfmanager.server" system property makes Constants rewrite every service address onto a given
 * local server. The tests cover that rewrite itself, refusals at upload or at a poll that end in a
 * "Fail  !!!" toast, repeated polling while a job reports converting, an end to polling once the
 * screen is destroyed, and the no-internet toast. withFile builds the intent the picker would
 * send, run starts a tool and returns its final toast, and stub starts a loopback HttpServer whose
 * status polls are counted in the shared polls counter. The @After method clears the property, so
 * each test starts from the real addresses.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.TestSupport;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import conversion.ConversionServer;

/** The replies PDF to Word, Excel, PPT and JPG check, the server setting, and no network. */
@RunWith(RobolectricTestRunner.class)
public class PDFToOtherFormatsRepliesTest {

    /**
     * The first three tools use the upload-then-poll exchange that stub answers, which is why
     * several loops take subList(0, 3) and leave the JPG tool out.
     */
    private static final List<Class<? extends Activity>> TOOLS = Arrays.asList(PDFToWordActivity.class,
            PDFToExcelActivity.class, PDFToPPTActivity.class, PDFToJPGActivity.class);

    /**
     * The counter is bumped on the server's handler thread and read on the test thread, hence
     * atomic; it is reset before each stub starts.
     */
    private final AtomicInteger polls = new AtomicInteger();
    private File pdf;

    @Before
    public void makeInput() throws Exception {
        TestSupport.grantStorage();
        pdf = TestSupport.makePdf(new File(Constants.PARENT_DIR, "replies.pdf"), "Reply test");
    }

    @After
    public void clearSetting() {
        // Without clearing it, a later test would keep pointing at a server that has already
        // stopped.
        System.clearProperty("pdfmanager.server");
    }

    @Test
    public void theServerSettingMapsEveryAddressToThatServer() {
        // With no setting the addresses come back unchanged.
        assertEquals("https://www.pdftowordconverter.org/", Constants.getBaseURLPDFToWord());
        assertEquals("http://www.pdfprotectfree.com/Home/Upload", Constants.server("http://www.pdfprotectfree.com/Home/Upload"));
        System.setProperty("pdfmanager.server", "http://127.0.0.1:8765");
        // With the setting present the scheme is dropped and the host and path follow the server
        // base after a slash, so a service host becomes a path segment on the local server.
        assertEquals("http://127.0.0.1:8765/www.pdftowordconverter.org/", Constants.getBaseURLPDFToWord());
        assertEquals("http://127.0.0.1:8765/www.pdfprotectfree.com/Home/Upload", Constants.server("http://www.pdfprotectfree.com/Home/Upload"));
    }

    @Test
    public void aFileTheServiceRefusesEndsInFail() throws Exception {
        // The stand-in server refuses a file that is no PDF: at the upload (JPG) or when polled (the others).
        File notPdf = new File(Constants.PARENT_DIR, "notpdf.pdf");
        // The file has a .pdf name but holds plain text.
        Files.write(notPdf.toPath(), "plain text".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, which baseUrl then reports.
        ConversionServer server = ConversionServer.start(0);
        System.setProperty("pdfmanager.server", server.baseUrl());
        try {
            for (Class<? extends Activity> tool : TOOLS) {
                // The tool name serves as the assertion message; note the two spaces inside the
                // toast text.
                assertEquals(tool.getSimpleName(), "Fail  !!!", run(tool, notPdf));
            }
        } finally {
            server.stop();
        }
        // A service that answers the upload with a status other than "1" (the stand-in answers 1 or an HTTP error).
        HttpServer refusing = stub("{\"status\":\"0\"}");
        try {
            for (Class<? extends Activity> tool : TOOLS.subList(0, 3)) {
                assertEquals(tool.getSimpleName(), "Fail  !!!", run(tool, pdf));
            }
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    public void convertingIsPolledAgainUntilTheResultIsReadyOrTheScreenIsClosed() throws Exception {
        checkPolls(PDFToWordActivity.class, "converted", "www.pdftowordconverter.org/resultsj4.docx", ".docx");
        checkPolls(PDFToPPTActivity.class, "converted", "www.convertpdftopowerpoint.com/resultsj4.pptx", ".pptx");
        checkPolls(PDFToExcelActivity.class, "OK", "www.investintech.com/results/j4.xlsx", ".xlsx");
        for (Class<? extends Activity> tool : TOOLS.subList(0, 3)) {
            polls.set(0);
            // Every poll answers "converting", because stub repeats its last poll reply once the
            // list runs out.
            HttpServer stub = stub("{\"status\":\"1\",\"jobId\":\"j4\"}", "{\"status\":\"converting\"}");
            try {
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(tool, withFile(tool, pdf)).setup();
                // Two or more polls show that polling repeats on its own.
                TestSupport.waitFor(() -> polls.get() >= 2);
                screen.pause().stop().destroy();
                int left = polls.get();
                // Ten rounds of a 30 ms sleep and a main-looper idle give any poll still scheduled
                // time to fire.
                for (int i = 0; i < 10; i++) {
                    Thread.sleep(30);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                assertTrue(tool.getSimpleName(), polls.get() <= left + 1); // at most the poll under way
                // No download screen is started after the screen is gone.
                assertNull(shadowOf(screen.get()).getNextStartedActivity());
            } finally {
                stub.stop(0);
            }
        }
    }

    @Test
    public void withoutNetworkTheToolsShowNoInternet() {
        Context app = RuntimeEnvironment.getApplication();
        // The active network is reported as a disconnected Wi-Fi network, so the screens see no
        // connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.DISCONNECTED));
        for (Class<? extends Activity> tool : TOOLS) {
            ShadowToast.reset();
            Activity screen = Robolectric.buildActivity(tool).setup().get();
            // The add button checks the network before opening the picker, so no activity starts.
            screen.findViewById(R.id.plus_tv).performClick();
            assertEquals(tool.getSimpleName(), app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screen).getNextStartedActivity());
            ShadowToast.reset();
            // A screen started with a file, as the picker starts it, also shows the no-internet
            // toast.
            Robolectric.buildActivity(tool, withFile(tool, pdf)).setup();
            assertEquals(tool.getSimpleName(), app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        }
    }

    /** The tool, as the picker starts it with file, replies "converting" once and then done: it hands the result's URL on. */
    private void checkPolls(Class<? extends Activity> tool, String done, String result, String ext) throws Exception {
        polls.set(0);
        // Polls answer "converting" first and then the tool's done word, which is "converted" for
        // Word and PPT but "OK" for Excel.
        HttpServer stub = stub("{\"status\":\"1\",\"jobId\":\"j4\"}", "{\"status\":\"converting\"}",
                "{\"status\":\"" + done + "\",\"download_url\":\"results/j4" + ext + "\"}");
        try {
            Activity screen = Robolectric.buildActivity(tool, withFile(tool, pdf)).setup().get();
            TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
            Intent download = shadowOf(screen).getNextStartedActivity();
            assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
            // The relative download_url is joined to the rewritten service host, so the URL is the
            // server base, a slash, the host and then results/j4 with the extension.
            assertEquals(System.getProperty("pdfmanager.server") + "/" + result, download.getStringExtra("urlStr"));
            // The output is named after the input's base name "replies" with the result's
            // extension, inside Constants.MY_DIR.
            assertEquals(Constants.MY_DIR + "replies" + ext, download.getStringExtra("filePath"));
            // Exactly two polls were made, the converting one and the done one, so polling stopped
            // once the result was ready.
            assertEquals(2, polls.get());
        } finally {
            stub.stop(0);
        }
    }

    /** Starts tool as the picker does and returns the toast it ends with; the progress dialog is gone by then. */
    private static String run(Class<? extends Activity> tool, File file) throws Exception {
        ShadowToast.reset();
        Activity screen = Robolectric.buildActivity(tool, withFile(tool, file)).setup().get();
        // Waits for any toast, since the failure is reported only at the end of background work.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The progress dialog must be dismissed by the time the failure toast shows.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        return ShadowToast.getTextOfLatestToast();
    }

    private static Intent withFile(Class<? extends Activity> tool, File file) {
        // The "filepath" extra carries the input as the picker hands it over.
        return new Intent(RuntimeEnvironment.getApplication(), tool).putExtra("filepath", file.getPath());
    }

    /**
     * A tiny test-local service for the replies the stand-in server gives only by chance or never:
     * uploads get uploadReply, the n-th status poll gets pollReplies[n]. The setting points at it.
     */
    private HttpServer stub(String uploadReply, String... pollReplies) throws Exception {
        // Binding to loopback with port 0 gets a free local port, and backlog 0 leaves the queue
        // size to the system default.
        HttpServer stub = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        stub.createContext("/", exchange -> {
            // The request body is read fully before replying, so the client's upload completes.
            exchange.getRequestBody().readAllBytes();
            // Paths ending in getIsConverted.php count as polls, and anything else gets
            // uploadReply. getAndIncrement with the Math.min clamp gives, for two poll replies,
            // the first at poll 0 and the second at poll 1 and every poll after.
            String reply = exchange.getRequestURI().getPath().endsWith("getIsConverted.php")
                    ? pollReplies[Math.min(polls.getAndIncrement(), pollReplies.length - 1)] : uploadReply;
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        stub.start();
        // The setting now points at this server's bound port, so the caller must stop the returned
        // server when done.
        System.setProperty("pdfmanager.server", "http://127.0.0.1:" + stub.getAddress().getPort());
        return stub;
    }
}
