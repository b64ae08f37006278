/*
 * Video controls that use their own layout and, once attached to a window, make the fullscreen
 * button open AttachmentVideoActivity with the current video's URI as a string. Nothing opens when
 * the video view or its URI is null.
 */
package com.syrera.habar.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View

import com.devbrackets.android.exomedia.ui.widget.VideoControlsMobile
import com.syrera.habar.R
import com.syrera.habar.chat.AttachmentVideoActivity

import org.jetbrains.anko.onClick

class FullScreenVideoControls : VideoControlsMobile{

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    companion object {
        // Log tag made of the app marker and this class's simple name.
        val TAG = "#HABAR ${FullScreenVideoControls::class.java.simpleName}"
    }

    override fun getLayoutResource(): Int {
        return R.layout.view_full_screen_videocontrols
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val fullScreenButton = findViewById<View>(R.id.exomedia_controls_fullscreen_btn)

        fullScreenButton.onClick {
            videoView?.videoUri?.let {
                AttachmentVideoActivity.start(context, it.toString())
            }
        }
        Log.d(TAG, "on attached to window")
    }

}
