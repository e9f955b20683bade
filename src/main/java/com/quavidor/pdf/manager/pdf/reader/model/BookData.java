package com.quavidor.pdf.manager.pdf.reader.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of a book entry: the path of a document that can draw a thumbnail of its first page.
 * Subclasses that add fields write them after calling super.writeToParcel.
 */
public abstract class BookData implements Parcelable {

    private final String path;

    public BookData(String path) {
        this.path = path;
    }

    /**
     * Reads the path written by writeToParcel.
     */
    protected BookData(Parcel in) {
        path = in.readString();
    }

    public String getPath() {
        return path;
    }

    public abstract Bitmap getThumbnail(int width, int height);

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }
}
