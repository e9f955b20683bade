/*
 * Book entry for a PDF that keeps an open MuPDF document next to the base BookData fields and
 * renders thumbnails from its first page on demand. The path constructor opens the file at once,
 * so if opening fails it throws and no object is made. CREATOR rebuilds an instance through the
 * Parcel constructor, which hands the parcel to the base constructor before reading the thumbnail
 * value.
 */
package com.quavidor.pdf.manager.pdf.reader.pdf;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.quavidor.pdf.manager.pdf.reader.PDFManagerApplication;
import com.quavidor.pdf.manager.pdf.reader.model.BookData;

public class PDFBookData extends BookData {
    private MuPDFThumb thumbnail;

    public PDFBookData(String path) throws Exception {
        super(path);
        thumbnail = new MuPDFThumb(PDFManagerApplication.getContext(), path);
    }

    protected PDFBookData(Parcel in) {
        super(in);
        thumbnail = (MuPDFThumb) in.readValue(MuPDFThumb.class.getClassLoader());
    }

    @Override
    public Bitmap getThumbnail(int width, int height) {
        // The bitmap goes through MuPDFThumb's larger-ratio scaling, so it can exceed one of width
        // or height.
        return thumbnail.thumbOfFirstPage(width, height);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(thumbnail);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PDFBookData> CREATOR = new Parcelable.Creator<PDFBookData>() {
        @Override
        public PDFBookData createFromParcel(Parcel in) {
            return new PDFBookData(in);
        }

        @Override
        public PDFBookData[] newArray(int size) {
            return new PDFBookData[size];
        }
    };
}
