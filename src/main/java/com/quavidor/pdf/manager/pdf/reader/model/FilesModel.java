package com.quavidor.pdf.manager.pdf.reader.model;

/**
 * A path and display name pair in the reorderable merge list.
 */
public class FilesModel {

    private String filePath;
    private String fileName;

    public FilesModel(String filePath, String fileName) {
        this.filePath = filePath;
        this.fileName = fileName;
    }

    /**
     * Copies both fields of other.
     */
    public FilesModel(FilesModel other) {
        this.filePath = other.filePath;
        this.fileName = other.fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }
}
