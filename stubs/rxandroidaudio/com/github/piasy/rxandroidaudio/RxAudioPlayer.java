// Stand-in for RxAndroidAudio's RxAudioPlayer (RxJava 2): play() hands the PlayConfig on to a new
// android.media.MediaPlayer and emits true when playback completes (never, while looping) or an
// error if it fails; stopPlay() stops and releases the player.
package com.github.piasy.rxandroidaudio;

import android.media.MediaPlayer;

import io.reactivex.Single;

public final class RxAudioPlayer {
    private static final RxAudioPlayer INSTANCE = new RxAudioPlayer();
    private volatile MediaPlayer mediaPlayer;

    private RxAudioPlayer() {
    }

    public static RxAudioPlayer getInstance() {
        return INSTANCE;
    }

    public Single<Boolean> play(PlayConfig config) {
        return Single.create(emitter -> {
            stopPlay();
            MediaPlayer player = new MediaPlayer();
            player.setOnCompletionListener(mp -> emitter.onSuccess(true));
            player.setOnErrorListener((mp, what, extra) -> {
                emitter.tryOnError(new IllegalStateException("MediaPlayer error " + what + "/" + extra));
                return true;
            });
            try {
                if (config.url != null) player.setDataSource(config.url);
                else player.setDataSource(config.context, config.uri);
                player.setLooping(config.looping);
                player.setVolume(config.leftVolume, config.rightVolume);
                player.prepare();
                player.start();
                mediaPlayer = player;
            } catch (Exception e) {
                player.release();
                emitter.tryOnError(e);
            }
        });
    }

    public void stopPlay() {
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        if (player != null) {
            if (player.isPlaying()) player.stop();
            player.release();
        }
    }

    /** The player of the current playback, or null when nothing plays. */
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }
}
