package com.quavidor.pdf.manager.pdf.reader.model;

import java.io.File;

/**
 * A row of the single-pick file list, filled by Utility.loadFileList. It is the file itself, so
 * toString() gives the path and Glide can load it like any File; size and time are read once, at
 * scan time.
 */
public class FileModel extends File {

    private final String size;
    private final long lastmodified;

    /**
     * @param size the length in bytes as decimal text, e.g. "2048"
     */
    public FileModel(String filepath, String size, long lastmodified) {
        super(filepath);
        this.size = size;
        this.lastmodified = lastmodified;
    }

    public String getFilepath() {
        return getPath();
    }

    public String getFilename() {
        return getName();
    }

    public String getSize() {
        return size;
    }

    public long getLastmodified() {
        return lastmodified;
    }
}
