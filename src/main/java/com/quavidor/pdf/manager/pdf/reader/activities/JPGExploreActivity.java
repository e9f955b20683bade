/*
 * Shows the JPG images that Utility.loadFileListMulti collects for the path in the "filepath"
 * extra as a grid, and opens ImageViewActivity for a tapped image. onCreate reads the extras,
 * hides the button row and starts GetImageListTask. The task fills the shared files list off the
 * main thread, then either attaches ImageListAdapter or shows the "msg" extra as a toast and
 * closes. The adapter reads that same list, so it is only created after the task has finished
 * writing to it.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.ads.LoadAds;
import com.quavidor.pdf.manager.pdf.reader.model.MultiFilesModel;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

import java.io.File;
import java.util.ArrayList;

public class JPGExploreActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Written only by GetImageListTask's background step and read by the adapter afterwards; it
     * stays empty until the task completes.
     */
    ArrayList<MultiFilesModel> files;
    GridView gridView;
    ImageView backIV;

    /**
     * Used both as the path to scan and, unchanged, as the "filepath" extra passed on to
     * ImageViewActivity.
     */
    File file;
    /**
     * Text from the "msg" extra, shown when the scan returns nothing.
     */
    String extension, noMsg;
    Dialog dialog;

    String fromTitle;

    LoadAds loadAds;

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_image_explore);

        loadAds = LoadAds.getInstance(getApplicationContext());
        loadAds.showFullAd(1, this);

        extension = "jpg";
        // new File(null) throws NullPointerException, so callers must always supply the "filepath"
        // extra.
        file = new File(getIntent().getStringExtra("filepath"));
        noMsg = getIntent().getStringExtra("msg");
        fromTitle = getIntent().getStringExtra("fromTitle");

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        gridView = findViewById(R.id.grid_view);

        files = new ArrayList<>();

        LinearLayout buttonsLL = findViewById(R.id.buttons_ll);
        // This screen uses nothing from the shared layout's button row, so the row is hidden.
        buttonsLL.setVisibility(View.GONE);

        // Until onPostExecute runs, the grid has no adapter and shows nothing.
        new GetImageListTask().execute();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
        }
    }

    private class GetImageListTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Kept in the activity field so onPostExecute can dismiss the same dialog.
            dialog = Utility.loadingDialogShow(JPGExploreActivity.this, getResources().getString(R.string.loading_images));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Utility.loadFileListMulti(JPGExploreActivity.this, file.toString(), files, extension);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Utility.loadingDialogDismiss(dialog);
            // An empty result closes the screen right after the toast, so an empty grid is never
            // shown.
            if (files.size() > 0) {
                ImageListAdapter adapter = new ImageListAdapter();
                gridView.setAdapter(adapter);
            } else {
                Utility.ToastMassage(JPGExploreActivity.this, noMsg);
                finish();
            }
        }
    }

    private class ImageListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the index, not the model; rows read files.get directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();

                view = LayoutInflater.from(JPGExploreActivity.this).inflate(R.layout.row_images, viewGroup, false);
                holder.imageView = view.findViewById(R.id.imageview);
                holder.filenameFT = view.findViewById(R.id.filename);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.filenameFT.setText(files.get(i).getFilename());

            // With the disk cache turned off, each bind reads the file again rather than a stored
            // copy.
            Glide.with(getApplicationContext())
                    .load(new File(files.get(i).getFilepath()))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(holder.imageView);

            // A new listener is set on every bind because a recycled view still holds the previous
            // row's listener; the final index i is captured for this row.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(JPGExploreActivity.this, ImageViewActivity.class);
                    // The position is sent as a String, so the receiver has to read it with
                    // getStringExtra.
                    intent.putExtra("position", String.valueOf(i));
                    intent.putExtra("filepath", file.toString());
                    startActivity(intent);

                }
            });

            return view;
        }

        private class ViewHolder {
            ImageView imageView;
            TextView filenameFT;
        }
    }

}
