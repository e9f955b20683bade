/*
 * A VideoView that tells one optional listener whenever its own start or pause methods run, so
 * callers can track the play state without polling the player.
 */
package com.appnext.d;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public final class CustomVideoView extends VideoView {

    public CustomVideoView(final Context context) {
        super(context);
    }

    public CustomVideoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomVideoView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private PlaybackListener listener;

    public final void setPlaybackListener(final PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * The listener hears of the pause only after VideoView has handled it. With no listener set,
     * this behaves exactly like VideoView.pause.
     */
    @Override public final void pause() {
        super.pause();
        if (this.listener != null)
            this.listener.onPause();
    }

    /**
     * This uses the same order as pause: super.start runs first, then onPlay fires. Calling
     * setPlaybackListener again replaces the earlier listener.
     */
    @Override public final void start() {
        super.start();
        if (this.listener != null)
            this.listener.onPlay();
    }

    public interface PlaybackListener {
        void onPause();
        void onPlay();
    }
}
