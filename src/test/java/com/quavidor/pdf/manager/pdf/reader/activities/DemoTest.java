/*
 * Drives the Demo screen against a local ConversionServer whose URL the app reads from the
 * pdfmanager.server system property. It places a PDF at the fixed path Demo uploads, taps send,
 * then checks for one upload log and a converting or OK status. It then deletes the sample, points
 * the property at a bare socket and checks that a second tap connects to nothing. The finally
 * block undoes the property, server, file and new folders.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.List;

import conversion.ConversionServer;

@RunWith(RobolectricTestRunner.class)
public class DemoTest {

    /**
     * Demo uploads the file at a fixed device path. The sandbox runs as root, so the test puts a
     * PDF there and removes it, and the folders it made, afterwards.
     */
    @Test
    public void sendUploadsTheSampleToPdfToExcelAndAsksForItsStatus() throws Exception {
        File sample = new File("/storage/emulated/0/PDF Tools/SPLIT_PDF/sample_p001.pdf");
        // Climbs to the highest missing folder so cleanup knows where to stop; e.g. if only
        // /storage/emulated/0 exists, made ends at PDF Tools.
        File made = sample.getParentFile();
        while (!made.getParentFile().exists()) {
            made = made.getParentFile();
        }
        ConversionServer server = ConversionServer.start(0);
        System.setProperty("pdfmanager.server", server.baseUrl());
        try {
            // mkdirs returns false when the folder already exists, so the isDirectory check keeps
            // reruns passing.
            assertTrue("cannot write " + sample, sample.getParentFile().mkdirs() || sample.getParentFile().isDirectory());
            TestSupport.makePdf(sample, "Demo sample");
            Activity demo = Robolectric.buildActivity(Demo.class).setup().get();
            demo.findViewById(R.id.sendbtn).performClick();
            // The upload runs off the click; this waits until the status answer has been logged
            // under this tag.
            TestSupport.waitFor(() -> !ShadowLog.getLogsForTag("ResponseDownalod--)").isEmpty());

            List<ShadowLog.LogItem> upload = ShadowLog.getLogsForTag("ResponseData--)");
            assertEquals(1, upload.size());
            String status = new JSONObject(ShadowLog.getLogsForTag("ResponseDownalod--)").get(0).msg).getString("status");
            assertTrue(status, status.equals("converting") || status.equals("OK"));

            // Without the sample, nothing is posted.
            sample.delete();
            // Any request the app sent would connect here; accept timing out after 2 s shows that
            // none was sent.
            try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                System.setProperty("pdfmanager.server", "http://127.0.0.1:" + listener.getLocalPort());
                demo.findViewById(R.id.sendbtn).performClick();
                listener.setSoTimeout(2000);
                assertThrows(SocketTimeoutException.class, listener::accept);
            }
        } finally {
            System.clearProperty("pdfmanager.server");
            server.stop();
            sample.delete();
            // Deletes folders from the sample's own folder up through made, stopping at made's
            // parent, which existed before the test.
            for (File dir = sample.getParentFile(); !dir.equals(made.getParentFile()); dir = dir.getParentFile()) {
                dir.delete();
            }
        }
    }
}
