/*
 * Keeps four comma-joined string lists in the app's private preference file, named by
 * Constants.APP_NAME: recent file paths under RECENT, and doc, ppt and Excel download addresses
 * under their own keys. Each add method prepends, so index 0 is the newest entry and duplicates
 * are kept. Each getAll method returns the raw joined string, or null when the key is absent. The
 * recent list can also be pruned of paths missing from disk, or have its newest entry dropped.
 * Entries must not contain a comma, since split treats every comma as a boundary.
 */
package com.quavidor.pdf.manager.pdf.reader.utility;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SharedPreferencesUtil {

    /**
     * Joins and splits every list; a comma has no special meaning in the regex that split takes.
     */
    private static String separator = ",";


    /* Prepends a file path to the list of recent files stored in the shared preferences */
    public static void addRecentFileList(Activity activity, String filePath)
    {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.APP_NAME, activity.MODE_PRIVATE);
        String filePathList = sharedPreferences.getString(Constants.RECENT, null);
        if(filePathList!=null)
        {
            // For example, stored "b,c" plus "a" gives "a,b,c"; with nothing stored, the list
            // becomes just "a".
            filePathList = filePath+separator+filePathList;
        } else {
            filePathList = filePath;
        }
        // apply updates the in-memory values at once and writes to disk later, so a following get
        // already sees the new list.
        sharedPreferences.edit().putString(Constants.RECENT,filePathList).apply();
    }

    public static String getRecentFile(Activity activity)
    {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.APP_NAME, activity.MODE_PRIVATE);
        String filePathList = sharedPreferences.getString(Constants.RECENT, null);
        if(filePathList==null)
            return null;
        // Index 0 is the newest because adds prepend; a stored empty string yields an empty path
        // rather than null.
        String paths[] = filePathList.split(separator);
        return paths[0];
    }

    public static String getAllRecentFile(Activity activity)
    {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.APP_NAME, activity.MODE_PRIVATE);
        String filePathList = sharedPreferences.getString(Constants.RECENT, null);
        if(filePathList==null)
            return null;
        return filePathList;
    }





    // This method is used to remove the recentfiles from the sharedpreferences once those doesnt exist in the storage
    public static void RefreshRecentFileList(Activity activity) {

        SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.APP_NAME,activity.MODE_PRIVATE);
        String filePathList = sharedPreferences.getString(Constants.RECENT, null);
        String data = null;   //Variable to hold the files that still exist
        if(filePathList!=null) {
            String paths[] = filePathList.split(separator);
            List<String> fileName = new ArrayList<>();
            fileName.addAll(Arrays.asList(paths));
            Set<String> filenamelist = new HashSet<>();
            filenamelist.addAll(fileName);
            fileName.clear();
            fileName.addAll(filenamelist);
            // Iterates paths in stored order, so the newest-first order survives the filtering.
            for (String path : paths) {
                File file = new File(path);
                if (file.exists()) {   //checks for whether the file exists or not
                    // For example, "a,b,c" with b deleted from disk is rebuilt as "a,c".
                    if(data==null)  data = path;
                    else data += separator + path;
                }
            }
            // If no path exists, data is null, and putString with null removes the key, so the
            // getters then return null.
            sharedPreferences.edit().putString(Constants.RECENT,data).apply();
        }
    }

    /**
     * Same prepend pattern as addRecentFileList, but under the doc download key.
     */
    public static void addDocUrlList(Activity activity, String filePath)
    {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.APP_NAME, activity.MODE_PRIVATE);
        String filePathList = sharedPreferences.getString(Constants.DOC_EXTENSION_DOWNLOAD_URL, null);
        if(filePathList!=null)
        {
            filePathList = filePath+separator+filePathList;
        } else {
            filePathList = filePath;
        }
        sharedPreferences.edit().putString(Constants.DOC_EXTENSION_DOWNLOAD_URL,filePathList).apply();
    }


    /**
     * Returns the raw comma-joined string, newest first, without splitting it into entries.
     */
    public static String getAllDocUrlList(Activity activity)
    {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.APP_NAME, activity.MODE_PRIVATE);
        String filePathList = sharedPreferences.getString(Constants.DOC_EXTENSION_DOWNLOAD_URL, null);
        if(filePathList==null)
            return null;
        return filePathList;
    }

    /**
     * Ppt counterpart of addDocUrlList, stored under its own key so the lists never mix.
     */
    public static void addPptUrlList(Activity activity, String filePath)
    {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.APP_NAME, activity.MODE_PRIVATE);
        String filePathList = sharedPreferences.getString(Constants.PPT_EXTENSION_DOWNLOAD_URL, null);
        if(filePathList!=null)
        {
            filePathList = filePath+separator+filePathList;
        } else {
            filePathList = filePath;
        }
        sharedPreferences.edit().putString(Constants.PPT_EXTENSION_DOWNLOAD_URL,filePathList).apply();
    }

    public static String getAllPptUrlList(Activity activity)
    {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.APP_NAME, activity.MODE_PRIVATE);
        String filePathList = sharedPreferences.getString(Constants.PPT_EXTENSION_DOWNLOAD_URL, null);
        if(filePathList==null)
            return null;
        return filePathList;
    }

    public static void addExcelUrlList(Activity activity, String filePath)
    {
        // A null filePath leaves the stored list unchanged.
        if(filePath!=null) {
            SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.APP_NAME, activity.MODE_PRIVATE);
            String filePathList = sharedPreferences.getString(Constants.EXCEL_EXTENSION_DOWNLOAD_URL, null);
            if (filePathList != null) {
                filePathList = filePath + separator + filePathList;
            } else {
                filePathList = filePath;
            }
            sharedPreferences.edit().putString(Constants.EXCEL_EXTENSION_DOWNLOAD_URL, filePathList).apply();
        }
    }

    /**
     * Raw comma-joined Excel list, newest first, or null when none was ever added.
     */
    public static String getAllExcelUrlList(Activity activity)
    {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.APP_NAME, activity.MODE_PRIVATE);
        String filePathList = sharedPreferences.getString(Constants.EXCEL_EXTENSION_DOWNLOAD_URL, null);
        if(filePathList==null)
            return null;
        return filePathList;
    }

    // Drops the most recent entry and keeps the remaining entries that still exist
    public static void removeJPGDir (Activity activity)
    {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.APP_NAME,activity.MODE_PRIVATE);
        // Defaults to an empty string rather than null, so split always has input.
        String filePathList = sharedPreferences.getString(Constants.RECENT, "");
        String data = null;   //Variable to hold the files that still exist
        String paths[] = filePathList.split(separator);
        // A single non-empty entry means the list empties entirely, and putString with null
        // removes the key.
        if(paths.length==1 && !filePathList.equals("")) {
            sharedPreferences.edit().putString(Constants.RECENT,null).apply();
        }
        else {
            // This branch is also reached when nothing is stored: splitting "" gives one empty
            // element, the loop from 1 does nothing, and the key is cleared. Otherwise index 0 is
            // skipped and later paths are kept only if they exist; for example, "x,y,z" with z
            // missing becomes "y".
            for (int i = 1; i < paths.length; i++) {
                File file = new File(paths[i]);
                if (file.exists()) {   //checks for whether the file exists or not
                    if (data == null) data = paths[i];
                    else data += separator + paths[i];
                }
            }
            sharedPreferences.edit().putString(Constants.RECENT, data).apply();
        }
    }

}
