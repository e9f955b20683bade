/*
 * Shows the recent-files list and prunes the stored doc, ppt and excel download-link lists to
 * entries whose names match an existing recent file. Each onStart rebuilds every list from
 * preferences. It parses the comma-separated "name$url" link lists, turns each existing recent
 * path into a row with an icon, a size and a Today/Yesterday/date label, and marks the matching
 * link entries. The rows are then shown after the storage permission check. onPause writes back
 * only the marked entries, and only for types whose flag removeDeleteFile set.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.adapter.RecentFileListSingleAdapter;
import com.quavidor.pdf.manager.pdf.reader.model.DocFileModel;
import com.quavidor.pdf.manager.pdf.reader.model.ExcelFileModel;
import com.quavidor.pdf.manager.pdf.reader.model.FilesRecentAllModel;
import com.quavidor.pdf.manager.pdf.reader.model.PptFileModel;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.quavidor.pdf.manager.pdf.reader.utility.SharedPreferencesUtil;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RecentAllActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView backIV;
    /**
     * extension and fromStr are read from the intent; noMsg is the toast shown when no row
     * survives.
     */
    String fromStr, extension, noMsg, topRecentAll;
    ListView listView;

    /**
     * Rows for the adapter, one for each recent path that still exists on disk.
     */
    List<FilesRecentAllModel> listFileName;

    /**
     * Stored link entries for each type. An entry that removeDeleteFile replaces with true as the
     * third constructor argument is one that onPause keeps.
     */
    ArrayList<DocFileModel> docFileList;
    ArrayList<PptFileModel> pptFileList;
    ArrayList<ExcelFileModel> excelFileList ;
    String docURLAll ;
    String pptURLAll ;
    String excelURLAll ;
    String[] docArrStr,excelArrStr, pptArrStr, fileArrStr;
    /**
     * Set when a type's stored list holds any entry whose name differs from a checked recent file;
     * onPause then rewrites that type's stored list.
     */
    boolean isDocDelete = false, isExcelDelete = false, isPptdelete = false;

    /**
     * The lists are allocated once and reused; onStart clears them rather than replacing them.
     */
    public RecentAllActivity() {
        listFileName = new ArrayList<>();
        docFileList = new ArrayList<>();
        pptFileList = new ArrayList<>();
        excelFileList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_file_explore_single);
        extension       =   getIntent().getStringExtra("extension");
        noMsg           =   getIntent().getStringExtra("noMsg");
        fromStr         =   getIntent().getStringExtra("from");
        if(noMsg==null || noMsg.equalsIgnoreCase(""))
            noMsg = "File not found !!!";
        ((TextView)findViewById(R.id.title)).setText("Recent files");
        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);
        listView = findViewById(R.id.list_view);
    }

    /**
     * Runs on every return to the screen, so the rows and link lists are rebuilt from current
     * preferences and the current state of the disk each time.
     */
    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferencesUtil.RefreshRecentFileList(RecentAllActivity.this);
        topRecentAll            =  SharedPreferencesUtil.getAllRecentFile(this);
        docURLAll               =  SharedPreferencesUtil.getAllDocUrlList(this);     // docfileName$docfileURL
        pptURLAll               =  SharedPreferencesUtil.getAllPptUrlList(this);     // pptfileName$pptfileURL
        excelURLAll             =  SharedPreferencesUtil.getAllExcelUrlList(this);     // excelfileName$excelfileURL
        // Clearing first keeps repeated onStart calls from adding duplicate rows and entries.
        listFileName.clear();
        docFileList.clear();
        pptFileList.clear();
        excelFileList.clear();

        if(docURLAll!=null){
            // split(",") drops trailing empty strings. "$" is escaped because split takes a regex,
            // in which a bare $ is an end anchor. For example, "a.docx$u1,b.docx$u2" yields two
            // models.
            docArrStr = docURLAll.split(",");
            for (String entry: docArrStr ) {
                String[] sepa = entry.split("\\$");
                // Doc entries that do not split into exactly two parts are skipped.
                if (sepa.length == 2) {
                    String docFileName =  sepa[0];
                    String docURL =  sepa[1];
                    DocFileModel docFileModel = new DocFileModel(docFileName, docURL);
                    docFileList.add(docFileModel);
                }
            }
        }

        if(pptURLAll!=null){
            pptArrStr = pptURLAll.split(",");
            for (String entry : pptArrStr) {
                String[] sepa = entry.split("\\$");
                // A name or URL containing "$" splits into three or more parts, so the entry is
                // dropped, as with the other types.
                if (sepa.length == 2) {
                    String pptFileName = sepa[0];
                    String pptURL = sepa[1];
                    PptFileModel pptFileModel = new PptFileModel(pptFileName, pptURL);
                    pptFileList.add(pptFileModel);
                }
            }
        }

        if(excelURLAll!=null){
            excelArrStr = excelURLAll.split(",");
            for (String entry: excelArrStr ) {
                String[] sepa = entry.split("\\$");
                // Excel entries that do not split into exactly two parts are skipped.
                if (sepa.length == 2) {
                    String excelFileName =  sepa[0];
                    String excelURL =  sepa[1];
                    ExcelFileModel excelFileModel = new ExcelFileModel(excelFileName, excelURL);
                    excelFileList.add(excelFileModel);
                }
            }
        }

        // With no stored recent list (the refresh removes it once no entry exists), there are no
        // rows and no pruning: callAdapter shows the toast and closes the screen.
        if(topRecentAll !=null){
            // Each path becomes a row only if the file or folder still exists; a missing path is
            // skipped without notice.
            fileArrStr =   topRecentAll.split(",");
            for (String path:fileArrStr) {
                File file = new File(path);
                if(file.exists()) {
                    FilesRecentAllModel f = new FilesRecentAllModel();
                    f.setFileName(file.getName());
                    f.setFilePath(file.getAbsolutePath());

                    // PDF is matched on the extension in lower case, but docx, xlsx and pptx are
                    // matched case-sensitively against the whole path. So "A.DOCX" gets no icon or
                    // size.
                    if (Utility.getFileExtension(file).toLowerCase().endsWith("pdf")) {
                        f.setIcon(R.drawable.pdf);
                        f.setFileSize(Utility.getFileSize(file));
                    }else if(file.toString().endsWith("docx")) {
                        f.setIcon(R.drawable.doc);
                        f.setFileSize(Utility.getFileSize(file));
                    }
                    else if(file.toString().endsWith("xlsx")) {
                        f.setIcon(R.drawable.excel);
                        f.setFileSize(Utility.getFileSize(file));
                    }
                    else if(file.toString().endsWith("pptx")) {
                        f.setIcon(R.drawable.ppt);
                        f.setFileSize(Utility.getFileSize(file));
                    }
                    else if(file.toString().endsWith("_JPGs")) {
                        f.setIcon(R.drawable.jpg);
                        File[] images = file.listFiles();
                        f.setFileSize((images != null ? images.length : 0)+" Images");
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("dd,MMM yyyy HH:mm");

                    // Days are compared as formatted strings in the default time zone, so any two
                    // times on the same calendar day match.
                    SimpleDateFormat sdf_date = new SimpleDateFormat("dd/MMM/yyyy");
                    Date lastModified = new Date(file.lastModified());
                    String currentDate  = sdf_date.format(new Date());


                    Date date = new Date();
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    // Calendar handles month and year rollover when stepping back one day.
                    cal.add(Calendar.DATE, -1);
                    String yesterdayDate = sdf_date.format(cal.getTime());
                    String fileDate = sdf_date.format(lastModified);


                    if(currentDate.equalsIgnoreCase(fileDate)){
                        // The pattern's leading space plus the space after the comma gives a
                        // double space, as in "Today,  09:30".
                        SimpleDateFormat sdf_time = new SimpleDateFormat(" HH:mm");
                        f.setFileModified("Today, "+sdf_time.format(lastModified));
                    }else if(yesterdayDate.equalsIgnoreCase(fileDate)){
                        SimpleDateFormat sdf_time = new SimpleDateFormat(" HH:mm");
                        f.setFileModified("Yesterday, "+sdf_time.format(lastModified));
                    }else{
                        // Older files show the day, a comma, the short month name, the year and
                        // the time.
                        f.setFileModified(sdf.format(lastModified));
                    }

                    listFileName.add(f);
                }
            }
            // Must run after both the rows and the link lists are built, because it compares them.
            removeDeleteFile();
            // On API 23 and above without storage permission, the rows stay hidden until
            // onRequestPermissionsResult calls callAdapter; earlier versions show them at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {

                    callAdapter();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            3);
                }
            } else {
                callAdapter();
            }
        } else {
            callAdapter();
        }
    }

    /**
     * For each existing row with a doc, ppt or xls-type extension, scans that type's link list. A
     * name equal to the row's file name, ignoring case, has its entry replaced with a true-flagged
     * copy; any other name sets the type's delete flag. Example: doc entries a.docx and b.docx,
     * with only a.docx among the rows, mark a.docx and set isDocDelete, so onPause drops b.docx.
     */
    private void removeDeleteFile() {
        for(int i=0; i<listFileName.size(); i++) {
            File file = new File(listFileName.get(i).getFilePath());
            if(file.exists()) {
                // A type with no existing row leaves its list and flag untouched, so its stored
                // links survive the next pause.
                if (Utility.getFileExtension(file).toLowerCase().endsWith("doc") || Utility.getFileExtension(file).toLowerCase().endsWith("docx")) {
                    for (int j = 0; j < docFileList.size(); j++) {
                        if (docFileList.get(j).getDocFileName().equalsIgnoreCase(file.getName())) {
                            DocFileModel doc = new DocFileModel(docFileList.get(j).getDocFileName(), docFileList.get(j).getDocURL(), true);
                            docFileList.set(j, doc);
                        }else{
                            isDocDelete = true;
                        }
                    }
                } else if (Utility.getFileExtension(file).toLowerCase().endsWith("ppt") || Utility.getFileExtension(file).toLowerCase().endsWith("pptx")) {
                    for (int j = 0; j < pptFileList.size(); j++) {
                        if (pptFileList.get(j).getDocFileName().equalsIgnoreCase(file.getName())) {
                            PptFileModel ppt = new PptFileModel(pptFileList.get(j).getDocFileName(), pptFileList.get(j).getDocURL(), true);
                            pptFileList.set(j, ppt);
                        }else{
                            isPptdelete = true;
                        }
                    }
                } else if (Utility.getFileExtension(file).toLowerCase().endsWith("xls") || Utility.getFileExtension(file).toLowerCase().endsWith("xlsx")) {
                    for (int j = 0; j < excelFileList.size(); j++) {
                        if (excelFileList.get(j).getDocFileName().equalsIgnoreCase(file.getName())) {
                            ExcelFileModel excel = new ExcelFileModel(excelFileList.get(j).getDocFileName(), excelFileList.get(j).getDocURL(), true);
                            excelFileList.set(j, excel);
                        }else{
                            isExcelDelete = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty row list, whether because no recents are stored or because every path is gone,
     * shows noMsg and closes the screen.
     */
    void callAdapter(){
        if(listFileName.size()>0) {
            RecentFileListSingleAdapter adapter = new RecentFileListSingleAdapter(this, listFileName, docFileList,pptFileList, excelFileList);
            listView.setAdapter(adapter);
        }else{
            Utility.ToastMassage(this, noMsg);
            finish();
        }
    }

    /**
     * requestCode is not checked. A denial or an empty result shows a toast and finishes, so no
     * rows are shown without the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            callAdapter();

        } else {
            Utility.ToastMassage(getApplicationContext(), getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.back_iv) {
            finish();
        }
    }

    /**
     * Rewrites a type only when its flag is set. The flag is cleared first, so a later pause
     * without a new onStart does not rewrite the list again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(isDocDelete){
            isDocDelete = false;
            SharedPreferences sf = getSharedPreferences("pdfmanager", MODE_PRIVATE);
            // commit() writes synchronously, so the key is gone before the add calls append the
            // kept entries in "name$url" form. If no entry was marked, the key stays removed.
            sf.edit().remove(Constants.DOC_EXTENSION_DOWNLOAD_URL).commit();
            for (int j = 0; j < docFileList.size(); j++) {
                if(docFileList.get(j).isUsages()) {
                    SharedPreferencesUtil.addDocUrlList(RecentAllActivity.this, docFileList.get(j).getDocFileName() + "$" + docFileList.get(j).getDocURL());
                }
            }
        }
        if(isExcelDelete){
            isExcelDelete = false;
            SharedPreferences sf = getSharedPreferences("pdfmanager", MODE_PRIVATE);
            sf.edit().remove(Constants.EXCEL_EXTENSION_DOWNLOAD_URL).commit();
            for (int j = 0; j < excelFileList.size(); j++) {
                if(excelFileList.get(j).isUsages()) {
                    SharedPreferencesUtil.addExcelUrlList(RecentAllActivity.this, excelFileList.get(j).getDocFileName() + "$" + excelFileList.get(j).getDocURL());
                }
            }
        }
        if(isPptdelete){
            isPptdelete = false;
            SharedPreferences sf = getSharedPreferences("pdfmanager", MODE_PRIVATE);
            sf.edit().remove(Constants.PPT_EXTENSION_DOWNLOAD_URL).commit();
            for (int j = 0; j < pptFileList.size(); j++) {
                if(pptFileList.get(j).isUsages()) {
                    SharedPreferencesUtil.addPptUrlList(RecentAllActivity.this, pptFileList.get(j).getDocFileName() + "$" + pptFileList.get(j).getDocURL());
                }
            }
        }
    }
}
