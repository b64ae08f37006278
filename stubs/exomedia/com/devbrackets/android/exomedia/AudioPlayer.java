// Stand-in for ExoMedia's AudioPlayer: hands playback on to android.media.MediaPlayer. A new data
// source is prepared asynchronously and the prepared listener is told when it is ready. Playback
// speed needs API 23.
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

import java.io.IOException;

public class AudioPlayer {
    private final Context context;
    private final MediaPlayer player = new MediaPlayer();
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private boolean prepared;
    private float speed = 1f;

    public AudioPlayer(Context context) {
        this.context = context.getApplicationContext();
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (onPreparedListener != null) onPreparedListener.onPrepared();
        });
        player.setOnCompletionListener(mp -> {
            if (onCompletionListener != null) onCompletionListener.onCompletion();
        });
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setDataSource(Uri uri) {
        prepared = false;
        player.reset();
        if (uri == null) return;
        try {
            player.setDataSource(context, uri);
            player.prepareAsync();
        } catch (IOException e) {
            Log.e("AudioPlayer", "cannot play " + uri, e);
        }
    }

    public void start() {
        // In this stub a start() that comes before the prepared callback is dropped. ExoMedia's
        // player instead keeps the request and begins playing once preparation ends.
        if (!prepared) return;
        if (speed != 1f) applySpeed();
        player.start();
    }

    public void pause() {
        if (prepared && player.isPlaying()) player.pause();
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public boolean setPlaybackSpeed(float speed) {
        this.speed = speed;
        if (isPlaying()) applySpeed();
        return Build.VERSION.SDK_INT >= 23;
    }

    private void applySpeed() {
        if (Build.VERSION.SDK_INT >= 23) player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    public void release() {
        prepared = false;
        player.release();
    }
}
