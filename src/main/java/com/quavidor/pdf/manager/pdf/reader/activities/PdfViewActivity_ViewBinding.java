/*
 * Binds five PdfViewActivity fields to views looked up by id under a root view and sets them back
 * to null on unbind.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quavidor.pdf.manager.pdf.reader.R;

public class PdfViewActivity_ViewBinding implements Unbinder {

  private PdfViewActivity target;

  public PdfViewActivity_ViewBinding(PdfViewActivity target) {
    // With no root given, the window's decor view is used, so lookups cover the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  public PdfViewActivity_ViewBinding(PdfViewActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type; the quoted field name
    // appears in that error.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mPageSlider = Utils.findRequiredViewAsType(source, R.id.seekbar, "field 'mPageSlider'", SeekBar.class);
    target.mPageNumberView = Utils.findRequiredViewAsType(source, R.id.page_no, "field 'mPageNumberView'", TextView.class);
    target.pdfContainer = Utils.findRequiredViewAsType(source, R.id.pdfContainer, "field 'pdfContainer'", FrameLayout.class);
    target.bottomSheet = Utils.findRequiredViewAsType(source, R.id.bottom_sheet, "field 'bottomSheet'", LinearLayout.class);

  }

  @Override
  public void unbind() {
    PdfViewActivity target = this.target;
    // Clearing target first makes a second unbind call throw instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    target.toolbar = null;

    target.mPageSlider = null;
    target.mPageNumberView = null;
    target.pdfContainer = null;
    target.bottomSheet = null;

  }
}
