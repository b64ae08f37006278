// Stand-in for RxAndroidAudio's PlayConfig: what RxAudioPlayer plays (a URL, or a Uri with its
// Context), whether it loops, and the channel volumes.
package com.github.piasy.rxandroidaudio;

import android.content.Context;
import android.net.Uri;

public class PlayConfig {
    final Context context;
    final Uri uri;
    final String url;
    boolean looping;
    float leftVolume = 1f, rightVolume = 1f;

    private PlayConfig(Context context, Uri uri, String url) {
        this.context = context;
        this.uri = uri;
        this.url = url;
    }

    public static Builder url(String url) {
        return new Builder(new PlayConfig(null, null, url));
    }

    public static Builder uri(Context context, Uri uri) {
        return new Builder(new PlayConfig(context, uri, null));
    }

    public static class Builder {
        private final PlayConfig config;

        Builder(PlayConfig config) {
            this.config = config;
        }

        public Builder looping(boolean looping) {
            config.looping = looping;
            return this;
        }

        public Builder leftVolume(float volume) {
            config.leftVolume = volume;
            return this;
        }

        public Builder rightVolume(float volume) {
            config.rightVolume = volume;
            return this;
        }

        /**
         * Returns the config the builder edits, so later setter calls still change it;
         * RxAndroidAudio's build() makes a new immutable config.
         */
        public PlayConfig build() {
            return config;
        }
    }
}
