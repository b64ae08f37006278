// Stand-in for ExoMedia's VideoControlsMobile: a FrameLayout that inflates getLayoutResource() and,
// once attached inside an ExoMedia VideoView, knows that view as videoView.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class VideoControlsMobile extends FrameLayout {
    protected VideoView videoView;

    public VideoControlsMobile(Context context) {
        this(context, null);
    }

    public VideoControlsMobile(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoControlsMobile(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getLayoutResource() != 0) LayoutInflater.from(context).inflate(getLayoutResource(), this);
    }

    /** The controls' layout; 0 for none. */
    protected int getLayoutResource() {
        return 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        for (ViewParent p = getParent(); p != null && videoView == null; p = p.getParent()) {
            if (p instanceof VideoView) videoView = (VideoView) p;
        }
    }
}
