/*
 * Shows recent files whose icon, name, size and modified text arrive ready-formatted in
 * `FilesRecentAllModel`, and opens a tapped file by its kind. The file's existence is checked at
 * tap time, and a missing file shows a toast. PDFs go to the in-app viewer, and paths ending in
 * "_JPGs" go to an image browser. Word, Excel and PowerPoint files open a web view whose URL is a
 * base address plus a value found by matching the file name in the matching lookup list. Anything
 * else goes to an external viewer, with its MIME type guessed from the file's content. Unlike the
 * picker adapter, this one never finishes the current activity.
 */
package com.quavidor.pdf.manager.pdf.reader.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.activities.JPGExploreActivity;
import com.quavidor.pdf.manager.pdf.reader.activities.PdfViewActivity;
import com.quavidor.pdf.manager.pdf.reader.activities.WebViewActivity;
import com.quavidor.pdf.manager.pdf.reader.model.DocFileModel;
import com.quavidor.pdf.manager.pdf.reader.model.ExcelFileModel;
import com.quavidor.pdf.manager.pdf.reader.model.FilesRecentAllModel;
import com.quavidor.pdf.manager.pdf.reader.model.PptFileModel;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class RecentFileListSingleAdapter extends BaseAdapter {
    private List<FilesRecentAllModel> files;
    private Activity activity;
    /**
     * Lookup tables, read only by `getDocFile`, `getPptlFile` and `getExcelFile`. They map a local
     * file name to the URL suffix appended to the conversion base URL.
     */
    ArrayList<DocFileModel> docFileList;
    ArrayList<PptFileModel> pptFileList;
    ArrayList<ExcelFileModel> excelFileList;
    public RecentFileListSingleAdapter(Activity context, List<FilesRecentAllModel> files,
                                       ArrayList<DocFileModel> docFileList,
                                       ArrayList<PptFileModel> pptFileList,
                                       ArrayList<ExcelFileModel> excelFileList) {
        this.activity = context;
        this.files = files;
        this.docFileList = docFileList;
        this.pptFileList = pptFileList;
        this.excelFileList = excelFileList;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the boxed position, not the `FilesRecentAllModel` entry.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private class ViewHolder {

        ViewHolder(View view) {
            imageView = view.findViewById(R.id.file_icon);
            filename = view.findViewById(R.id.filename);
            size = view.findViewById(R.id.filesize);
            modified = view.findViewById(R.id.modified);

            relativeLayout = view.findViewById(R.id.row_file_rl);
        }

        ImageView imageView;
        TextView filename;
        TextView size;
        TextView modified;
        RelativeLayout relativeLayout;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            view = inflater.inflate(R.layout.row_single_file, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The icon is a drawable resource id stored on the model. Size and modified text are shown
        // verbatim, with no formatting done here.
        holder.imageView.setImageResource(files.get(position).getIcon());
        holder.filename.setText(files.get(position).getFileName());
        holder.size.setText(files.get(position).getFileSize());
        holder.modified.setText(files.get(position).getFileModified());

        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(files.get(position).getFilePath());

                // Existence is checked at tap time, because the file may have been deleted after
                // the list was built.
                if (file.exists()) {
                    if (Utility.getFileExtension(file).toLowerCase().endsWith("pdf")) {
                        Intent intent = new Intent(activity, PdfViewActivity.class);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.fromFile(file));
                        activity.startActivity(intent);
                    } else if (file.toString().endsWith("_JPGs")) {
                        Intent intent = new Intent(activity, JPGExploreActivity.class);
                        intent.putExtra("filepath", file.toString());
                        intent.putExtra("package", "");
                        intent.putExtra("msg", "Folder empty found !!!");
                        activity.startActivity(intent);
                    } else {
                        Intent intent = new Intent(activity, WebViewActivity.class);

                        // These branches test the extension's ending, so both the legacy and the
                        // newer Office suffix of each format take the same route.
                        if (Utility.getFileExtension(file).toLowerCase().endsWith("doc") ||
                                Utility.getFileExtension(file).toLowerCase().endsWith("docx")) {
                            // When no lookup entry has this name, the suffix is "" and the web
                            // view gets just the base URL.
                            String docIdStr = getDocFile(file.getName());
                            intent.putExtra("downloadUrl", Constants.getBaseURLPDFToWord() + docIdStr);
                            activity.startActivity(intent);
                        } else if (Utility.getFileExtension(file).toLowerCase().endsWith("xls") ||
                                Utility.getFileExtension(file).toLowerCase().endsWith("xlsx")) {
                            String docIdStr = getExcelFile(file.getName());
                            intent.putExtra("downloadUrl", Constants.getBaseURLPDFToExcel() + docIdStr);
                            activity.startActivity(intent);
                        } else if (Utility.getFileExtension(file).toLowerCase().endsWith("ppt") ||
                                Utility.getFileExtension(file).toLowerCase().endsWith("pptx")) {
                            String docIdStr = getPptlFile(file.getName());
                            intent.putExtra("downloadUrl", Constants.getBaseURLPDFToPPT() + docIdStr);
                            activity.startActivity(intent);
                        } else {
                            try {
                                String mime;
                                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Uri uri;
                                // API 23 and up use a `FileProvider` content URI under the
                                // authority from resources. Older versions pass a raw file URI.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    uri = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority), file);
                                } else {
                                    uri = Uri.fromFile(file);
                                }
                                // `guessContentTypeFromStream` needs mark/reset support, which the
                                // `BufferedInputStream` wrapper provides. It sniffs only the
                                // leading bytes and returns null when it recognises nothing,
                                // leaving the intent untyped.
                                mime = URLConnection.guessContentTypeFromStream(new BufferedInputStream(new FileInputStream(file)));
                                // `setFlags` overwrites the `FLAG_ACTIVITY_NEW_TASK` set earlier.
                                // Only NO_HISTORY plus the read grant added next remain.
                                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                // The grant lets the receiving app read the content URI produced
                                // by `FileProvider`.
                                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sendIntent.setDataAndType(uri, mime);
                                activity.startActivity(sendIntent);
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(activity, "Sorry, couldn't find a viewer for this kind of file", Toast.LENGTH_SHORT).show();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                } else {
                    Utility.ToastMassage(activity, "File Not Found");
                }


            }
        });

        return view;
    }

    /**
     * Linear, case-insensitive scan by file name. When names repeat, the last match wins; with no
     * match it returns "".
     */
    private String getDocFile(String localName) {
        String docIdStr = "";
        for (int i = 0; i < docFileList.size(); i++) {
            if (docFileList.get(i).getDocFileName().equalsIgnoreCase(localName)) {
                docIdStr = docFileList.get(i).getDocURL();
            }
        }
        return docIdStr;
    }

    /**
     * Same scan as `getDocFile`, over the PowerPoint list: the last case-insensitive name match
     * wins, and "" is returned when nothing matches.
     */
    private String getPptlFile(String localName) {
        String docIdStr = "";
        for (int i = 0; i < pptFileList.size(); i++) {
            if (pptFileList.get(i).getDocFileName().equalsIgnoreCase(localName)) {
                docIdStr = pptFileList.get(i).getDocURL();
            }
        }
        return docIdStr;
    }

    /**
     * Same scan over the Excel list: the last name match wins, and "" is returned when none
     * matches.
     */
    private String getExcelFile(String localName) {
        String docIdStr = "";
        for (int i = 0; i < excelFileList.size(); i++) {
            if (excelFileList.get(i).getDocFileName().equalsIgnoreCase(localName)) {
                docIdStr = excelFileList.get(i).getDocURL();
            }
        }
        return docIdStr;
    }

}
