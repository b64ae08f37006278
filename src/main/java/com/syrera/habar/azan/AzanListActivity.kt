/*
 * Hosts AzanListFragment for a prayer setting passed in through the launching intent. The namaz
 * property reads that setting from the intent extras under NAMAZ_KEY, and initViews hands it to
 * the fragment placed in the container. The home button closes the screen.
 */
package com.syrera.habar.azan

import android.app.Activity
import android.support.design.R
import android.view.MenuItem

import com.syrera.habar.azan.fragment.AzanListFragment
import com.syrera.habar.base.BaseActivity
import com.syrera.habar.extensions.BundleExtractorDelegate
import com.syrera.habar.utils.namaz.NamazSettings

import kotlin.reflect.KProperty

class AzanListActivity: BaseActivity() {

    companion object {
        val NAMAZ_KEY = "NAMAZ_KEY"
    }

    /**
     * Throws ClassCastException, with the key in its message, when the extra holds another type. A
     * missing extra also fails, at the cast on the last line, because the property type is
     * non-null.
     */
    val namaz: NamazSettings by BundleExtractorDelegate { thisRef: Activity, _: KProperty<*> ->
        val key = NAMAZ_KEY
        val value = thisRef.intent?.extras?.get(key)
        if (value != null && value !is NamazSettings) {
            throw ClassCastException("Property for $key has different class type")
        }
        value as NamazSettings
    }

    override fun getResId(): Int = com.syrera.habar.R.layout.activity_with_container

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                // finish() only schedules closing, so the superclass still receives the item
                // afterwards.
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun initViews() {
        // Zero elevation removes the action bar shadow.
        supportActionBar?.elevation = 0f
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // commitAllowingStateLoss lets the transaction go through even after the activity state
        // was saved. The cost is that the change may be lost if that state is restored.
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.container,
                AzanListFragment.newInstance(namaz)
            )
            .commitAllowingStateLoss()
    }
}
