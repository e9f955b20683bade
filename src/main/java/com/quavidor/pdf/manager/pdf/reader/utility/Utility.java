package com.quavidor.pdf.manager.pdf.reader.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.quavidor.pdf.manager.pdf.reader.model.FileModel;
import com.quavidor.pdf.manager.pdf.reader.model.MultiFilesModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers shared by the screens: toasts, dialogs, the network check, file names and sizes,
 * the file scans behind the pickers, random ids and unzipping.
 */
public class Utility {

    private static final String ALPHA_NUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random random = new Random();

    public static void ToastMassage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Shows a modal, non-cancelable progress dialog with message and returns it for
     * loadingDialogDismiss.
     */
    public static Dialog loadingDialogShow(Activity activity, String message) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Does nothing when dialog is null or already closed.
     */
    public static void loadingDialogDismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void showDialogWithNoAction(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The text after the last dot of the name, without the dot and in its own case, e.g. "pdf"
     * for "a.b.pdf"; "" when the name has no dot.
     */
    public static String getFileExtension(File file) {
        return getFileExtension(file.getName());
    }

    public static String getFileExtension(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The name without its last extension, e.g. "a.b" for "a.b.pdf".
     */
    public static String getFileName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static String getFileSize(File file) {
        return getStringSizeLengthFile(file.length());
    }

    /**
     * Formats a byte count in 1024 steps with at most one decimal, e.g. "12 B", "850 KB",
     * "1.2 MB".
     */
    public static String getStringSizeLengthFile(long size) {
        DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return format.format(value) + " " + units[unit];
    }

    public static String getRandomAlphaNumeric(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(ALPHA_NUMERIC.charAt(random.nextInt(ALPHA_NUMERIC.length())));
        }
        return builder.toString();
    }

    public static String getGUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Appends every file under rootDir whose extension is in extension ("pdf" or a "/"-separated
     * list such as "doc/docx", any case). Hidden folders are skipped. Meant for a worker thread;
     * activity is not used.
     */
    public static void loadFileList(Activity activity, String rootDir, ArrayList<FileModel> files, String extension) {
        for (File file : findFiles(rootDir, extension)) {
            files.add(new FileModel(file.getAbsolutePath(), String.valueOf(file.length()), file.lastModified()));
        }
    }

    /**
     * Same scan as loadFileList, filling unchecked rows in path order, the order File.compareTo
     * gives, so that inside one folder a row's index matches the sorted listFiles() of that folder.
     */
    public static void loadFileListMulti(Activity activity, String rootDir, ArrayList<MultiFilesModel> files, String extension) {
        for (File file : findFiles(rootDir, extension)) {
            files.add(new MultiFilesModel(file.getAbsolutePath(), file.getName(), String.valueOf(file.length()), file.lastModified()));
        }
    }

    private static List<File> findFiles(String rootDir, String extension) {
        List<String> extensions = new ArrayList<>();
        for (String ext : extension.split("/")) {
            extensions.add(ext.trim().toLowerCase(Locale.ROOT));
        }
        List<File> found = new ArrayList<>();
        collectFiles(new File(rootDir), extensions, found);
        Collections.sort(found);
        return found;
    }

    private static void collectFiles(File dir, List<String> extensions, List<File> found) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                if (!child.getName().startsWith(".")) {
                    collectFiles(child, extensions, found);
                }
            } else if (extensions.contains(getFileExtension(child).toLowerCase(Locale.ROOT))) {
                found.add(child);
            }
        }
    }

    /**
     * Extracts zipFile into targetDir and moves its PDF entry (the first entry named *.pdf) to
     * outFile. An entry that would land outside targetDir aborts with an IOException. Returns
     * false when the archive holds no PDF.
     */
    public static boolean unzip(File zipFile, File targetDir, File outFile) throws IOException {
        String targetPath = targetDir.getCanonicalPath() + File.separator;
        File pdfFile = null;
        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                File file = new File(targetDir, entry.getName());
                if (!file.getCanonicalPath().startsWith(targetPath)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    copy(zipInputStream, out);
                } finally {
                    out.close();
                }
                if (pdfFile == null && getFileExtension(file).equalsIgnoreCase("pdf")) {
                    pdfFile = file;
                }
            }
        } finally {
            zipInputStream.close();
        }
        if (pdfFile == null) {
            return false;
        }
        if (outFile.getParentFile() != null) {
            outFile.getParentFile().mkdirs();
        }
        if (pdfFile.renameTo(outFile)) {
            return true;
        }
        // Rename fails across file systems, so fall back to a copy.
        InputStream in = new FileInputStream(pdfFile);
        try {
            OutputStream out = new FileOutputStream(outFile);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            outFile.delete();
            throw e;
        } finally {
            in.close();
        }
        pdfFile.delete();
        return true;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
