package com.syrera.habar.events;

import android.support.annotation.DrawableRes;

/**
 * A confirmed image: a postcard from the server (its url and the text typed for it), or a
 * built-in picture by its drawable id.
 */
public class ImageConfirmEvent {
    private final String url;
    private final String postcardText;
    @DrawableRes
    private final int resId;

    public ImageConfirmEvent(String url, String postcardText) {
        this.url = url;
        this.postcardText = postcardText;
        this.resId = 0;
    }

    public ImageConfirmEvent(@DrawableRes int resId) {
        this.url = null;
        this.postcardText = null;
        this.resId = resId;
    }

    public String getUrl() {
        return url;
    }

    public String getPostcardText() {
        return postcardText;
    }

    @DrawableRes
    public int getResId() {
        return resId;
    }
}
