/*
 * Shows a wallpaper picked in the grid and reports the choice over EventBus, not as an activity
 * result. start packs the drawable id and the grid position into the intent; initViews reads them
 * back, falling back to chat_bg_pattern and position 0 when they are missing.
 */
package com.syrera.habar.settings.chat

import android.content.Context
import android.content.Intent
import android.support.annotation.DrawableRes
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import com.syrera.habar.R
import com.syrera.habar.base.BaseActivity
import com.syrera.habar.events.ImageConfirmEvent
import org.greenrobot.eventbus.EventBus

/**
 * Shows one wallpaper full size. Confirming posts an ImageConfirmEvent with its drawable id, which
 * ChatWallpaperFragment stores as the chat wallpaper, and closes the screen.
 */
class ChatWallpaperConfirmActivity : BaseActivity() {

    companion object {
        private const val KEY_WALLPAPER = "KEY_WALLPAPER"
        private const val KEY_POSITION = "KEY_POSITION"

        /**
         * Takes any context (the grid passes the application one), hence the new task flag.
         */
        fun start(context: Context?, @DrawableRes url: Int, position: Int) {
            context?.startActivity(Intent(context, ChatWallpaperConfirmActivity::class.java)
                    .putExtra(KEY_WALLPAPER, url)
                    .putExtra(KEY_POSITION, position)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    override fun getResId(): Int = R.layout.activity_chat_wallpaper_confirm

    override fun initViews() {
        val wallpaper = intent.getIntExtra(KEY_WALLPAPER, R.drawable.chat_bg_pattern)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The position is zero-based, so the first wallpaper (position 0) is titled with number 1.
        supportActionBar?.title = getString(R.string.ChatWallpaperNumber, intent.getIntExtra(KEY_POSITION, 0) + 1)
        findViewById<ImageView>(R.id.chat_wallpaper_confirm_image).setImageResource(wallpaper)
        findViewById<Button>(R.id.chat_wallpaper_confirm_button).setOnClickListener {
            // Posted with post, not postSticky, so only subscribers registered on the default bus
            // at this moment receive it; the screen closes right after.
            EventBus.getDefault().post(ImageConfirmEvent(wallpaper))
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up closes the screen without posting any event.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
