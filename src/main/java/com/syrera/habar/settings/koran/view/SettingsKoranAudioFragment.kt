/*
 * Lists audio Quran variants and hosts the audio sub-settings panel in a child container. The
 * presenter is created at construction and passed to the adapter in initViews, so the adapter's
 * item actions reach it directly. Presenter callbacks reach the adapter through null-checked
 * calls. They do nothing before initViews runs or after onDestroyView clears the adapter.
 */
package com.syrera.habar.settings.koran.view

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log

import com.syrera.habar.R
import com.syrera.habar.base.mvp.view.PresenterFragment
import com.syrera.habar.settings.koran.model.KoranVariantViewModel
import com.syrera.habar.settings.koran.presenter.ISettingsKoranAudioPresenter
import com.syrera.habar.settings.koran.presenter.SettingsKoranAudioPresenter
import com.syrera.habar.settings.koran.view.adapter.SettingsKoranAudioAdapter
import kotlinx.android.synthetic.main.fragment_settings_koran_audio.view.*

class SettingsKoranAudioFragment: PresenterFragment<ISettingsKoranAudioPresenter>(), ISettingsKoranAudioView {

    companion object {
        val TAG = "#HABAR " + SettingsKoranAudioFragment::class.java.simpleName

        fun newInstance() = SettingsKoranAudioFragment()
    }

    private var mAdapter: SettingsKoranAudioAdapter? = null

    init {
        presenter = SettingsKoranAudioPresenter(this)
    }

    override fun showVariants(list: List<KoranVariantViewModel>) {
        // Logs every item at debug level before handing the list to the adapter.
        list.forEach {
            Log.d(TAG, it.toString())
        }
        mAdapter?.swap(list)
    }

    // Asks the adapter to redraw checked marks across items rather than replacing the list.
    override fun refreshChecked() {
        mAdapter?.refreshChecked()
    }

    // Only the given variant is passed on, so the adapter can update that single item's loaded
    // state.
    override fun refreshLoaded(koranVariant: KoranVariantViewModel) {
        mAdapter?.refreshLoaded(koranVariant)
    }

    override fun getLayout(): Int = R.layout.fragment_settings_koran_audio

    override fun initViews() {
        activity?.let {
            (it as AppCompatActivity).supportActionBar?.title = it.getString(R.string.QuranReadSectionTitle1)
            // Uses childFragmentManager, so the sub-settings
            // fragment's lifecycle follows this fragment.
            if (childFragmentManager.findFragmentById(R.id.koran_audio_subsettings_container) == null) {
                // Added only when the container is empty, so a rebuilt view that reuses restored
                // child fragments does not get a second panel.
                childFragmentManager
                        .beginTransaction()
                        .add(R.id.koran_audio_subsettings_container, SubSettingsAudioFragment.newInstance())
                        .commit()
            }
        }
        // A new adapter is made on every initViews, since onDestroyView drops the previous one.
        mAdapter = SettingsKoranAudioAdapter(presenter)
        view!!.settings_koran_audio_recycler_view.layoutManager = LinearLayoutManager(context)
        view!!.settings_koran_audio_recycler_view.adapter = mAdapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Puts back the parent screen title that initViews replaced.
        activity?.let {
            (it as AppCompatActivity).supportActionBar?.title = it.getString(R.string.ProfileKoran)
        }
        // After this, presenter callbacks are no-ops until initViews creates a new adapter.
        mAdapter = null
        view!!.settings_koran_audio_recycler_view.adapter = null
    }
}
