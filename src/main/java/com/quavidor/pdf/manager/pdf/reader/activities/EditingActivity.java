package com.quavidor.pdf.manager.pdf.reader.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.artifex.mupdfdemo.MuPDFCore;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.quavidor.pdf.manager.pdf.reader.utility.SharedPreferencesUtil;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The PDF editor behind "Edit PDF": shows the pages as PdfViewActivity does; the user types a text
 * and taps the page where it goes. Save writes a copy with that text to MY_DIR/Edit_<name>.pdf
 * and opens it.
 */
public class EditingActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {
    /** Size of the placed text, in PDF points. */
    private static final float FONT_SIZE = 14f;
    private static final String NOTHING_PLACED_MSG = "Type a text and tap the page";

    EditText editText;
    TextView saveTV;
    TextView textOverlay;
    private PdfViewActivity.PageViewer pageViewer;
    private String filePathStr;

    /** The placed text, its page (0-based, -1 while nothing is placed) and its point in PDF points, origin bottom-left. */
    private String placedText;
    private int placedPage = -1;
    private float placedX, placedY;
    private boolean saving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_editing);

        MuPDFCore core = PdfViewActivity.openDocument(this);
        if (core == null) {
            return;
        }
        filePathStr = PdfViewActivity.documentPath(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(new File(filePathStr).getName());

        editText = findViewById(R.id.edit_text);
        saveTV = findViewById(R.id.save_tv);
        saveTV.setOnClickListener(this);

        FrameLayout pdfContainer = findViewById(R.id.pdfContainer);
        SeekBar pageSlider = findViewById(R.id.seekbar);
        TextView pageNumberView = findViewById(R.id.page_no);
        pageViewer = new PdfViewActivity.PageViewer(this, core, pdfContainer, pageSlider, pageNumberView) {
            @Override
            void onPageShown(int page) {
                showPlacedText();
            }
        };
        pageViewer.pageView.setOnTouchListener(this);

        // The placed text is previewed in a view over the page image.
        textOverlay = new TextView(this);
        textOverlay.setTextColor(Color.BLACK);
        textOverlay.setIncludeFontPadding(false);
        textOverlay.setSingleLine(true);
        textOverlay.setVisibility(View.GONE);
        pdfContainer.addView(textOverlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        pageViewer.showPage(0);
    }

    @Override
    protected void onDestroy() {
        if (pageViewer != null) {
            pageViewer.close();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_tv:
                if (placedPage < 0) {
                    Utility.ToastMassage(this, NOTHING_PLACED_MSG);
                } else if (!saving) {
                    saveCopy();
                }
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            v.performClick();
            placeText(event.getX(), event.getY());
        }
        return true;
    }

    /**
     * Remembers the typed text at the tapped point of the page on screen (x, y in the page
     * view's pixels) and shows it there. Taps beside the page are ignored.
     */
    private void placeText(float x, float y) {
        String text = editText.getText().toString().replace('\n', ' ').trim();
        ImageView pageView = pageViewer.pageView;
        Drawable page = pageView.getDrawable();
        if (text.equals("")) {
            Utility.ToastMassage(this, NOTHING_PLACED_MSG);
            return;
        }
        if (page == null) {
            return;
        }

        // View pixels -> bitmap pixels -> PDF points (origin bottom-left).
        float[] point = {x - pageView.getPaddingLeft(), y - pageView.getPaddingTop()};
        Matrix toBitmap = new Matrix();
        pageView.getImageMatrix().invert(toBitmap);
        toBitmap.mapPoints(point);
        int width = page.getIntrinsicWidth();
        int height = page.getIntrinsicHeight();
        if (point[0] < 0 || point[1] < 0 || point[0] > width || point[1] > height) {
            return;
        }
        PointF size = pageViewer.pageSize(pageViewer.shownPage);
        placedText = text;
        placedPage = pageViewer.shownPage;
        placedX = point[0] * size.x / width;
        placedY = size.y - point[1] * size.y / height;

        // Same size as in the saved file, with the baseline on the tapped point.
        float[] matrix = new float[9];
        pageView.getImageMatrix().getValues(matrix);
        float pixelsPerPoint = matrix[Matrix.MSCALE_X] * width / size.x;
        textOverlay.setText(text);
        textOverlay.setTextSize(TypedValue.COMPLEX_UNIT_PX, FONT_SIZE * pixelsPerPoint);
        textOverlay.setX(pageView.getLeft() + x);
        textOverlay.setY(pageView.getTop() + y + textOverlay.getPaint().getFontMetrics().ascent);
        showPlacedText();
    }

    /**
     * The preview is visible only over the page it was placed on.
     */
    private void showPlacedText() {
        boolean visible = placedPage >= 0 && placedPage == pageViewer.shownPage;
        textOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Writes the copy on a worker thread, then records it in the recent files and opens it.
     */
    private void saveCopy() {
        saving = true;
        final Dialog progressDialog = Utility.loadingDialogShow(this, "Saving file...");
        final File input = new File(filePathStr);
        final File output = RotatePDFActivity.freeOutputFile(new File(Constants.MY_DIR, "Edit_" + input.getName()));
        final String text = placedText;
        final int page = placedPage;
        final float x = placedX, y = placedY;

        new ThreadPerTaskExecutorEdit2().execute(new Runnable() {
            @Override
            public void run() {
                final boolean done = writeText(input, output, text, page, x, y);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utility.loadingDialogDismiss(progressDialog);
                        saving = false;
                        if (done) {
                            SharedPreferencesUtil.addRecentFileList(EditingActivity.this, output.toString());
                            Intent intent = new Intent(EditingActivity.this, PdfViewActivity.class);
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(output.toString()));
                            startActivity(intent);
                            finish();
                        } else {
                            Utility.ToastMassage(EditingActivity.this, "Fail  !!!");
                        }
                    }
                });
            }
        });
    }

    /**
     * Copies input to output with the text drawn in Helvetica at (x, y) points, measured from the
     * bottom-left corner of the visible page, on the given page (0-based). A failed run leaves no
     * output file.
     */
    private static boolean writeText(File input, File output, String text, int page, float x, float y) {
        try {
            PdfReader reader = new PdfReader(input.toString());
            PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(output));
            Rectangle cropBox = reader.getCropBox(page + 1);
            PdfContentByte canvas = stamper.getOverContent(page + 1);
            canvas.beginText();
            canvas.setFontAndSize(BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED), FONT_SIZE);
            canvas.showTextAligned(PdfContentByte.ALIGN_LEFT, text, cropBox.getLeft() + x, cropBox.getBottom() + y, 0);
            canvas.endText();
            stamper.close();
            reader.close();
            return true;
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            output.delete();
            return false;
        }
    }
}
