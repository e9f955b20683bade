package com.quavidor.pdf.manager.pdf.reader.model;

/**
 * A checkable row of the multi-pick file and image lists, filled by Utility.loadFileListMulti.
 * filename is the display name and filepath the absolute path; rows start unchecked.
 */
public class MultiFilesModel {

    private String filepath;
    private String filename;
    private String size;
    private long lastmodified;
    private boolean checked = false;

    /**
     * @param size the length in bytes as decimal text, e.g. "2048"
     */
    public MultiFilesModel(String filepath, String filename, String size, long lastmodified) {
        this.filepath = filepath;
        this.filename = filename;
        this.size = size;
        this.lastmodified = lastmodified;
    }

    public String getFilepath() {
        return filepath;
    }

    public String getFilename() {
        return filename;
    }

    public String getSize() {
        return size;
    }

    public long getLastmodified() {
        return lastmodified;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
