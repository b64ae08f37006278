/*
 * A plain container activity: it inflates a layout holding a container, sets an Up arrow and title
 * on the action bar, and puts a new wallpaper grid fragment into the container.
 */
package com.syrera.habar.settings.chat

import android.view.MenuItem
import com.syrera.habar.R
import com.syrera.habar.base.BaseActivity

/**
 * Hosts ChatWallpaperFragment, the grid of chat wallpapers opened from the chat settings.
 */
class ChatWallpaperActivity : BaseActivity() {

    override fun getResId(): Int = R.layout.activity_with_container

    override fun initViews() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.SettingsChatWallpaper)
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, ChatWallpaperFragment.newInstance())
                .commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up just finishes, going back to whatever started this screen rather than to a
            // declared parent.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
