/*
 * Mutable bean for one file row, holding its name, path, size text, last-modified text and an icon
 * id. Only the implicit no-argument constructor exists, so the strings start null and the icon
 * starts at 0 until a setter runs.
 */
package com.quavidor.pdf.manager.pdf.reader.model;

public class FilesRecentAllModel{

private String fileSize, fileModified,fileName ,filePath;
private int iconInt;

public String getFileSize() {
        return fileSize;
        }

public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
        }

public String getFileModified() {
        return fileModified;
        }

public void setFileModified(String fileModified) {
        this.fileModified = fileModified;
        }

/**
 * Exposes iconInt under the shorter name icon; setIcon is its pair.
 */
public int getIcon() {
        return iconInt;
        }

public void setIcon(int iconInt) {
        this.iconInt = iconInt;
        }
        public String getFileName() {
        return fileName;
        }

public void setFileName(String fileName) {
        this.fileName = fileName;
        }

public String getFilePath() {
        return filePath;
        }

public void setFilePath(String filePath) {
        this.filePath = filePath;
        }


}
