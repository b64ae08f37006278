/*
 * Shows one spinner per prayer offset, fills each with minute labels and restores its saved
 * position from shared preferences. Selecting an item stores that index under the prayer's key and
 * posts an OffsetChangedEvent on the default EventBus.
 */
package com.syrera.habar.settings.namaz

import android.os.Bundle
import com.syrera.habar.BaseFragment
import com.syrera.habar.R
import com.syrera.habar.utils.NamazOffset
import com.syrera.habar.utils.SharedPrefsHelper
import com.jaredrummler.materialspinner.MaterialSpinner
import instruments.extensions.bindView
import org.greenrobot.eventbus.EventBus

class SettingsNamazOffsetsFragment : BaseFragment<SettingsNamazCallbackListener>() {

    val fajrSpinner: MaterialSpinner by bindView(this, R.id.namaz_offset_fajrSpinner)
    val shurukSpinner: MaterialSpinner by bindView(this, R.id.namaz_offset_shurukSpinner)
    val zuhrSpinner: MaterialSpinner by bindView(this, R.id.namaz_offset_zuhrSpinner)
    val asrSpinner: MaterialSpinner by bindView(this, R.id.namaz_offset_asrSpinner)
    val magribSpinner: MaterialSpinner by bindView(this, R.id.namaz_offset_magribSpinner)

    override fun getLayout(): Int
        = R.layout.fragment_settings_namaz_offsets

    override fun initViews() {
        populateSpinner(fajrSpinner, NamazOffset.FAJR)
        populateSpinner(shurukSpinner, NamazOffset.SHURUK)
        populateSpinner(zuhrSpinner, NamazOffset.ZUHR)
        populateSpinner(asrSpinner, NamazOffset.ASR)
        populateSpinner(magribSpinner, NamazOffset.MAGRIB)
    }

    // Offsets from -60 to 60 minutes; the stored index 60 means no offset
    private fun populateSpinner(spinner: MaterialSpinner, type: NamazOffset) {
        var list: ArrayList<String> = ArrayList()
        // Each index maps to index minus 60 minutes, giving 121 entries; for example, index 75 is
        // 15 minutes and index 0 is minus 60.
        for (i in -60..60) {
            // The plural form is picked from the absolute value, so minus 5 and 5 share a form,
            // while the label still shows the signed number.
            list.add(resources.getQuantityString(R.plurals.plurals_minutes, Math.abs(i), i))
        }
        spinner.setItems(list)
        spinner.setOnItemSelectedListener(SpinnerListener(type))
        spinner.setSelectedIndex(SharedPrefsHelper.getInstance().get(type.text, 60))
    }

    inner class SpinnerListener(val type: NamazOffset) : MaterialSpinner.OnItemSelectedListener<String> {
        override fun onItemSelected(view: MaterialSpinner?, position: Int, id: Long, item: String?) {
            // The raw spinner position is saved, not the minute value, so a stored 75 means plus
            // 15 minutes.
            SharedPrefsHelper.getInstance().save(type.text, position)
            EventBus.getDefault().post(OffsetChangedEvent())
        }
    }

    /**
     * Carries no data, only the signal that some offset was selected.
     */
    class OffsetChangedEvent

    companion object {
        fun newInstance(): SettingsNamazOffsetsFragment {
            val args = Bundle()
            val fragment = SettingsNamazOffsetsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
