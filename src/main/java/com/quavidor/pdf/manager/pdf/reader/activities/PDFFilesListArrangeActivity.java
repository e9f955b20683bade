/*
 * Lets the user put picked PDF files in order before a merge. The paths arrive as one "filepaths"
 * extra joined with "&&&", and each becomes a FilesModel entry in listFileName. That same list is
 * handed to an adapter that an ItemTouchHelper with SwipeAndDragHelper drives. OK joins the list's
 * paths back with "&&&" in their current order and passes them to MergePDFActivity, which performs
 * the merge. Cancel reopens MergePDFActivity with no paths, so it shows only its picker button.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.adapter.FileListArrangeAdapter;
import com.quavidor.pdf.manager.pdf.reader.adapter.SwipeAndDragHelper;
import com.quavidor.pdf.manager.pdf.reader.model.FilesModel;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PDFFilesListArrangeActivity extends AppCompatActivity implements View.OnClickListener {
    List<FilesModel> listFileName = new ArrayList<>();
    String[] fileArrStr;
    TextView cancelFT, okFT;
    ImageView backIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_file_arrange_list);

        String filepathStr = getIntent().getStringExtra("filepaths");
        if (filepathStr == null)
            filepathStr = "";
        // A missing extra becomes "", which splits into one empty string, so the list then holds a
        // single entry built from an empty path.
        fileArrStr = filepathStr.split("&&&");

        for (String path : fileArrStr) {
            File file = new File(path);
            FilesModel filesModel = new FilesModel(file.getAbsolutePath(), file.getName());
            listFileName.add(filesModel);
        }

        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        FileListArrangeAdapter adapter = new FileListArrangeAdapter();
        SwipeAndDragHelper callback = new SwipeAndDragHelper(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        // The adapter holds the touch helper, and the helper is attached to the RecyclerView, so
        // the adapter and the gestures work on one helper instance.
        adapter.setTouchHelper(itemTouchHelper);
        recyclerView.setAdapter(adapter);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // listFileName itself is passed to the adapter; the OK handler later reads this same list
        // object.
        adapter.setList(listFileName);

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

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
                // MergePDFActivity starts without the "filepaths" extra, so it shows its selection
                // button and merges nothing.
                startActivity(new Intent(PDFFilesListArrangeActivity.this, MergePDFActivity.class));
                finish();
                break;
            case R.id.ok_ft:
                String joinedPaths;
                StringBuilder pathsBuilder = new StringBuilder();
                for (FilesModel filesModel : listFileName) {
                    // The first path goes in with no separator and each later one is preceded by
                    // "&&&"; for [a.pdf, b.pdf] the result is "a.pdf&&&b.pdf".
                    if (pathsBuilder.length() == 0) {
                        pathsBuilder.append(filesModel.getFilePath());
                    } else {
                        pathsBuilder.append("&&&");
                        pathsBuilder.append(filesModel.getFilePath());
                    }
                }
                joinedPaths = pathsBuilder.toString();
                // The separator only appears when the list holds two or more entries, so a single
                // file gets the "Select two files" toast instead of a merge.
                if (joinedPaths.contains("&&&")) {
                    if (Utility.isNetworkConnected(PDFFilesListArrangeActivity.this)) {
                        Intent intent = new Intent(PDFFilesListArrangeActivity.this, MergePDFActivity.class);
                        intent.putExtra("filepaths", pathsBuilder.toString());
                        startActivity(intent);
                        // Finishing keeps the user from coming back to this list with Back after
                        // the merge screen opens.
                        finish();
                    } else {
                        Utility.ToastMassage(PDFFilesListArrangeActivity.this, getString(R.string.no_internet));
                    }
                } else {
                    Utility.ToastMassage(PDFFilesListArrangeActivity.this, "Select two files !!!");
                }

                break;
            default:
                break;
        }
    }
}
