package com.quavidor.pdf.manager.pdf.reader.customview;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.ImageViewTarget;

/**
 * Glide target that shows a drawable in an ImageView and, when it is a GIF, plays it loopCount
 * times. Glide starts the animation once the drawable is set.
 */
public class GifDrawableImageViewTarget extends ImageViewTarget<Drawable> {

    private final int loopCount;

    public GifDrawableImageViewTarget(ImageView view, int loopCount) {
        super(view);
        this.loopCount = loopCount;
    }

    @Override
    protected void setResource(Drawable resource) {
        if (resource instanceof GifDrawable) {
            ((GifDrawable) resource).setLoopCount(loopCount);
        }
        view.setImageDrawable(resource);
    }
}
