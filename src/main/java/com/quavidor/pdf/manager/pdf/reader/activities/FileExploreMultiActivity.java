/*
 * Lets the user pick several files for merging. onCreate shows a full-screen ad, reads the
 * extension filter and empty-list message, and starts GetFileListTask. That task fills the shared
 * list in the background, sorts it newest first and attaches FileListMultipleAdapter. Row
 * checkboxes and the header checkbox set flags on the same MultiFilesModel objects. OK joins the
 * checked paths with "&&&" and, if at least two are chosen and the network is up, passes them to
 * PDFFilesListArrangeActivity; cancel and back return to MergePDFActivity.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.ads.LoadAds;
import com.quavidor.pdf.manager.pdf.reader.model.MultiFilesModel;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FileExploreMultiActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * filesStr holds the joined selection built on OK; it is reset to "" whenever the selection is
     * refused, so the next tap rebuilds it from scratch.
     */
    String extension="", noMsg="", filesStr = "";
    Dialog dialog;
    ListView listView;
    CheckBox checkBox;
    TextView okFT, cancelFT;
    FileListMultipleAdapter adapter;
    ImageView backIV;
    /**
     * Shared by the background loader, the adapter and both checkbox handlers; each model carries
     * its own checked state.
     */
    ArrayList<MultiFilesModel> files;
    LoadAds loadAds;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_file_explore_multi);

        loadAds = LoadAds.getInstance(getApplicationContext());
        loadAds.showFullAd(1, FileExploreMultiActivity.this);

        // The extension may be null when the extra is absent; it is passed unchanged to the
        // loader.
        extension = getIntent().getStringExtra("extension");
        noMsg = getIntent().getStringExtra("noMsg");
        if (noMsg == null || noMsg.equalsIgnoreCase("")) {
            noMsg = "File not found !!!";
        }
        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        checkBox = findViewById(R.id.checkboxMain);
        checkBox.setOnCheckedChangeListener(this);

        listView = findViewById(R.id.list_view);
        files = new ArrayList<>();
        okFT = findViewById(R.id.ok_ft);
        cancelFT = findViewById(R.id.cancel_ft);
        okFT.setOnClickListener(this);
        cancelFT.setOnClickListener(this);
        new GetFileListTask().execute();
    }

    private class GetFileListTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = Utility.loadingDialogShow(FileExploreMultiActivity.this, getResources().getString(R.string.loading_file));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Fills files on a worker thread; the adapter is only created in onPostExecute, so the
            // list is not displayed while it is being filled.
            Utility.loadFileListMulti(FileExploreMultiActivity.this, Constants.PARENT_DIR, files, extension);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Utility.loadingDialogDismiss(dialog);
            if (files.size() > 0) {
                Collections.sort(files, new Comparator<MultiFilesModel>() {
                    @Override
                    public int compare(MultiFilesModel e1, MultiFilesModel e2) {
                        // Arguments are swapped for descending order: a file modified at 2000 ms
                        // sorts before one at 1000 ms, because compare(1000-file, 2000-file) is
                        // positive.
                        return Long.compare(e2.getLastmodified(), e1.getLastmodified());
                    }
                });
                adapter = new FileListMultipleAdapter();
                listView.setAdapter(adapter);
            } else {
                // With no matching files, a toast is shown and the screen closes before any list
                // appears.
                Utility.ToastMassage(FileExploreMultiActivity.this, noMsg);
                finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_ft:
            case R.id.back_iv:
                // Cancel and back both start MergePDFActivity explicitly instead of relying on the
                // back stack.
                startActivity(new Intent(FileExploreMultiActivity.this, MergePDFActivity.class));
                finish();
                break;
            case R.id.ok_ft:
                // Checked paths are joined in list order: a, b, c gives "a&&&b&&&c", while a
                // single path gets no separator.
                for (MultiFilesModel model : files) {
                    if (model.isChecked()) {
                        if (filesStr.equalsIgnoreCase("")) {
                            filesStr = model.getFilepath();
                        } else {
                            filesStr = filesStr + "&&&" + model.getFilepath();
                        }
                    }
                }
                // The separator appears only when two or more files are checked, so this test
                // enforces the minimum of two.
                if (filesStr.contains("&&&")) {
                    //Checking Network
                    if (Utility.isNetworkConnected(FileExploreMultiActivity.this)) {
                        Intent intent = new Intent(FileExploreMultiActivity.this, PDFFilesListArrangeActivity.class);
                        intent.putExtra("filepaths", filesStr);
                        startActivity(intent);
                        finish();
                    } else {
                        Utility.ToastMassage(FileExploreMultiActivity.this, getString(R.string.no_internet));
                        filesStr = "";
                    }
                } else {
                    Utility.ToastMassage(FileExploreMultiActivity.this, "Select two files !!!");
                    filesStr = "";
                }
                break;
        }
    }

    /**
     * The header checkbox sets every row to its state, then redraws the list once it is shown.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            for (int x = 0; x < files.size(); x++) {
                files.get(x).setChecked(true);
            }
        } else {
            for (int x = 0; x < files.size(); x++) {
                files.get(x).setChecked(false);
            }
        }
        // The adapter exists only once loading has found files.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the activity's files list directly; getItem returns the position, not the model.
     */
    private class FileListMultipleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            // Rows are recycled: a new row is inflated only when no view is handed back, and its
            // child views are cached in the tag.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(FileExploreMultiActivity.this).inflate(R.layout.row_multi_file, viewGroup, false);

                holder.filename = view.findViewById(R.id.filename);
                holder.checkBox = view.findViewById(R.id.checkbox);
                holder.size = view.findViewById(R.id.filesize);
                holder.modified = view.findViewById(R.id.modified);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.filename.setText(files.get(i).getFilename());
            final int finalI = i;
            // The listener is set on every bind because a recycled row may now show another
            // position. It flips only the model, since the CheckBox has already toggled its own
            // display.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (files.get(finalI).isChecked()) {
                        files.get(finalI).setChecked(false);
                    } else {
                        files.get(finalI).setChecked(true);
                    }
                }
            });
            // The display is set from the model so a recycled row never shows the previous row's
            // state; setChecked does not fire the click listener above.
            if (files.get(i).isChecked()) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            // The size is stored as text and must be a plain decimal number for Long.parseLong.
            holder.size.setText(Utility.getStringSizeLengthFile(Long.parseLong(files.get(i).getSize())));
            SimpleDateFormat full_date_format = new SimpleDateFormat("dd,MMM yyyy HH:mm");
            SimpleDateFormat small_date_format = new SimpleDateFormat("dd/MMM/yyyy");
            Date last_modified_date = new Date(files.get(i).getLastmodified());
            // Days are compared as "dd/MMM/yyyy" strings in the default time zone; yesterday is
            // found by subtracting one calendar day from now.
            String current_date = small_date_format.format(new Date());
            Date today = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(today);
            c.add(Calendar.DATE, -1);
            String yesterday = small_date_format.format(c.getTime());
            String last_modified = small_date_format.format(last_modified_date);
            if (current_date.equalsIgnoreCase(last_modified)) {
                // The leading space in the " HH:mm" pattern gives a label such as "Today,  14:05"
                // with two spaces; older files use the "dd,MMM yyyy HH:mm" pattern.
                full_date_format = new SimpleDateFormat(" HH:mm");
                last_modified = "Today, " + full_date_format.format(last_modified_date);
            } else if (yesterday.equalsIgnoreCase(last_modified)) {
                full_date_format = new SimpleDateFormat(" HH:mm");
                last_modified = "Yesterday, " + full_date_format.format(last_modified_date);
            } else {
                last_modified = full_date_format.format(last_modified_date);
            }
            holder.modified.setText(last_modified);
            return view;
        }

        private class ViewHolder {
            TextView filename, size, modified;
            CheckBox checkBox;
        }
    }

}
