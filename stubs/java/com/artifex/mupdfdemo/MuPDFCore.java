// Stand-in for the MuPDF "mupdfdemo" renderer (native, not served here): opens the PDF with
// OpenPDF to learn its page count and page sizes; it draws no page content (pages render white).
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

public class MuPDFCore {

    private final float[] pageWidths;
    private final float[] pageHeights;
    private boolean destroyed;

    /**
     * Reads the page count and the size of every page (in points, page rotation applied), then
     * closes the file. Throws when the file is not a readable PDF or has no pages.
     */
    public MuPDFCore(Context context, String filename) throws Exception {
        if (filename == null) {
            throw new Exception("No file name");
        }
        PdfReader reader;
        try {
            reader = new PdfReader(filename);
        } catch (Exception e) {
            throw new Exception("Cannot open document: " + filename, e);
        } catch (LinkageError e) {
            // e.g. an encryption scheme whose optional provider library is absent
            throw new Exception("Cannot open document: " + filename, e);
        }
        try {
            int count = reader.getNumberOfPages();
            if (count < 1) {
                throw new Exception("Document has no pages: " + filename);
            }
            pageWidths = new float[count];
            pageHeights = new float[count];
            for (int i = 0; i < count; i++) {
                Rectangle size = reader.getPageSizeWithRotation(i + 1);
                pageWidths[i] = size.getWidth();
                pageHeights[i] = size.getHeight();
            }
        } catch (RuntimeException e) {
            throw new Exception("Cannot read document: " + filename, e);
        } finally {
            reader.close();
        }
    }

    public int countPages() {
        return pageWidths.length;
    }

    /** Page size in points with its rotation applied; page is 0-based and clamped to the range. */
    public PointF getPageSize(int page) {
        int p = Math.max(0, Math.min(page, pageWidths.length - 1));
        return new PointF(pageWidths[p], pageHeights[p]);
    }

    /** Fills the bitmap with plain white: the stand-in draws no page content. */
    public void updatePage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY,
                           int patchW, int patchH, Cookie cookie) {
        if (bm != null && !bm.isRecycled() && bm.isMutable()) {
            bm.eraseColor(Color.WHITE);
        }
    }

    public void onDestroy() {
        destroyed = true;
    }

    /** Lets a caller abort a render; the stand-in renders at once, so there is nothing to abort. */
    public class Cookie {
        public Cookie() {
        }

        public void abort() {
        }

        public void destroy() {
        }
    }
}
