package com.quavidor.pdf.manager.pdf.reader.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.artifex.mupdfdemo.MuPDFCore;
import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

import java.io.File;
import java.util.concurrent.Executor;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * Shows a PDF one page at a time. The path comes as the intent data, either Uri.parse(path) or a
 * file:// Uri; the slider at the bottom moves through the pages.
 */
public class PdfViewActivity extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.seekbar)
    SeekBar mPageSlider;
    @BindView(R.id.page_no)
    TextView mPageNumberView;
    @BindView(R.id.pdfContainer)
    FrameLayout pdfContainer;
    @BindView(R.id.bottom_sheet)
    LinearLayout bottomSheet;

    private PageViewer pageViewer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_pdf_view);
        ButterKnife.bind(this);

        MuPDFCore core = openDocument(this);
        if (core == null) {
            return;
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(new File(documentPath(this)).getName());

        pageViewer = new PageViewer(this, core, pdfContainer, mPageSlider, mPageNumberView);
        pageViewer.showPage(0);
    }

    @Override
    protected void onDestroy() {
        if (pageViewer != null) {
            pageViewer.close();
        }
        super.onDestroy();
    }

    /**
     * The file path in the intent data. A plain path given as Uri.parse(path) is taken as it is,
     * so that names with '#', '?' or '%' stay whole; a file:// Uri gives its path.
     */
    static String documentPath(Activity activity) {
        Uri uri = activity.getIntent().getData();
        return uri.getScheme() == null ? uri.toString() : uri.getPath();
    }

    /**
     * Opens the PDF named by the intent data. If it cannot be opened, a toast is shown, the
     * activity finishes and null is returned.
     */
    static MuPDFCore openDocument(Activity activity) {
        try {
            return new MuPDFCore(activity, documentPath(activity));
        } catch (Exception e) {
            e.printStackTrace();
            Utility.ToastMassage(activity, "Cannot open this PDF file !!!");
            activity.finish();
            return null;
        }
    }

    /**
     * Shows one page of an open document at a time: the page image (an ImageView added to the
     * container), the slider over the pages and the "n / N" label. Pages are drawn off the main
     * thread. EditingActivity uses it as well.
     */
    static class PageViewer implements SeekBar.OnSeekBarChangeListener {
        final ImageView pageView;
        /** The page asked for last; read by the drawing threads, which skip pages no longer wanted. */
        volatile int currentPage = -1;
        /** The page whose image is on screen, -1 before the first one is drawn. */
        int shownPage = -1;

        private final MuPDFCore core;
        private final int pageCount;
        private final Activity activity;
        private final TextView pageNumberView;
        private final Executor executor = new ThreadPerTaskExecutor();
        private boolean closed;

        PageViewer(Activity activity, MuPDFCore core, FrameLayout container, SeekBar slider, TextView pageNumberView) {
            this.activity = activity;
            this.core = core;
            this.pageNumberView = pageNumberView;
            pageCount = core.countPages();

            pageView = new ImageView(activity);
            pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(pageView, 0, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            slider.setMax(Math.max(0, pageCount - 1));
            slider.setOnSeekBarChangeListener(this);
        }

        /**
         * Draws the page (0-based) as wide as the container, or the screen before the first
         * layout. Only the page asked for last is put on screen.
         */
        void showPage(final int page) {
            currentPage = page;
            pageNumberView.setText((page + 1) + " / " + pageCount);

            int width = pageView.getWidth();
            if (width <= 0) {
                width = activity.getResources().getDisplayMetrics().widthPixels;
            }
            final int pageWidth = width;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = renderPage(page, pageWidth);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap != null && page == currentPage) {
                                pageView.setImageBitmap(bitmap);
                                shownPage = page;
                                onPageShown(page);
                            }
                        }
                    });
                }
            });
        }

        /**
         * Called on the main thread once the image of a page is on screen. Does nothing here.
         */
        void onPageShown(int page) {
        }

        /**
         * The page's size in PDF points, rotation applied.
         */
        PointF pageSize(int page) {
            synchronized (core) {
                return core.getPageSize(page);
            }
        }

        /**
         * Renders the whole page into a bitmap of the given width, keeping the page's proportions.
         * Returns null when the page is no longer wanted, the document is closed or drawing fails.
         */
        private Bitmap renderPage(int page, int width) {
            synchronized (core) {
                if (closed || page != currentPage) {
                    return null;
                }
                try {
                    PointF size = core.getPageSize(page);
                    int height = Math.max(1, (int) (width * size.y / size.x));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    core.updatePage(bitmap, page, width, height, 0, 0, width, height, core.new Cookie());
                    return bitmap;
                } catch (RuntimeException | OutOfMemoryError e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        /**
         * Releases the document; pages still being drawn are dropped.
         */
        void close() {
            synchronized (core) {
                closed = true;
                core.onDestroy();
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (progress != currentPage) {
                showPage(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
