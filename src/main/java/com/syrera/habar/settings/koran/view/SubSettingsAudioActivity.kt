/*
 * Hosts SubSettingsAudioFragment inside activity_koran_audio_container, using the layout returned
 * by getResId, and shows an action bar with a title and an up arrow.
 */
package com.syrera.habar.settings.koran.view

import android.view.MenuItem

import com.syrera.habar.R
import com.syrera.habar.base.BaseActivity

class SubSettingsAudioActivity : BaseActivity() {

    override fun initViews() {
        supportActionBar?.setTitle(getString(R.string.QuranReadSectionTitle1))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The fragment is attached once this asynchronous commit is executed, not immediately.
        supportFragmentManager.beginTransaction().add(R.id.activity_koran_audio_container, SubSettingsAudioFragment.newInstance()).commit()
    }

    //overrides
    override fun getResId(): Int {
        return R.layout.activity_koran_audio_sbusettings
    }

    //action bar
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // app icon in action bar clicked; go back
                onBackPressed()
            }
        }
        // After home triggers onBackPressed, the event still goes to the superclass, and its
        // result is returned.
        return super.onOptionsItemSelected(item)
    }

    companion object {
        val TAG = "#HABAR ${SubSettingsAudioActivity::class.java.simpleName}"
    }
}
