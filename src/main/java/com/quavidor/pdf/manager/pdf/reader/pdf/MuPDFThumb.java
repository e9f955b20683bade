/*
 * Opens a document through the MuPDF core and renders its first page into a new bitmap sized from
 * the caller's bounds.
 */
package com.quavidor.pdf.manager.pdf.reader.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;

import com.artifex.mupdfdemo.MuPDFCore;

public class MuPDFThumb extends MuPDFCore {
    public MuPDFThumb(Context context, String path) throws Exception {
        super(context, path);
    }

    public Bitmap thumbOfFirstPage(int maxWidth, int maxHeight) {
        PointF pageSize = super.getPageSize(0);
        float wZoom = (float) maxWidth / pageSize.x;
        float hZoom = (float) maxHeight / pageSize.y;
        // The larger ratio makes the bitmap at least maxWidth wide and maxHeight tall,
        // overshooting one bound. For example, a 612x792 page with 200x200 gives zoom 0.3268 and a
        // 200x258 bitmap.
        float zoom = Math.max(wZoom, hZoom);
        Point p = new Point((int) (pageSize.x * zoom), (int) (pageSize.y * zoom));
        Bitmap bm = Bitmap.createBitmap(p.x, p.y, Bitmap.Config.ARGB_8888);
        super.updatePage(bm, 0, p.x, p.y, 0, 0, p.x, p.y, new Cookie());
        return bm;
    }
}
