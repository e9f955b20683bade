/*
 * Shows the files that match an extension filter so the user can pick one. onCreate shows a
 * full-screen ad, reads the "extension", "noMsg" and "from" extras, and starts GetFileListTask.
 * That task fills the list off the main thread and then hands it, with the origin tag, to
 * FileListSingleAdapter. When nothing matches, it shows a toast and closes; back simply closes.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.adapter.FileListSingleAdapter;
import com.quavidor.pdf.manager.pdf.reader.ads.LoadAds;
import com.quavidor.pdf.manager.pdf.reader.model.FileModel;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

import java.util.ArrayList;

public class FileExploreSingleActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * fromStr is the caller's origin tag, such as "exceltopdf", passed unchanged to the adapter.
     */
    String extension = "", noMsg = "", fromStr = "";
    Dialog dialog;
    ListView listView;
    ArrayList<FileModel> files;
    LoadAds loadAds;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_file_explore_single);

        loadAds = LoadAds.getInstance(getApplicationContext());
        loadAds.showFullAd(1, FileExploreSingleActivity.this);

        extension = getIntent().getStringExtra("extension");
        noMsg = getIntent().getStringExtra("noMsg");
        fromStr = getIntent().getStringExtra("from");
        // A missing or empty message falls back to a generic text.
        if (noMsg == null || noMsg.equalsIgnoreCase("")) {
            noMsg = "File not found !!!";
        }
        ImageView backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        listView = findViewById(R.id.list_view);
        files = new ArrayList<>();
        new GetFileListTask().execute();
    }

    private class GetFileListTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = Utility.loadingDialogShow(FileExploreSingleActivity.this, getResources().getString(R.string.loading_file));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Writes into files on a worker thread; the adapter is created only after loading
            // ends.
            Utility.loadFileList(FileExploreSingleActivity.this, Constants.PARENT_DIR, files, extension);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Utility.loadingDialogDismiss(dialog);
            if (files.size() > 0) {
                // What happens when a row is chosen is decided by FileListSingleAdapter, using
                // fromStr.
                FileListSingleAdapter adapter = new FileListSingleAdapter(FileExploreSingleActivity.this, files, fromStr);
                listView.setAdapter(adapter);
            } else {
                // With no matching files, the toast is shown and the screen closes instead of
                // showing an empty list.
                Utility.ToastMassage(FileExploreSingleActivity.this, noMsg);
                finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_iv:
                finish();
                break;
        }
    }
}
