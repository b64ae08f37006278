// Stand-in for ExoMedia's VideoView: a FrameLayout wrapping an android.widget.VideoView that does
// the playback. Controls (VideoControlsMobile) may be placed inside it in the layout.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class VideoView extends FrameLayout {
    private final android.widget.VideoView video;
    private Uri videoUri;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Playback here always goes through the platform VideoView and its MediaPlayer, whereas
        // ExoMedia's VideoView plays through ExoPlayer on devices that support it.
        video = new android.widget.VideoView(context);
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        video.setOnPreparedListener(listener == null ? null : mp -> listener.onPrepared());
    }

    public void setVideoURI(Uri uri) {
        videoUri = uri;
        video.setVideoURI(uri);
    }

    public Uri getVideoUri() {
        return videoUri;
    }

    public void start() {
        video.start();
    }

    public void pause() {
        video.pause();
    }

    public void stopPlayback() {
        video.stopPlayback();
    }

    /** Frees the wrapped player. */
    public void release() {
        video.suspend();
    }
}
