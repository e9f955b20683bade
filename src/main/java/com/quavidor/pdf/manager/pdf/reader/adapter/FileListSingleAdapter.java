/*
 * Lists files newest-first in rows showing name, readable size, a type icon and a relative
 * "Today"/"Yesterday"/full timestamp, and routes a tapped file to one tool screen. The constructor
 * sorts the caller's list in place and keeps that same list. On each tap, the mode string
 * `fromStr` picks the target. The "compress" mode opens directly. Every other mode first needs a
 * network connection, or shows a no-internet toast instead. Any screen that opens gets the file
 * path, and the current activity is finished.
 */
package com.quavidor.pdf.manager.pdf.reader.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.activities.CompressPDFActivity;
import com.quavidor.pdf.manager.pdf.reader.activities.ESignPDFActivity;
import com.quavidor.pdf.manager.pdf.reader.activities.EditingActivity;
import com.quavidor.pdf.manager.pdf.reader.activities.ExcelToPDFActivity;
import com.quavidor.pdf.manager.pdf.reader.activities.PDFToExcelActivity;
import com.quavidor.pdf.manager.pdf.reader.activities.PDFToJPGActivity;
import com.quavidor.pdf.manager.pdf.reader.activities.PDFToPPTActivity;
import com.quavidor.pdf.manager.pdf.reader.activities.PDFToWordActivity;
import com.quavidor.pdf.manager.pdf.reader.activities.PPTToPDFActivity;
import com.quavidor.pdf.manager.pdf.reader.activities.ProtectPDFActivity;
import com.quavidor.pdf.manager.pdf.reader.activities.RotatePDFActivity;
import com.quavidor.pdf.manager.pdf.reader.activities.SplitPDFActivity;
import com.quavidor.pdf.manager.pdf.reader.activities.UnlockPDFActivity;
import com.quavidor.pdf.manager.pdf.reader.activities.WordToPDFActivity;
import com.quavidor.pdf.manager.pdf.reader.model.FileModel;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FileListSingleAdapter extends BaseAdapter {
    private ArrayList<FileModel> files;
    private final Activity activity;
    /**
     * Mode key matched case-insensitively in the click handler. A value matching no branch
     * launches nothing on tap, though the offline toast still shows.
     */
    private String fromStr;

    public FileListSingleAdapter(Activity context, ArrayList<FileModel> files, String fromStr) {
        this.activity = context;
        // Sorts descending by last-modified time. With timestamps 100 and 200, `Long.compare(200,
        // 100)` is positive, so the 200 entry comes first. `Long.compare` avoids the overflow a
        // subtraction cast to int could hit.
        Collections.sort(files, new Comparator<FileModel>() {
            public int compare(FileModel f1, FileModel f2) {
                return Long.compare(f2.getLastmodified(), f1.getLastmodified());
            }
        });
        // The same list reference is stored, so the caller's list is reordered too. Items added to
        // it later are not re-sorted by this adapter.
        this.files = files;
        this.fromStr = fromStr;

    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, boxed as an Integer, rather than the `FileModel` at that
        // position.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Caches the row's child views so a recycled row skips repeated `findViewById` lookups.
     */
    private class ViewHolder {

        public ViewHolder(View view) {
            filename = view.findViewById(R.id.filename);
            icon = view.findViewById(R.id.file_icon);
            size = view.findViewById(R.id.filesize);
            modified = view.findViewById(R.id.modified);
            relativeLayout = view.findViewById(R.id.row_file_rl);
        }

        ImageView icon;
        TextView filename;
        TextView size;
        TextView modified;
        RelativeLayout relativeLayout;
    }


    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // A row view is inflated only when the list has none to recycle. The holder rides on the
        // view's tag so later binds can reuse it.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);

            view = inflater.inflate(R.layout.row_single_file, parent, false);

            holder = new ViewHolder(view);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.filename.setText(files.get(position).getFilename());
        holder.filename.setSelected(true);
        // The model keeps the size as a string. A value that is not a decimal long makes
        // `parseLong` throw `NumberFormatException` during binding.
        holder.size.setText(Utility.getStringSizeLengthFile(Long.parseLong(files.get(position).getSize())));


        // The extension tests ignore case, as the pickers' file scan does. A path matching none of
        // them leaves the icon as the recycled row last showed it.
        if (Utility.getFileExtension(files.get(position).getFilepath()).toLowerCase().endsWith("pdf")) {
            // Only this test uses `getFileExtension`. The branches below match the end of the
            // whole path, so "x.DOCX" still picks the doc icon after lowercasing.
            holder.icon.setImageResource(R.drawable.pdf);

        } else if (files.get(position).getFilepath().toLowerCase().endsWith("docx") || files.get(position).getFilepath().toLowerCase().endsWith("doc")) {
            holder.icon.setImageResource(R.drawable.doc);
        } else if (files.get(position).getFilepath().toLowerCase().endsWith("xlsx") || files.get(position).getFilepath().toLowerCase().endsWith("xls")) {
            holder.icon.setImageResource(R.drawable.excel);
        } else if (files.get(position).getFilepath().toLowerCase().endsWith("pptx") || files.get(position).getFilepath().toLowerCase().endsWith("ppt")) {
            holder.icon.setImageResource(R.drawable.ppt);
        }

        // Older files show e.g. "07,Mar 2021 14:05", with a comma and no space between day and
        // month.
        SimpleDateFormat formatter = new SimpleDateFormat("dd,MMM yyyy HH:mm");
        // Day-only keys in this pattern make Today/Yesterday a plain string comparison. All three
        // keys come from the same formatter and default locale, so they compare consistently.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy");
        Date lastModifiedDate = new Date(files.get(position).getLastmodified());
        String currentDateStr = sdf.format(new Date());
        Date yesterdayDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(yesterdayDate);
        // `Calendar.add` rolls over month and year boundaries. On the first of a month,
        // "yesterday" becomes the last day of the previous month.
        cal.add(Calendar.DATE, -1);
        String yesterdayStr = sdf.format(cal.getTime());
        String dateModifiedStr = sdf.format(lastModifiedDate);
        String finalDate = "";
        if (currentDateStr.equalsIgnoreCase(dateModifiedStr)) {
            // The prefix ends in a space and the pattern starts with one, so 14:05 renders as
            // "Today,  14:05" with two spaces.
            finalDate = "Today, " + new SimpleDateFormat(" HH:mm").format(lastModifiedDate);
        } else if (yesterdayStr.equalsIgnoreCase(dateModifiedStr)) {
            finalDate = "Yesterday, " + new SimpleDateFormat(" HH:mm").format(lastModifiedDate);
        } else {
            finalDate = formatter.format(lastModifiedDate);
        }
        holder.modified.setText(finalDate);

        // The listener is replaced on every bind. The captured final `position` therefore always
        // refers to the item this row currently shows.
        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("Path--)", files.get(position).getFilepath() + "");
                // Compress is the only mode that skips the connectivity check.
                if ("compress".equalsIgnoreCase(fromStr)) {
                    Intent intent = new Intent(activity, CompressPDFActivity.class);
                    intent.putExtra("filepath", files.get(position).getFilepath());
                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    if (Utility.isNetworkConnected(activity)) {
                        Intent intent = null;
                        if ("split".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, SplitPDFActivity.class);
                        } else if ("rotate".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, RotatePDFActivity.class);
                        } else if ("pdftoword".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, PDFToWordActivity.class);
                        } else if ("pdftoexcel".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, PDFToExcelActivity.class);
                        } else if ("pdftoppt".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, PDFToPPTActivity.class);
                        } else if ("pdftojpg".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, PDFToJPGActivity.class);
                        } else if ("wordtopdf".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, WordToPDFActivity.class);
                        } else if ("exceltopdf".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, ExcelToPDFActivity.class);
                        } else if ("ppttopdf".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, PPTToPDFActivity.class);
                        } else if ("esign".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, ESignPDFActivity.class);
                        } else if ("unlock".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, UnlockPDFActivity.class);
                        } else if ("protect".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, ProtectPDFActivity.class);
                        }
                        // "edit" matches none of the branches above, so `intent` stays null and
                        // only this path launches. The path string is parsed as-is; a bare
                        // filesystem path gives a URI with no scheme.
                        if ("edit".equalsIgnoreCase(fromStr)) {
                            Uri uri = Uri.parse(files.get(position).getFilepath());
                            Intent editIntent = new Intent(activity, EditingActivity.class);
                            editIntent.setAction(Intent.ACTION_VIEW);
                            editIntent.setData(uri);
                            activity.startActivity(editIntent);
                            activity.finish();
                        }
                        // Null when the mode matched nothing, or for "edit". In that case nothing
                        // else is launched and no message is shown.
                        if (intent != null) {
                            intent.putExtra("filepath", files.get(position).getFilepath());
                            activity.startActivity(intent);
                            activity.finish();
                        }

                    } else {
                        Utility.ToastMassage(activity, activity.getString(R.string.no_internet));
                    }
                }
            }
        });

        return view;
    }
}
