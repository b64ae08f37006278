/*
 * Sura list screen built on KoranDrawerActivity. initViews wires the sura RecyclerView, the drawer
 * and the audio player, then asks the presenter whether the default Koran data is present. The
 * presenter answers through allDefaultsLoaded. If the data is present, it loads the last viewed
 * sura, the drawer data and the sura list, which come back through showSures and setLastViewedSura
 * into the adapter. Otherwise a dialog sends the user to settings or closes the screen, and the
 * settings result either loads the list or finishes. isAyatsLoaded gates the reloads in onStart.
 */
package com.syrera.habar.koran.mvp.view

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.syrera.habar.R
import com.syrera.habar.koran.KoranPosition
import com.syrera.habar.koran.mvp.model.SuraViewModel
import com.syrera.habar.koran.mvp.presenter.ISuraPresenter
import com.syrera.habar.koran.mvp.presenter.SuraPresenter
import com.syrera.habar.settings.SettingsActivity
import com.syrera.habar.view.CircleAudioPlayButton

import instruments.extensions.bindView

import kotlin.Pair

class SuraActivity : KoranDrawerActivity<ISuraPresenter>(), ISuraView {

    private var mSuresAdapter: SuraAdapter? = null
    /**
     * False until allDefaultsLoaded reports true or settings returns RESULT_OK; while false,
     * onStart requests nothing from the presenter.
     */
    private var isAyatsLoaded = false

    private val mAudioPlayerView: KoranPlayerView by bindView(R.id.ac_sura_player)

    /**
     * Created at construction, so the presenter exists before initViews hands it to the adapter.
     */
    init {
        presenter = SuraPresenter(this)
    }

    override fun getAudioPlayer(): KoranPlayerView = mAudioPlayerView
    override fun getAudioBtn(): CircleAudioPlayButton = findViewById(R.id.ac_sura_player_btn)
    override fun getObfuscator(): View = findViewById(R.id.ac_sura_player_obfuscator)

    override fun onStart() {
        super.onStart()
        if (isAyatsLoaded) {
            presenter.loadLastViewedSura()
            presenter.loadDrawerData()
        }
    }

    override fun initViews() {
        mSearchRecyclerView = findViewById<RecyclerView>(R.id.ac_sura_search_rv)
        super.initViews()
        mSuresAdapter = SuraAdapter(presenter)
        findViewById<RecyclerView>(R.id.ac_sura_rv).adapter = mSuresAdapter
        findViewById<RecyclerView>(R.id.ac_sura_rv).layoutManager = LinearLayoutManager(this)
        initDrawer()
        // The answer arrives through allDefaultsLoaded.
        presenter.isAllDefaultsLoaded()
        // Cleared in onDestroy so the player view holds no listener reference to a destroyed
        // activity.
        mAudioPlayerView.listener = this
    }

    override fun onDestroy() {
        super.onDestroy()
        mAudioPlayerView.listener = null
    }

    override fun getResId(): Int = R.layout.activity_sura

    override fun showSures(sures: List<SuraViewModel>) {
        mSuresAdapter?.swap(sures)
    }

    override fun setLastViewedSura(pair: Pair<KoranPosition, SuraViewModel>) {
        mSuresAdapter?.setLastViewedSuraWithPosition(pair.first, pair.second)
    }

    /**
     * With false, the dialog cannot be dismissed by tapping outside it. Open settings starts
     * SettingsActivity, whose result comes back in onActivityResult; Cancel finishes this screen.
     */
    override fun allDefaultsLoaded(isAllLoaded: Boolean) {
        isAyatsLoaded = isAllLoaded
        if (isAllLoaded) {
            presenter.loadLastViewedSura()
            presenter.loadDrawerData()
            presenter.loadSures()
        } else {
            MaterialDialog
                    .Builder(this)
                    .content(R.string.KoranNeedStartInit)
                    .positiveText(R.string.OpenSettings)
                    .negativeText(R.string.CancelTitle)
                    .cancelable(false)
                    .onPositive { _: MaterialDialog, _: DialogAction -> SettingsActivity.startActivityOnKoran(this) }
                    .onNegative { _: MaterialDialog, _: DialogAction -> finish() }
                    .show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // requestCode is ignored: any non-OK result closes the screen, and OK marks the data as
        // loaded and loads only the sura list.
        if (resultCode == Activity.RESULT_OK) {
            isAyatsLoaded = true
            presenter.loadSures()
        } else {
            finish()
        }
    }

    override fun onBackPressed() {
        // The presenter is told before the default back handling runs.
        presenter.onBack()
        super.onBackPressed()
    }

    override fun audioStarting(withScrollToAyat: Boolean) {
        super.audioStarting(withScrollToAyat)
        getAudioPlayer().state = KoranPlayerView.Companion.AudioPlayerStates.RUNNING_BEFORE_STOP
        // Rebinds every sura row so the rows can reflect that audio started; audioHide does the
        // same when the player hides.
        mSuresAdapter?.notifyDataSetChanged()
    }

    override fun audioHide() {
        super.audioHide()
        mSuresAdapter?.notifyDataSetChanged()
    }

    companion object {
        val TAG = "#HABAR ${SuraActivity::class.java.simpleName}"
    }
}
