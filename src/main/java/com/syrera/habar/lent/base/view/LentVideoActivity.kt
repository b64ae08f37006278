/*
 * Plays a video from the url passed to start. Playback begins once the player reports it is
 * prepared. It pauses when the activity pauses, and the player is stopped and released when the
 * activity is destroyed.
 */
package com.syrera.habar.lent.base.view

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.devbrackets.android.exomedia.listener.OnPreparedListener
import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.syrera.habar.R
import com.syrera.habar.base.BaseActivity
import com.syrera.habar.extensions.BundleExtractorDelegate
import org.jetbrains.anko.startActivity
import kotlin.reflect.KProperty

class LentVideoActivity : BaseActivity(), OnPreparedListener {

    companion object {
        private const val EXTRA_URL = "url"

        fun start(context: Context, url: String) {
            context.startActivity<LentVideoActivity>(
                EXTRA_URL to url
            )
        }
    }

    // Reads the url from the intent extras, falling back to an empty string
    val url: String by BundleExtractorDelegate { thisRef: Activity, _: KProperty<*> ->
        val key = EXTRA_URL
        val value: Any = thisRef.intent?.extras?.get(key) ?: ""
        // A non-String extra stored under the key throws here instead of falling back.
        if (value !is String) {
            throw ClassCastException("Property for $key has different class type")
        }
        value
    }

    override fun getResId() = R.layout.activity_lent_video

    override fun initViews() {
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }

        loadVideo()
    }

    private fun loadVideo() {
        // A blank or missing url leaves the player without a source, so nothing plays.
        if (url.isBlank()) return

        // The prepared listener is attached before the source is set, so it is already in place
        // when preparation completes.
        findViewById<VideoView>(R.id.videoView).setOnPreparedListener(this)
        findViewById<VideoView>(R.id.videoView).setVideoURI(Uri.parse(url))
    }

    override fun onPrepared() {
        findViewById<VideoView>(R.id.videoView).start()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<VideoView>(R.id.videoView).stopPlayback()
        findViewById<VideoView>(R.id.videoView).release()
    }

    override fun onPause() {
        super.onPause()
        findViewById<VideoView>(R.id.videoView).pause()
    }
}
