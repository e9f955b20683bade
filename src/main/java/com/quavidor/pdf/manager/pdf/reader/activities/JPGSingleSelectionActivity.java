/*
 * Lists the JPG images found under Constants.PARENT_DIR, ordered by descending modification time,
 * and hands the tapped one to JPGToPDFActivity, closing itself afterwards. onCreate requests a
 * full-screen ad, hides the button row and starts GetImages. The task fills files in the
 * background, then on the main thread sorts the list and attaches ImageListAdapter, or shows a
 * toast and closes when nothing was found. The sort and the adapter work on the same list, so the
 * sort finishes before the adapter is set and row indexes always follow the sorted order.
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
import com.quavidor.pdf.manager.pdf.reader.model.FileModel;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class JPGSingleSelectionActivity extends AppCompatActivity implements View.OnClickListener {

    Dialog dialog;
    File file;
    ImageView backIV;
    /**
     * Filled by GetImages, reordered in place by its sort, then read by the adapter; row index i
     * maps straight to this list.
     */
    ArrayList<FileModel> files;
    GridView gridView;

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

        files = new ArrayList<>();

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        gridView = findViewById(R.id.grid_view);

        LinearLayout buttonsLL = findViewById(R.id.buttons_ll);
        // This screen needs nothing from the shared layout's button row, so it is hidden.
        buttonsLL.setVisibility(View.GONE);

        // The grid stays empty until the task's onPostExecute sets the adapter.
        new GetImages().execute();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
        }
    }

    private class GetImages extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Kept in the activity field so onPostExecute can dismiss it.
            dialog = Utility.loadingDialogShow(JPGSingleSelectionActivity.this, getResources().getString(R.string.loading_images));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The root comes from Constants rather than the intent, so this screen reads no
            // extras.
            Utility.loadFileList(JPGSingleSelectionActivity.this, Constants.PARENT_DIR, files, "jpg");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Any exception in dismissing, sorting or setting the adapter is printed and
            // swallowed, so the screen can stay with no adapter and no toast.
            try {
                Utility.loadingDialogDismiss(dialog);
                if (files.size() > 0) {
                    // Newest first
                    Collections.sort(files, new Comparator<FileModel>() {
                        @Override
                        public int compare(FileModel model, FileModel t1) {
                            // Long.compare avoids the overflow that subtracting timestamps could
                            // cause. Comparing t1 against model puts larger times first, so times
                            // 1000 and 2000 sort as 2000, then 1000.
                            return Long.compare(t1.getLastmodified(), model.getLastmodified());
                        }
                    });
                    ImageListAdapter adapter = new ImageListAdapter();
                    gridView.setAdapter(adapter);
                } else {
                    // Closing right after the toast means an empty grid is never shown.
                    Utility.ToastMassage(JPGSingleSelectionActivity.this, "No images found !!!");
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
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

                view = LayoutInflater.from(JPGSingleSelectionActivity.this).inflate(R.layout.row_images, viewGroup, false);
                holder.imageView = view.findViewById(R.id.imageview);
                holder.filenameFT = view.findViewById(R.id.filename);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.filenameFT.setText(files.get(i).getFilename());

            // With the disk cache turned off, each bind loads the image again.
            Glide.with(getApplicationContext())
                    .load(files.get(i))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(holder.imageView);

            // Set on every bind so a recycled view does not keep the previous row's index.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(JPGSingleSelectionActivity.this, JPGToPDFActivity.class);
                    intent.putExtra("filepath", files.get(i).toString());
                    startActivity(intent);
                    // Finishing takes this picker off the back stack, so going back from
                    // JPGToPDFActivity does not return to it.
                    finish();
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
