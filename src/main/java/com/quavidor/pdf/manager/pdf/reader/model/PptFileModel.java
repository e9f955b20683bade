/*
 * Mutable holder that pairs a presentation's display name with an address string and a usage flag.
 * The two-argument constructor leaves the flag false, while the three-argument constructor or
 * setUsages sets it. No field is checked for null.
 */
package com.quavidor.pdf.manager.pdf.reader.model;

public class PptFileModel {


    private String docFileName;
    private String docURL;
    /**
     * The field initializer runs before either constructor body, so only the three-argument
     * constructor overrides this default.
     */
    private boolean isUsages = false;


    public PptFileModel(String docFileName, String docURL) {
        this.docFileName = docFileName;
        this.docURL = docURL;
    }

    public PptFileModel(String docFileName, String docURL, boolean isUsages) {
        this.docFileName = docFileName;
        this.docURL = docURL;
        this.isUsages = isUsages;
    }

    public String getDocFileName() {
        return docFileName;
    }

    public void setDocFileName(String docFileName) {
        this.docFileName = docFileName;
    }

    public String getDocURL() {
        return docURL;
    }

    public void setDocURL(String docURL) {
        this.docURL = docURL;
    }

    public boolean isUsages() {
        return isUsages;
    }

    public void setUsages(boolean usages) {
        isUsages = usages;
    }
}
