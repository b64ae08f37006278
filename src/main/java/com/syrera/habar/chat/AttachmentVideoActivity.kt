/*
 * Plays one video attachment full screen. start puts the url into an intent extra, and the url
 * property reads it back, falling back to empty when it is absent. initViews sets up the action
 * bar and calls loadVideo, which registers this activity as the prepared listener and hands the
 * URI to the player. Playback begins in onPrepared; onPause pauses it and onDestroy stops it and
 * releases the player.
 */
package com.syrera.habar.chat

import android.app.Activity
import android.content.Context
import android.net.Uri

import com.devbrackets.android.exomedia.listener.OnPreparedListener
import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.syrera.habar.R
import com.syrera.habar.base.BaseActivity
import com.syrera.habar.extensions.BundleExtractorDelegate

import kotlin.reflect.KProperty

import org.jetbrains.anko.internals.AnkoInternals

class AttachmentVideoActivity : BaseActivity(), OnPreparedListener {

    // Reads the String extra from the launching intent, falling back to an empty string
    val url: String by BundleExtractorDelegate { thisRef: Activity, _: KProperty<*> ->
        val value = thisRef.intent?.extras?.get(EXTRA_URL) ?: ""
        // After the empty-string fallback the value is never null, so only an extra of another
        // type throws here.
        if (value !is String) {
            throw ClassCastException("Property for $EXTRA_URL has different class type")
        }
        value
    }

    override fun getResId() = R.layout.activity_show_video

    companion object {
        private const val EXTRA_URL = "url"

        fun start(context: Context, url: String) {
            AnkoInternals.internalStartActivity(context, AttachmentVideoActivity::class.java, arrayOf(EXTRA_URL to url))
        }
    }

    override fun initViews() {
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }
        loadVideo()
    }

    private fun loadVideo() {
        // A blank url leaves the player empty and, unlike the image screen, shows no error.
        if (url.isBlank()) {
            return
        }

        // The listener is set before the URI so the prepared callback is already in place when
        // preparation starts.
        findViewById<VideoView>(R.id.videoView).setOnPreparedListener(this)
        findViewById<VideoView>(R.id.videoView).setVideoURI(Uri.parse(url))
    }

    override fun onPrepared() {
        findViewById<VideoView>(R.id.videoView).start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops playback, then releases the player's resources for good.
        findViewById<VideoView>(R.id.videoView).stopPlayback()
        findViewById<VideoView>(R.id.videoView).release()
    }

    override fun onPause() {
        super.onPause()
        // This class has no matching resume call, so playback stays paused when the activity
        // returns.
        findViewById<VideoView>(R.id.videoView).pause()
    }
}
