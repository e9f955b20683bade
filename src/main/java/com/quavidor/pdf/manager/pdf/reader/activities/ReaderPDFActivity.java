/*
 * Lists the PDFs found under Constants.PARENT_DIR in a ListView, and opens the one tapped in
 * PdfViewActivity. GetFileListTask fills the shared files list off the main thread, sorts it, and
 * only then hands it to PDFListAdapter; an empty result shows a toast and closes the screen. Each
 * row's icon starts as the plain PDF drawable, and a ThumbnailTask is queued for it. The path
 * stored as the icon's tag, together with the thumbnails cache that both getView and the tasks
 * read, decides whether a finished thumbnail is still shown.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.ads.LoadAds;
import com.quavidor.pdf.manager.pdf.reader.model.FileModel;
import com.quavidor.pdf.manager.pdf.reader.pdf.PDFBookData;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * The "Reader" entry: lists every PDF on the storage, newest first, each with a thumbnail of its
 * first page. Tapping a row opens it in PdfViewActivity.
 */
public class ReaderPDFActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The loading dialog: set in onPreExecute and dismissed in onPostExecute.
     */
    Dialog dialog;
    ListView listView;
    /**
     * Filled on the background thread. The adapter is only set after onPostExecute, so the
     * ListView never reads the list while it is still being filled or sorted.
     */
    ArrayList<FileModel> files;
    LoadAds loadAds;

    /** Thumbnails already drawn, by path, so scrolling back does not open the file again. */
    private LruCache<String, Bitmap> thumbnails;
    private int thumbnailSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_file_explore_single);

        loadAds = LoadAds.getInstance(getApplicationContext());
        loadAds.showFullAd(1, ReaderPDFActivity.this);

        ImageView backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);
        TextView titleTV = findViewById(R.id.title);
        titleTV.setText("PDF Reader");

        // A thumbnail is at most 48dp wide; the cache holds up to 1/16 of the app's memory.
        thumbnailSize = (int) (48 * getResources().getDisplayMetrics().density);
        // The limit is counted in bytes because sizeOf below returns each bitmap's byte count.
        // With a 256 MB heap limit the cache keeps about 16 MB, and a 144×144 ARGB_8888 thumbnail
        // counts 82,944 bytes of that.
        thumbnails = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // This must use the same unit as the limit passed to the constructor. Without it
                // every entry would count as 1, and the cache would hold millions of bitmaps
                // before evicting any.
                return value.getByteCount();
            }
        };

        listView = findViewById(R.id.list_view);
        files = new ArrayList<>();
        // The files list stays empty, and no adapter is set, until this task finishes.
        new GetFileListTask().execute();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_iv:
                finish();
                break;
        }
    }

    private class GetFileListTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = Utility.loadingDialogShow(ReaderPDFActivity.this, getResources().getString(R.string.loading_file));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Adds the entries with the "pdf" extension found under Constants.PARENT_DIR to files,
            // before the sort below runs.
            Utility.loadFileList(ReaderPDFActivity.this, Constants.PARENT_DIR, files, "pdf");
            // Newest first
            Collections.sort(files, new Comparator<FileModel>() {
                @Override
                public int compare(FileModel f1, FileModel f2) {
                    // f2 is compared first, which gives descending order: with times 200 and 100,
                    // the file at 200 comes first. Long.compare cannot overflow the way a
                    // subtraction cast to int could.
                    return Long.compare(f2.getLastmodified(), f1.getLastmodified());
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Utility.loadingDialogDismiss(dialog);
            // With no files the adapter is never set: the user sees a toast and the screen closes.
            if (files.size() > 0) {
                listView.setAdapter(new PDFListAdapter());
            } else {
                Utility.ToastMassage(ReaderPDFActivity.this, "PDF file not found !!!");
                finish();
            }
        }
    }

    /**
     * Draws the first page of one PDF off the main thread and puts it into the row's icon, unless
     * the row has been reused for another file meanwhile. A file that cannot be drawn keeps the
     * plain PDF icon.
     */
    private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageView iconView;
        private final String path;

        ThumbnailTask(ImageView iconView, String path) {
            this.iconView = iconView;
            this.path = path;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Tasks run one after another; a row scrolled away meanwhile is skipped.
            if (!path.equals(iconView.getTag())) {
                return null;
            }
            // The cache is checked again here because an earlier task in the queue may already
            // have drawn this path, for example when a row was bound twice before its first task
            // ran.
            Bitmap bitmap = thumbnails.get(path);
            if (bitmap == null) {
                try {
                    // The thumbnail fits within thumbnailSize by thumbnailSize. A null result or
                    // an exception leaves nothing cached, so the next bind of this file tries
                    // again.
                    bitmap = new PDFBookData(path).getThumbnail(thumbnailSize, thumbnailSize);
                    if (bitmap != null) {
                        thumbnails.put(path, bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The tag is checked again on the main thread, because the row may have been bound to
            // another file while the page was being drawn.
            if (bitmap != null && path.equals(iconView.getTag())) {
                iconView.setImageBitmap(bitmap);
            }
        }
    }

    private class PDFListAdapter extends BaseAdapter {
        /**
         * Gives the day, a comma, the short month, the year and the 24-hour time. It is only used
         * from getView on the main thread.
         */
        private final SimpleDateFormat formatter = new SimpleDateFormat("dd,MMM yyyy HH:mm");

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int i) {
            return files.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position; rows have no stable ids.
            return i;
        }

        private class ViewHolder {
            ImageView icon;
            TextView filename;
            TextView size;
            TextView modified;
            RelativeLayout relativeLayout;

            ViewHolder(View view) {
                filename = view.findViewById(R.id.filename);
                icon = view.findViewById(R.id.file_icon);
                size = view.findViewById(R.id.filesize);
                modified = view.findViewById(R.id.modified);
                relativeLayout = view.findViewById(R.id.row_file_rl);
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // The row view's own tag holds the ViewHolder. The icon's tag is a separate slot that
            // holds the file path.
            if (view == null) {
                view = LayoutInflater.from(ReaderPDFActivity.this).inflate(R.layout.row_single_file, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final FileModel file = files.get(position);
            holder.filename.setText(file.getFilename());
            holder.filename.setSelected(true);
            // The size is kept as text and parsed here, so it must be a decimal count of bytes or
            // parseLong throws NumberFormatException.
            holder.size.setText(Utility.getStringSizeLengthFile(Long.parseLong(file.getSize())));
            holder.modified.setText(formatter.format(new Date(file.getLastmodified())));

            // The tag names the file the icon belongs to, so a late thumbnail for a reused row is
            // not shown.
            holder.icon.setTag(file.getFilepath());
            Bitmap thumbnail = thumbnails.get(file.getFilepath());
            if (thumbnail != null) {
                holder.icon.setImageBitmap(thumbnail);
            } else {
                // The placeholder is reset on every bind without a cached thumbnail, so a reused
                // row never shows the previous file's image while its own is drawn.
                holder.icon.setImageResource(R.drawable.pdf);
                new ThumbnailTask(holder.icon, file.getFilepath()).execute();
            }

            // The listener is replaced on every bind and captures this position's file, so a
            // reused row opens the file it now shows.
            holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ReaderPDFActivity.this, PdfViewActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    // Uri.parse on a plain path gives a Uri with no scheme, which
                    // PdfViewActivity.documentPath returns whole.
                    intent.setData(Uri.parse(file.getFilepath()));
                    startActivity(intent);
                }
            });
            return view;
        }
    }
}
