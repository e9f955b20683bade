/*
 * Shared constants: storage paths resolved at class load, the preference file name and keys,
 * file-extension spellings, ad and subscription key names, and base addresses for remote
 * conversion services. Every base-address getter passes a fixed address through server(), so one
 * system property can redirect all services at once. Many String fields are public and non-final,
 * so any code can reassign them.
 */
package com.quavidor.pdf.manager.pdf.reader.utility;

import android.os.Environment;

public class Constants {

    /**
     * Evaluated once when the class loads, so later changes to external storage are not picked up.
     */
    public static final String PARENT_DIR = Environment.getExternalStorageDirectory().toString();
    /**
     * Ends with a slash, so a bare file name can be appended directly.
     */
    public static final String MY_DIR = Environment.getExternalStorageDirectory().toString()+"/PDFManager/";
    public static final String JPGDIRNAME = "_JPGs";

    public static final String APP_NAME = "pdfmanager";
    /**
     * Same value as APP_NAME; SharedPreferencesUtil opens its preference file by APP_NAME.
     */
    public static String SHARED_PREFS = "pdfmanager";
    /**
     * These are preference keys, not addresses. SharedPreferencesUtil stores a comma-joined
     * download list under each of these three keys and the recent-file list under RECENT.
     */
    public static String DOC_EXTENSION_DOWNLOAD_URL = "doc_download_url";
    public static String PPT_EXTENSION_DOWNLOAD_URL = "ppt_download_url";
    public static String EXCEL_EXTENSION_DOWNLOAD_URL = "xlsx_download_url";
    public static String RECENT = "Recent";

    /**
     * For each format, SAVE holds one spelling, BOTH the slash-joined pair, and RECENT the other
     * spelling. PDF has only SAVE.
     */
    public static final String DOC_EXTENSION_SAVE = "docx";
    public static final String DOC_EXTENSION_BOTH = "doc/docx";
    public static final String DOC_EXTENSION_RECENT = "doc";

    public static final String PPT_EXTENSION_SAVE = "pptx";
    public static final String PPT_EXTENSION_BOTH = "ppt/pptx";
    public static final String PPT_EXTENSION_RECENT = "ppt";

    public static final String EXCEL_EXTENSION_SAVE = "xlsx";
    public static final String EXCEL_EXTENSION_BOTH = "xls/xlsx";
    public static final String EXCEL_EXTENSION_RECENT = "xls";

    public static final String PDF_EXTENSION_SAVE = "pdf";

    public static final String JPG_EXTENSION_SAVE = "jpg";
    public static final String JPG_EXTENSION_BOTH = "jpg/jpeg";
    public static final String JPG_EXTENSION_RECENT = "jpeg";
    /**
     * The setting pdfmanager.server (a system property, e.g. http://127.0.0.1:8765) points every
     * remote address at that server: https://host/path becomes <setting>/host/path. Unset, the
     * address stays as written.
     */
    public static String server(String url) {
        String server = System.getProperty("pdfmanager.server");
        // An empty property counts as unset, just like null.
        if (server == null || server.isEmpty()) {
            return url;
        }
        return server + "/" + url.replaceFirst("^https?://", "");
    }

    /**
     * Each getter returns the base address for the service that handles that conversion.
     */
    public static String getBaseURLJPGToPDF() {
        // JPG-to-PDF, Word-to-PDF, Excel-to-PDF and split all share this base address.
        return server("https://www.pdfaid.com/");
    }
    public static String getBaseURLPDFToJPG() {
        return server("https://s2.aconvert.com/convert/");
    }

    public static String getBaseURLPPTToPDF() {
        return server("https://docupub.com/");
    }
    public static String getBaseURLPDFToPPT() {
        return server("https://www.convertpdftopowerpoint.com/");
    }

    public static String getBaseURLPDFToWord() {
        return server("https://www.pdftowordconverter.org/");
    }

    public static String getBaseURLWordToPDF() {
        return server("https://www.pdfaid.com/");
    }

    public static String getBaseURLPDFToExcel() {
        return server("https://www.investintech.com/");
    }

    public static String getBaseURLExcelToPDF() {
        return server("https://www.pdfaid.com/");
    }

    public static String getBaseURLProtectPDF() {
        // The only plain http address here; server() strips its scheme the same way.
        return server("http://www.pdfprotectfree.com/");
    }

    public static String getBaseURLUnlockPDF() {
        return server("https://www.sodapdf.com/api/pdftools/");
    }

    public static String getBaseURLESignPDF() {
        return server("https://lightpdf.com/api/task/");
    }

    public static String getBaseURLSplitPDF() {
        return server("https://www.pdfaid.com/");
    }





    /**
     * Preference key strings for the subscription plans and the ad-removed flag.
     */
    public static String ONEMONTHSUBSCRIBE = "onemonth";
    public static String SIXMONTHSUBSCRIBE = "sixmonth";
    public static String ONEYEARSUBSCRIBE = "oneyear";
    public static String ADSREMOVED = "AdRemoved";
    public static String TERMS = "PrivacyPolicy";

    public static String Last_Time_Show_Interstitial = "lastTimeShowInterstitial";
    /**
     * Plain static flags that are not persisted, so they are false again whenever the process
     * starts.
     */
    public static boolean isShplashScreen = false;
    public static boolean isFirsttimeshow = false;




    /**
     * Uses &&& rather than the comma that SharedPreferencesUtil splits its lists on.
     */
    public static final String separatorFilesList = "&&&";
    /**
     * Key-name strings for ad settings; the PREF_ group below is a separate set of key names.
     */
    public static String SHOW_PLATEFORM_AD_KEY = "showplateform";
    public static String UNIT_AD_KEY = "app_id";
    public static String ADMOB_AD_KEY = "admob";
    public static String FACEBOOK_AD_KEY = "facebook";
    public static String APP_NEXT_AD_KEY = "appnext";
    public static String NATIVE_AD_KEY = "native";
    public static String BANNER_AD_KEY = "banner_id";
    public static String APP_OPEN_AD_KEY = "app_open_id";
    public static String INTERSIAL_AD_KEY = "interstitial_id";

    public static String PREF_NATIVE_AD_ID = "native_ad_id";
    public static String PREF_BANNER_AD_ID = "banner_ad_id";
    public static String PREF_INTERSIAL_AD_ID = "intersial_ad_id";
    public static String PREF_APP_OPEN_AD_ID = "app_open_ad_id";
    public static String PREF_SHOW_PLATEFORM_ID = "show_plateform_id";
    public static String PREF_PLAY_URL = "Play_url";
    public static String PREF_SHOW_PLAYURL = "show_playurl";
    public static String PREF_ADMOB_UNIT_ID = "admob_unit_id";


}
