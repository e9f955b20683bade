/*
 * Lets the user tick several JPG images collected for the "filepath" extra and shares them in one
 * ACTION_SEND_MULTIPLE intent. onCreate starts GetFileListTask, which fills files in the
 * background, then attaches ImageListMultipleAdapter or shows the "msg" extra as a toast and
 * closes. Each row's checkbox flips the checked flag on its MultiFilesModel, so the models, not
 * the views, hold the selection. Pressing OK gathers the checked paths, turns each into a
 * FileProvider content URI and sends them through a chooser or straight to the app named by the
 * "package" extra, then closes.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.model.MultiFilesModel;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

import java.io.File;
import java.util.ArrayList;

public class JPGShareMultipleActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shared between the loading task, the adapter and the OK handler; the models' checked flags
     * are the only record of the selection.
     */
    ArrayList<MultiFilesModel> files;
    ImageView backIV;
    TextView okFT, cancelFT;
    GridView gridView;

    File file;
    String extension, noMsg;
    Dialog dialog;

    /**
     * An empty string means no checked path has been gathered yet; the OK handler tests for
     * exactly that.
     */
    String filesStr = "";
    /**
     * From the "package" extra: an empty value selects the chooser, any other value targets that
     * one app. The extra must be present, since equalsIgnoreCase is called on it.
     */
    String packageName;

    String fromTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_image_explore);

        extension = "jpg";
        file = new File(getIntent().getStringExtra("filepath"));
        packageName = getIntent().getStringExtra("package");
        noMsg = getIntent().getStringExtra("msg");
        // Sent as EXTRA_SUBJECT of the share intent.
        fromTitle = "PDF To JPG";

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        gridView = findViewById(R.id.grid_view);

        files = new ArrayList<>();

        // The list fills asynchronously; until the adapter is set no row can be ticked, so OK only
        // finds checked entries after loading.
        new GetFileListTask().execute();

        okFT = findViewById(R.id.ok_ft);
        cancelFT = findViewById(R.id.cancel_ft);

        okFT.setOnClickListener(this);
        cancelFT.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.cancel_ft:
                finish();
                break;
            case R.id.ok_ft:
                // Checked file paths are joined with "&&&"
                for (MultiFilesModel m : files) {
                    // Paths are taken in list order, so the shared URIs keep grid order. Example:
                    // rows a, b, c with a and c ticked give "a&&&c".
                    if (m.isChecked()) {
                        if (filesStr.equalsIgnoreCase("")) {
                            filesStr = m.getFilepath();
                        } else {
                            filesStr += "&&&" + m.getFilepath();
                        }
                    }
                }

                if (!filesStr.equalsIgnoreCase("")) {
                    ArrayList<Uri> uris = new ArrayList<>();
                    // Splitting reverses the join: "a&&&c" yields [a, c], one entry per ticked
                    // file.
                    String[] paths = filesStr.split("&&&");
                    for (String path : paths) {
                        File file = new File(path);
                        // FileProvider.getUriForFile throws IllegalArgumentException for a file
                        // outside the roots configured for this authority, so every image must lie
                        // under one of them.
                        Uri uri = FileProvider.getUriForFile(getApplicationContext(), getString(R.string.file_provider_authority), file);
                        uris.add(uri);
                    }

                    // Uses the field this.file, not the loop's local file of the same name, and
                    // its URI goes into EXTRA_TEXT next to the image streams.
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), getString(R.string.file_provider_authority), this.file);

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    intent.setType("image/*");
                    // Without this grant the receiving app could not open the content URIs.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_SUBJECT, fromTitle);
                    intent.putExtra(Intent.EXTRA_TEXT, uri);
                    // Empty package means any app may take the share, so a chooser is shown;
                    // otherwise only that app is targeted, and if it is not installed
                    // startActivity throws ActivityNotFoundException.
                    if (packageName.equalsIgnoreCase("")) {
                        startActivity(Intent.createChooser(intent, "Share with..."));
                    } else {
                        intent.setPackage(packageName);
                        try {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Utility.ToastMassage(this, noMsg);
                        }
                    }

                    // Runs whether or not the share started, including after the not-found toast.
                    finish();

                } else {
                    Utility.ToastMassage(this, "Select atleast one !!!");
                }
                break;
        }
    }

    private class GetFileListTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in the activity field so onPostExecute can dismiss it.
            dialog = Utility.loadingDialogShow(JPGShareMultipleActivity.this, getResources().getString(R.string.loading_images));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Utility.loadFileListMulti(JPGShareMultipleActivity.this, file.toString(), files, extension);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Utility.loadingDialogDismiss(dialog);
            // With no images found the screen closes at once after the toast.
            if (files.size() > 0) {
                ImageListMultipleAdapter adapter = new ImageListMultipleAdapter();
                gridView.setAdapter(adapter);
            } else {
                Utility.ToastMassage(JPGShareMultipleActivity.this, noMsg);
                finish();
            }
        }
    }

    private class ImageListMultipleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the index, not the model; rows use files.get directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {

            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(JPGShareMultipleActivity.this).inflate(R.layout.row_multi_images, viewGroup, false);
                holder.imageView = view.findViewById(R.id.imageview);
                holder.filename = view.findViewById(R.id.name);
                holder.checkBox = view.findViewById(R.id.checkbox);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }


            // The disk cache is skipped, so each bind reads the file again.
            Glide.with(getApplicationContext())
                    .load(new File(files.get(position).getFilepath()))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(holder.imageView);

            holder.filename.setText(files.get(position).getFilename());


            // Flips the model's flag; the CheckBox toggles its own look on click, so the two stay
            // in step. A new listener per bind keeps a recycled view from changing the old row's
            // model.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (files.get(position).isChecked()) {
                        files.get(position).setChecked(false);
                    } else {
                        files.get(position).setChecked(true);
                    }
                }
            });

            // A recycled view keeps the previous row's tick, so it is reset from the model on
            // every bind. setChecked does not fire the OnClickListener, so this does not flip the
            // flag again.
            if (files.get(position).isChecked()) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            return view;
        }

        private class ViewHolder {
            ImageView imageView;
            TextView filename;
            CheckBox checkBox;
        }
    }
}
